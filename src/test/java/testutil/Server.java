package testutil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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

    /**
     * Starts the server program in a new JVM on this JVM's class path, as its users start it;
     * its output goes to HOME/log-*.txt.
     */
    public static Process start (File home, int port, String... options) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File (System.getProperty("java.home"), "bin/java").getPath());
        for (String pkg : new String[]{"java.lang", "java.util", "java.net", "java.io"}) {
            cmd.add("--add-opens");
            cmd.add("java.base/"+pkg+"=ALL-UNNAMED");
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(DataSourceManager.class.getName());
        cmd.add(home.getPath());
        cmd.add("port="+port);
        for (String o : options) cmd.add(o);
        return new ProcessBuilder (cmd).redirectErrorStream(true)
            .redirectOutput(new File (home, "log-"+System.nanoTime()+".txt")).start();
    }

    public static String get (String url, String user, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL (url).openConnection();
        if (user != null) {
            con.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString
                                   ((user+":"+password).getBytes(StandardCharsets.UTF_8)));
        }
        try (InputStream is = con.getInputStream()) {
            return new String (is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String waitFor (String url) throws Exception {
        for (int i = 0; i < 120; ++i) {
            try {
                return get (url, null, null);
            }
            catch (Exception ex) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError ("no answer from "+url);
    }

    public static int freePort () throws IOException {
        try (ServerSocket s = new ServerSocket (0)) {
            return s.getLocalPort();
        }
    }
}
