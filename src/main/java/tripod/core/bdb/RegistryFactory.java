/*
 * Caches one initialized registry per registry class and, for each cached registry, at most one
 * read-only sibling built from a cloned config. Callers get registries through getRegistry(config,
 * class), which creates and initializes a registry on first use. Later lookups by name or entity
 * class only search what is already cached. When the "tripod.core.server.stats" system property is
 * true, scheduled tasks periodically dump environment and registry statistics for every cached
 * BDbEntityRegistry. shutdown stops those tasks and closes the registries.
 */
package tripod.core.bdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.DataSourceRegistry;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.RegistryException;
import tripod.core.server.LocalDataSourceConfig;

public class RegistryFactory {
    private static final Logger logger = Logger.getLogger
        (RegistryFactory.class.getName());

    /**
     * The map is keyed by the registry class passed to getRegistry, so each class has at most one
     * shared instance.
     */
    static ConcurrentMap<Class<?>, EntityRegistry> registries =
        new ConcurrentHashMap<Class<?>, EntityRegistry>();
    /**
     * The key is the source registry instance and the value is its read-only counterpart. shutdown
     * looks companions up here to close them.
     */
    static ConcurrentMap<EntityRegistry, EntityRegistry> readOnlyRegistries =
        new ConcurrentHashMap<EntityRegistry, EntityRegistry>();

    static {
        // The statistics tasks start when the class is initialized. envStatServ and regStatServ
        // are declared after this block without initializers, so the values set here are not
        // reset.
        if (Boolean.getBoolean("tripod.core.server.stats"))
            enableStats (true);
    }
    
    static ScheduledExecutorService envStatServ,regStatServ;
    /**
     * Enabling is idempotent: an executor is created only if none exists. Environment stats run
     * every 3600 s and registry stats every 300 s, both starting immediately. Disabling shuts the
     * executors down and nulls them, so a later enable creates fresh ones.
     */
    protected static void enableStats (boolean enable) {
        if (enable) {
            if (envStatServ == null) {
                envStatServ = Executors.newScheduledThreadPool(2);
                envStatServ.scheduleAtFixedRate(new Runnable () {
                        public void run () {dumpEnvStats ();}
                    }, 0, 3600, TimeUnit.SECONDS);
            }

            if (regStatServ == null) {
                regStatServ = Executors.newScheduledThreadPool(2);
                regStatServ.scheduleAtFixedRate(new Runnable () {
                        public void run () {dumpRegistryStats ();}
                    }, 0, 300, TimeUnit.SECONDS);
            }
        }
        else {
            if (envStatServ != null) {
                envStatServ.shutdown();
                envStatServ = null;
            }

            if (regStatServ != null) {
                regStatServ.shutdown();
                regStatServ = null;
            }
        }
    }
    
    protected static void dumpEnvStats () {
        for (EntityRegistry reg : registries.values()) {
            if (reg instanceof BDbEntityRegistry)
                ((BDbEntityRegistry)reg).dumpEnvStats();
        }
    }
    
    protected static void dumpRegistryStats () {
        for (EntityRegistry reg : registries.values()) {
            if (reg instanceof BDbEntityRegistry)
                ((BDbEntityRegistry)reg).dumpStats();
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <T extends BDbEntityRegistry> T getRegistry
        (LocalDataSourceConfig config, Class<T> clazz)
        throws RegistryException {
        T reg = null;
        // The lock on the map makes the check-create-init-put sequence atomic, so two threads
        // can't initialize the same class twice. On later calls the config is ignored and the
        // cached instance is returned.
        synchronized (registries) {
            try {
                reg = (T)registries.get(clazz);
                if (reg == null) {
                    long start = System.currentTimeMillis();
                    reg = clazz.newInstance();
                    reg.init(config);
                    registries.put(clazz, reg);
                    // Elapsed milliseconds are converted to seconds, so 1234 ms is logged as
                    // "1.234s".
                    double time = (System.currentTimeMillis()
                                   -start)/1000.;
                    logger.info(String.format
                                ("Loading registry "+clazz+"... %1$.3fs",
                                 time));
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Get registry", ex);
                throw new RegistryException (ex);
            }
        }
        
        return reg;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BDbEntityRegistry> T getReadOnlyRegistry
        (T registry) throws RegistryException {
        T reg = null;
        synchronized (readOnlyRegistries) {
        reg = (T) readOnlyRegistries.get(registry);
        if (reg == null) {
            try {
                LocalDataSourceConfig config =
                    registry.getLocalDataSourceConfig().clone();
                // If the registry is already read-only, it is returned as is and nothing is
                // cached, so this check repeats on each call. Otherwise a new instance of the same
                // class is initialized with the cloned, read-only config. It is not added to
                // registries.
                if (!config.isReadOnly()) {
                    config.setReadOnly(true);
                    logger.info("Creating read-only instance of "
                                +registry.getName());
                    reg = (T)registry.getClass().newInstance();
                    reg.init(config);
                    readOnlyRegistries.put(registry, reg);
                }
                else {
                    reg = registry;
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Get read-only registry", ex);
                throw new RegistryException (ex);
            }
        }
        }
        
        return reg;
    }

    /**
     * The match is by exact name over cached registries only, and null is returned if none
     * matches. Which one wins when several share a name depends on map iteration order.
     */
    public static EntityRegistry getRegistry (String name) {
        synchronized (registries) {
            for (Map.Entry<Class<?>, EntityRegistry> e:
                     registries.entrySet()) {
                EntityRegistry reg = e.getValue();
                if (name.equals(reg.getName()))
                    return reg;
            }
        }
        return null;
    }
    
    public static EntityRegistry getRegistry (Class<? extends Entity> clazz) {
        synchronized (registries) {
            for (EntityRegistry reg: registries.values()) {
                // This matches a registry whose entity class is clazz or a subtype of it. Asking
                // for Entity.class returns whichever cached registry comes first.
                if (clazz.isAssignableFrom(reg.getEntityClass()))
                    return reg;
            }
        }
        return null;
    }

    /**
     * Each read-only companion is closed before its source registry. The first exception stops the
     * loop and only its message is logged. The clear is then skipped, leaving the cache as it was.
     */
    public synchronized static void shutdown () {
        enableStats (false);
        try {
            for (EntityRegistry reg: registries.values()) {
                EntityRegistry readOnly =
                    readOnlyRegistries.get(reg);
                if (readOnly != null)
                    readOnly.close();
                reg.close();
            }
            registries.clear();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    public static String getName (Class<? extends EntityRegistry> clazz) {
        // An interface is named directly. For a class, the result is the simple name of its first
        // directly declared interface that extends EntityRegistry. Superclass interfaces are not
        // searched, and null is returned if there is no such interface.
        if (clazz.isInterface()) {
            return clazz.getSimpleName();
        }

        Class[] classes = clazz.getInterfaces();
        for (Class c : classes) {
            if (EntityRegistry.class.isAssignableFrom(c))
                return c.getSimpleName();
        }

        return null;
    }
    
    public static void main (String[] argv) throws Exception {
        // This prints the name derived from an interface and from an implementing class, as a
        // manual check of getName.
        System.out.println(getName (DataSourceRegistry.class));
        System.out.println(getName (BDbDataSourceRegistry.class));
    }
}
