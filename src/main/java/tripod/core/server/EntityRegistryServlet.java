/*
 * Publishes an EntityRegistry through a Hessian servlet. setRegistry makes the wrapped registry
 * the Hessian home object and uses its runtime class as the home API. The servlet also implements
 * EntityRegistry itself, forwarding each call unchanged to that same registry, with its return
 * value and any RegistryException passed straight back. The constructor adds an EntityTypeFactory
 * to Hessian's serializer factory. The wrapped registry is closed in destroy() when the container
 * tears the servlet down, while this class's own close() does nothing.
 */
package tripod.core.server;

import com.caucho.hessian.server.HessianServlet;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.DataSource;
import tripod.core.DataSourceInfo;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.LastUpdate;
import tripod.core.LinkEntity;
import tripod.core.Query;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.client.EntityTypeFactory;

public class EntityRegistryServlet extends HessianServlet
    implements EntityRegistry {
    static private final Logger logger = 
        Logger.getLogger(EntityRegistryServlet.class.getName());
    
    /**
     * The single registry that every forwarded call, the Hessian home and destroy() use. It must
     * be set through setRegistry before any of them runs.
     */
    private EntityRegistry registry;
    
    /**
     * Subclasses that use this constructor must call setRegistry themselves before the servlet
     * handles requests.
     */
    protected EntityRegistryServlet () {
        getSerializerFactory().addFactory(new EntityTypeFactory ());
    }
    public EntityRegistryServlet (EntityRegistry registry) {
        this ();
        setRegistry (registry);
    }
    
    /**
     * getName() forwards to the registry, so the log shows the registry's name. A failure to close
     * is logged and not rethrown, so teardown continues.
     */
    public void destroy () {
        logger.info("Destroying servlet "+getName());
        try {
            registry.close();
        }
        catch (RegistryException ex) {
            logger.log(Level.SEVERE, "Can't close registry", ex);
        }
    }
    
    protected EntityRegistry getRegistry () { return registry; }
    /**
     * The field is assigned before the Hessian home is set. The home API is the registry's
     * concrete class rather than the EntityRegistry interface, so any public methods of that class
     * are exposed too.
     */
    protected void setRegistry (EntityRegistry registry) {
        this.registry = registry;
        setHome (registry);
        setHomeAPI (registry.getClass());
    }

    public int getVersion () { return registry.getVersion(); }
    public DataSourceInfo getDataSourceInfo () {
        return registry.getDataSourceInfo();
    }
    /**
     * Returns the wrapped registry's name, which destroy() logs.
     */
    public String getName () { return registry.getName(); }
    public long getSize () { return registry.getSize(); }
    /**
     * Counts only the entities tied to the given XRef, as decided by the wrapped registry.
     */
    public long getSize (XRef xref) { return registry.getSize(xref); }
    public Class<? extends Entity> getEntityClass () { 
        return registry.getEntityClass(); 
    }
    
    public LastUpdate getLastUpdate () throws RegistryException {
        return registry.getLastUpdate();
    }

    public int getEntityCountSince (long date) throws RegistryException {
        return registry.getEntityCountSince(date);
    }
    
    /**
     * Returns the registry's stream itself; reading and closing it is left to the caller.
     */
    public InputStream getEntities (XRef tag) throws RegistryException {
        return registry.getEntities(tag);
    }
    
    /**
     * The limit is passed through unchanged; how it bounds the stream is up to the wrapped
     * registry.
     */
    public InputStream getEntities (XRef tag, int limited) 
        throws RegistryException {
        return registry.getEntities(tag, limited);
    }

    public InputStream getEntities (int maxcount) throws RegistryException {
        return registry.getEntities(maxcount);
    }
    
    public InputStream getEntitiesSince (long time) throws RegistryException {
        return registry.getEntitiesSince(time);
    }
    
    public long importDataSource (DataSource ds) throws RegistryException {
        return registry.importDataSource(ds);
    }
    
    public long checkDataSource (DataSource ds) throws RegistryException {
        return registry.checkDataSource(ds);
    }
    
    /**
     * The caller's array is passed through as given, and the registry returns whatever array it
     * builds from it.
     */
    public <T extends Entity> T[] getEntities 
    (T[] values, String... ids) throws RegistryException {
        return registry.getEntities(values, ids);
    }
    
    public <T extends Entity> T[] getEntities 
    (T[] values, String xref, Object... ids) throws RegistryException {
        return registry.getEntities(values, xref, ids);
    }
    
    public Map<Object, Integer> getEntityCount (String field) 
        throws RegistryException {
        return registry.getEntityCount(field);
    }

    public <T extends Entity> T[] getEntities (String field, T[] values)
        throws RegistryException {
        return registry.getEntities(field, values);
    }
    
    public <T extends Entity> T[] getEntities 
    (String field, Object group, T[] values) throws RegistryException { 
        return registry.getEntities(field, group, values); 
    }
    
    public InputStream findEntities (String field, Object value)
        throws RegistryException {
        return registry.findEntities(field, value);
    }
    
    public InputStream findEntities (String field, Collection values)
        throws RegistryException {
        return registry.findEntities(field, values);
    }
    
    /**
     * The constraint map is passed as is; how its field/value pairs are combined is up to the
     * wrapped registry.
     */
    public InputStream findEntities (Map<String, Object> constraints)
        throws RegistryException {
        return registry.findEntities(constraints);
    }
    
    public <T extends Entity> boolean update (T entity)
        throws RegistryException {
        return registry.update(entity);
    }
    
    public <T extends Entity> boolean remove (T entity) 
        throws RegistryException {
        return registry.remove(entity);
    }
    
    public boolean add (String entId, String field, Object value)
        throws  RegistryException {
        return registry.add(entId, field, value);
    }
    
    public boolean set(String entId, String field, Object value) 
        throws  RegistryException {
        return registry.set(entId, field, value);
    }
    
    public boolean remove(String entId, String field, Object value)
        throws  RegistryException {
        return registry.remove(entId, field, value);
    }
    
    /**
     * Returns the registry's count for copying the source XRef's entities to the listed xrefs.
     */
    public int copy (XRef source, String... xrefs) 
        throws RegistryException {
        return registry.copy(source, xrefs);
    }
    
    public int updateLink (Class<? extends Entity> linker, LinkEntity... links)
        throws RegistryException {
        return registry.updateLink(linker, links);
    }
    
    public int removeLink (Class<? extends Entity> linker, LinkEntity... links)
        throws RegistryException {
        return registry.removeLink(linker, links);
    }
    
    public void register (RegistrationConfig config, InputStream is) 
        throws RegistryException {
        registry.register(config, is);
    }
    
    public Entity register (RegistrationConfig config, Object input) 
        throws RegistryException {
        return registry.register(config, input);
    }
    
    public Class<? extends Entity>[] getAvailableLinks () {
        return registry.getAvailableLinks();
    }
    
    public long getLinkCount (Class<? extends Entity> linker)
        throws RegistryException {
        return registry.getLinkCount(linker);
    }
    
    /**
     * The xrefs, source id and reference ids go to the registry in the same order the caller gave
     * them.
     */
    public LinkEntity[] addLink 
    (String[] xrefs, Class<? extends Entity> linker, 
     String sourceId, String... refIds) throws RegistryException {
        return registry.addLink(xrefs, linker, sourceId, refIds);
    }
    
    public InputStream getEntityStream 
        (Class<? extends Entity> clazz, String refId)
        throws RegistryException {
        return registry.getEntityStream(clazz, refId);
    }
    
    public long getSourceLinkCount (Class<? extends Entity> linker, String refId)
        throws RegistryException {
        return registry.getSourceLinkCount(linker, refId);
    }
    
    public long getTargetLinkCount (Class<? extends Entity> linker, String refId)
        throws RegistryException {
        return registry.getTargetLinkCount(linker, refId);
    }
    
    public String[] getSourceLinks (Class<? extends Entity> linker, String id)
        throws RegistryException {
        return registry.getSourceLinks(linker, id);
    }
    
    public String[] getTargetLinks (Class<? extends Entity> linker, String id)
        throws RegistryException {
        return registry.getTargetLinks(linker, id);
    }
    
    public LinkEntity[] getLinkEntitiesForTarget 
        (Class<? extends Entity> linker, String id)
        throws RegistryException {
        return registry.getLinkEntitiesForTarget(linker, id);
    }
    
    public LinkEntity[] getLinkEntitiesForSource 
        (Class<? extends Entity> linker, String id)
        throws RegistryException {
        return registry.getLinkEntitiesForSource(linker, id);
    }
    
    public void indexEntity (Entity e, String... text) 
        throws RegistryException {
        registry.indexEntity(e, text);
    }
    
    public InputStream search (Query query) throws RegistryException {
        return registry.search(query);
    }
    
    public <T extends Entity> T[] search (Query query, T[] instances)
        throws RegistryException {
        return registry.search(query, instances);
    }
    
    /**
     * The XRef returned here is what endTransaction expects back; both calls go straight to the
     * registry, which keeps any transaction state.
     */
    public XRef beginTransaction (String tag) throws RegistryException {
        return registry.beginTransaction(tag);
    }
    
    public void endTransaction (XRef xref) throws RegistryException {
        registry.endTransaction(xref);
    }
    
    public XRef[] getTransactions () throws RegistryException {
        return registry.getTransactions();
    }
    
    public int applyFilters () throws RegistryException {
        return registry.applyFilters();
    }
    
    /**
     * The join operation and xref names pass through unchanged; the registry builds the resulting
     * stream.
     */
    public InputStream join (EntityRegistry.JoinOp op, String... xrefs)
        throws RegistryException {
        return registry.join(op, xrefs);
    }
    
    /**
     * Leaves the wrapped registry open; it is closed only in destroy().
     */
    public void close () throws RegistryException {
        // nothing to do..
    }
}
