package testutil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import tripod.core.DefaultDataSource;
import tripod.core.EntityRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;
import tripod.core.server.DataSourceManager;
import tripod.core.server.LocalDataSourceConfig;

/**
 * The data-source server the tests share: started once per test JVM on a free port and a new
 * home, as DataSourceManager starts it. It is never stopped here, since stopping it ends the
 * JVM.
 */
public final class Server {
    static DataSourceManager manager;

    private Server () {}

    public static synchronized DataSourceManager manager () throws Exception {
        if (manager == null) {
            File home = Files.createTempDirectory("tripod-home").toFile();
            manager = DataSourceManager.getInstance
                (new LocalDataSourceConfig (home, freePort ()));
        }
        return manager;
    }

    /**
     * A registry through the local data source, with the credential that may write.
     */
    public static <T extends EntityRegistry> T registry (Class<T> clazz) throws Exception {
        return manager().getRegistry(clazz);
    }

    /**
     * A client of the shared server with the given user's credential from its realm file.
     */
    public static DataSourceLocator locator (String user) throws Exception {
        LocalDataSourceConfig config = manager().getConfig();
        DefaultDataSource ds = new DefaultDataSource 
            (config.getDataSource().getURI().toString());
        ds.setCredential(new Credential (user, password (config.getHome(), user)));
        return new DataSourceLocator (ds);
    }

    public static String password (File home, String user) throws IOException {
        Properties realm = new Properties ();
        try (FileReader reader = new FileReader (new File (home, "realm.properties"))) {
            realm.load(reader);
        }
        return realm.getProperty(user).split(",")[0].trim();
    }

    public static int freePort () throws IOException {
        try (ServerSocket s = new ServerSocket (0)) {
            return s.getLocalPort();
        }
    }
}
