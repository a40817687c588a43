/*
 * Provides the Clinical Trials content: a list view whose table shows each ClinicalTrial through
 * eight columns, each reading one named property with a text or token renderer and a matching
 * editor. initContent builds the range model and the list view, binds the view to this content's
 * entities, and only then runs the superclass setup. Preferences come from a per-class child node
 * that the static block resolves once.
 */
package tripod.ui.content;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;

public class ClinicalTrialContent extends AbstractContent {
    private static final Logger logger =
        Logger.getLogger(ClinicalTrialContent.class.getName());
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(ClinicalTrialContent.class);
    private static final Preferences NODE;
    
    static {
        // Falls back to the package node when the child node can't be obtained, so NODE is never
        // null and the failure is only logged.
        Preferences node = PREFS;
        try {
            node = PREFS.node(ClinicalTrialContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't get preference node for "
                       +ClinicalTrialContent.class, ex);
        }
        NODE = node;
    }

    /**
     * createListView returns this field; range is filled by initContent from
     * createBoundedRangeModel.
     */
    protected ListViewPanel listView;
    protected BoundedRangeModel range;

    class ClinicalTrialListViewPanel extends ListViewPanel
        implements EntityTableColumnFactory {
        
        ClinicalTrialListViewPanel () {
            super(ClinicalTrialContent.this);
            getTable().setEntityColumnFactory(ClinicalTrial.class, this);
        }
        
        /**
         * Columns are made only when the model column's class is ClinicalTrial or a supertype of
         * it; any other column gets an empty array. Each column uses one property name for both
         * renderer and editor, and the columns come out in the order they are added.
         */
        public EntityTableColumn[] createColumns
            (int modelIndex, EntityTableModel model) {
            Class clazz = model.getColumnClass(modelIndex);
            if (!clazz.isAssignableFrom (ClinicalTrial.class))
                return new EntityTableColumn[0];
            
            ArrayList<EntityTableColumn> columns
                = new ArrayList<EntityTableColumn>();
            
            EntityTableColumn column = new EntityTableColumn
                ("Title", modelIndex, model);
            column.setPreferredWidth(200);
            column.setCellRenderer(new TextTableCellRenderer
                                   ("CtStudyTitle"));
            column.setCellEditor(new TextTableCellEditor
                                 ("CtStudyTitle"));
            columns.add(column);

            column = new EntityTableColumn ("Conditions", modelIndex, model);
            // The token renderer doubles as the editor for the conditions, interventions and
            // sponsors columns.
            column.setCellRenderer(new TokenCellEditorRenderer
                                   ("CtConditions"));
            column.setCellEditor(new TokenCellEditorRenderer
                                 ("CtConditions"));
            columns.add(column);

            column = new EntityTableColumn
                ("Interventions", modelIndex, model);
            column.setCellRenderer(new TokenCellEditorRenderer
                                   ("CtInterventionNames"));
            column.setCellEditor(new TokenCellEditorRenderer
                                 ("CtInterventionNames"));            
            columns.add(column);
            
            column = new EntityTableColumn
                ("Description", modelIndex, model);
            column.setCellRenderer(new TextTableCellRenderer
                                   ("CtSummary"));
            column.setCellEditor(new TextTableCellEditor
                                 ("CtSummary"));
            columns.add(column);

            column = new EntityTableColumn
                ("Clinical ID", modelIndex, model);
            column.setCellRenderer(new TextTableCellRenderer
                                   ("CtPrimaryId"));
            column.setCellEditor(new TextTableCellEditor
                                 ("CtPrimaryId"));
            columns.add(column);
            
            column = new EntityTableColumn
                ("Sponsors", modelIndex, model);
            column.setCellRenderer(new TokenCellEditorRenderer
                                   ("CtSponsors"));
            column.setCellEditor(new TokenCellEditorRenderer
                                 ("CtSponsors"));
            columns.add(column);

            column = new EntityTableColumn
                ("Start Date", modelIndex, model);
            column.setCellRenderer(new TextTableCellRenderer
                                   ("CtStartDate"));
            column.setCellEditor(new TextTableCellEditor
                                 ("CtStartDate"));
            columns.add(column);

            column = new EntityTableColumn
                ("Completion Date", modelIndex, model);
            column.setCellRenderer(new TextTableCellRenderer
                                   ("CtCompletionDate"));
            column.setCellEditor(new TextTableCellEditor
                                 ("CtCompletionDate"));
            columns.add(column);
            
            return columns.toArray(new EntityTableColumn[0]);
        }
        
        /**
         * Delegates to the outer method so an override there also shapes the list view; as written
         * here, each call builds a fresh model instead of returning the range field.
         */
        protected BoundedRangeModel createBoundedRangeModel () {
            return ClinicalTrialContent.this.createBoundedRangeModel();
        }
    }
    
    protected ClinicalTrialContent () {}
    
    public ClinicalTrialContent (ContentManager contentManager)
        throws Exception {
        super (contentManager);
    }

    protected Class getRegistryClass () { return ClinicalTrialRegistry.class; }
    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.clinicaltrial"; }
    
    public String getName () { return "Clinical Trials"; }
    public boolean isExportSupported () { return false; }

    /**
     * The range is made before the list view, and listView is set before super.initContent because
     * createListView simply returns that field.
     */
    protected void initContent () throws Exception {
        range = createBoundedRangeModel ();

        listView = new ClinicalTrialListViewPanel ();
        listView.setListSource(ClinicalTrial.class, getEntities());
        super.initContent();
    }

    protected BoundedRangeModel createBoundedRangeModel () {
        // Starts at 50 inside a 20 to 200 range, with zero extent.
        return new DefaultBoundedRangeModel (50, 0, 20, 200);
    }
    
    protected ComponentView createListView () {
        return listView;
    }
}
