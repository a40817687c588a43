package tripod.ui.base;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;
import ca.odell.glazedlists.swing.DefaultEventTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import java.util.Comparator;

import tripod.core.Entity;

/**
 * Table model over a live list of entities: one row per entity and a single column whose value is
 * the entity itself. An EntityTable turns that column into the columns its factory makes. List
 * changes from any thread reach the table on the event thread. Cells are "editable" only so that
 * the read-only cell editors can show them; nothing is written back.
 */
public class EntityTableModel extends DefaultEventTableModel<Entity> {
    static class EntityFormat implements AdvancedTableFormat<Entity>,
                                         WritableTableFormat<Entity> {
        Class<? extends Entity> clazz;
        EntityFormat (Class<? extends Entity> clazz) { this.clazz = clazz; }

        public int getColumnCount () { return 1; }
        public String getColumnName (int column) { 
            return clazz.getSimpleName(); 
        }
        public Object getColumnValue (Entity e, int column) { return e; }
        public Class getColumnClass (int column) { return clazz; }
        public Comparator getColumnComparator (int column) { return null; }
        public boolean isEditable (Entity e, int column) { return true; }
        public Entity setColumnValue (Entity e, Object value, int column) {
            return e;
        }
    }

    private Class<? extends Entity> entityClass;

    public EntityTableModel (Class<? extends Entity> entityClass, 
                             EventList list) {
        super (GlazedListsSwing.swingThreadProxyList(list), true,
               new EntityFormat (entityClass));
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass () { return entityClass; }

    /**
     * Edits never change the list.
     */
    public void setValueAt (Object value, int row, int column) {
    }
}
