/*
 * Shows a tree of assays from an AssaySelectionModel in a JXTreeTable whose checkbox columns mark
 * selected and offline assays, with optional Label and Size columns chosen by a bitmask. Ticking
 * or unticking a checkbox spreads the change down to every descendant row and up through the
 * ancestors, and with auto-label on, typing a label copies it into the descendant rows. A popup
 * menu loads and saves the model through Java serialization, searches the tree, and refreshes the
 * model in a SwingWorker behind a busy overlay. Selecting a leaf row expands it and sends an
 * AssaySelectionEvent to each registered listener. init creates the table that every other method
 * uses, and updateTreeTableUI runs again on each table model change.
 */
package gov.nih.ncgc.assay;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JidePopupMenu;

import gov.nih.ncgc.assay.sources.NCGCAssaySourceInt;
import gov.nih.ncgc.assay.sources.PubChemAssaySource;
import gov.nih.ncgc.util.IconFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.search.SearchFactory;

/**
 * Assay selection component.
 */
public class AssaySelectionComponent extends JPanel 
    implements IconFactory, TreeSelectionListener {

    /**
     * Created in init, so it is non-null once any constructor returns; its subclass re-applies the
     * column setup whenever the table model fires a change.
     */
    private JXTreeTable treeTable;
    /**
     * When true, the Label editor's document listener copies each keystroke's text into the
     * descendant rows; it is toggled by the "Auto Label" menu item.
     */
    private boolean autoFillLabel = false;
    private JidePopupMenu popupMenu;
    private JFileChooser fileChooser;
    private DefaultOverlayable busyOverlay;
    private JXBusyLabel busyLabel;
    /**
     * Kept so its tooltip can show the model's last refresh date, both at init and after each
     * successful background refresh.
     */
    private JMenuItem refreshAssayMenuItem;
    /**
     * Listeners are called in the order they were added; Vector.add accepts duplicates, so a
     * listener added twice is notified twice and remove drops only one copy.
     */
    private Vector<AssaySelectionListener> selectionListeners = 
        new Vector<AssaySelectionListener>();
    /**
     * Maps an assay path string to a color; the add and remove methods lock on the map itself, the
     * same monitor the synchronizedMap wrapper uses.
     */
    private Map<String, Color> assayHighlighters = 
        Collections.synchronizedMap(new HashMap<String, Color>());
    /**
     * Saved because setHeaderVisible(false) sets the table's header to null, and without this
     * reference the header could not be put back.
     */
    private JTableHeader header;
    
    /**
     * Bit flags combined with OR; in updateTreeTableUI each bit shows or hides the column of the
     * matching name. For example, DISPLAY_SELECTION|DISPLAY_LABEL = 1|4 = 5 shows Selection and
     * Label and hides Offline and Size.
     */
    public static final int DISPLAY_SELECTION = 1;
    public static final int DISPLAY_OFFLINE = 1<<1;
    public static final int DISPLAY_LABEL = 1<<2;
    public static final int DISPLAY_SIZE = 1<<3;
    /**
     * The default 2|8 = 10 shows only the Offline and Size columns; every constructor overwrites
     * it.
     */
    private int display =  DISPLAY_OFFLINE|DISPLAY_SIZE;
    
    public AssaySelectionComponent () {
        this (DISPLAY_OFFLINE|DISPLAY_SIZE);
    }
    
    public AssaySelectionComponent (int display) {
        this (display, new AssaySelectionModel ());
    }
    
    public AssaySelectionComponent (AssaySelectionModel model) {
        this (DISPLAY_OFFLINE|DISPLAY_SIZE, model);
    }
    
    /**
     * All other constructors end here; display must be set before init, because init calls
     * updateTreeTableUI, which reads it.
     */
    public AssaySelectionComponent (int display, AssaySelectionModel model) {
        this.display =  display;
        init (model);
    }
    
    public void addSelectionListener (AssaySelectionListener l) {
        selectionListeners.add(l);
    }
    
    public void removeSelectionListener (AssaySelectionListener l) {
        selectionListeners.remove(l);
    }
    
    public int getDisplay () {
        return display;
    }
    
    /**
     * Replaces the whole mask rather than adding bits, and applies it to the columns at once.
     */
    public void setDisplay (int masks) {
        display = masks;
        updateTreeTableUI ();
    }
    
    /**
     * The header counts as visible exactly when the table currently holds one, which
     * setHeaderVisible controls by swapping between the saved header and null.
     */
    public boolean isHeaderVisible () {
        return treeTable.getTableHeader() != null;
    }

    public void setHeaderVisible (boolean visible) {
        treeTable.setTableHeader(visible ? header : null);
    }
    
    /**
     * Swaps the table model only when a different instance is passed, but it always re-applies the
     * model's stored selections and the column setup. Passing the current model, as the refresh
     * worker does, therefore re-marks the selections without replacing anything.
     */
    public void setModel (AssaySelectionModel model) {
        AssaySelectionModel oldModel = getModel ();
        if (oldModel != model) {
            treeTable.setTreeTableModel(model);
        }
        
        AssaySelectionNode root = 
            (AssaySelectionNode)model.getRoot();
        AssaySelectionNode[] leafs = model.getSelectedPaths();
        // For each selected leaf, builds the chain of nodes from the root's child down to the leaf
        // and replays it through setSelection, which matches by assay level by level.
        for (int i = 0; i < leafs.length; ++i) {
            Vector<AssaySelectionNode> path =  
                new Vector<AssaySelectionNode>();
            AssaySelectionNode n = leafs[i];
            // Walks upward from the leaf and stops before the root, so the reversed path starts at
            // a child of the root, which is where setSelection begins matching at pos 0. For
            // example, leaf c under b under a under root gives [c, b, a], which reverses to [a, b,
            // c].
            do {
                path.add(n);
                n = (AssaySelectionNode)n.getParent();
            } while (n != root && n != null);
            Collections.reverse(path);
            setSelection (root, 
                          path.toArray(new AssaySelectionNode[0]), 0);
        }
        updateTreeTableUI ();
    }
    
    public AssaySelectionModel getModel () {
        return (AssaySelectionModel)treeTable.getTreeTableModel();
    }
    
    /**
     * Builds a fresh model around the given root, so the selections re-applied come from that new
     * model's getSelectedPaths.
     */
    public void setSelectionRoot (AssaySelectionNode root) {
        setModel (new AssaySelectionModel (root));
    }
    
    public AssaySelectionNode getSelectionRoot () {
        return (AssaySelectionNode)((AssaySelectionModel)treeTable
                                    .getTreeTableModel()).getRoot();
    }
    
    /**
     * Splits the text on newlines and copies any line of at most len characters unchanged. A
     * longer line is rebuilt from its whitespace-separated tokens, with a newline after the token
     * that brings the running count of token characters, spaces not counted, to len or more. For
     * example, with len 10, "alpha beta gamma" counts 5, then 9, then 14, giving "alpha beta
     * gamma\n". A single token longer than len is never split.
     */
    protected static String lineWraps (String text, int len) {
        String[] lines = text.split("\\n");
        StringBuffer wrap = new StringBuffer ();
        for (int i = 0; i < lines.length; ++i) {
            String[] toks = lines[i].split("\\s");
            // Each short line keeps its own trailing newline, so the result always ends with "\n"
            // when the last line is short.
            if (lines[i].length() <= len) { // no wrapping
                wrap.append(lines[i] + "\n");
            }
            else {
                int width = 0;
                for (int j = 0; j < toks.length; ++j) {
                    width += toks[j].length();
                    wrap.append(toks[j]);
                    if (width >= len) {
                        width = 0;
                        wrap.append("\n");
                    }
                    else 
                        wrap.append(" ");
                }
            }
        }
        return wrap.toString();
    }
    
    protected void init (AssaySelectionModel model) {
        // The null check matters because JTable's constructor fires tableChanged through setModel
        // before the assignment to treeTable completes, and updateTreeTableUI dereferences the
        // field.
        treeTable = new JXTreeTable (model) {
                public void tableChanged (TableModelEvent e) {
                    super.tableChanged(e);
                    if (treeTable != null)
                        updateTreeTableUI ();
                }
            };
        
        // Captured before any call to setHeaderVisible can remove it.
        header = treeTable.getTableHeader();
        treeTable.setAutoResizeMode
            (JXTreeTable.AUTO_RESIZE_OFF);
        treeTable.setSelectionMode
            (ListSelectionModel.SINGLE_SELECTION);
        treeTable.setClosedIcon(ICON_COLORDOTS);
        treeTable.setOpenIcon(ICON_CLEARDOTS);
        treeTable.setLeafIcon(ICON_BIOASSAY_SMALL);
        treeTable.setScrollsOnExpand(true);
        treeTable.setExpandsSelectedPaths(true);
        treeTable.getTableHeader().setReorderingAllowed(false);
        treeTable.setColumnControlVisible(true);
        treeTable.setIntercellSpacing(new Dimension (2, 2));
        // Gives each node a tooltip from its assay. When the node asks for its child count, the
        // label becomes the assay text plus the count, so an assay with three children is shown as
        // its name followed by " [3]".
        treeTable.setTreeCellRenderer
            (new DefaultTreeCellRenderer () {
                    public Component getTreeCellRendererComponent 
                        (JTree tree, Object value, boolean sel, 
                         boolean expanded, boolean leaf, int row, 
                         boolean focus) {
                        AssaySelectionNode node = 
                            (AssaySelectionNode)value;
                        if (node != null) {
                            Assay assay = node.getAssay();
                            if (assay != null) {
                                setToolTipText (assay.toString());
                            }

                            if (node.getShowChildCount()) {
                                value = assay.toString()
                                    +" ["+node.getChildCount()+"]";
                            }
                        }
                        return super.getTreeCellRendererComponent
                            (tree, value, sel, expanded, leaf, 
                             row, focus);
                    }
                });
        // Columns are configured before packAll so that the widths are computed for the columns
        // that will actually be visible.
        updateTreeTableUI ();
        treeTable.packAll();

        // Row selection drives valueChanged, which expands the chosen subtree and notifies the
        // listeners about leaves.
        treeTable.addTreeSelectionListener(this);

        setLayout (new BorderLayout (0, 2));
        // Starts in the user's home directory. The filter accepts directories as well, so the user
        // can still navigate to ".ser" files.
        fileChooser = new JFileChooser 
            (System.getProperty("user.home"));
        fileChooser.addChoosableFileFilter
            (new FileFilter () {
                public boolean accept (File f) {
                    return f.isDirectory() 
                        || f.getName().endsWith(".ser");
                }
                public String getDescription () {
                    return "(*.ser) Java Serialized Object Files";
                }
            });

        
        // Must run before the tooltip below, because createPopupMenu is what assigns
        // refreshAssayMenuItem.
        popupMenu = createPopupMenu ();
        refreshAssayMenuItem.setToolTipText
            ("Refresh assay listing (last refresh: "
             +model.lastRefreshedDate() + ")");

        JButton btn = new JButton (ICON_MENU);
        btn.setMargin(new Insets (0, 0, 0, 0));
        btn.setToolTipText("Click for options");
        // Toggles the popup, which opens just below the button because the y offset equals the
        // button's height.
        btn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    JButton btn = (JButton)e.getSource();
                    if (popupMenu.isVisible()) {
                        popupMenu.setVisible(false);
                    }
                    else {
                        popupMenu.show(btn, 0, btn.getSize().height);
                    }
                }
            });
        // Puts the options button in the slot that JXTreeTable uses for its column control, at the
        // corner of the scroll pane.
        treeTable.setColumnControl(btn);
        busyLabel = new JXBusyLabel ();
        // The overlay wraps the scroll pane so the busy label can be drawn over the table; it
        // stays hidden until a refresh worker starts.
        busyOverlay =  
            new DefaultOverlayable
            (new JScrollPane (treeTable));
        busyOverlay.addOverlayComponent(busyLabel);
        busyOverlay.setOverlayVisible(false);
        add (busyOverlay);
    }
    
    public void refresh () throws Exception {
        refresh (true);
    }
    
    /**
     * In the background this returns at once, and any failure appears later in an error dialog. In
     * the foreground it updates the model on the caller's thread and lets exceptions propagate,
     * but it neither updates the refresh tooltip nor re-applies selections.
     */
    public void refresh (boolean runInBackground) throws Exception {
        if (runInBackground) {
            new UpdateAssayListWorker ().execute();
        }
        else {
            AssaySelectionModel model = getModel ();
            model.getLatestUpdates();
        }
    }

    /**
     * Because this runs on every table model change, each call installs a new Label renderer,
     * editor and document listener. It looks up columns by the names "Label", "Selection",
     * "Offline" and "Size", so the model must expose columns with those identifiers.
     */
    private void updateTreeTableUI () {
        // label
        TableColumn labelColumn = treeTable.getColumnExt("Label");
        DefaultTableCellRenderer renderer = 
            new DefaultTableCellRenderer () {
                public Component getTableCellRendererComponent
                    (JTable table, Object value, boolean isSelected, 
                     boolean hasFocus, int row, int column) {
                    if (value != null) {
                        setToolTipText(value.toString());
                    }
                    return super.getTableCellRendererComponent
                        (table, value, isSelected, hasFocus, row, column);
                }
            };
        labelColumn.setCellRenderer(renderer);
        final JTextField tf = new JTextField ();
        final DefaultCellEditor editor = new DefaultCellEditor (tf);
        labelColumn.setCellEditor(editor);
        // A single click starts editing a label instead of the default double click.
        editor.setClickCountToStart(1);
        tf.getDocument().addDocumentListener(new DocumentListener () {
                private void editing (DocumentEvent e) {
                    // Does nothing unless auto-fill is on and a cell is actually being edited.
                    if (!autoFillLabel)
                        return;
                    
                    JTextField tf = (JTextField)editor.getComponent();
                    String text = tf.getText();
                    
                    // now update any descendent
                    if (treeTable.getEditingColumn() < 0)
                        return;
                            
                    int row = treeTable.getEditingRow();
                    if (row < 0) {
                        return;
                    }
                    
                    tf.setToolTipText(text);
                    TreePath path = treeTable.getPathForRow(row);
                    // TreePath.isDescendant is also true for the path itself, so the edited row is
                    // included. Expanding each matching row inserts its children just below it,
                    // and because getRowCount is re-read on every pass, the same loop reaches and
                    // fills the whole subtree.
                    for (int r = row; r < treeTable.getRowCount(); ++r) {
                        TreePath p = treeTable.getPathForRow(r);
                        if (path.isDescendant(p)) {
                            treeTable.expandRow(r); // expand paths
                            // Writes to view column index 2, so the text lands in the Label column
                            // only when Label is the third visible column.
                            treeTable.setValueAt
                                (text, r, 2);
                        }
                    }
                }
                public void changedUpdate (DocumentEvent e) {
                    editing (e);
                }
                public void insertUpdate (DocumentEvent e) {
                    editing (e);
                }
                public void removeUpdate (DocumentEvent e) {
                    editing (e);
                }
            });

        // The first two view columns get checkbox editors that cascade; the guards cover a table
        // with fewer columns.
        if (0 < treeTable.getColumnCount()) {
            treeTable.getColumnModel().getColumn(0)
                .setCellEditor(createBooleanCellEditor(0));
        }

        if (1 < treeTable.getColumnCount()) {
            treeTable.getColumnModel().getColumn(1)
                .setCellEditor(createBooleanCellEditor(1));
        }
        
        // Each column is visible exactly when its bit is set in display.
        treeTable.getColumnExt("Selection").setVisible
            ((display & DISPLAY_SELECTION) 
             == DISPLAY_SELECTION);
        treeTable.getColumnExt("Offline").setVisible
            ((display & DISPLAY_OFFLINE) == DISPLAY_OFFLINE);
        treeTable.getColumnExt("Label").setVisible
            ((display & DISPLAY_LABEL) == DISPLAY_LABEL);
        treeTable.getColumnExt("Size").setVisible
            ((display & DISPLAY_SIZE) == DISPLAY_SIZE);
    }
    
    /**
     * Shows the overlay and starts the busy animation together, or hides and stops them together.
     */
    private void setBusyStatus (boolean busy) {
        busyOverlay.setOverlayVisible(busy);
        busyLabel.setBusy(busy);
    }

    /**
     * Besides building the menu, this assigns refreshAssayMenuItem, which init and the refresh
     * worker both depend on.
     */
    private JidePopupMenu createPopupMenu () {
        JidePopupMenu menu = new JidePopupMenu ();
        JMenuItem item;
        menu.add(item = new JMenuItem ("Load File..."));
        item.setToolTipText
            ("Load selection settings from a file");
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    load ();
                }
            });

        menu.add(item = new JMenuItem ("Save As..."));
        item.setToolTipText
            ("Save selection settings into a file");
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    saveAs ();
                }
            });

        menu.addSeparator();
        menu.add(item = new JMenuItem ("Search..."));
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    SearchFactory.getInstance().showFindDialog
                        (AssaySelectionComponent.this, 
                         treeTable.getSearchable());
                }
            });
        
        menu.addSeparator();
        menu.add(item = 
                 new JMenuItem ("Refresh Assays"));
        item.setToolTipText
            ("Refresh assay listing");
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // This menu action always refreshes in the background, so the busy overlay and
                    // the error dialog apply.
                    new UpdateAssayListWorker ().execute();
                }
            });
        refreshAssayMenuItem = item;

        menu.addSeparator();
        menu.add(item = new JMenuItem ("Select All"));
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    selectAll ();
                }
            });
        
        menu.add(item = new JMenuItem ("Unselect All"));
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    deselectAll ();
                }
            });
        
        menu.addSeparator();
        // Starts unchecked to match autoFillLabel's default of false; after that the two agree
        // only while changes go through this item.
        menu.add(item = new JCheckBoxMenuItem ("Auto Label"));
        item.setToolTipText
            ("Automatically fill child labels when parent's label is updated");
        item.setSelected(false);
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    JCheckBoxMenuItem cb = 
                        (JCheckBoxMenuItem)e.getSource();
                    setAutoFillLabel (cb.isSelected());
                }
            });
        
        return menu;
    }

    /**
     * Reads one serialized object and installs it through setModel, which also re-applies its
     * stored selections. Any exception, including a ClassCastException when the file holds a
     * different type, is shown in an error dialog, and the file stream is closed in every case.
     * Cancelling the dialog does nothing.
     */
    protected void load () {
        fileChooser.setDialogTitle
            ("Load assay selection settings...");
        int opt = fileChooser.showOpenDialog(this);
        if (JFileChooser.APPROVE_OPTION == opt) {
            File file = fileChooser.getSelectedFile();
            try {
                FileInputStream fis = new FileInputStream (file);
                try {
                    ObjectInputStream ois = new ObjectInputStream (fis);
                    AssaySelectionModel model = 
                        (AssaySelectionModel)ois.readObject();
                    setModel (model);
                }
                finally {
                    fis.close();
                }
            }
            catch (Exception ex) {
                JXErrorPane.showDialog(ex);
            }
        }
    }
    
    /**
     * Serializes the current model to the chosen file as it is named, without adding the ".ser"
     * extension. FileOutputStream truncates an existing file without asking first, and an
     * IOException is shown in an error dialog.
     */
    protected void saveAs () {
        fileChooser.setDialogTitle
            ("Save assay selection settings...");
        int opt = fileChooser.showSaveDialog(this);
        if (JFileChooser.APPROVE_OPTION == opt) {
            File file = fileChooser.getSelectedFile();
            try {
                try {
                    FileOutputStream fos = new FileOutputStream (file);
                    try {
                        ObjectOutputStream oos = 
                            new ObjectOutputStream (fos);
                        oos.writeObject(getModel());
                        oos.close();
                    }
                    finally {
                        fos.close();
                    }
                }
                catch (IOException ex) {
                    JXErrorPane.showDialog(ex);
                }
            }
            catch (Exception ex) {
                JXErrorPane.showDialog(ex);
            }
        }
    }
    
    /**
     * Covers only the rows currently shown, so the children of collapsed nodes are left unchanged.
     */
    public void selectAll () {
        // the model's selection column, shown or not
        for (int r = 0; r < treeTable.getRowCount(); ++r) {
            treeTable.getModel().setValueAt
                (Boolean.TRUE, r, AssaySelectionModel.COLUMN_SELECTION);
        }
    }
    
    public void deselectAll () {
        // the model's selection column, shown or not
        for (int r = 0; r < treeTable.getRowCount(); ++r) {
            treeTable.getModel().setValueAt
                (Boolean.FALSE, r, AssaySelectionModel.COLUMN_SELECTION);
        }
    }

    /**
     * Only the Label editor's document listener reads this flag.
     */
    public void setAutoFillLabel (boolean auto) {
        this.autoFillLabel = auto;
    }
    public boolean getAutoFillLabel () { return autoFillLabel; }

    /**
     * The column argument is a model index. When the checkbox toggles, the new value is first
     * written to the edited row and all of its descendants, expanding them as it goes. Then the
     * change is carried upward: a tick marks every ancestor row, and an untick clears each
     * ancestor that has no ticked children left.
     */
    private TableCellEditor createBooleanCellEditor 
        (final int column) {
        JCheckBox cb;
        DefaultCellEditor editor = 
            new DefaultCellEditor (cb = new JCheckBox ());
        cb.setHorizontalAlignment(SwingConstants.CENTER);
        cb.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    JCheckBox cb = (JCheckBox)e.getSource();
                    // Treats the selected row as the edited row, which relies on single-selection
                    // mode and on a click selecting the row before the editor fires.
                    int row = treeTable.getSelectedRow();
                    // JTable.setValueAt takes a view column, so the model index is converted to
                    // match any hidden or reordered columns.
                    int col = treeTable.convertColumnIndexToView(column);
                    TreePath path = treeTable.getPathForRow(row);
                    for (int r = row; r < treeTable.getRowCount(); ++r) {
                        TreePath p = treeTable.getPathForRow(r);
                        if (path.isDescendant(p)) {
                            treeTable.expandRow(r); // expand paths
                            treeTable.setValueAt
                                (cb.isSelected() ? Boolean.TRUE 
                                 : Boolean.FALSE, r, col);
                        }
                    }

                    /*
                     * make sure to propagate selection all the way
                     * up to the root
                     */
                    if (cb.isSelected()) {
                        // Scans only the rows above the clicked one; p.isDescendant(path) is true
                        // when p is an ancestor of the clicked path.
                        for (int r = row-1; r >= 0; --r) {
                            TreePath p = treeTable.getPathForRow(r);
                            if (p.isDescendant(path)) {
                                treeTable.setValueAt(Boolean.TRUE, r, col); 
                            }
                        }
                    }
                    else {
                        // Reads the children's values straight from the nodes, so collapsed
                        // children count too. For example, a parent whose children A and B are
                        // ticked keeps its tick after B is unticked, since A still gives a count
                        // of 1. Each ancestor higher up is then checked against its own children
                        // in the same way.
                        for (TreePath parent = path.getParentPath();
                             parent != null; parent = parent.getParentPath()) {
                            AssaySelectionNode node = (AssaySelectionNode)
                                parent.getLastPathComponent();
                            int selected = 0;
                            for (int c = 0; c < node.getChildCount(); ++c) {
                                AssaySelectionNode child =
                                    (AssaySelectionNode)node.getChildAt(c);
                                Boolean s = (Boolean)child.getValueAt(column);
                                if (s) ++selected;
                            }
                            if (selected == 0) {
                                treeTable.setValueAt
                                    (Boolean.FALSE, 
                                     treeTable.getRowForPath(parent), col);
                            }
                        }
                    }
                    
                    // only after all fields have been updated...
                    treeTable.setRowSelectionInterval(row, row);
                }
            });

        return editor;
    }

    /**
     * Only the newly selected path is used; other paths in the event are ignored.
     */
    public void valueChanged (TreeSelectionEvent e) {
        expandPath (e.getPath());
    }

    /**
     * First expands the path and every visible descendant, and the rows that expand as the loop
     * runs are picked up by the same pass. Then, if the last node is a leaf, it sends one new
     * AssaySelectionEvent per listener carrying the path without its root.
     */
    protected void expandPath (TreePath path) {
        for (int row = 
                 treeTable.getRowForPath(path); 
             row < treeTable.getRowCount(); ++row) {
            TreePath p = treeTable.getPathForRow(row);
            if (path.isDescendant(p)) {
                treeTable.expandRow(row); // expand paths
            }
        }

        AssaySelectionNode node =
            (AssaySelectionNode)path.getLastPathComponent();
        // Listeners hear only about leaf selections; selecting an inner node just expands it.
        if (node.isLeaf()) {
            Object[] nodes = path.getPath();
            AssaySelectionNode[] apath =
                new AssaySelectionNode[nodes.length-1];
            // nodes[0] is expected to be root, which is ignored
            for (int i = 1; i < nodes.length; ++i)
                apath[i-1] = (AssaySelectionNode)nodes[i];

            for (AssaySelectionListener l : selectionListeners) {
                l.assaySelected(new AssaySelectionEvent (this, apath));
            }
        }
    }
    
    public void treeWillCollapse (TreeExpansionEvent e) {
    }
    
    public void treeWillExpand (TreeExpansionEvent e) {
    }

    /**
     * Each query below passes straight through to the current model.
     */
    public AssaySelectionNode[] getOfflinePaths () {
        return getModel().getOfflinePaths();
    }
    
    public Assay[][] getOfflineAssays () {
        return getModel().getOfflineAssays();
    }
    
    public AssaySelectionNode[] getSelectedPaths () {
        return getModel().getSelectedPaths();
    }

    public Assay[][] getSelections () {
        return getModel().getSelections();
    }

    /**
     * At depth pos, this looks among node's children for one whose assay equals row[pos]'s assay
     * and recurses into it. When the last element matches, it marks that node and every ancestor
     * up to and including the root as selected, then expands the path. A row with no match at some
     * level selects nothing.
     */
    protected void setSelection 
        (AssaySelectionNode node,
         AssaySelectionNode[] row, int pos) {
        for (int i = 0; i < node.getChildCount(); ++i) {
            AssaySelectionNode n = 
                (AssaySelectionNode)node.getChildAt(i);
            // Matching relies on Assay.equals, so the nodes in row need not be the same instances
            // as the nodes in the tree.
            if (row[pos].getAssay().equals(n.getAssay())) {
                // Prints each matched node indented by its depth, one space per level.
                for (int j = 0; j < pos; ++j) System.out.print(" ");
                System.out.println(row[pos]);
                if (pos+1 < row.length)
                    setSelection (n, row, pos+1);
                else {
                    /*
                     * we found it.. mark every node up to the
                     * root as selected
                     */
                    Vector<AssaySelectionNode> path = 
                        new Vector<AssaySelectionNode>();
                    do {
                        path.add(n);
                        n.setSelected(true);
                        n = (AssaySelectionNode)n.getParent();
                    } while (n != null);
                    Collections.reverse(path);
                    
                    // automatically expand this node to make it visible
                    treeTable.expandPath
                        (new TreePath (path.toArray(new AssaySelectionNode[0])));
                }
                // Only the first matching child is followed, even when several siblings hold equal
                // assays.
                break;
            }
        }

        // This search runs at each level after the deeper calls have returned, so the last search
        // made is for the outermost node that has an assay. For example, with path [a, b, c] and a
        // root that has no assay, the searches are for b and then a.
        if (node.getAssay() != null) {
            // match the name literally, not as a regular expression
            treeTable.getSearchable().search
                (Pattern.compile("^"+Pattern.quote
                                 (String.valueOf(node.getAssay().getName()))+"$"));
        }
    }
    
    /**
     * Wraps each Assay in a new node so the node-based overload can match by assay equality.
     */
    protected void setSelection 
        (AssaySelectionNode node, Assay[] row, int pos) {
        AssaySelectionNode[] nodes = 
            new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i)
            nodes[i] = new AssaySelectionNode (row[i]);
        setSelection (node, nodes, pos);
    }
    
    /**
     * Each row is matched from the root's children downward; rows that match nothing are skipped
     * without error. The repaint shows the changed checkbox states.
     */
    public void setSelections (Assay[][] selections) {
        AssaySelectionNode root = getSelectionRoot ();
        for (int i = 0; i < selections.length; ++i) {
            setSelection (root, selections[i], 0);
        }
        treeTable.repaint();
    }

    /**
     * Builds each Assay from its name with the String constructor, so a row such as
     * {"12hLO","12hLO-f1","ratio"} becomes three assays that are matched level by level below the
     * root.
     */
    public void setSelections (String[][] selections) {
        Assay[][] assays = new Assay[selections.length][];
        for (int i = 0; i < assays.length; ++i) {
            assays[i] = new Assay[selections[i].length];
            for (int j = 0; j < assays[i].length; ++j)
                assays[i][j] = new Assay (selections[i][j]);
        }
        setSelections (assays);
    }

    /**
     * Repaints because changing the model directly does not refresh the view here.
     */
    public void setOffline (Assay[] row, boolean offline) {
        getModel().setOffline(row, offline);
        treeTable.repaint();
    }
    
    public void addAssayHighlighter (String assayPath, Color color) {
        synchronized (assayHighlighters) {
            assayHighlighters.put(assayPath, color);
        }
    }
    
    public void removeAssayHighlighter (String assayPath) {
        synchronized (assayHighlighters) {
            assayHighlighters.remove(assayPath);
        }
    }

    
    /**
     * setBusyStatus runs in the constructor, on the thread that creates the worker, before execute
     * is called. doInBackground returns a failure as its result instead of throwing it, so done
     * receives it through get().
     */
    class UpdateAssayListWorker extends SwingWorker<Throwable, Void> {
        public UpdateAssayListWorker () {
            setBusyStatus (true);
        }

        public Throwable doInBackground () {
            try {
                AssaySelectionModel model = getModel ();
                model.getLatestUpdates();
                return null;
            }
            catch (Exception ex) {
                return ex;
            }
        }

        /**
         * done runs on the event dispatch thread and clears the busy state first, whatever the
         * outcome. On success it updates the refresh tooltip and re-applies the selections through
         * setModel.
         */
        public void done () {
            setBusyStatus (false);
            try {
                Throwable ex = get();
                if (ex != null) {
                    JXErrorPane.showDialog(ex);
                }
                else {
                    refreshAssayMenuItem.setToolTipText
                        ("Refresh assay listing (last refresh: "
                         +getModel().lastRefreshedDate() + ")");
                    // force to redraw all nodes in case some can
                    // now be selected
                    setModel (getModel ());
                }
            }
            catch (InterruptedException ex) {
            }
            catch (ExecutionException ex) {
                JXErrorPane.showDialog(ex);
            }
        }
    }
    
    /**
     * Demo with one tab per source. The first component starts with four selections given by name,
     * and the second marks one path offline. Execute fetches results for each selected path, and
     * both Quit and closing the window exit the JVM.
     */
    public static void main (String[] argv) throws Exception {
        AssaySource ncgcSource = new NCGCAssaySourceInt ();
        AssaySelectionComponent ncgc = 
            new AssaySelectionComponent 
            (ncgcSource.getSelectionModel());
        ncgc.setSelections
            (new String[][]{ 
                {"12hLO","12hLO-f1","ratio"},
                {"12hLO","12hLO-v2","ratio"},
                
                { "tpo", "ncgca-tpo-p2", "gd" },
                { "tpo", "tpo-v2", "gdnorm3" },
            });
        
        AssaySource pubchemSource = new PubChemAssaySource ();
        AssaySelectionComponent pubchem = new AssaySelectionComponent
            (pubchemSource.getSelectionModel());
        
        // set some offline assays..
        pubchem.setOffline(new Assay[]{new Assay ("NCGC"),
                                       new Assay (997)}, true);
                           

        JTabbedPane tab = new JTabbedPane ();
        tab.add(ncgcSource.getName(), ncgc);
        tab.add(pubchemSource.getName(), pubchem);

        ActionListener quit = new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    System.exit(0);
                }
            };
        
        JPanel bpane = new JPanel (new GridLayout (1, 2));
        ((GridLayout)bpane.getLayout()).setHgap(5);
        JButton btn = new JButton ("Execute");
        btn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // The selections are read at the moment of the click, so they reflect any
                    // checkbox changes made since start-up.
                    Assay[][] paths = ncgc.getSelections();
                    for (int i = 0; i < paths.length; ++i) {
                        System.out.print
                            ("** fetching data for path:");
                        for (int j = 0; j < paths[i].length; ++j)
                            System.out.print(" "+paths[i][j].getName());
                        System.out.println();
                        try {
                            ncgcSource.getAssayResults(paths[i]);
                            // The last element of a path is its leaf; its verbose form is printed
                            // once getAssayResults returns.
                            Assay leaf = paths[i][paths[i].length-1];
                            System.out.println(leaf.toVerboseString());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        bpane.add(btn);
        btn = new JButton ("Quit");
        btn.addActionListener(quit);
        bpane.add(btn);
        
        JPanel cpane = new JPanel ();
        cpane.add(bpane);
                   
        JPanel tpane = 
            new JPanel (new BorderLayout (5, 0));
        tpane.add(tab);
        tpane.add(cpane, BorderLayout.SOUTH);
        
        JFrame frame = new JFrame ();
        // pack below overrides this size with the preferred size of the content.
        frame.setSize(400, 400);
        frame.getContentPane().add(tpane);
        frame.addWindowListener(new WindowAdapter () {
                public void windowClosing (WindowEvent e) {
                    // Reuses the Quit listener; it ignores its event, so passing null is enough.
                    quit.actionPerformed(null);
                }
            });
        frame.pack();
        frame.setVisible(true);
    }
}
