/*
 * Launches the server program as a separate process on a free port with a temporary home, and
 * checks it over HTTP and through client registries. The main test reads the about and contents
 * pages and writes a collection and a link. It then starts a second instance on the same home and
 * port and waits for that instance's log to report the first. Next it shuts the first down with
 * the admin command and restarts read-only, where earlier writes are readable and new ones are
 * refused. The other test holds the port with a plain HTTP server and expects the program to exit,
 * logging that the port is occupied. Every process is destroyed in finally blocks whatever the
 * outcome.
 */
package tripod.core.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.Server.get;
import static testutil.Server.start;
import static testutil.Server.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import testutil.Server;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultDataSource;
import tripod.core.Document;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;

/**
 * The server program, started as its users start it: answers, joins, read-only (links
 * included), shutdown.
 */
public class ServerProgramTest {
    /**
     * Concatenates every file in home whose name starts with log-, decoded with the platform
     * charset; gives an empty string while there are none.
     */
    static String logs (File home) throws Exception {
        StringBuilder sb = new StringBuilder ();
        for (File f : home.listFiles((d, n) -> n.startsWith("log-"))) {
            sb.append(new String (Files.readAllBytes(f.toPath())));
        }
        return sb.toString();
    }

    /**
     * A fresh locator on each call, authenticated as user with the password kept in home.
     */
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
            // The about page begins with the server class's name.
            assertTrue(about, about.startsWith(DataSourceServer.class.getName()));
            String contents = get (base+"/contents", "guest", "guest");
            // The contents page, readable by guest, lists 14 registries.
            assertTrue(contents, contents.contains("<contents count=\"14\">"));
            assertTrue(contents, contents.contains("tripod.core.CompoundRegistry"));
            assertTrue(contents, contents.contains("tripod.core.DiseaseRegistry"));
            XRef x = client (home, port, "tripod").getRegistry(XRefRegistry.class)
                .createXRef("written", XRef.Type.Collection);
            // The link from C1 to D1 under Document is read back after the read-only restart
            // below; the first argument is null.
            client (home, port, "tripod").getRegistry(CompoundRegistry.class)
                .addLink(null, Document.class, "C1", "D1");

            // Same home and port as the running server; the assertion below expects this launch to
            // log that a server is already running there.
            second = start (home, port);
            // Polls the logs every 500 ms for up to 120 tries, about a minute, until that message
            // appears.
            for (int i = 0; i < 120 && !logs (home).contains("already running"); ++i) {
                Thread.sleep(500);
            }
            String log = logs (home);
            assertTrue(log, log.contains("is already running on port "+port));
            second.destroy();

            // Shutdown needs the tripod password; the process ending within 30 seconds is what
            // confirms it.
            try {
                get (base+"/admin?cmd=shutdown", "tripod", Server.password(home, "tripod"));
            }
            catch (java.io.IOException ex) {
                // the server may go before its answer does
            }
            assertTrue("server still running", server.waitFor(30, TimeUnit.SECONDS));

            // The extra argument readonly=true makes it read-only, and the same home means the
            // data written before shutdown is served again.
            readOnly = start (home, port, "readonly=true");
            assertTrue(waitFor (base+"/about").contains("Read-only server"));
            XRefRegistry xrefs = client (home, port, "tripod").getRegistry(XRefRegistry.class);
            assertEquals("written", xrefs.getEntities(new XRef[0], x.getId())[0].getName());
            // The link written earlier is still readable, here by guest.
            assertArrayEquals(new String[]{"D1"}, client (home, port, "guest")
                              .getRegistry(CompoundRegistry.class).getTargetLinks(Document.class, "C1"));
            try {
                xrefs.createXRef("refused", XRef.Type.Collection);
                fail ("a read-only server wrote");
            }
            catch (RegistryException ex) {
                // The read-only refusal carries the same message as a permission failure.
                assertEquals("Not sufficient permission", ex.getMessage());
            }
        }
        finally {
            server.destroyForcibly();
            if (second != null) second.destroyForcibly();
            if (readOnly != null) readOnly.destroyForcibly();
        }
    }

    @Test
    public void serverOnAPortAnotherProgramHoldsEndsWithTheError () throws Exception {
        File home = Files.createTempDirectory("tripod-server").toFile();
        int port = Server.freePort();
        // An unrelated HTTP server takes the port first, so the program finds it held by another
        // application.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create
            (new java.net.InetSocketAddress (port), 0);
        other.start();
        Process server = start (home, port);
        try {
            // waitFor is true only if the process exits within 30 seconds; a server still waiting
            // for the port fails here.
            assertTrue("server still waiting", server.waitFor(30, TimeUnit.SECONDS));
            String log = logs (home);
            assertTrue(log, log.contains("Port "+port+" is occupied by another application"));
        }
        finally {
            server.destroyForcibly();
            // stop(0) closes the blocking server without waiting for open exchanges.
            other.stop(0);
        }
    }
}
