/*
 * Starts one NPCBrowser for the whole class on a local server's home that load fills, and drives
 * it through its Swing components with the Gui helpers, reading state on the event thread through
 * edt. Tests share that one window, so each puts back what it changes (search, filters, info card,
 * view, selection) in a finally block, and most begin by selecting Compounds and waiting for all
 * 14 rows. Components are found by class, tooltip, text or icon. A second server process, started
 * once by remote and added through the window's "+" menu, serves the data-source tests and is
 * destroyed after the class.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

import com.explodingpixels.macwidgets.MacIcons;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXTaskPane;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundQuery;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.CurationRegistry;
import tripod.core.DefaultCuration;
import tripod.core.DefaultDataSource;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.RegistrationConfig;
import tripod.core.TargetRegistry;
import tripod.core.TripodContext;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceLocator;
import tripod.core.server.DataSourceManager;
import tripod.ui.base.EntityTable;
import tripod.ui.base.Grid;
import tripod.ui.content.CompoundRecordViewPanel;
import tripod.ui.content.Content;
import tripod.ui.content.ContentManager;

/**
 * NPCBrowser on a home that holds compounds in three collections, a target and a curation,
 * driven through its window. It is started with no arguments on the test server's home and port
 * made the default data source: given a HOME it would serve it on the default port, which other
 * programs on the machine may hold.
 */
public class NPCBrowserTest {
    /**
     * The local server's manager; load writes the test data through its registries, and its config
     * and locator are reused by launch and by the standalone content test.
     */
    static DataSourceManager manager;
    /**
     * Set inside launch's wait condition; until then category returns null, so helpers that run
     * early find nothing instead of failing.
     */
    static NPCBrowser app;
    /**
     * The badge counts of the Contents items when the window had loaded them.
     */
    static Map<String, Integer> counts = new HashMap<String, Integer>();
    /**
     * The second server's process, started by remote; stopRemote destroys it after the class.
     */
    static Process remote;
    /**
     * Cached by remote so that the remote data source is added to the window at most once,
     * whichever remote test runs first.
     */
    static DataSourceListItem remoteItem;

    @BeforeClass
    public static void launch () throws Exception {
        // the default data source and the contents' last views live in the user's
        // preferences: keep them in the test
        System.setProperty("java.util.prefs.userRoot",
                           Files.createTempDirectory("npc-prefs").toString());
        // The data is loaded before the browser starts, so its first load of the contents already
        // shows the counts waited for below.
        manager = Server.manager();
        load ();
        // Must precede the launch: the browser is started with no arguments and picks up this
        // default data source.
        TripodContext.setDefaultConfig(manager.getConfig());

        Application.launch(NPCBrowser.class, new String[0]);
        // Polls until the Contents category exists and shows 14 compounds (12 from series.smi plus
        // 2 from salicylates.sdf) and 1 target.
        waitFor ("the contents to load", () -> {
                app = Application.getInstance(NPCBrowser.class);
                return category ("Contents") != null
                    && count ("Compounds") == 14 && count ("Targets") == 1;
            });
        // Badges are read once, on the event thread, so the first test checks the counts as they
        // stood at startup.
        edt (() -> {
                for (SourceListItem i : category ("Contents").getItems())
                    counts.put(i.getText(), i.getCounterValue());
            });
    }

    /**
     * Returns -1 while the category or item is not there yet, which keeps a wait condition false.
     */
    static int count (String item) {
        SourceListItem i = item ("Contents", item);
        return i != null ? i.getCounterValue() : -1;
    }

    /**
     * series.smi in "series", its first two compounds (phenol, o-cresol) also in "picked",
     * salicylates.sdf in "salicylates", the UniProt entry in "uniprot" and a curation by Ann
     * Curator.
     */
    static void load () throws Exception {
        XRefRegistry xreg = manager.getRegistry(XRefRegistry.class);
        CompoundRegistry creg = manager.getRegistry(CompoundRegistry.class);
        XRef series = xreg.createXRef("series", XRef.Type.Collection);
        XRef picked = xreg.createXRef("picked", XRef.Type.Collection);
        // Counts the non-blank lines, so the first two compounds of series.smi also go into picked
        // (n is 0, then 1).
        int n = 0;
        for (String line : Files.readAllLines
                 (new File ("src/test/resources/chem/series.smi").toPath())) {
            if (line.trim().isEmpty())
                continue;
            // Each non-blank line is registered as one compound in series; the filter test relies
            // on this making 12.
            Compound c = (Compound)creg.register(config (series), line);
            if (n++ < 2)
                creg.add(c.getId(), XRef.class.getSimpleName(), picked.getId());
        }
        CompoundRegistrationConfig config = config 
            (xreg.createXRef("salicylates", XRef.Type.Collection));
        config.setIdProp("ID");
        try (InputStream is = new FileInputStream ("src/test/resources/chem/salicylates.sdf")) {
            creg.register(config, is);
        }
        try (InputStream is = new FileInputStream ("src/test/resources/uniprot/Q9XTS1.xml")) {
            manager.getRegistry(TargetRegistry.class).register
                (new RegistrationConfig (xreg.createXRef("uniprot", XRef.Type.Collection)), is);
        }
        DefaultCuration cur = new DefaultCuration ();
        cur.getCurator().setName("Ann Curator");
        cur.getCurator().setAffiliation("Curation Test Lab");
        cur.addCuration("Name").setComments("checked");
        manager.getRegistry(CurationRegistry.class).register(null, cur);

        // text search sees the compounds once the index has been committed
        for (int i = 0; i < 120 && creg.search
                 (new EntityQuery ("cresol"), new Compound[0]).length < 2; ++i)
            Thread.sleep(500);
    }

    /**
     * Registration settings shared by every compound load here, including the remote one, with
     * fragment generation turned off.
     */
    static CompoundRegistrationConfig config (XRef x) {
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (x);
        config.setGenerateFragments(false);
        return config;
    }

    /**
     * Destroys only the second server's process; it stays null if no remote test ran.
     */
    @AfterClass
    public static void stopRemote () throws Exception {
        if (remote != null)
            remote.destroy();
    }

    static JFrame frame () {
        return app.getMainFrame();
    }

    static SourceList sourceList () {
        return TripodAppContext.getInstance(app).getSourceList();
    }

    /**
     * Returns null before app is set or while the category has not been added, so wait conditions
     * can call it safely.
     */
    static SourceListCategory category (String name) {
        SourceList sl = app != null ? sourceList () : null;
        if (sl != null) {
            for (SourceListCategory c : sl.getModel().getCategories()) {
                if (c.getText().equals(name))
                    return c;
            }
        }
        return null;
    }

    static SourceListItem item (String category, String text) {
        SourceListCategory c = category (category);
        return c != null ? child (c.getItems(), text) : null;
    }

    static SourceListItem child (List<SourceListItem> items, String text) {
        for (SourceListItem i : items) {
            if (i.getText().equals(text))
                return i;
        }
        return null;
    }

    /**
     * Selection runs on the event thread; the cast expects an item that holds a Content, as the
     * Contents and data-source items do.
     */
    static Content select (SourceListItem item) throws Exception {
        edt (() -> sourceList().setSelectedItem(item));
        return ((ContentSourceListItem)item).getContent();
    }

    /**
     * Selects the local compounds with no search and no filter.
     */
    static Content compounds () throws Exception {
        // Waiting for all 14 also waits out any search or filter an earlier test was still
        // clearing.
        Content c = select (item ("Contents", "Compounds"));
        waitLoaded (c, 14);
        return c;
    }

    /**
     * The size alone is not enough: the content must also have stopped loading, or the count could
     * still change.
     */
    static void waitLoaded (Content c, int size) throws Exception {
        waitFor (size+" "+c.getName(), () -> !c.isBusy() && c.getEntities().size() == size);
    }

    static Set<String> names (Content c) throws Exception {
        return edt (() -> {
                Set<String> names = new HashSet<String>();
                for (Entity e : c.getEntities())
                    names.add(e.getName());
                return names;
            });
    }

    static Set<String> set (String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    static EntityTable table () throws Exception {
        // Picks the table that is showing, because the Record view can hide it without removing
        // it.
        return edt (() -> find (frame (), EntityTable.class, Component::isShowing));
    }

    /**
     * The status line at the bottom of the window.
     */
    static String status () throws Exception {
        // Takes the first label that starts with digits or commas and a space, such as "14
        // compounds", but skips the Context pane, whose "14 total compounds" would also match.
        return edt (() -> {
                for (JLabel l : findAll (frame (), JLabel.class, l -> l.getText() != null)) {
                    if (l.getText().matches("[0-9,]+ .*") && SwingUtilities
                        .getAncestorOfClass(ContextPane.class, l) == null)
                        return l.getText();
                }
                return null;
            });
    }

    /**
     * Shows the info pane's card: "Filters", "Curators" or "Context".
     */
    static void info (String card) throws Exception {
        // The info pane's selector is the only combo box with three items and "Curators" second.
        edt (() -> find (frame (), JComboBox.class, b -> b.getItemCount() == 3
                         && "Curators".equals(b.getItemAt(1))).setSelectedItem(card));
    }

    static void search (String text) throws Exception {
        // Finds the plain text field inside the search component; postActionEvent below acts as
        // pressing Enter in it.
        JTextField field = edt (() -> find (find (frame (), SearchTextField.class, s -> true),
                                            JTextField.class, f -> true));
        edt (() -> {
                field.setText(text);
                field.postActionEvent();
            });
    }

    static void clearSearch (Content c) throws Exception {
        click (buttonWithTip (frame (), "Clear search"));
        // The search counts as cleared once the content has no query left.
        waitFor ("the search to clear", () -> c.getQuery() == null);
    }

    static void clickMenuItem (String text) throws Exception {
        JMenuItem item = waitFind (JMenuItem.class, m -> text.equals(m.getText()));
        // invokeLater lets a menu item that opens a modal dialog, such as "Data Source", return
        // control to the test; closing the menu path first stops the open popup from catching the
        // click.
        SwingUtilities.invokeLater(() -> {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                item.doClick();
            });
    }

    /**
     * For a popup press, the event carries the right-button mask and button and sets the
     * popup-trigger flag, so the component reacts as to a right-click; otherwise it is a plain
     * left press.
     */
    static void press (Component c, int x, int y, boolean popup) throws Exception {
        edt (() -> c.dispatchEvent(new MouseEvent
                                   (c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                    popup ? InputEvent.BUTTON3_DOWN_MASK
                                    : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, popup,
                                    popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    @Test
    public void windowListsOneItemPerRegistryWithItsCount () throws Exception {
        // Preferences start empty in a fresh temporary root, so the window has the size of a first
        // start.
        assertTrue(edt (() -> frame().isShowing() && frame().getTitle().startsWith("NPC Browser")));
        // the size of a first start
        assertEquals(new Dimension (800, 600), edt (() -> frame().getSize()));
        // One Contents item per registry, six in all, whether or not the registry holds anything.
        assertEquals(set ("Compounds", "Assays", "Targets", "Pathways", "Clinical Trials",
                          "Projects"), counts.keySet());
        assertEquals(14, (int)counts.get("Compounds"));
        assertEquals(1, (int)counts.get("Targets"));
        assertEquals(0, (int)counts.get("Assays"));
    }

    @Test
    public void selectedItemFillsTheListAndTheRecordViewShowsOne () throws Exception {
        Content c = compounds ();
        waitFor ("the title", () -> frame().getTitle().equals
                 ("NPC Browser \u2014 Compounds (14 total)"));
        EntityTable table = table ();
        assertEquals(14, (int)edt (() -> table.getRowCount()));
        assertTrue(status (), status ().startsWith("14 compounds"));

        // Selects the third row, then checks that the Record view shows that compound's name.
        edt (() -> table.setRowSelectionInterval(2, 2));
        String name = edt (() -> table.getSelectedEntities()[0].getName());
        click (buttonWithTip (frame (), "Record view"));
        try {
            CompoundRecordViewPanel record = waitFind (CompoundRecordViewPanel.class, p -> true);
            waitFor ("the record of "+name, () -> find
                     (record, JEditorPane.class, ep -> ep.getText().contains(name)) != null);
            assertEquals(Content.View.Record, c.getView());
        }
        finally {
            // Restores the List view and clears the row selection, because later tests find the
            // table by its being shown.
            click (buttonWithTip (frame (), "List view"));
            waitFor ("the list view", () -> c.getView() == Content.View.List 
                     && table.isShowing());
            edt (() -> table.clearSelection());
        }
    }

    @Test
    public void textSearchNarrowsTheList () throws Exception {
        Content c = compounds ();
        search ("cresol");
        try {
            // Both o-cresol and p-cresol contain "cresol"; the search counts as done once a query
            // is set, loading has stopped and two rows are left.
            waitFor ("the search", () -> c.getQuery() != null && !c.isBusy()
                     && c.getEntities().size() == 2);
            assertEquals(set ("o-cresol", "p-cresol"), names (c));
            assertEquals(2, (int)edt (() -> table().getRowCount()));
        }
        finally {
            clearSearch (c);
            waitLoaded (c, 14);
        }
    }

    @Test
    public void structureSearchNarrowsTheListAndContextShowsTheQuery () throws Exception {
        Content c = compounds ();
        click (buttonWithTip (frame (), "Structure search"));
        StructureDialog d = waitFind (StructureDialog.class, x -> true);
        // Of the series compounds, only 4-chlorophenol matches this chlorobenzene query.
        edt (() -> d.setSearch("Clc1ccccc1"));
        click (button (d, "Search"));
        try {
            waitFor ("the structure search", () -> c.getQuery() instanceof CompoundQuery
                     && !c.isBusy() && c.getEntities().size() == 1);
            assertEquals(set ("4-chlorophenol"), names (c));

            // the query structure, drawn at 70% of the pane's width
            info ("Context");
            ContextPane pane = waitFind (ContextPane.class, p -> true);
            Grid grid = waitFind (Grid.class, g -> SwingUtilities.isDescendingFrom(g, pane));
            // The query cell is 70% of the pane width, rounded: width 300 gives 210.5, cast to
            // 210; width 301 gives 211.2, so 211.
            assertEquals(edt (() -> (int)(.7*pane.getWidth()+.5)),
                         edt (() -> grid.getCellSize()));
        }
        finally {
            info ("Filters");
            clearSearch (c);
            waitLoaded (c, 14);
        }
    }

    /**
     * The check box of the collection's row in the Filters pane.
     */
    static AbstractButton tag (TagPane pane, String name) throws Exception {
        return edt (() -> {
                // The collection's name is a hyperlink whose parent sits in the row; the check box
                // is the component just before that parent, so the search starts at 1, and null is
                // returned if the link comes first.
                Component link = find (pane, JXHyperlink.class, 
                                       h -> name.equals(h.getText())).getParent();
                Container row = link.getParent();
                for (int i = 1; i < row.getComponentCount(); ++i) {
                    if (row.getComponent(i) == link)
                        return (AbstractButton)row.getComponent(i-1);
                }
                return null;
            });
    }

    /**
     * Waits for the exact size rather than for loading to stop, because loading may not have begun
     * when click returns.
     */
    static void clickAndWait (AbstractButton b, Content c, int size) throws Exception {
        click (b);
        waitLoaded (c, size);
    }

    @Test
    public void filtersNarrowTheListByCollectionsAndSetOperation () throws Exception {
        Content c = compounds ();
        info ("Filters");
        TagPane pane = waitFind (TagPane.class, p -> true);
        waitFor ("the collections", () -> find (pane, JXHyperlink.class,
                                                h -> "picked".equals(h.getText())) != null);
        AbstractButton series = tag (pane, "series"), picked = tag (pane, "picked");
        AbstractButton and = buttonWithTip (pane, "AND filter"), or = buttonWithTip
            (pane, "OR filter"), xor = buttonWithTip (pane, "XOR filter"),
            andNot = buttonWithTip (pane, "AND NOT filter"),
            notAnd = buttonWithTip (pane, "NOT AND filter");
        try {
            // series alone gives its 12 compounds; AND NOT needs two collections, so it stays
            // disabled.
            clickAndWait (series, c, 12);
            assertFalse(andNot.isEnabled());
            // series AND picked leaves the two picked compounds, because picked lies inside
            // series.
            clickAndWait (picked, c, 2);
            assertEquals(set ("phenol", "o-cresol"), names (c));
            // series OR picked is still the 12 of series, without the two salicylates.
            clickAndWait (or, c, 12);
            assertFalse(names (c).contains("methyl salicylate"));
            // all but those in both
            click (xor);
            // Here XOR leaves all 14 compounds except the 2 in both collections: 12, now including
            // the salicylates and without phenol.
            waitFor ("XOR", () -> !c.isBusy() && names (c).contains("methyl salicylate"));
            assertEquals(12, c.getEntities().size());
            assertFalse(names (c).contains("phenol"));

            // one collection without the other, in either order
            assertTrue(andNot.isEnabled() && notAnd.isEnabled());
            click (andNot);
            // series AND NOT picked gives 10, but picked AND NOT series gives none; which one
            // comes first depends on the order of the collections, so either is accepted.
            waitFor ("AND NOT", () -> !c.isBusy() && (c.getEntities().size() == 10
                                                      || c.getEntities().isEmpty()));
            int left = edt (() -> c.getEntities().size());
            // NOT AND takes the other order: 10 if AND NOT gave 0, and 0 if it gave 10.
            clickAndWait (notAnd, c, 10 - left);

            // with one collection left they fall back to AND
            clickAndWait (picked, c, 12);
            assertEquals(Content.FilterOp.AndOp, c.getFilterOp());
            assertFalse(andNot.isEnabled());
        }
        finally {
            // Unticks whatever is still ticked and picks AND, in one event-thread task, so the
            // next test starts from all 14 compounds.
            edt (() -> {
                    for (AbstractButton b : new AbstractButton[]{series, picked})
                        if (b.isSelected()) b.doClick();
                    and.doClick();
                });
            waitLoaded (c, 14);
        }
    }

    /**
     * Curators are read from the titles of the task panes in the pane.
     */
    static Set<String> curators (CuratorPane pane) throws Exception {
        return edt (() -> {
                Set<String> names = new HashSet<String>();
                for (JXTaskPane p : findAll (pane, JXTaskPane.class, p -> true))
                    names.add(p.getTitle());
                return names;
            });
    }

    @Test
    public void curatorsPaneShowsTheCuratorsOfTheSelection () throws Exception {
        compounds ();
        info ("Curators");
        try {
            CuratorPane pane = waitFind (CuratorPane.class, p -> true);
            waitFor ("the curators", () -> curators (pane).contains("Ann Curator"));
        }
        finally {
            info ("Filters");
        }
    }

    @Test
    public void curatorPaneFillsWhenItsContentFinishesLoading () throws Exception {
        // A Content and CuratorPane built outside the window on the local locator; the pane must
        // be empty before load and fill once load finishes.
        Content c = edt (() -> new ContentManager (manager.getLocator())
                         .getContent("Compounds"));
        CuratorPane pane = edt (() -> {
                CuratorPane p = new CuratorPane ();
                p.setContent(c);
                return p;
            });
        assertEquals(set (), curators (pane));
        c.load();
        waitFor ("the curators", () -> curators (pane).contains("Ann Curator"));
    }

    @Test
    public void contextPaneFollowsTheSelection () throws Exception {
        // The Context pane's total label must follow each selection: first 1 target, then 14
        // compounds.
        info ("Context");
        try {
            ContextPane pane = waitFind (ContextPane.class, p -> true);
            select (item ("Contents", "Targets"));
            waitFor ("the targets", () -> find (pane, JLabel.class, l ->
                                                "1 total targets".equals(l.getText())) != null);
            compounds ();
            waitFor ("the compounds", () -> find (pane, JLabel.class, l ->
                                                  "14 total compounds".equals(l.getText())) != null);
        }
        finally {
            info ("Filters");
        }
    }

    @Test
    public void listMenuSelectsAll () throws Exception {
        Content c = compounds ();
        EntityTable table = table ();
        // Right-clicks a few pixels inside the cell at row 0, column 1, to open the list's popup
        // menu.
        Rectangle r = edt (() -> table.getCellRect(0, 1, true));
        press (table, r.x+5, r.y+5, true);
        clickMenuItem ("Select All");
        try {
            waitFor ("the selection", () -> c.getSelectionCount() == 14);
            waitFor ("the status", () -> status ().contains("14 selected"));
        }
        finally {
            edt (() -> table.clearSelection());
        }
    }

    @Test
    public void exportWritesTheListInTheChosenFormat () throws Exception {
        Content c = compounds ();
        // The chooser writes wherever it is pointed, so the export goes to a new temporary
        // directory.
        File out = new File (Files.createTempDirectory("npc-export").toFile(), "out.smi");
        click (buttonWithTip (frame (), "Export data"));
        JFileChooser fc = waitFind (JFileChooser.class, x -> true);
        Map<String, FileFilter> formats = edt (() -> {
                Map<String, FileFilter> m = new HashMap<String, FileFilter>();
                for (FileFilter f : fc.getChoosableFileFilters())
                    m.put(f.getDescription(), f);
                return m;
            });
        assertTrue(formats.keySet().toString(), formats.keySet().containsAll
                   (set ("SD file (*.sdf)", "SMILES (*.smi)")));
        edt (() -> {
                fc.setFileFilter(formats.get("SMILES (*.smi)"));
                fc.setSelectedFile(out);
                fc.approveSelection();
            });
        // Waits for the whole file, 14 lines, since the export may still be writing when the file
        // first appears.
        waitFor ("the export", () -> out.exists() && Files.readAllLines
                 (out.toPath(), StandardCharsets.UTF_8).size() == 14);
        Set<String> names = new HashSet<String>();
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            // Each SMILES line is expected to have three tab-separated fields, with the compound
            // name in the third; the set of names must match the list.
            assertEquals(line, 3, f.length);
            names.add(f[2]);
        }
        assertEquals(names (c), names);
    }

    @Test
    public void feedbackDialogOpens () throws Exception {
        // The feedback button is found by its tooltip, as it has no text.
        click (buttonWithTip (frame (), 
                              "Please provide feedback to help us improve the software"));
        FeedbackDialog d = waitFind (FeedbackDialog.class, x -> true);
        assertEquals("Feedback on NPC Browser", d.getTitle());
        click (button (d, "Cancel"));
        waitFor ("the dialog to close", () -> !d.isShowing());
    }

    /**
     * A second data source with one compound, added through the "+" menu once.
     */
    static synchronized DataSourceListItem remote () throws Exception {
        // synchronized and cached, so however many tests call it, the server is started and the
        // data source added only once.
        if (remoteItem != null)
            return remoteItem;

        File rhome = Files.createTempDirectory("npc-remote").toFile();
        int port = Server.freePort();
        // A separate server process on its own home and free port; compounds registered below go
        // to it directly, not through the window.
        remote = Server.start(rhome, port);
        String url = "http://localhost:"+port+"/tripod";
        Server.waitFor(url+"/about");
        DefaultDataSource ds = new DefaultDataSource (url);
        // Registration needs the server's own "tripod" credential, read from its home; the window
        // later connects as guest.
        ds.setCredential(new Credential ("tripod", Server.password(rhome, "tripod")));
        DataSourceLocator loc = new DataSourceLocator (ds);
        loc.getRegistry(CompoundRegistry.class).register
            (config (loc.getRegistry(XRefRegistry.class)
                     .createXRef("remote", XRef.Type.Collection)), "CCO ethanol");

        AbstractButton plus = edt (() -> find (frame (), AbstractButton.class,
                                               b -> b.getIcon() == MacIcons.PLUS));
        press (plus, 5, 5, false);
        clickMenuItem ("Data Source");
        DataSourceDialog d = waitFind (DataSourceDialog.class, x -> true);
        edt (() -> {
                // The dialog's non-password text fields, in component order, take the name, the
                // URL and the user name.
                List<JTextField> fields = findAll (d, JTextField.class, 
                                                   f -> !(f instanceof JPasswordField));
                fields.get(0).setText("remote");
                fields.get(1).setText(url);
                fields.get(2).setText("guest");
                find (d, JPasswordField.class, f -> true).setText("guest");
            });
        click (button (d, "Add"));
        // The item counts as added once the dialog has closed and the remote item has a Compounds
        // child.
        waitFor ("the data source", () -> !d.isShowing() && item ("Data Sources", "remote") != null
                 && child (item ("Data Sources", "remote").getChildItems(), "Compounds") != null);
        // The item is read again on the event thread and cached before returning.
        return remoteItem = (DataSourceListItem)edt (() -> item ("Data Sources", "remote"));
    }

    @Test
    public void remoteDataSourceIsAddedAndBrowsed () throws Exception {
        DataSourceListItem ds = remote ();
        // The remote source holds only the ethanol compound registered above, so one row is
        // expected.
        Content c = select (edt (() -> child (ds.getChildItems(), "Compounds")));
        waitLoaded (c, 1);
        assertEquals(set ("ethanol"), names (c));
        assertEquals(1, (int)edt (() -> table().getRowCount()));
    }

    static Set<String> children (SourceListItem item) throws Exception {
        return edt (() -> {
                Set<String> names = new HashSet<String>();
                for (SourceListItem i : item.getChildItems())
                    names.add(i.getText());
                return names;
            });
    }

    /**
     * Opens the data source's menu where the user right-clicks it, and picks the entry.
     */
    static void dataSourceMenu (DataSourceListItem ds, String entry) throws Exception {
        // Finds the tree row whose node holds this data source and right-clicks the centre of its
        // bounds; if no row matches, r is null and the press fails.
        JTree tree = edt (() -> find (frame (), JTree.class, t -> true));
        Rectangle r = edt (() -> {
                for (int i = 0; i < tree.getRowCount(); ++i) {
                    TreePath p = tree.getPathForRow(i);
                    if (((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject() == ds)
                        return tree.getPathBounds(p);
                }
                return null;
            });
        press (tree, r.x+r.width/2, r.y+r.height/2, true);
        clickMenuItem (entry);
    }

    @Test
    public void dataSourceMenuDisconnectsAndConnects () throws Exception {
        DataSourceListItem ds = remote ();
        dataSourceMenu (ds, "Disconnect");
        waitFor ("the disconnect", () -> !ds.isReady());
        // A disconnected data source keeps only the waiting placeholder as its child.
        assertEquals(set (NPCBrowser.WAIT_ITEM), children (ds));

        dataSourceMenu (ds, "Connect");
        waitFor ("the connect", () -> ds.isReady());
        // After reconnecting, the registry items come back and the placeholder is gone.
        assertTrue(children (ds).containsAll(set ("Compounds", "Targets")));
        assertFalse(children (ds).contains(NPCBrowser.WAIT_ITEM));
    }
}
