/*
 * Modal Swing dialog that builds or edits a substructure filter from a name, a description, an
 * inclusion or exclusion choice and a list of criterion rows. Each row is a Component[] in rows,
 * built by addRow with fixed slots named by the COLUMN_ indices. Moves swap the rows' values and
 * never their components, so list order matches screen order. A card layout flips between the form
 * and a chemical sketcher that fills one row's value field, and two SwingWorkers fill rows in the
 * background, one from a text file of structures and one from an existing filter's evaluators.
 * Button labels double as action commands, so actionPerformed dispatches on the visible text and
 * passes results to the empty doCreate and doUpdate hooks for subclasses.
 */
package tripod.ui.main;

import chemaxon.marvin.beans.MSketchPane;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import tripod.core.XRef;
import tripod.core.filters.CompoundFilterSubstructure;
import tripod.ui.content.Content;
import tripod.ui.util.UIUtil;

/**
 * The dialog is its own listener: actionPerformed for the bottom buttons, caretUpdate to recheck
 * the name on each edit, and propertyChange for the sketcher.
 */
public class NewFilterDialog 
    extends JDialog implements ActionListener, CaretListener, 
                               PropertyChangeListener {

    private static final Logger logger = 
        Logger.getLogger(NewFilterDialog.class.getName());

    /**
     * Zero insets keep the small icon buttons in each row compact.
     */
    static final Insets EMPTY_MARGIN = new Insets (0,0,0,0);

    /**
     * Read-only line that the workers and the sketcher's done branch report progress and errors
     * to.
     */
    JTextField statusField;
    /**
     * Gains two layout rows on each addRow call.
     */
    PanelBuilder form;


    /**
     * Reads a text file off the event thread, turns each whitespace-separated token that parses as
     * a structure into SMARTS and publishes it, and process then places each one on the form. The
     * background result is the caught exception, or null on success, rather than a thrown one.
     */
    class LoadFilters extends SwingWorker<Throwable, String> {
        File file;
        /**
         * Counts expressions placed by process, for the final status message.
         */
        int nr = 0;
        
        /**
         * Runs on the event thread when constructed, so the spinner starts and Import is disabled
         * before execute is called.
         */
        LoadFilters (File file) {
            this.file = file;
            busy.start();            
            importBtn.setEnabled(false);
        }

        @Override
        protected Throwable doInBackground () {
            try {
                load ();
                return null;
            }
            catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void done () {
            importBtn.setEnabled(true);
            busy.stop();

            try {
                // get returns the exception doInBackground caught; an exception from get itself
                // only comes from the worker failing or being interrupted.
                Throwable t = get ();
                if (t != null) {
                    statusField.setText("Error: "+t.getMessage());
                }
                else {
                    // For example nr 1 gives "1 expression imported!" and nr 3 gives "3
                    // expressions imported!".
                    statusField.setText(file.getName()+": "
                                        +nr+" expression"+(nr==1?"":"s")
                                        +" imported!");
                }
            }
            catch (Exception ex) {
                statusField.setText("Error: "+ex.getMessage());
            }
            
            busy.stop();
        }

        @Override
        protected void process (List<String> smarts) {
            for (String s : smarts) {
                // The last row is filled when its value is empty, so the single blank row the
                // dialog starts with is used before any row is appended.
                Component[] row = rows.get(rows.size()-1);
                JTextField value = 
                    (JTextField)row[COLUMN_VALUE];
                String text = value.getText();
                if (text.length() > 0)
                    row = null;
                if (row == null) {
                    row = addRow ();
                }

                value = (JTextField)row[COLUMN_VALUE];
                value.setText(s);
                // Caret at 0 shows the start of a long SMARTS string in the field.
                value.setCaretPosition(0);
                ++nr;

                statusField.setText("parsing "+s+"...");
            }
        }
        
        void load () throws Exception {
            BufferedReader br = new BufferedReader (new FileReader (file));
            String line;
            while ((line = br.readLine()) != null) {
                // Splitting on runs of whitespace accepts several structures per line.
                String[] toks = line.split("[\\t\\s]+");
                for (String s : toks) {
                    try {
                        // Each token is parsed as a molecule and aromatized, then written in the
                        // "smarts:s" format; that text is what process puts in a value field.
                        MolHandler mh = new MolHandler (s, true);
                        mh.aromatize();
                        
                        publish (mh.getMolecule().toFormat("smarts:s"));
                    }
                    catch (Exception ex) {
                        // tokens that don't parse are skipped
                    }
                }
            }
        }
    }

    /**
     * Replays an existing filter's evaluators onto the form; doInBackground only publishes the
     * array, so all Swing work happens in process on the event thread.
     */
    class LoadSource extends SwingWorker<Void, XRef.Evaluator> {
        XRef.Evaluator[] fn;

        LoadSource (XRef.Evaluator[] fn) {
            this.fn = fn;
        }
    
        @Override
        protected Void doInBackground () {
            busy.start();        
            for (XRef.Evaluator f : fn) {
                publish (f);
            }
            return null;
        }
        
        @Override
        protected void process (List<XRef.Evaluator> fs) {
            for (XRef.Evaluator f : fs) {
                // Only substructure evaluators map to a row; other evaluator types are skipped.
                if (f instanceof CompoundFilterSubstructure) {
                    Component[] row = rows.get(rows.size()-1);
                    JTextField valueField =
                        (JTextField)row[COLUMN_VALUE];
                    String text = valueField.getText();
                    if (text.length() > 0)
                        row = null;
                    
                    CompoundFilterSubstructure cfs = 
                        (CompoundFilterSubstructure)f;
                    // As in LoadFilters, a blank last row is reused and a filled one causes an
                    // append, so the label fallback rows.size() is this row's 1-based position,
                    // e.g. "3" for the third row.
                    if (row == null) {
                        row = addRow ();
                    }
                    
                    ((JTextField)row[COLUMN_LABEL]).setText
                        (f.getName() != null 
                         ? f.getName() : String.valueOf(rows.size()));
                    valueField = (JTextField)row[COLUMN_VALUE];
                    valueField.setText(cfs.getQueryStr());
                    valueField.setCaretPosition(0);                    
                    ((JSpinner)row[COLUMN_COUNT]).setValue
                        (cfs.getMatchCount());
                    
                    statusField.setText("loading "+f.getName()+"...");                    
                }
            }
        }
        
        @Override
        protected void done () {
            busy.stop();
            
            try {
                get();
                // The count is every row on the form, including the row that was blank before
                // loading.
                statusField.setText
                    (rows.size()+" expressions loaded!");
            }
            catch (Exception ex) {
                statusField.setText("Error: "+ex.getMessage());            
            }
        }        
    }

    /**
     * One constraints object reused for every cell placed in the form.
     */
    CellConstraints cc = new CellConstraints ();
    /**
     * One Component[10] per criterion in display order; slot 9 holds the spacer strut above the
     * row.
     */
    List<Component[]> rows = new ArrayList<Component[]>();
    MSketchPane sketcher;
    JPanel mainPane;
    /**
     * Slot indices into each row array, assigned in addRow as 0 to 7 in the order DEL, ADD, UP,
     * DOWN, LABEL, WHAT, COUNT, VALUE; slot 8 is the "..." button. Every row uses the same
     * positions, and the values are only set once the first addRow has run.
     */
    int COLUMN_VALUE;
    int COLUMN_COUNT;
    int COLUMN_LABEL;
    int COLUMN_WHAT;
    int COLUMN_UP;
    int COLUMN_DOWN;
    int COLUMN_ADD;
    int COLUMN_DEL;
    JTextField nameField;
    JTextArea descArea;
    /**
     * Value field whose "..." button opened the sketcher; the done branch writes the sketched
     * SMARTS back into it.
     */
    JTextField editingField;
    JRadioButton includeRb, excludeRb;    
    JButton actionBtn, closeBtn, importBtn, clearBtn;
    UIUtil.BusyPane busy;
    /**
     * Supplies the shared file chooser and the list of existing filter nodes used for the name
     * clash check.
     */
    TripodAppContext appctx = TripodAppContext.getInstance();
    /**
     * Passed to doCreate; set by setContent, or taken from the source being edited.
     */
    Content content;
    /**
     * Non-null only in update mode; it picks the action button text, the titles and the update
     * branch.
     */
    XRefSourceListItem source;
    
    public NewFilterDialog (Frame owner) {
        super (owner, true);
        initDialog ();
    }

    /**
     * Builds the form card (name, description, operation radios, scrollable criteria, status
     * line), the sketcher card and the button bar, then packs; every other method uses the fields
     * assigned here.
     */
    protected void initDialog () {
        setTitle ("New Filter");
        
        JPanel pane = new JPanel
            (new MigLayout
             ("", "[right][grow,fill]", 
              "unrel[][min:70,grow 10][][grow 90,fill]unrel[]"));

        pane.add(new JLabel ("Name"), "gap 10");
        // Caret listeners on name and description run validateForm on every edit.
        pane.add(nameField=new TripodTextField (30), "growx, wrap 10");
        nameField.setToolTipText("Filter name (required)");
        nameField.addCaretListener(this);
        
        pane.add(new JLabel ("Description"), "gap 10");
        pane.add(new JScrollPane (descArea=new JTextArea (5, 20)), 
                 "growx, wrap 10");
        descArea.setToolTipText("Provide a short description of the filter");
        descArea.addCaretListener(this);

        final JLabel operLabel = 
            new JLabel ("Operation", IconFactory.getInstance()
                        .getIcon("Icon.funnel_plus"), JLabel.TRAILING);
        pane.add(operLabel, "gap 10");

        Box box = Box.createHorizontalBox();
        ButtonGroup bg = new ButtonGroup ();
        box.add(includeRb = new JRadioButton ("Inclusion"));
        includeRb.setToolTipText
            ("This filter is applied if any one of the specified"
             +" expressions is true");
        // The radio listeners only swap the operation label icon; the selection itself is read
        // when creating or updating.
        includeRb.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    operLabel.setIcon(IconFactory.getInstance()
                        .getIcon("Icon.funnel_plus"));
                }
            });
        bg.add(includeRb);

        box.add(Box.createHorizontalStrut(5));
        box.add(excludeRb = new JRadioButton ("Exclusion"));
        excludeRb.setToolTipText
            ("This filter is applied only if none of the expressions is true");
        excludeRb.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    operLabel.setIcon(IconFactory.getInstance()
                        .getIcon("Icon.funnel_minus"));
                }
            });
        bg.add(excludeRb);
        
        pane.add(box, "span, growx,wrap");
        // Inclusion is the default operation.
        includeRb.setSelected(true);

        pane.add(createFilterOptions (), "span, growx, wrap");

        JPanel sp = new JPanel (new BorderLayout (5,0));
        sp.add(busy = UIUtil.createBusyPane (), BorderLayout.WEST);
        sp.add(statusField = new TripodTextField ());
        pane.add(sp, "span, growx");
        statusField.setEditable(false);
        
        JPanel skp = new JPanel (new BorderLayout ());
        skp.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        sketcher = new MSketchPane ();
        sketcher.setCloseEnabled(false);
        sketcher.addPropertyChangeListener(this);
        skp.add(sketcher);
        
        // Card "main" holds the form and "sketcher" the drawing pane; the "..." buttons and the
        // done and cancel commands switch between them.
        mainPane = new JPanel (new CardLayout ());
        mainPane.add(pane, "main");
        mainPane.add(skp, "sketcher");
        ((CardLayout)mainPane.getLayout()).show(mainPane, "main");

        JPanel top = new JPanel (new BorderLayout (0, 5));
        top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        top.add(mainPane);

        JPanel bp = new JPanel (new GridLayout (1, 4, 3, 0));
        JButton btn;
        // Each button's default action command is its text, which is what actionPerformed compares
        // against.
        bp.add(btn = new JButton ("Import"));
        btn.setToolTipText("Import expressions from file");
        btn.addActionListener(this);
        importBtn = btn;

        bp.add(btn = new JButton ("Clear"));
        btn.setToolTipText("Clear filter");
        btn.addActionListener(this);
        clearBtn = btn;

        bp.add(btn = new JButton ("Create"));
        btn.addActionListener(this);
        // Create starts disabled until validateForm accepts a name.
        btn.setEnabled(false);
        actionBtn = btn;
        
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
     * Components sit on odd columns 1 to 17 (minus, plus, up, down, label, type, count, value,
     * "...") with even columns as gaps; the form starts with one empty row.
     */
    Component createFilterOptions () {
        FormLayout layout = new FormLayout
            ("pref,1dlu,pref,1dlu,pref,1dlu,pref"
             +",3dlu,pref,3dlu"
             +",center:max(20dlu;pref),3dlu"
             +",pref"
             +",3dlu,pref"
             +",1dlu,fill:default,1dlu,pref"
             );
        form = new PanelBuilder (layout);
        addRow ();
        
        JScrollPane sp = new JScrollPane (form.getPanel());
        sp.setBorder(BorderFactory.createCompoundBorder
             (BorderFactory.createTitledBorder(""), 
              BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        return sp;
    }    

    /**
     * Appends an unnamed row whose label defaults to its position.
     */
    Component[] addRow () {
        return addRow (null);
    }

    /**
     * Appends two layout rows, a 5-pixel spacer across columns 1 to 17 and then the criterion
     * itself. On an empty form the spacer goes at y 1 and the components at y 2; the next call
     * uses 3 and 4.
     */
    Component[] addRow (String name) {
        final Component[] row = new Component[10];
        int col = 0;
        
        int y = form.getRowCount()+1;
        
        form.appendRow(new RowSpec("pref"));
        form.add(row[9] = Box.createVerticalStrut(5), cc.xyw(1, y, 17));
        
        y++; 
        form.appendRow(new RowSpec("fill:pref"));
        int x = 1;
        
        JButton minus = new JButton 
            (IconFactory.getInstance().getIcon("Icon.minus"));
        minus.setMargin(EMPTY_MARGIN);
        // Removing a row calls revalidate so neighbouring rows' up, down and delete states follow.
        minus.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    removeRow (row);
                    revalidate ();
                }
            });
        minus.setToolTipText("Remove this criterion");
        form.add(row[COLUMN_DEL = col++] = minus, cc.xy(x,y));
        x += 2;

        JButton plus = new JButton
            (IconFactory.getInstance().getIcon("Icon.plus"));
        plus.setMargin(EMPTY_MARGIN);
        plus.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    Component[] r = addRow ();
                    // Example: with rows 0 to 3 and plus pressed on row 1, the new row is index 4;
                    // moveDown runs on 3 then 2, carrying the blank values up to index 2 while the
                    // old contents of 2 and 3 shift to 3 and 4.
                    int bgn = rows.indexOf(row);
                    int end = rows.indexOf(r);
                    // bubble the new empty row up to just below this one
                    for (int i = end-1; i > bgn; --i) {
                        moveDown (rows.get(i));
                    }
                }
            });
        plus.setToolTipText("Add a new criterion");
        form.add(row[COLUMN_ADD = col++] = plus, cc.xy(x, y));
        x += 2;        
        
        JButton upBtn = new JButton
            (IconFactory.getInstance().getIcon("Icon.arrow_up"));
        upBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    moveUp (row);
                }
            });
        upBtn.setToolTipText("Move criterion up");
        upBtn.setMargin(EMPTY_MARGIN);
        form.add(row[COLUMN_UP = col++] = upBtn, cc.xy(x, y));
        x += 2;
        
        JButton downBtn = new JButton
            (IconFactory.getInstance().getIcon("Icon.arrow_down"));
        downBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    moveDown (row);
                }
            });
        downBtn.setToolTipText("Move criterion down");
        downBtn.setMargin(EMPTY_MARGIN);
        form.add(row[COLUMN_DOWN = col++] = downBtn, cc.xy(x, y));        
        x += 2;

        JTextField label = new TripodTextField (5);
        label.setToolTipText("Criterion label");
        // The default label is the row's 1-based position, e.g. "1" for the first row.
        label.setText(name != null && name.length() > 0 ? name 
                      : String.valueOf(rows.size()+1));
        form.add(row[COLUMN_LABEL = col++] = label, cc.xy(x, y));
        x += 2;

        // Substructure is the only criterion type offered, matching the CompoundFilterSubstructure
        // built on update.
        JComboBox cb = new JComboBox (new String[]{"Substructure"});
        form.add(row[COLUMN_WHAT = col++] = cb, cc.xy(x, y));
        x += 2;

        // Minimum match count from 1 to 5, default 1.
        JSpinner countSp = new JSpinner 
            (new SpinnerNumberModel (1,1,5,1));
        countSp.setToolTipText("Minium match count");
        form.add(row[COLUMN_COUNT = col++] = countSp, cc.xy(x, y));
        x += 2;

        final JTextField args = new TripodTextField (30);
        form.add(row[COLUMN_VALUE = col++] = args, cc.xy(x, y));
        x += 2;

        JButton etc = new JButton ("...");
        // Opens the sketcher on this row's value: it preloads the current text, relabels Create
        // and Close to Done and Cancel so their action commands change, and disables Import and
        // Clear until the sketcher is left.
        etc.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    editingField = args;
                    String text = args.getText();
                    if (text.length() > 0) {
                        sketcher.setMol(text);
                    }
                    actionBtn.setText("Done");
                    closeBtn.setText("Cancel");
                    importBtn.setEnabled(false);
                    clearBtn.setEnabled(false);
                    actionBtn.setEnabled(true);
                    
                    ((CardLayout)mainPane.getLayout())
                        .show(mainPane, "sketcher");
                }
            });
        etc.setToolTipText("Set criterion value");
        etc.setMargin(EMPTY_MARGIN);
        // The "..." button takes slot 8, which has no COLUMN_ name.
        form.add(row[col++] = etc, cc.xy(x, y));
        x += 2;
        
        rows.add(row);

        revalidate ();
        return row;
    }

    /**
     * Empties name, description and status, removes every row but the first, then blanks the first
     * row's text fields and resets its label to "1"; the operation choice is left as it was.
     */
    public void clear () {
        nameField.setText(null);
        descArea.setText(null);
        statusField.setText(null);

        // The pre-decrement test stops before index 0, so one row always remains; with 3 rows it
        // removes index 2 and then 1.
        for (int i = rows.size(); --i > 0;) {
            Component[] r = rows.get(i);
            removeRow (r);
        }
        
        // reset values
        Component[] r = rows.get(0);
        for (int i = 0; i < r.length; ++i) {
            if (r[i] instanceof JTextField) {
                ((JTextField)r[i]).setText(null);
            }
        }
        ((JTextField)r[COLUMN_LABEL]).setText(String.valueOf(1));

        revalidate ();
    }

    /**
     * The first row can't be deleted or moved up and the last can't move down, so a single row
     * gets all three buttons disabled.
     */
    void validateRow (Component[] row) {
        AbstractButton ab = (AbstractButton)row[COLUMN_DEL];
        ab.setEnabled(rows.indexOf(row)>0);
        ab = (AbstractButton)row[COLUMN_UP];
        ab.setEnabled(rows.indexOf(row)>0);
        ab = (AbstractButton)row[COLUMN_DOWN];
        ab.setEnabled(rows.indexOf(row)+1 < rows.size());
    }

    /**
     * Takes all ten components, spacer included, off the panel and drops the array from rows; the
     * layout's row specs stay, so form.getRowCount still counts them in later addRow calls.
     */
    void removeRow (Component[] row) {
        for (int i = row.length; --i >= 0;) {
            form.getPanel().remove(row[i]);
        }
        rows.remove(row);
    }
    
    /**
     * Recomputes every row's button states, because an add or remove changes which row is first or
     * last, then lays out and repaints the content pane.
     */
    @Override
    public void revalidate () {
        for (Component[] r : rows) {
            validateRow (r);
        }
        JComponent c = (JComponent)getContentPane();
        c.revalidate();
        c.repaint();
    }
    
    /**
     * Exchanges label, type, count and value with the next row rather than moving components; it
     * needs a next row, which validateRow ensures by disabling down on the last row.
     */
    void moveDown (Component[] row) {
        Component[] next = rows.get(rows.indexOf(row)+1);
        swap ((JTextField)row[COLUMN_LABEL], 
              (JTextField)next[COLUMN_LABEL]);
        swap ((JComboBox)row[COLUMN_WHAT], 
              (JComboBox)next[COLUMN_WHAT]);
        swap ((JSpinner)row[COLUMN_COUNT],
              (JSpinner)next[COLUMN_COUNT]);
        swap ((JTextField)row[COLUMN_VALUE], 
              (JTextField)next[COLUMN_VALUE]);
        revalidate ();
    }

    /**
     * Mirror of moveDown; it needs a previous row, which validateRow ensures by disabling up on
     * the first row.
     */
    void moveUp (Component[] row) {
        Component[] prev = rows.get(rows.indexOf(row)-1);
        swap ((JTextField)row[COLUMN_LABEL],
              (JTextField)prev[COLUMN_LABEL]);
        swap ((JComboBox)row[COLUMN_WHAT], 
              (JComboBox)prev[COLUMN_WHAT]);
        swap ((JSpinner)row[COLUMN_COUNT], 
              (JSpinner)prev[COLUMN_COUNT]);
        swap ((JTextField)row[COLUMN_VALUE], 
              (JTextField)prev[COLUMN_VALUE]);
        revalidate ();
    }
    
    /**
     * Each swap overload exchanges only the shown value and leaves the components where they are.
     */
    void swap (JTextField first, JTextField second) {
        String text = first.getText();
        first.setText(second.getText());
        second.setText(text);
    }

    void swap (JComboBox first, JComboBox second) {
        Object item = first.getSelectedItem();
        first.setSelectedItem(second.getSelectedItem());
        second.setSelectedItem(item);
    }

    void swap (JSpinner first, JSpinner second) {
        Object value = first.getValue();
        first.setValue(second.getValue());
        second.setValue(value);
    }
    
    /**
     * Dispatches on the pressed button's text. visible starts false, so create, update and close,
     * which has no branch, hide the dialog at the end, while clear, cancel, done and import keep
     * it shown.
     */
    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand();
        boolean visible = false;
        
        if ("create".equalsIgnoreCase(cmd)) {
            // One {label, type, count, value} array per row with a non-empty value, so three rows
            // with one blank value pass two arrays.
            List<String[]> args = new ArrayList<String[]>();
            for (Component[] row : rows) {
                JComboBox cb = (JComboBox)row[COLUMN_WHAT];
                JSpinner sp = (JSpinner)row[COLUMN_COUNT];
                JTextField tf = (JTextField)row[COLUMN_VALUE];
                String value = tf.getText();
                if (value.length() > 0) {
                    args.add(new String[]{
                            ((JTextField)row[COLUMN_LABEL]).getText(),
                            (String)cb.getSelectedItem(),
                            sp.getValue().toString(),
                            value});
                }
            }
            
            doCreate (content, nameField.getText(), descArea.getText(),
                      includeRb.isSelected() 
                      ? XRef.Operation.Inclusion : XRef.Operation.Exclusion,
                      args.toArray(new String[0][]));
        }
        else if ("update".equalsIgnoreCase(cmd)) {
            // Update needs the item set by setSource.
            if (source == null) {
                throw new IllegalStateException
                    ("source is null while updating");
            }

            source.getXRef().setName(nameField.getText());
            source.setText(nameField.getText());
            source.getXRef().setOperation
                (includeRb.isSelected() ? XRef.Operation.Inclusion 
                 : XRef.Operation.Exclusion);

            // An empty description removes the attribute rather than storing an empty string.
            String text = descArea.getText();
            if (text.length() > 0) {
                source.getXRef().set("Description", new String[]{text});
            }
            else {
                source.getXRef().remove("Description");
            }
                
            // XRefEval is replaced as a whole by evaluators for rows with a non-blank trimmed
            // value; rows left out are still logged.
            List<XRef.Evaluator> fn = new ArrayList<XRef.Evaluator>();
            for (Component[] r : rows) {
                String query = ((JTextField)r[COLUMN_VALUE])
                    .getText().trim();
                int cnt = ((Number)((JSpinner)r[COLUMN_COUNT])
                           .getValue()).intValue();
                if (query.length() > 0) {
                    fn.add(new CompoundFilterSubstructure 
                           (((JTextField)r[COLUMN_LABEL]).getText(),
                            query, cnt));
                }
                
                logger.info(source.getText()+": "+cnt+" "+query);
            }
            
            source.getXRef().set("XRefEval", fn.toArray(new XRef.Evaluator[0]));
            doUpdate (source);
        }
        else if ("clear".equalsIgnoreCase(cmd)) {
            clear ();
            visible = true;
        }
        else if ("cancel".equalsIgnoreCase(cmd)) {
            ((CardLayout)mainPane.getLayout()).show(mainPane, "main");
            // Cancel returns to the form without touching the edited field; validateForm restores
            // the action button state the sketcher had forced on.
            closeBtn.setText("Close");
            actionBtn.setText(source!=null ? "Update" : "Create");
            validateForm ();
            visible = true;
        }
        else if ("done".equalsIgnoreCase(cmd)) {
            ((CardLayout)mainPane.getLayout()).show(mainPane, "main");
            closeBtn.setText("Close");
            actionBtn.setText(source!=null ? "Update" : "Create");
            // The sketch is written into editingField as SMARTS; if conversion fails the message
            // goes to the status line and the field keeps its old text.
            Molecule mol = sketcher.getMol();
            try {
                editingField.setText(mol.toFormat("smarts:s"));
            }
            catch (Exception ex) {
                statusField.setText(ex.getMessage());
            }
            validateForm ();          
            visible = true;
        }
        else if ("import".equalsIgnoreCase(cmd)) {
            JFileChooser chooser = appctx.getFileChooser();
            chooser.setDialogTitle("Import filter expressions");
            chooser.setFileFilter
                (new FileNameExtensionFilter
                 ("Text format (.txt, .tab)", "txt", "tab"));
            
            // 0 is JFileChooser.APPROVE_OPTION, so cancelling the chooser loads nothing.
            if (0 == chooser.showOpenDialog(this)) {
                File file = chooser.getSelectedFile();
                new LoadFilters (file).execute();              
            }
            visible = true;
        }
        
        // Re-enables the buttons the "..." action disabled.
        importBtn.setEnabled(true);
        clearBtn.setEnabled(true);
        setVisible (visible);
    }

    /**
     * Resets to create mode for the given content; clearing source makes validateForm and the
     * button text treat the filter as new.
     */
    public void setContent (Content content) {
        clear ();
        
        this.content = content;
        this.source = null;
        actionBtn.setText("Create");
    }
    
    /**
     * Fills the name field rather than setting the component's name.
     */
    @Override
    public void setName (String name) {
        nameField.setText(name);
    }

    /**
     * Switches to update mode for an existing filter and throws IllegalArgumentException if its
     * XRef is not a filter. The radio is set by doClick so its listener also updates the icon, and
     * the criteria rows arrive later through LoadSource.
     */
    public void setSource (XRefSourceListItem source) {
        clear ();
        
        XRef filter = source.getXRef();
        if (filter.getType() != XRef.Type.Filter) {
            throw new IllegalArgumentException ("Not a filter");
        }

        nameField.setText(filter.getName());
        descArea.setText((String)filter.get("Description"));
        switch (filter.getOperation()) {
        case Inclusion:
            includeRb.doClick();
            break;
        case Exclusion:
            excludeRb.doClick();
            break;
        default:
            // do nothing
        }
        actionBtn.setText("Update");
        content = source.getContent();
        setTitle ("Update Filter: "+filter.getName());

        XRef.Evaluator[] fn = filter.get("XRefEval", new XRef.Evaluator[0]);
        new LoadSource (fn).execute();
        this.source = source;
        actionBtn.setEnabled(true);
    }

    /**
     * Empty hook; subclasses receive the collected row arrays here.
     */
    protected void doCreate (Content content, String name, String description,
                             XRef.Operation operation, String[][] args) {
    }

    /**
     * Empty hook, called after the source's XRef has been modified.
     */
    protected void doUpdate (XRefSourceListItem source) {
    }

    public void propertyChange (PropertyChangeEvent e) {
        e.getPropertyName();
    }

    /**
     * Enables the action button only for a non-empty name that no other filter node uses;
     * comparing nodes by identity with source lets an edited filter keep its own name. The title
     * follows the name, e.g. "New Filter: x", or drops it when empty.
     */
    void validateForm () {
        String text = nameField.getText();
        if (text.length() > 0) {
            if (source != null) {
                setTitle ("Update Filter: "+text);
            }
            else {
                setTitle ("New Filter: "+text);
            }

            // name must not clash with another filter
            for (XRefSourceListItem xi : appctx.getFilterNodes()) {
                if (xi != source && xi.getText().equals(text)) {
                    actionBtn.setEnabled(false);
                    return;
                }
            }

            actionBtn.setEnabled(true);
        }
        else {
            actionBtn.setEnabled(false);
            setTitle (source!=null ? "Update Filter" : "New Filter");
        }
    }
    
    /**
     * Fires for both the name and description fields, so each edit rechecks the form.
     */
    public void caretUpdate (CaretEvent e) {
        validateForm ();
    }
    
    /**
     * Standalone launch with no owner; the dialog is modal, so setVisible blocks until it is
     * hidden.
     */
    public static void main (String[] argv) throws Exception {
        NewFilterDialog id = new NewFilterDialog (null);
        id.setVisible(true);
    }
}
