/*
 * Gives entity services a base whose inner entity class stores each named property together with
 * its supporting references in a per-entity map. Entities are inner instances, so each one stays
 * tied to the service that made it, and subclasses supply the entity type and the format
 * conversion.
 */
package bard.core;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEntityService implements EntityService {
    protected AbstractEntityService () {
    }

    @Override
    public abstract Class<? extends Entity> getType ();

    protected class ValueRef<T> {
        Value<T> value;
        Reference[] refs;
        
        ValueRef (Value<T> value, Reference... refs) {
            this.value = value;
            this.refs = refs;
        }
    }
    
    protected abstract class AbstractEntity implements Entity {
        String id;
        String name;
        /**
         * Maps a field name to its value and references; a field appears at most once, so a later
         * put replaces the earlier entry.
         */
        Map<String, ValueRef<?>> props = new HashMap<>();

        AbstractEntity () {}
        AbstractEntity (String id) {
            this (id, null);
        }
        AbstractEntity (String id, String name) {
            this.id = id;
            this.name = name;
        }
        
        public EntityService service () { return AbstractEntityService.this; }
        public String id () { return id; }
        public String name () { return name; }
        public <T> Value<T> get (String field) {
            ValueRef vref = props.get(field);
            return vref != null ? vref.value : null;
        }
        public Reference[] references (String field) {
            ValueRef vref = props.get(field);
            return vref != null ? vref.refs : null;
        }
        public <T> Value<T> put (String field, Value<T> value,
                                 Reference... refs) {
            // Returns the value being replaced, or null if the field was not set before.
            ValueRef vref = props.put(field, new ValueRef(value, refs));
            return vref != null ? vref.value : null;
        }
        public abstract Object toFormat (String format);
    }
}
