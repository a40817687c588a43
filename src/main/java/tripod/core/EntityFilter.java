/*
 * Decides whether an entity passes a set of field-to-values constraints, combined under one of
 * three conditions. Values are gathered per field through add or set, and accept then asks the
 * entity about each field in turn through containsAny or containsAll. Custom serialization writes
 * the condition and the field map pair by pair, and readObject reads them back in the same order.
 */
package tripod.core;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

/*
 * An entity filter consisting of a key and a collection of values that
 * the key must contain in order to be accepted. In addition to that,
 * an EntityFilter object also has a logical discriminator for the values
 * in the list.
 */
public class EntityFilter implements Serializable {
    private static final long serialVersionUID = 4128892562336854669L;  

    /**
     * Condition codes. setCondition rejects any other integer with IllegalArgumentException, so
     * condition always holds one of these three.
     */
    public static final int ANY = 0;
    public static final int ALL = 1;
    public static final int NOT = 2;

    private int condition = ANY;
    /**
     * Maps a field name to the values sought in it. Being a Hashtable, put rejects null field
     * names and null collections.
     */
    private Map<String, Collection> filter = new Hashtable<String, Collection>();

    protected EntityFilter () {
    }
    
    protected EntityFilter (int condition) {
        setCondition (condition);
    }

    protected void setCondition (int condition) {
        switch (condition) {
        case ANY:
        case NOT:
        case ALL:
            this.condition = condition;
            break;

        default:
            throw new IllegalArgumentException
                ("Bad filter condition: "+condition);
        }

    }
    protected int getCondition () { return condition; }

    /**
     * Merges values into the field's set, creating a HashSet on first use, so repeated values
     * collapse; e.g. add("Name","a","a","b") leaves {a,b}.
     */
    protected <T> void add (String field, T...values) {
        Collection set = filter.get(field);
        if (set == null)
            filter.put(field, set = new HashSet ());

        for (Object v : values)
            set.add(v);
    }

    protected void add(String field, Collection values) {
        Collection set = filter.get(field);
        if (set == null)
            filter.put(field, set = new HashSet ());
        set.addAll(values);
    }

    /**
     * Replaces the field's collection with the caller's own instance, so later changes the caller
     * makes to that collection show through here.
     */
    protected void set (String field, Collection values) {
        filter.put(field, values);
    }

    /**
     * An empty filter accepts every entity. ANY accepts on the first field where the entity holds
     * at least one of that field's values. NOT is its negation and rejects on such a field. ALL
     * needs every field to hold all of its values. E.g. with {Name:[a,b]} and an entity named only
     * a: ANY gives true, NOT gives false and ALL gives false.
     */
    public boolean accept (Entity ent) {
        if (filter.isEmpty())
            return true;
        
        switch (condition) {
        case ANY:
            for (Map.Entry<String,Collection> e : filter.entrySet()) {
                if (ent.containsAny(e.getKey(), e.getValue()))
                    return true;
            }
            return false;
            
        case NOT:
            for (Map.Entry<String,Collection> e : filter.entrySet())
                if (ent.containsAny(e.getKey(), e.getValue()))
                    return false;
            
            return true;
            
        case ALL:
            for (Map.Entry<String,Collection> e : filter.entrySet()) {
                if (!ent.containsAll(e.getKey(), e.getValue()))
                    return false;
            }
            return true;
            
        default:return false;
        }
    }

    /**
     * The order of writes must match the reads in readObject: condition, entry count, then key and
     * value for each entry.
     */
    private void writeObject (java.io.ObjectOutputStream out)
        throws IOException {
        out.writeInt(condition);
        out.writeInt(filter.size());
        for (Map.Entry<String, Collection> e : filter.entrySet()) {
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }
    
    private void readObject (java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        condition = in.readInt();
        filter = new Hashtable<String, Collection>();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            String field = (String) in.readObject();
            filter.put(field, (Collection)in.readObject());
        }
    }
}
