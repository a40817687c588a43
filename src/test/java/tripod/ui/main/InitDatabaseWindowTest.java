/*
 * Checks that InitDatabaseWindow, given a base directory and an archive URL, downloads the archive
 * and unpacks it so that npc/README.txt under the base holds the expected text.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.WebServices;

/**
 * The database archive downloaded from the web-service stand-in and unpacked under its base.
 */
public class InitDatabaseWindowTest {
    @Test(timeout = 60000)
    public void archiveIsDownloadedAndUnpacked () throws Exception {
        HttpServer web = WebServices.start(new File ("src/test/resources/web/registries"), 0);
        // The server was started on port 0 and reads back the port it bound, so java.net HTTP
        // requests for the archive URL go to that local server through these proxy settings.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        File base = Files.createTempDirectory("npc-db").toFile();
        new InitDatabaseWindow (null, base, "http://db.example/npc_db.zip").execute();
        assertEquals("An example database archive, unpacked by InitDatabaseWindow.\n",
                     new String (Files.readAllBytes(new File (base, "npc/README.txt").toPath()),
                                 "UTF-8"));
    }
}
