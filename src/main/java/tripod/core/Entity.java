package tripod.core;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;

/**
 * An entity interface
 */
public interface Entity extends Serializable, Comparable<Entity> {
    static final long serialVersionUID = -8545109039849084894L;
    
    static final String Id = "Id";
    static final String XRef = "XRef";
    static final String Name = "Name";
    static final String Synonym = "Synonyms";
    static final String NewRef = "NewRef";
    static final String CRC = "CRC";
    static final String Wikipedia = "Wikipedia";
    static final String URL = "URL";
    static final String Description = "Description";
    static final String Curation = "Curation";
    static final String ChangeHistory = "ChangeHistory";
    static final String XRefPrefix = "@";
    static final String ExtPrefix = "_";
    static final String ExtObj = "ExtObj";
    
    static final int FlagEmpty = 0;
    static final int FlagDirty = 1<<0;
    // if marked, field contents are not stored on disk
    static final int FlagStorageNone = 1<<1; 
    static final int FlagStorageCompressed = 1<<2;
    // if marked, field won't be indexed for searching
    static final int FlagIndexNone = 1<<3;

    /**
     * return an unique identifier for this entity
     *
     * @return a String representing a unique id for this entity
     */
    public String getId();

    public int compareTo (Entity ent);
    public String getName();
    public void setName(String name);

    public void addSynonym(String... synonyms);
    public String[] getSynonyms();

    public void setLastUpdate(long lastUpdate);
    public void setLastUpdateNow();
    public long getLastUpdate();
    
    public long getCreation();

    /**
     * Set/modify flags for a given field
     */
    public void setFlags (String field, int flags);
    public int getFlags (String field);
    public boolean isFlagSet (String field, int flag);

    /**
     * set the values for a particular field. if the field is not found, then
     * it is created; otherwise, it's replaced.
     */
    public void setField(String field, Collection values);
    public <T> Object set (String field, T... values);

    public void add(String field, Object value);
    public void add(String field, Collection values);
    public <T> void add (String field, T... values);

    public Object get(String field);
    public Object get(String field, boolean all);
    public <T> T[] get(String field, T[] vals);

    public int cardinality(String field);

    /**
     * merge in fields, overwrite if already exists
     */
    public void merge (Entity in, String... fields);
    public void merge (Entity in);

    /**
     * some generic add methods
     */
    public void addXRef (String... xrefs);
    public String[] getXRefs ();
    
    public void addCuration (String... curations);
    public String[] getCurations ();

    /**
     * add entity/object specific information
     */
    public void addExtId (String extDef, Object id);
    public Object[] getExtIds (String extDef);

    /**
     * set/add/get ExtId associated to specific xref
     */
    public void setXRefData (String xref, Object id);
    public void addXRefData (String xref, Object id);
    public Object[] getXRefData (String xref);

    public void addNewRef (String... newrefs);
    public String[] getNewRefs ();

    /**
     * containment check
     */
    public boolean contains(String field, Object value);
    public boolean containsAny (String field, Collection values);
    public boolean containsAll (String field, Collection values);
    public boolean contains (String field);
    
    /**
     * return a list of available fields for this entity
     */
    public String[] fields();

    /**
     * remove a field
     */
    public Object remove (String field);
    public boolean remove(String field, Object obj);

    /**
     * clear the entity entirely
     */
    public void clear();

    
    /**
     * set additional properties (JSON or what have u)
     */
    public void setExtObj (Object properties);
    public Object getExtObj ();

    public void addPropertyChangeListener (PropertyChangeListener l);
    public void addPropertyChangeListener (String name, PropertyChangeListener l);
    public void removePropertyChangeListener (PropertyChangeListener l);
}
