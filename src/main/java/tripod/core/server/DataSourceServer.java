/*
 * Runs an embedded Jetty HTTP server that publishes one servlet per entity registry, plus about,
 * contents and admin endpoints, under the configured context path. Each context is guarded by a
 * basic-auth constraint checked against a user realm file, which is polled for changes. start()
 * first probes this port's /about URL. If the connection is refused, it installs the handler tree
 * and runs the server through run() on a pooled thread, which blocks in join(). If the reply
 * starts with this class's name, the object goes "diskless" and reports "server-running"; any
 * other reply is an error. Listeners learn of each lifecycle step as a property change.
 */
package tripod.core.server;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

import tripod.core.DataSourceException;
import tripod.core.EntityRegistry;
import tripod.core.bdb.RegistryFactory;
import tripod.core.server.bdb.BDbActivityRegistryServlet;
import tripod.core.server.bdb.BDbAssayRegistryServlet;
import tripod.core.server.bdb.BDbClinicalTrialRegistryServlet;
import tripod.core.server.bdb.BDbCompoundRegistryServlet;
import tripod.core.server.bdb.BDbCurationRegistryServlet;
import tripod.core.server.bdb.BDbDataSourceRegistryServlet;
import tripod.core.server.bdb.BDbDiseaseRegistryServlet;
import tripod.core.server.bdb.BDbDocumentRegistryServlet;
import tripod.core.server.bdb.BDbFragmentRegistryServlet;
import tripod.core.server.bdb.BDbGeneRegistryServlet;
import tripod.core.server.bdb.BDbPathwayRegistryServlet;
import tripod.core.server.bdb.BDbProjectRegistryServlet;
import tripod.core.server.bdb.BDbTargetRegistryServlet;
import tripod.core.server.bdb.BDbXRefRegistryServlet;
import tripod.core.service.DataSourceService;

/**
 * run() is the body of the server thread that start() submits, and stop() can be called from any
 * thread, including the admin servlet's request thread.
 */
public class DataSourceServer implements Runnable, DataSourceService {
    static private final Logger logger = 
        Logger.getLogger(DataSourceServer.class.getName());
    
    /**
     * Printed by About as two hex digits: 1 is formatted by "%1$02x" as "01", giving "Protocol
     * v01".
     */
    static final int VERSION = 1;
    static final String DATE = "080309"; // date of this release
    /**
     * Name of the subdirectory under the config home whose files are served at "/";
     * createServerHandlers creates it if it is missing.
     */
    static final String STATIC_CONTENT_BASE = "public";

    /**
     * Holds a HashUserRealm loaded from a user file, plus a single-thread scheduler that reloads
     * the realm whenever the file's modification time changes. The realm object itself is kept, so
     * every security handler that was given it sees the new users.
     */
    static class AccessControl implements Runnable {
        HashUserRealm realm;
        ScheduledExecutorService service;
        long lastModified;
        File file;
        
        /**
         * The period is in milliseconds, and the first check runs at once (delay 0). If the realm
         * cannot be read, the IOException is only logged and lastModified keeps its initial value.
         */
        AccessControl (File file, int period) {
            this.file = file;
            try {
                realm = new HashUserRealm ("TripodServerAuthentication", 
                                           file.getPath());
                lastModified = file.lastModified();
            }
            catch (IOException ex) {
                logger.log(Level.SEVERE, "Creating user realm", ex);
            }
            service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(this, 0, period, 
                                        TimeUnit.MILLISECONDS);
        }
        
        /**
         * Change is detected only by timestamp, in either direction. setConfig(getConfig())
         * re-reads the same path. lastModified is updated only after the reload succeeds, so a
         * failed reload is retried on the next tick.
         */
        public void run () {
            try {
                long time = file.lastModified();
                // if the user realm file gets updated, we'll reload
                if (time != lastModified) {
                    logger.info("Reload realm...");
                    realm.setConfig(realm.getConfig());
                    lastModified = time;
                }
            }
            catch (IOException ex) {
                logger.log(Level.SEVERE, "Refresh access control", ex);
            }
        }

        /**
         * Cancels future polls only; it does not wait for a poll that is already running.
         */
        public void stop () {
            service.shutdown();
        }
        
        public UserRealm getRealm () { return realm; }
    }
    
    private Server server;
    private LocalDataSourceConfig config;
    /**
     * Executor that hosts the run() task; it is shut down and replaced on each start().
     */
    private ExecutorService service;
    private PropertyChangeSupport pcs = new PropertyChangeSupport (this);
    /**
     * Shared realm holder: the constructor registers its realm with the server, and each security
     * handler built by createSecurityHandler reuses it.
     */
    private AccessControl realm;
    /**
     * True after start() finds another instance of this class already serving the port, in which
     * case this object serves nothing.
     */
    private boolean diskless = false;
    /**
     * Interface names of the mounted registries, filled by addServlet and read by the Contents
     * servlet.
     */
    private Vector<String> contents = new Vector<String>();

    static {
        // disable Jetty stop socket
        System.setProperty("STOP.PORT", "0"); // disabled
    }
    
    /**
     * Creates no Jetty server, config or realm; only the fields with initializers are set.
     */
    protected DataSourceServer () {}
    /**
     * Builds the server without handlers; checkServer installs them lazily on the first start,
     * after the port has been probed.
     */
    public DataSourceServer (LocalDataSourceConfig config) {
        this.config = config;
        server = new Server (config.getPort());
        server.setSendServerVersion(false);
        server.setStopAtShutdown(true);
        // wait for 100ms to shutdown if there's connectors active...
        //  if connectors are still active, then stop() may block
        server.setGracefulShutdown(100);
        // Caps request handling at 1000 pooled threads.
        server.setThreadPool(new QueuedThreadPool (1000)); 
        // The realm file is checked for changes every 30000 ms, that is every 30 seconds.
        realm = new AccessControl (config.getRealmStore(), 30000);
        server.addUserRealm(realm.getRealm());
    }
    
    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
    public void addPropertyChangeListener (String prop, 
                                           PropertyChangeListener l) {
        pcs.addPropertyChangeListener(prop, l);
    }
    public void removePropertyChangeListener (PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
    public void removePropertyChangeListener (String prop, 
                                              PropertyChangeListener l) {
        pcs.removePropertyChangeListener(prop, l);
    }
    
    /**
     * Returns true when the port is free and the handlers are in place, and false when an instance
     * of this class already answers there. It throws when some other program holds the port;
     * errors from checkInstance propagate unchanged.
     */
    protected boolean checkServer () throws Exception {
        boolean ok = true;
        String mesg = checkInstance ();
        if (mesg != null) {
            logger.info(mesg);
            // About writes this class's name as its first line, so a reply from a running instance
            // starts with it. A non-text reply yields only the HTTP status message, such as "OK",
            // which fails this test.
            if (!mesg.startsWith(DataSourceServer.class.getName())) {
                throw new DataSourceException 
                    ("Port "+config.getPort()+" is occupied by another application!");
            }
            else {
                logger.info("An instance of "+DataSourceServer.class.getName()
                            +" is already running on port "
                            +config.getPort());
                pcs.firePropertyChange("server-running", false, true);
                ok = false;
            }
        }
        else {
            // Locks on the server so that concurrent start() calls build the handler tree only
            // once; the tree is kept and reused across restarts.
            synchronized (server) {
                if (server.getHandler() == null) {
                    server.setHandler(createServerHandlers ());
                }
            }
        }
        return ok;
    }

    public boolean isDiskless () { return diskless; }
    /**
     * Stopping the server and the old executor first lets start() be called again on a running
     * object. Any exception, including the occupied-port error, ends in "server-failed".
     */
    public void start () {
        try {
            // make sure the server is stopped before we start
            server.stop();
            
            if (service != null)
                service.shutdown();
            
            // first check to see if there's another instance
            //  or another process is occupying that port
            if (checkServer ()) {
                // Only the single run() task is ever submitted to this pool.
                service = Executors.newCachedThreadPool();
                service.execute(this);
                diskless = false;
            }
            else {
                // No security handler will use the realm here, so its poller is stopped.
                diskless = true;
                realm.stop(); // shutdown the realm
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Starting server", ex);
            realm.stop(); // shutdown the realm
            pcs.firePropertyChange("server-failed", null, ex);
        }
    }
    
    /**
     * "server-started" fires after Jetty has started and before join(), which blocks this thread
     * until the server stops.
     */
    public void run () {
        try {
            server.start();
            pcs.firePropertyChange("server-started", false, true);
            server.join();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Running server", ex);
            if (service != null)
                service.shutdown();
            realm.stop(); // shutdown the realm
            pcs.firePropertyChange("server-failed", null, ex);
        }
    }
    
    /**
     * The server is stopped before the registries are shut down, so the connectors are down when
     * RegistryFactory.shutdown() runs for the whole process. An exception logs the error and skips
     * the "server-stopped" event.
     */
    public void stop () {
        try {
            server.stop();
            if (service != null) {
                service.shutdown();
            }
            realm.stop(); // shutdown the realm
            RegistryFactory.shutdown();
            pcs.firePropertyChange("server-stopped", false, true);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Stopping server", ex);
        }
    }

    /**
     * Any failure while building the URL is swallowed and yields null.
     */
    protected URL getAboutURL () {
        try {
            return config.getLocalURL("/about");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    protected URL getAdminURL () {
        try {
            return  config.getLocalURL("/admin");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Returns null only when the connection is refused, which means the port is free. Otherwise it
     * returns the body of a text/plain reply or the HTTP status message of any other reply.
     * getContentType() is what opens the connection, so a ConnectException is raised there; the
     * inner finally still disconnects before the catch runs. Other IOExceptions reach the caller.
     */
    protected String checkInstance () throws Exception {
        try {
            URL url = getAboutURL ();
            logger.info("Checking instance at "+url);
            
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            try {
                String type = con.getContentType();
                if (type != null && type.startsWith("text/plain")) {
                    StringBuffer content = new StringBuffer ();
                    
                    BufferedReader br = new BufferedReader 
                        (new InputStreamReader (con.getInputStream()));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine() strips the terminators, so About's "\r\n" line endings
                            // come back as "\n".
                            content.append(line+"\n");
                        }
                    }
                    finally {
                        br.close();
                    }
                    
                    return content.toString();
                }       
                return con.getResponseMessage();
            }
            finally {
                con.disconnect();
            }
        }
        catch (ConnectException ex) {
            logger.info("URL "+getAboutURL()+" is available...");
            return null;
        }
    }

    /**
     * With no roles, the constraint is "NONE" and needs no login. With roles, it is "BASIC" and
     * requires one of them. Each handler has a single mapping for the given path and checks
     * against the shared realm.
     */
    protected SecurityHandler createSecurityHandler (String path, String... roles) {
        Constraint constraint = new Constraint ();
        if (roles.length > 0) {
            constraint.setName("BASIC");
            constraint.setRoles(roles);
            constraint.setAuthenticate(true);
        }
        else {
            constraint.setName("NONE");
            constraint.setAuthenticate(false);
        }

        ConstraintMapping cm = new ConstraintMapping ();
        cm.setConstraint(constraint);
        cm.setPathSpec(path);
        
        SecurityHandler sh = new SecurityHandler ();
        sh.setUserRealm(realm.getRealm());
        sh.setConstraintMappings(new ConstraintMapping[]{cm});
        
        return sh;
    }
    
    /**
     * The handlers run in the order they are added to the collection: static files at "/", the
     * registry context, then contents, about and admin under the context path, and finally a
     * default handler at "/". The ContextHandler constructors that take the collection attach
     * themselves to it. That is why the last handler is reachable although only the collection is
     * returned.
     */
    protected Handler createServerHandlers () throws IOException {
        ContextHandlerCollection contexts = new ContextHandlerCollection ();
        
        ResourceHandler staticContents = new ResourceHandler ();
        // create this path and this allows you to place static contents
        // under this path
        File path = new File (config.getHome(), STATIC_CONTENT_BASE);
        // The result of mkdirs() is not checked; the resource base is set to this path either way.
        if (!path.exists())
            path.mkdirs();
        staticContents.setResourceBase(path.getPath());
        ContextHandler staticHandler = new ContextHandler (contexts, "/");
        staticHandler.setHandler(staticContents);
        
        // /context path
        Context context = new Context (contexts, config.getContext(), 
                                       Context.SESSIONS);
        // Every registry servlet in this context requires one of config.getRoles(), and each is
        // mounted at "/" followed by the name RegistryFactory gives its class.
        context.setSecurityHandler(createSecurityHandler("/*", config.getRoles()));

        addServlet (context, new BDbCompoundRegistryServlet (config));
        addServlet (context, new BDbFragmentRegistryServlet (config));
        addServlet (context, new BDbAssayRegistryServlet (config));
        addServlet (context, new BDbActivityRegistryServlet (config));
        addServlet (context, new BDbDocumentRegistryServlet (config));              
        addServlet (context, new BDbTargetRegistryServlet (config));
        addServlet (context, new BDbGeneRegistryServlet (config));
        addServlet (context, new BDbPathwayRegistryServlet (config));
        addServlet (context, new BDbDataSourceRegistryServlet (config));
        addServlet (context, new BDbXRefRegistryServlet (config));
        addServlet (context, new BDbClinicalTrialRegistryServlet (config));
        addServlet (context, new BDbDiseaseRegistryServlet (config));
        addServlet (context, new BDbCurationRegistryServlet (config));
        addServlet (context, new BDbProjectRegistryServlet (config));

        // /context/contents
        context = new Context (contexts, config.getContext()+"/contents", 
                               Context.SESSIONS);
        context.setSecurityHandler(createSecurityHandler
                                   ("/*", config.getStandardRoles()));
        context.addServlet(new ServletHolder (new Contents ()), "/");
        
        // /context/about
        context = new Context (contexts, config.getContext()+"/about", 
                               Context.SESSIONS);
        // Passing no roles leaves /about open without login, so checkInstance in another process
        // can read it without credentials.
        context.setSecurityHandler(createSecurityHandler("/*"));
        context.addServlet(new ServletHolder (new About ()), "/");
        
        // /context/admin
        context = new Context (contexts, config.getContext()+"/admin",
                               Context.SESSIONS);
        context.setSecurityHandler(createSecurityHandler
                                   ("/*", config.getAdminRoles()));
        Admin admin = new Admin ();
        context.addServlet(new ServletHolder (admin), "/");
        
        ContextHandler handler = new ContextHandler (contexts, "/");
        DefaultHandler def = new DefaultHandler ();
        // Lets the default handler serve a favicon for requests that nothing else matched.
        def.setServeIcon(true);
        handler.setHandler(def);
        return contexts;
    }

    /**
     * Mounts the servlet, then records the name of an interface extending EntityRegistry so that
     * Contents can list it. getInterfaces() returns only the interfaces declared directly on the
     * servlet's own class, not those of its superclasses. If several match, the last one wins; if
     * none match, the servlet is still mounted but not listed.
     */
    protected void addServlet (Context context, EntityRegistryServlet reg) {
        context.addServlet
            (new ServletHolder (reg), 
             "/"+RegistryFactory.getName(reg.getClass()));
        Class[] interfaces =  reg.getClass().getInterfaces();

        Class clazz = null;
        for (Class c : interfaces) {
            if (EntityRegistry.class.isAssignableFrom(c)) {
                clazz = c;
            }
        }
        
        if (clazz != null) {
            contents.add(clazz.getName());
        }
    }
    
    /**
     * Plain-text identity page with "\r\n" line endings. Its first line, the class name, is what
     * checkServer looks for. Each request's remote address goes to the servlet log.
     */
    class About extends HttpServlet {
        public void service (ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            res.setContentType("text/plain");

            PrintWriter pw = res.getWriter();
            pw.print(DataSourceServer.class.getName()+"\r\n");
            if (config.isReadOnly())
                pw.print("Read-only server\r\n");
            pw.print("Protocol v"+String.format("%1$02x", VERSION)
                     +" (Date: "+DATE+")\r\n");
            pw.print("Example Science Lab\r\n");
            pw.print("http://www.lab.example\r\n");

            log (req.getRemoteAddr());
        }
    }

    /**
     * Writes an XML listing of the recorded registry interfaces, with count set to the number of
     * entries, although the content type is text/plain.
     */
    class Contents extends HttpServlet {
        public void service (ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
            
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            res.setContentType("text/plain");

            PrintWriter pw = res.getWriter();
            pw.println("<?xml version=\"1.0\"?>");
            pw.println("<tripod version=\"1\">");
            pw.println("  <contents count=\""+contents.size()+"\">");
            for (String c : contents) {
                pw.println("     <registry class=\""+c+"\"/>");
            }
            pw.println("  </contents>");
            pw.println("</tripod>");
        }
    }

    /**
     * Acts only when the cmd parameter equals "shutdown", ignoring case. Any other request gets an
     * empty HTML reply.
     */
    class Admin extends HttpServlet {
        public void service (ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            res.setContentType("text/html");

            PrintWriter pw = res.getWriter();
            String cmd = req.getParameter("cmd");
            if ("shutdown".equalsIgnoreCase(cmd)) {
                pw.println("<h3>Shuting down all registries!</h3>");
                shutdown ();
            }
        }

        /**
         * Runs the server's full stop() on the request thread, after the message has been written.
         */
        protected void shutdown () {
            stop ();
        }
    }
    
    class Info extends HttpServlet {
        public void service (ServletRequest request, ServletResponse response)
            throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            res.setContentType("text/plain");

            res.getWriter();
        }
    }
}
