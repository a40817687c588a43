/*
 * Shows one assay as a tabbed record view. show checks that the entity is an Assay, passes it to
 * EntityUtils.instrument with the content's data source locator, then hands it to every form in
 * the forms list, which clear and refill themselves from the assay's AssayData. The Summary tab
 * shows the id, type, title and a histogram; the Activities tab lays out each activity's compound
 * in a grid annotated with its formatted value. The range model is state shared with
 * ActivitiesRecord2, whose grid cell size follows its value.
 */
package tripod.ui.content;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import tripod.core.Activity;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayData;
import tripod.core.CompoundRegistry;
import tripod.core.Entity;
import tripod.core.util.EntityUtils;
import tripod.ui.base.EntityTable;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.Grid;
import tripod.ui.base.GridCellAnnotator;
import tripod.ui.base.HistogramPlotPane;
import tripod.ui.base.MolCellEditor;
import tripod.ui.base.MolCellRenderer;
import tripod.ui.util.ColorUtil;
import tripod.ui.util.UIUtil;

public class AssayRecordViewPanel extends RecordViewPanel implements ChangeListener {
    private static Logger logger =
        Logger.getLogger(AssayRecordViewPanel.class.getName());

    /**
     * Value 100 inside a 50 to 200 range with zero extent; the grid in ActivitiesRecord2 uses the
     * current value as its cell size.
     */
    private BoundedRangeModel range =
            new DefaultBoundedRangeModel (100, 0, 50, 200);

    private ActivityRegistry actReg;
    private CompoundRegistry cmpReg;
    private List<UIRecord<Assay>> forms;
    
    class SummaryRecord extends UIRecordPanel<Assay> {
        JTextField aidTF;
        JTextField typeTF;
        JEditorPane descEP;
        HistogramPlotPane hpp;
        
        /**
         * Two columns: the id, type and title stack in the first, and the histogram spans the rows
         * of the second; the title row keeps at least 50 units and grows.
         */
        SummaryRecord () {
            super (new MigLayout 
                   ("wrap", 
                    "[225lp,grow 75,fill]para[225lp,grow 25,fill]",
                    "[]unrel[]unrel[min:50,grow 50,fill]"));
            
            add (aidTF = field (), "growx");
            aidTF.setBorder
                (BorderFactory.createTitledBorder (BORDER, "Assay Id"));
            add (hpp = new HistogramPlotPane (), "spany, grow");
            add (typeTF = field (), "growx");
            typeTF.setBorder
                (BorderFactory.createTitledBorder (BORDER, "Type"));
            add (createSimpleScrollPane ("Title", descEP = createEP ()), 
                 "growx");
        }

        public void clear () {
            aidTF.setText(null);
            typeTF.setText(null);
            descEP.setText(null);
            hpp.clear();
        }

        public void update (Assay assay) {
            clear ();

            aidTF.setText(assay.getExtId());
            typeTF.setText(assay.getType());
            
            // Wraps the title in an HTML body carrying an inline font and colour style instead of
            // setting plain text.
            StringBuilder sb = new StringBuilder ("<body style=\"");
            sb.append("font: 10px 'Lucida Grande',Verdana, Helvetica, "
                      + "Arial, Geneva, sans-serif; ");
            sb.append("color: #333;\">");
            sb.append(assay.getTitle());
            descEP.setText(sb.toString());

            // The assay's external object must be an AssayData, or this cast throws
            // ClassCastException. Its size becomes the plot title, e.g. a size of 384 gives "N =
            // 384".
            AssayData ad = (AssayData)assay.getExtObj();
            hpp.setData(ad.getHistogramLabel(), ad.getHistogram());
            hpp.setLabel(ad.getHistogramLabel());
            hpp.setTitle("N = " +ad.size());
        }
    }

    /**
     * Table-based activities list: rows come from source, and the one Compound column draws each
     * activity's ExtObj property as a molecule. Selections are recorded so a selection change
     * arriving from elsewhere can clear this table.
     */
    class ActivitiesRecord extends UIRecordPanel<Assay>
        implements EntityTableColumnFactory,
                   EventSubscriber<ContentChangeEvent>,
                   ListSelectionListener, PropertyChangeListener {
        EntityTable table;
        Entity[] selections;
        EventList<Activity> source = (EventList)new BasicEventList ();
        
        ActivitiesRecord () {
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder());
            setLayout(new BorderLayout ());
            
            table = new EntityTable ();
            table.setRowHeight(50);
            table.setEntityColumnFactory(Activity.class, this);
            table.getSelectionModel().addListSelectionListener(this);

            table.setModel(new EntityTableModel (Activity.class, source));

            // subscribe to all the content change events
            EventBus.subscribe(ContentChangeEvent.class, this);
            
            add (UIUtil.iTunesScrollPane(table));
        }

        public void clear () {}

        /**
         * Replaces the whole list inside one write-locked block, so the table model never reads a
         * half-filled list.
         */
        public void update (Assay assay) {
            clear ();
            AssayData ad = (AssayData)assay.getExtObj();
            source.getReadWriteLock().writeLock().lock();
            try {
                source.clear();
                for (Activity activity: ad.getActivities())
                    source.add(activity);
            }
            finally {
                source.getReadWriteLock().writeLock().unlock();
            }
        }

        public void propertyChange (PropertyChangeEvent e) {
            String prop = e.getPropertyName();
            if (!"action".equals(prop))
                return;
        }
        
        /**
         * Only model columns whose class is Activity or a supertype of it get a column; any other
         * column gets an empty array. The editor reports its property changes to propertyChange.
         */
        public EntityTableColumn[] createColumns (int modelIndex,
                                                  EntityTableModel model) {
            Class clazz = model.getColumnClass(modelIndex);
            if (!clazz.isAssignableFrom(Activity.class))
                return new EntityTableColumn[0];

            ArrayList<EntityTableColumn> columns = new ArrayList<EntityTableColumn>();
            EntityTableColumn column;
            column = new EntityTableColumn ("Compound", modelIndex, model);
            column.setCellRenderer(new MolCellRenderer ("ExtObj"));
            MolCellEditor mce = new MolCellEditor
                ("ExtObj", ColorUtil.Default);
            mce.addPropertyChangeListener(this);
            column.setCellEditor(mce);
            columns.add(column);
            
            return columns.toArray(new EntityTableColumn
                                   [columns.size()]);
        }

        // ContentChangeEvent
        public void onEvent (ContentChangeEvent e) {
            // Events for other content are ignored. On a selection event the table selection is
            // cleared unless the new value is the very array this table last stored (a reference
            // comparison), so a selection made here is left alone.
            if (e.getContent() != getContent())
                return;

            String prop = e.getName();
            if (prop.equals("selection")) {
                if (selections != e.getNewValue())
                    table.getSelectionModel().clearSelection();
            }
        }
        
        // ListSelectionListener
        public void valueChanged (ListSelectionEvent e) {
            ListSelectionModel model = (ListSelectionModel)e.getSource();
            // Skips the in-between events of a drag, so selections is updated only once the
            // selection settles.
            if (model.getValueIsAdjusting())
                return;
            
            selections = table.getSelectedEntities();
        }
    }

    /**
     * Grid-based activities view: every activity adds its compound as a cell, and anno maps that
     * compound object to its annotation text.
     */
    class ActivitiesRecord2 extends UIRecordPanel<Assay>
        implements GridCellAnnotator, ChangeListener {
        Grid grid;
        Map<Object, String> anno = new HashMap<Object, String>();

        ActivitiesRecord2 () {
            setLayout(new BorderLayout ());
            
            grid = new Grid ();
            grid.setCellRenderer(new MolCellRenderer ());
            grid.setCellEditor(new MolCellEditor ());
            grid.setCellAnnotator(this);
            add (UIUtil.iTunesScrollPane(grid));

            range.addChangeListener(this);
        }

        /**
         * Compounds with no recorded value have no entry, so they get null and no annotation.
         */
        public String getGridCellAnnotation (Grid g, Object v, int c) {
            String s = anno.get(v);
            return s != null ? s : null;
        }

        public String getGridCellBadgeAnnotation (Grid g, Object v, int c) {
            return null;
        }
        
        public void clear () {
            grid.clear();
            anno.clear();
        }

        /**
         * Only activities with a non-null value, which must be a Number, get an annotation. A null
         * or "=" qualifier adds nothing, and any other qualifier is prefixed; e.g. "<", 0.25 and
         * unit "uM" give "<0.2500 uM". Since anno is keyed by compound, a later activity for the
         * same compound replaces the earlier text.
         */
        public void update (Assay assay) {
            clear ();
            AssayData ad = (AssayData)assay.getExtObj();
            for (Activity activity : ad.getActivities()) {
                Object cmpd = activity.getExtObj();
                grid.addValue(cmpd);

                Object val = activity.getValue();
                if (val != null) {
                    double x = ((Number)val).doubleValue();
                    String qual = activity.getQualifier();
                    if (qual != null && qual.equals("="))
                        qual = "";
                    else if (qual == null)
                        qual = "";

                    anno.put(cmpd, qual + String.format(format(x), x)
                             +" "+activity.getUnit());
                }
            }
        }

        /**
         * Picks a pattern by magnitude: 0 gives "0", 0.0005 gives "5.000e-04", 0.25 gives
         * "0.2500", 3.5 gives "3.500", 42 gives "42.0". Negative values are below .001 too, so -2
         * gives "-2.000e+00".
         */
        String format (double x) {
            if (x == 0.)
                return "%1$.0f";
            if (x < .001)
                return "%1$.3e";
            if (x < 1.)
                return "%1$.4f";
            if (x < 10.)
                return "%1$.3f";
            return "%1$.1f";
        }
        
        // ChangeListener
        public void stateChanged (ChangeEvent e) {
            // Deferred with invokeLater so the grid is resized on the Swing event thread, whatever
            // thread moved the range.
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        grid.setCellSize(range.getValue());
                    }
                });
        }
    }
    
    /**
     * Builds the tabs before any update, then shows the first entity at once when the content
     * already holds some.
     */
    public AssayRecordViewPanel (AssayContent content) {
        super (content);
        range.addChangeListener(this);
        initView ();

        if (!content.getEntities().isEmpty())
            updateView (0);
    }

    /**
     * The order forms are added here is both the tab order and the order in which show updates
     * them.
     */
    void initView () {
        JideTabbedPane tab = new JideTabbedPane ();
        tab.setTabShape(JideTabbedPane.SHAPE_BOX);
        
        UIRecord<Assay> form;
        getForms().add(form = new SummaryRecord ());
        tab.addTab("Summary", form.component());

        getForms().add(form = new ActivitiesRecord2 ());
        tab.addTab("Activities", form.component());
        
        getContentPane().add(tab);
    }

    /**
     * Created on first use; synchronized so concurrent first calls share one list.
     */
    synchronized List<UIRecord<Assay>> getForms () {
        if (forms == null)
            forms = new ArrayList<UIRecord<Assay>>();
        return forms;
    }
    
    protected void clear () {
        for (UIRecord<Assay> f : getForms())
            f.clear();
        super.clear();
    }

    /**
     * The superclass handles the entity first; a null entity stops there without touching the
     * forms, and a non-Assay is rejected before instrument or any form update runs.
     */
    protected void show (Entity e) {
        super.show(e);
        
        if (e == null)
            return;

        if (!(e instanceof Assay))
            throw new IllegalArgumentException
                ("Entity is not an assay instance!");
        
        Assay assay = (Assay)e;
        EntityUtils.instrument(getContent().getDataSourceLocator(), e);
        for (UIRecord<Assay> f : getForms())
            f.update(assay);
    }
    
    public void stateChanged (ChangeEvent e) {
    }

    /**
     * Returns the same range the Activities grid listens to, so moving it resizes the grid cells.
     */
    public BoundedRangeModel getBoundedRangeModel () { return range; }   
}
