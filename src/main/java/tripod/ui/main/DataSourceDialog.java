/*
 * Modal form for entering a data source's name, URL and optional credential and registering it
 * with a DataSourceManager. showNew or showEdit resets the form and blocks in setVisible until the
 * dialog is hidden, then returns the status flag. The action button builds a DataSource from the
 * fields and runs AddOrUpdateDataSource, a SwingWorker that registers it off the event thread.
 * propertyChange watches the worker's state and hides the dialog only on success, so failures stay
 * visible in the status field. Cancel hides it with status false.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import tripod.core.DataSource;
import tripod.core.DefaultDataSource;
import tripod.core.TripodContext;
import tripod.core.auth.Credential;
import tripod.core.server.DataSourceManager;

/**
 * Dialog to add or edit a data source
 */
public class DataSourceDialog extends JDialog 
    implements ActionListener, PropertyChangeListener, CaretListener {
    static private final Logger logger = 
        Logger.getLogger(DataSourceDialog.class.getName());

    private JTextField nameField;
    private JTextField urlField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JCheckBox defaultCb;
    private JCheckBox saveCredCb;
    private JTextField statusField;
    private JButton actionBtn;

    private DataSourceManager dsman;
    private DataSource datasource;
    /**
     * Result returned by the show methods. It is reset to false on every button press and set true
     * only when a registration completes successfully.
     */
    private boolean status = true;

    /**
     * Errors are returned from doInBackground rather than thrown, so done() can read them with
     * get() and show the message. ok records success for propertyChange.
     */
    class AddOrUpdateDataSource extends SwingWorker<Throwable, Void> {
        DataSource ds;
        boolean ok = false;
        AddOrUpdateDataSource (DataSource ds) {
            this.ds = ds;
        }

        protected Throwable doInBackground () {
            try {
                // Stores the registered result in the dialog's datasource field, which
                // getDataSource exposes.
                datasource = dsman.register(ds);
                return null;
            }
            catch (Exception ex) {
                return ex;
            }
        }

        protected void done () {
            try {
                Throwable t = get();
                if (t != null) {
                    statusField.setText("Failed..."+t.getMessage());
                }
                else {
                    statusField.setText
                        ("OK...data source \""
                         +datasource.getName()+"\" added!");
                    ok = true;
                }
            }
            catch (Exception ex) {
                // Reached when get() itself fails, for example on interruption or cancellation,
                // rather than for registration errors.
                statusField.setText("Unknown error: "+ex.getMessage());
            }
        }

        public boolean isOK () { return ok; }
    }

    /**
     * Modal relative to owner; a null manager is rejected after the components are built.
     */
    public DataSourceDialog (Frame owner, DataSourceManager dsman) {
        super (owner, true);
        initDialog ();

        if (dsman == null)
            throw new IllegalArgumentException
                ("DataSourceManager can't be null");
        this.dsman = dsman;
    }

    /**
     * The name and URL fields get caret listeners, so validity is rechecked on every edit. The
     * action button is kept in actionBtn so the show methods can relabel and enable it.
     */
    protected void initDialog () {
        JPanel pane = new JPanel 
            (new MigLayout ("", "[][grow,fill]"));
        pane.add(new JLabel ("Data Source"), "split, span");
        pane.add(new JSeparator (), "growx, wrap 10");
        pane.add(new JLabel ("Name"), "align right, gap 10");
        pane.add(nameField = new TripodTextField (20), 
                 "span, growx, wrap 5");
        nameField.setToolTipText("Data source name");
        nameField.addCaretListener(this);

        pane.add(new JLabel ("URL"), "align right, gap 10");
        pane.add(urlField = new TripodTextField (), 
                 "span, growx, wrap 1");
        urlField.setToolTipText("Data source URL");
        urlField.addCaretListener(this);

        pane.add(new JLabel (), "align right, gap 10");
        JLabel label = new JLabel ("(e.g., http://datasource.example/app)");
        Font font = label.getFont();
        label.setFont(font.deriveFont(Font.ITALIC, font.getSize()-2));
        pane.add(label, "wrap 10");

        pane.add(new JLabel ("Credential"), "split, span");
        pane.add(new JSeparator (), "growx, wrap 10");

        pane.add(new JLabel ("Username"), "align right, gap 10");
        pane.add(usernameField = new TripodTextField (""), 
                 "span, growx, wrap 5");
        usernameField.setToolTipText
            ("Data source credential");

        pane.add(new JLabel ("Password"), "align right");
        pane.add(passwordField = new TripodPasswordField (), 
                 "span, growx, wrap 10");
        
        pane.add(new JLabel ("Status"), "split, span");    
        pane.add(new JSeparator (), "growx, wrap 10");
        pane.add(statusField = new TripodTextField (), 
                 "span, growx");
        statusField.setEditable(false);

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(pane);

        JPanel bp = new JPanel (new GridLayout (1, 2, 2, 0));
        JButton btn;
        bp.add(btn = new JButton ("OK"));
        btn.addActionListener(this);
        actionBtn = btn;
        bp.add(btn = new JButton ("Cancel"));
        btn.addActionListener(this);
        
        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, "South");
        
        getContentPane().add(top);

        pack ();
    }

    /**
     * The username is filled only when the credential has one, and the password only alongside a
     * username. The credential itself must be non-null.
     */
    void fillForm (DataSource ds) {
        nameField.setText(ds.getName());
        urlField.setText(ds.getURI().toString());

        Credential cred = ds.getCredential();
        if (cred.getUsername() != null) {
            usernameField.setText(cred.getUsername());
            if (cred.getPassword() != null)
                passwordField.setText(cred.getPassword());
        }        
    }

    /**
     * Name and URL are trimmed, and a malformed URL makes the URI constructor throw, which
     * actionPerformed reports as an invalid form. A credential is attached only for a non-empty
     * username. A username with an empty password yields a credential without a password, while an
     * empty username drops the password entirely.
     */
    DataSource getForm () throws Exception {
        DefaultDataSource ds = new DefaultDataSource ();
        ds.setName(nameField.getText().trim());
        ds.setURI(new URI (urlField.getText().trim()));
        
        String username = usernameField.getText();
        if (username != null && username.length() > 0) {
            Credential cred = new Credential (username);
            char[] password = passwordField.getPassword();
            if (password != null && password.length > 0) {
                cred.setPassword(password);
            }
            ds.setCredential(cred);
        }
        
        return ds;
    }

    void checkAction () {
        String name = nameField.getText();
        String url = urlField.getText();
        if (name == null || name.length() == 0
            || url == null || url.length() == 0) {
            actionBtn.setEnabled(false);
        }
        else if (!url.trim().toLowerCase().startsWith("http://")) {
            actionBtn.setEnabled(false);
        }
        else {
            actionBtn.setEnabled(true);
        }
    }

    public void caretUpdate (CaretEvent e) {
        checkAction ();
    }

    /**
     * Only the worker's "state" property is handled, and PENDING falls through the switch. On
     * DONE, the dialog closes only when the worker reported success, and the listener is detached
     * from the finished worker.
     */
    public void propertyChange (PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (!"state".equals(prop))
            return;
        
        AddOrUpdateDataSource task = 
            (AddOrUpdateDataSource)e.getSource();
        SwingWorker.StateValue state = 
            (SwingWorker.StateValue)e.getNewValue();
        
        logger.info("Property \""+prop+"\" "+state);
        switch (state) {
        case STARTED:
            statusField.setText("Adding data source...");
            break;
            
        case DONE:
            status = task.isOK();
            logger.info("status="+status+" datasource="+datasource);
            if (status) {
                setVisible (false);
            }
            task.removePropertyChangeListener(this);
            break;
        }
    }

    /**
     * The command is the clicked button's text, so "Cancel" hides the dialog while "OK" or "Add"
     * starts a new worker. status is cleared first so a cancelled dialog returns false.
     */
    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        status = false;
        if (cmd.equalsIgnoreCase("cancel")) {
            setVisible (false);
        }
        else {
            // add data source 
            try {
                AddOrUpdateDataSource task = 
                    new AddOrUpdateDataSource (getForm ());
                task.addPropertyChangeListener(this);
                task.execute();
            }
            catch (Exception ex) {
                // Form errors, such as an unparsable URL, leave the dialog open with a short
                // status message and log the full exception.
                logger.log(Level.SEVERE, 
                           "Can't add or update data source", ex);
                statusField.setText("Invalid form");
            }
        }
    }

    /**
     * Empties every text field, including the status line from a previous attempt.
     */
    void clear () {
        nameField.setText(null);
        urlField.setText(null);
        usernameField.setText(null);
        passwordField.setText(null);
        statusField.setText(null);
    }

    /**
     * The button starts disabled because the cleared fields fail checkAction. The method returns
     * only after the modal dialog is hidden.
     */
    public boolean showNew () {
        clear ();
        status = false;
        actionBtn.setText("Add");
        setTitle("New Data Source");
        actionBtn.setEnabled(false);
        setVisible (true);
        return status;
    }

    /**
     * checkAction runs after filling, so valid prefilled values enable the button at once. The
     * return value is true only if a registration succeeded before the dialog closed.
     */
    public boolean showEdit (DataSource ds) {
        clear ();
        status = false;
        actionBtn.setText("OK");
        setTitle("Edit Data Source: "+ds.getName());
        fillForm (ds);
        checkAction ();
        setVisible (true);
        return status;
    }

    public DataSource getDataSource () { return datasource; }

    /**
     * Standalone entry that shows the add form, on the event thread, with a manager from the
     * default configuration.
     */
    public static void main (String[] argv) throws Exception {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    DataSourceDialog diag = new DataSourceDialog 
                        (null, DataSourceManager.getInstance
                         (TripodContext.getDefaultConfig()));
                    diag.showNew();
                }
            });
    }
}
