/*
 * Gives callers one shared client per DataSourceLocator and fetches entities from that locator's
 * remote registries. Fetched entities are kept in a map for each registry, so repeated lookups of
 * the same ids avoid a remote call. getInstance hands out the shared client. getEntities serves
 * ids from that map and sends the rest to the registry in one call. neighborsOf asks a registry
 * for the source links of each given entity and adds each linked entity to a grouping together
 * with that entity.
 */
package tripod.core.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import tripod.core.DataGrouping;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;

/**
 * Client side API for querying entity data from remote registries.
 */
public class DataClient {
    private static final Logger logger =
        Logger.getLogger(DataClient.class.getName());
    
    private DataSourceLocator locator;
    private ConcurrentMap<EntityRegistry, Map<String, Entity>> cache =
        new ConcurrentHashMap<EntityRegistry, Map<String, Entity>>();
    
    /**
     * Shared by all threads, so callers of getInstance that race each other must still end up
     * agreeing on one client per locator.
     */
    private static ConcurrentMap<DataSourceLocator, DataClient> instances =
        new ConcurrentHashMap<DataSourceLocator, DataClient>();
    
    private DataClient (DataSourceLocator locator) {
        this.locator = locator;
    }
    
    public static DataClient getInstance (DataSourceLocator locator) {
        if (locator == null)
            throw new IllegalArgumentException ("DataSourceLocator is null");
        
        DataClient client = instances.get(locator);
        if (client == null) {
            DataClient created = new DataClient (locator);
            // If another thread stored a client between the get and this call, putIfAbsent returns
            // that client and the one just built is dropped, so every caller gets the same
            // instance.
            client = instances.putIfAbsent(locator, created);
            if (client == null)
                client = created;
        }
        return client;
    }
    
    public DataSourceLocator getLocator () { return locator; }
    
    protected <E extends Entity> E[] getEntities
        (EntityRegistry reg, E[] a, String... ids)
        throws RegistryException {
        
        Map<String, Entity> c = cache.get(reg);
        if (c == null) {
            // The per-registry cache is weak-keyed on a copy of each id string (the entity holds
            // its own), so an entry can disappear at any collection, and a later call refetches it.
            Map<String, Entity> m =
                Collections.synchronizedMap(new WeakHashMap<String, Entity>());
            c = cache.putIfAbsent(reg, m);
            if (c == null)
                c = m;
        }
        
        // Cached hits go into the result first and fetched entities are added after them, so the
        // result is not in the order of ids. With ids a, b and c and only b cached, the result is
        // b followed by whatever the registry returns for a and c.
        ArrayList<E> list = new ArrayList<E>();
        ArrayList<String> miss = new ArrayList<String>();
        for (String id : ids) {
            Entity e = c.get(id);
            if (e == null)
                miss.add(id);
            else
                list.add((E)e);
        }
        
        if (!miss.isEmpty()) {
            // All misses are fetched in one remote call; a missing id that appears twice in ids is
            // sent twice.
            for (E e : reg.getEntities(a, miss.toArray(new String[0]))) {
                c.put(new String (e.getId()), e);
                list.add(e);
            }
        }
        
        // toArray fills a when it is large enough and otherwise allocates a new array of a's
        // runtime type, which is why callers pass a typed array.
        return list.toArray(a);
    }
    
    public <E extends Entity> void neighborsOf
        (Class<? extends EntityRegistry> clazz, 
         DataGrouping<E, Entity> groups, List<Entity> entities) 
        throws RegistryException {
        
        EntityRegistry reg = locator.getRegistry(clazz);
        // This local map hides the cache field, so entities found here live only for this call and
        // never enter the per-registry cache.
        Map<String, E> cache = new HashMap<String, E>();
        for (Entity ent : entities) {
            String[] links =
                reg.getSourceLinks(ent.getClass(), ent.getId());
            
            List<String> lnks = new ArrayList<String>();
            // A source already fetched for an earlier entity in the list is grouped straight away
            // instead of being fetched again.
            for (String l : links) {
                E e = cache.get(l);
                if (e == null)
                    lnks.add(l);
                else
                    groups.add(e, ent);
            }
            
            if (!lnks.isEmpty()) {
                Entity[] source = reg.getEntities
                    (new Entity[0], lnks.toArray(new String[0]));
                for (Entity s : source) {
                    E e = (E)s;
                    groups.add(e, ent);
                    cache.put(e.getId(), e);
                }
            }
        }
        cache = null;
    }
}
