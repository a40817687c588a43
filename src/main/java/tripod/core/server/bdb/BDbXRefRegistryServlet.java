/*
 * Exposes XRefRegistry through a servlet by forwarding every call to the registry held by the base
 * class. Lookups (getXRefs, getXRefIds, getLastXRef, getCount) go straight through registry().
 * Every create call goes through writable(), which throws a RegistryException when isReadOnly is
 * true, before the registry is touched. The casts rely on init naming BDbXRefRegistry as the
 * registry class.
 */
package tripod.core.server.bdb;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import tripod.core.Entity;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.bdb.BDbXRefRegistry;
import tripod.core.server.LocalDataSourceConfig;

/**
 * Servlet front end for XRefRegistry. Creating xrefs needs write permission; lookups don't.
 */
@SuppressWarnings("serial")
public class BDbXRefRegistryServlet extends BDbEntityRegistryServlet 
    implements XRefRegistry {
    
    protected BDbXRefRegistryServlet () {
    }
    
    public BDbXRefRegistryServlet (LocalDataSourceConfig config) {
        super (config);
    }

    public void init (ServletConfig config) throws ServletException {
        // Binds the base class to BDbXRefRegistry, which the unchecked casts in registry() depend
        // on.
        super.init(config, BDbXRefRegistry.class);
    }

    /**
     * An unchecked cast; it is only as right as the registry class given to init.
     */
    XRefRegistry registry () { return (XRefRegistry)getRegistry(); }

    /**
     * The gate for every create method; it checks the permission on each call and returns the same
     * registry that lookups use.
     */
    XRefRegistry writable () throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");
        return registry ();
    }

    public XRef[] getXRefs (String id, XRef.Type filter) 
        throws RegistryException {
        // Lookups need no permission, so they skip writable().
        return registry().getXRefs(id, filter);
    }

    public XRef[] getXRefs (XRef.Type filter) throws RegistryException {
        return registry().getXRefs(filter);
    }

    public String[] getXRefIds (String src, XRef.Type filter) 
        throws RegistryException {
        return registry().getXRefIds(src, filter);
    }

    public XRef createXRef (String value) throws RegistryException {
        // Each createXRef overload passes through writable(), so all of them fail the same way on
        // a read-only servlet.
        return writable().createXRef(value);
    }

    public XRef createXRef (String value, XRef.Type type) 
        throws RegistryException {
        return writable().createXRef(value, type);
    }

    public XRef[] createIfAbsentXRef (String id, XRef.Type type) 
        throws RegistryException {
        // Returns an array, unlike the other create calls; its contents come entirely from the
        // registry.
        return writable().createIfAbsentXRef(id, type);
    }

    public XRef createXRef (String src, Class<? extends Entity> entityClass,
                            XRef.Type type, XRef.Evaluator... evaluators) 
        throws RegistryException {
        // The evaluators are passed on as received, including an empty array when the caller gives
        // none.
        return writable().createXRef(src, entityClass, type, evaluators);
    }

    public <T extends Entity> XRef createXRef (T entity) 
        throws RegistryException {
        return writable().createXRef(entity);
    }

    public <T extends Entity> XRef getLastXRef (T entity) 
        throws RegistryException {
        // Read-only, so it goes through registry() and works on a read-only servlet.
        return registry().getLastXRef(entity);
    }

    public <T extends Entity> int getCount (T entity) 
        throws RegistryException {
        return registry().getCount(entity);
    }

    public <T extends Entity> XRef[] getXRefs (T entity) 
        throws RegistryException {
        return registry().getXRefs(entity);
    }

    public XRef createXRef (Class<? extends Entity> entityClass, String src) 
        throws RegistryException {
        // The argument order differs from the four-argument overload above; the entity class comes
        // first here.
        return writable().createXRef(entityClass, src);
    }

    public XRef getLastXRef (Class<? extends Entity> entityClass) 
        throws RegistryException {
        return registry().getLastXRef(entityClass);
    }

    public int getCount (Class<? extends Entity> entityClass) 
        throws RegistryException {
        return registry().getCount(entityClass);
    }

    public XRef[] getXRefs (Class<? extends Entity> entityClass) 
        throws RegistryException {
        return registry().getXRefs(entityClass);
    }

    public XRef createXRef (Class<? extends Entity> src, 
                            Class<? extends Entity> entityClass, String url) 
        throws RegistryException {
        // Writes, so it needs permission; the matching lookup with the same three arguments is
        // getXRefs below.
        return writable().createXRef(src, entityClass, url);
    }

    public XRef[] getXRefs (Class<? extends Entity> src, 
                            Class<? extends Entity> entityClass, String url) 
        throws RegistryException {
        // The lookup counterpart of the three-argument createXRef, with no permission check.
        return registry().getXRefs(src, entityClass, url);
    }
}
