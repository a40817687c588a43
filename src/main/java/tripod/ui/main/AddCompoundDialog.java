/*
 * Non-modal form for entering a compound, built from three tabs. The structure tab holds a
 * molecule viewer with name, URL and comments. The synonym tab holds two checkbox lists, synonyms
 * and CAS numbers, with move, delete and add controls. The therapeutics tab holds indication and
 * mechanism-of-action text, each with a source. setCompound fills the form from a Compound, getMol
 * writes the form onto the viewer's molecule as named properties, and the Add button hands that
 * molecule and the content from setContent to the protected doAdd. Structure edits reach
 * propertyChange, which reports how many stereocenters are defined, and validation messages appear
 * in the shared status field.
 */
package tripod.ui.main;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.MDocument;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import tripod.core.Compound;
import tripod.ui.content.Content;
import tripod.ui.util.UIUtil;

public class AddCompoundDialog 
    extends JDialog 
    implements ActionListener, PropertyChangeListener {
    private static final Logger logger = 
        Logger.getLogger(AddCompoundDialog.class.getName());

    private JButton actionBtn;
    private JTextField statusField;
    /**
     * Set only through setContent and passed unchanged to doAdd; null until then.
     */
    private Content content;
    private Compound compound;

    private MViewPane mview;
    private JTextField strucNameField;
    private JTextField strucURLField;
    private JTextArea strucCommentsArea;
    private JLabel strucStereoLabel;

    /**
     * Both lists hold plain strings in a DefaultListModel. The checkboxes, not the row selection,
     * decide which entries getMol keeps.
     */
    private CheckBoxList synonymList;
    private CheckBoxList casList;
    private JTextField synonymField;
    private JTabbedPane synonymTab;
    private JTextArea indicationArea;
    private JTextField indicationField;
    private JTextArea moaArea;
    private JTextField moaField;

    /**
     * JDialog(Frame) is modeless, so the owner window stays usable while the form is open.
     */
    public AddCompoundDialog (Frame owner) {
        super (owner);
        initDialog ();
    }

    /**
     * Lays out the tabs above a separator and the status field, with Add, Clear and Close buttons
     * below. All three buttons report to actionPerformed, which tells them apart by the action
     * command, and that command defaults to each button's label.
     */
    void initDialog () {
        setTitle ("Add new compound");
        JPanel pane = new JPanel (new MigLayout 
                                  ("", "[][grow,fill]", "[grow 100,fill]unrel[]"));
        pane.add(createTabs (), "skip, grow, wrap");
        pane.add(new JSeparator (), "growx, wrap");
        pane.add((statusField = new TripodTextField ()), "span, growx");
        // Display only; the dialog writes validation and status messages here.
        statusField.setEditable(false);
        
        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        top.add(pane);
        
        // The button grid gives equal widths, and wrapping it in a FlowLayout panel keeps it
        // centered at its preferred size.
        JPanel bp = new JPanel (new GridLayout (1,4,3,0));
        JButton btn;
        bp.add((btn = new JButton ("Add")));
        btn.setToolTipText("Add a new compound record into the database");
        btn.addActionListener(this);
        actionBtn = btn;
        
        bp.add((btn = new JButton ("Clear")));
        btn.setToolTipText("Clear form");
        btn.addActionListener(this);
        
        bp.add((btn = new JButton ("Close")));
        btn.addActionListener(this);
        
        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, BorderLayout.SOUTH);
        
        getContentPane().add(top);
        pack ();
    }
    
    /**
     * Each tab builder also assigns the form fields that clear, setCompound and getMol read later,
     * so this must run before any of those methods.
     */
    JTabbedPane createTabs () {
        JideTabbedPane tab = new JideTabbedPane ();
        tab.setTabShape(JideTabbedPane.SHAPE_BOX);
        tab.addTab("Structure", createStructureTab ());
        tab.addTab("Synonyms", createSynonymTab ());
        tab.addTab("Therapeutics", createTherapeuticsTab ());
        return tab;
    }
    
    Component createStructureTab () {
        JPanel pane = new JPanel (new MigLayout
                                  ("",
                                   "[right]unrel[grow,fill]",
                                   "[]unrel[]unrel[min:50,grow 80,top][]unrel[min:50,grow 20,top]"));
        pane.add(new JLabel ("Name"), "gap 10");
        pane.add((strucNameField = new TripodTextField (30)), 
                 "span, growx, wrap 10");
        strucNameField.setToolTipText
            ("Primary name associated with this compound (preferably INN/USAN)");
        // Retitles the window on every caret move as well as on edits. A whitespace-only name
        // restores the default title.
        strucNameField.addCaretListener(new CaretListener () {
                public void caretUpdate (CaretEvent e) {
                    String text = strucNameField.getText().trim();
                    if (text.length() > 0)
                        setTitle ("New compound: "+text);
                    else
                        setTitle ("Add new compound");
                }
            });
        pane.add(new JLabel ("URL"));
        pane.add((strucURLField = new TripodTextField ()), 
                 "span, growx, wrap 10");
        strucURLField.setToolTipText
            ("URL that serves as a definitive source for this compound (e.g., INN/USAN)");
        pane.add(new JLabel ("Structure"));
        mview = new MViewPane ();
        mview.setChiralitySupport(2);
        mview.setEditable(2);
        // Lets propertyChange react to the doc0 property from this viewer and refresh the
        // stereocenter label.
        mview.addPropertyChangeListener(this);        
        mview.setBorder(UIUtil.BORDER);
        
        JLabel tips = new JLabel 
            ("<html><body style=\"font: 10px 'Lucida Grande',"
             +"Verdana, Helvetica, Arial, Geneva, sans-serif;"
             +" color: #333;\">"
             +"<font size=\"-2\"><i>Double-click to edit structure</i></font>");
        
        // Filled by propertyChange with the defined and possible stereocenter counts, and emptied
        // when the structure has none.
        strucStereoLabel = new JLabel ();
        strucStereoLabel.setHorizontalAlignment(JLabel.TRAILING);
        
        JPanel box = new JPanel (new BorderLayout (2, 0));
        pane.add(mview, "grow,wrap");
        box.add(tips, BorderLayout.WEST);
        box.add(strucStereoLabel);
        pane.add(box, "skip,wrap");
        
        pane.add(new JLabel ("Comments"));
        strucCommentsArea = new JTextArea ();
        strucCommentsArea.setLineWrap(true);
        strucCommentsArea.setWrapStyleWord(true);        
        strucCommentsArea.setToolTipText
            ("General comment relevant to the compound");
        pane.add(UIUtil.iTunesScrollPane(strucCommentsArea, false, true), "grow");
        
        return pane;
    }
    
    /**
     * Both lists share one selection listener and one set of buttons. Every button action picks
     * its list by the title of the selected inner tab, so the titles Synonym and CAS must match
     * the string checks below.
     */
    Component createSynonymTab () {
        final JButton upBtn = createButton ("Icon.arrow_up");
        final JButton downBtn = createButton ("Icon.arrow_down");
        final JButton delBtn = createButton ("Icon.cross");
        final JButton addBtn = createButton ("Icon.plus");

        // All four start disabled. The selection listener enables up, down and delete, and the
        // caret listener on synonymField enables add.
        upBtn.setEnabled(false);
        downBtn.setEnabled(false);
        delBtn.setEnabled(false);
        addBtn.setEnabled(false);

        ListSelectionListener listener = new ListSelectionListener () {
                public void valueChanged (ListSelectionEvent e) {
                    // Skips intermediate events while a selection is still being dragged out.
                    if (e.getValueIsAdjusting()) return;
                    
                    JList list = (JList)e.getSource();
                    int[] selections = list.getSelectedIndices();
                    if (selections.length == 0) {
                        upBtn.setEnabled(false);
                        downBtn.setEnabled(false);
                        delBtn.setEnabled(false);
                    }
                    else if (selections.length == 1) {
                        int index = list.getSelectedIndex();
                        // With three rows, selecting row 0 disables up, row 2 disables down, and
                        // row 1 enables both.
                        upBtn.setEnabled(index != 0);
                        downBtn.setEnabled(index+1 < list.getModel().getSize());
                        delBtn.setEnabled(true);
                        // Copies a single selection into the input field so it can be edited and
                        // added again.
                        AddCompoundDialog.this.synonymField.setText
                            (list.getSelectedValue().toString());
                    }
                    else {
                        // Several rows can be deleted together but not moved.
                        upBtn.setEnabled(false);
                        downBtn.setEnabled(false);
                        delBtn.setEnabled(true);
                    }
                }
            };

        JPanel pane = new JPanel 
            (new MigLayout ("", "[grow,fill]", "[][min:50,grow,fill]unrel[]unrel[]"));
        // Must stay a DefaultListModel, because every button action casts the model to it.
        synonymList = new CheckBoxList (new DefaultListModel ());
        synonymList.setCheckBoxEnabled(true);
        synonymList.addListSelectionListener(listener);
        
        casList = new CheckBoxList (new DefaultListModel ());
        casList.setCheckBoxEnabled(true);
        casList.addListSelectionListener(listener);
        
        final JideTabbedPane tab = new JideTabbedPane ();
        tab.setTabShape(JideTabbedPane.SHAPE_BOX);
        tab.setTabPlacement(JideTabbedPane.BOTTOM);
        tab.addTab("Synonym", UIUtil.iTunesScrollPane(synonymList, false, true));
        tab.addTab("CAS", UIUtil.iTunesScrollPane(casList, false, true));
        
        synonymTab = tab; // create an alias        
        upBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // Anything other than the CAS tab is treated as the synonym list here.
                    CheckBoxList list = "CAS".equals
                        (tab.getTitleAt(tab.getSelectedIndex())) ? casList : synonymList;
                    int index = list.getSelectedIndex();
                    DefaultListModel model = 
                        (DefaultListModel)list.getModel();
                    
                    // Removes the row and reinserts it one place higher, so [a, b, c] with c
                    // selected becomes [a, c, b]. The up button is enabled only for a single
                    // selection that is not row 0.
                    Object value = model.remove(index);
                    if (index > 0) {
                        model.add(index-1, value);
                        
                        if ("Synonym".equals
                            (tab.getTitleAt(tab.getSelectedIndex()))) {
                            // Reselects the moved value so repeated clicks keep moving it, and
                            // checks it. A moved row therefore always ends up checked.
                            synonymList.setSelectedValue(value, true);
                            synonymList.addCheckBoxListSelectedValue(value, true);
                        }
                        else if ("CAS".equals
                                 (tab.getTitleAt(tab.getSelectedIndex()))) {
                            casList.setSelectedValue(value, true);
                            casList.addCheckBoxListSelectedValue(value, true);
                        }
                    }
                }
            });
        
        downBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    CheckBoxList list = "CAS".equals
                        (tab.getTitleAt(tab.getSelectedIndex())) ? casList : synonymList;
                    int index = list.getSelectedIndex();
                    DefaultListModel model = 
                        (DefaultListModel)list.getModel();
                                        
                    Object value = model.remove(index);
                    // The model is one shorter after the removal, so this test means another row
                    // followed it. For example, [a, b, c] with a selected becomes [b, a, c].
                    if (index < model.getSize()) {
                        model.add(index+1, value);
                        
                        if ("Synonym".equals
                            (tab.getTitleAt(tab.getSelectedIndex()))) {
                            synonymList.setSelectedValue(value, true);
                            synonymList.addCheckBoxListSelectedValue(value, true);
                        }
                        else if ("CAS".equals
                                 (tab.getTitleAt(tab.getSelectedIndex()))) {
                            casList.setSelectedValue(value, true);
                            casList.addCheckBoxListSelectedValue(value, true);
                        }
                    }
                }
            });
        
        delBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // Deletes every selected value, so multi-selection works. removeElement drops
                    // the first equal entry for each value.
                    Object[] values = ("CAS".equals
                        (tab.getTitleAt(tab.getSelectedIndex())) ? casList : synonymList)
                        .getSelectedValues();
                    DefaultListModel model = null;
                    
                    if ("Synonym".equals
                        (tab.getTitleAt(tab.getSelectedIndex()))) {
                        model = (DefaultListModel)synonymList.getModel();
                    }
                    else if ("CAS".equals
                             (tab.getTitleAt(tab.getSelectedIndex()))) {
                        model = (DefaultListModel)casList.getModel();
                    }
                    
                    if (model != null) {
                        for (Object obj : values)
                            model.removeElement(obj);
                    }
                }
            });
        
        JLabel tips = new JLabel 
            ("<html><body style=\"font: 10px 'Lucida Grande',"
             +"Verdana, Helvetica, Arial, Geneva, sans-serif;"
             +" color: #333;\">"
             +"<font size=\"-2\"><i>Check all that apply</i></font>");
        pane.add(tips, "wrap");
        pane.add(tab, "grow,wrap");
        Box box = Box.createHorizontalBox();
        box.add(upBtn);
        upBtn.setToolTipText("Move selected synonym/CAS up the list");
        box.add(Box.createHorizontalStrut(2));
        box.add(downBtn);
        downBtn.setToolTipText("Move selected synonym/CAS down the list");
        box.add(Box.createHorizontalStrut(2));
        box.add(delBtn);
        delBtn.setToolTipText("Remove selected synonyms/CAS");
        box.add(Box.createHorizontalStrut(10));
        addBtn.setToolTipText("Add new synonym/CAS");
        box.add(addBtn);
        
        JPanel p = new JPanel (new BorderLayout (5, 0));
        synonymField = new TripodTextField ();
        // Tracks whether the field holds any text, whitespace included. The add action trims the
        // input and rejects blanks itself.
        synonymField.addCaretListener(new CaretListener () {
                public void caretUpdate (CaretEvent e) {
                    addBtn.setEnabled
                        (AddCompoundDialog.this.synonymField.getText().length() > 0);
                }
            });
        synonymField.setToolTipText("Add new synonym/CAS");
        p.add(synonymField);
        p.add(box, BorderLayout.WEST);        
        // Adds the trimmed text to the list under the visible tab only if it is non-blank and not
        // already present, then checks and selects it. CAS entries must also pass checkCAS, and a
        // failure message goes to the status field.
        addBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    String text = synonymField.getText().trim();
                    if ("Synonym".equals
                        (tab.getTitleAt(tab.getSelectedIndex()))) {
                        DefaultListModel model = 
                            (DefaultListModel)synonymList.getModel();
                        if (text.length() > 0 && model.indexOf(text) < 0) {
                            model.addElement(text);      
                            synonymList.addCheckBoxListSelectedValue(text, true);
                            synonymList.setSelectedValue(text, true);
                        }
                        else {
                            // Reached for blank or duplicate input.
                            statusField.setText("Nothing to add!");
                        }
                    }
                    else if ("CAS".equals
                             (tab.getTitleAt(tab.getSelectedIndex()))) {
                        DefaultListModel model = 
                            (DefaultListModel)casList.getModel();
                        if (text.length() > 0 && model.indexOf(text) < 0) {
                            String m = checkCAS (text);
                            if (m == null) {
                                model.addElement(text);
                                casList.addCheckBoxListSelectedValue(text, true);
                                casList.setSelectedValue(text, true);
                            }
                            else {
                                statusField.setText(m);
                            }
                        }
                        else {
                            statusField.setText("Nothing to add!");
                        }
                    }
                }
            });
        pane.add(p, "growx,wrap");
        
        return pane;
    }
    
    /**
     * Validates a CAS number of the form digits-digits-check. Digits of the middle group, then of
     * the first group, are weighted 1, 2, 3 and so on from the right, and the sum mod 10 must
     * equal the last group. For 7732-18-5 the sum is 8*1+1*2+2*3+3*4+7*5+7*6 = 105, and 105 mod 10
     * = 5, so it passes.
     */
    static String checkCAS (String text) {
        // Anything other than three hyphen-separated groups is rejected at once with the format
        // message.
        String[] toks = text.split("-");
        if (toks.length != 3)
            return text+": ** not a valid CAS formatted string **";
        
        int i = 1, cksum = 0;
        // The weight i carries over from this loop into the next, so the first group's digits
        // continue the weighting after the middle group's.
        for (int j = toks[1].length(); --j >= 0; ++i) {
            int n = toks[1].charAt(j)-'0';
            cksum += i*n;
        }
        
        for (int j = toks[0].length(); --j >= 0; ++i) {
            int n = toks[0].charAt(j)-'0';
            cksum += i*n;
        }
        cksum %= 10;
        
        int x;
        try {
            // Parsed as an integer, so a check group of 05 counts as 5. A non-numeric group gives
            // the format message.
            x = Integer.parseInt(toks[2]);
        }
        catch (NumberFormatException ex) {
            return text+": ** not a valid CAS formatted string **";
        }
        if (cksum != x)
            return text+": ** expecting checksum "+cksum+" but got "+x+" **";
        
        // null means valid. The add action shows any non-null result in the status field instead
        // of adding.
        return null;
    }
    
    /**
     * Icon-only button with no margin; the icon is looked up by key in IconFactory.
     */
    static JButton createButton (String icon) {
        JButton btn = new JButton 
            (IconFactory.getInstance().getIcon(icon));
        btn.setMargin(new Insets (0, 0, 0, 0));
        return btn;
    }
    
    /**
     * Two matching sections, indication and mechanism of action, each with a bold heading and
     * separator, a source field and a wrapping text area. The wrap constraint starts a new row
     * after every two cells, and skip leaves the label column empty beside each text area.
     */
    Component createTherapeuticsTab () {
        JPanel pane = new JPanel (new MigLayout 
                                  ("wrap",
                                   "[right]unrel[grow,fill]",
                                   "[][][grow 50,fill]unrel[][][grow 50,fill]"));
        
        pane.add(new JLabel ("<html><b>Indication</b>"), 
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");
        
        pane.add(new JLabel ("Source"));
        pane.add(indicationField = new TripodTextField ());
        indicationField.setToolTipText
            ("Please provide the source (e.g., URL, reference, etc.)");
        
        indicationArea = new JTextArea ();
        indicationArea.setToolTipText("Enter indication text here");
        indicationArea.setLineWrap(true);
        indicationArea.setWrapStyleWord(true);
        pane.add(UIUtil.iTunesScrollPane(indicationArea, false, true), "skip");
        
        
        pane.add(new JLabel ("<html><b>Mechanism of Action</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");
        pane.add(new JLabel ("Source"));
        pane.add(moaField = new TripodTextField ());
        moaField.setToolTipText
            ("Please provide the source (e.g., URL, reference, etc.)");     
        
        moaArea = new JTextArea ();
        moaArea.setLineWrap(true);
        moaArea.setWrapStyleWord(true);
        moaArea.setToolTipText("Enter MOA text here");
        pane.add(UIUtil.iTunesScrollPane(moaArea, false, true), "skip");
        
        return pane;
    }
    
    /**
     * Resets every field, both list models, the title and the stereocenter label. setCompound
     * calls this first, so nothing from an earlier compound survives.
     */
    public void clear () {
        setTitle ("Add new compound");
        statusField.setText(null);
        mview.setM(0, (Molecule)null);     
        strucNameField.setText(null);
        strucURLField.setText(null);
        strucCommentsArea.setText(null);
        strucStereoLabel.setText(null);
	
        ((DefaultListModel)synonymList.getModel()).clear();
        ((DefaultListModel)casList.getModel()).clear();
        synonymField.setText(null);
        
        indicationArea.setText(null);
        indicationField.setText(null);
        
        moaArea.setText(null);
        moaField.setText(null);
    }
    
    public void setContent (Content content) {
        this.content = content;
    }
    
    /**
     * Fills the form from the compound's name, its external object cast to a Molecule, and string
     * properties read by key. These keys match the ones getMol writes, except that synonyms come
     * from getSynonyms and are written back under Synonyms.
     */
    public void setCompound (Compound compound) {
        clear ();
        // A null compound leaves the form just cleared.
        if (compound == null) return ;

        mview.setM(0, (Molecule)compound.getExtObj());
        strucNameField.setText(compound.getName());
        strucURLField.setText((String)compound.get("URL"));
        strucCommentsArea.setText((String)compound.get("Description"));
        
        // synonyms
        DefaultListModel model = (DefaultListModel)synonymList.getModel();
        for (String syn : compound.getSynonyms()) {
            model.addElement(syn);
        }
        synonymList.selectAll();
        
        model = (DefaultListModel)casList.getModel();
        // Passes an empty array as the default for a compound without CAS numbers.
        for (String cas : compound.get("CompoundCAS", new String[0])) {
            model.addElement(cas);
        }
        casList.selectAll();
        
        // indication
        indicationField.setText((String)compound.get("CompoundIndication_source"));
        indicationArea.setText((String)compound.get("CompoundIndication"));
        
        // MOA
        moaField.setText((String)compound.get("CompoundMOA_source"));
        moaArea.setText((String)compound.get("CompoundMOA"));
    }
    
    /**
     * Writes the form onto the viewer's molecule as its name and string properties. Only checked
     * synonyms and CAS numbers are kept, joined one per line. The viewer must hold a molecule;
     * actionPerformed checks this before calling.
     */
    public Molecule getMol () {
        Molecule mol = mview.getM(0);
        mol.setName(strucNameField.getText());
        mol.setProperty("URL", strucURLField.getText());
        mol.setProperty("Description", strucCommentsArea.getText());
        
        Object[] syns = synonymList.getCheckBoxListSelectedValues();
        mol.setProperty("Synonyms", toString (syns));

        Object[] cas = casList.getCheckBoxListSelectedValues();
        mol.setProperty("CompoundCAS", toString (cas));
        
        mol.setProperty("CompoundIndication_source", indicationField.getText());
        mol.setProperty("CompoundIndication", indicationArea.getText());
        
        mol.setProperty("CompoundMOA_source", moaField.getText());
        mol.setProperty("CompoundMOA", moaArea.getText());
        
        return mol;
    }
    
    /**
     * Called by the Add action with the content from setContent and the molecule built by getMol.
     */
    protected void doAdd (Content content, Molecule mol) {     
    }
    
    /**
     * Joins non-null values with newlines and skips nulls without leaving blank lines. For
     * example, a, null, b gives a and b on two lines, and an empty array gives an empty string.
     */
    String toString (Object[] values) {
        StringBuilder sb = new StringBuilder ();
        for (Object obj : values) {
            if (obj != null) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(obj.toString());
            }
        }
        return sb.toString();
    }
    
    /**
     * Matches Add and Clear case-insensitively; any other command, Close included, hides the
     * dialog without clearing it.
     */
    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("add".equalsIgnoreCase(cmd)) {
            // Checks the viewer first, because getMol needs a molecule to write onto.
            if (mview.getM(0) == null) {
                statusField.setText("No structure to add!");
            }
            else {
                doAdd (content, getMol ());
            }
        }
        else if ("clear".equalsIgnoreCase(cmd)) {
            clear ();
        }
        else {
            setVisible (false);
        }
    }
    
    /**
     * Recounts stereocenters whenever the viewer's doc0 document changes. Each atom with non-zero
     * chirality counts as possible, and parity 128 or 256 counts as defined. For example, 3
     * possible with 2 defined shows red text reading 2 stereocenters defined (out of 3 possible).
     * The text is blue only when all are defined, and the singular form is used only for exactly
     * 1.
     */
    public void propertyChange (PropertyChangeEvent e) {
        String name = e.getPropertyName();
        if ("doc0".equals(name)) {
            MDocument doc = (MDocument)e.getNewValue();
            // A null document returns early and leaves the label as it was.
            if (doc == null) return ;
            
            Molecule mol = doc.getPrimaryMolecule();
            int stereocenters = 0, def = 0;
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                MolAtom atom = mol.getAtom(i);
                int parity = mol.getChirality(i);
                if (parity != 0) {
                    // highlight stereocenters whose configuration isn't set
                    if (parity != 128 && parity != 256) {
                        atom.setSelected(true);
                    }
                    else {
                        ++def;
                    }
                    ++stereocenters;
                }
            }
            
            if (stereocenters > 0) {
                strucStereoLabel.setText
                    ("<html><body style=\"font: 10px 'Lucida Grande',"
                     +"Verdana, Helvetica, Arial, Geneva, sans-serif;"
                     +" color: #333;\">"
                     +"<font color=\""+(def == stereocenters ? "blue":"red")
                     +"\" size=\"-2\">"
                     +def+" stereocenter"+(def != 1 ? "s":"")+" defined (out of "
                     +stereocenters+" possible)");
            }
            else {
                // No stereocenters means the label is emptied rather than showing a zero count.
                strucStereoLabel.setText(null);
            }
        }
    }
    
    /**
     * Opens the form with no owner frame and no content set, so Add would pass a null content to
     * doAdd.
     */
    public static void main (String[] argv) throws Exception {
        AddCompoundDialog acd = new AddCompoundDialog (null);
        acd.setVisible(true);
    }
}
