/*
 * Before any test, fills a database from an SQL script, starts a local web server that HTTP
 * requests reach through proxy settings, and sends System.out into a buffer. The test then opens
 * the window through its main and drives it as a user would, through options menus, file choosers
 * and the Execute button. Each step runs on the event dispatch thread through edt or click and is
 * followed by waitFind or waitFor, which poll until the window shows the effect.
 */
package gov.nih.ncgc.assay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.buttonWithTip;
import static testutil.Gui.click;
import static testutil.Gui.edt;
import static testutil.Gui.find;
import static testutil.Gui.findAll;
import static testutil.Gui.waitFind;
import static testutil.Gui.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;

import org.h2.tools.RunScript;
import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.search.SearchFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WebServices;
import testutil.Gui;

/**
 * The assay selection window (its main), with the NCGC tables of the Oracle stand-in filled and
 * PubChem's listing from the web stand-in.
 */
public class AssaySelectionComponentTest {
    /**
     * A class rule, so the folder and the database in it last for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder ();
    static ByteArrayOutputStream out = new ByteArrayOutputStream ();

    @BeforeClass
    public static void setUp () throws Exception {
        // The folder is set as a system property before the driver loads and the first connection
        // opens.
        System.setProperty("oracle.standin.dir", tmp.newFolder("ora").getPath());
        Class.forName("oracle.jdbc.driver.OracleDriver");
        try (Connection con = DriverManager.getConnection
             ("jdbc:oracle:thin:@localhost:1521:probedb");
             FileReader sql = new FileReader ("src/test/resources/assay/ncgc.sql")) {
            RunScript.execute(con, sql);
        }
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        int port = WebServices.start(new File ("src/test/resources/web/assay"), 0)
            .getAddress().getPort();
        // With these proxy settings the window's HTTP requests go to the local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Autoflush, so each println reaches the buffer at once.
        System.setOut(new PrintStream (out, true));
    }

    /**
     * Opens the options popup through the button with that tooltip, waits for the named item, then
     * clicks it.
     */
    static void menu (AssaySelectionComponent c, String item) throws Exception {
        click (buttonWithTip (c, "Click for options"));
        JMenuItem m = waitFind (JMenuItem.class, x -> item.equals(x.getText()));
        edt (() -> MenuSelectionManager.defaultManager().clearSelectedPath()); // as a click does
        click (m);
    }

    static String printed () {
        // Takes the buffer's own lock, which its synchronized write methods also hold.
        synchronized (out) {
            return out.toString();
        }
    }

    @Test
    public void windowListsRefreshesSelectsAndExecutes () throws Exception {
        AssaySelectionComponent.main(new String[0]);
        JTabbedPane tabs = waitFind (JTabbedPane.class, t -> true);
        assertEquals("NCGC", edt (() -> tabs.getTitleAt(0)));
        assertEquals("PubChem", edt (() -> tabs.getTitleAt(1)));
        List<AssaySelectionComponent> panes = edt
            (() -> findAll (tabs, AssaySelectionComponent.class, x -> true));
        AssaySelectionComponent ncgc = panes.get(0), pubchem = panes.get(1);
        // The PubChem tab already lists the assays from the web server before any refresh.
        Assay[][] listed = pubchem.getModel().getAssays();
        assertEquals("/NCGC/997", Assay.getAssayPathName(listed[0]));
        assertEquals("/NCGC/998", Assay.getAssayPathName(listed[1]));
        assertEquals(1, pubchem.getOfflineAssays().length); // AID 997, as the main sets it

        menu (ncgc, "Refresh Assays");
        JXTreeTable table = edt (() -> find (ncgc, JXTreeTable.class, x -> true));
        // waitFor polls until this holds, so the refresh may finish after the menu click returns.
        waitFor ("the NCGC assays", () -> table.getRowCount() == 2);
        edt (() -> table.expandAll());
        menu (ncgc, "Select All");
        waitFor ("the selection", () -> ncgc.getSelections().length == 2);

        File saved = new File (tmp.getRoot(), "selection.ser");
        menu (ncgc, "Save As...");
        JFileChooser fc = waitFind (JFileChooser.class, x -> true);
        edt (() -> { fc.setSelectedFile(saved); fc.approveSelection(); });
        // Waits until the file has content, not merely until it exists.
        waitFor ("the saved file", () -> saved.length() > 0);

        click (Gui.button (edt (() -> (JFrame) tabs.getTopLevelAncestor()), "Execute"));
        // Waits for the last assay's name, then checks the block printed for the first path.
        waitFor ("the results", () -> printed().contains("Name: gdnorm3"));
        assertTrue(printed(), printed().contains("** fetching data for path: 12hLO 12hLO-f1 ratio\n"
                                                 +"AID: 1\nName: ratio\n"));

        menu (ncgc, "Unselect All");
        waitFor ("no selection", () -> ncgc.getSelections().length == 0);
        menu (ncgc, "Load File...");
        JFileChooser lc = waitFind (JFileChooser.class, x -> true);
        edt (() -> { lc.setSelectedFile(saved); lc.approveSelection(); });
        // Loading the saved file restores both selections cleared just before.
        waitFor ("the loaded selection", () -> ncgc.getSelections().length == 2);

        menu (ncgc, "Search...");
        // the find dialog, which SwingX hides again as soon as the focus leaves the window
        waitFor ("the find dialog", () -> SearchFactory.getInstance().getSharedFindPanel()
                 .getTopLevelAncestor() instanceof JXDialog);
        menu (ncgc, "Auto Label");
        // getAutoFillLabel must turn true after the menu item.
        waitFor ("auto labels", () -> ncgc.getAutoFillLabel());
    }
}
