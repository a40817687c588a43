/*
 * Supplies the assay content: a list panel whose table expands each Assay-typed model column into
 * six text columns, and a record view built on first request. The static block resolves a
 * per-class preference node once, and getPreferences hands that node to the base class.
 * initContent builds the list panel and binds it to the entity list before the base initialization
 * runs. createListView only returns that panel, so it is null until initContent has run.
 */
package tripod.ui.content;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.util.ColorUtil;

/**
 * Content for the assays of AssayRegistry: a list view and a record view with the assay's
 * summary and activities.
 */
public class AssayContent extends AbstractContent {
    private static final Logger logger = Logger.getLogger
        (AssayContent.class.getName());
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(AssayContent.class);
    private static final Preferences NODE;
    
    static {
        // Starts from the package node so NODE is still assigned when the child lookup throws; the
        // failure is only logged.
        Preferences node = PREFS;
        try {
            node = PREFS.node(AssayContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't get preference node for "
                       +AssayContent.class, ex);
        }
        NODE = node;
    }

    class AssayListViewPanel 
        extends ListViewPanel implements EntityTableColumnFactory {

        AssayListViewPanel () {
            super (AssayContent.this);
            // Registers this panel as the column factory for Assay-typed columns of its table.
            getTable().setEntityColumnFactory(Assay.class, this);
        }

        public EntityTableColumn[] createColumns
            (int idx, EntityTableModel model) {
            // Columns of any other class get an empty array, not null.
            if (!model.getColumnClass(idx).isAssignableFrom(Assay.class))
                return new EntityTableColumn[0];

            List<EntityTableColumn> cols = new ArrayList<EntityTableColumn>();
            // Each row is the header, the Assay field key shared by renderer and editor, and the
            // preferred width in pixels; row order is column order.
            Object[][] fields = {
                { "Assay Id", Assay.ExtId, 80 },
                { "Title", Assay.Title, 250 },
                { "Type", Assay.Type, 80 },
                { "Category", Assay.Category, 80 },
                { "Samples", Assay.Size, 60 },
                { "Actives", Assay.Actives, 60 }
            };
            for (Object[] f : fields) {
                EntityTableColumn col = new EntityTableColumn 
                    ((String)f[0], idx, model);
                col.setPreferredWidth((Integer)f[2]);
                col.setCellRenderer(new TextTableCellRenderer ((String)f[1]));
                col.setCellEditor(new TextTableCellEditor 
                                  ((String)f[1], ColorUtil.Default));
                cols.add(col);
            }
            return cols.toArray(new EntityTableColumn[0]);
        }

        protected BoundedRangeModel createBoundedRangeModel () {
            // Value 30, extent 0, minimum 20, maximum 200.
            return new DefaultBoundedRangeModel (30, 0, 20, 200);
        }
    }

    protected ListViewPanel listView;
    protected RecordViewPanel recordView;

    protected AssayContent () {}

    public AssayContent (ContentManager manager) throws Exception {
        super (manager);
    }

    protected Class getRegistryClass () { return AssayRegistry.class; }
    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.assay"; }
    public String getName () { return "Assays"; }

    protected void initContent () throws Exception {
        // Must come before super.initContent, because createListView returns this field.
        listView = new AssayListViewPanel ();
        listView.setListSource(Assay.class, getEntities());
        super.initContent();
    }

    protected ComponentView createListView () { return listView; }
    protected ComponentView createRecordView () {
        // Built once and reused on later calls.
        if (recordView == null)
            recordView = new AssayRecordViewPanel (this);
        return recordView;
    }
}
