/*
 * Runs the NPC browser in a child JVM and checks that closing its window and answering Yes ends
 * that JVM with exit value 0 and stops the data-source server it ran. The JUnit test builds the
 * child's command line and waits for the main method's "SHOWN" line in a shared log file. It then
 * checks that the server answers and writes a line to the child's stdin. On that line the child's
 * main closes the window, prints the question it was asked so the test can check it, and clicks
 * Yes.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.Gui.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.junit.Test;

import testutil.Server;
import tripod.core.TripodContext;
import tripod.core.server.LocalDataSourceConfig;

/**
 * Closing the browser's window and confirming ends the program and its data-source server. The
 * program ends its JVM, so it runs in a JVM of its own: this class's main.
 */
public class NPCBrowserExitTest {
    /**
     * Starts the browser as its users do, says "SHOWN" once the window shows, and on a line of
     * input closes the window and answers the question it asks with Yes.
     */
    public static void main (String[] argv) throws Exception {
        LaunchNPCBrowser.main(argv);
        waitFor ("the window", () -> Application.getInstance() instanceof NPCBrowser
                 && ((SingleFrameApplication)Application.getInstance())
                 .getMainFrame().isShowing());
        System.out.println("SHOWN");
        new Scanner (System.in).nextLine();

        Frame frame = ((SingleFrameApplication)Application.getInstance()).getMainFrame();
        // invokeLater returns at once, so this thread stays free to find and answer the question
        // while the event thread is still handling the close.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent
                                   (new WindowEvent (frame, WindowEvent.WINDOW_CLOSING)));
        JOptionPane question = waitFind (JOptionPane.class, p -> true);
        System.out.println("ASKED "+question.getMessage());
        click (button (question, "Yes"));
        // Sleeps so that main does not return first; the test expects the program itself to end
        // the JVM with status 0.
        Thread.sleep(TIMEOUT); // the program ends the JVM
    }

    @Test
    public void closingTheWindowShutsTheServerDown () throws Exception {
        File prefs = Files.createTempDirectory("npc-prefs").toFile();
        System.setProperty("java.util.prefs.userRoot", prefs.getPath());
        File home = Files.createTempDirectory("npc-home").toFile();
        int port = Server.freePort();
        // The child gets this default data source through the preferences root passed to it with
        // -D below.
        TripodContext.setDefaultConfig(new LocalDataSourceConfig (home, port));
        String about = "http://localhost:"+port+"/tripod/about";

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File (System.getProperty("java.home"), "bin/java").getPath());
        // Opens these packages to classpath code, because the child runs this JVM's class path
        // with no modules of its own.
        for (String pkg : new String[]{"java.base/java.lang", "java.base/java.util",
                                       "java.base/java.net", "java.base/java.io",
                                       "java.desktop/java.awt", "java.desktop/javax.swing"}) {
            cmd.add("--add-opens");
            cmd.add(pkg+"=ALL-UNNAMED");
        }
        cmd.add("-Djava.util.prefs.userRoot="+prefs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(NPCBrowserExitTest.class.getName());
        File log = new File (home, "browser.log");
        // Output and errors both go to the log file, which the test polls and adds to every
        // failure message.
        Process p = new ProcessBuilder (cmd).redirectErrorStream(true)
            .redirectOutput(log).start();
        try {
            // Polls every 500 ms and fails with the log after more than 240 tries (about two
            // minutes), or as soon as the child has died.
            for (int i = 0; !read (log).contains("SHOWN"); ++i) {
                if (i > 240 || !p.isAlive())
                    fail ("The browser did not show its window:\n"+read (log));
                Thread.sleep(500);
            }
            Server.get(about, null, null); // the browser's server answers

            OutputStream os = p.getOutputStream();
            // Any line ends the child's nextLine wait and starts the close.
            os.write("close\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
            assertTrue(read (log), p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(read (log), 0, p.exitValue());
            assertTrue(read (log), read (log).contains("ASKED Exit NPC browser?"));
            // Once the child has exited, the same request must fail with an IOException.
            try {
                Server.get(about, null, null);
                fail ("The server still answers");
            }
            catch (IOException ex) {
                // no server any more
            }
        }
        finally {
            // Kills the child if the test failed before the child exited, so no browser or server
            // is left running.
            p.destroy();
        }
    }

    static String read (File f) throws IOException {
        // Returns an empty string until the child has created the log file, so the polling loop
        // can start before the file exists.
        return f.exists() ? new String (Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
            : "";
    }
}
