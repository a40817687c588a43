/*
 * Base servlet for the registry servlets in this package. service requires a tripod-session
 * header, maps it to a shared Session and installs that Session before the parent dispatches the
 * call. Write methods call isReadOnly, which compares the caller's container roles with the
 * LocalDataSourceConfig and throws RegistryException for read-only callers. Subclasses call init
 * with a registry class so that RegistryFactory builds the backing registry from the config.
 */
package tripod.core.server.bdb;

import com.caucho.services.server.ServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tripod.core.DataSource;
import tripod.core.Entity;
import tripod.core.LinkEntity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.bdb.BDbEntityRegistry;
import tripod.core.bdb.RegistryFactory;
import tripod.core.server.EntityRegistryServlet;
import tripod.core.server.LocalDataSourceConfig;
import tripod.core.server.Session;

@SuppressWarnings("serial")
public class BDbEntityRegistryServlet extends EntityRegistryServlet {
    private static final Logger logger = Logger.getLogger
        (BDbEntityRegistryServlet.class.getName());
    /**
     * The map is static, so it is shared by every instance of this class and its subclasses and
     * keyed by the header value. Its weak keys let an entry drop once the key string is no longer
     * strongly referenced, and the next request with that header then starts a fresh Session.
     */
    private static final Map<String, Session> sessions =
	Collections.synchronizedMap(new WeakHashMap<String, Session>());

    /**
     * This must be set, by the constructor or setConfig, before init and before any request, since
     * init and the role checks both read it.
     */
    private LocalDataSourceConfig config;
    
    protected BDbEntityRegistryServlet () {
    }
    
    public BDbEntityRegistryServlet (LocalDataSourceConfig config) {
	if (config == null)
	    throw new IllegalArgumentException ("Invalid data source config");
	this.config = config;
    }
    
    protected LocalDataSourceConfig getConfig () { return config; }
    
    protected <T extends BDbEntityRegistry> void init  
	(ServletConfig config, Class<T> clazz) throws ServletException {
	super.init(config);

	ServletContext context = getServletContext();
	context.getInitParameter("registry-home");
	try {
            // Any failure while building the registry becomes a ServletException, so the container
            // does not put this servlet into service without a registry.
            setRegistry (RegistryFactory.getRegistry
                         (getConfig(), clazz));
        }
        catch (Exception ex) {
            throw new ServletException (ex);
        }
    }

    public void setConfig (LocalDataSourceConfig config) {
	this.config = config;
    }

    public void service (ServletRequest req, ServletResponse resp)
        throws IOException, ServletException {

	HttpServletRequest request = (HttpServletRequest)req;
	HttpServletResponse response = (HttpServletResponse)resp;
	
	String key = request.getHeader("tripod-session");
	// A missing header ends the request with 401 Unauthorized before the parent service runs,
	// after the current Session has been reset to null.
	if (key == null) {
	    logger.log(Level.WARNING, "Client ("+req.getRemoteAddr()+") "
		       +"request contains no SESSION_KEY; request ignored!");
            Session.setSession(null);
	    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	    return;
	}

	Session sess;
	// The get and the put run under one lock, so two concurrent first requests with the same key
	// share one Session instead of each creating their own.
	synchronized (sessions) {
	sess = sessions.get(key);
	if (sess == null) {
	    // The name, client id, principal and read-only flag are taken from the first request only;
	    // later requests only refresh the last-update time.
	    sessions.put(key, sess = new Session (key));
	    sess.setName("Session-"+key);
	    sess.setClientId(request.getHeader("tripod-client"));
	    sess.setPrincipal(request.getUserPrincipal());
	    sess.setReadOnly(isReadOnly (request));
	    logger.info(Thread.currentThread()+": "+sess);
	}
	else {
	    sess.setLastUpdateNow();
	}
	}

        // now set the session for this thread
        Session.setSession(sess);

	super.service(req, resp);
    }

    /**
     * Returns false as soon as the user holds a role that the config does not mark read-only, and
     * true otherwise. For example, with roles reader (read-only) and editor, a user in editor gets
     * false, while a user in reader only, in neither role, or facing a config that lists no roles
     * gets true.
     */
    protected boolean isReadOnly (HttpServletRequest request) {
	Enumeration<String> en = config.roles();
	while (en.hasMoreElements()) {
	    String role = en.nextElement();
	    if (request.isUserInRole(role)) {
		if (!config.isReadOnlyRole(role))
		    return false;
	    }
	}
	return true;
    }

    /**
     * The request comes from the Hessian ServiceContext of the current call. An unknown session
     * key only logs a warning, and the answer is recomputed from the request's roles rather than
     * read from the Session's stored flag.
     */
    protected boolean isReadOnly () {
	HttpServletRequest request = (HttpServletRequest)
	    ServiceContext.getContextRequest();
	String key = request.getHeader("tripod-session");
	if (key != null) {
	    Session sess = sessions.get(key);
	    if (sess == null) {
		logger.log(Level.WARNING, "Unknown session");
	    }
	}
	
	return isReadOnly (request);
    }
    
    /**
     * Every write override here follows the same pattern: it refuses read-only callers with
     * RegistryException and then defers to the parent implementation.
     */
    public long importDataSource (DataSource ds) throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.importDataSource(ds);
    }
    
    public <T extends Entity> boolean update (T entity)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.update(entity);
    }
    
    public <T extends Entity> boolean remove (T entity)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.remove(entity);
    }
    
    public int updateLink (Class<? extends Entity> linker, LinkEntity... links)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.updateLink(linker, links);
    }
    
    public int removeLink (Class<? extends Entity> linker, LinkEntity... links)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.removeLink(linker, links);
    }
    
    public void register (RegistrationConfig config,
                          InputStream is) throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        super.register(config, is);
    }
    
    public Entity register (RegistrationConfig config, Object entity)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.register(config, entity);
    }
    
    public LinkEntity[] addLink (String[] xrefs, Class<? extends Entity> c,
                                 String name, String... entityIds)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        return super.addLink(xrefs, c, name, entityIds);
    }
    
    public void indexEntity (Entity entity, String...scopes)
        throws RegistryException {
        if (isReadOnly ())
            throw new RegistryException ("Not sufficient permission");

        super.indexEntity(entity, scopes);
    }
}
