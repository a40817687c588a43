package tripod.ui.main;

import com.jidesoft.swing.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import tripod.ui.content.Content;
import tripod.ui.util.UIUtil;

/**
 * Modal dialog that imports a structure file (SD file or SMILES) into a collection of the content
 * given to setContent. The file's SD properties are listed; the checked ones are stored under
 * their own names, and the one chosen as identifier becomes the records' external id. Import
 * hands the collection name, the file path, the options ("IdProp") and the property map
 * (property to field names) to doImport.
 */
public class ImportDialog extends JDialog
    implements ActionListener, CaretListener {
    private static final Logger logger = Logger.getLogger
        (ImportDialog.class.getName());

    static final String NO_ID = "(none)";
    /**
     * An SD data header such as "> <CAS>" or ">  25  <Name>".
     */
    static final Pattern SD_TAG = Pattern.compile("^>.*<([^>]+)>");
    /**
     * Only this many lines are read for the property names.
     */
    static final int MAX_LINES = 100000;

    JTextField nameField;
    JTextField fileField;
    JTextField statusField;
    CheckBoxList propList;
    JComboBox idCombo;
    JButton importBtn, closeBtn;
    Content content;
    TripodAppContext appctx = TripodAppContext.getInstance();

    public ImportDialog (Frame owner) {
        super (owner, true);
        initDialog ();
    }

    protected void initDialog () {
        setTitle ("Import");
        JPanel pane = new JPanel (new MigLayout
                ("", "[right][grow,fill][]", 
                 "unrel[][]unrel[grow 75, fill][]unrel[]"));
        pane.add(new JLabel ("Collection"), "gap 10");
        pane.add(nameField = new TripodTextField (30), "span, growx, wrap 10");
        nameField.setToolTipText("Name of the collection to import into (required)");
        nameField.addCaretListener(this);

        pane.add(new JLabel ("File"), "gap 10");
        pane.add(fileField = new TripodTextField (30), "growx");
        fileField.setToolTipText("Structure file (SD file or SMILES) to import (required)");
        fileField.addCaretListener(this);
        JButton btn = new JButton ("...");
        btn.setToolTipText("Choose file");
        btn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    chooseFile ();
                }
            });
        pane.add(btn, "wrap 10");

        pane.add(new JLabel ("Properties"), "gap 10, aligny top");
        propList = new CheckBoxList (new DefaultListModel ());
        propList.setCheckBoxEnabled(true);
        propList.setToolTipText("Checked properties are stored with each record");
        pane.add(UIUtil.iTunesScrollPane(propList, false, true), 
                 "span, grow, wrap 10");

        pane.add(new JLabel ("Identifier"), "gap 10");
        pane.add(idCombo = new JComboBox (new DefaultComboBoxModel ()),
                 "span, growx, wrap 10");
        idCombo.setToolTipText("Property that holds each record's identifier");

        pane.add(new JSeparator (), "span, growx, wrap");
        pane.add(statusField = new TripodTextField (), "span, growx");
        statusField.setEditable(false);

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(pane);

        JPanel bp = new JPanel (new GridLayout (1, 2, 3, 0));
        bp.add(btn = new JButton ("Import"));
        btn.addActionListener(this);
        // enabled by caretUpdate once there are a name and a file
        btn.setEnabled(false);
        importBtn = btn;
        bp.add(btn = new JButton ("Close"));
        btn.addActionListener(this);
        closeBtn = btn;

        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, BorderLayout.SOUTH);

        getContentPane().add(top);
        pack ();
    }

    /**
     * The content that receives the data; the file and its properties are cleared.
     */
    public void setContent (Content content) {
        this.content = content;
        setTitle (content != null ? "Import "+content.getName() : "Import");
        fileField.setText(null);
        statusField.setText(null);
        setProperties (new String[0]);
    }

    /**
     * Presets the collection name; null leaves it to the file's name.
     */
    @Override
    public void setName (String name) {
        nameField.setText(name);
    }

    void chooseFile () {
        JFileChooser chooser = appctx.getFileChooser();
        chooser.setDialogTitle(getTitle ());
        chooser.setAccessory(null);
        chooser.resetChoosableFileFilters();
        FileFilter[] filters = content != null 
            ? content.getImportFileFilters() : null;
        if (filters != null) {
            for (FileFilter f : filters)
                chooser.addChoosableFileFilter(f);
            if (filters.length > 0)
                chooser.setFileFilter(filters[0]);
        }
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
            setFile (chooser.getSelectedFile());
        }
    }

    /**
     * Takes the file and lists its SD properties. An empty collection name becomes the file's name
     * without its extension.
     */
    void setFile (File file) {
        fileField.setText(file.getPath());
        if (nameField.getText().trim().length() == 0) {
            String name = file.getName();
            int pos = name.lastIndexOf('.');
            nameField.setText(pos > 0 ? name.substring(0, pos) : name);
        }

        try {
            setProperties (readProperties (file));
            statusField.setText(null);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Can't read "+file, ex);
            setProperties (new String[0]);
            statusField.setText("Can't read "+file.getName()+": "+ex.getMessage());
        }
    }

    /**
     * The names of the SD data items in the file, in the order they first appear.
     */
    static String[] readProperties (File file) throws Exception {
        Set<String> props = new LinkedHashSet<String>();
        BufferedReader br = new BufferedReader (new FileReader (file));
        try {
            String line;
            for (int n = 0; n < MAX_LINES && (line = br.readLine()) != null; ++n) {
                Matcher m = SD_TAG.matcher(line);
                if (m.find())
                    props.add(m.group(1));
            }
        }
        finally {
            br.close();
        }
        return props.toArray(new String[0]);
    }

    void setProperties (String[] props) {
        DefaultListModel model = (DefaultListModel)propList.getModel();
        model.clear();
        DefaultComboBoxModel ids = (DefaultComboBoxModel)idCombo.getModel();
        ids.removeAllElements();
        ids.addElement(NO_ID);
        for (String p : props) {
            model.addElement(p);
            ids.addElement(p);
        }
        propList.selectAll();
        idCombo.setSelectedIndex(0);
    }

    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("import".equalsIgnoreCase(cmd)) {
            File file = new File (fileField.getText().trim());
            if (!file.isFile()) {
                statusField.setText("File \""+file.getPath()+"\" not found!");
                return;
            }
            if (content == null) {
                statusField.setText("No content selected!");
                return;
            }

            Map<String, String[]> props = new HashMap<String, String[]>();
            for (Object p : propList.getCheckBoxListSelectedValues()) {
                props.put(p.toString(), new String[]{p.toString()});
            }
            Map<String, String> options = new HashMap<String, String>();
            Object id = idCombo.getSelectedItem();
            if (id != null && !NO_ID.equals(id)) {
                options.put("IdProp", id.toString());
            }

            doImport (content, nameField.getText().trim(), 
                      file.getPath(), options, props);
        }
        setVisible (false);
    }

    /**
     * Import is enabled once neither the name nor the file is blank.
     */
    public void caretUpdate (CaretEvent e) {
        boolean name = nameField.getText().trim().length() > 0;
        boolean file = fileField.getText().trim().length() > 0;
        importBtn.setEnabled(name && file);
        if (e.getSource() == nameField) {
            statusField.setText
                (name ? null : "Please enter a name for the collection!");
        }
    }

    /**
     * Empty in this class; the apps run the import here.
     */
    protected void doImport (Content content, String name, String source, 
                             Map options, Map<String, String[]> props) {
    }
}
