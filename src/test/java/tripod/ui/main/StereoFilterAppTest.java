/*
 * Shared UI tests run against whichever app a subclass launches in its @BeforeClass, driven
 * through the static helpers of EditingAppDriver and testutil.Gui. One test checks that each
 * built-in stereo filter ends up holding exactly one compound. The other renames a collection
 * through the tree's in-place editor and waits for the new name to reach the XRef lookup.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static testutil.Gui.*;
import static tripod.ui.main.EditingAppDriver.*;

import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.Test;

import tripod.core.XRef;

/**
 * The jobs of the editing apps that have built-in stereo filters and rename in place
 * (Siphonify, Tox21Chem).
 */
public abstract class StereoFilterAppTest extends EditingAppTest {
    @Test
    public void builtInStereoFiltersFlagStereocentres () throws Exception {
        // made on the first start, the filters are applied in the background
        for (String f : new String[]{"Stereo (defined)", "Stereo (undefined)"}) {
            XRef x = ((XRefSourceListItem)waitForItem ("Filters", f)).getXRef();
            // Waiting for each filter's XRef to reach size 1 first keeps the list checks below
            // from running before the background filtering finishes.
            waitFor (f+" to be applied", () -> size (x) == 1);
        }
        ContentSourceListItem defined = select ("Filters", "Stereo (defined)");
        waitForSize (defined, 1);
        assertEquals(set ("L-alanine"), names (defined));
        ContentSourceListItem undefined = select ("Filters", "Stereo (undefined)");
        waitForSize (undefined, 1);
        assertEquals(set ("alanine"), names (undefined));
    }

    @Test
    public void renamesCollectionInPlace () throws Exception {
        contextMenu (select ("Collections", "draft"), "Rename");
        edt (() -> {
                JTree tree = find (JTree.class, t -> true);
                // All of this runs on the EDT through edt, and stopEditing commits the text typed
                // into the editor's first text field.
                findAll (tree, JTextField.class, f -> true).get(0).setText("final");
                tree.stopEditing();
            });
        waitForItem ("Collections", "final");
        waitFor ("the new name", () -> xref ("final", XRef.Type.Collection) != null);
    }
}
