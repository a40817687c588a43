/*
 * Starts the main of each of four dialogs with no app around it, and checks a few of each dialog's
 * controls. start runs a main on a daemon thread and waits for the dialog's window; close disposes
 * that window at the end of each test. The components are found among all showing windows through
 * EditingAppDriver.find. The AddCompoundDialog test adds CAS numbers, moves one and removes one,
 * reading the list back through values. The other tests check that a name, and for the dynamic
 * collection dialog a custom expression, enables the action button.
 */
package tripod.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.edt;
import static tripod.ui.main.EditingAppDriver.dialog;
import static tripod.ui.main.EditingAppDriver.find;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.Test;

/**
 * The dialogs' own mains, each showing its dialog with no app around it.
 */
public class DialogMainsTest {
    /**
     * Like Runnable but allowed to throw, so that a main that declares checked exceptions fits in
     * a lambda.
     */
    interface Main {
        void run () throws Exception;
    }

    /**
     * Runs the main on its own thread, as a modal dialog's main blocks, and returns its dialog.
     */
    static <T extends Window> T start (Class<T> cls, Main main) throws Exception {
        // A checked exception from the main is rethrown unchecked; it ends only this thread and
        // does not reach the test.
        Thread t = new Thread (() -> {
                try {
                    main.run();
                }
                catch (Exception ex) {
                    throw new RuntimeException (ex);
                }
            });
        // Daemon, so that a main still blocked in its modal dialog does not keep the JVM alive
        // after the tests.
        t.setDaemon(true);
        t.start();
        return dialog (cls);
    }

    static void close (Window w) throws Exception {
        // Disposing a modal dialog ends its modal loop, which lets the blocked main on the other
        // thread return.
        edt (() -> w.dispose());
    }

    /**
     * Copies the model's elements into an array in index order; after the three adds below it
     * gives 50-78-2, 7732-18-5, 64-17-5.
     */
    static Object[] values (ListModel model) {
        Object[] values = new Object[model.getSize()];
        for (int i = 0; i < values.length; ++i)
            values[i] = model.getElementAt(i);
        return values;
    }

    @Test
    public void addCompoundDialogMovesAndDeletesCasNumbersOnTheCasTab () throws Exception {
        AddCompoundDialog d = start (AddCompoundDialog.class, 
                                     () -> AddCompoundDialog.main(new String[0]));
        // The entry field is looked up only after the Synonyms tab is selected, because find
        // returns showing components only.
        JTextField entry = edt (() -> {
                JideTabbedPane tabs = find (JideTabbedPane.class, t -> true);
                tabs.setSelectedIndex(tabs.indexOfTab("Synonyms"));
                return find (JTextField.class, f -> "Add new synonym/CAS"
                             .equals(f.getToolTipText()));
            });
        JButton add = edt (() -> find (JButton.class, b -> "Add new synonym/CAS"
                                       .equals(b.getToolTipText())));
        // The CAS list is the view of the scroll pane on the CAS tab. The tabbed pane is found by
        // its having a CAS tab, which picks the right one if the dialog holds more than one
        // JideTabbedPane.
        CheckBoxList cas = edt (() -> {
                JideTabbedPane tabs = find (JideTabbedPane.class, t -> t.indexOfTab("CAS") >= 0);
                tabs.setSelectedIndex(tabs.indexOfTab("CAS"));
                return (CheckBoxList)((JScrollPane)tabs.getComponentAt(tabs.indexOfTab("CAS")))
                    .getViewport().getView();
            });
        // Each number goes through the shared entry field and Add button while the CAS tab is
        // selected, and so lands in the CAS list.
        for (String n : new String[]{"50-78-2", "7732-18-5", "64-17-5"}) {
            edt (() -> {
                    entry.setText(n);
                    add.doClick();
                });
        }
        assertEquals(Arrays.asList("50-78-2", "7732-18-5", "64-17-5"), 
                     Arrays.asList(edt (() -> values (cas.getModel()))));

        // Moving index 2 up swaps it with index 1: 50-78-2, 7732-18-5, 64-17-5 becomes 50-78-2,
        // 64-17-5, 7732-18-5.
        edt (() -> {
                cas.setSelectedIndex(2);
                find (JButton.class, b -> "Move selected synonym/CAS up the list"
                      .equals(b.getToolTipText())).doClick();
            });
        assertEquals(Arrays.asList("50-78-2", "64-17-5", "7732-18-5"), 
                     Arrays.asList(edt (() -> values (cas.getModel()))));
        // Removing index 0 then drops 50-78-2 and leaves the other two in their order.
        edt (() -> {
                cas.setSelectedIndex(0);
                find (JButton.class, b -> "Remove selected synonyms/CAS"
                      .equals(b.getToolTipText())).doClick();
            });
        assertEquals(Arrays.asList("64-17-5", "7732-18-5"), 
                     Arrays.asList(edt (() -> values (cas.getModel()))));
        close (d);
    }

    @Test
    public void newFilterDialogTakesAName () throws Exception {
        NewFilterDialog d = start (NewFilterDialog.class, 
                                   () -> NewFilterDialog.main(new String[0]));
        // nameField and actionBtn are read directly, which works because the test is in the
        // dialogs' package.
        edt (() -> d.nameField.setText("phenols"));
        assertTrue(edt (() -> d.actionBtn.isEnabled()));
        close (d);
    }

    @Test
    public void editDialogTakesAName () throws Exception {
        EditDialog d = start (EditDialog.class, () -> EditDialog.main(new String[0]));
        edt (() -> d.nameField.setText("notes"));
        assertTrue(edt (() -> d.updateBtn.isEnabled()));
        close (d);
    }

    @Test
    public void newDynamicCollectionDialogTakesANameAndAnExpression () throws Exception {
        NewDynamicCollectionDialog d = start 
            (NewDynamicCollectionDialog.class, 
             () -> NewDynamicCollectionDialog.main(new String[0]));
        edt (() -> {
                d.nameField.setText("mine");
                // customRb is clicked before exprField gets "a && !b"; together with the name,
                // this is expected to enable actionBtn.
                d.customRb.doClick();
                d.exprField.setText("a && !b");
            });
        assertTrue(edt (() -> d.actionBtn.isEnabled()));
        close (d);
    }
}
