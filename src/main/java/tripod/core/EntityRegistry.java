package tripod.core;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * A class that manages registration, storage, and retrieval of entities. The
 * purpose of this class is to manage and track entity registration from
 * a variety of different sources and/or specific.
 */
public interface EntityRegistry {
    public static enum JoinOp {
        AND, OR, XOR, LEFT_EXCLUDE, RIGHT_EXCLUDE
    }
     
    int getVersion (); // version of the registry
    DataSourceInfo getDataSourceInfo ();
    String getName ();
    long getSize (); // size of the registry
    // size of the registry for a given persistence store. it returns the
    // sum total at all if the given store is null.
    long getSize (XRef store); 
    Class<? extends Entity> getEntityClass (); // entity class associated with
    LastUpdate getLastUpdate () throws RegistryException;
    int getEntityCountSince (long millis) throws RegistryException;
    
    InputStream getEntities (XRef store) throws RegistryException;
    InputStream getEntities (XRef store, int max) throws RegistryException;

    /**
     * get all entities given the required fields. only entities that have
     * all the required fields will be returned.
     */
    <T extends Entity> T[] getEntities (T[] out, String... fields)
        throws RegistryException;
    /**
     * get all entities that have the values for field
     */
    <T extends Entity>  
    T[] getEntities (T[] out, String field, Object... values)
        throws RegistryException;
    
    // result set getters
    InputStream getEntities (int rkey) throws RegistryException;
    InputStream getEntitiesSince (long millis) throws RegistryException;
    
    long importDataSource (DataSource source) throws RegistryException;
    long checkDataSource (DataSource source) throws RegistryException;

    // return a map of field value and the number of entities 
    // containing the value for the particular field
    Map<Object, Integer> getEntityCount (String field) throws RegistryException;
    <T extends Entity> T[] getEntities (String field,
                                       T[] out)
        throws RegistryException;
    /**
     * search for entities whose value field "field" contains "value".
     */
    <T extends Entity> T[] getEntities (String field, Object value, T[] out)
        throws RegistryException;
    InputStream findEntities (String field, Object value)
        throws RegistryException;

    InputStream findEntities (String field, Collection values)
        throws RegistryException;
    
    InputStream findEntities (Map<String, Object> params)
        throws RegistryException;
    
    <T extends Entity> boolean update (T entity)
        throws RegistryException;

    <T extends Entity> boolean remove (T entity)
        throws RegistryException;
    
    boolean add (String entityType, String entityId, Object extObj)
        throws RegistryException;

    boolean set (String entityType, String entityId, Object extObj)
        throws RegistryException;

    boolean remove (String entityType, String entityId, Object extObj)
        throws RegistryException;

    // copy entities from src to dst
    int copy (XRef dst, String... entityIds) 
        throws RegistryException;
    int updateLink (Class<? extends Entity> linkClass,
                    LinkEntity... links)
        throws RegistryException;    
    int removeLink (Class<? extends Entity> linkClass,
                 LinkEntity... links)
        throws RegistryException;
            
    void register (RegistrationConfig config, InputStream strm)
        throws RegistryException;

    Entity register (RegistrationConfig config, Object data)
        throws RegistryException;    
    
    Class<? extends Entity>[] getAvailableLinks ();
    long getLinkCount (Class<? extends Entity> linkClass)
        throws RegistryException;
    LinkEntity[] addLink (String[] sourceIds, 
                          Class<? extends Entity> targetRegistry,
                          String sourceField,
                          String... targetIds)
        throws RegistryException;

    InputStream getEntityStream (Class<? extends Entity> entityClass, 
                           String id) throws RegistryException;
    
    // get distinct targets ids associated with this source id.
    String[] getTargetLinks (Class<? extends Entity> entityClass,
                             String sourceId)
        throws RegistryException;
    // get distinct sources ids associated with this target id.
    String[] getSourceLinks (Class<? extends Entity> entityClass,
                             String targetId)
        throws RegistryException;

    LinkEntity[] getLinkEntitiesForTarget
        (Class<? extends Entity> entityClass, String targetId)
        throws RegistryException;
    LinkEntity[] getLinkEntitiesForSource 
        (Class<? extends Entity> entityClass, String sourceId)
        throws RegistryException;

    
    long getSourceLinkCount (Class<? extends Entity> entityClass, String id)
        throws RegistryException;

    long getTargetLinkCount (Class<? extends Entity> entityClass, String id)
        throws RegistryException;
    
    void indexEntity (Entity entity, String... fields)
        throws RegistryException;
    InputStream search (Query query) 
        throws RegistryException;
    
    <T extends Entity> T[] search (Query query, T[] result)
        throws RegistryException;
        
    XRef beginTransaction (String provenance)
        throws RegistryException;
    void endTransaction (XRef registration)
        throws RegistryException;
    XRef[] getTransactions () throws RegistryException;

    // filter/screen for entities in this registry
    int applyFilters () throws RegistryException;

    InputStream join (JoinOp op, String... registries) 
        throws RegistryException;
    
    
    // close this registry
    void close () throws RegistryException;
}
