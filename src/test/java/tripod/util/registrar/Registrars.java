package tripod.util.registrar;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import standin.WebServices;
import testutil.Server;
import tripod.core.server.LocalDataSourceConfig;

/**
 * What the registrar tests share: the test server's address and writing user, the inputs, the
 * web and Oracle stand-ins, and running a registrar's main as its users start it.
 */
final class Registrars {
    static final File INPUT = new File ("src/test/resources/registrar");

    private Registrars () {}

    static File input (String name) {
        return new File (INPUT, name);
    }

    static String url () throws Exception {
        return Server.manager().getConfig().getDataSource().getURI().toString();
    }

    static String pass () throws Exception {
        LocalDataSourceConfig config = Server.manager().getConfig();
        return Server.password(config.getHome(), "tripod");
    }

    /**
     * The key=value options that point a registrar at the test server as its writing user.
     */
    static String[] login () throws Exception {
        return new String[]{"url="+url (), "user=tripod", "pass="+pass ()};
    }

    static String[] join (String[] a, String... b) {
        List<String> all = new ArrayList<String>(List.of(a));
        all.addAll(List.of(b));
        return all.toArray(new String[0]);
    }

    /**
     * Starts the web stand-in on the test's response files and points this JVM (and the test
     * server in it) at it.
     */
    static void web () throws Exception {
        int port = WebServices.start(new File ("src/test/resources/web/registrar"), 0)
            .getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * A new Oracle stand-in database named sid, filled by the script; its thin URL.
     */
    static String oracle (String sid, String script) throws Exception {
        if (System.getProperty("oracle.standin.dir") == null) {
            System.setProperty("oracle.standin.dir", 
                               Files.createTempDirectory("oracle").toString());
        }
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String url = "jdbc:oracle:thin:test/test@localhost:1521:"+sid;
        try (Connection con = DriverManager.getConnection(url);
             Reader r = new FileReader (input (script))) {
            RunScript.execute(con, r);
        }
        return url;
    }

    /**
     * Runs the main in a new JVM in dir, as its users start it, with this JVM's stand-in
     * settings; what it printed.
     */
    static String run (File dir, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File (System.getProperty("java.home"), "bin/java").getPath());
        for (String pkg : new String[]{"java.lang", "java.util", "java.net", "java.io"}) {
            cmd.add("--add-opens");
            cmd.add("java.base/"+pkg+"=ALL-UNNAMED");
        }
        for (String p : new String[]{"http.proxyHost", "http.proxyPort", "oracle.standin.dir"}) {
            if (System.getProperty(p) != null)
                cmd.add("-D"+p+"="+System.getProperty(p));
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(List.of(args));
        File log = new File (dir, "log-"+System.nanoTime()+".txt");
        Process p = new ProcessBuilder (cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(log).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError (main.getName()+" didn't end: "
                                      +new String (Files.readAllBytes(log.toPath())));
        }
        return new String (Files.readAllBytes(log.toPath()));
    }
}
