package tripod.ui.main;

import static org.junit.Assert.assertNotNull;
import static testutil.Gui.buttonWithTip;
import static testutil.Gui.click;
import static testutil.Gui.edt;
import static testutil.Gui.findAll;
import static testutil.Gui.waitFind;
import static testutil.Gui.waitFor;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import testutil.Gui;
import testutil.Server;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.TripodContext;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.server.DataSourceManager;

/**
 * Drives one of the editing apps (Siphonify, Tox21Chem, MLBD) in this JVM, as its users do: on
 * the test server's home and port, through its window, its dialogs and its source list.
 */
final class EditingAppDriver {
    private EditingAppDriver () {}

    interface Start {
        void run () throws Exception;
    }

    /**
     * Loads the home (a collection "series" of series.smi, a collection "chiral" of two
     * alanines, one with its stereocentre given, and the empty collections "notes", "draft",
     * "old" and "picked"), makes it the default data source and runs the app's start with no
     * arguments, which is how an app takes a home on a port of its own.
     */
    static <T extends SingleFrameApplication> T launch (Class<T> appClass, Start start) 
        throws Exception {
        // the default data source lives in the user's preferences: keep them in the test
        System.setProperty("java.util.prefs.userRoot", 
                           Files.createTempDirectory("tripod-prefs").toString());
        DataSourceManager manager = Server.manager();
        load ("series", new FileInputStream ("src/test/resources/chem/series.smi"));
        load ("chiral", new ByteArrayInputStream 
              ("C[C@H](N)C(=O)O L-alanine\nCC(N)C(=O)O alanine\n"
               .getBytes(StandardCharsets.UTF_8)));
        for (String empty : new String[]{"notes", "draft", "old", "picked"})
            load (empty, new ByteArrayInputStream (new byte[0]));
        TripodContext.setDefaultConfig(manager.getConfig());

        start.run();
        waitFor ("the source list", () -> {
                SourceList sl = appctx () != null ? appctx().getSourceList() : null;
                return sl != null && category ("Contents") != null 
                    && !category("Contents").getItems().isEmpty()
                    && category ("Collections") != null;
            });
        return Application.getInstance(appClass);
    }

    static void load (String name, InputStream is) throws Exception {
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef(name, XRef.Type.Collection);
        x.add("XRefRegistry", reg.getName());
        Server.registry(XRefRegistry.class).update(x);
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        config.setGenerateFragments(false);
        try {
            reg.register(config, is);
        }
        finally {
            is.close();
        }
    }

    static TripodAppContext appctx () {
        Application app = Application.getInstance();
        return app instanceof SingleFrameApplication 
            ? TripodAppContext.getInstance(app) : null;
    }

    static Frame frame () {
        return ((SingleFrameApplication)Application.getInstance()).getMainFrame();
    }

    static SourceListCategory category (String name) {
        for (SourceListCategory c : appctx().getSourceList()
                 .getModel().getCategories()) {
            if (c.getText().equals(name))
                return c;
        }
        return null;
    }

    static SourceListItem item (String category, String text) {
        SourceListCategory c = category (category);
        if (c != null) {
            for (SourceListItem i : c.getItems()) {
                if (i.getText().equals(text))
                    return i;
            }
        }
        return null;
    }

    static SourceListItem waitForItem (String category, String text) 
        throws Exception {
        waitFor ("\""+text+"\" in "+category, 
                 () -> item (category, text) != null);
        return edt (() -> item (category, text));
    }

    static ContentSourceListItem select (String category, String text) 
        throws Exception {
        SourceListItem item = waitForItem (category, text);
        edt (() -> appctx().getSourceList().setSelectedItem(item));
        return (ContentSourceListItem)item;
    }

    /**
     * Waits until the item's content has loaded this many entities. An item loads half a second
     * after it is first selected, which may follow a load that something else asked for; so the
     * content is waited for twice, half a second apart.
     */
    static void waitForSize (ContentSourceListItem item, int size) 
        throws Exception {
        for (int i = 0; i < 2; ++i) {
            if (i > 0)
                Thread.sleep(500);
            waitFor (size+" entities in "+item.getText(), 
                     () -> item.isLoaded() && item.getContent().getSize() == size
                     && !item.getContent().isBusy());
        }
    }

    /**
     * The first showing component of the class that passes the test, in any window.
     */
    static <T extends Component> T find (Class<T> cls, Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing())
                continue;
            for (T c : findAll (w, cls, p)) {
                if (c.isShowing())
                    return c;
            }
        }
        return null;
    }

    static <T extends Window> T dialog (Class<T> cls) throws Exception {
        return waitFind (cls, d -> true);
    }

    /**
     * The main window's button with this tooltip.
     */
    static AbstractButton toolbarButton (String tip) throws Exception {
        AbstractButton b = edt (() -> buttonWithTip (frame (), tip));
        assertNotNull("No button "+tip, b);
        return b;
    }

    /**
     * Clicks the menu item later on the event thread and closes its menu, as a user's click
     * does.
     */
    static void clickMenu (JMenuItem item) {
        SwingUtilities.invokeLater(() -> {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                item.doClick();
            });
    }

    /**
     * Opens the "+" popup and clicks its item.
     */
    static void create (String what) throws Exception {
        click (toolbarButton ("Create new content"));
        clickMenu (waitFind (JMenuItem.class, m -> what.equals(m.getText())));
    }

    /**
     * Picks the file in the file chooser that is showing.
     */
    static void choose (File file) throws Exception {
        JFileChooser fc = waitFind (JFileChooser.class, c -> true);
        edt (() -> {
                fc.setSelectedFile(file);
                fc.approveSelection();
            });
    }

    /**
     * The message of the option pane that is showing; it is answered with the button.
     */
    static String answer (String button) throws Exception {
        JOptionPane op = waitFind (JOptionPane.class, p -> true);
        String message = edt (() -> String.valueOf(op.getMessage()));
        click (edt (() -> Gui.button (op, button)));
        return message;
    }

    /**
     * The import button: the one with its tooltip, or, where the button takes its action (and
     * with it its tooltip) from an action of the app, that one.
     */
    static AbstractButton importButton () throws Exception {
        AbstractButton b = edt (() -> {
                Class app = Application.getInstance().getClass();
                for (AbstractButton x : findAll (frame (), AbstractButton.class, y -> true)) {
                    if ("Import data".equals(x.getToolTipText())
                        || (x.getAction() != null 
                            && x.getAction().getClass().getEnclosingClass() == app))
                        return x;
                }
                return null;
            });
        assertNotNull("No import button", b);
        return b;
    }

    /**
     * Right-clicks the row of the source list item, which opens its context menu, and clicks the
     * menu item.
     */
    static void contextMenu (SourceListItem item, String command) throws Exception {
        edt (() -> {
                JTree tree = findAll (frame (), JTree.class, t -> true).get(0);
                for (int row = 0; row < tree.getRowCount(); ++row) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                        tree.getPathForRow(row).getLastPathComponent();
                    if (node.getUserObject() == item) {
                        Rectangle r = tree.getRowBounds(row);
                        rightClick (tree, r.x+5, r.y+5);
                    }
                }
            });
        clickMenu (waitFind (JMenuItem.class, m -> command.equals(m.getText())));
    }

    /**
     * Right-clicks the content's list, which opens the content's menu.
     */
    static JPopupMenu contentMenu () throws Exception {
        edt (() -> rightClick (find (JTable.class, t -> true), 5, 5));
        return waitFind (JPopupMenu.class, m -> true);
    }

    static void rightClick (Component c, int x, int y) {
        c.dispatchEvent(new MouseEvent (c, MouseEvent.MOUSE_PRESSED, 
                                        System.currentTimeMillis(), 
                                        InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, 
                                        MouseEvent.BUTTON3));
    }

    /**
     * Waits for the task of this name to show in "Tasks" and end.
     */
    static AbstractTask task (String name) throws Exception {
        waitFor ("task "+name, () -> {
                for (SourceListItem i : category ("Tasks").getItems()) {
                    if (((AbstractTask)i).getName().equals(name))
                        return ((AbstractTask)i).stopped();
                }
                return false;
            });
        return edt (() -> {
                for (SourceListItem i : category ("Tasks").getItems()) {
                    if (((AbstractTask)i).getName().equals(name))
                        return (AbstractTask)i;
                }
                return null;
            });
    }

    static XRef xref (String name, XRef.Type type) throws Exception {
        for (XRef x : Server.registry(XRefRegistry.class).getXRefs(type)) {
            if (x.getName().equals(name))
                return x;
        }
        return null;
    }
}
