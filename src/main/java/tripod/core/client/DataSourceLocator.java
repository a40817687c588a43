/*
 * Connects a client to one remote data source and hands out Hessian proxies for the registry
 * services it offers. setDataSource builds a fresh proxy factory that carries the source's
 * credentials plus client and session headers, empties both registry maps and tells listeners of
 * the change. getRegistry creates a proxy for a registry interface and remembers it by class.
 * getRegistries reads the list of registry classes from the source's contents page and resolves
 * each one through getRegistry. getRegistryForEntity picks the first listed registry that serves a
 * given entity type, and ping checks that the contents page answers quickly.
 */
package tripod.core.client;

import com.caucho.hessian.client.HessianProxyFactory;

import gov.nih.ncgc.util.Base26T;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tripod.core.DataSource;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.TripodContext;
import tripod.core.auth.Credential;
import tripod.core.service.DataSourceService;

/**
 * Locate and manage remote registries
 */
public class DataSourceLocator implements DataSourceService {
    private static final Logger logger =
        Logger.getLogger(DataSourceLocator.class.getName());

    // not serialized; rebuilt whenever the data source is set
    private transient RemoteProxy proxy;
    
    /**
     * Every connection this factory opens is tagged with the client id and with a session id drawn
     * once when the factory is built, so each setDataSource starts a new session. The added
     * serializer factory is consulted when Hessian serializes and deserializes values.
     */
    static class RemoteProxy extends HessianProxyFactory {
        private final String clientId;
        private final String sessionId = Base26T.random64();
        /**
         * Connect timeout in milliseconds, applied to each connection in openConnection; no read
         * timeout is set here.
         */
        private int timeout = 18000;

        RemoteProxy (String id) {
            clientId = id;
            getSerializerFactory().addFactory(new EntityTypeFactory ());
        }
            
        @Override
        protected URLConnection openConnection (URL url) throws IOException {
            URLConnection con = super.openConnection(url);
            con.setConnectTimeout(timeout);
            con.setRequestProperty("tripod-client", clientId);
            con.setRequestProperty("tripod-session", sessionId);
            return con;
        }

        protected void setConnectTimeout (int timeout) {
            this.timeout = timeout;
        }
        
        protected int getConnectTimeout () { return timeout; }
    }
    
    /**
     * Registry proxies keyed by the class they were created for. setDataSource empties both maps,
     * so no proxy built for an earlier source outlives the change.
     */
    private final transient Map<Class, EntityRegistry> cache =
        new WeakHashMap<Class, EntityRegistry>();

    /**
     * Maps an entity class to the registry found for it by getRegistryForEntity; only successful
     * lookups are stored.
     */
    private final transient Map<Class, EntityRegistry> entity =
        new WeakHashMap<Class, EntityRegistry>();
    
    private DataSource ds;
    private PropertyChangeSupport pcs = new PropertyChangeSupport (this);
 

    protected DataSourceLocator () {
    }

    public DataSourceLocator (DataSource ds) {
        setDataSource (ds);
    }
    
    public URI getURI () { return ds != null ? ds.getURI() : null; }
    public DataSource getDataSource () { return ds; }
    /**
     * The maps are cleared after the new proxy factory is built, so the next getRegistry call
     * creates proxies against the new source. Listeners hear of the change only when a source was
     * already set. PropertyChangeSupport stays silent when the old and new sources are equal,
     * though the factory and maps are still reset.
     */
    public void setDataSource (DataSource ds) {
        if (ds == null) {
            throw new IllegalArgumentException ("Invalid DataSource");
        }
        
        DataSource old = this.ds;
        this.ds = ds;
        
        proxy = new RemoteProxy (TripodContext.getContextId());
        proxy.setOverloadEnabled(true);
        proxy.setHessian2Request(true);
        proxy.setChunkedPost(false);
        Credential cred = ds.getCredential();
        if (cred != null) {
            proxy.setUser(cred.getUsername());
            // When the credential has no password yet, only the user name is set.
            if (cred.getPassword() != null)
                proxy.setPassword(cred.getPassword());
        }
        cache.clear();
        entity.clear();
        if (old != null) {
            pcs.firePropertyChange("datasource", old, ds);
        }
    }
    
    /**
     * Returns true only if the contents page answers within the timeouts and its first line can be
     * read. An HTTP error status makes getInputStream throw, so it yields false, as does any other
     * exception.
     */
    public boolean ping () {
        boolean ok = true;
        try {
            URL url = new URL (ds.getURI().toString()+"/contents");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            Credential cred = ds.getCredential(); // reuse authentication if any
            if (cred != null)
                con.setRequestProperty
                    ("Authorization", "Basic "+cred.getHttpAuthentication());
            con.setReadTimeout(5000); // read timeout (5s)
            con.setConnectTimeout(1000); // connection timeout (1s)
            BufferedReader br = new BufferedReader
                (new InputStreamReader (con.getInputStream ()));
            try {
                logger.info("Ping "+url+"..."+br.readLine());
            }
            finally {
                br.close();
            }
        }
        catch (Exception ex) {
            ok = false;
        }
        
        return ok;
    }
    
    /**
     * Classes that cannot be loaded or made into proxies are logged and skipped, so the result may
     * hold fewer registries than the page lists.
     */
    public Collection<EntityRegistry> getRegistries () 
        throws Exception {
        Vector<EntityRegistry> registries = new Vector<EntityRegistry>();
        URL url = new URL (ds.getURI().toString()+"/contents");
        logger.info("Getting content registries at "+url);
        
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        Credential cred = ds.getCredential();
        if (cred != null)
            con.setRequestProperty
                ("Authorization", "Basic "+cred.getHttpAuthentication());
        // remote content is untrusted; do not resolve external entities
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature
            ("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature
            ("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature
            ("http://apache.org/xml/features/nonvalidating/load-external-dtd",
             false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(con.getInputStream());
        // getElementsByTagName finds registry elements at any depth, in document order.
        NodeList contents = doc.getElementsByTagName("registry");
        for (int i = 0; i < contents.getLength(); ++i) {
            Element elm = (Element)contents.item(i);
            String name = elm.getAttribute("class");
            try {
                @SuppressWarnings("unchecked")
                Class<EntityRegistry> c = (Class<EntityRegistry>)
                    Class.forName(name);
                registries.add(getRegistry (c));
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't get registry "+name, ex);
            }
        }
        
        return registries;
    }

    
    /*
     * get the registry associated with a given entity
     */
    public EntityRegistry getRegistryForEntity 
        (Class<? extends Entity> c) {
        try {
            EntityRegistry reg = entity.get(c);
            if (reg == null) {
                // Each cache miss downloads the contents page again, and a type that no registry
                // serves is not remembered, so it is looked up again on every call.
                // isAssignableFrom accepts a registry whose entity class is c or a subtype of c,
                // and the first such registry in page order wins.
                for (EntityRegistry r : getRegistries()) {
                    if (c.isAssignableFrom(r.getEntityClass())) {
                        reg = r;
                        entity.put(c, reg);
                        break;
                    }
                }
            }
            // Null here means no registry matched; null after the catch means the lookup itself
            // failed.
            return reg;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't get registry for entity", ex);
        }
        return null;
    }
    
    /*
     * get the EntityRegistry by class; the remote URL is the data source
     * URI followed by the simple name of the registry interface
     */
    @SuppressWarnings("unchecked")
    public <T extends EntityRegistry> T getRegistry (Class<T> clazz) 
        throws RegistryException {
        try {
            // The lookup uses the class as passed, while the proxy is stored under the interface
            // resolved below.
            EntityRegistry reg = cache.get(clazz);
            if (reg == null) {
                // For a concrete class, the first interface it implements that extends
                // EntityRegistry takes its place, because both the proxy and the remote path are
                // built from an interface.
                if (!clazz.isInterface()) {
                    Class[] interfaces = clazz.getInterfaces();
                    for (Class c : interfaces) {
                        if (EntityRegistry.class.isAssignableFrom(c)) {
                            // take the first entity registry interface 
                            // we find.. that's hopefully the right one
                            clazz = c;
                            break;
                        } 
                    }
                }

                String url = ds.getURI().toString()
                    + "/" + clazz.getSimpleName();
                reg = (EntityRegistry)proxy.create(clazz, url);
                logger.info("Creating remote proxy "+url);
                
                synchronized (cache) {
                    cache.put(clazz, reg);
                }
            }
            return (T)reg;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Get registry "+clazz.getName(), ex);
            // Any failure, such as a URI that is null or cannot be used, is logged and rethrown
            // wrapped in RegistryException.
            throw new RegistryException (ex);
        }
    }

    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener 
        (String prop, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(prop, l);
    }

    public void removePropertyChangeListener (PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener 
        (String prop, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(prop, l);
    }
    
    /**
     * Hashes by data source while equals stays the identity check inherited from Object, so
     * DataClient's instance map matches only the very same locator object.
     */
    @Override
    public int hashCode () { return ds.hashCode(); }
}
