/*
 * Collects a name and an optional description for a new collection and passes them to doCreate.
 * Every caret move in the name field runs caretUpdate, which checks the trimmed name against the
 * collection nodes of the shared TripodAppContext and sets both the Create button and the status
 * line. Create does nothing but report an error until setContent has supplied a content.
 * setContent resets the description and status but not the name, so one dialog instance can be
 * reused.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import tripod.ui.content.Content;

/**
 * Modal dialog for a new, empty collection of the content given to setContent: a name, which no
 * collection may already have, and an optional description. Create hands both to doCreate.
 */
public class NewDatasetDialog extends JDialog
    implements ActionListener, CaretListener {
    private static final Logger logger = Logger.getLogger
        (NewDatasetDialog.class.getName());

    JTextField nameField;
    JTextArea descArea;
    JTextField statusField;
    JButton createBtn, closeBtn;
    Content content;
    /**
     * Fetched once per dialog; caretUpdate reads its current collection nodes on every caret move,
     * so collections added later are still caught.
     */
    TripodAppContext appctx = TripodAppContext.getInstance();

    public NewDatasetDialog (Frame owner) {
        // true makes the dialog modal, so setVisible(true) blocks its caller until actionPerformed
        // hides the dialog.
        super (owner, true);
        initDialog ();
    }

    protected void initDialog () {
        setTitle ("New Collection");
        // Two columns: right-aligned labels, then fields that fill the remaining width.
        JPanel pane = new JPanel (new MigLayout
                ("", "[right][grow,fill]", 
                 "unrel[][]unrel[grow 75, fill]unrel[]"));
        pane.add(new JLabel ("Name"), "gap 10");
        pane.add(nameField = new TripodTextField (30), 
                 "span, growx, wrap 10");
        nameField.setToolTipText("Collection name (required)");
        nameField.addCaretListener(this);
        
        pane.add(new JLabel ("Description"), "gap 10");
        pane.add(new JScrollPane
                 (descArea = new JTextArea (10, 30)), "span, growx, wrap 10");
        descArea.setToolTipText("Provide a short description of the collection");
        pane.add(new JSeparator (), "span, growx, wrap");
        // Read-only message line, written by caretUpdate and actionPerformed.
        pane.add(statusField = new TripodTextField (), "span, growx");
        statusField.setEditable(false);

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(pane);
        
        JPanel bp = new JPanel (new GridLayout (1, 2, 3, 0));
        JButton btn;
        bp.add(btn = new JButton ("Create")); 
        btn.addActionListener(this);
        // enabled by caretUpdate for a new name
        btn.setEnabled(false);
        createBtn = btn;
        bp.add(btn = new JButton ("Close"));
        btn.addActionListener(this);
        closeBtn = btn;

        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, BorderLayout.SOUTH);
        
        getContentPane().add(top);
        pack();
    }

    /**
     * The content whose registry the collection is for; it also clears the description and status.
     */
    public void setContent (Content content) {
        this.content = content;
        // setText(null) on a text component empties it.
        descArea.setText(null);
        statusField.setText(null);
    }

    /**
     * Overrides Component.setName, so this fills the name field instead of naming the dialog.
     */
    @Override
    public void setName (String name) {
        nameField.setText(name);
    }

    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        // A button's action command defaults to its text, here "Create". Any other command,
        // including "Close", skips this block and just hides the dialog.
        if ("create".equalsIgnoreCase(cmd)) {
            String name = nameField.getText().trim();
            // Without a content the dialog stays open and shows the message.
            if (content == null) {
                statusField.setText("No content selected!");
                return;
            }
            logger.info("Creating collection \""+name+"\" for "
                        +content.getName());
            // An empty description is passed as an empty string, not null.
            doCreate (content, name, descArea.getText().trim());
        }
        // Reached after a create or Close, and this returns control to whoever opened the modal
        // dialog.
        setVisible (false);
    }

    /**
     * Create is enabled only for a name that is not blank and that no collection has already.
     */
    public void caretUpdate (CaretEvent e) {
        // Trimmed, so "   " counts as blank and " Set A " is checked as "Set A".
        String text = nameField.getText().trim();
        if (text.length() == 0) {
            createBtn.setEnabled(false);
            statusField.setText("Please enter a name for the collection!");
            return;
        }

        for (XRefSourceListItem xi : appctx.getCollectionNodes()) {
            // Exact, case-sensitive match on the trimmed text: with a collection "Set A", typing
            // "set a" still enables Create.
            if (xi.getText().equals(text)) {
                createBtn.setEnabled(false);
                statusField.setText("Collection \""+text+"\" already exists!");
                return;
            }
        }
        createBtn.setEnabled(true);
        statusField.setText(null);
    }

    /**
     * Empty in this class; the apps create the collection here.
     */
    protected void doCreate (Content content, String name, String desc) {
    }
}
