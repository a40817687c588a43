/*
 * Runs the data source dialog's main against a remote server process, and checks that filling in
 * its fields adds a data source to the manager. A temporary preferences root is set and the
 * manager's config is made the default config before the dialog starts. The remote server is
 * started on a free port, waited for at its /about page, and destroyed in the finally block. The
 * Add button is expected to stay disabled for an https URL to the plain http server, and to be
 * enabled once the http URL, user and password are given.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

import testutil.Server;
import tripod.core.TripodContext;
import tripod.core.server.DataSourceManager;

/**
 * The data source dialog's own program, on the default data source.
 */
public class DataSourceDialogTest {
    @Test
    public void mainAddsAnHttpDataSource () throws Exception {
        // Points the user preferences at a fresh temporary folder, so that data sources saved
        // there stay out of the user's own.
        System.setProperty("java.util.prefs.userRoot",
                           Files.createTempDirectory("dsd-prefs").toString());
        DataSourceManager manager = Server.manager();
        TripodContext.setDefaultConfig(manager.getConfig());
        File rhome = Files.createTempDirectory("dsd-remote").toFile();
        int port = Server.freePort();
        Process remote = Server.start(rhome, port);
        try {
            String url = "http://localhost:"+port+"/tripod";
            Server.waitFor(url+"/about");

            DataSourceDialog.main(new String[0]);
            DataSourceDialog d = waitFind (DataSourceDialog.class, x -> true);
            assertEquals("New Data Source", d.getTitle());
            AbstractButton add = button (d, "Add");
            // Password fields are left out because JPasswordField extends JTextField; the test
            // then relies on the first three fields being name, URL and user.
            List<JTextField> fields = edt (() -> findAll 
                                           (d, JTextField.class,
                                            f -> !(f instanceof JPasswordField)));
            edt (() -> {
                    fields.get(0).setText("second");
                    fields.get(1).setText("https://localhost:"+port+"/tripod");
                });
            assertFalse(edt (() -> add.isEnabled()));
            edt (() -> {
                    fields.get(1).setText(url);
                    fields.get(2).setText("guest");
                    find (d, JPasswordField.class, f -> true).setText("guest");
                });
            assertTrue(edt (() -> add.isEnabled()));
            click (add);
            waitFor ("the dialog to close", () -> !d.isShowing());
            assertNotNull(manager.getDataSource("second"));
        }
        finally {
            remote.destroy();
        }
    }
}
