/*
 * Supplies the Pathways content: a list view whose table shows each Pathway entity as three
 * columns (Name, Source and Description), plus a preference node of its own. initContent builds
 * the range model and the list panel, loads the panel with getEntities(), and only then hands
 * control to the superclass. createListView simply returns that panel. The inner panel registers
 * itself as the table's column factory for Pathway, so the table asks it for columns wherever a
 * model column holds Pathway values.
 */
package tripod.ui.content;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import tripod.core.Pathway;
import tripod.core.PathwayRegistry;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;

public class PathwayContent extends AbstractContent {
    private static final Logger logger = Logger.getLogger
        (PathwayContent.class.getName());    
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(PathwayContent.class);
    /**
     * Set once in the static block below: the PathwayContent child of the package node, or the
     * package node itself when creating the child throws and the error is logged.
     */
    private static final Preferences NODE;
    
    static {
        Preferences node = PREFS;
        try {
            node = PREFS.node(PathwayContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, 
                       "Can't get preference node for "+PathwayContent.class,
                       ex);
        }
        NODE = node;
    }

    class PathwayListViewPanel 
        extends ListViewPanel implements EntityTableColumnFactory {
        
        PathwayListViewPanel () {
            super (PathwayContent.this);
            getTable().setEntityColumnFactory(Pathway.class, this);
        }

        /**
         * Expands one model column into three view columns that all read the same model index idx,
         * each with a renderer and an editor built from a key string. A column whose class cannot
         * hold a Pathway gets an empty array; the check passes for Pathway itself or any supertype
         * such as Object.
         */
        public EntityTableColumn[] createColumns
            (final int idx, final EntityTableModel model) {
            Class clazz = model.getColumnClass(idx);
            if (!clazz.isAssignableFrom(Pathway.class)) {
                return new EntityTableColumn[0];
            }
            
            ArrayList<EntityTableColumn> cols = new ArrayList<EntityTableColumn>();
            EntityTableColumn col = new EntityTableColumn
                ("Name", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer ("Name"));
            col.setCellEditor(new TokenCellEditorRenderer ("Name"));
            cols.add(col);
            
            col = new EntityTableColumn ("Source", idx, model);
            col.setCellRenderer
                (new TokenCellEditorRenderer ("PathwaySource"));
            col.setCellEditor
                (new TokenCellEditorRenderer ("PathwaySource"));
            cols.add(col);
            
            col = new EntityTableColumn ("Description", idx, model);
            col.setCellRenderer
                (new TextTableCellRenderer ("PathwayDescription"));
            col.setCellEditor
                (new TextTableCellEditor ("PathwayDescription"));
            cols.add(col);
            
            return cols.toArray(new EntityTableColumn[0]);
        }
    }

    
    protected BoundedRangeModel range;
    protected ListViewPanel listView;

    protected PathwayContent () {
    }
    
    public PathwayContent (ContentManager manager) throws Exception {
        super (manager);
    }
  
    protected Class getRegistryClass () {
        return PathwayRegistry.class;
    }

    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.pathway"; }
    public String getName () { return "Pathways"; }
    public boolean isExportSupported () { return false; }
    
    protected void initContent () throws Exception {
        range = createBoundedRangeModel ();
        listView = new PathwayListViewPanel ();
        // createListView returns only this field, so the panel is built and filled before
        // super.initContent() gets control; any call to createListView before initContent yields
        // null.
        listView.setListSource(Pathway.class, getEntities());
        
        super.initContent();      
    }

    protected BoundedRangeModel createBoundedRangeModel () {
        // Current value 100, extent 0, bounds 50 to 200, which meets the model's rule min <= value
        // <= value+extent <= max.
        return new DefaultBoundedRangeModel (100, 0, 50, 200);
    }    

    protected ComponentView createListView () { return listView; }
}
