/*
 * Builds a source list with two collections, "notes" and "other", hands it to the app context and
 * opens an EditDialog on "notes". Changing only the description must enable the update button.
 * Renaming "notes" to "other" must then disable it. Both states are taken inside one edt block and
 * asserted after it.
 */
package tripod.ui.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.edt;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;

import org.junit.Test;

import tripod.core.DefaultXRef;
import tripod.core.XRef;

/**
 * The collection editor's check of the name against the other collections.
 */
public class EditDialogTest {
    static XRefSourceListItem collection (String id, String name) {
        XRef x = new DefaultXRef (id);
        x.setName(name);
        return new XRefSourceListItem (null, x);
    }

    @Test
    public void descriptionChangesUnderTheSameNameButNoOtherCollectionsName () 
        throws Exception {
        boolean[] enabled = edt (() -> {
                SourceList list = new SourceList ();
                SourceListCategory cat = new SourceListCategory ("Collections");
                list.getModel().addCategory(cat);
                XRefSourceListItem notes = collection ("N", "notes");
                list.getModel().addItemToCategory(notes, cat);
                list.getModel().addItemToCategory(collection ("O", "other"), cat);
                // The name is checked against the collections in the list the app context holds,
                // so the list is handed over before the dialog is made.
                TripodAppContext.getInstance().setSourceListTask(list, null);

                EditDialog d = new EditDialog (null);
                d.setSource(notes);
                d.descArea.setText("edited");
                boolean described = d.updateBtn.isEnabled();
                d.nameField.setText("other");
                return new boolean[]{described, d.updateBtn.isEnabled()};
            });
        assertTrue(enabled[0]);
        assertFalse(enabled[1]);
    }
}
