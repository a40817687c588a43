/*
 * Supplies the Projects content: a list view whose table shows each Project as four columns
 * (Project ID, Title, Description, Grant), plus a record view and its own preference node.
 * initContent creates the range model, builds the list panel and loads it with getEntities()
 * before delegating to the superclass. createListView returns that prebuilt panel.
 * createRecordView builds a ProjectRecordViewPanel on first request and reuses it afterwards.
 */
package tripod.ui.content;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;

public class ProjectContent extends AbstractContent {
    private static final Logger logger = Logger.getLogger
        (ProjectContent.class.getName());    
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(ProjectContent.class);
    /**
     * Set once in the static block: the ProjectContent child of the package node, or the package
     * node itself when creating the child fails and the error is logged.
     */
    private static final Preferences NODE;
    
    static {
        Preferences node = PREFS;
        try {
            node = PREFS.node(ProjectContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, 
                       "Can't get preference node for "+ProjectContent.class,
                       ex);
        }
        NODE = node;
    }
        
    class ProjectListViewPanel 
        extends ListViewPanel implements EntityTableColumnFactory {

        ProjectListViewPanel () {
            super (ProjectContent.this);
            getTable().setEntityColumnFactory(Project.class, this);
        }

        /**
         * Turns a model column holding Project values, or values of a supertype of Project, into
         * four view columns sharing model index idx. Project ID and Grant use token renderers and
         * editors; Title and Description use plain text ones. Any other column class yields an
         * empty array.
         */
        public EntityTableColumn[] createColumns
            (final int idx, final EntityTableModel model) {
            Class clazz = model.getColumnClass(idx);
            if (!clazz.isAssignableFrom(Project.class)) {
                return new EntityTableColumn[0];
            }
            
            ArrayList<EntityTableColumn> cols = new ArrayList<EntityTableColumn>();
            EntityTableColumn col = new EntityTableColumn
                ("Project ID", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer ("ProjectExtId"));
            col.setCellEditor(new TokenCellEditorRenderer ("ProjectExtId"));
            cols.add(col);
            
            col = new EntityTableColumn
                ("Title", idx, model);
            col.setCellRenderer(new TextTableCellRenderer ("Name"));
            col.setCellEditor(new TextTableCellEditor ("Name"));
            cols.add(col);
            
            col = new EntityTableColumn ("Description", idx, model);
            col.setCellRenderer
                (new TextTableCellRenderer ("Description"));
            col.setCellEditor
                (new TextTableCellEditor ("Description"));
            cols.add(col);
            
            col = new EntityTableColumn
                ("Grant", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer ("ProjectGrant"));
            col.setCellEditor(new TokenCellEditorRenderer ("ProjectGrant"));
            cols.add(col);

            return cols.toArray(new EntityTableColumn[0]);
        }
    }

    protected BoundedRangeModel range;
    protected ListViewPanel listView;
    /**
     * Null until createRecordView is first called; after that the same panel is returned on every
     * call.
     */
    protected RecordViewPanel recordView;
    
    protected ProjectContent () {}
    
    public ProjectContent (ContentManager manager) throws Exception {
        super (manager);
    }
  
    protected Class getRegistryClass () {
        return ProjectRegistry.class;
    }

    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.project"; }
    public String getName () { return "Projects"; }
    public boolean isExportSupported () { return false; }
    
    protected void initContent () throws Exception {
        range = createBoundedRangeModel ();
        listView = new ProjectListViewPanel ();
        // Filled before super.initContent() because createListView hands back this field as it
        // stands; before this point it returns null.
        listView.setListSource(Project.class, getEntities());
        
        super.initContent();      
    }
    
    protected ComponentView createListView () { return listView; }
    protected ComponentView createRecordView () {
        if (recordView == null) {
            recordView = new ProjectRecordViewPanel (this);
        }
        return recordView;
    }
    
    protected BoundedRangeModel createBoundedRangeModel () {
        // Value 100 with zero extent inside the range 50 to 200, the same numbers the pathway list
        // uses.
        return new DefaultBoundedRangeModel (100, 0, 50, 200);
    }    
}
