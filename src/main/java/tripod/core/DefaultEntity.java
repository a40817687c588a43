/*
 * Provides a general entity with an id, creation and last-update times in epoch milliseconds, a
 * table of named fields and a table of per-field integer flags. Each field value is stored either
 * as one object or as a Collection. add grows a field and skips duplicates, set replaces it, and
 * the get overloads read it as its first value, as the raw object or as an array. add, set,
 * setField and successful removals stamp lastUpdate. Custom serialization writes the id and times,
 * then every field except ExtObj and those flagged with bit 2, each with its flags; equality, hash
 * and ordering use the id alone.
 */
package tripod.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class DefaultEntity implements Entity {

    private static final long serialVersionUID = 9053616614445140409L;
    static private Logger logger =
            Logger.getLogger(DefaultEntity.class.getName());

    // basic stuff for every entity
    protected volatile String entId;
    /**
     * Set when the object is constructed, then overwritten by the copy constructor or by
     * deserialization.
     */
    protected volatile long createdOn = (new Date()).getTime();
    /**
     * Stays 0 until the first mutation, and toString then prints the epoch date.
     */
    protected volatile long lastUpdate = 0l;
    /**
     * Keys are field names, and a value is either one object or a Collection. Hashtable rejects
     * null keys and values, which is why add ignores null values and set stores an empty HashSet
     * in place of a single null.
     */
    protected Map fields = new Hashtable();
    /**
     * Holds only nonzero flags, because setFlags removes the entry for 0 and readObject skips
     * zeros. Bit 2 keeps a field out of serialization.
     */
    protected Map<String,Integer> flags = new Hashtable<String, Integer>();

    // should not be serialized (the field will be initialized automatically)
    protected transient PropertyChangeSupport propChangeSupport =
            new PropertyChangeSupport(this);

    protected DefaultEntity() {
    }

    protected DefaultEntity(String entId) {
        setId(entId);
    }

    /**
     * Copies id and times, then merges every field of e through add; flags are not copied. Because
     * add stamps lastUpdate, the copied time is replaced by the current time whenever e has any
     * value.
     */
    protected DefaultEntity(Entity e) {
        entId = e.getId();
        createdOn = e.getCreation();
        lastUpdate = e.getLastUpdate();
        merge(e);
    }

    public void setId(String entId) {
        this.entId = entId;
    }

    public String getId() {
        return entId;
    }

    public String getName() {
        return (String) get("Name", true);
    }

    public void setName(String name) {
        set("Name", new String[]{name});
    }

    /**
     * Setting 0 deletes the entry, so getFlags(field) then returns 0, just as for a field never
     * flagged.
     */
    public void setFlags(String field, int flags) {
        if (flags == 0) {
            this.flags.remove(field);
        } else {
            this.flags.put(field, flags);
        }
    }

    public int getFlags(String field) {
        Integer f = flags.get(field);
        return f == null ? 0 : f.intValue();
    }

    /**
     * True only when every bit of flag is set. With flags 6, flag 2 gives true and flag 3 gives
     * false, because 6 & 3 is 2.
     */
    public boolean isFlagSet(String field, int flag) {
        Integer f = flags.get(field);
        if (f == null) {
            return false;
        }
        return (f.intValue() & flag) == flag;
    }

    /**
     * Each synonym goes through add, so repeats are dropped, and the first synonym is stored bare
     * until a second one arrives.
     */
    public void addSynonym(String... synonym) {
        for (String s : synonym) {
            add("Synonyms", s);
        }
    }

    public String[] getSynonyms() {
        return get("Synonyms", new String[0]);
    }

    protected PropertyChangeSupport getPropertyChangeSupport() {
        return propChangeSupport;
    }

    protected void firePropertyChange(String name, Object oldValue,
                                      Object newValue) {
        propChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    public void setLastUpdate(long time) {
        this.lastUpdate = time;
    }

    public void setLastUpdateNow() {
        lastUpdate = (new Date()).getTime();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public long getCreation() {
        return createdOn;
    }

    /**
     * Stores the collection object itself as the field value, so later add calls append into it.
     * An unmodifiable collection makes those calls throw IllegalArgumentException.
     */
    public void setField(String field, Collection values) {
        fields.put(field, values);
        setLastUpdateNow();
    }

    /**
     * Returns the size for a Collection, 1 for a single value and 0 when absent. A field set to
     * null holds an empty HashSet and so also counts 0.
     */
    public int cardinality(String field) {
        Object value = fields.get(field);
        if (value != null) {
            return value instanceof Collection ? ((Collection) value).size() : 1;
        }
        return 0;
    }

    /**
     * Appends the other entity's values for each named field through add, keeping existing values
     * and dropping duplicates. Null names are skipped and flags are not copied.
     */
    public void merge(Entity entity, String... fields) {
        for (String f : fields) {
            if (f != null) {
                add(f, entity.get(f, new Object[0]));
            }
        }
    }

    public void merge(Entity entity) {
        merge(entity, entity.fields());
    }

    /**
     * mark this entity to be associated with cross reference objects
     */
    public void addXRef(String... xrefs) {
        for (String x : xrefs) {
            add("XRef", x);
        }
    }

    public String[] getXRefs() {
        return get("XRef", new String[0]);
    }

    /**
     * mark entity for curation
     *
     */
    public void addCuration(String... xrefs) {
        for (String x : xrefs) {
            add("Curation", x);
        }
    }

    public String[] getCurations() {
        return get("Curation", new String[0]);
    }

    /**
     * add an external id associated with this entity
     */
    public void addExtId(String xref, Object extId) {
        // Records the source name in XRef and stores the id under the source name prefixed with an
        // underscore. For source src and id 42, XRef gains src and _src gets 42, which
        // getExtIds(src) returns.
        add("XRef", xref);
        add("_" + xref, extId);
    }

    public Object[] getExtIds(String xref) {
        return get("_" + xref, new Object[0]);
    }

    /**
     * set the external data associated with this entity cross ref
     */
    public void setXRefData(String xref, Object data) {
        set("XRef", new String[]{xref});
        set("@" + xref, data);
    }

    /**
     * Unlike setXRefData, which replaces the whole XRef field with this one name, this appends the
     * name and adds data under the name prefixed with @.
     */
    public void addXRefData(String xref, Object data) {
        add("XRef", xref);
        add("@" + xref, data);
    }

    public Object[] getXRefData(String xref) {
        return get("@" + xref, new Object[0]);
    }

    /**
     * If the entity is being pulled from a source that uses a different
     * identifier system, this method lets you save that reference.
     */
    public void addNewRef(String... refs) {
        for (String x : refs) {
            add("NewRef", x);
        }
    }
    
    public String[] getNewRefs() {
    	return get("NewRef", new String[0]);
    }

    /**
     * Merges one value into the field: null is ignored, an absent field stores the value bare, a
     * Collection gains it unless already present, and a bare value is promoted to a Vector.
     * Example: adding x, then y, then y again to an empty field gives x, then Vector [x, y], then
     * no change. lastUpdate is stamped for every non-null value, even a duplicate.
     */
    public void add(String field, Object value) {
        if (value != null) {
            Object retval = fields.get(field);
            if (retval != null) {
                if (retval instanceof Collection) {
                    Collection vec = (Collection) retval;
                    if (!vec.contains(value)) {
                        try {
                            vec.add(value);
                        } catch (UnsupportedOperationException ex) {
                            // Raised for collections that reject add, such as an unmodifiable one
                            // given to setField.
                            throw new IllegalArgumentException("Field \"" + field + "\" does not support adding value");
                        }
                    }
                } else {
                    Vector vec = new Vector();
                    vec.add(retval);
                    // When the new value equals the bare one, the field still becomes a
                    // one-element Vector.
                    if (!retval.equals(value)) {
                        vec.add(value);
                    }
                    fields.put(field, vec);
                }
            } else {
                fields.put(field, value);
            } // however, note that by put value directly onto the fields
            // table, we're potentially abusing this table. to avoid this
            // one approach would be to wrap any primitive type inside
            // something like TripodValue.
            setLastUpdateNow();
        }
    }

    public void add(String field, Collection values) {
        for (Object v : values) {
            add(field, v);
        }
    }

    /**
     * An array argument resolves to this overload, so add(field, array) spreads the elements into
     * the field rather than storing the array as one value. setGenes in DefaultDisease goes
     * through here.
     */
    public <T> void add(String field, T... values) {
        for (T v : values) {
            add(field, v);
        }
    }

    /**
     * Replaces the field and returns its previous raw value. Several values become a new ArrayList
     * in the given order, duplicates kept; one non-null value is stored bare; no values or a
     * single null store an empty HashSet. A null array leaves everything unchanged, returns null
     * and does not stamp lastUpdate.
     */
    public <T> Object set(String field, T... values) {
        Object old = null;
        if (values != null) {
            if (values.length > 1) {
                ArrayList<T> list = new ArrayList<T>();
                for (T v : values) {
                    list.add(v);
                }
                old = fields.put(field, list);
            } else if (values.length > 0 && values[0] != null) {
                old = fields.put(field, values[0]);
            } else {
                // why do we have this behavior?? this is dangerous when
                // we have an empty collection...
                old = fields.put(field, new HashSet());
            }
        }
        if (values != null) {
            setLastUpdateNow();
        }
        return old;
    }

    /**
     * An absent field matches only a null value.
     */
    public boolean contains(String field, Object value) {
        Object retval = fields.get(field);
        if (retval instanceof Collection) {
            return ((Collection) retval).contains(value);
        }
        if (retval != null) {
            return retval.equals(value);
        }
        // both null
        return retval == value;
    }

    /**
     * Iterates whichever side is smaller and probes the other with contains. Example: field [a, b]
     * with values {b, c, d} walks the field and finds b on the second step. A bare value only
     * needs to be in values, and an absent field gives false.
     */
    public boolean containsAny(String field, Collection values) {
        Object retval = fields.get(field);
        if (retval != null) {
            if (retval instanceof Collection) {
                Collection retcol = (Collection) retval;
                if (retcol.size() < values.size()) {
                    for (Object v : retcol) {
                        if (values.contains(v)) {
                            return true;
                        }
                    }
                } else {
                    for (Object v : values) {
                        if (retcol.contains(v)) {
                            return true;
                        }
                    }
                }
            } else {
                return values.contains(retval);
            }
        }
        return false;
    }

    /**
     * A bare value passes only when values holds exactly one equal element. So an empty values
     * gives false here, while a Collection field gives true through containsAll.
     */
    public boolean containsAll(String field, Collection values) {
        Object retval = fields.get(field);
        if (retval != null) {
            if (retval instanceof Collection) {
                return ((Collection) retval).containsAll(values);
            }
            if (values.size() == 1) {
                return retval.equals(values.iterator().next());
            }
        }
        return false;
    }

    public Object get(String field) {
        return get(field, true);
    }

    /**
     * With singleton false, returns the stored object as is. Otherwise returns the first element
     * by iteration order, or null for an empty collection: the first value given to set or add for
     * list fields, but unspecified for a HashSet.
     */
    public Object get(String field, boolean singleton) {
        Object retval = fields.get(field);
        if (!singleton) {
            return retval;
        }

        if (retval instanceof Collection) {
            Collection vec = (Collection) retval;
            Iterator iter = vec.iterator();
            return iter.hasNext() ? iter.next() : null;
        }
        return retval;
    }

    /**
     * Follows Collection.toArray(a): an a that is large enough is filled, otherwise a new array of
     * its type is returned. An absent field returns a itself, and elements that do not fit the
     * component type raise ArrayStoreException.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] get(String field, T[] a) {
        if (field != null) {
            Object retval = fields.get(field);
            if (retval != null) {
                if (retval instanceof Collection) {
                    return ((Collection<T>) retval).toArray(a);
                } else {
                    // retval has static type Object, so asList wraps it as one element.
                    List<Object> list = Arrays.asList(retval);
                    return list.toArray(a);
                }
            }
        }
        return a;
    }

    /**
     * Clears the field's flags as well, but stamps lastUpdate only when a value was actually
     * removed.
     */
    public Object remove(String field) {
        Object obj = fields.remove(field);
        flags.remove(field);
        if (obj != null) {
            setLastUpdateNow();
        }
        return obj;
    }

    /**
     * Removes one element from a Collection and leaves the field in place even if it becomes
     * empty. Failing that, removes the whole field when its value equals value, which also matches
     * a Collection equal to the given one. Any success clears the field's flags and stamps
     * lastUpdate.
     */
    public boolean remove(String field, Object value) {
        Object retval = fields.get(field);
        boolean ok = false;
        if (retval != null) {
            if (retval instanceof Collection) {
                ok = ((Collection) retval).remove(value);
            }
            if (!ok && retval.equals(value)) {
                fields.remove(field);
                ok = true;
            }
        }

        if (ok) {
            flags.remove(field);
            setLastUpdateNow();
        }
        return ok;
    }

    /**
     * Uses the id only, giving 0 when the id is null.
     */
    public int hashCode() {
        return entId != null ? entId.hashCode() : 0;
    }

    /**
     * Any Entity with the same non-null id is equal, whatever its fields hold. When either id is
     * null the result is false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Entity) {
            String id1 = getId();
            String id2 = ((Entity) obj).getId();
            if (id1 != null && id2 != null) {
                return id1.equals(id2);
            }
        }
        return false;
    }

    /**
     * A null entity and null ids sort before everything else, and two null ids compare equal.
     * Otherwise the ids compare as strings.
     */
    public int compareTo(Entity e) {
        if (e == null) {
            return 1;
        }
        String id = getId();
        if (id == null && e.getId() != null) {
            return -1;
        }
        if (id == null && e.getId() == null) {
            return 0;
        }
        if (e.getId() == null) {
            return 1;
        }
        return id.compareTo(e.getId());
    }

    public boolean contains(String field) {
        return fields.containsKey(field);
    }

    /**
     * A snapshot of the keys in Hashtable order, which is unspecified.
     */
    public String[] fields() {
        return (String[]) fields.keySet().toArray(new String[0]);
    }

    /**
     * Empties fields and flags without changing lastUpdate.
     */
    public void clear() {
        fields.clear();
        flags.clear();
    }

    /**
     * Held under ExtObj, which writeObject skips, so this object does not survive serialization.
     */
    public void setExtObj(Object obj) {
        set("ExtObj", obj);
    }

    public Object getExtObj() {
        return get("ExtObj");
    }

    protected String toStringCustom() {
        return "";
    }

    /**
     * Collection values print space-separated, and an empty collection prints nothing after the
     * colon. Subclasses add their own text through toStringCustom.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName() + "{"
                + "Id:" + getId()
                + ",created:" + new Date(createdOn)
                + ",lastUpdated:" + new Date(lastUpdate));

        for (String field : fields()) {
            sb.append(",");
            sb.append(field + ":");
            Object retval = fields.get(field);
            if (retval instanceof Collection) {
                if (!((Collection) retval).isEmpty()) {
                    Iterator it = ((Collection) retval).iterator();
                    sb.append(it.next());
                    while (it.hasNext()) {
                        sb.append(" " + it.next());
                    }
                }
            } else {
                sb.append(retval);
            }
        }
        sb.append(toStringCustom());
        sb.append("}");
        return sb.toString();
    }

    /**
     * In this class only firePropertyChange fires events, and subclasses call it; add and set
     * change fields without notifying listeners.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String prop,
                                          PropertyChangeListener l) {
        propChangeSupport.addPropertyChangeListener(prop, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String prop,
                                             PropertyChangeListener l) {
        propChangeSupport.removePropertyChangeListener(prop, l);
    }

    /**
     * The list of fields to write is built first because their count must be written before them.
     * Each entry is then the name, the value and its flags, and readObject reads them back in that
     * order. A field whose flags include bit 2, such as flags 3, is left out.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("entId", getId());
        members.put("createdOn", createdOn);
        members.put("lastUpdate", lastUpdate);
        out.writeFields();
        // don't serialize any field ExtObj and filter non-serializable
        // fields
        ArrayList<String> serialized = new ArrayList<String>();
        for (Object obj : fields.keySet()) {
            String field = (String) obj;
            if (!field.equals("ExtObj")) {
                if (!isFlagSet(field, 2)) {
                    serialized.add(field);
                }
            }
        }

        // write out the number of fields that'll be saved
        out.writeInt(serialized.size());

        for (String field : serialized) {
            out.writeObject(field);
            Object value = fields.get(field);
            // The value goes through writeObject, so it and any collection elements must be
            // serializable.
            out.writeObject(value);
            out.writeInt(getFlags(field));
        }
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Field initializers do not run during deserialization, so fields, flags and
        // propChangeSupport are created here; without this, later calls would hit null tables.
        ObjectInputStream.GetField members = in.readFields();
        entId = (String) members.get("entId", null);
        createdOn = members.get("createdOn", 0l);
        lastUpdate = members.get("lastUpdate", 0l);
        fields = new Hashtable();
        flags = new Hashtable<String, Integer>();

        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            Object key = in.readObject();
            Object value = in.readObject();
            int f = in.readInt();
            if (f != 0) {
                flags.put((String) key, f);
            }
            // Entries go straight into the table, bypassing add, so lastUpdate keeps its
            // serialized value.
            fields.put(key, value);
        }
        // make sure this is initialized
        propChangeSupport = new PropertyChangeSupport(this);
    }
}
