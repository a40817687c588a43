/*
 * The constructor creates the home folder, makes its path canonical and writes the realm file only
 * when it is absent. getDataSource builds the DefaultDataSource lazily and caches it; the port,
 * context and read-only setters drop that cache so that the next call builds it again with the new
 * values, and clone drops it as well, so copies never share one. The local user's password is read
 * from the realm file when the data source is built, so a change to the realm takes effect only
 * once the cache has been dropped.
 */
package tripod.core.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import tripod.core.DataSource;
import tripod.core.DataSourceInfo;
import tripod.core.DefaultDataSource;
import tripod.core.EntityIdGenerator;
import tripod.core.auth.Credential;

/**
 * Configuration of the local data source: its home folder (stores, indexes, static files and the
 * user realm), the port and context it is served at, whether it is read-only, and what it says
 * about itself. Two configs are equal when they have the same home and port.
 *
 * The realm file, HOME/realm.properties, lists "user: password, role..." lines. On first use it
 * gets a user "tripod" with a random password and the admin role, which the local data source
 * uses to write, and a user "guest" (password "guest") with the read-only role guest.
 */
public class LocalDataSourceConfig implements Cloneable {
    public static final int DEFAULT_PORT = 8207;
    public static final String DEFAULT_CONTEXT = "/tripod";
    public static final String REALM_FILE = "realm.properties";
    public static final String ADMIN_ROLE = "admin";
    public static final String CURATOR_ROLE = "curator";
    public static final String GUEST_ROLE = "guest";
    public static final String LOCAL_USER = "tripod";

    static final String[] ROLES = {ADMIN_ROLE, CURATOR_ROLE, GUEST_ROLE};
    /**
     * The roles isReadOnlyRole treats as read-only even when the data source itself is writable.
     */
    static final String[] READ_ONLY_ROLES = {GUEST_ROLE};

    private File home;
    private int port = DEFAULT_PORT;
    private String context = DEFAULT_CONTEXT;
    private boolean readOnly;
    private String title;
    private String description;
    private String contact;
    private DataSource dataSource;

    public LocalDataSourceConfig (String path) throws IOException {
        this (new File (path));
    }

    public LocalDataSourceConfig (File home) throws IOException {
        this (home, DEFAULT_PORT);
    }

    /**
     * A port of 0 or less means the default port.
     */
    public LocalDataSourceConfig (File home, int port) throws IOException {
        // The result of mkdirs is not checked; isDirectory covers both a new and an existing
        // folder, and a path that names a file fails here.
        home.mkdirs();
        if (!home.isDirectory()) {
            throw new IOException ("Can't create data source home "+home);
        }
        // A canonical path, so that two spellings of one folder give equal configs and the same
        // data source id, which getDataSource derives from this path.
        this.home = home.getCanonicalFile();
        // Through setPort, so a port of 0 or less becomes DEFAULT_PORT here too.
        setPort (port);
        File realm = getRealmStore ();
        // An existing realm is left as it is, so its users and the local password stay the same
        // across restarts.
        if (!realm.exists()) {
            createRealm (realm);
        }
    }

    static void createRealm (File realm) throws IOException {
        // 64 random bits written in base 36, at most 13 characters.
        String password = new BigInteger (64, new SecureRandom ()).toString(36);
        try (PrintWriter pw = new PrintWriter (realm)) {
            pw.println("# user: password, role... (roles: admin, curator; guest reads only)");
            pw.println(LOCAL_USER+": "+password+", "+ADMIN_ROLE);
            pw.println("guest: guest, "+GUEST_ROLE);
        }
    }

    public File getHome () { return home; }
    /**
     * Paths under home, derived on each call and not created here.
     */
    public File getLocalStore () { return new File (home, "store"); }
    public File getIndexStore () { return new File (home, "index"); }
    public File getRealmStore () { return new File (home, REALM_FILE); }

    public int getPort () { return port; }
    public void setPort (int port) {
        this.port = port > 0 ? port : DEFAULT_PORT;
        dataSource = null;
    }

    public String getContext () { return context; }
    public void setContext (String context) {
        // The context always begins with '/', so "tripod" and "/tripod" give the same URLs.
        this.context = context.startsWith("/") ? context : "/"+context;
        dataSource = null;
    }

    public boolean isReadOnly () { return readOnly; }
    public void setReadOnly (boolean readOnly) {
        this.readOnly = readOnly;
        dataSource = null;
    }

    public void setTitle (String title) { this.title = title; }
    public void setDescription (String description) { 
        this.description = description; 
    }
    public void setContact (String contact) { this.contact = contact; }

    /**
     * Copies, so that callers can't change the shared ROLES array.
     */
    public String[] getRoles () { return ROLES.clone(); }
    public String[] getStandardRoles () { return ROLES.clone(); }
    public String[] getAdminRoles () { return new String[]{ADMIN_ROLE}; }
    public Enumeration<String> roles () {
        return Collections.enumeration(Arrays.asList(ROLES));
    }
    /**
     * Every role only reads a read-only data source.
     */
    public boolean isReadOnlyRole (String role) {
        // A read-only config makes every role read-only, whatever the role is.
        return readOnly || Arrays.asList(READ_ONLY_ROLES).contains(role);
    }

    public URL getLocalURL (String path) throws Exception {
        return new URL ("http://localhost:"+port+context+path);
    }

    /**
     * The local data source, with an id that stays the same for this home and the credential
     * of the realm's local user.
     */
    public synchronized DataSource getDataSource () {
        if (dataSource == null) {
            DefaultDataSource ds = new DefaultDataSource
                (URI.create("http://localhost:"+port+context));
            // Derived from the canonical home path, so the same home always gives the same id.
            ds.setId(EntityIdGenerator.getEntityId(home.getPath()));
            ds.setReadOnly(readOnly);
            // A realm with no line for the local user gives a null password; an unreadable realm
            // throws IllegalStateException from getRealm.
            ds.setCredential(new Credential 
                             (LOCAL_USER, getRealm().getProperty(LOCAL_USER)));
            dataSource = ds;
        }
        return dataSource;
    }

    /**
     * user to password, from the realm file
     */
    Properties getRealm () {
        Properties users = new Properties ();
        try (Reader reader = new FileReader (getRealmStore ())) {
            users.load(reader);
        }
        catch (IOException ex) {
            throw new IllegalStateException ("Can't read realm "+getRealmStore(), ex);
        }
        for (String user : users.stringPropertyNames()) {
            // A value is "password, role...", so only the text before the first comma is kept:
            // "guest: guest, guest" maps guest to guest, and a password can't contain a comma.
            users.setProperty(user, users.getProperty(user).split(",")[0].trim());
        }
        return users;
    }

    public DataSourceInfo getInfo () {
        // The id comes from getDataSource, so this builds and caches the data source when there is
        // none.
        return new Info (getDataSource().getId(), title, description, contact);
    }

    static class Info implements DataSourceInfo {
        String id, title, description, contact;

        Info (String id, String title, String description, String contact) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.contact = contact;
        }

        public String getId () { return id; }
        public String getTitle () { return title; }
        public String getDescription () { return description; }
        public String getContact () { return contact; }
        public String toString () {
            return "DataSourceInfo{id="+id+",title="+title+"}";
        }
    }

    @Override
    public LocalDataSourceConfig clone () {
        try {
            LocalDataSourceConfig config = (LocalDataSourceConfig)super.clone();
            // A shallow copy shares home and the other values; the cached data source is dropped,
            // so the copy builds its own.
            config.dataSource = null;
            return config;
        }
        catch (CloneNotSupportedException ex) {
            throw new AssertionError (ex);
        }
    }

    @Override
    public boolean equals (Object obj) {
        if (obj instanceof LocalDataSourceConfig) {
            LocalDataSourceConfig c = (LocalDataSourceConfig)obj;
            // Context, read-only state and the descriptive texts play no part in equality.
            return home.equals(c.home) && port == c.port;
        }
        return false;
    }

    @Override
    public int hashCode () {
        // Built from the same two values as equals.
        return home.getPath().hashCode() * 31 + port;
    }

    public String toString () {
        return "LocalDataSourceConfig{home="+home+",port="+port
            +",context="+context+",readOnly="+readOnly+"}";
    }
}
