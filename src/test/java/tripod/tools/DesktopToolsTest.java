/*
 * Launches each desktop tool through its main method and drives its Swing components, found by
 * text or tool tip. All HTTP traffic is routed through a local web server that answers from files
 * under the test resources. The standardizer test covers a failed and a successful name lookup,
 * standardization and a salt-stripping batch. The tautomer test covers the empty-input message,
 * enumeration and its batch. The scaffold test loads an SDF and checks the diagram, the activity
 * range, search and adding a scaffold; the target class test checks how checked tree rows become
 * selections.
 */
package tripod.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;

import chemaxon.util.MolHandler;

import com.sun.net.httpserver.HttpServer;

import gov.nih.ncgc.util.MolStandardizer;
import gov.nih.ncgc.util.StandardizerTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import prefuse.data.Graph;
import prefuse.visual.VisualItem;

import standin.WebServices;
import tripod.tools.chembl.TargetClassPane;
import tripod.ui.base.Grid;

/**
 * The desktop tools, each started from its own main, with the web services they call answered
 * by the web stand-in (as a proxy, localhost included).
 */
public class DesktopToolsTest {
    /**
     * Input files for the tools, relative to the working directory.
     */
    static final File DATA = new File ("src/test/resources/tools");
    /**
     * Shared by all tests; it is started once before them and stopped after them.
     */
    static HttpServer web;

    @BeforeClass
    public static void startWebServices () throws Exception {
        // Port 0 takes any free port; responses come from files under the given directory.
        web = WebServices.start(new File ("src/test/resources/web/tools"), 0);
        // Naming localhost as the HTTP proxy routes requests for any host into this server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        // An empty non-proxy list means requests to localhost go through the proxy too, instead of
        // directly.
        System.setProperty("http.nonProxyHosts", "");
    }

    @AfterClass
    public static void stopWebServices () {
        web.stop(0);
    }

    @After
    public void closeWindows () throws Exception {
        // Disposing every window between tests keeps the finders below from matching a component
        // left by an earlier tool.
        edt (() -> {
                for (Window w : Window.getWindows())
                    w.dispose();
            });
    }

    /**
     * Waits for a button whose text equals the given text exactly.
     */
    static AbstractButton button (String text) throws Exception {
        return waitFind (AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Waits for a text field identified by its exact tool tip.
     */
    static JTextField field (String tip) throws Exception {
        return waitFind (JTextField.class, f -> tip.equals(f.getToolTipText()));
    }

    static void waitForLabel (String text) throws Exception {
        waitFind (JLabel.class, l -> text.equals(l.getText()));
    }

    /**
     * The message of the option pane that is showing, which is then closed.
     */
    static String answer () throws Exception {
        // Takes any showing option pane and reads its message before pressing OK, so the text is
        // captured before the pane closes.
        JOptionPane op = waitFind (JOptionPane.class, p -> true);
        String message = edt (() -> String.valueOf(op.getMessage()));
        click (edt (() -> find (op, AbstractButton.class, b -> "OK".equals(b.getText()))));
        return message;
    }

    static void choose (File file) throws Exception {
        // Sets the file and approves it as a user would, so the tool's dialog returns with that
        // file chosen.
        JFileChooser fc = waitFind (JFileChooser.class, c -> true);
        edt (() -> {
                fc.setSelectedFile(file);
                fc.approveSelection();
            });
    }

    static void importStructure (String name) throws Exception {
        // The lookup field is found by its tool tip; Import then resolves the name over HTTP.
        JTextField id = field ("Enter chemical identifier; e.g., methylene blue");
        edt (() -> id.setText(name));
        click (button ("Import"));
    }

    /**
     * Picks input and output in the tool's file dialogs, runs the batch and returns its lines.
     */
    static List<String> batch (File input, int count) throws Exception {
        // The output goes to a fresh temporary directory, so no earlier run can leave lines in it.
        File out = new File (Files.createTempDirectory("tools").toFile(), "out.tsv");
        click (button ("Input"));
        choose (input);
        click (button ("Output"));
        choose (out);
        click (button ("Go"));
        // Waits for the count message before reading the file; four inputs give "4 structure(s)
        // processed!".
        waitForLabel (count+" structure(s) processed!");
        return Files.readAllLines(out.toPath());
    }

    @Test
    public void standardizerShowsCanonicalSmilesOfAnImportAndStripsSaltsInBatch () 
        throws Exception {
        StandardizerTool.JnlpLaunch.main(new String[0]);
        importStructure ("unobtainium");
        // A name the resolver cannot find ends in this exact message.
        assertEquals("Unable to retrieve identifier \"unobtainium\" from NCI resolver!",
                     answer ());

        importStructure ("methylene blue");
        // The retrieved name is echoed URL-encoded, with the space as %20.
        waitForLabel ("Successfully retrieved \"methylene%20blue\"");
        click (button ("Standardize"));
        JTextField smiles = field ("Standardized SMILES");
        waitFor ("standardized SMILES", () -> smiles.getText().length() > 0);
        // The expected value is computed with the same MolStandardizer from the cation's SMILES,
        // so it does not depend on a fixed output string.
        String cation = MolStandardizer.canonicalSMILES
            (new MolHandler ("CN(C)c1ccc2nc3ccc(cc3[s+]c2c1)N(C)C").getMolecule());
        assertEquals(cation, smiles.getText());
        // The hash key is derived from that same cation.
        assertEquals(MolStandardizer.hashKey(new MolHandler (cation).getMolecule()),
                     field ("Standardized HashKey").getText());

        List<String> lines = batch (new File (DATA, "salts.smi"), 4);
        assertEquals(4, lines.size());
        // Output lines are tab-separated with the structure first and the name second; a first
        // column without Cl shows the chloride was stripped.
        String[] first = lines.get(0).split("\t");
        assertEquals("aspirin_hydrochloride", first[1]);
        assertFalse(first[0], first[0].contains("Cl"));
        assertEquals(3, first.length);
    }

    @Test
    public void tautomerToolEnumeratesAnImportAndWritesItsBatch () throws Exception {
        TautomerTool.main(new String[0]);
        click (button ("Tautomer"));
        // Pressing Tautomer before anything is imported reports an empty molecule.
        assertEquals("Empty molecule", answer ());

        importStructure ("2-hydroxypyridine");
        waitForLabel ("Successfully retrieved \"2-hydroxypyridine\"");
        Grid grid = waitFind (Grid.class, g -> true);
        AtomicBoolean offEdt = new AtomicBoolean ();
        // Records whether the grid's selection ever changed off the event thread. compareAndSet
        // from false lets a true value stick once set and never be reset.
        edt (() -> grid.addPropertyChangeListener
             ("selection", e -> offEdt.compareAndSet(false, !SwingUtilities.isEventDispatchThread())));
        click (button ("Tautomer"));
        // The status label is searched from the grid's window, since it lies outside the grid.
        waitFor ("tautomers", () -> find (grid.getTopLevelAncestor(), JLabel.class,
                                          l -> String.valueOf(l.getText())
                                          .endsWith("tautomer(s) generated!")) != null);
        int n = edt (() -> grid.getCellCount());
        // At least two tautomers are expected, with one selected after generation.
        assertTrue("tautomers: "+n, n >= 2);
        assertTrue(edt (() -> grid.getSelectedValue() != null));
        assertFalse("grid changed off the event thread", offEdt.get());

        List<String> lines = batch (new File (DATA, "salts.smi"), 4);
        // More lines than inputs are allowed, since one structure can give several tautomers.
        assertTrue(lines.size() >= 4);
        for (String line : lines) {
            String[] cols = line.split("\t");
            assertEquals(line, 3, cols.length);
            // parseInt throws on a non-integer third column, which fails the test.
            Integer.parseInt(cols[2]);
        }
    }

    @Test
    public void scaffoldDiagramColoursByActivityAndSearchesAndAddsScaffolds () throws Exception {
        ScaffoldActivityDiagram.main(new String[]{
                new File (DATA, "actives.sdf").getPath()});
        // The 13 structures from actives.sdf; the node count is higher because scaffolds add nodes
        // of their own.
        waitFind (JTextField.class, f -> "13 structures loaded!".equals(f.getText()));
        ScaffoldActivityDiagram.NetworkView nv = 
            waitFind (ScaffoldActivityDiagram.NetworkView.class, v -> true);
        // The tree data exists only once the diagram has been built.
        waitFor ("the diagram", () -> nv.getVis().getSourceData("tree") != null);
        Graph g = (Graph)nv.getVis().getSourceData("tree");
        int nodes = edt (() -> g.getNodeCount());
        assertTrue("nodes: "+nodes, nodes > 13);
        // The activity column and its range come from the SDF's IC50_uM values, minimum 0.9 and
        // maximum 75.3.
        assertEquals("IC50_uM", ScaffoldActivityDiagram.ACTIVITY.getName());
        assertEquals(0.9, ScaffoldActivityDiagram.ACTIVITY.getMin(), 1e-9);
        assertEquals(75.3, ScaffoldActivityDiagram.ACTIVITY.getMax(), 1e-9);

        menu (nv, "Search/Add scaffold");
        click (button ("Add"));
        // Add with an empty sketch is refused with this message.
        assertEquals("Can't add empty scaffold!", answer ());
        // The editable text area is the sketch input; Clc1ccccc1 is chlorobenzene.
        JTextArea sketch = waitFind (JTextArea.class, t -> t.isEditable());
        edt (() -> sketch.setText("Clc1ccccc1"));
        click (button ("Search"));
        // the three chlorinated compounds, each under two scaffolds
        waitFor ("search hits", () -> nv.searcher.getTupleCount() == 6);
        // the hits, compound nodes with no structure or label, have a shape for the search colour
        for (Iterator<?> it = nv.searcher.tuples(); it.hasNext(); ) {
            VisualItem hit = (VisualItem)it.next();
            // Each hit's shape must have non-empty bounds, so the search colour shows even without
            // a structure or label.
            assertFalse(edt (() -> nv.nodeRenderer.getShape(hit).getBounds2D().isEmpty()));
        }
        menu (nv, "Clear search");
        waitFor ("no hits", () -> nv.searcher.getTupleCount() == 0);
        // Adds the sketched scaffold that the search above matched.
        click (button ("Add"));
        // a scaffold node and a node for each of its three compounds
        waitFor ("the new scaffold", () -> g.getNodeCount() == nodes + 4);
    }

    /**
     * Looks from c's root container for a menu item with exactly this text and clicks it.
     */
    static void menu (Component c, String text) throws Exception {
        click (edt (() -> find ((Container)SwingUtilities.getRoot(c), JMenuItem.class,
                                m -> text.equals(m.getText()))));
    }

    @Test
    public void targetClassPaneChecksSubtreesAndReportsFullBranchesOnce () throws Exception {
        TargetClassPane.main(new String[0]);
        // Waits until the tree shows its three top rows.
        JXTreeTable tree = waitFind (JXTreeTable.class, t -> t.getRowCount() == 3);
        TargetClassPane pane = waitFind (TargetClassPane.class, p -> true);
        // Checking Enzyme alone gives a single one-element path.
        check (tree, "Enzyme");
        assertArrayEquals(new String[][]{{"Enzyme"}}, edt (() -> pane.getSelections()));
        // Checking Lipid kinase while Enzyme is checked leaves the two full paths below, each
        // reported once, and Enzyme alone no longer appears.
        check (tree, "Lipid kinase");
        assertArrayEquals(new String[][]{{"Enzyme", "Kinase", "Protein kinase"},
                                         {"Enzyme", "Protease"}},
                          edt (() -> pane.getSelections()));
    }

    /**
     * Clicks the check box of the row, as a click on it selects the row and toggles the box.
     */
    static void check (JXTreeTable tree, String name) throws Exception {
        edt (() -> {
                for (int r = 0; r < tree.getRowCount(); ++r) {
                    // Column 1 holds the name and column 0 the check box. The row is selected
                    // before its box is edited and clicked, as a user click would do; the test
                    // fails when no row has that name.
                    if (name.equals(tree.getValueAt(r, 1).toString())) {
                        tree.setRowSelectionInterval(r, r);
                        tree.editCellAt(r, 0);
                        ((JCheckBox)tree.getEditorComponent()).doClick();
                        return;
                    }
                }
                throw new AssertionError ("No row "+name);
            });
    }
}
