/*
 * Starts a local DataSourceServer for a config and blocks until the server's listener has
 * registered the local data source and stored its locator. After that it tracks the known data
 * sources in a list, along with a cache of locators per source. getInstance keeps one manager per
 * config in a weak map. register checks a remote source through its own registry over HTTP before
 * recording it in the local registry; sync imports a known source into every local registry, and
 * unregister removes it. Locators for other sources are built lazily after authentication is set
 * up, and a server-stopped event exits the JVM.
 */
package tripod.core.server;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.Authenticator;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.DataSource;
import tripod.core.DataSourceException;
import tripod.core.DataSourceInfo;
import tripod.core.DataSourceRegistry;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.TripodContext;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;

/**
 * Runs the local Tripod data source server and manages the
 * data sources registered with it.
 */
public class DataSourceManager {
    private static final Logger logger = Logger.getLogger
        (DataSourceManager.class.getName());

    /**
     * Entries are weakly keyed on the config, so one can vanish once the config is no longer
     * referenced elsewhere; lookup depends on the config's equals and hashCode.
     */
    final static Map<LocalDataSourceConfig, DataSourceManager>
        instances = new WeakHashMap<LocalDataSourceConfig, DataSourceManager>
        ();
    
    private LocalDataSourceConfig config;
    private PropertyChangeSupport pcs = new PropertyChangeSupport (this);
    private DataSourceServer server;
    /**
     * Known data sources, found by equals; locators holds an entry only for those whose locator
     * has been built and validated.
     */
    private List<DataSource> sources = new ArrayList<DataSource>();
    private Map<DataSource, DataSourceLocator> locators =
        new ConcurrentHashMap<DataSource, DataSourceLocator>();
    private DataSourceAuthenticator authenticator;

    protected DataSourceManager () {
    }
    
    /**
     * Blocks until the server listener has registered the local data source and stored its
     * locator, or throws the error that stopped it from doing so.
     */
    protected DataSourceManager (final LocalDataSourceConfig config)
        throws Exception {
        this.config = config;

        // The lock and condition hand the outcome from the server's listener back to this thread,
        // and the one-element array lets the anonymous listener record an exception.
        final Lock lock = new ReentrantLock ();
        final Condition localKey = lock.newCondition();
        final Exception[] failure = new Exception[1];
        server = new DataSourceServer (config);

        // One listener handles started, running and failed events; a failed event carries an
        // Exception as its new value, which is rethrown into the catch below so it is recorded
        // like any other error.
        PropertyChangeListener reg = new PropertyChangeListener () {
                public void propertyChange (PropertyChangeEvent e) {
                    lock.lock();
                    try {
                        if (e.getNewValue() instanceof Exception)
                            throw (Exception)e.getNewValue(); // server-failed
                        DataSource localDS = getConfig().getDataSource();
                        DataSourceLocator locator = new DataSourceLocator (localDS);
                        DataSourceRegistry reg =
                            locator.getRegistry(DataSourceRegistry.class);
                        // a read-only source can't register itself again; it was when it was written
                        Entity ds = getConfig().isReadOnly()
                            ? localDS : reg.register(null, localDS);
                        // Every listed source is appended to sources, but only the one equal to
                        // the registered local entity gets this locator, and that entry is what
                        // ends the constructor's wait.
                        for (DataSource s: reg.getDataSources()) {
                            if (s.equals(ds))
                                locators.put(s, locator);
                            sources.add(s);
                        }
                        // Wakes the constructor waiting on localKey.
                        localKey.signal();
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE,
                                   "Can't start local context", ex);
                        failure[0] = ex;
                        localKey.signal();
                    }
                    finally {
                        lock.unlock();
                    }
                }
            };
        
        server.addPropertyChangeListener("server-started", reg);
        server.addPropertyChangeListener("server-running", reg);
        server.addPropertyChangeListener("server-failed", reg);
        // When the server reports it has stopped, the whole process exits with status 0.
        server.addPropertyChangeListener
            ("server-stopped", new PropertyChangeListener () {
                    public void propertyChange (PropertyChangeEvent e) {
                        logger.info("Server stopped!");
                        System.exit(0);
                    }
                });
        server.start();

        lock.lock();
        try {
            // State is checked under the lock before each await, so a signal sent before the wait,
            // or a spurious wakeup, is handled; a signal that stores no locator leaves the loop
            // waiting.
            while (locators.isEmpty() && failure[0] == null) {
                localKey.await();
            }
            // Leaving the loop with no locator means a failure was recorded, so that exception
            // reaches the caller.
            if (locators.isEmpty()) {
                throw failure[0];
            }
            logger.info("** Local context initialized; "+sources.size()
                        +" data source(s)");
        }
        finally {
            lock.unlock();
        }
    }

    public LocalDataSourceConfig getConfig () { return config; }
    public DataSource getLocalDataSource () {
        return getConfig().getDataSource();
    }
    
    public void setAuthenticator (DataSourceAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public DataSourceAuthenticator getAuthenticator () {
        return authenticator;
    }

    /**
     * On a miss this builds a manager, which blocks until the server is up; if construction
     * throws, the error is logged, null is returned and nothing is cached, so a later call tries
     * again.
     */
    public static
        DataSourceManager getInstance (LocalDataSourceConfig config) {
        DataSourceManager dsm = null;
        dsm = instances.get(config);
        if (dsm != null)
            return dsm;

        try {
            dsm = new DataSourceManager (config);
            instances.put(config, dsm);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "Unable to create an instance of "
                       +"DataSourceManager for the given config", ex);
        }
        
        return dsm;
    }

    /**
     * With no server, the manager reports itself as diskless.
     */
    public boolean isDiskless () {
        return server != null ? server.isDiskless() : true;
    }
    
    public void shutdown () {
        if (server != null)
            server.stop();
    }

    /**
     * Looks up the locator the constructor stored for the local source.
     */
    public DataSourceLocator getLocator () {
        return locators.get(getConfig().getDataSource());
    }

    public DataSourceLocator getLocator (String name) {
        return getLocator (getDataSource (name));
    }

    /**
     * Returns null for a source not in sources. For a known source without a cached locator, it
     * sets up authentication and builds one, and caches it only if getRegistries succeeds; on
     * failure the uncached locator is still returned and the next call retries.
     */
    public DataSourceLocator getLocator (DataSource ds) {
        DataSourceLocator locator = null;
        if (sources.indexOf(ds) >= 0) {
            locator = locators.get(ds);
            if (locator == null) {
                authenticate (ds);
                locator = new DataSourceLocator (ds);
                try {
                    Collection<EntityRegistry>
                        registries = locator.getRegistries();
                    logger.info("Registries available at "+ds);
                    for (EntityRegistry reg : registries)
                        logger.info(reg.getName());
                    locators.put(ds, locator);
                }
                catch (Exception ex) {
                    logger.log(Level.WARNING,
                               "Can't validate data source "+ds, ex);
                }
            }
        }

        return locator;
    }

    /**
     * A configured authenticator is bound to this source and installed as the JVM-wide default
     * java.net.Authenticator, so it applies to all later HTTP authentication in the process;
     * otherwise the Swing authenticator is used.
     */
    protected void authenticate (DataSource ds) {
        if (authenticator != null) {
            authenticator.setDataSource(ds);
            Authenticator.setDefault(authenticator);
        }
        else {
            // control defaults to swing..
            DataSourceAuthenticator.setSwingAuthenticator(ds);
        }
    }

    /**
     * Dropping a cached locator makes the next getLocator(ds) rebuild and revalidate it.
     */
    public DataSourceLocator removeLocator (DataSource ds) {
        return locators.remove(ds);
    }

    public <T extends EntityRegistry> T getRegistry (Class<T> clazz)
        throws RegistryException {
        return getLocator ().getRegistry(clazz);
    }

    public DataSource[] getDataSources () {
        return sources.toArray(new DataSource[0]);
    }

    public DataSource getDataSource (String name) {
        for (DataSource ds : sources)
            if (ds.getName().equals(name))
                return ds;
        return null;
    }

    /**
     * Only http URIs are accepted, with the scheme compared case-insensitively: "HTTP" passes,
     * while "https" throws IllegalArgumentException.
     */
    public DataSource register (DataSource ds) throws DataSourceException {
        URI uri = ds.getURI();
        if (uri == null) {
            throw new IllegalArgumentException
                ("DataSource doesn't specify an URI");
        }

        String scheme = uri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase("http")) {
            throw new IllegalArgumentException
                ("Invalid protocol specified: "+scheme);
        }
        
        RegistrationConfig config = null;
        try {
            // Fetching the remote registry's info proves the source is reachable, and the
            // credentials accepted, before anything is recorded locally.
            authenticate (ds);
            DataSourceLocator dsloc = 
                new DataSourceLocator (ds);
            DataSourceRegistry reg = 
                dsloc.getRegistry(DataSourceRegistry.class);
            DataSourceInfo info = reg.getDataSourceInfo();
            logger.info("Info for data source \""+ds.getName()
                        +"\": "+info.getTitle());
            logger.info("Successfully verified data source "+ds);
            
            // The local registry returns the entity to keep, and that entity replaces the
            // passed-in one.
            reg = getLocator().getRegistry(DataSourceRegistry.class);
            ds = (DataSource)reg.register(config, ds);
            
            // indexOf uses equals, so registering an equal source again replaces the stored object
            // in place instead of adding a duplicate.
            int pos = sources.indexOf(ds);
            if (pos < 0) { // not registered yet
                sources.add(ds);
            }
            else {
                sources.set(pos, ds);
            }
            locators.remove(ds); // force to reload entity registries
        }
        catch (Exception ex) {
            // Any failure, including authentication or network errors, is logged and wrapped in
            // DataSourceException.
            logger.log(Level.SEVERE, "Registering data source "
                       +ds.getName(), ex);
            throw new DataSourceException (ex);
        }
        return ds;
    }

    // synchronize data source
    public void sync (DataSource ds) throws DataSourceException {
        // The source must already be in sources; each local registry imports it and logs the count
        // it returns, and the first exception stops the remaining registries.
        if (!sources.contains(ds)) {
            throw new IllegalArgumentException ("Unknown data source "
                                                +ds+"; please register "
                                                +"data source first!");
        }
        
        try {
            for (EntityRegistry reg : getLocator().getRegistries()) {
                long cnt = reg.importDataSource(ds);
                logger.info("Synchronizing "+reg.getName()+"..."+cnt);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Sync data source", ex);
            throw new DataSourceException ("Sync data source", ex);
        }
    }
    
    /**
     * An unknown source is ignored. A known one is taken out of sources before the registry
     * removal, so if that removal throws, the source is still gone from the list.
     */
    public void unregister (DataSource ds) throws DataSourceException {
        if (sources.remove(ds)) {
            try {
                EntityRegistry reg = 
                    getLocator().getRegistry(DataSourceRegistry.class);
                reg.remove(ds);
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE, "unregister data source", ex);
                throw new DataSourceException ("unregister data source", ex);
            }
        }
    }

    /**
     * With no arguments the TripodContext default config is used. Otherwise the first argument is
     * the home path and the rest are key=value options (port, readonly, context) matched
     * case-insensitively; e.g. "port=9000" splits into two parts, while "a=b=c" splits into three
     * and is reported as unknown.
     */
    public static void main (String[] argv) throws Exception {
        LocalDataSourceConfig config;
        if (argv.length == 0) {
            logger.info("Using default config...");
            config = TripodContext.getDefaultConfig();
            if (config == null) {
                System.out.println("Usage: DataSourceManager "
                                   +"PATH [port=N|8207] [context=CONTEXT"
                                   +"|/tripod] [readonly=true|false]");
                System.exit(1);
            }
        }
        else {
            config = new LocalDataSourceConfig (argv[0]);
            for (int i = 1; i < argv.length; ++i) {
                String[] args = argv[i].split("=");
                if (args.length != 2) {
                    System.err.println("Unknown argument: "+argv[i]);
                }
                else {
                    if (args[0].equalsIgnoreCase("port"))
                        config.setPort(Integer.parseInt(args[1]));
                    else if (args[0].equalsIgnoreCase("readonly"))
                        config.setReadOnly(Boolean.parseBoolean(args[1]));
                    else if (args[0].equalsIgnoreCase("context"))
                        config.setContext(args[1]);
                    else {
                        System.err.println("Unknown option: "+args[0]);
                    }
                }
            }
            
            config.setTitle("This is data source "+argv[0]);
            config.setDescription("A small and simple data source.  "
                                  +"Please send\n"
                                  +"email to request access to this "
                                  +"data source.");
            config.setContact("contact@datasource.example");
            // The config built from the arguments becomes the process-wide default.
            TripodContext.setDefaultConfig(config);
        }
        logger.info("** Starting "+(config.isReadOnly()?"read-only ":"")
                    +"DataSourceManager for "+config.getHome()
                    +" on port "+config.getPort()
                    +" with context "+config.getContext());

        // The returned manager is discarded; if startup fails, getInstance only logs the error.
        getInstance (config);
    }
}
