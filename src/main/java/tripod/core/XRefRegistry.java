package tripod.core;

/**
 * Registry of cross references (xrefs) between entities.
 *
 */
public interface XRefRegistry extends EntityRegistry {
    /*
     * xref specific services
     */

    /**
     * Get the xrefs associated with the source xref, filtered by type.
     */
    XRef[] getXRefs (String id, XRef.Type filter) 
        throws RegistryException;

    /**
     * Same type filter as above, applied without a source id.
     */
    XRef[] getXRefs (XRef.Type filter) throws RegistryException;
    
    /**
     * Like getXRefs(String, XRef.Type), but returns ids only.
     */
    String[] getXRefIds (String src, XRef.Type filter) 
        throws RegistryException;
    
    /**
     * Create a reference xref based on a literal. 
     */
    XRef createXRef (String value) throws RegistryException;
    /**
     * Same as createXRef(String), with the Type given explicitly.
     */
    XRef createXRef (String value, XRef.Type type) 
        throws RegistryException;
    /**
     * Returns an array rather than a single xref.
     */
    XRef [] createIfAbsentXRef (String id, XRef.Type type) throws RegistryException;
    
    /**
     * Create a target xref based on a source xref.
     */
    XRef createXRef 
        (String src, Class<? extends Entity> entityClass,
         XRef.Type type, XRef.Evaluator... evaluators) 
        throws RegistryException;
    
    /**
     * Create an xref for the given entity
     */
    <T extends Entity>
        XRef createXRef (T entity) throws RegistryException;
    
    <T extends Entity>
        XRef getLastXRef (T entity) throws RegistryException;
    
    <T extends Entity>
        int getCount (T entity) throws RegistryException;
    
    <T extends Entity>
        XRef[] getXRefs (T entity) throws RegistryException;
    
    /**
     * Create an xref for the given entity class.
     */
    XRef createXRef (Class<? extends Entity> entityClass, 
                     String src) throws RegistryException;
    
    /**
     * Class-level counterpart of getLastXRef(T).
     */
    XRef getLastXRef (Class<? extends Entity> entityClass) 
        throws RegistryException;
    
    /**
     * Class-level counterpart of getCount(T).
     */
    int getCount (Class<? extends Entity> entityClass) 
        throws RegistryException;
    
    /**
     * Class-level counterpart of getXRefs(T).
     */
    XRef[] getXRefs (Class<? extends Entity> entityClass) 
        throws RegistryException;
    
    /**
     * Keyed by source class, entity class and url. getXRefs with the same three arguments looks
     * these up.
     */
    XRef createXRef
        (Class<? extends Entity> src, Class<? extends Entity> entityClass, 
         String url) 
        throws RegistryException;
    
    /**
     * Lookup matching createXRef(Class, Class, String).
     */
    XRef[] getXRefs 
        (Class<? extends Entity> src, Class<? extends Entity> entityClass, 
         String url) 
        throws RegistryException;
 
}
