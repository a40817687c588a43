/*
 * Modal dialog for renaming a collection and editing its description. setSource fills the name and
 * description fields from an XRefSourceListItem. Each caret move in either field re-checks the
 * name and enables Update only when the name is non-empty and unique among the app context's
 * collections. On Update, changed values are written into the item's XRef and a task stores it in
 * the XRefRegistry and relabels the item; every button press then hides the dialog.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.miginfocom.swing.MigLayout;

import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.ui.util.UIUtil;

public class EditDialog extends JDialog
    implements ActionListener, CaretListener,
               PropertyChangeListener {
    private static final Logger logger = Logger.getLogger
        (EditDialog.class.getName());
    
    JTextField statusField;
    UIUtil.BusyPane busy;
    JTextField nameField;
    JTextArea descArea;
    JButton updateBtn, closeBtn;
    XRefSourceListItem xitem;
    /**
     * Shared application context, used for the collection list in caretUpdate and for queuing the
     * save task.
     */
    TripodAppContext appctx = TripodAppContext.getInstance();
    
    public EditDialog (Frame owner) {
        super (owner, true);
        initDialog ();
    }

    protected void initDialog () {
        setTitle ("Edit Collection");
        JPanel pane = new JPanel (new MigLayout
                ("", "[right][grow,fill]", 
                 "unrel[][]unrel[grow 75, fill]unrel[]"));
        pane.add(new JLabel ("Name"), "gap 10");
        pane.add(nameField = new TripodTextField (30), 
                 "span, growx, wrap 10");
        nameField.addCaretListener(this);
        
        pane.add(new JLabel ("Description"), "gap 10");
        pane.add(new JScrollPane
                 (descArea = new JTextArea (10, 30)), "span, growx, wrap 10");
        descArea.addCaretListener(this);
        pane.add(new JSeparator (), "span, growx, wrap");
        JPanel sp = new JPanel (new BorderLayout (5,0));
        sp.add(busy = UIUtil.createBusyPane (), "West");
        sp.add(statusField = new TripodTextField ());
        pane.add(sp, "span, growx");
        statusField.setEditable(false);
        
        // now the control panel
        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(pane);
        
        JPanel bp = new JPanel (new GridLayout (1, 4, 3, 0));
        JButton btn;
        bp.add(btn = new JButton ("Update")); 
        btn.addActionListener(this);
        // Starts disabled; only caretUpdate turns it on, once the name passes its check.
        btn.setEnabled(false);
        updateBtn = btn;
        bp.add(btn = new JButton ("Close"));
        btn.addActionListener(this);
        closeBtn = btn;

        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, "South");
        
        getContentPane().add(top);
        pack();
    }

    public void setSource (XRefSourceListItem xitem) {
        setTitle (xitem != null ? "Editing Collection: "+xitem.getText() :
                  "Edit Collection");
        
        if (xitem != null) {
            nameField.setText(xitem.getText());
            // Only the first Description value is shown; when there is none, the area is cleared.
            String[] text = xitem.getXRef()
                .get("Description", new String[0]);
            descArea.setText(text.length > 0 ? text[0] : null);
        }
        else {
            nameField.setText(null);
            descArea.setText(null);
        }
        // The item is stored last; until it is set, actionPerformed ignores Update.
        this.xitem = xitem;
    }

    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        // With no item set, Update returns here; Close falls through and hides the dialog.
        if (xitem == null && e.getSource() != closeBtn) {
            return;
        }
        
        // The action command defaults to the button label, so this matches the Update button
        // regardless of case.
        if ("update".equalsIgnoreCase(cmd)) {   
            boolean changed = false;
            String text = nameField.getText();
            // The XRef and the item are captured now, so the task saves the item edited at click
            // time even if setSource later switches the dialog to another item.
            final XRef xref = xitem.getXRef();
            final XRefSourceListItem item = xitem;
            if (!(text.equals(xitem.getText()))) {
                xref.setName(text);
                changed = true;
            }
            
            text = descArea.getText();
            // The description is written back as a one-element array, replacing any earlier
            // values.
            if (!xref.contains("Description", text)) {
                xref.set("Description", new String[]{text});
                changed = true;
            }
            
            // If nothing changed, no task is queued, but the dialog still closes below.
            if (changed) {
                AbstractTask task = appctx.addTask(new AbstractTask
                (xitem.getText()+": Editing "+xref.getId()) {
                        protected void doWork () throws Exception {
                            // The registry write comes before the relabel, so the list shows the
                            // new name only after update returns without throwing.
                            XRefRegistry xreg = item.getContent()
                                .getRegistry(XRefRegistry.class);
                            xreg.update(xref);
                            item.setText(xref.getName());
                        }
                    });
                task.setRemoveOnSuccess(true);
                task.start();
            }
        }
        
        // Reached for Update, whether or not anything changed, and for Close.
        setVisible (false);
    }

    public void propertyChange (PropertyChangeEvent e) {
        e.getPropertyName();

    }

    /**
     * Runs on every caret move in either field. The comparison is exact and case-sensitive, and it
     * skips the collection being edited, so its description can change under an unchanged name.
     */
    public void caretUpdate (CaretEvent e) {
        String text = nameField.getText();
        if (text.length() > 0) {
            for (XRefSourceListItem xi : appctx.getCollectionNodes()) {
                // make it case-insensitive?..
                if (xi != xitem && xi.getText().equals(text)) {
                    // already exists..disable
                    updateBtn.setEnabled(false);
                    return;
                }
            }
            // Reached only when no other collection carries exactly this name.
            updateBtn.setEnabled(true);
        }
        else updateBtn.setEnabled(false);
    }


    public static void main (String[] argv) throws Exception {
        // With no owner and no source, Update does nothing and Close hides the modal dialog, which
        // lets setVisible return.
        EditDialog dialog = new EditDialog (null);
        dialog.setVisible(true);
    }
}
