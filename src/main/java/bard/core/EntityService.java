package bard.core;

/**
 * Class arguments let callers receive results typed as the entity class they ask for.
 */
public interface EntityService {
    Class<? extends Entity> getType ();
    <T extends Entity> T create (Class<T> decl);
    // retrieve an entity with the specified identifier
    <T extends Entity> T get (String id, Class<T> decl);
    // delete an entity with the specified identifier
    <T extends Entity> T delete (String id, Class<T> decl);
    // persist entity
    <T extends Entity> T put (T e);
    // merge two entities 
    <T extends Entity> T merge (T e1, T e2);
}
