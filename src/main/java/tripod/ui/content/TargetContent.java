/*
 * Supplies the Targets content: a list view whose table shows each Target as seven columns (Name,
 * Synonym, Accession, Gene, Organism, Keyword, PDB), plus a preference node of its own.
 * initContent creates the range model, builds the list panel and loads it with getEntities()
 * before handing control to the superclass. createListView returns that panel. The inner panel
 * acts as the table's column factory for Target and takes its range model from the enclosing
 * content, so both use the same 30, 20, 200 settings.
 */
package tripod.ui.content;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.ui.base.EntityTableColumn;
import tripod.ui.base.EntityTableColumnFactory;
import tripod.ui.base.EntityTableModel;
import tripod.ui.base.TextTableCellEditor;
import tripod.ui.base.TextTableCellRenderer;
import tripod.ui.base.TokenCellEditorRenderer;
import tripod.ui.util.ColorUtil;

public class TargetContent extends AbstractContent {
    private static final Logger logger = Logger.getLogger
        (TargetContent.class.getName());    
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(TargetContent.class);
    /**
     * Falls back to the package node when creating the TargetContent child throws; the error is
     * logged, and NODE still gets exactly one value.
     */
    private static final Preferences NODE;
    
    static {
        Preferences node = PREFS;
        try {
            node = PREFS.node(TargetContent.class.getSimpleName());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, 
                       "Can't get preference node for "+TargetContent.class,
                       ex);
        }
        NODE = node;
    }

    /**
     * Holds a single entry, the List view.
     */
    private static final Content.View[] ContentViews = new Content.View[]{
        Content.View.List
    };
        
    class TargetListViewPanel 
        extends ListViewPanel implements EntityTableColumnFactory {
        
        TargetListViewPanel () {
            super (TargetContent.this);
            getTable().setEntityColumnFactory(Target.class, this);
        }

        /**
         * Every view column built here points at the same model index idx and differs only in
         * header, renderer and editor. Name and Organism are plain text, with editors given
         * ColorUtil.Default. The other five columns use TokenCellEditorRenderer in both roles. A
         * model column whose class cannot hold a Target gets an empty array.
         */
        public EntityTableColumn[] createColumns
            (final int idx, final EntityTableModel model) {
            Class clazz = model.getColumnClass(idx);
            if (!clazz.isAssignableFrom(Target.class)) {
                return new EntityTableColumn[0];
            }
            
            ArrayList<EntityTableColumn> cols = new ArrayList<EntityTableColumn>();
            EntityTableColumn col = new EntityTableColumn
                ("Name", idx, model);
            // Only the Name column sets a preferred width; the other six keep the column default.
            col.setPreferredWidth(200);
            col.setCellRenderer(new TextTableCellRenderer ("Name"));
            col.setCellEditor(new TextTableCellEditor
                              ("Name", ColorUtil.Default));
            cols.add(col);
            
            col = new EntityTableColumn
                ("Synonym", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer ("Synonyms"));
            col.setCellEditor(new TokenCellEditorRenderer ("Synonyms"));
            cols.add(col);

            col = new EntityTableColumn
                ("Accession", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer 
                                ("TargetAccession"));
            col.setCellEditor(new TokenCellEditorRenderer
                              ("TargetAccession"));
            cols.add(col);
            
            col = new EntityTableColumn
                ("Gene", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer
                                ("TargetGene"));
            col.setCellEditor(new TokenCellEditorRenderer
                              ("TargetGene"));
            cols.add(col);
            
            col = new EntityTableColumn
                ("Organism", idx, model);
            col.setCellRenderer(new TextTableCellRenderer
                                ("TargetOrganism"));
            col.setCellEditor(new TextTableCellEditor
                              ("TargetOrganism", ColorUtil.Default));
            cols.add(col);

            col = new EntityTableColumn
                ("Keyword", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer
                                ("TargetKeyword"));
            col.setCellEditor(new TokenCellEditorRenderer
                              ("TargetKeyword"));
            cols.add(col);
            
            col = new EntityTableColumn
                ("PDB", idx, model);
            col.setCellRenderer(new TokenCellEditorRenderer
                                ("TargetPDB"));
            col.setCellEditor(new TokenCellEditorRenderer
                              ("TargetPDB"));
            cols.add(col);
            
            return cols.toArray(new EntityTableColumn[0]);
        }

        /**
         * Delegates to the enclosing content so the panel's model carries the same numbers as
         * TargetContent's, though each call still builds a fresh model object.
         */
        protected BoundedRangeModel createBoundedRangeModel () {
            return TargetContent.this.createBoundedRangeModel();
        }
    }

    protected BoundedRangeModel range;
    protected ListViewPanel listView;
    
    protected TargetContent () {}
    
    public TargetContent (ContentManager manager) throws Exception {
        super (manager);
    }
  
    protected Class getRegistryClass () { return TargetRegistry.class; }
    protected Preferences getPreferences () { return NODE; }
    protected String getIconName () { return "Icon.target"; }
    public String getName () { return "Targets"; }
    public boolean isExportSupported () { return false; }
        
    protected void initContent () throws Exception {
        range = createBoundedRangeModel ();
        listView = new TargetListViewPanel ();
        // createListView returns this field unchanged, so it is assigned and loaded before
        // super.initContent(); any earlier call to createListView yields null.
        listView.setListSource(Target.class, getEntities());
        
        super.initContent();      
    }

    protected BoundedRangeModel createBoundedRangeModel () {
        // Value 30, extent 0, bounds 20 to 200: a lower start and minimum than the 100 and 50 used
        // for pathways and projects.
        return new DefaultBoundedRangeModel (30, 0, 20, 200);
    }
  
    protected ComponentView createListView () { return listView; }
}
