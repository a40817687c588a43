package tripod.ui.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import tripod.core.Entity;

/**
 * Table of entities. For an EntityTableModel, each model column is shown by the columns that the
 * factory registered for its entity class makes (a plain column if there is none).
 */
public class EntityTable extends JTable {
    private Map<Class, EntityTableColumnFactory> factories = 
        new HashMap<Class, EntityTableColumnFactory>();

    public EntityTable () {
        setAutoCreateColumnsFromModel (false);
        setShowGrid (false);
        setFillsViewportHeight (true);
    }

    public void setEntityColumnFactory (Class<? extends Entity> clazz,
                                        EntityTableColumnFactory factory) {
        factories.put(clazz, factory);
        createColumns ();
    }

    public void setModel (EntityTableModel model) {
        super.setModel(model);
        createColumns ();
    }

    public void setModel (TableModel model) {
        super.setModel(model);
        if (factories != null) // null while JTable's constructor runs
            createColumns ();
    }

    /**
     * JTable repaints each deleted block from the row count that is already the final one, so
     * the whole table is repainted, leaving no rows of the old list below the real ones.
     */
    public void tableChanged (TableModelEvent e) {
        super.tableChanged(e);
        repaint ();
    }

    void createColumns () {
        TableModel model = getModel ();
        while (getColumnModel().getColumnCount() > 0)
            getColumnModel().removeColumn(getColumnModel().getColumn(0));

        for (int i = 0; i < model.getColumnCount(); ++i) {
            EntityTableColumnFactory factory = 
                getFactory (model.getColumnClass(i));
            if (factory != null && model instanceof EntityTableModel) {
                for (EntityTableColumn c : factory.createColumns
                         (i, (EntityTableModel)model))
                    addColumn (c);
            }
            else {
                TableColumn c = new TableColumn (i);
                c.setHeaderValue(model.getColumnName(i));
                addColumn (c);
            }
        }
    }

    EntityTableColumnFactory getFactory (Class clazz) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            EntityTableColumnFactory f = factories.get(c);
            if (f != null)
                return f;
            for (Class i : c.getInterfaces()) {
                f = factories.get(i);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /**
     * The entities of the selected rows, in row order.
     */
    public Entity[] getSelectedEntities () {
        List<Entity> selected = new ArrayList<Entity>();
        if (getModel () instanceof EntityTableModel) {
            EntityTableModel model = (EntityTableModel)getModel ();
            for (int row : getSelectedRows ()) {
                int r = convertRowIndexToModel (row);
                if (r < model.getRowCount())
                    selected.add(model.getElementAt(r));
            }
        }
        return selected.toArray(new Entity[0]);
    }
}
