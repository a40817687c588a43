package tripod.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import testutil.Server;
import tripod.core.DefaultDataSource;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;

/**
 * The server program, started as its users start it: answers, joins, read-only, shutdown.
 */
public class ServerProgramTest {
    static Process start (File home, int port, String... options) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File (System.getProperty("java.home"), "bin/java").getPath());
        for (String pkg : new String[]{"java.lang", "java.util", "java.net", "java.io"}) {
            cmd.add("--add-opens");
            cmd.add("java.base/"+pkg+"=ALL-UNNAMED");
        }
        cmd.add("-cp");
        cmd.add("target/classes:"+new String
                (Files.readAllBytes(new File ("target/classpath.txt").toPath())).trim());
        cmd.add(DataSourceManager.class.getName());
        cmd.add(home.getPath());
        cmd.add("port="+port);
        for (String o : options) cmd.add(o);
        return new ProcessBuilder (cmd).redirectErrorStream(true)
            .redirectOutput(new File (home, "log-"+System.nanoTime()+".txt")).start();
    }

    static String get (String url, String user, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL (url).openConnection();
        if (user != null) {
            con.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString
                                   ((user+":"+password).getBytes(StandardCharsets.UTF_8)));
        }
        try (InputStream is = con.getInputStream()) {
            return new String (is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String waitFor (String url) throws Exception {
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

    static String logs (File home) throws Exception {
        StringBuilder sb = new StringBuilder ();
        for (File f : home.listFiles((d, n) -> n.startsWith("log-"))) {
            sb.append(new String (Files.readAllBytes(f.toPath())));
        }
        return sb.toString();
    }

    static DataSourceLocator client (File home, int port, String user) throws Exception {
        DefaultDataSource ds = new DefaultDataSource ("http://localhost:"+port+"/tripod");
        ds.setCredential(new Credential (user, Server.password(home, user)));
        return new DataSourceLocator (ds);
    }

    @Test
    public void serverAnswersJoinsServesReadOnlyAndShutsDown () throws Exception {
        File home = Files.createTempDirectory("tripod-server").toFile();
        int port = Server.freePort();
        String base = "http://localhost:"+port+"/tripod";
        Process server = start (home, port);
        Process second = null, readOnly = null;
        try {
            String about = waitFor (base+"/about");
            assertTrue(about, about.startsWith(DataSourceServer.class.getName()));
            String contents = get (base+"/contents", "guest", "guest");
            assertTrue(contents, contents.contains("<contents count=\"14\">"));
            assertTrue(contents, contents.contains("tripod.core.CompoundRegistry"));
            assertTrue(contents, contents.contains("tripod.core.DiseaseRegistry"));
            XRef x = client (home, port, "tripod").getRegistry(XRefRegistry.class)
                .createXRef("written", XRef.Type.Collection);

            second = start (home, port);
            for (int i = 0; i < 120 && !logs (home).contains("already running"); ++i) {
                Thread.sleep(500);
            }
            String log = logs (home);
            assertTrue(log, log.contains("is already running on port "+port));
            second.destroy();

            try {
                get (base+"/admin?cmd=shutdown", "tripod", Server.password(home, "tripod"));
            }
            catch (java.io.IOException ex) {
                // the server may go before its answer does
            }
            assertTrue("server still running", server.waitFor(30, TimeUnit.SECONDS));

            readOnly = start (home, port, "readonly=true");
            assertTrue(waitFor (base+"/about").contains("Read-only server"));
            XRefRegistry xrefs = client (home, port, "tripod").getRegistry(XRefRegistry.class);
            assertEquals("written", xrefs.getEntities(new XRef[0], x.getId())[0].getName());
            try {
                xrefs.createXRef("refused", XRef.Type.Collection);
                fail ("a read-only server wrote");
            }
            catch (RegistryException ex) {
                assertEquals("Not sufficient permission", ex.getMessage());
            }
        }
        finally {
            server.destroyForcibly();
            if (second != null) second.destroyForcibly();
            if (readOnly != null) readOnly.destroyForcibly();
        }
    }
}
