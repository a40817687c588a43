/*
 * Builds a non-modal dialog where a user reviews one compound record at a time and proposes
 * changes to its name, URL, structure, stereochemistry status, synonyms, CAS numbers,
 * approval-status cross references, indication and mechanism of action. setCompound loads a
 * compound into the tabs. Before switching away, it calls getCuration, which compares the form
 * with the compound and returns a Curation of changed entries or null. Those curations wait in a
 * map keyed by compound until Submit. Then the SubmitCuration worker sends each one, registers it,
 * writes its new values back into the compound with applyCuration and updates the registry.
 * Profile and proxy fields are loaded from user preferences and saved back to them and to the
 * shared TripodPrefs on every button press.
 */
package tripod.curation;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.DPoint3;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideTabbedPane;

import gov.nih.ncgc.util.MolStandardizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import tripod.core.Compound;
import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DefaultCuration;
import tripod.core.EntityRegistry;
import tripod.core.TripodContext;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.util.EntityUtils;
import tripod.prefs.TripodPrefs;
import tripod.ui.base.Grid;
import tripod.ui.base.GridCellAnnotator;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;
import tripod.ui.content.CompoundRecordViewPanel;
import tripod.ui.content.Content;
import tripod.ui.main.IconFactory;
import tripod.ui.main.TripodTextField;
import tripod.ui.util.UIUtil;

/**
 * The dialog is its own ActionListener for the Submit, Reset and Close buttons. The caret and
 * property listener methods it also implements are registered on the profile name field and the
 * structure view but take no action. Its state is split between the form components and the
 * compound and curations fields, which must agree: compound is the record the form was last filled
 * from.
 */
public class CompoundCurationDialog extends JDialog implements ActionListener,
        CaretListener, PropertyChangeListener {

    private static final Logger logger =
            Logger.getLogger(CompoundCurationDialog.class.getName());

    /**
     * Checkbox lists for the three sections of the Status tab. Each checkbox label doubles as an
     * XRef name: setCompound, getCuration and setCuration match these labels against XRef names
     * from the content. Because the lists and checkboxes are static, every dialog instance shares
     * the same components and their checked state.
     */
    static final List<AbstractButton> US_Xref_List,
            World_Xref_List, Other_Xref_List;
    /**
     * Maps every status checkbox label to its checkbox across all three lists. applyCuration uses
     * only its keys, to tell status XRefs, which it replaces, from other XRefs, which it keeps.
     */
    static final Map<String, AbstractButton> Xref_Selection;

    /**
     * Read once from the ncgc.curation system property when the class loads. When true, the
     * Structure tab shows a grid of candidate structures instead of the single editable structure
     * view. The grid is filled from the compound and its CompoundTwilight values, and getCuration,
     * setCompound and setCuration each take their grid branch.
     */
    static final boolean NCGC_CURATION = Boolean.getBoolean("ncgc.curation");
    /**
     * Set on the pending-count label while the displayed compound has a queued curation, and
     * cleared when it has none.
     */
    static final Icon PENDING_CURATION_ICON;

    /**
     * One user preference node for the package holds the profile fields, the proxy fields and the
     * curation-firsttime flag.
     */
    protected static Preferences getPrefs() {
        return Preferences.userNodeForPackage(CompoundCurationDialog.class);
    }

    /**
     * Background worker that sends every queued curation. It runs submit off the event thread;
     * then, in done, it removes each compound whose curation went through and refreshes the
     * labels. The map passed in is the dialog's own curations map, so removals in done change the
     * dialog's queue directly.
     */
    class SubmitCuration extends SwingWorker<Throwable, Void> {
        /**
         * True when submit did not throw: either at least one curation went through, or none
         * failed.
         */
        boolean ok = false;
        /**
         * Identifier the form returned for the most recently sent curation; each entry's session
         * receives this id before registration.
         */
        String curationId;
        CurationForm form = new CurationForm();
        Map<Compound, Curation> curations;
        /**
         * Copy taken at construction. submit iterates this copy off the event thread, so changes
         * to the dialog's map in the meantime do not disturb the loop.
         */
        Map<Compound, Curation> pending;
        /**
         * Compounds whose curation was sent, registered and applied; filled by submit and read by
         * done.
         */
        List<Compound> done = new ArrayList<Compound>();

        /**
         * Disables Submit until done runs, so a second worker cannot start on the same queue while
         * this one is active.
         */
        SubmitCuration(Map<Compound, Curation> curations) {
            this.curations = curations;
            this.pending = new HashMap<Compound, Curation>(curations);
            actionBtn.setEnabled(false);
        }

        /**
         * Failures come back as the result rather than as an exception, so done can read them
         * through get and show the message.
         */
        protected Throwable doInBackground() {
            busy.start();
            try {
                submit();
                return null;
            }
            catch (Exception ex) {
                return ex;
            }
        }

        protected void done() {
            actionBtn.setEnabled(true);
            busy.stop();

            // A compound leaves the queue only if its map entry is still the very Curation object
            // that was sent. Suppose the user moved to another record meanwhile and setCompound
            // queued a newer curation for the same compound. The identity test then fails, and the
            // newer curation stays pending.
            for (Compound c: done) {
                if (curations.get(c) == pending.get(c))
                    curations.remove(c);
            }

            // The label shows what is still queued after this run; for example, 3 queued and 2
            // done leaves "Pending curations 1".
            if (curations.isEmpty()) {
                mesg.setText("<html><body style=\"font: 10px "
                        + "'Lucida Grande',Verdana, Helvetica, Arial, "
                        + "Geneva, sans-serif; "
                        + "color: #333;\">No pending curations");
                mesg.setIcon(null);
            }
            else {
                mesg.setText("<html><body style=\"font: 10px "
                        + "'Lucida Grande',Verdana, Helvetica, Arial, "
                        + "Geneva, sans-serif; "
                        + "color: #333;\">Pending curations "+curations.size());
            }

            // get returns the Throwable that doInBackground produced; null means submit did not
            // throw.
            try {
                Throwable t = get();
                if (t != null) {
                    statusField.setText("Error: "+t.getMessage());
                }
                else {
                    // clear also sets compound to null, so the next setCompound will not stash the
                    // emptied form as a new curation for the record just submitted.
                    ok = true;
                    clear();
                    statusField.setText(done.size()+" curation(s) submitted; "
                                        +"thank you for your help!");
                }
            }
            catch (Exception ex) {
                // Reached only when get itself throws; failures inside submit arrive through t
                // above instead.
                statusField.setText("Connection timed out; perhaps you're "
                                    +"behind a firewall, so make sure "
                                    +"your proxy settings are correct!");
                logger.log(Level.SEVERE, "Sending curation failed", ex);
            }

            busy.stop();
        }

        public boolean isOK () { return ok; }

        /**
         * Sends each snapshot entry in turn and carries on after a failure, so one bad entry does
         * not block the rest. It rethrows the last error only when nothing at all was sent. With
         * partial success it returns normally, and the failures are only logged.
         */
        void submit () throws Exception {
            EntityRegistry cmpdreg = content.getRegistry();
            CurationRegistry curreg = content.getRegistry(CurationRegistry.class);
            Exception error = null;
            
            for (Map.Entry<Compound, Curation> entry : pending.entrySet()) {
                Compound c = entry.getKey();
                Curation v = entry.getValue();
                
                statusField.setText("Submitting curation for "
                                    +c.getId()+"...");
                try {
                    // Each entry goes through these steps in order: the form submission yields a
                    // curation id, the id is stored in the session, the curation is registered,
                    // and only then are its values applied and the compound updated in the
                    // registry. An exception at any step skips the remaining steps for that
                    // compound, so it is not added to done.
                    curationId = form.submit(c, v);
                    statusField.setText("Submitting curation for "+c.getId()
                                        +"..."+curationId);
                    
                    v.getSession().setSessionId(curationId);
                    // The object returned by the registry replaces v, so applyCuration records the
                    // id of the registered curation.
                    v = (Curation)curreg.register(null, v);

                    applyCuration (c, v);
                    cmpdreg.update(c);
                    
                    done.add(c);
                    
                    // Running count of entries still queued: the queue size minus the number sent
                    // so far in this run.
                    mesg.setText("<html><body style=\"font: 10px "
                            +"'Lucida Grande',Verdana, Helvetica, Arial, "
                            +"Geneva, sans-serif; "
                            +"color: #333;\">Pending curations "
                                 +(curations.size()-done.size()));
                }
                catch (Exception ex) {
                    error = ex;
                    logger.log(Level.SEVERE, "Can't submit curation "
                               +"for compound "+c.getId(), ex);
                }
            }
            
            // Removal from the pending map is left to done(), which runs on the event thread.
            if (done.isEmpty() && error != null)
                throw error;
            
            logger.info(done.size()
                        +" curations submitted; "+(pending.size()-done.size())+" remain!");
        }
    }

    /**
     * A row of radio buttons, one per Compound.StereoChemistryStatus value, all in one button
     * group so at most one is selected. The raw map links each status value to its button and is
     * used for lookups in both directions.
     */
    static class StereoOptionPane extends JPanel {
        Box box = Box.createHorizontalBox();
        ButtonGroup group = new ButtonGroup ();
        Map radios = new HashMap ();

        StereoOptionPane () {
            setLayout(new BorderLayout ());
            for (Object status : Compound.StereoChemistryStatus.values()) {
                JRadioButton rb = new JRadioButton (status.toString());
                group.add(rb);

                if (group.getButtonCount() > 0)
                    box.add(Box.createHorizontalStrut(5));
                box.add(rb);

                radios.put(status, rb);
            }
            add (box, BorderLayout.NORTH);
        }

        /**
         * Finds the status by scanning the map for the button whose model is the group's selected
         * model. Returns null when nothing is selected, which getCuration treats as no stereo
         * change.
         */
        public Object getSelectedValue () {
            Object selection = group.getSelection();
            for (Object item : radios.entrySet ()) {
                Map.Entry entry = (Map.Entry)item;
                if (((JRadioButton)entry.getValue()).getModel() == selection)
                    return entry.getKey();
            }
            return null;
        }

        /**
         * A value with no button leaves the current selection as it was.
         */
        public void setSelectedValue (Object value) {
            JRadioButton rb = (JRadioButton)radios.get(value);
            if (rb != null)
                rb.setSelected(true);
        }

        public void clearSelection () {
            group.clearSelection();
        }
    }

    static {
        // Builds the three status lists and the label map in one pass. The labels are the XRef
        // names looked up elsewhere, so renaming a checkbox changes which XRefs it matches.
        Map<String, AbstractButton> map = new HashMap<String, AbstractButton>();

        JCheckBox cb;

        US_Xref_List = new ArrayList<AbstractButton>();
        US_Xref_List.add(cb = new JCheckBox
                         ("FDA drugs@FDA")); map.put(cb.getText(), cb);
        US_Xref_List.add(cb = new JCheckBox
                         ("FDA orange book"));  map.put(cb.getText(), cb);
        US_Xref_List.add(cb = new JCheckBox
                         ("FDA NDC")); map.put(cb.getText(), cb);
        US_Xref_List.add(cb = new JCheckBox
                         ("FDA OTC"));  map.put(cb.getText(), cb);
        US_Xref_List.add(cb = new JCheckBox
                         ("FDA green book")); map.put(cb.getText(), cb);

        World_Xref_List = new ArrayList<AbstractButton>();
        World_Xref_List.add(cb = new JCheckBox
                            ("UK NHS")); map.put(cb.getText(), cb);
        World_Xref_List.add(cb = new JCheckBox
                            ("Canada")); map.put(cb.getText(), cb);
        World_Xref_List.add(cb = new JCheckBox
                            ("Japan")); map.put(cb.getText(), cb);
        World_Xref_List.add(cb = new JCheckBox
                            ("EMA human approved")); map.put(cb.getText(), cb);
        World_Xref_List.add(cb = new JCheckBox
                            ("EMA veterinary approved"));
        map.put(cb.getText(), cb);

        Other_Xref_List = new ArrayList<AbstractButton>();
        Other_Xref_List.add(cb = new JCheckBox
                            ("USAN"));  map.put(cb.getText(), cb);
        Other_Xref_List.add(cb = new JCheckBox
                            ("INN"));  map.put(cb.getText(), cb);
        Other_Xref_List.add(cb = new JCheckBox
                            ("US DEA")); map.put(cb.getText(), cb);
        Other_Xref_List.add(cb = new JCheckBox
                            ("Tariff")); map.put(cb.getText(), cb);
        Other_Xref_List.add(cb = new JCheckBox
                            ("FDA maximum daily dose"));
        map.put(cb.getText(), cb);
        Other_Xref_List.add(cb = new JCheckBox
                            ("KEGG")); map.put(cb.getText(), cb);

        // The local map is filled completely before being assigned, because the static final field
        // can be set only once.
        Xref_Selection = map;
        PENDING_CURATION_ICON =
            IconFactory.getInstance().getIcon("Icon.tick_red");
    }
        
    /**
     * Set from the curation-firsttime preference inside createProfileTab; createTabs reads it only
     * after that call.
     */
    private boolean firstTime;
    /**
     * Activity indicator started by the submit worker and stopped in done.
     */
    private UIUtil.BusyPane busy;
    /**
     * The Submit button, kept so the worker can disable it and enable it again.
     */
    private JButton actionBtn;
    private JTextField statusField;
    /**
     * Shows the pending-curation count, plus the pending icon while the displayed compound has a
     * queued curation.
     */
    private JLabel mesg;

    /**
     * Proxy host and port fields, saved to preferences and passed to TripodPrefs on every button
     * press.
     */
    private JTextField proxyHost;
    private JTextField proxyPort;

    /**
     * Record panel that supplies content and receives the Page Up and Page Down navigation; null
     * when the dialog is built from main.
     */
    private CompoundRecordViewPanel crvp;
    private Content content;
    /**
     * Record the form was filled from; null before the first setCompound and after clear.
     * getCuration, checkField and checkStructure all read it.
     */
    private Compound compound;

    /**
     * Collection XRef added to every compound that receives a curation. It stays null when no
     * record panel was given or its creation failed, and applyCuration then skips it.
     */
    private XRef curationXRef;

    /**
     * With a null panel, as in main, content and curationXRef stay null; setCompound then skips
     * status loading because content is null.
     */
    public CompoundCurationDialog (Frame owner, CompoundRecordViewPanel crvp) {
        super (owner, false);

        this.crvp = crvp;
        if (crvp != null) {
            content = crvp.getContent();
            try {
                XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
                curationXRef = xreg.createXRef("Community curation",
                                               XRef.Type.Collection);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't create XRef", ex);
            }
        }
        
        initDialog ();
    }

    /**
     * Lays out the tab pane above the pending label, then a separator, the busy indicator and the
     * status field, with the three buttons at the bottom. The Submit button is kept in actionBtn.
     * Each button's action command is its label, which actionPerformed compares without regard to
     * case.
     */
    void initDialog () {
        setTitle ("Compound curation");

        // Two columns: an empty first column and a growing second one. The tabs skip the first
        // column and take most of the height.
        JPanel pane = new JPanel (new MigLayout
                                          ("",
                                           "[][grow,fill]",
                                           "[grow 100,fill]unrel[]"));
        pane.add(createTabs(), "skip, grow, wrap");

        mesg = new JLabel ();
        pane.add(mesg, "split, span");

        pane.add(new JSeparator (), "growx, wrap");
        JPanel sp = new JPanel (new BorderLayout (5, 0));
        sp.add(busy = UIUtil.createBusyPane(), BorderLayout.WEST);
        sp.add(statusField = new TripodTextField ());
        pane.add(sp, "span, growx");
        statusField.setEditable(false);

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(pane);

        JPanel bp = new JPanel (new GridLayout (1, 4, 3, 0));
        JButton btn;
        bp.add(btn = new JButton ("Submit"));
        btn.setToolTipText("Submit and commit pending curations");
        btn.addActionListener(this);
        actionBtn = btn;
        
        bp.add(btn = new JButton ("Reset"));
        btn.setToolTipText("Reset any pending curation changes for this record");
        btn.addActionListener(this);
        
        bp.add(btn = new JButton ("Close"));
        btn.addActionListener(this);
        
        JPanel bbp = new JPanel ();
        bbp.add(bp);
        top.add(bbp, BorderLayout.SOUTH);
        
        getContentPane().add(top);
        pack ();
    }

    /**
     * Builds the tab pane and its key handling: Page Up calls next on the record panel and Page
     * Down calls previous.
     */
    JTabbedPane createTabs () {
        JideTabbedPane tab = new JideTabbedPane ();
        tab.setTabShape(JideTabbedPane.SHAPE_BOX);
        // createProfileTab must run before the test below because it reads and then clears
        // firstTime; creating the profile tab later would order the tabs by an unset flag.
        Component profile = createProfileTab ();
        // on first use the profile tab comes first, otherwise last
        if (firstTime) {
            tab.addTab("Profile", profile);
        }
        tab.addTab("Structure", createStructureTab());
        tab.addTab("Synonyms", createSynonymTab());
        tab.addTab("Status", createStatusTab());
        tab.addTab("Therapeutics", createTherapeuticsTab ());

        if (!firstTime) {
            tab.addTab("Profile", profile);
        }

        tab.addKeyListener(new KeyListener () {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                        crvp.next();
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                        crvp.previous();
                    }
                }

                public void keyReleased(KeyEvent e) {}
                public void keyTyped(KeyEvent e) {}
            });

        return tab;
    }
        
    private JTextField strucNameField;
    private JTextField strucURLField;
    private JTextArea strucCommentsArea;
    private MViewPane mview;
    private Grid strucGrid;
    private StereoOptionPane strucStereoPane;
    private JLabel strucStereoLabel;

    /**
     * Builds the Structure tab. It holds the name and URL fields, either the structure grid or the
     * single view depending on NCGC_CURATION, a stereocenter summary label, and one comments area.
     * getCuration attaches that comment to the Name, URL, CompoundDisplay and
     * CompoundStereoChemistry entries.
     */
    Component createStructureTab () {
        JPanel pane = new JPanel (new MigLayout
                                  ("", "[right]unrel[grow,fill]",
                                   "[]unrel[]unrel"
                                   +"[min:50,grow 80,top][]unrel"
                                   +"[min:50,grow 20,top]"));

        pane.add(new JLabel ("Name"), "gap 10");
        pane.add(strucNameField = new TripodTextField (30), "span, growx, wrap 10");
        strucNameField.setToolTipText
            ("Primary name associated with this compound (preferably INN/USAN)");
        // Keeps the dialog title in step with the name field as the user types; blank or
        // whitespace-only text restores the plain title.
        strucNameField.addCaretListener(new CaretListener () {
                public void caretUpdate (CaretEvent e) {
                    String text = strucNameField.getText().trim();
                    if (text.length() > 0)
                        setTitle ("Compound curation: "+text);
                    else
                        setTitle ("Compound curation");
                }
            });

        pane.add(new JLabel ("URL"));
        pane.add(strucURLField = new TripodTextField (), "span, growx, wrap 10");
        strucURLField.setToolTipText
            ("URL that serves as a definitive source "
             +"for this compound (e.g., INN)");

        pane.add(new JLabel ("Structure"));
        
        // Single editable structure view used when NCGC_CURATION is false; getCuration reads its
        // first molecule.
        mview = new MViewPane ();
        mview.setChiralitySupport(2);
        mview.setEditable(2);
        mview.addPropertyChangeListener(this);
        mview.setBorder(UIUtil.BORDER);

        // Cell editor for the structure grid. Its listener returns on every event, whatever the
        // property name.
        MolCellEditor mce = new MolCellEditor ();        
        mce.addPropertyChangeListener(new PropertyChangeListener () {
                public void propertyChange (PropertyChangeEvent e) {
                    String prop = e.getPropertyName();
                    if (!"action".equals(prop))
                        return;
                }
            });
        mce.getMView().setChiralitySupport(2);
        
        strucGrid = new Grid ();
        strucGrid.setCellSize(150);
        strucGrid.setUseDefaultBackground(false);
        strucGrid.setCellEditor(mce);
        MolCellRenderer mcr = new MolCellRenderer ();
        mcr.setStereoCentersVisible(true);
        mcr.setEZVisible(true);
        strucGrid.setCellRenderer(mcr);
        // Labels each grid cell with its molecule's name and shows no badge.
        strucGrid.setCellAnnotator(new GridCellAnnotator () {
                public String getGridCellAnnotation (Grid g, Object v, int c) {
                    Molecule m = (Molecule)v;
                    if (m != null)
                        return m.getName();
                    return null;
                }
                
                public String getGridCellBadgeAnnotation (Grid g, Object v, int c)  {
                    return null;
                }
            });
        
        // Cell-size slider from 100 to 500, starting at the grid's current size, which was set to
        // 150 just above.
        final JSlider slider = new JSlider (100, 500, strucGrid.getCellSize());
        slider.addChangeListener(new ChangeListener () {
                public void stateChanged (ChangeEvent e) {
                    strucGrid.setCellSize(slider.getValue());
                }
            });

        JLabel tips = new JLabel
            ("<html><body style=\"font: 10px "
             +"'Lucida Grande',Verdana, Helvetica, Arial, "
             +"Geneva, sans-serif; "
             +"color: #333;\"><font size=\"-2\"><i>Double-click to edit "
             +"structure</i></font>");
                
        strucStereoLabel = new JLabel ();
        strucStereoLabel.setHorizontalAlignment(SwingConstants.TRAILING);

        JPanel box = new JPanel (new BorderLayout (2, 0));
        // Only one of the grid or the view goes on the tab, with the slider or the editing tip
        // placed beside the stereo label to match.
        if (NCGC_CURATION) {
            pane.add(UIUtil.iTunesScrollPane(strucGrid, false, true), "grow,wrap");
            box.add(slider, BorderLayout.WEST);
        }
        else {
            pane.add(mview, "grow,wrap");
            box.add(tips, BorderLayout.WEST);
        }
        box.add(strucStereoLabel);

        pane.add(box, "skip,wrap");        

        strucStereoPane = new StereoOptionPane ();
        pane.add(new JLabel ("Comments"));
        strucCommentsArea = new JTextArea ();
        strucCommentsArea.setLineWrap(true);
        strucCommentsArea.setWrapStyleWord(true);
        strucCommentsArea.setToolTipText
            ("Please provide additional comments that might be relevant");
        pane.add(UIUtil.iTunesScrollPane(strucCommentsArea, false, true), "grow");
        
        return pane;
    }

    /**
     * Queued curations, at most one per compound. setCompound and the Submit branch of
     * actionPerformed add to it, Reset removes the current compound's entry, and SubmitCuration
     * removes the entries it sent. A later curation for the same compound replaces the earlier
     * one.
     */
    private Map<Compound, Curation> curations = new HashMap<Compound, Curation>();

    private JTextField clientIdField;
    private JTextField profNameField;
    private JTextField profEmailField;
    private JTextField profUrlField;
    private JTextArea profAfflArea;
    /**
     * Builds the curator profile and proxy form. Each editable field carries its preference key as
     * the "pref" client property, which fillField and fillPref use to load and save it.
     */
    Component createProfileTab () {
        JPanel pane = new JPanel (new MigLayout
                                  ("wrap", 
                                   "[right]10[grow,fill]",
                                   "[]unrel[]unrel[]unrel[]unrel[]unrel[][]"));

        pane.add(new JLabel ("ID"));
        pane.add(clientIdField = new TripodTextField (30), "span, growx");
        clientIdField.setEditable(false);
        // Read-only client id: the same context id that getCuration writes into the curation
        // session.
        clientIdField.setText(TripodContext.getContextId());

        pane.add(new JLabel ("Name"));
        pane.add(profNameField = new TripodTextField (), "span, growx");
        profNameField.putClientProperty("pref", "curator-name");
        profNameField.addCaretListener(this);

        pane.add(new JLabel ("Email"));
        pane.add(profEmailField = new TripodTextField (), "span, growx");
        profEmailField.putClientProperty("pref", "curator-email");

        pane.add(new JLabel ("URL"));
        pane.add(profUrlField = new TripodTextField (), "span, growx");
        profUrlField.putClientProperty("pref", "curator-url");
        
        pane.add(new JLabel ("Affiliation"));
        profAfflArea = new JTextArea ();
        profAfflArea.setRows(5);
        profAfflArea.setLineWrap(true);
        profAfflArea.setWrapStyleWord(true);
        pane.add(UIUtil.iTunesScrollPane(profAfflArea, false, true), "span, growx");
        profAfflArea.putClientProperty("pref", "curator-affiliation");

        pane.add(new JLabel ("Proxy settings"), "split, span");
        pane.add(new JSeparator (), "growx, wrap");

        proxyHost = new TripodTextField ();
        proxyHost.putClientProperty("pref", "proxy-host");
        proxyHost.setToolTipText
            ("Proxy host name; please consult your local IT guru if you don't know.");
        
        proxyPort = new TripodTextField (5);
        proxyPort.putClientProperty("pref", "proxy-port");
        proxyPort.setToolTipText
            ("Proxy port number");
        
        Box box = Box.createHorizontalBox();
        box.add(proxyHost);
                
        JPanel pp = new JPanel (new BorderLayout (10, 0));
        pp.add(box);
        
        box = Box.createHorizontalBox();
        box.add(new JLabel ("Port"));
        box.add(Box.createHorizontalStrut(3));
        box.add(proxyPort);
        pp.add(box, BorderLayout.EAST);
        
        pane.add(new JLabel ("Host"));
        pane.add(pp, "span, growx");

        // Loads saved values. This must follow the pref properties set above, since fillField
        // throws for a component without one.
        fillField (profNameField);
        fillField (profEmailField);
        fillField (profUrlField);
        fillField (profAfflArea);
        fillField (proxyHost);
        fillField (proxyPort);

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        top.add(pane);

        // The flag is cleared in preferences as soon as it is read as true, so the introductory
        // note appears only on the first dialog built for this user.
        firstTime = getPrefs().getBoolean("curation-firsttime", true);
        if (firstTime) {
            JEditorPane desc = new JEditorPane ();
            desc.setPreferredSize(new Dimension (500, 60));
            desc.setOpaque(false);
            desc.setContentType("text/html");
            desc.setEditable(false);
            desc.setText("<html><body style=\"font: 10px "
                         +"'Lucida Grande',Verdana, Helvetica, Arial, "
                         +"Geneva, sans-serif; "
                         +"color: #333;\">"
                         +"<b>Though not required, please take a couple of "
                         +"seconds to setup your profile.  Your contribution "
                         +"is important and we want to properly acknowledge "
                         +"your participation.</b>");
            top.add(desc, BorderLayout.NORTH);
            getPrefs().putBoolean("curation-firsttime", false);
        }
        
        return top;
    }

    /**
     * Loads one field from preferences and throws if the component has no pref key. For name,
     * email, proxy host and proxy port, the local preference value is passed to TripodPrefs and
     * its answer is shown. URL and affiliation come from the local preference alone.
     */
    void fillField (JTextComponent tc) {
        Preferences pref = getPrefs();

        String name = (String)tc.getClientProperty("pref");
        if (name == null)
            throw new IllegalArgumentException
                ("Text component contains no pref property!");
        
        String value = null;
        TripodPrefs tprefs = TripodPrefs.getInstance();
        if (name.equals("curator-name")) {
            value = tprefs.getName(pref.get(name, null));
        }
        else if (name.equals("curator-email")) {
            value = tprefs.getEmail(pref.get(name, null));
        }
        else if (name.equals("proxy-host")) {
            value = tprefs.getProxyHost(pref.get(name, null));
        }
        else if (name.equals("proxy-port")) {
            // The local port preference reads 0 when unset. A resulting port of 0 leaves value
            // null, so the field shows blank rather than 0.
            int port = tprefs.getProxyPort(pref.getInt(name, 0));
            if (port != 0)
                value = String.valueOf(port);
        }
        else {
            value = pref.get(name, null);
        }
        
        tc.setText(value);
    }

    /**
     * Empty text is not written to the local preferences, so the old local value stays, but
     * TripodPrefs still receives the empty value. An empty port becomes 0. A non-numeric port
     * is not passed to TripodPrefs, and a message is shown instead.
     */
    void fillPref (JTextComponent tc) {
        String name = (String)tc.getClientProperty("pref");
        if (name == null)
            throw new IllegalArgumentException
                ("Text component contains no pref property!");

        String value = tc.getText();        
        if (value != null && value.length() > 0) {
            getPrefs().put(name, value);
        }

        // Only the four keys that TripodPrefs handles are forwarded; URL and affiliation go to
        // local preferences only.
        TripodPrefs tprefs = TripodPrefs.getInstance();
        if (name.equals("curator-name")) {
            tprefs.setName(value);
        }
        else if (name.equals("curator-email")) {
            tprefs.setEmail(value);
        }
        else if (name.equals("proxy-host")) {
            tprefs.setProxyHost(value);
        }
        else if (name.equals("proxy-port")) {
            if (value.length() > 0) {
                try {
                    tprefs.setProxyPort(Integer.parseInt(value));
                }
                catch (NumberFormatException ex) {
                    statusField.setText(value+": ** not a valid proxy port **");
                }
            }
            else
                tprefs.setProxyPort(0);
        }
    }

    /**
     * Resets every tab to empty and drops the current compound, so a following setCompound will
     * not treat the emptied form as a curation of the old record. Called by setCompound before
     * loading a record and by the worker after a successful submit.
     */
    public void clear () {
        setTitle ("Compound curation");
        
        compound = null;
        statusField.setText(null);
        
        mview.setM(0, (Molecule)null);
        strucGrid.clear();
        strucNameField.setText(null);
        strucURLField.setText(null);
        strucCommentsArea.setText(null);
        strucStereoLabel.setText(null);

        ((DefaultListModel)synonymList.getModel()).clear();
        ((DefaultListModel)casList.getModel()).clear();
        synonymField.setText(null);
        synonymCommentsArea.setText(null);

        clearStatus ();

        indicationArea.setText(null);
        indicationField.setText(null);

        moaArea.setText(null);
        moaField.setText(null);
    }

    /**
     * Unchecks every status checkbox and clears the status comments. Because the checkboxes are
     * static, this affects every dialog instance.
     */
    void clearStatus () {
        for (AbstractButton ab : US_Xref_List)
            ab.setSelected(false);
        for (AbstractButton ab : World_Xref_List)
            ab.setSelected(false);
        for (AbstractButton ab : Other_Xref_List)
            ab.setSelected(false);

        statusCommentsArea.setText(null);
    }

    /**
     * Linear search by exact label. Returns null when no checkbox in the list has that label,
     * which setCompound uses to move on to the next list.
     */
    AbstractButton getStatusComponent (String name, List<AbstractButton> list) {
        for (AbstractButton ab : list)
            if (ab.getText().equals(name))
                return ab;
        return null;
    }

    AbstractButton getUSStatusComponent (String name) {
        return getStatusComponent (name, US_Xref_List);
    }
    
    AbstractButton getWorldStatusComponent (String name) {
        return getStatusComponent (name, World_Xref_List);
    }

    AbstractButton getOtherStatusComponent (String name) {
        return getStatusComponent (name, Other_Xref_List);
    }

    /**
     * Writes a submitted curation's new values into the compound, entry by entry, choosing the
     * action by entry name. Scalar entries are set directly, list entries replace the old values,
     * and XRef replaces only the status XRefs. Afterwards it records the curation id on the
     * compound and adds the community curation XRef when one exists. Entry names not listed here
     * are skipped.
     */
    void applyCuration (Compound c, Curation curation) {
        for (Curation.Entry e : curation.getEntries()) {
            Object value = e.getNewValue();
            String name = e.getName();
            
            if (name.equals("Name")
                || name.equals("URL")
                || name.equals("CompoundIndication")
                || name.equals("CompoundMOA")
                || name.equals("CompoundStereoChemistry")) {
                c.set(name, value);
            }
            else if (name.equals("CompoundDisplay")) {
                c.setExtObj(null);
                c.set(name, new String[]{(String)value});
                
                EntityUtils.instrument(c);
            }
            else if (name.equals("CompoundCAS")) {
                Object[] cas = (Object[])value;
                c.remove("CompoundCAS");
                for (Object obj : cas)
                    c.add("CompoundCAS", obj);
            }
            else if (name.equals("Synonyms")) {
                Object[] syns = (Object[])value;
                c.remove("Synonyms");
                for (Object s : syns)
                    c.addSynonym((String)s);
            }
            else if (name.equals("XRef")) {
                // Every XRef whose name is not a status checkbox label is kept and re-added, then
                // the new status ids are added, so status XRefs are replaced as a whole. For
                // example, a compound with USAN and an unrelated link, curated to INN only, ends
                // with the unrelated link and INN.
                List<String> keep = new ArrayList<String>();
                for (XRef x : content.getXRefs(c)) {
                    String xid = x.getId();
                    if (!Xref_Selection.containsKey(x.getName()))
                        keep.add(xid);
                }
                
                c.remove("XRef");
                c.addXRef(keep.toArray(new String[0]));
                for (Object v : (Object[])value)
                    c.addXRef((String) v);
            }
        }
        
        c.addCuration(curation.getId());
        if (curationXRef != null) {
            c.addXRef(curationXRef.getId());
        }
    }

    /**
     * Compares every tab with the current compound and builds a DefaultCuration with one entry per
     * changed field. A non-empty comment on a section forces an entry even when the value is
     * unchanged. Returns null when no compound is loaded or nothing changed, which setCompound and
     * the Submit action use to decide whether to queue anything.
     */
    public Curation getCuration () {
        if (compound == null) return null;

        DefaultCuration curation = new DefaultCuration ();

        Curation.Curator curator = curation.getCurator();

        // Curator details are read from the profile tab on each call, so profile edits apply to
        // curations built afterwards; a blank name becomes Anonymous Hero.
        String name = profNameField.getText().trim();
        if (name.length() == 0)
            name = "Anonymous Hero";
        curator.setName(name);
        curator.setAffiliation(profAfflArea.getText());
        curator.setEmail(profEmailField.getText());
        curator.setURL(profUrlField.getText());
        
        // Client version and database version come from system properties and read Unknown when
        // unset.
        Curation.Session session = curation.getSession();
        session.setClientId(TripodContext.getContextId());
        String version = System.getProperty("tripod-version", "Unknown");
        session.setClientVersion(version);
        version = System.getProperty("tripod-db-version", "Unknown");
        session.setClientDbVersion(version);

        Molecule mol;
        Curation.Entry e;
        String comments, value;

        value = strucNameField.getText();
        comments = strucCommentsArea.getText().trim();

        // checkField returns false only for a non-empty value that is not the compound's one and
        // only value for the field, so clearing the name alone adds no entry. With name X on
        // record, typing Y gives an entry with old value X and new value Y.
        if (!checkField ("Name", value) || comments.length() > 0) {
            e = curation.addCuration("Name");
            e.setOldValue(compound.getName());
            e.setNewValue(value);
            e.setComments(comments);
        }

        value = strucURLField.getText();
        if (!checkField ("URL", value) || comments.length() > 0) {
            e = curation.addCuration("URL");
            e.setOldValue((String)compound.get("URL"));
            e.setNewValue(value);
            e.setComments(comments);
        }

        // Any failure while applying rotations is ignored; the structure is read either way.
        try {
            mview.applyRotationMatrices();
        }
        catch (Exception ex) {
        }

        // In grid mode the selected cell is used, falling back to the first cell, which
        // setCompound filled with the compound's own structure.
        if (NCGC_CURATION) {
            mol = (Molecule)strucGrid.getSelectedValue();
            if (mol == null)
                mol = (Molecule)strucGrid.getValueAt(0);
        }
        else
            mol = mview.getM(0);

        // The stored molecule is cloned and stripped of properties, just as setCompound did before
        // showing it, so both SDF texts are written without properties. A structure that fails
        // checkStructure but writes the same SDF, and has no comment, still adds no entry.
        if (!checkStructure (mol) || comments.length() > 0) {
            Molecule m = (Molecule)compound.getExtObj();
            if (m == null)
                m = new Molecule ();
            else {
                m = m.cloneMolecule();
                m.clearProperties();
            }
            
            String oldval = m.toFormat("sdf");
            String newval = mol.toFormat("sdf");
            if (!oldval.equals(newval) || comments.length() > 0) {
                e = curation.addCuration("CompoundDisplay");
                e.setOldValue(oldval);
                e.setNewValue(newval);
                e.setComments(comments);
            }
        }

        // A null selection adds no stereo entry; otherwise an entry is added whenever the selected
        // status differs from the stored one.
        Object newStatus = strucStereoPane.getSelectedValue();
        Object oldStatus = compound.get("CompoundStereoChemistry");
        if (newStatus != null && !newStatus.equals(oldStatus)) {
            e = curation.addCuration("CompoundStereoChemistry");
            e.setOldValue(oldStatus);
            e.setNewValue(newStatus);
            e.setComments(comments);
        }
        
        // The new value is the checked synonyms in list order. With equal counts and no comment,
        // an entry is added only if some position differs. For example, record [A, B] against
        // checked [B, A] is a change, and unchecking B alters the count and always adds an entry,
        // as does any comment.
        DefaultListModel model = (DefaultListModel)synonymList.getModel();
        String[] values = compound.getSynonyms();
        comments = synonymCommentsArea.getText().trim();
        Object[] newValues = synonymList.getCheckBoxListSelectedValues();
        
        if (values.length == newValues.length && comments.length() <= 0) {
            boolean changed = false;
            for (int i = 0; i < values.length && !changed; ++i) {
                if (!values[i].equals(newValues[i]))
                    changed = true;
            }

            if (changed) {
                e = curation.addCuration("Synonyms");
                e.setOldValue(values);
                e.setNewValue(newValues);
            }
        }
        else {
            e = curation.addCuration("Synonyms");
            e.setOldValue(values);
            e.setNewValue(newValues);
            e.setComments(comments);
        }

        // CAS numbers follow the same rule and read the same synonym comments area, so a comment
        // typed on the Synonyms tab also forces a CAS entry.
        model = (DefaultListModel)casList.getModel();
        values = compound.get("CompoundCAS", new String[0]);
        comments = synonymCommentsArea.getText().trim();
        newValues = casList.getCheckBoxListSelectedValues();
        
        if (values.length == newValues.length && comments.length() <= 0) {
            boolean changed = false;
            for (int i = 0; i < values.length && !changed; ++i) {
                if (!values[i].equals(newValues[i]))
                    changed = true;
            }

            if (changed) {
                e = curation.addCuration("CompoundCAS");
                e.setOldValue(values);
                e.setNewValue(newValues);
            }
        }
        else {
            e = curation.addCuration("CompoundCAS");
            e.setOldValue(values);
            e.setNewValue(newValues);
            e.setComments(comments);
        }

        // status collects the checked labels and allXRefs collects every label; both start with
        // null values and are then filled, by name, with the matching XRef objects from the
        // content.
        Map<String, XRef> status = new HashMap<String, XRef>();
        Map<String, XRef> allXRefs = new HashMap<String,XRef>();
        
        for (AbstractButton ab : US_Xref_List) {
            if (ab.isSelected())
                status.put(ab.getText(), null);
            allXRefs.put(ab.getText(), null);
        }
        for (AbstractButton ab : World_Xref_List) {
            if (ab.isSelected())
                status.put(ab.getText(), null);
            allXRefs.put(ab.getText(), null);
        }
        for (AbstractButton ab : Other_Xref_List) {
            if (ab.isSelected())
                status.put(ab.getText(), null);
            allXRefs.put(ab.getText(), null);
        }

        // resolve the XRef objects behind the status names
        for (XRef xf : content.getAllXRefs()) {
            if (allXRefs.containsKey(xf.getName()))
                allXRefs.put(xf.getName(), xf);
            if (status.containsKey(xf.getName()))
                status.put(xf.getName(), xf);
        }

        // list gathers the ids of the compound's XRefs whose names are status labels, and changed
        // turns true when one of them is no longer checked. The sizes are compared too, which
        // catches new checks: record USAN only, with USAN and INN checked, gives 1 against 2.
        boolean changed = false;
        // status XRefs currently related to the current compound
        List<String> list = new ArrayList<String>();
        for (XRef xf : content.getXRefs(compound)) {            
            if (allXRefs.containsKey(xf.getName())) {
                list.add(xf.getId());
                if (!changed && !status.containsKey(xf.getName()))
                    changed = true;
            }
        }
        
        comments = statusCommentsArea.getText().trim();
        // The old value is captured first; list is then reused to hold the ids of the checked
        // XRefs resolved above, which become the new value.
        if (changed || list.size() != status.size() || comments.length() > 0) {
            e = curation.addCuration("XRef");
            e.setOldValue(list.toArray(new String[0]));
            list.clear();
            for (XRef xf : status.values()) {
                list.add(xf.getId());
            }
            
            e.setNewValue(list.toArray(new String[0]));
            e.setComments(comments);
        }
        
        // The old text is rebuilt exactly as setCompound filled the area, each non-empty value
        // followed by a newline, so untouched text compares equal. Values a, empty and b give the
        // text a\nb\n.
        value = indicationArea.getText();
        comments = indicationField.getText().trim();
        StringBuilder sb = new StringBuilder ();
        for (String t : compound.get("CompoundIndication",
                                               new String[0])) {
            if (t.length() > 0)
                sb.append(t+"\n");
        }
        if (!value.equals(sb.toString()) || comments.length() > 0) {
            e = curation.addCuration("CompoundIndication");
            e.setOldValue(sb.toString());
            e.setNewValue(value);
            e.setComments(comments);
        }

        // The same rebuild and comparison apply to the mechanism of action, with its source field
        // as the comment.
        value = moaArea.getText();
        comments = moaField.getText().trim();
        sb = new StringBuilder ();
        for (String t : compound.get("CompoundMOA",
                                               new String[0])) {
            if (t.length() > 0)
                sb.append(t+"\n");
        }
        if (!value.equals(sb.toString()) || comments.length() > 0) {
            e = curation.addCuration("CompoundMOA");
            e.setOldValue(sb.toString());
            e.setNewValue(value);
            e.setComments(comments);
        }
        
        Curation.Entry[] entries = curation.getEntries();        
        return entries.length > 0 ? curation: null;
    }

    /**
     * Returns true, meaning unchanged, when the value is null or empty, or when the compound has
     * exactly one value for the field and it equals value. Two names on record against one typed
     * name therefore counts as changed. Each call is logged with its result.
     */
    boolean checkField (String field, String value) {
        boolean has = true;
        if (value != null && value.length() > 0) {
            has = compound.cardinality(field) == 1
                && compound.contains(field, value);
        }

        logger.info("Checking field \""+field+"\" for value \""
                    +value+"\"..."+has);

        return has;
    }

    /**
     * Compares the edited structure with the compound's stored molecule; true means unchanged.
     */
    boolean checkStructure (Molecule mol) {
        Molecule ref = (Molecule)compound.getExtObj();
        return compareStructures (mol, ref);
    }

    /**
     * Tests in order of cost: presence, atom count through the coordinate arrays, per-atom
     * position, then hash keys of processed copies. Both null counts as equal, and exactly one
     * null as different. Any exception in the last stage makes the result false, so a structure
     * that cannot be processed counts as changed.
     */
    boolean compareStructures (Molecule mol, Molecule ref) {
        if (ref == null || mol == null) {
            if (mol != null || ref != null) {
                logger.info("## Mol missing");
                return false;
            }
            return true;
        }

        DPoint3[] pts1 = mol.getPoints();
        DPoint3[] pts2 = ref.getPoints();
        if (pts1.length != pts2.length) {
            logger.info("## Mol diff");
            return false;
        }

        // Atoms are paired by index, so the same molecule with renumbered atoms, or with an atom
        // moved more than 0.01, counts as different. A shift of 0.005 along one axis passes.
        for (int i = 0; i < pts1.length; ++i) {
            if (pts1[i].distance(pts2[i]) > 0.01) {
                logger.info("## Layout diff at atom "+(i+1));
                return false;
            }
        }

        // reset attachment points
        for (MolAtom a : mol.getAtomArray()) {
            a.setAttach(0);
        }

        // Each side is cloned before aromatize and dearomatize, so the caller's molecules keep
        // their bonds. Both pass through the same two steps, so they are compared in the same bond
        // form.
        try {
            mol = mol.cloneMolecule();
            mol.aromatize();
            mol.dearomatize();

            ref = ref.cloneMolecule();
            ref.aromatize();
            ref.dearomatize();

            // The key arrays are compared position by position over the length of the first. The
            // first mismatch is logged along with the canonical SMILES of both molecules, and the
            // test ends there.
            String[] hkeys1 = MolStandardizer.hashKeyArrayExt(mol);
            String[] hkeys2 = MolStandardizer.hashKeyArrayExt(ref);
            for (int i = 0; i < hkeys1.length; ++i) {
                boolean ok = hkeys1[i].equals(hkeys2[i]);
                if (!ok) {
                    logger.info("## HashKey "+i+" diff: "
                                +hkeys1[i]+" vs "+hkeys2[i]);
                    System.err.println(MolStandardizer
                                       .canonicalSMILES(mol)
                                       +"\t"+hkeys1[i]);
                    System.err.println(MolStandardizer
                                       .canonicalSMILES(ref)
                                       +"\t"+hkeys2[i]);
                    return false;
                }
            }

            return true;
        }
        catch (Exception ex) {
            logger.info("## Exception: "+ex.getMessage());
        }

        return false;
    }

    /**
     * Switches the form to compound c. If a different compound was showing, the form is first
     * turned into a curation with getCuration and queued for that compound, replacing any earlier
     * one, so edits survive moving between records. Passing the same compound skips that step,
     * which is how Reset discards edits. The form is then cleared, filled from c, and overlaid
     * with c's queued curation if there is one.
     */
    public void setCompound (Compound c) {
        if (compound != null && compound != c) {
            Curation curation = getCuration ();
            if (curation != null) {
                logger.info("New curation added");
                for (Curation.Entry e : curation.getEntries()) {
                    System.err.println("+ "+e.getName()
                                       +" old="+e.getOldValue()
                                       +" new="+e.getNewValue());
                }
                curations.put(compound, curation);

                mesg.setText("<html><body style=\"font: 10px "
                        + "'Lucida Grande',Verdana, Helvetica, Arial, "
                        + "Geneva, sans-serif; "
                        + "color: #333;\">Pending curations "+curations.size());
            }
        }

        // clear also sets compound to null; with c null the dialog stays empty.
        clear ();
        if (c == null) return;

        if (c.getName() != null) {
            setTitle ("Compound curation: " + c.getName());
        }
        strucNameField.setText(c.getName());

        // Only the first URL is shown.
        String[] urls = c.get("URL", new String[0]);
        if (urls != null && urls.length > 0)
            strucURLField.setText(urls[0]);
        
        // A compound without a stored molecule gets an empty one, so the view or grid always
        // receives a molecule.
        Molecule mol = (Molecule)c.getExtObj();
        if (mol == null) {
            mol = new Molecule ();
        }
        else {
            Molecule m = mol.cloneMolecule();
            // never copy properties from original structure
            m.clearProperties();

            // Counts atoms with non-zero chirality as stereocenters. Those whose chirality is
            // neither 128 nor 256 are selected in the copy to highlight them, and the others are
            // counted as defined. Three stereocenters with one defined give the red label "1
            // stereocenter defined (out of 3 possible)"; the red is dropped only when all are
            // defined.
            int stereocenters = 0;
            int def = 0;
            for (int i = 0; i < m.getAtomCount(); ++i) {
                int chiral = m.getChirality(i);
                // atom is a stereocenter
                if (chiral != 0) {
                    if (chiral != 128 && chiral != 256) {
                        // highlight stereocenters
                        m.getAtom(i).setSelected(true);
                    }
                    else {
                        ++def;
                    }
                    ++stereocenters;
                }
            }

            if (stereocenters > 0) {
                strucStereoLabel.setText
                    ("<html><body style=\"font: 10px "
                     +"'Lucida Grande',Verdana, Helvetica, Arial, "
                     +"Geneva, sans-serif; "
                     +"color: #333;\"><font size=\"-2\""                      
                     +(def < stereocenters ? " color=\"red\"":"")
                     +">"+def+" stereocenter"+(def!=1?"s":"")
                     +" defined (out of "+stereocenters+" possible)");
            }
            else {
                strucStereoLabel.setText(null);
            }
            mol = m;
        }

        // In grid mode the compound's own structure is the first cell, followed by each
        // CompoundTwilight string that parses; unparseable strings are logged and skipped.
        if (NCGC_CURATION) {
            strucGrid.addValue(mol);
            String[] alter = c.get("CompoundTwilight", new String[0]);
            if (alter.length > 0) {
                MolHandler mh = new MolHandler ();
                for (String s : alter) {
                    try {
                        mh.setMolecule(s);
                        Molecule m = mh.getMolecule();
                        String text = strucNameField.getText();
                        // If the name field is still empty, a name is taken from the parsed
                        // molecule: its first whitespace-separated token or, when the name is a
                        // single token with a bracket after its first character, the part before
                        // the bracket. So abc[x] gives abc, and foo bar gives foo.
                        if (text.length() == 0) {
                            String[] toks = m.getName().split("[\\s]");
                            if (toks.length == 1) {
                                int pos = toks[0].indexOf('[');
                                if (pos > 0)
                                    text = m.getName().substring(0, pos).trim();
                                else
                                    text = toks[0];
                            }
                            else {
                                text = toks[0];
                            }
                            strucNameField.setText(text);
                        }
                        strucGrid.addValue(m);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE,
                                   "Can't parse molecule "+s, ex);
                    }
                }
            }
        }
        else {
            mview.setM(0, mol);
        }
        
        // Without a stored status the radio group is cleared, which getCuration reads as no
        // change.
        Object status = c.get("CompoundStereoChemistry");
        if (status != null)
            strucStereoPane.setSelectedValue(status);
        else
            strucStereoPane.clearSelection();
        
        for (String syn : c.getSynonyms()) {
            ((DefaultListModel)synonymList.getModel()).addElement(syn);
        }
        synonymList.selectAll();

        for (String cas : c.get("CompoundCAS", new String[0])) {
            ((DefaultListModel)casList.getModel()).addElement(cas);
        }
        casList.selectAll();

        // For each XRef, checks the status box whose label equals its name, searching the US list,
        // then World, then Other; XRefs with other names are ignored.
        if (content != null) {
            XRef[] xrefs = content.getXRefs(c);
            for (XRef x : xrefs) {
                AbstractButton ab = getUSStatusComponent(x.getName());
                if (ab != null)
                    ab.setSelected(true);
                else if ((ab = getWorldStatusComponent(x.getName())) != null) {
                    ab.setSelected(true);
                }
                else if ((ab = getOtherStatusComponent(x.getName()))!=null) {
                    ab.setSelected(true);
                }
            }
        }

        // Each non-empty indication becomes one line, and getCuration rebuilds the same text to
        // detect edits. The caret moves to the start so the top of the text is visible.
        StringBuilder sb = new StringBuilder ();
        for (String t : c.get("CompoundIndication", new String[0])) {
            if (t.length() > 0)
                sb.append(t+"\n");
        }
        indicationArea.setText(sb.toString());
        indicationArea.setCaretPosition(0);
        sb = new StringBuilder ();
        for (String t : c.get("CompoundMOA", new String[0])) {
            if (t.length() > 0)
                sb.append(t+"\n");
        }
        moaArea.setText(sb.toString());
        moaArea.setCaretPosition(0);

        // A queued curation is replayed over the freshly loaded values, so the user sees the
        // pending edits and can continue them.
        Curation curation = curations.get(c);
        if (curation != null) {
            setCuration (curation);
            mesg.setIcon(PENDING_CURATION_ICON);
        }
        else {
            mesg.setIcon(null);
        }
        mesg.repaint();
        // compound is assigned only after the form is fully loaded, so getCuration never reads a
        // half-filled form against c.
        compound = c;
    }

    /**
     * Copies a queued curation's new values and comments back into the form, undoing getCuration
     * entry by entry. The Name, URL, CompoundDisplay and stereo entries share one comments area,
     * so the comment shown is that of the last such entry; synonyms and CAS likewise share one
     * area.
     */
    void setCuration (Curation curation) {
        for (Curation.Entry e : curation.getEntries()) {
            String name = e.getName();
            Object value = e.getNewValue();
            String comments = e.getComments();
            
            if (name.equals("Name")) {
                strucNameField.setText((String)value);
                strucCommentsArea.setText(comments);
            }
            else if (name.equals("URL")) {
                strucURLField.setText((String)value);
                strucCommentsArea.setText(comments);
            }
            else if (name.equals("CompoundDisplay")) {
                strucCommentsArea.setText(comments);
                if (NCGC_CURATION) {
                    try {
                        // The entry's old SDF and each grid cell are compared through their
                        // smiles:q text. The first matching cell receives the new molecule through
                        // clonecopy and is selected.
                        String oldValue = (String)e.getOldValue();
                        MolHandler mh = new MolHandler
                            (oldValue);
                        String oldmol = mh.getMolecule().toFormat("smiles:q");
                        mh.setMolecule((String)value);
                        Molecule newmol = mh.getMolecule();
                        
                        for (int i = 0; i < strucGrid.getCellCount(); ++i) {
                            Molecule ref = (Molecule)strucGrid.getValueAt(i);
                            String refmol = ref.toFormat("smiles:q");
                            if (oldmol.equals(refmol)) {
                                newmol.clonecopy(ref);
                                strucGrid.setCellSelected(i, true);
                                break;
                            }
                        }
                        
                        // If no cell matched, so none is selected, the new structure is appended
                        // as a new cell and selected; getCuration then reads it as the chosen
                        // structure.
                        Object obj = strucGrid.getSelectedValue();
                        if (obj == null) {
                            int i = strucGrid.getCellCount();
                            strucGrid.addValue(newmol);
                            strucGrid.setCellSelected(i, true);
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't parse molecule", ex);
                    }
                }
                else {
                    mview.setM(0, (String)value);
                }
            }
            else if (name.equals("CompoundStereoChemistry")) {
                strucStereoPane.setSelectedValue(value);
                strucCommentsArea.setText(comments);
            }
            else if (name.equals("Synonyms")) {
                DefaultListModel model = (DefaultListModel)synonymList.getModel();
                model.clear();
                for (Object syn : (Object[])value)
                    model.addElement(syn);
                synonymList.selectAll();
                synonymCommentsArea.setText(comments);
            }
            else if (name.equals("CompoundCAS")) {
                DefaultListModel model = (DefaultListModel)casList.getModel();                
                model.clear();
                for (Object syn : (Object[])value)
                    model.addElement(syn);
                casList.selectAll();
                synonymCommentsArea.setText(comments);                
            }
            else if (name.equals("XRef")) {
                // Stored ids are mapped back to XRef names through the content's XRef list, and
                // each checkbox is set by whether its label is among those names; ids unknown to
                // the content check nothing.
                List xids = Arrays.asList((Object[])value);
                Set<String> xrefs = new HashSet<String>();
                for (XRef x : content.getAllXRefs()) {
                    if (xids.indexOf(x.getId()) >= 0)
                        xrefs.add(x.getName());
                }
                
                for (AbstractButton ab : US_Xref_List)
                    ab.setSelected(xrefs.contains(ab.getText()));
                for (AbstractButton ab : World_Xref_List)
                    ab.setSelected(xrefs.contains(ab.getText()));
                for (AbstractButton ab : Other_Xref_List)
                    ab.setSelected(xrefs.contains(ab.getText()));
                
                statusCommentsArea.setText(comments);
            }
            else if (name.equals("CompoundIndication")) {
                indicationArea.setText((String)value);
                indicationField.setText(comments);
            }
            else if (name.equals("CompoundMOA")) {
                moaArea.setText((String)value);
                moaField.setText(comments);
            }
        }
    }

    /**
     * Every button first saves the profile and proxy fields to preferences and TripodPrefs, Close
     * included. Close only hides the dialog, and queued curations remain. Reset drops the current
     * compound's queued curation and reloads the record. Submit queues the current form if it has
     * changes, then starts a worker for the whole queue.
     */
    public void actionPerformed (ActionEvent e) {
        fillPref (profNameField);
        fillPref (profEmailField);
        fillPref (profAfflArea);
        fillPref (profUrlField);
        fillPref (proxyHost);
        fillPref (proxyPort);
        
        String cmd = ((AbstractButton)e.getSource()).getActionCommand();
        
        if (cmd.equalsIgnoreCase("close")) {
            setVisible (false);
        }
        else if (cmd.equalsIgnoreCase("reset")) {
            // setCompound with the same compound skips stashing, so the form's edits are discarded
            // and the record is shown as stored.
            curations.remove(compound);
            setCompound (compound);
        }
        else {
            // The worker sends the curations of all queued compounds, not only the current one.
            // With nothing changed in the form and nothing queued, no worker starts.
            Curation curation = getCuration ();
            if (curation == null && curations.isEmpty()) {
                statusField.setText("No pending curations!");
            }
            else {
                if (curation != null) {
                    curations.put(compound, curation);
                    mesg.setText("<html><body style=\"font: 10px "
                            + "'Lucida Grande',Verdana, Helvetica, Arial, "
                            + "Geneva, sans-serif; "
                            + "color: #333;\">Pending curations "+curations.size());
                }
                new SubmitCuration (curations).execute();
            }
        }
    }

    /**
     * Validates text as a CAS registry number: three hyphen-separated parts, the last being the
     * check digit. Returns null when valid, otherwise a message for the status field. 7732-18-5
     * passes, 7732-18-4 returns "expecting checksum 5 but got 4", and 12-34 fails the format test.
     * String.split drops trailing empty parts, so 1-2- also counts as two parts.
     */
    static String checkCAS (String text) {
        String[] toks = text.split("-");
        if (toks.length != 3)
            return text+": ** not a valid CAS formatted string **";

        // Digits are weighted 1, 2, 3 and so on from the right, starting with the second part and
        // continuing into the first. For 7732-18-5 the sum is 8x1 + 1x2 + 2x3 + 3x4 + 7x5 + 7x6 =
        // 105, and 105 mod 10 is 5.
        int i = 1, cksum = 0;
        for (int j = toks[1].length(); --j >= 0; ) {
            int n = (int)toks[1].charAt(j)-'0';
            cksum += i * n;
            ++i;
        }

        for (int k = toks[0].length(); --k >= 0; ) {
            int n = (int)toks[0].charAt(k) - '0'; 
            cksum += i * n;
            ++i;
        }
        cksum %= 10;

        // The check part is compared as an integer, and a non-numeric third part is rejected as
        // not CAS formatted.
        int x;
        try {
            x = Integer.parseInt(toks[2]);
        }
        catch (NumberFormatException ex) {
            return text+": ** not a valid CAS formatted string **";
        }
        if (cksum != x) { // error!
            return text+": ** expecting checksum "+cksum
                +" but got "+x+" **";
        }

        return null;
    }

    private JTextArea indicationArea;
    private JTextField indicationField;
    
    private JTextArea moaArea;
    private JTextField moaField;

    /**
     * Builds the Therapeutics tab. Indication and mechanism of action each get a free-text area,
     * one value per line, and a source field. getCuration sends the source as the entry's
     * comments, so filling in a source alone forces an entry.
     */
    Component createTherapeuticsTab () {
        JPanel pane = new JPanel (new MigLayout ("wrap", "[right]unrel[grow,fill]",
                                                 "[][][grow 50,fill]unrel[][][grow 50,fill]"));

        pane.add(new JLabel ("<html><b>Indication</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator(), "gapleft rel,growx");
        pane.add(new JLabel ("Source"));
        pane.add(indicationField = new TripodTextField ());
        indicationField.setToolTipText
            ("Please provide the source for your annotation (e.g., URL, reference, etc.)");

        indicationArea = new JTextArea ();
        indicationArea.setLineWrap(true);
        indicationArea.setWrapStyleWord(true);
        pane.add(UIUtil.iTunesScrollPane(indicationArea, false, true), "skip");

        pane.add(new JLabel ("<html><b>Mechanism of Action</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator(), "gapleft rel,growx");
        pane.add(new JLabel ("Source"));
        pane.add(moaField = new TripodTextField ());
        moaField.setToolTipText
            ("Please provide the source for your annotation (e.g., URL, reference, etc.)");

        moaArea = new JTextArea ();
        moaArea.setLineWrap(true);
        moaArea.setWrapStyleWord(true);
        moaArea.setToolTipText("");
        pane.add(UIUtil.iTunesScrollPane(moaArea, false, true), "skip");

        return pane;
    }
    
    private CheckBoxList synonymList;
    private CheckBoxList casList;
    private JTextField synonymField;
    private JTextArea synonymCommentsArea;
    private JTabbedPane synonymTab;

    /**
     * Builds the Synonyms tab: two checkbox lists in bottom tabs, Name for synonyms and CAS for
     * CAS numbers, with move, delete and add buttons and one comments area for both. Each button
     * picks its list from the selected tab's title, so the titles Name and CAS are part of the
     * logic. getCuration reads only the checked values, in list order.
     */
    Component createSynonymTab () {
        final JButton upBtn = createButton ("Icon.arrow_up");
        final JButton downBtn = createButton ("Icon.arrow_down");
        final JButton delBtn = createButton ("Icon.cross");
        final JButton addBtn = createButton ("Icon.plus");
        upBtn.setEnabled(false);
        downBtn.setEnabled(false);
        delBtn.setEnabled(false);
        addBtn.setEnabled(false);

        // Shared by both lists. Up is enabled unless the single selection is first, down unless it
        // is last, and delete for any selection. A single selection also copies its text into the
        // input field.
        ListSelectionListener listener = new ListSelectionListener () {
            public void valueChanged (ListSelectionEvent e) {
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
                    upBtn.setEnabled(index == 0 ? false:true);
                    downBtn.setEnabled
                        (index + 1 < list.getModel().getSize()
                         ? true:false);
                    delBtn.setEnabled(true);

                    synonymField.setText(list.getSelectedValue().toString());
                }
                else {
                    upBtn.setEnabled(false);
                    downBtn.setEnabled(false);
                    delBtn.setEnabled(true);
                }
            }
        };


        JPanel pane = new JPanel (new MigLayout
                                  ("", 
                                   "[grow,fill]",
                                   "[min:50,grow 85,fill][]unrel[]unrel"
                                   +"[][grow 10,fill]"));

        synonymList = new CheckBoxList (new DefaultListModel ());
        synonymList.setCheckBoxEnabled(true);
        synonymList.addListSelectionListener(listener);

        casList = new CheckBoxList (new DefaultListModel ());
        casList.setCheckBoxEnabled(true);
        casList.addListSelectionListener(listener);
        
        final JideTabbedPane tab = new JideTabbedPane ();
        tab.setTabShape(JideTabbedPane.SHAPE_BOX);
        tab.setTabPlacement(JideTabbedPane.BOTTOM);
        tab.addTab("Name", UIUtil.iTunesScrollPane(synonymList, false, true));
        tab.addTab("CAS", UIUtil.iTunesScrollPane(casList, false, true));        
        synonymTab = tab;
        
        // Moves the highlighted item one place up, then selects and checks it again, so moving an
        // item also includes it. Order matters because getCuration compares positions.
        upBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // act on the list of the selected tab
                    CheckBoxList current =
                        "CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))
                        ? casList : synonymList;
                    int index = current.getSelectedIndex();
                    if (index < 0) return;
                    DefaultListModel model =
                        (DefaultListModel)current.getModel();
                    Object value = model.remove(index);
                    if (index > 0) {
                        model.add(index-1, value);

                        if ("Name".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                            synonymList.setSelectedValue(value, true);
                            synonymList.addCheckBoxListSelectedValue(value, true);
                        }
                        else if ("CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                            casList.setSelectedValue(value, true);
                            casList.addCheckBoxListSelectedValue(value, true);
                        }
                    }
                }
            });
        
        downBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // act on the list of the selected tab
                    CheckBoxList current =
                        "CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))
                        ? casList : synonymList;
                    int index = current.getSelectedIndex();
                    if (index < 0) return;
                    DefaultListModel model =
                        (DefaultListModel)current.getModel();
                    Object value = model.remove(index);
                    // After the removal the size has shrunk by one, so the item is re-inserted
                    // only when it was not last; in a list of three, the item at index 1 goes back
                    // in at index 2.
                    if (index < model.getSize()) {
                        model.add(index+1, value);
                        if ("Name".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                            synonymList.setSelectedValue(value, true);
                            synonymList.addCheckBoxListSelectedValue(value, true);
                        }
                        else if ("CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                            casList.setSelectedValue(value, true);
                            casList.addCheckBoxListSelectedValue(value, true);
                        }
                    }
                }
            });

        // Removes the highlighted items, not the checked ones, from the list on the current tab.
        delBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {                    
                    Object[] values = null;
                    DefaultListModel model = null;
                    if ("Name".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                        values = synonymList.getSelectedValues();
                        model = (DefaultListModel)synonymList.getModel();
                    }
                    else if ("CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                        values = casList.getSelectedValues();
                        model = (DefaultListModel)casList.getModel();
                    }
                    if (model != null) {
                        for (Object obj : values) {
                            model.removeElement(obj);
                        }
                    }
                }
            });

        pane.add(tab, "grow,wrap");

        JLabel tips = new JLabel ("<html><body style=\"font: 10px "
                                  +"'Lucida Grande',Verdana, Helvetica, Arial, "
                                  +"Geneva, sans-serif; "
                                  +"color: #333;\"><font size=\"-2\"><i>Check all that apply</i></font>");
        pane.add(tips, "wrap");

        Box box = Box.createHorizontalBox();
        box.add(upBtn);
        upBtn.setToolTipText("Move selected synonym up the list");
        box.add(Box.createHorizontalStrut(2));
        box.add(downBtn);
        downBtn.setToolTipText("Move selected synonym down the list");
        box.add(Box.createHorizontalStrut(2));
        box.add(delBtn);
        delBtn.setToolTipText("Remove selected synonyms");
        box.add(Box.createHorizontalStrut(10));
        addBtn.setToolTipText("Add new synonym");
        box.add(addBtn);
        
        JPanel p = new JPanel (new BorderLayout (5, 0));
        synonymField = new TripodTextField ();
        // Add is enabled whenever the field holds any text; the action itself trims it and reports
        // "Nothing to add!" for blank or already listed text.
        synonymField.addCaretListener(new CaretListener () {
                public void caretUpdate (CaretEvent e) {
                    addBtn.setEnabled(synonymField.getText().length() > 0);
                }
            });
        synonymField.setToolTipText("Add new synonym");
        p.add(synonymField);
        p.add(box, BorderLayout.WEST);

        // New entries are appended, checked and selected. CAS text must also pass checkCAS;
        // otherwise checkCAS's message goes to the status field and nothing is added.
        addBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    String text = synonymField.getText().trim();
                    if ("Name".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                        DefaultListModel model =
                            (DefaultListModel)synonymList.getModel();
                        if (text.length() > 0 && model.indexOf(text) < 0) {
                            model.addElement(text);
                            synonymList.addCheckBoxListSelectedValue(text, true);
                            synonymList.setSelectedValue(text, true);
                        }
                        else
                            statusField.setText("Nothing to add!");
                    }
                    else if ("CAS".equals(tab.getTitleAt(tab.getSelectedIndex()))) {
                        DefaultListModel model =
                            (DefaultListModel)casList.getModel();
                        if (text.length() > 0 && model.indexOf(text) < 0) {
                            String m = checkCAS (text);
                            if (m == null) {
                                model.addElement(text);
                                casList.addCheckBoxListSelectedValue(text, true);
                                casList.setSelectedValue(text, true);
                            }
                            else
                                statusField.setText(m);
                        }
                        else
                            statusField.setText("Nothing to add!");
                    }
                }
            });

        pane.add(p, "growx,wrap");
        
        pane.add(new JLabel ("Comments"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator(), "gapleft rel,growx");
        synonymCommentsArea = new JTextArea ();
        synonymCommentsArea.setLineWrap(true);
        synonymCommentsArea.setWrapStyleWord(true);
        synonymCommentsArea.setRows(3);

        pane.add(UIUtil.iTunesScrollPane(synonymCommentsArea, false, true));
        
        return pane;
    }

    /**
     * Icon-only button with no margin, its icon looked up by key in the shared IconFactory.
     */
    static JButton createButton (String icon) {
        JButton btn = new JButton
            (IconFactory.getInstance().getIcon(icon));
        btn.setMargin(new Insets (0, 0, 0, 0));
        return btn;
    }

    private JTextArea statusCommentsArea;

    /**
     * Builds the Status tab from the static checkbox lists, one 2 by 3 grid per section, plus a
     * comments area that getCuration attaches to the XRef entry. Adding the shared checkboxes here
     * moves them into this dialog's panels, since a Swing component has a single parent.
     */
    Component createStatusTab () {
        JPanel pane = new JPanel (new MigLayout
                                  ("wrap", "[grow,fill]",
                                   "[][]unrel[][]unrel[][][]unrel[][grow,fill]"));

        pane.add(new JLabel ("<html><b>U.S. Approved</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");
        JPanel cbpane = new JPanel (new GridLayout (2, 3, 5, 0));
        for (AbstractButton ab : US_Xref_List)
            cbpane.add(ab);
        pane.add(cbpane);

        pane.add(new JLabel ("<html><b>World Approved</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");
        cbpane = new JPanel (new GridLayout (2, 3, 5, 0));
        for (AbstractButton ab : World_Xref_List)
            cbpane.add(ab);
        pane.add(cbpane);

        pane.add(new JLabel ("<html><b>Other</b>"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");
        cbpane = new JPanel (new GridLayout (2, 3, 5, 0));
        for (AbstractButton ab : Other_Xref_List)
            cbpane.add(ab);
        pane.add(cbpane);

        JLabel tips = new JLabel ("<html><body style=\"font: 10px "
                                  +"'Lucida Grande',Verdana, Helvetica, Arial, "
                                  +"Geneva, sans-serif; "
                                  +"color: #333;\"><font size=\"-2\"><i>Check all that apply</i></font>");
        pane.add(tips);

        pane.add(new JLabel ("Comments"),
                 "gapbottom 1, span, split 2, aligny center");
        pane.add(new JSeparator (), "gapleft rel,growx");

        statusCommentsArea = new JTextArea ();
        statusCommentsArea.setRows(3);
        statusCommentsArea.setLineWrap(true);
        statusCommentsArea.setWrapStyleWord(true);
        pane.add(UIUtil.iTunesScrollPane(statusCommentsArea, false, true));

        return pane;
    }

    /**
     * Registered on the profile name field; it takes no action.
     */
    public void caretUpdate (CaretEvent e) {
    }

    /**
     * Registered on the structure view; it reads the property name and does nothing with it.
     */
    public void propertyChange (PropertyChangeEvent e) {
        e.getPropertyName();
    }

    /**
     * Shows the dialog with no owner and no record panel, so content is null and no compound is
     * loaded.
     */
    public static void main (String[] argv) throws Exception {
        CompoundCurationDialog ccd = new CompoundCurationDialog (null, null);
        ccd.setVisible(true);
    }
}
