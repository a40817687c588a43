package tripod.core;

public interface EntityData<T extends Entity> {
    /**
     * actual entity itself
     */
    T getEntity ();
    
    /**
     * corresponding registry object
     */
    <E extends EntityRegistry> E getRegistry ();
    
    /**
     * list of related entities associated to this entity
     */
    <E extends Entity> E[] getEntities (E[] ds, 
                        Class<? extends EntityRegistry> registryClass)
        throws RegistryException;
    
    /**
     * list of related target/proteins associated to this entity
     */
    Target[] getTargets ();
    
    /**
     * list of related documents associated to this entity
     */
    Document[] getDocuments ();
}
