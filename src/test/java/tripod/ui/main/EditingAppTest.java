/*
 * Tests the jobs the three editing apps share, driving each app's window and dialogs through
 * EditingAppDriver and checking the outcome on the test server's registries. The class is abstract
 * and runs only through a subclass that launches its app. The helpers names, size and pick read
 * entity names from a content, count an xref on the compound registry, and choose an operand by
 * id. Where a test changes a collection it mostly takes one of the loaded empty ones: "notes" is
 * renamed, "old" deleted, and "picked" filled and emptied.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.*;
import static tripod.ui.main.EditingAppDriver.*;

import chemaxon.marvin.beans.MViewPane;

import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.jdesktop.swingx.JXHyperlink;
import org.junit.Test;

import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.Entity;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.filters.JEPFilter;

/**
 * The jobs the three editing apps share, each through the app's own window and dialogs on a
 * loaded home; a subclass launches its app.
 */
public abstract class EditingAppTest {
    /**
     * Gathers the names into a set, so the assertions ignore the order and duplicates of the
     * entities.
     */
    static Set<String> names (ContentSourceListItem item) throws Exception {
        return edt (() -> {
                Set<String> names = new HashSet<String>();
                for (Entity e : item.getContent().getEntities())
                    names.add(e.getName());
                return names;
            });
    }

    static Set<String> set (String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * Counts on the server's compound registry rather than in the window, so the count shows what
     * a task has actually stored.
     */
    static long size (XRef x) throws Exception {
        return Server.registry(CompoundRegistry.class).getSize(x);
    }

    /**
     * Chooses the collection or filter of this id in an operand's list.
     */
    static void pick (JComboBox cb, String id) {
        // Every matching index is selected in turn, so with duplicate ids the last one stays
        // selected; with no match the selection is left as it was.
        for (int j = 0; j < cb.getItemCount(); ++j) {
            if (((XRefSourceListItem)cb.getItemAt(j)).getXRef().getId().equals(id))
                cb.setSelectedIndex(j);
        }
    }

    @Test
    public void listsContentsFiltersCollectionsAndTasks () throws Exception {
        // The categories must come in exactly this order, and "My favorites" must be the first
        // item under Collections.
        assertEquals(Arrays.asList("Contents", "Filters", "Collections", "Tasks"), 
                     edt (() -> {
                             List<String> l = new ArrayList<String>();
                             for (SourceListCategory c 
                                      : appctx().getSourceList().getModel().getCategories())
                                 l.add(c.getText());
                             return l;
                         }));
        assertNotNull(item ("Contents", "Compounds"));
        assertEquals("My favorites", edt (() -> category ("Collections").getItems()
                                          .get(0).getText()));

        ContentSourceListItem series = select ("Collections", "series");
        // Waits until the content of series holds 12 entities and is no longer busy; the label,
        // title and tag pane checks below rely on that.
        waitForSize (series, 12);
        assertTrue(names (series).contains("4-chlorophenol"));
        // The status label starts with the count of 12 compounds, and the frame title ends with
        // the collection's name and its total.
        waitFind (JLabel.class, l -> l.getText() != null 
                  && l.getText().startsWith("12 compounds"));
        assertTrue(edt (() -> frame().getTitle()).endsWith("series (12 total)"));
        assertTrue(edt (() -> frame().getWidth() >= 800 && frame().getHeight() >= 600));
        // the info pane shows the collections of what is listed
        waitFind (TagPane.class, p -> findAll (p, JXHyperlink.class,
                                               h -> "series".equals(h.getText())).size() > 0);
    }

    @Test
    public void importsStructureFileIntoNewCollection () throws Exception {
        select ("Contents", "Compounds");
        click (importButton ());
        ImportDialog d = dialog (ImportDialog.class);
        click (button (d, "..."));
        choose (new File ("src/test/resources/chem/salicylates.sdf").getAbsoluteFile());
        // The id choices fill once the chosen file's properties are read. The test waits for two,
        // expects the name taken from the file name (salicylates.sdf giving "salicylates"), and
        // picks "ID".
        waitFor ("the file's properties", () -> d.idCombo.getItemCount() == 2);
        assertEquals("salicylates", edt (() -> d.nameField.getText()));
        edt (() -> d.idCombo.setSelectedItem("ID"));
        click (button (d, "Import"));

        waitForItem ("Collections", "salicylates");
        assertNull(task ("Importing \"salicylates\"...").getException());
        ContentSourceListItem x = select ("Collections", "salicylates");
        // the acid and its sodium salt are one compound
        waitForSize (x, 2);
        // The new collection's id is the key under which each compound keeps its ids from the
        // file. Two compounds carry the three ids SAL-1, SAL-2 and MSA-1.
        String id = ((XRefSourceListItem)x).getXRef().getId();
        Set<String> ids = edt (() -> {
                Set<String> all = new HashSet<String>();
                for (Entity e : x.getContent().getEntities()) {
                    for (Object o : ((Compound)e).getExtIds(id))
                        all.add(o.toString());
                }
                return all;
            });
        assertTrue(ids.toString(), ids.containsAll(set ("SAL-1", "SAL-2", "MSA-1")));
    }

    @Test
    public void exportsCollectionAsSdFile () throws Exception {
        ContentSourceListItem series = select ("Collections", "series");
        waitForSize (series, 12);
        click (toolbarButton ("Export data"));
        File out = new File (Files.createTempDirectory("export").toFile(), "series.sdf");
        choose (out);
        assertNull(task ("Exporting to \"series.sdf\"...").getException());
        String sdf = new String (Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Each SD record ends with $$$$, and the text after the last one makes a final piece, so
        // 12 records split into 13 pieces and the count is one less.
        assertEquals(12, sdf.split("\\$\\$\\$\\$").length - 1);
        assertTrue(sdf, sdf.contains("4-chlorophenol"));
    }

    @Test
    public void addsCompoundWithSynonymsCasAndTherapeutics () throws Exception {
        select ("Collections", "My favorites");
        create ("Compound");
        AddCompoundDialog d = dialog (AddCompoundDialog.class);
        edt (() -> {
                // The structure is set on the MViewPane as aspirin's SMILES, and the primary name
                // field is found by the start of its tooltip.
                find (MViewPane.class, v -> true).setM(0, "CC(=O)Oc1ccccc1C(=O)O");
                find (JTextField.class, f -> f.getToolTipText() != null && f.getToolTipText()
                      .startsWith("Primary name")).setText("aspirin");
                JideTabbedPane tabs = find (JideTabbedPane.class, t -> true);
                tabs.setSelectedIndex(tabs.indexOfTab("Synonyms"));
            });
        // One entry field and one Add button serve both the Synonyms and the CAS tab; the tab that
        // is selected decides which list an entry goes to.
        JTextField entry = waitFind (JTextField.class, f -> "Add new synonym/CAS"
                                     .equals(f.getToolTipText()));
        JButton add = waitFind 
            (JButton.class, b -> "Add new synonym/CAS".equals(b.getToolTipText()));
        edt (() -> entry.setText("acetylsalicylic acid"));
        edt (() -> add.doClick());
        edt (() -> {
                JideTabbedPane cas = find (JideTabbedPane.class, t -> t.indexOfTab("CAS") >= 0);
                cas.setSelectedIndex(cas.indexOfTab("CAS"));
                entry.setText("50-78-3");
            });
        edt (() -> add.doClick());
        // a CAS number whose check digit is wrong is refused
        waitFind (JTextField.class, f -> f.getText() != null && f.getText()
                  .equals("50-78-3: ** expecting checksum 2 but got 3 **"));
        // The check digit of 50-78 is computed from the digits in reverse times their position:
        // 8×1 + 7×2 + 0×3 + 5×4 = 42, and 42 mod 10 is 2. So 50-78-3 is refused and 50-78-2 is
        // accepted.
        edt (() -> entry.setText("50-78-2"));
        edt (() -> add.doClick());
        edt (() -> {
                JideTabbedPane tabs = find (JideTabbedPane.class, t -> 
                                            t.indexOfTab("Therapeutics") >= 0);
                tabs.setSelectedIndex(tabs.indexOfTab("Therapeutics"));
            });
        edt (() -> find (JTextArea.class, a -> "Enter indication text here"
                         .equals(a.getToolTipText())).setText("pain"));
        // Add starts a registration task whose name carries the compound's primary name; that task
        // is waited for below.
        click (button (d, "Add"));

        AbstractTask t = task ("Registering compound \"aspirin\"...");
        assertNull(t.getException());
        assertTrue(t.getText(), t.getText().endsWith(" registered!"));
        ContentSourceListItem fav = (ContentSourceListItem)item ("Collections", "My favorites");
        waitFor ("aspirin in My favorites", () -> names (fav).contains("aspirin"));
        // The first entity of My favorites is taken to be aspirin, so the test relies on it being
        // the collection's only compound.
        Compound c = (Compound)edt (() -> fav.getContent().getEntities().get(0));
        assertEquals(set ("acetylsalicylic acid"), set (c.getSynonyms()));
        // The CAS number and the indication are kept on the compound as the properties CompoundCAS
        // and CompoundIndication.
        assertEquals("50-78-2", c.get("CompoundCAS"));
        assertEquals("pain", c.get("CompoundIndication"));
    }

    @Test
    public void createsAndEditsSubstructureFilter () throws Exception {
        select ("Contents", "Compounds");
        create ("Filter");
        NewFilterDialog d = dialog (NewFilterDialog.class);
        // the filter needs a name
        assertFalse(edt (() -> d.actionBtn.isEnabled()));
        edt (() -> {
                d.nameField.setText("alcohols");
                ((JTextField)d.rows.get(0)[d.COLUMN_VALUE]).setText("[CH2][OH]");
            });
        assertTrue(edt (() -> d.actionBtn.isEnabled()));
        click (d.actionBtn);

        SourceListItem item = waitForItem ("Filters", "alcohols");
        XRef filter = ((XRefSourceListItem)item).getXRef();
        // A new filter is an inclusion; the edit below turns it into an exclusion through
        // excludeRb.
        assertEquals(XRef.Operation.Inclusion, filter.getOperation());
        // a bracket's hydrogens are part of the query: not isopropanol, nor the phenols
        waitFor ("the filter to be applied", () -> size (filter) == 4);
        // size(filter) reaching 4 shows that the server has applied the filter before the item is
        // selected, so the content loads the final four.
        ContentSourceListItem alcohols = select ("Filters", "alcohols");
        waitForSize (alcohols, 4);
        assertEquals(set ("ethanol", "propanol", "butanol", "pentanol"), names (alcohols));

        // edited, the filter comes back with its rows
        click (toolbarButton ("Edit collection/filter"));
        // The edit button opens a NewFilterDialog again. Its action button must read "Update" and
        // row 0 must hold the SMARTS once the filter has been read into it.
        NewFilterDialog e = dialog (NewFilterDialog.class);
        waitFor ("the filter's rows", () -> "Update".equals(e.actionBtn.getText())
                 && "[CH2][OH]".equals
                 (((JTextField)e.rows.get(0)[e.COLUMN_VALUE]).getText()));
        edt (() -> {
                e.descArea.setText("primary alcohols");
                e.excludeRb.doClick();
            });
        click (e.actionBtn);
        // The description and the operation are read back from the registry, so they show what the
        // update stored.
        waitFor ("the new description", () -> "primary alcohols".equals
                 (xref ("alcohols", XRef.Type.Filter).get("Description")));
        assertEquals(XRef.Operation.Exclusion, 
                     xref ("alcohols", XRef.Type.Filter).getOperation());
    }

    @Test
    public void createsEmptyCollection () throws Exception {
        select ("Contents", "Compounds");
        create ("Collection");
        NewDatasetDialog d = dialog (NewDatasetDialog.class);
        // "series" already exists, so the create button stays off and the status field names the
        // clash; an empty name gets a message of its own.
        edt (() -> d.nameField.setText("series"));
        assertFalse(edt (() -> d.createBtn.isEnabled()));
        assertEquals("Collection \"series\" already exists!", 
                     edt (() -> d.statusField.getText()));
        edt (() -> d.nameField.setText(""));
        assertFalse(edt (() -> d.createBtn.isEnabled()));
        assertEquals("Please enter a name for the collection!", 
                     edt (() -> d.statusField.getText()));
        edt (() -> {
                d.nameField.setText("new one");
                d.descArea.setText("made here");
            });
        click (d.createBtn);

        // The source list item and the registry's xref are each waited for before the description
        // is read.
        waitForItem ("Collections", "new one");
        waitFor ("the new collection", () -> xref ("new one", XRef.Type.Collection) != null);
        assertEquals("made here", xref ("new one", XRef.Type.Collection).get("Description"));
        // its task ended without error, so it leaves the task list
        waitFor ("the task to go", () -> category ("Tasks").getItems().stream().noneMatch
                 (t -> t.getText().startsWith("Creating empty collection")));
    }

    @Test
    public void createsAndEditsDynamicCollection () throws Exception {
        select ("Contents", "Compounds");
        create ("Dynamic Collection");
        NewDynamicCollectionDialog d = dialog (NewDynamicCollectionDialog.class);
        // Rows 0 and 1 get series and chiral, and their ids are kept; clicking orRb then builds
        // "id0 || id1" from the rows.
        String[] ids = edt (() -> {
                String[] x = new String[2];
                String[] operands = {"series", "chiral"};
                for (int i = 0; i < 2; ++i) {
                    JComboBox cb = (JComboBox)d.rows.get(i)[d.COLUMN_VALUE];
                    for (int j = 0; j < cb.getItemCount(); ++j) {
                        XRefSourceListItem xi = (XRefSourceListItem)cb.getItemAt(j);
                        if (xi.getText().equals(operands[i])) {
                            cb.setSelectedIndex(j);
                            x[i] = xi.getXRef().getId();
                        }
                    }
                }
                d.nameField.setText("both");
                d.orRb.doClick();
                return x;
            });
        assertEquals(ids[0]+" || "+ids[1], edt (() -> d.exprField.getText()));
        edt (() -> {
                d.customRb.doClick();
                // A trailing || leaves the expression incomplete, which keeps actionBtn disabled
                // until both operands are back.
                d.exprField.setText(ids[0]+" ||");
            });
        // a bad expression is refused
        assertFalse(edt (() -> d.actionBtn.isEnabled()));
        edt (() -> d.exprField.setText(ids[0]+" || "+ids[1]));
        assertTrue(edt (() -> d.actionBtn.isEnabled()));
        click (d.actionBtn);

        SourceListItem item = waitForItem ("Collections", "both");
        XRef both = ((XRefSourceListItem)item).getXRef();
        // The union of series' 12 and chiral's 2 compounds is expected to count 14.
        waitFor ("the dynamic collection", () -> size (both) == 14);
        ContentSourceListItem x = select ("Collections", "both");
        waitForSize (x, 14);

        // The dialog is left with another collection in its first row and the operand that
        // an edit fills the first row with in its second. Edited, the collection gets its own
        // operands back, and is no operand of itself.
        String first = new JEPFilter ("", ids[0]+" || "+ids[1]).getVariables()[0];
        create ("Dynamic Collection");
        // The returned dialog is not kept: this only waits for the window to show, and the rows
        // are then set through d.
        dialog (NewDynamicCollectionDialog.class);
        edt (() -> {
                pick ((JComboBox)d.rows.get(1)[d.COLUMN_VALUE], first);
                pick ((JComboBox)d.rows.get(0)[d.COLUMN_VALUE], 
                      ((XRefSourceListItem)item ("Collections", "My favorites"))
                      .getXRef().getId());
            });
        // Closed rather than submitted, so these choices are left in the dialog for the edit to
        // replace.
        click (button (d, "Close"));
        waitFor ("the dialog to close", () -> !d.isShowing());
        select ("Collections", "both");
        click (toolbarButton ("Edit collection/filter"));
        NewDynamicCollectionDialog e = dialog (NewDynamicCollectionDialog.class);
        waitFor ("the update form", () -> "Update".equals(e.actionBtn.getText()));
        assertEquals(ids[0]+" || "+ids[1], edt (() -> e.exprField.getText()));
        Set<String> operands = new HashSet<String>();
        for (int row = 0; row < 2; ++row) {
            // row is copied into i because the lambdas below need a variable that does not change.
            int i = row;
            JComboBox cb = edt (() -> (JComboBox)e.rows.get(i)[e.COLUMN_VALUE]);
            // Opening each popup lists the combo's items. None of them may be the collection being
            // edited, and the two selected items must be series and chiral in either order.
            edt (() -> cb.setPopupVisible(true));
            operands.add(edt (() -> {
                        for (int j = 0; j < cb.getItemCount(); ++j)
                            assertFalse("both".equals(cb.getItemAt(j).toString()));
                        cb.setPopupVisible(false);
                        return String.valueOf(cb.getSelectedItem());
                    }));
        }
        assertEquals(set ("series", "chiral"), operands);
        edt (() -> e.descArea.setText("series and chiral"));
        click (e.actionBtn);
        waitFor ("the new description", () -> "series and chiral".equals
                 (xref ("both", XRef.Type.DynamicCollection).get("Description")));
    }

    @Test
    public void editsCollection () throws Exception {
        select ("Collections", "notes");
        click (toolbarButton ("Edit collection/filter"));
        EditDialog d = dialog (EditDialog.class);
        edt (() -> {
                d.nameField.setText("notes 2");
                d.descArea.setText("edited");
            });
        // After the update the old name must be gone from the registry, which shows the collection
        // was renamed rather than copied.
        click (d.updateBtn);

        waitForItem ("Collections", "notes 2");
        waitFor ("the edit", () -> xref ("notes 2", XRef.Type.Collection) != null);
        assertEquals("edited", xref ("notes 2", XRef.Type.Collection).get("Description"));
        assertNull(xref ("notes", XRef.Type.Collection));
    }

    @Test
    public void copiesCollection () throws Exception {
        contextMenu (select ("Collections", "series"), "Copy");
        SourceListItem copy = waitForItem ("Collections", "Copy of series");
        // The task is looked up by its exact name, which ends in two dots. The copy must hold the
        // same 12 compounds.
        assertNull(task ("Copying \"series\"..").getException());
        assertEquals(12, size (((XRefSourceListItem)copy).getXRef()));
    }

    @Test
    public void deletesCollection () throws Exception {
        select ("Collections", "old");
        click (toolbarButton ("Delete collection/filter"));
        // answer clicks Yes and returns the confirmation's message, which names the collection.
        assertEquals("Really delete collection \"old\"?", answer ("Yes"));
        waitFor ("the collection to go", () -> item ("Collections", "old") == null);
        assertNull(xref ("old", XRef.Type.Collection));
    }

    @Test
    public void addsSelectedEntitiesToCollectionAndRemovesThem () throws Exception {
        ContentSourceListItem chiral = select ("Collections", "chiral");
        waitForSize (chiral, 2);
        // contentMenu opens the menu afresh each time; Select All goes through clickMenu, and the
        // test then waits until both alanines are selected.
        clickMenu ((JMenuItem)button (contentMenu (), "Select All"));
        waitFor ("the selection", () -> chiral.getContent().getSelectionCount() == 2);
        JMenu menu = (JMenu)button (contentMenu (), "Add to Collections");
        // The item for "picked" is looked up among the submenu's components, each of which is cast
        // to JMenuItem.
        clickMenu (edt (() -> {
                    for (Component c : menu.getMenuComponents()) {
                        if ("picked".equals(((JMenuItem)c).getText()))
                            return (JMenuItem)c;
                    }
                    return null;
                }));

        ContentSourceListItem picked = select ("Collections", "picked");
        waitForSize (picked, 2);
        assertEquals(set ("L-alanine", "alanine"), names (picked));
        clickMenu ((JMenuItem)button (contentMenu (), "Select All"));
        waitFor ("the selection", () -> picked.getContent().getSelectionCount() == 2);
        // The removal item names the collection being shown, so here it reads Remove from
        // "picked".
        clickMenu ((JMenuItem)button (contentMenu (), "Remove from \"picked\""));
        waitForSize (picked, 0);
        assertEquals(0, size (((XRefSourceListItem)picked).getXRef()));
    }

    @Test
    public void showsFailedTaskAndDeletesIt () throws Exception {
        ContentSourceListItem series = select ("Collections", "series");
        waitForSize (series, 12);
        click (toolbarButton ("Export data"));
        // A file in a folder that does not exist makes the export task end with an exception
        // instead of writing anything.
        choose (new File ("/nonexistent/folder/lost.sdf"));
        AbstractTask t = task ("Exporting to \"lost.sdf\"...");
        assertNotNull(t.getException());

        // Selecting the failed task shows its TaskPane, whose text area is expected to hold the
        // exception's text and whose status shows the error icon.
        edt (() -> appctx().getSourceList().setSelectedItem(t));
        TaskPane pane = waitFind (TaskPane.class, p -> true);
        assertEquals("Task: Exporting to \"lost.sdf\"...", edt (() -> pane.getTitle()));
        assertTrue(edt (() -> pane.area.getText()).contains("FileNotFoundException"));
        assertEquals(TaskPane.ERR_ICON, edt (() -> pane.status.getIcon()));

        // With the task selected, the same delete button removes it from the Tasks category.
        click (toolbarButton ("Delete collection/filter"));
        waitFor ("the task to go", () -> !category ("Tasks").getItems().contains(t));
    }

    @Test
    public void collectionOfSeveralRegistriesIsAFolderThatGrows () throws Exception {
        // The collection is built directly on the registry and handed to the app's
        // updateCollection by reflection, without going through the dialogs.
        XRefRegistry xreg = Server.registry(XRefRegistry.class);
        XRef x = xreg.createXRef("mixed", XRef.Type.Collection);
        x.add("XRefRegistry", "CompoundRegistry");
        x.add("XRefRegistry", "TargetRegistry");
        xreg.update(x);
        Object app = Application.getInstance();
        // getDeclaredMethod looks only in the app's own class, so each subclass's app must declare
        // updateCollection itself.
        Method update = app.getClass().getDeclaredMethod("updateCollection", XRef.class);
        edt (() -> update.invoke(app, x));
        SourceListItem folder = item ("Collections", "mixed");
        // A collection over two registries shows as a folder with one child per registry.
        assertEquals(2, (int)edt (() -> folder.getChildItems().size()));

        x.add("XRefRegistry", "AssayRegistry");
        xreg.update(x);
        // updateCollection is called twice after the third registry is added. The count must still
        // be 3, so a repeated update must add no duplicate child.
        edt (() -> update.invoke(app, x));
        edt (() -> update.invoke(app, x));
        assertEquals(3, (int)edt (() -> item ("Collections", "mixed").getChildItems().size()));
    }
}
