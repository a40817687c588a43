/*
 * Shows one project record as four tabs (summary, probes, assays and scaffolds), each a
 * UIRecordPanel kept in forms and refreshed in turn by loadView. When show gets a project whose
 * ProjectData is not attached yet, ViewLoader instruments it off the event thread and then calls
 * loadView; otherwise loadView runs at once. One lazily built BoundedRangeModel is shared by the
 * tabs and sets row heights, column widths and grid cell sizes. Table models that implement
 * AssayPanel let one header renderer tint assay columns by category. In the scaffold tab, a click
 * on a scaffold-by-assay cell fills an R-group table and a summary pane.
 */
package tripod.ui.content;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

import com.jidesoft.swing.JideTabbedPane;

import gov.nih.ncgc.math.Histogram;
import gov.nih.ncgc.util.ChemUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

import tripod.core.Activity;
import tripod.core.Assay;
import tripod.core.AssayData;
import tripod.core.Compound;
import tripod.core.Document;
import tripod.core.Entity;
import tripod.core.Fragment;
import tripod.core.Project;
import tripod.core.ProjectData;
import tripod.core.Target;
import tripod.core.util.EntityUtils;
import tripod.ui.base.Grid;
import tripod.ui.base.GridCellAnnotator;
import tripod.ui.base.GridCellHighlighter;
import tripod.ui.base.HistogramPlotPane;
import tripod.ui.base.LabelRenderer;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;
import tripod.ui.base.RoundLabel;
import tripod.ui.base.TokenCellEditorRenderer;
import tripod.ui.main.IconFactory;
import tripod.ui.util.UIUtil;

/**
 * Implements ChangeListener to hear its own range model; the handler at the end of the class does
 * nothing with the event.
 */
public class ProjectRecordViewPanel extends RecordViewPanel
    implements ChangeListener {

    private static Logger logger = Logger.getLogger
        (ProjectRecordViewPanel.class.getName());  
    
    /**
     * Fixed category order, used for the legend labels, the order of probe and scaffold assay
     * columns, and the order of group rows in the assay tree. The strings must match each assay's
     * "AssayCategory" value and the keys of AssayColors.
     */
    static final String[] AssayCategories = {
        "Primary",
        "Confirmation",
        "Counterscreen"
    };
    /**
     * Header and legend tint per category; a category missing here yields a null color, so that
     * header keeps its parent's background.
     */
    static final Map<String, Color> AssayColors = new HashMap<String, Color>();
    static {
        AssayColors.put("Primary", new Color (0xcc, 0x99, 0xff));
        AssayColors.put("Confirmation", new Color (0xff, 0xff, 0x99));
        AssayColors.put("Counterscreen", new Color (0xcc, 0xff, 0xff));
    }
    /**
     * Used by the activity grid highlighter and the Activity tab trailer; the synthesized color
     * has the same value as the Primary tint.
     */
    static final Color COLOR_SYNTHESIZED = new Color (0xcc, 0x99, 0xff);
    static final Color COLOR_PURCHASED = new Color (0x99, 0xcc, 0x00);

    /**
     * Ehcache region named after this class: at most 1000 elements in memory, no overflow to disk,
     * not eternal, 600-second time-to-live and 300-second idle time.
     */
    static final Cache cache = new Cache
        (ProjectRecordViewPanel.class.getName(), 1000, false, false, 600, 300);
    static {
        // Registered with the singleton CacheManager once, when the class is loaded.
        CacheManager.getInstance().addCache(cache);
    }

    /**
     * Name and value class for each assay tree column; positions must line up with the switch in
     * AssayTreeNode.getValueAt, where index 5 is derived from indices 6 and 7.
     */
    static final Object[][] ASSAY_COLUMNS = {
        { "ID", String.class },
        { "Assay", String.class },
        { "Samples", Integer.class },
        { "Actives", Integer.class },
        { "Inconclusives", Integer.class },
        { "New Samples", Integer.class },
        { "Synthesized", Integer.class },
        { "Purchased", Integer.class }
    };

    /**
     * Read-only HTML summary of a project, laid out as label and value rows: ID link, title,
     * description, probe names and assay counts per category.
     */
    class SummaryPane extends UIRecordPanel<Project> {
        JEditorPane aidEP;
        JEditorPane probeEP;
        JEditorPane assEP;
        JEditorPane titleEP;
        JEditorPane descEP;
        JEditorPane targetEP;
        JEditorPane docEP;
        
        /**
         * Labels are right-aligned and values fill the rest; the title and description rows get
         * grow weights of 10 and 80, and the description keeps a minimum height of 50, so long
         * text gets the room.
         */
        SummaryPane () {
            super (new MigLayout
                   ("", "[right][grow,fill]",
                    "[][grow 10,top][min:50,grow 80,top][][][top][top]"));

            add (new JLabel ("<html><b>Project ID"));
            add (createSimpleScrollPane 
                 (aidEP = createEP ()), "growx, wrap 10");
            add (new JLabel ("<html><b>Title"));
            add (createSimpleScrollPane 
                 (titleEP = createEP ()), "grow, wrap 10");
            add (new JLabel ("<html><b>Description"));
            add (createSimpleScrollPane
                 (descEP = createEP ()), "grow,wrap 10");
            add (new JLabel ("<html><b>Probes"));
            add (createSimpleScrollPane
                 (probeEP = createEP ()), "growx, wrap 10");
            add (new JLabel ("<html><b>Assays"));
            add (createSimpleScrollPane
                 (assEP = createEP ()), "growx, wrap 10");
        }

        /**
         * Empties the five editors that update fills; update calls it first so a project without
         * ProjectData shows blank probe and assay fields rather than old ones.
         */
        public void clear () {
            aidEP.setText(null);
            probeEP.setText(null);
            assEP.setText(null);
            titleEP.setText(null);
            descEP.setText(null);
        }

        public void update (Project proj) {
            clear ();

            // The ID field is a link built from the project's external ID, and the same ID is the
            // visible text.
            StringBuilder sb = new
                StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">"
                               +"<a href=\"http://pubchem.ncbi.nlm.nih.gov/assay/assay.cgi?aid="+proj.getExtId()+"\">"
                               +proj.getExtId()+"</a>");
            aidEP.setText(sb.toString());

            sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            sb.append(proj.getName());
            titleEP.setText(sb.toString());
            // Resetting the caret scrolls a long field back to its start after the text changes.
            titleEP.setCaretPosition(0);

            sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            // Plain newlines would collapse in HTML, so they are turned into <br> before display.
            sb.append((String)proj.get("Description"));
            descEP.setText(sb.toString().replaceAll("\n", "<br>"));
            descEP.setCaretPosition(0);
            
            // Without loaded ProjectData only the ID, title and description are filled in.
            ProjectData pd = (ProjectData)proj.getExtObj();
            if (pd == null)
                return;
            
            sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            // Each probe shows its escaped name, as a link when it has a "URL" property;
            // String.valueOf turns a null name into the text null.
            for (Compound c : pd.getProbes()) {
                String url = (String)c.get("URL");
                if (url != null) {
                    sb.append("<a href=\""+url+"\">"+CompoundRecordViewPanel.escape
                              (String.valueOf(c.getName()))+"</a>&nbsp;");
                }
                else {
                    sb.append(CompoundRecordViewPanel.escape
                              (String.valueOf(c.getName()))+"&nbsp;");
                }
            }
            probeEP.setText(sb.toString());

            sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            // One underlined entry per category in AssayCategories order, for example Primary: 3
            // followed by Confirmation: 1 and Counterscreen: 0.
            for (String c : AssayCategories) {
                Assay[] ass = pd.getAssays(c);
                sb.append("<u>"+c+"</u>: <font color=\"blue\"><b>"
                          +ass.length+"</b></font>&nbsp;&nbsp;");
            }
            assEP.setText(sb.toString());
        }
    }

    /**
     * Lets PanelHeaderCellRenderer ask a table model which assay a model column shows; null marks
     * a column that holds no assay.
     */
    interface AssayPanel {
        Assay getAssay (int column);
    }
    
    /**
     * Rows are probe compounds. Column 0 holds the compound and every further column holds one
     * assay's activities for that probe.
     */
    class ProbeTableModel extends AbstractTableModel
        implements AssayPanel {
        
        Assay[] assays;
        Compound[] probes;
        
        ProbeTableModel () {
        }

        /**
         * Nulling both arrays leaves one header-only Probe column and zero rows.
         */
        void clear () {
            probes = null;
            assays = null;
            fireTableStructureChanged ();
        }

        /**
         * Assays are gathered category by category, so the columns follow AssayCategories order.
         * An assay is kept when at least one probe has a non-empty activity array in it: with two
         * probes and an assay that measured only one of them, data ends at 1 and the column stays.
         */
        void setData (ProjectData pd) {
            probes = pd.getProbes();
            List<Assay> asses = new ArrayList<Assay>();
            for (String cat : AssayCategories) {
                for (Assay a : pd.getAssays(cat)) {
                    AssayData ad = (AssayData)a.getExtObj();
                    int data = 0;
                    for (Compound c : probes) {
                        Activity[] act = ad.getActivities(c.getId());
                        if (act != null && act.length > 0)
                            ++data;
                    }
                    if (data > 0)
                        asses.add(a);
                }
            }
            assays = asses.toArray(new Assay[0]);
            fireTableStructureChanged ();
        }

        /**
         * Column 0 is the probe, so model column n shows assays[n-1]; for example, column 3 reads
         * assays[2].
         */
        public Assay getAssay (int column) {
            if (column == 0)
                return null;
            return assays[column-1];
        }

        /**
         * One more than the assay count, so the Probe column is there even before setData.
         */
        public int getColumnCount () {
            int col = assays != null ? assays.length : 0;
            return col+1;
        }
        
        @Override
        public int getRowCount () {
            return probes != null ? probes.length : 0;
        }
        
        @Override
        public String getColumnName (int col) {
            if (col == 0)
                return "Probe";
            return "Assay "+assays[col-1].getExtId();
        }
        
        @Override
        public Class getColumnClass (int col) {
            if (col == 0)
                return Compound.class;
            return Activity[].class;
        }
        
        /**
         * An assay cell returns the raw Activity array stored under the probe's id, which
         * ActivityCellRenderer draws; it can be null when that probe has no data in the assay.
         */
        @Override
        public Object getValueAt (int row, int col) {
            Compound c = probes[row];
            if (col == 0) {
                return c;
            }

            Assay ass = assays[col-1];
            AssayData ad = (AssayData)ass.getExtObj();
            return ad.getActivities(c.getId());
        }
        
        /**
         * Only the compound column is editable, which lets MolCellEditor open the structure;
         * activity cells are display-only.
         */
        @Override
        public boolean isCellEditable (int row, int col) {
            return col == 0;
        }
    }

    /**
     * Wraps the header's default renderer and sets each header's background to the color of the
     * category of the assay in that column.
     */
    class PanelHeaderCellRenderer implements TableCellRenderer {
        TableCellRenderer renderer;
        
        PanelHeaderCellRenderer (TableCellRenderer renderer) {
            this.renderer = renderer;
        }

        public Component getTableCellRendererComponent
            (JTable table, Object value, 
             boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = renderer.getTableCellRendererComponent
                (table, value, isSelected, hasFocus, 
                 row, column);
            
            // Columns may be moved in the view, so the view index is mapped to the model index
            // before the model is asked; the table's model must implement AssayPanel for the cast
            // to succeed.
            int col = table.convertColumnIndexToModel(column);
            if (col >= 0) {
                Assay assay =
                    ((AssayPanel)table.getModel()).getAssay(col);
                if (assay != null) {
                    c.setBackground(AssayColors.get
                                    ((String)assay.get("AssayCategory")));
                }
                else {
                    // The default header renderer hands back the same component for every header
                    // cell, so non-assay columns reset the background or they would keep the last
                    // tint.
                    c.setBackground(null);
                }
            }

            return c;
        }
    }
    
    /**
     * Probe-by-assay table, with a trailer of category legend labels that show assay counts.
     */
    class ProbesPane extends UIRecordPanel<Project>
        implements ChangeListener {
        JTable tab;
        ProbeTableModel model;
        TrailerPane trailer;
        Map<String, JLabel> labels = new HashMap<String, JLabel>();
        
        ProbesPane () {
            super (new BorderLayout ());

            // The shared range value is used both as the row height and as every column's width,
            // so cells stay square as the size changes.
            tab = new JXTable ();
            tab.setAutoCreateColumnsFromModel(true);
            MolCellRenderer mcr = new MolCellRenderer ();
            mcr.setLabelVisible(true);
            tab.setDefaultRenderer(Compound.class, mcr);
            tab.setDefaultEditor(Compound.class, new MolCellEditor ());
            tab.setDefaultRenderer
                (Activity[].class, new ActivityCellRenderer ());
            tab.setModel(model = new ProbeTableModel ());
            tab.setRowHeight(getBoundedRangeModel().getValue());
            tab.setShowGrid(false);
            
            // With AUTO_RESIZE_OFF the preferred widths hold instead of being squeezed into the
            // viewport, and the table scrolls sideways.
            tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            JTableHeader header = tab.getTableHeader();
            TableCellRenderer renderer = header.getDefaultRenderer();
            header.setDefaultRenderer(new PanelHeaderCellRenderer (renderer));
            
            add (UIUtil.iTunesScrollPane (tab));
            
            getBoundedRangeModel().addChangeListener(this);
            
            // Each legend label is kept under its category so update can rewrite its text with a
            // count.
            Box box = Box.createHorizontalBox();
            for (String cat : AssayCategories) {
                RoundLabel l = new RoundLabel (cat);
                labels.put(cat, l);
                l.setFillVisible(true);
                l.setFillPaint(AssayColors.get(cat));
                box.add(l);
                box.add(Box.createHorizontalStrut(5));
            }
            
            trailer = new TrailerPane (new BorderLayout ());
            trailer.add(box);
        }

        /**
         * Gives every column the current range value as its preferred width.
         */
        void adjustColumnWidths () {
            Enumeration<TableColumn> en = 
                tab.getColumnModel().getColumns();
            while (en.hasMoreElements()) {
                TableColumn tc = en.nextElement();
                tc.setPreferredWidth(getBoundedRangeModel().getValue());
            }
        }
        
        /**
         * Called by the shared range model when the size changes; row height and column widths
         * follow the new value together.
         */
        public void stateChanged (ChangeEvent e) {
            BoundedRangeModel range =
                (BoundedRangeModel)e.getSource();
            tab.setRowHeight(range.getValue());
            adjustColumnWidths ();
        }

        public void clear () {
            model.clear();
        }
        
        /**
         * Legend text becomes, for example, Primary (4), and a null assay array counts as 0.
         * Widths are set after setData because fireTableStructureChanged rebuilds the columns from
         * the model and drops earlier widths.
         */
        public void update (Project proj) {
            ProjectData pd = (ProjectData)proj.getExtObj();
            for (Map.Entry<String, JLabel> me : labels.entrySet()) {
                Assay[] asses = pd.getAssays(me.getKey());
                me.getValue().setText
                    (me.getKey()+" ("
                     +(asses != null ? asses.length: 0)+")");
            }
            model.setData(pd);
            adjustColumnWidths ();
        }

        public TrailerPane trailer () {
            return trailer;
        }
    }

    /**
     * Tree row whose user object is an Assay (a leaf), a category string (a group), or the string
     * ROOT for the hidden root; group rows sum the counts of their children.
     */
    static class AssayTreeNode extends AbstractMutableTreeTableNode {
        AssayTreeNode (Object assay) {
            super (assay, true);
        }
        
        public int getColumnCount () {
            return ASSAY_COLUMNS.length;
        }
        
        /**
         * Leaf rows read values straight from the assay's properties. Group rows show the category
         * name in column 1, null in column 0 and totals in the count columns.
         */
        public Object getValueAt (int column) {
            Object assay = getUserObject();
            switch (column) {
            case 0:
                return assay instanceof Assay
                    ? ((Assay)assay).getExtId() : null;
                
            case 1:
                return assay instanceof Assay
                    ? ((Assay)assay).getName() : assay;
                
            case 2:
                return assay instanceof Assay
                    ? ((Assay)assay).get("AssaySize") : getCount("AssaySize");

            case 3:
                return assay instanceof Assay
                    ? ((Assay)assay).get("AssayActives")
                    : getCount("AssayActives");
                
            case 4:
                return assay instanceof Assay
                    ? ((Assay)assay).get("AssayInconclusives")
                    : getCount("AssayInconclusives");
                
            // Total new is synthesized plus purchased and stays null unless both are present: 3
            // synthesized and no purchased count give nothing, while 3 and 2 give 5.
            case 5: // total new
                {
                    Integer s = (Integer)getValueAt(6);
                    Integer p = (Integer)getValueAt(7);
                    if (p != null && s != null)
                        return p+s;
                }
                return null;
                
            case 6:  // synthesized
                return assay instanceof Assay
                    ? ((Assay)assay).get("AssaySynthesized")
                    : getCount("AssaySynthesized");
                
            case 7: // purchased
                return assay instanceof Assay
                    ? ((Assay)assay).get("AssayPurchased")
                    : getCount("AssayPurchased");
            }
            
            return null;
        }

        /**
         * Adds an Integer property over every child assay, skipping nulls, and returns null when
         * the sum is not positive, so zero totals show blank. Every child must hold an Assay.
         */
        Integer getCount (String field) {
            int size = 0;
            for (Enumeration en = children(); en.hasMoreElements(); ) {
                Assay assay = (Assay)
                    ((AssayTreeNode)en.nextElement()).getUserObject();
                Integer s = (Integer)assay.get(field);
                if (s != null)
                    size += s;
            }
            return size > 0 ? size : null;
        }
    }

    /**
     * Two-level tree of category groups, then assays, under a hidden root; nodes maps each
     * category to its group row.
     */
    static class AssayTreeTableModel extends AbstractTreeTableModel {
        Map<String, AssayTreeNode> nodes =
            new HashMap<String, AssayTreeNode>();
        
        AssayTreeTableModel (Assay[] assays) {
            super (new AssayTreeNode ("ROOT"));
            setAssays (assays);
        }
        
        public int getColumnCount () {
            return ASSAY_COLUMNS.length;
        }
        
        public Class getColumnClass (int column) {
            return (Class)ASSAY_COLUMNS[column][1];
        }
        
        public String getColumnName (int column) {
            return (String)ASSAY_COLUMNS[column][0];
        }

        /**
         * Tree handles and icons are drawn in column 1, the assay name column.
         */
        public int getHierarchicalColumn () {
            return 1;
        }

        public Object getValueAt (Object node, int column) {
            return ((AssayTreeNode)node).getValueAt(column);
        }
        
        public Object getChild (Object parent, int index) {
            return ((AssayTreeNode)parent).getChildAt(index);
        }
        
        public int getChildCount (Object parent) {
            return ((AssayTreeNode)parent).getChildCount();
        }
        
        public int getIndexOfChild (Object parent, Object child) {
            return ((AssayTreeNode)parent).getIndex((AssayTreeNode)child);
        }
        
        public boolean isLeaf (Object node) {
            return ((AssayTreeNode)node).isLeaf();
        }
        
        /**
         * Assays without a category are rejected. The rest are appended under their category node,
         * which is made on first use, so assays keep their input order inside a group.
         */
        void add (Assay assay) {
            String cat = (String)assay.get("AssayCategory");
            if (cat == null) {
                throw new IllegalArgumentException
                    ("Assay category is null");
            }
            AssayTreeNode node = nodes.get(cat);
            if (node == null) {
                nodes.put(cat, node = new AssayTreeNode (cat));
            }
            node.add(new AssayTreeNode (assay));
        }
        
        /**
         * Going backwards through AssayCategories and inserting each group at index 0 leaves the
         * groups in forward order: Primary, Confirmation, Counterscreen. Only categories named in
         * AssayCategories are attached to the root, and a category with no assays has no group.
         */
        void setAssays (Assay[] assays) {
            for (Assay ass : assays)
                add (ass);
            
            AssayTreeNode root = (AssayTreeNode)getRoot();
            for (int i = AssayCategories.length; --i >= 0; ) {
                AssayTreeNode n = nodes.get(AssayCategories[i]);
                if (n != null) 
                    root.insert(n, 0);
            }
        }
    }

    /**
     * Grid cells hold Activity objects; the renderer passes on the activity's ext object, so the
     * molecule renderer draws the attached compound rather than the activity.
     */
    static class AssayCellRenderer extends MolCellRenderer {
        public Component getGridCellRendererComponent
            (Grid g, Object value, boolean selected, int cell) {
            Activity act = (Activity)value;
            return super.getGridCellRendererComponent
                (g, act.getExtObj(), selected, cell);
        }
    }

    /**
     * Edits the compound attached to an activity and stores the edited result back on that same
     * Activity.
     */
    static class AssayCellEditor extends MolCellEditor {
        Object value;
        
        AssayCellEditor () {
            LabelRenderer renderer = new LabelRenderer ();
            renderer.setLabelFilled(false);
            renderer.setLabelTop(true);
            renderer.setLabelOffset(5);
            
            setLabelVisible(true);
            setLabelRenderer(renderer);
        }
        
        public Component getGridCellEditorComponent
            (Grid g, Object value, boolean selected, int cell) {
            // The activity is remembered so getCellEditorValue can write the edit back into it.
            this.value = value;
            Activity act = (Activity)value;
            return super.getGridCellEditorComponent
                (g, act.getExtObj(), selected, cell);
        }
        
        /**
         * Replaces the activity's ext object with the editor's value and returns the activity
         * itself, so grid values remain Activity objects.
         */
        public Object getCellEditorValue () {
            ((Activity)value).setExtObj(super.getCellEditorValue());
            return value;
        }
    }

    /**
     * Base type for assay detail trailers; its setAssay does nothing, so updateTabTrailer can call
     * setAssay on any stored trailer.
     */
    static class AssayTrailer extends TrailerPane {
        AssayTrailer () {}
        
        AssayTrailer (LayoutManager layout) {
            super (layout);
        }
        void setAssay (Assay assay) {}
    }

    /**
     * Legend shown next to the Activity tab: the synthesized and purchased colors, with counts
     * taken from the shown assay.
     */
    static class AssayActivityTrailer extends AssayTrailer {
        RoundLabel purchased;
        RoundLabel synthesized;
        
        AssayActivityTrailer () {
            super (new BorderLayout ());
            
            Box box = Box.createHorizontalBox();
            synthesized = new RoundLabel ("Synthesized");
            synthesized.setFillVisible(true);
            synthesized.setFillPaint(COLOR_SYNTHESIZED);
            box.add(synthesized);
            box.add(Box.createHorizontalStrut(5));
            purchased = new RoundLabel ("Purchased");
            purchased.setFillVisible(true);
            purchased.setFillPaint(COLOR_PURCHASED);
            box.add(purchased);
            box.add(Box.createHorizontalStrut(5));
            
            add (box);
        }
        
        /**
         * Counts come from the "AssaySynthesized" and "AssayPurchased" properties; a null assay or
         * a missing count leaves the plain label. Invalidate and repaint make the new text size
         * show at once.
         */
        void setAssay (Assay assay) {
            Integer c = null;
            if (assay != null)
                c = (Integer)assay.get("AssaySynthesized");
            if (c != null)
                synthesized.setText("Synthesized ("+c+")");
            else
                synthesized.setText("Synthesized");
                
            if (assay != null)
                c = (Integer)assay.get("AssayPurchased");
            if (c != null)
                purchased.setText("Purchased ("+c+")");
            else
                purchased.setText("Purchased");
            
            invalidate ();
            repaint ();
        }
    }
    
    /**
     * Assay browser: a tree table of assays grouped by category on top, and below it tabs with the
     * selected assay's activity grid and histogram, its description, protocol, targets and
     * documents.
     */
    class AssaysPane extends UIRecordPanel<Project>
        implements TreeSelectionListener,
                   GridCellAnnotator, GridCellHighlighter, ChangeListener {
        JXTreeTable asstab;
        JideTabbedPane tabbed;
        Grid grid;
        HistogramPlotPane hpp;
        JEditorPane descEP;
        JEditorPane protoEP;
        JEditorPane targetEP;
        JEditorPane docEP;
        /**
         * The assay on display; null when nothing, or only a category row, is selected.
         * updateTabTrailer reads it.
         */
        Assay assay;
        
        AssaysPane () {
            super (new BorderLayout ());
            
            JSplitPane split = createSplitPane (JSplitPane.VERTICAL_SPLIT);
            split.setTopComponent(createAssayPane ());
            split.setBottomComponent(createDetailPane ());
            split.setResizeWeight(.5);
            add (split);
            setBackground(Color.white);
        }

        /**
         * Single selection on both the tree model and the row model, so valueChanged deals with
         * one lead path.
         */
        Component createAssayPane () {
            asstab = new JXTreeTable ();
            asstab.setRootVisible(false);
            asstab.setShowGrid(false);
            asstab.setAutoResizeMode(JXTreeTable.AUTO_RESIZE_OFF);
            asstab.setLeafIcon
                (IconFactory.getInstance().getIcon("Icon.assay", 16));
            
            asstab.getTreeSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
            asstab.getSelectionModel().setSelectionMode
                (ListSelectionModel.SINGLE_SELECTION);
            asstab.addTreeSelectionListener(this);
            
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(UIUtil.iTunesScrollPane(asstab));
            return pane;
        }

        /**
         * With a path selected, the detail tabs are cleared first; only a leaf that holds an Assay
         * fills them again, so picking a category row leaves them empty.
         */
        public void valueChanged (TreeSelectionEvent e) {
            TreePath path = asstab.getTreeSelectionModel()
                .getLeadSelectionPath();
            if (path == null)
                return;
            
            AssayTreeNode node = (AssayTreeNode)path.getLastPathComponent();
            Object obj = node.getUserObject();
            
            clearAssay ();
            if (obj instanceof Assay) {
                Assay assay = (Assay)obj;
                showAssay (assay);
            }
        }
        
        /**
         * The assay is instrumented against the content's data source before its AssayData is
         * read. this.assay is set before updateTabTrailer so the trailer shows the new counts, and
         * each activity becomes one grid cell.
         */
        void showAssay (Assay assay) {
            EntityUtils.instrument
                (getContent().getDataSourceLocator(), assay);
            this.assay = assay;
            
            AssayData ad = (AssayData)assay.getExtObj();
            for (Activity a : ad.getActivities()) 
                grid.addValue(a);
            
            updateTabTrailer ();
            
            hpp.setData(ad.getHistogramLabel(), ad.getHistogram());
            hpp.setLabel(ad.getHistogramLabel());
            hpp.setTitle("Assay "+assay.getExtId());
            
            showAssayDesc (assay);
            showAssayProto (assay);
            showAssayTarget (assay);
            showAssayDocs (assay);
        }

        /**
         * Newlines become <br>; the description must not be null here, or the call on it fails.
         */
        void showAssayDesc (Assay assay) {
            StringBuilder sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            sb.append(assay.getDescription().replaceAll("\n", "<br>"));
            descEP.setText(sb.toString());
        }

        void showAssayProto (Assay assay) {
            StringBuilder sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            sb.append(assay.getProtocol().replaceAll("\n", "<br>"));
            protoEP.setText(sb.toString());
        }

        /**
         * One table per target with its name, accession links, gene links and organism; each gene
         * search link joins the gene with the organism name, whose whitespace runs become plus
         * signs.
         */
        void showAssayTarget (Assay assay) {
            StringBuilder sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            AssayData ad = (AssayData)assay.getExtObj();
            for (Target e : ad.getTargets()) {
                sb.append("<hr>");
                sb.append("<table>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Name</b></td><td>"+e.getName()+"</td></tr>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Accessions</b></td><td>");
                // Reading with an empty default array means a target without accessions produces
                // no links instead of a null loop.
                for (String acc : 
                         e.get("TargetAccession", new String[0])) {
                    sb.append("<a href=\"http://www.uniprot.org/uniprot/"
                              +acc+"\">"+acc+"</a>&nbsp;");
                }
                sb.append("</td></tr>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Genes</b></td><td>");
                for (String gene : 
                         e.get("TargetGene", new String[0])) {
                    sb.append("<a href=\"http://www.ncbi.nlm.nih.gov/gene?"
                              +"term="+gene+"[gene]+AND+"
                              +e.getOrganism().replaceAll("\\s+", "+")
                              +"[Organism]\">"+gene+"</a>&nbsp;");
                }
                sb.append("</td></tr>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Organism</b></td><td>"+e.getOrganism()+"</td></tr>");
                sb.append("</table>");
            }
            targetEP.setText(sb.toString());
        }

        /**
         * One table per document. The DOI row appears only for a non-empty DOI, and each MeSH term
         * becomes a search link with whitespace replaced by plus signs.
         */
        void showAssayDocs (Assay assay) {
            StringBuilder sb = new StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
            AssayData ad = (AssayData)assay.getExtObj();
            for (Document doc : ad.getDocuments()) {
                sb.append("<hr>");
                sb.append("<table>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Title</b></td><td>"+doc.getTitle()+"</td></tr>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>PubMed</b></td><td>"
                          +"<a href=\"http://www.ncbi.nlm.nih.gov/pubmed/"
                          +doc.getPubMedId()+"\">"
                          +doc.getPubMedId()+"</a></td></tr>");
                String doi = doc.getDOI();
                if (doi != null && doi.length() > 0) {
                    sb.append("<tr valign=\"top\"><td align=\"right\">"
                              +"<b>DOI</b></td><td>"
                              +"<a href=\"http://dx.doi.org/"+doi+"\">"
                              +doi+"</a></td></tr>");
                }
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>Journal</b></td><td>"+doc.getJournal()+"</td></tr>");
                sb.append("<tr valign=\"top\"><td align=\"right\">"
                          +"<b>MeSH</b></td><td>");
                for (String mesh : doc.getMeSHs()) {
                    sb.append("<a href=\"http://www.ncbi.nlm.nih.gov/mesh?"
                              +"term="+mesh.replaceAll("\\s+", "+")+"[MeSH]\">"
                              +mesh+"</a>&nbsp;");
                }
                sb.append("</td></tr>");
                sb.append("</table>");
            }
            docEP.setText(sb.toString());
        }
        
        /**
         * Picks a format pattern from the value's size: 0 gives 0, 0.0005 gives 5.000e-04, 0.25
         * gives 0.2500, 3.14159 gives 3.142 and 42.37 gives 42.4. Negative values also pass the x
         * < 0.001 test and print in exponent form.
         */
        String format (double x) {
            if (x == 0.) {
                return "%1$.0f";
            }
            else if (x < 0.001) {
                return "%1$.3e";
            }
            else if (x < 1.) {
                return "%1$.4f";
            }
            else if (x < 10.) {
                return "%1$.3f";
            }
            return "%1$.1f";
        }
        
        /**
         * Resets the grid, histogram and all four text tabs, forgets the assay and removes the tab
         * trailer.
         */
        void clearAssay () {
            grid.clear();
            hpp.clear();
            descEP.setText(null);
            protoEP.setText(null);
            targetEP.setText(null);
            docEP.setText(null);
            assay = null;
            
            tabbed.setTabTrailingComponent(null);
        }
        
        /**
         * Changing tabs reruns updateTabTrailer, so the trailer shown belongs to the visible tab.
         */
        Component createDetailPane () {
            JideTabbedPane tab = new JideTabbedPane ();
            tab.setTabShape(JideTabbedPane.SHAPE_BOX);
            tab.addTab("Activity", createActivityTab ());
            tab.addTab("Description", createDescriptionTab ());
            tab.addTab("Protocol", createProtocolTab ());
            tab.addTab("Targets", createTargetTab ());
            tab.addTab("Documents", createDocTab ());
            
            tab.addChangeListener(new ChangeListener () {
                    public void stateChanged (ChangeEvent e) {
                        updateTabTrailer ();
                    }
                });
            
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(tab);

            tabbed = tab;
            return pane;
        }
                          
        /**
         * The trailer is read from the selected tab's "trailerUI" client property; only the
         * Activity tab sets one, so the other tabs show none. Any stored value must be an
         * AssayTrailer.
         */
        void updateTabTrailer () {
            JComponent c = (JComponent)tabbed.getSelectedComponent();
            AssayTrailer trailer = 
                (AssayTrailer)c.getClientProperty("trailerUI");
            tabbed.setTabTrailingComponent(trailer);
            
            if (trailer != null) {
                trailer.setAssay(assay);
            }
        }

        /**
         * The pane acts as the grid's annotator and highlighter and listens to the shared range
         * model to resize grid cells. The histogram starts at a quarter of the split's width.
         */
        Component createActivityTab () {
            grid = new Grid ();
            grid.setCellRenderer(new AssayCellRenderer ());
            grid.setCellEditor(new AssayCellEditor ());
            grid.setCellAnnotator(this);
            grid.setCellHighlighter(this);
            
            JSplitPane split = createSplitPane (JSplitPane.HORIZONTAL_SPLIT);
            split.setLeftComponent(hpp = new HistogramPlotPane ());
            split.setRightComponent(UIUtil.iTunesScrollPane(grid));
            split.setDividerLocation(.25);
            split.setBackground(Color.white);
            getBoundedRangeModel().addChangeListener(this);
            
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(split);
            // The trailer is stored on the tab's own component, where updateTabTrailer looks for
            // it.
            pane.putClientProperty
                ("trailerUI", new AssayActivityTrailer ());

            return pane;
        }

        Component createDescriptionTab () {
            JPanel pane = new JPanel (new BorderLayout ());
            pane.setBackground(Color.white);
            pane.add(UIUtil.iTunesScrollPane(descEP = createEP()));
            descEP.setOpaque(true);
            return pane;
        }

        Component createProtocolTab () {
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(UIUtil.iTunesScrollPane(protoEP = createEP()));
            protoEP.setOpaque(true);
            return pane;
        }

        Component createTargetTab () {
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(UIUtil.iTunesScrollPane(targetEP = createEP()));
            targetEP.setOpaque(true);
            return pane;
        }

        Component createDocTab () {
            JPanel pane = new JPanel (new BorderLayout ());
            pane.add(UIUtil.iTunesScrollPane(docEP = createEP()));
            docEP.setOpaque(true);
            return pane;
        }
        
        /*----------------------------------------------------------------------
         * Grid cell annotation and highlighter
         *---------------------------------------------------------------------*/
        public String getGridCellAnnotation (Grid g, Object v, int c) {
            // Text under each grid cell: qualifier, formatted value and unit, with a "=" or
            // missing qualifier left out. Qualifier "<", value 0.02 and unit U give <0.0200 U; a
            // null value gives no annotation.
            Activity a = (Activity)v;
            Object val = a.getValue();
            if (val != null) {
                double x = ((Number)val).doubleValue();
                String qual = a.getQualifier();
                if (qual != null && qual.equals("="))
                    qual = "";
                else if (qual == null)
                    qual = "";
                
                return qual+String.format(format (x), x)
                    +" "+a.getUnit();
            }
            return null;
        }
        
        /**
         * The corner badge shows the activity's score as text.
         */
        public String getGridCellBadgeAnnotation (Grid g, Object v, int c) {
            return String.valueOf(((Activity)v).getScore());
        }

        /**
         * Cell tint from the activity's sample category, compared without regard to case; any
         * other or missing category gives no tint.
         */
        public Color getCellColor (Grid g, Object value, int cell) {
            String cat = (String)((Activity)value)
                .get("ActivitySampleCategory");
            if (cat != null) {
                if ("purchased".equalsIgnoreCase(cat)) {
                    return COLOR_PURCHASED;
                }
                else if ("synthesized".equalsIgnoreCase(cat)) {
                    return COLOR_SYNTHESIZED;
                }
            }
            
            return null;
        }
        
        /**
         * The new cell size is applied later on the event queue through invokeLater, not inside
         * the range model's notification.
         */
        public void stateChanged (ChangeEvent e) {
            final BoundedRangeModel range =
                (BoundedRangeModel)e.getSource();
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        grid.setCellSize(range.getValue());
                    }
                });
        }
        
        public void clear () {
            clearAssay ();
        }

        /**
         * A new tree model is built from all of the project's assays on every update, and every
         * group is expanded. The Assay column is found by its header name and given a width of
         * 100.
         */
        public void update (Project proj) {
            ProjectData pd = (ProjectData)proj.getExtObj();
            
            asstab.setTreeTableModel(new AssayTreeTableModel
                                     (pd.getAssays()));
            
            asstab.expandAll();
            
            for (Enumeration<TableColumn> en = 
                     asstab.getColumnModel().getColumns();
                 en.hasMoreElements(); ) {
                TableColumn column = en.nextElement();
                if ("assay".equalsIgnoreCase
                    ((String)column.getHeaderValue())) {
                    column.setPreferredWidth(100);
                }
            }
            
            pd.getScaffolds();
        }
    }

    /**
     * Pairs one scaffold with one assay; the assay columns of the scaffold table hold these. It
     * defines no equals or hashCode, so maps keyed by it match by identity, which is why
     * ScaffoldTableModel caches each instance.
     */
    static class ScaffoldCell {
        Fragment fragment;
        Assay assay;
        
        ScaffoldCell (Fragment fragment, Assay assay) {
            this.fragment = fragment;
            this.assay = assay;
        }
        
        /**
         * Used as the data name of the cell histogram, for example 12-34 for fragment 12 and assay
         * 34.
         */
        @Override
        public String toString () {
            return fragment.getId()+"-"+assay.getId();
        }
    }

    /**
     * Rows are scaffolds. Four fixed columns (scaffold, probe, potency and analog count) come
     * first, then one column per assay that has activities for any scaffold's compounds.
     */
    class ScaffoldTableModel extends AbstractTableModel
        implements AssayPanel {
        ProjectData proj;
        Assay[] assays;
        Fragment[] scaffolds;
        /**
         * Cache of ScaffoldCell objects by row and assay column, filled on first read, so repeated
         * getValueAt calls return the same object.
         */
        ScaffoldCell[][] cells;
        int rgroups;
        Object[][] columns = {
            { "Scaffold", Fragment.class },
            { "Probe", Compound.class },
            { "Potency", String.class },
            { "Analogs", Integer.class }
        };

        void clear () {
            assays = null;
            scaffolds = null;
            cells = null;
            proj = null;
            fireTableStructureChanged ();
        }

        /**
         * An assay is added once, at the first scaffold whose compound ids have activities in it,
         * because the break stops further checks. Categories set the column order, and the cell
         * cache is made anew to match the new size.
         */
        void setData (ProjectData pd) {
            proj = pd;
            scaffolds = pd.getScaffolds();
            List<Assay> asses = new ArrayList<Assay>();
            for (String cat : AssayCategories) {
                for (Assay a : pd.getAssays(cat)) {
                    AssayData ad = (AssayData)a.getExtObj();
                    for (Fragment f: scaffolds) {
                        Activity[] acts = ad.getActivities
                            (f.get("FragmentCompound", new String[0]));
                        if (acts.length > 0) {
                            asses.add(a);
                            break;
                        }
                    }
                }
            }
            assays = asses.toArray(new Assay[0]);
            cells = new ScaffoldCell[scaffolds.length][assays.length];
            fireTableStructureChanged ();
        }

        /**
         * Fixed columns carry no assay; with four fixed columns, model column 5 maps to assays[1].
         */
        public Assay getAssay (int column) {
            if (column < columns.length)
                return null;
            return assays[column - columns.length];
        }

        /**
         * Before any data only the four fixed headers remain.
         */
        public int getColumnCount () {
            return assays != null
                ? (assays.length + columns.length) : columns.length;
        }

        public int getRowCount () {
            return scaffolds != null ? scaffolds.length : 0;
        }

        public Class getColumnClass (int col) {
            if (col < columns.length)
                return (Class)columns[col][1];
            return ScaffoldCell.class;
        }

        public String getColumnName (int col) {
            if (col < columns.length)
                return (String)columns[col][0];
            return "Assay "+assays[col-columns.length].getExtId();
        }

        /**
         * Fixed columns ask ProjectData for the scaffold's probe and for its potency activity;
         * potency is shown as value and unit text, or null when there is no value. Analogs is the
         * number of compound ids on the scaffold.
         */
        public Object getValueAt (int row, int col) {
            Fragment f = scaffolds[row];
            if (col < columns.length) {
                if (col == 0) {
                    return f;
                }
                else if (col == 1) {
                    return proj.getProbe(f);
                }
                else if (col == 2) {
                    Activity act = proj.getActivity(f);
                    if (act != null && act.getValue() != null) {
                        return act.getValue()+" "+act.getUnit();
                    }
                    return null;
                }
                else if (col == 3) {
                    String[] cmpds = f.get("FragmentCompound", new String[0]);
                    return cmpds.length;
                }
            }
            
            // Shifts past the fixed columns, then reuses the cell for this scaffold and assay or
            // makes and caches it.
            col -= columns.length;
            Object val = cells[row][col];
            if (val == null) {
                val = cells[row][col] =
                    new ScaffoldCell (f, assays[col]);
            }
            return val;
        }

        /**
         * Scaffold and probe structures can be opened in MolCellEditor; assay cells cannot be
         * edited.
         */
        public boolean isCellEditable (int row, int col) {
            return col == 0 || col == 1;
        }
    }

    /**
     * Single-column model that lists compounds, with a blank header so the column has no visible
     * title.
     */
    class RGroupRowTableModel extends AbstractTableModel {
        Compound[] rows;

        void setRows (Compound[] rows) {
            this.rows = rows;
            fireTableStructureChanged ();
        }

        public int getColumnCount () {
            return 1;
        }
        
        public int getRowCount () {
            return rows != null ? rows.length : 0;
        }

        public String getColumnName (int col) {
            return "            ";
        }

        public Class getColumnClass (int col) {
            return Compound.class;
        }

        public Object getValueAt (int row, int col) {
            return rows[row];
        }
    }
    
    /**
     * R-group table for one ScaffoldCell: one row per compound among the scaffold's analogs with
     * activity in that assay, showing its activities and one structure column per R-group label.
     */
    class RGroupTableModel extends AbstractTableModel {
        ScaffoldCell cell;
        Molecule scaffold;
        String[] rlabels;
        Molecule[][] rgroups;
        Compound[] rows;
        /**
         * Activities per compound for the current cell, keyed by each activity's ext object.
         */
        Map<Compound, List<Activity>> acts =
            new HashMap<Compound, List<Activity>>();
        Object[][] columns = {
            { "Compound", Compound.class },
            { "Activity", Activity[].class }
        };
        
        /**
         * A null cell clears the table and stops here.
         */
        void setCell (ScaffoldCell cell) {
            this.cell = cell;
            if (cell == null) {
                clear ();
                return;
            }
            
            scaffold = (Molecule)cell.fragment.getExtObj();
            rlabels = cell.fragment.get
                ("FragmentRGroupLabels", new String[0]);
            AssayData ad = (AssayData)cell.assay.getExtObj();
            // The map is emptied, then refilled by grouping the assay's activities for the
            // scaffold's compound ids under their compounds.
            acts.clear();
            for (Activity act :
                     ad.getActivities
                     (cell.fragment.get
                      ("FragmentCompound", new String[0]))) {
                Compound c = (Compound)act.getExtObj();
                List<Activity> av = acts.get(c);
                if (av == null)
                    acts.put(c, av = new ArrayList<Activity>());
                av.add(act);
            }
            
            // Each list is sorted with EntityUtils.compare in reverse, so the activity that
            // compares greatest there comes first.
            for (List<Activity> av : acts.values()) {
                Collections.sort(av, new Comparator<Activity> () {
                        public int compare (Activity a, Activity b) {
                            return EntityUtils.compare(b, a);
                        }
                    });
            }
            
            // Rows are ordered by their first activity, again in reverse. Every list built above
            // holds at least one activity, so the size fallback is not reached from here.
            rows = acts.keySet().toArray(new Compound[0]);
            Arrays.sort(rows, new Comparator<Compound> () {
                    public int compare(Compound c1, Compound c2) {
                        List<Activity> av1 = acts.get(c1);
                        List<Activity> av2 = acts.get(c2);
                        if (!av1.isEmpty() && !av2.isEmpty()) {
                            return EntityUtils.compare(av2.get(0), av1.get(0));
                        }
                        return av2.size() - av1.size();
                    }
                });
            
            // For row i and label j, the compound's property named Rg plus the fragment id is
            // parsed into a molecule. The label names a property on that molecule whose value
            // ChemUtil.decode turns into the R-group; a missing label leaves a null cell. The
            // parsed molecule replaces the compound's ext object.
            rgroups = new Molecule[rows.length][rlabels.length];
            for (int i = 0; i < rows.length; ++i) {
                Compound c = rows[i];
                Molecule mol = EntityUtils.toMol
                    ((String)c.get("Rg"+cell.fragment.getId()));
                c.setExtObj(mol);
                for (int j = 0; j < rlabels.length; ++j) {
                    String rg = mol.getProperty(rlabels[j]);
                    if (rg != null) {
                        rgroups[i][j] = ChemUtil.decode(rg);
                    }
                }
            }
            fireTableStructureChanged ();
        }

        /**
         * Column count drops to zero while cell is null, and rlabels becomes an empty array rather
         * than null.
         */
        void clear () {
            cell = null;
            rows = null;
            rlabels = new String[0];
            fireTableStructureChanged ();
        }

        /**
         * Two fixed columns plus one per R-group label, so labels R1 and R2 give four columns.
         */
        public int getColumnCount () {
            if (cell == null)
                return 0;
            return columns.length + rlabels.length;
        }

        public String getColumnName (int col) {
            if (col < columns.length)
                return (String)columns[col][0];
            return rlabels[col - columns.length];
        }

        public Class getColumnClass (int col) {
            if (col < columns.length)
                return (Class)columns[col][1];
            return Molecule.class;
        }

        public int getRowCount () {
            return rows != null ? rows.length : 0;
        }

        /**
         * Column 1 returns a new array built from the sorted activity list; columns from 2 on read
         * rgroups, which may hold null.
         */
        public Object getValueAt (int row, int col) {
            Compound c = rows[row];
            if (col == 0)
                return c;

            if (col == 1) {
                List<Activity> av = acts.get(c);
                if (av != null) {
                    return av.toArray(new Activity[0]);
                }
                return null;
            }

            return rgroups[row][col - columns.length];
        }

        /**
         * Editability follows the column class: compound and R-group molecule columns open
         * MolCellEditor, and the activity column does not.
         */
        public boolean isCellEditable (int row, int col) {
            Class cls = getColumnClass(col);
            return Molecule.class.isAssignableFrom(cls)
                || Compound.class.isAssignableFrom(cls);
        }
    }

    /**
     * Draws one assay cell of the scaffold table, either as a small potency histogram or as text
     * tokens that summarize outcomes.
     */
    class ScaffoldCellRenderer
        extends JPanel implements TableCellRenderer {

        boolean showActivity = true;
        /**
         * Histograms per ScaffoldCell, built once and reused on later paints; ScaffoldPane.clear
         * empties it before each update.
         */
        Map<ScaffoldCell, Histogram> acthist =
            new HashMap<ScaffoldCell, Histogram>();
        HistogramPlotPane histogram = new HistogramPlotPane ();
        TokenCellEditorRenderer tokenRenderer
            = new TokenCellEditorRenderer ();
        ActivityCellRenderer renderer = new ActivityCellRenderer ();
        
        ScaffoldCellRenderer () {
            setBackground(Color.white);
            tokenRenderer.setOutlineVisible(true);
        }
        
        public Component getTableCellRendererComponent
            (JTable table, Object value, boolean selected, 
             boolean hasFocus, int row, int column) {
            
            // The background is set before the null check so empty cells still show the selection
            // color.
            setBackground(selected ? table.getSelectionBackground()
                          : table.getBackground());
            
            if (value == null) {
                return this;
            }
            
            ScaffoldCell cell = (ScaffoldCell)value;
            histogram.setBackground(selected ? table.getSelectionBackground()
                                    : table.getBackground());
            histogram.clear();
            AssayData ad = (AssayData)cell.assay.getExtObj();
            Activity[] acts = ad.getActivities
                (cell.fragment.get("FragmentCompound", new String[0]));
            // Above two activities, values of active outcomes are scaled by 1e-6 and turned into
            // their negative base-10 log, so 10 becomes 5 and 0.1 becomes 7. A ten-bin histogram
            // over the seen range is built only when more than two such values exist and they
            // differ.
            if (acts.length > 2) {
                Histogram hist = acthist.get(cell);
                if (hist == null) {
                    double min = Double.POSITIVE_INFINITY;
                    double max = Double.NEGATIVE_INFINITY;
                    ArrayList<Double> values = new ArrayList<Double>();
                    for (Activity a : acts) {
                        Object v = a.getValue();
                        if (v != null
                            && a.getOutcome() == Activity.Outcome.Active) {
                            double x = ((Number)v).doubleValue();
                            x = -Math.log10(x*1e-6);
                            if (x < min)
                                min = x;
                            if (x > max)
                                max = x;
                            values.add(x);
                        }
                    }
                    
                    if (values.size() > 2 && min < max) {
                        hist = new Histogram (10, min, max);
                        for (Double x : values) {
                            hist.increment(x);
                        }
                        acthist.put(cell, hist);
                    }
                }
                
                if (hist != null) {
                    histogram.setLabel(ad.getHistogramLabel());
                    histogram.setData(cell.toString(), hist);
                    return histogram;
                }
            }
            
            // Token fallback. Under five activities each gives one token: value and unit for an
            // Active or Probe outcome that has both, otherwise, through the switch fall-through,
            // the outcome name. From five up, tokens count Active, Inconclusive and Inactive in
            // that order; four active and three inactive give Active 4 and Inactive 3.
            List<String> values = new ArrayList<String>();
            if (acts.length < 5) {
                for (Activity a : acts) {
                    switch (a.getOutcome()) {
                    case Active:
                    case Probe:
                        if (a.getValue() != null && a.getUnit() != null) {
                            values.add(a.getValue()+" "+a.getUnit());
                            break;
                        }
                        
                    default:
                        values.add(a.getOutcome().toString());
                    }
                }
            }
            else {
                Map<Activity.Outcome, Integer> counts =
                    new HashMap<Activity.Outcome, Integer>();
                for (Activity a: acts) {
                    Integer c = counts.get(a.getOutcome());
                    counts.put(a.getOutcome(), c == null ? 1 : c+1);
                }
                
                for (Activity.Outcome out : new Activity.Outcome[]{
                        Activity.Outcome.Active,
                            Activity.Outcome.Inconclusive,
                            Activity.Outcome.Inactive
                    }) {
                    Integer c = counts.get(out);
                    if (c != null)
                        values.add(out+" "+c);
                }
            }
            return tokenRenderer.getTableCellRendererComponent
                (table, values.toArray(new Object[0]),
                 selected, hasFocus, row, column);
        }
        
        void clear () {
            acthist.clear();
        }
    }
    
    /**
     * Scaffold-by-assay table on top; a click on an assay cell fills the R-group table and a
     * tabbed scaffold view with an assay summary below.
     */
    class ScaffoldPane extends UIRecordPanel<Project>
        implements ChangeListener, ActionListener, ListSelectionListener {
        JTable tab;
        JTable acttab;
        ScaffoldTableModel model;
        RGroupTableModel rgroup;
        MViewPane scaffold;
        JEditorPane scafEP;
        TrailerPane trailer;
        Map<String, JLabel> labels = new HashMap<String, JLabel>();
        
        /**
         * Set at the end of update; updateSelection reads its ProjectData.
         */
        Project project;
        
        /**
         * The trailer holds the same category legend as the probe tab; the pane also listens to
         * the shared range model for row heights.
         */
        ScaffoldPane () {
            super (new BorderLayout());
            JSplitPane split =
                createSplitPane(JSplitPane.VERTICAL_SPLIT);
            split.setTopComponent(createScaffoldPane());
            split.setBottomComponent(createDetailPane());
            split.setResizeWeight(.5);
            add (split);
            setBackground(Color.white);

            Box box = Box.createHorizontalBox();
            for (String cat : AssayCategories) {
                RoundLabel l = new RoundLabel (cat);
                labels.put(cat, l);
                l.setFillVisible(true);
                l.setFillPaint(AssayColors.get(cat));
                box.add(l);
                box.add(Box.createHorizontalStrut(5));
            }
            
            trailer = new TrailerPane (new BorderLayout ());
            trailer.add(box);
            getBoundedRangeModel().addChangeListener(this);
        }

        /**
         * Scaffold and compound columns get separate renderers, and only the compound one shows
         * labels. Cell selection lets a click pick a single scaffold-assay cell.
         */
        Component createScaffoldPane () {
            tab = new JXTable ();
            tab.setAutoCreateColumnsFromModel(true);
            MolCellRenderer mcr = new MolCellRenderer ();
            tab.setDefaultRenderer(Fragment.class, mcr);
            tab.setDefaultEditor(Fragment.class, new MolCellEditor ());
            
            mcr = new MolCellRenderer ();
            mcr.setLabelVisible(true);
            tab.setDefaultRenderer(Compound.class, mcr);
            tab.setDefaultEditor(Compound.class, new MolCellEditor ());
            tab.setDefaultRenderer
                (ScaffoldCell.class, new ScaffoldCellRenderer ());

            tab.setModel(model = new ScaffoldTableModel ());
            tab.setRowHeight(getBoundedRangeModel().getValue());
            tab.setShowGrid(false);
            tab.setShowHorizontalLines(true);
            tab.setShowVerticalLines(false);
            tab.setCellSelectionEnabled(true);
            
            tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            ((JXTable)tab).packAll();

            // The detail area is refreshed on mouse clicks only; moving the selection by keyboard
            // does not call updateSelection.
            MouseAdapter adapter = new MouseAdapter () {
                    @Override
                    public void mouseClicked (MouseEvent e) {
                        updateSelection ();
                    }
                };
            tab.addMouseListener(adapter);
            
            JTableHeader header = tab.getTableHeader();
            TableCellRenderer renderer = header.getDefaultRenderer();
            header.setDefaultRenderer
                (new PanelHeaderCellRenderer (renderer));
            
            return UIUtil.iTunesScrollPane(tab);
        }

        Component createDetailPane () {
            JSplitPane split = createSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            split.setLeftComponent(createRGroupPane ());
            split.setRightComponent(createRGroupTable ());
            split.setResizeWeight(.25);
            return split;
        }

        Component createRGroupPane () {
            scaffold = new MViewPane
                ();
            scafEP = createEP ();
            scafEP.setOpaque(true);
            
            JideTabbedPane tab = new JideTabbedPane ();
            tab.setTabShape(JideTabbedPane.SHAPE_BOX);
            tab.setTabPlacement(JideTabbedPane.BOTTOM);
            tab.addTab("Scaffold", scaffold);
            tab.addTab("Assay", UIUtil.iTunesScrollPane(scafEP));
            
            return tab;
        }

        /**
         * Rebuilds columns by header name, so R-group columns such as R1 keep their TableColumn,
         * width and place across scaffolds. With old columns Compound, Activity, R1, R2 and a new
         * model Compound, Activity, R1, R3, R1 is kept with model index 2, R2 is removed and R3 is
         * added.
         */
        Component createRGroupTable () {
            acttab = new JTable () {
                    // keeps existing columns matched by header name
                    public void createDefaultColumnsFromModel() {
                        // Model column index to name, for the columns not yet matched.
                        Map<Integer, String> columns =
                            new HashMap<Integer, String>();
                        for (int c = 0; c < getModel().getColumnCount(); ++c) {
                            columns.put(c, getModel().getColumnName(c));
                        }

                        getColumnModel();
                        List<TableColumn> remove = new ArrayList<TableColumn>();
                        for (Enumeration<TableColumn> en
                                 = getColumnModel().getColumns();
                             en.hasMoreElements(); ) {
                            TableColumn tc = en.nextElement();
                            int column = -1;
                            for (Map.Entry<Integer, String> me
                                     : columns.entrySet()) {
                                if (me.getValue().equals
                                    ((String)tc.getHeaderValue())) {
                                    column = me.getKey();
                                    tc.setModelIndex(column);
                                    break;
                                }
                            }

                            // Matched indices leave the map, so only new names remain. Unmatched
                            // view columns are collected and removed after the loop, while the
                            // column enumeration is no longer in use.
                            if (column >= 0)
                                columns.remove(column);
                            else
                                remove.add(tc);
                        }

                        for (TableColumn tc : remove) {
                            getColumnModel().removeColumn(tc);
                        }
                        
                        // New columns get fixed widths for Compound (120) and Activity (100);
                        // R-group columns keep the TableColumn default width.
                        for (Map.Entry<Integer, String> me
                                 : columns.entrySet()) {
                            int index = me.getKey();
                            TableColumn column = new TableColumn (index);
                            column.setHeaderValue(getModel().getColumnName(index));
                            if (index == 0) {
                                column.setPreferredWidth(120);
                            }
                            else if (index == 1) {
                                column.setPreferredWidth(100);
                            }
                            getColumnModel().addColumn(column);
                        }
                    }
                };

            acttab.setAutoCreateColumnsFromModel(true);
            MolCellRenderer mcr = new MolCellRenderer ();
            mcr.setLabelVisible(true);
            acttab.setDefaultRenderer(Compound.class, mcr);
            acttab.setDefaultEditor(Compound.class, new MolCellEditor ());
            mcr = new MolCellRenderer ();
            mcr.setAtomMapVisible(true);
            acttab.setDefaultRenderer(Molecule.class, mcr);
            acttab.setDefaultEditor(Molecule.class, new MolCellEditor ());
            acttab.setDefaultRenderer
                (Activity[].class, new ActivityCellRenderer ());
            acttab.setDefaultRenderer
                (String[].class, new TokenCellEditorRenderer (true));

            acttab.setModel(rgroup = new RGroupTableModel ());
            acttab.setRowHeight(getBoundedRangeModel().getValue());
            acttab.setShowGrid(false);
            acttab.setShowHorizontalLines(true);
            acttab.setShowVerticalLines(false);
            acttab.setCellSelectionEnabled(true);
            
            acttab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tab.getTableHeader();
            
            return UIUtil.iTunesScrollPane(acttab);
        }
        
        /**
         * Gives every column of t the current range value as its preferred width.
         */
        void adjustColumnWidths (JTable t) {
            Enumeration<TableColumn> en = 
                t.getColumnModel().getColumns();
            while (en.hasMoreElements()) {
                TableColumn tc = en.nextElement();
                tc.setPreferredWidth(getBoundedRangeModel().getValue());
            }
        }

        public void actionPerformed (ActionEvent e) {
        }

        public void valueChanged (ListSelectionEvent e) {
        }

        /**
         * The structure view and summary are reset first. A ScaffoldCell selection loads its
         * R-groups, the scaffold molecule and an HTML summary; any other selected cell clears the
         * R-group table, and with no selection only the reset happens.
         */
        void updateSelection () {
            int row = tab.getSelectedRow();
            int col = tab.getSelectedColumn();
            scaffold.setM(0, (Molecule)null);
            scafEP.setText(null);
            if (row >= 0 && col >= 0) {
                Object value = tab.getValueAt(row, col);
                if (value != null && (value instanceof ScaffoldCell)) {
                    ScaffoldCell cell = (ScaffoldCell)value;
                    ProjectData pd = (ProjectData)project.getExtObj();
                    logger.info("Scaffold "+cell.fragment.getId()+": "+cell.fragment.getXRefs().length+" analogs");
                    
                    rgroup.setCell(cell);
                    
                    scaffold.setM(0, (Molecule)cell.fragment.getExtObj());
                    
                    StringBuilder sb = new
                        StringBuilder ("<body style=\"font: 10px 'Lucida Grande',Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
                    sb.append("<table>");
                    sb.append("<tr valign=\"top\"><td align=\"right\">"
                              +"<b>Assay</b></td><td>"
                              +cell.assay.getName()+"</td></tr>");
                    // Analogs shows distinct tested compounds over all compound ids, for example
                    // 6/10. Outcome counts are kept in a TreeMap, so rows follow the Outcome enum
                    // order.
                    String[] analogs = cell.fragment
                        .get("FragmentCompound", new String[0]);
                    Map<Activity.Outcome, Integer> out =
                        new TreeMap<Activity.Outcome, Integer>();
                    Set cmpds = new HashSet ();
                    AssayData ad = (AssayData)cell.assay.getExtObj();
                    for (Activity act : ad.getActivities(analogs)) {
                        cmpds.add(act.getExtObj());
                        Integer c = out.get(act.getOutcome());
                        out.put(act.getOutcome(), c == null ? 1 : c+1);
                    }
                    sb.append("<tr valign=\"top\"><td align=\"right\">"
                              +"<b>Analogs</b></td><td>"
                              +cmpds.size()+"/"+analogs.length+"</td></tr>");
                    
                    for (Map.Entry<Activity.Outcome, Integer> me
                             : out.entrySet()) {
                        sb.append("<tr valign=\"top\"><td align=\"right\">"
                                          +"<b>"+me.getKey()+"</b></td><td>"
                                          +me.getValue()+"</td></tr>");
                    }
                    sb.append("</table>");
                    scafEP.setText(sb.toString());
                }
                else {
                    rgroup.clear();
                }
            }
        }
        
        /**
         * Range changes resize rows in both tables; column widths change only in update.
         */
        public void stateChanged (ChangeEvent e) {
            BoundedRangeModel range =
                (BoundedRangeModel)e.getSource();
            tab.setRowHeight(range.getValue());
            acttab.setRowHeight(range.getValue());
        }
        
        /**
         * The renderer's histogram cache is dropped as well, because it is keyed by cells of the
         * previous data.
         */
        public void clear () {
            model.clear();
            ScaffoldCellRenderer renderer = (ScaffoldCellRenderer)
                tab.getDefaultRenderer(ScaffoldCell.class);
            renderer.clear();
            scafEP.setText(null);
            rgroup.clear();
            scaffold.setM(0, (Molecule)null);
        }
        
        /**
         * Clears first so histograms and R-groups of the old project go away; the legend counts
         * are rebuilt the same way as in the probe tab, and project is stored last.
         */
        public void update (Project proj) {
            clear ();
            
            ProjectData pd = (ProjectData)proj.getExtObj();
            for (Map.Entry<String, JLabel> me : labels.entrySet()) {
                Assay[] asses = pd.getAssays(me.getKey());
                me.getValue().setText
                    (me.getKey()+" ("
                     +(asses != null ? asses.length: 0)+")");
            }
            model.setData(pd);
            adjustColumnWidths (tab);
            
            project = proj;
        }

        public TrailerPane trailer () {
            return trailer;
        }
    }

    /**
     * Instruments a project in the background, then loads every form once the work is done.
     */
    class ViewLoader extends SwingWorker<Project, Void>  {
        Project proj;
        
        ViewLoader (Project proj) {
            this.proj = proj;
        }
        
        /**
         * Returns null when instrumenting throws or leaves no ProjectData, so done loads nothing.
         */
        protected Project doInBackground () {
            try {
                EntityUtils.instrument
                    (getContent().getDataSourceLocator(), proj);
                
                ProjectData pd = (ProjectData)proj.getExtObj();
                if (pd == null)
                    return null;
                
                logger.info(pd.getProbes().length+" probes, "
                            +pd.getAssays().length+" assays");

                return proj;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Error instrumenting project", ex);
            }
            
            return null;
        }

        /**
         * Runs on the event thread; get gives back the background result, and the loading message
         * is removed even when loading throws.
         */
        protected void done () {
            try {
                Project p = get();
                if (p != null) {
                    loadView (p);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Error loading project view", ex);
            }

            setMessage (null);
        }
    }

    private JTabbedPane tabbed;
    /**
     * Shared size model, created on first request by getBoundedRangeModel.
     */
    private BoundedRangeModel range;
    /**
     * Tab forms in tab order; loadView and clear go through them in that order.
     */
    private List<UIRecord<Project>> forms;
    
    /**
     * Shows the first entity right away when the content holds any.
     */
    public ProjectRecordViewPanel (ProjectContent content) {
        super (content);
        
        if (!content.getEntities().isEmpty()) // prepare
            updateView (0);
    }

    /**
     * Made on first use, so any caller, createView included, gets a list whatever the order of
     * calls.
     */
    synchronized List<UIRecord<Project>> getForms() {
        if (forms == null) {
            forms = new ArrayList<UIRecord<Project>>();
        }
        
        return forms;
    }

    /**
     * Each tab's UIRecord is stored as a client property on the tabbed pane under its title; the
     * change listener reads it back to show that form's trailer, or none.
     */
    @Override
    protected JComponent createView () {
        JideTabbedPane tabbed = new JideTabbedPane ();
        tabbed.setTabShape(JideTabbedPane.SHAPE_BOX);
        tabbed.addChangeListener(new ChangeListener () {
                public void stateChanged (ChangeEvent e) {
                    JideTabbedPane tab = (JideTabbedPane)e.getSource();
                    int index = tab.getSelectedIndex();
                    if (index >= 0) {
                        String name = tab.getTitleAt(index);
                        UIRecord ui = 
                            (UIRecord)tab.getClientProperty(name);
                        tab.setTabTrailingComponent
                            (ui != null ? ui.trailer() : null);
                    }
                }
            });
        
        // The order here sets both the tab order and the update order.
        Object[][] forms = {
            { "Summary", new SummaryPane () },
            { "Probes", new ProbesPane () },
            { "Assays", new AssaysPane () },
            { "Scaffolds", new ScaffoldPane () }
        };
        
        for (Object[] f: forms) {
            String name = (String)f[0];
            UIRecord ui = (UIRecord)f[1];
            tabbed.addTab(name, ui.component());

            tabbed.putClientProperty(name, ui);
            getForms().add(ui);
        }
    
        JPanel pane = new JPanel (new BorderLayout ());
        pane.add(tabbed);
    
        this.tabbed = tabbed;
    
        return pane;
    }

    @Override
    protected void clear () {
        for (UIRecord<Project> f: getForms()) {
            f.clear();
        }
        
        super.clear();
    }

    /**
     * Null only runs the base show, and a non-Project is rejected. Missing ProjectData shows a
     * loading message and starts ViewLoader; otherwise the forms are updated at once.
     */
    @Override
    protected void show (Entity e) {
        super.show(e);
        if (e == null)
            return;
        
        if (!(e instanceof Project))
            throw new IllegalArgumentException ("Entity is not an Project instance!");
        
        Project proj = (Project)e;
        ProjectData pd = (ProjectData)proj.getExtObj();
        if (pd == null) {
            setMessage ("Loading view...");
            new ViewLoader (proj).execute();
        }
        else {
            logger.info(pd.getProbes().length+" probes, "
                        +pd.getAssays().length+" assays");
            loadView (proj);
        }
    }

    void loadView (Project proj) {
        for (UIRecord<Project> f: getForms()) {
            f.update(proj);
        }
    }

    /**
     * Value 100 within 80 to 500, extent 0; each form reads it for sizes and listens for changes.
     */
    @Override
    public BoundedRangeModel getBoundedRangeModel () {
        if (range == null) {
            range = new DefaultBoundedRangeModel (100, 0, 80, 500);
            range.addChangeListener(this);
        }
        return range;
    }

    /**
     * Required by ChangeListener; a change of the range model needs no work at this level.
     */
    public void stateChanged (ChangeEvent e) {
        // RecordViewPanel model changed
    }
}
