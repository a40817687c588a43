package tripod.ui.base;

import javax.swing.table.TableColumn;

/**
 * A table column showing one aspect of the entities in a model column; its renderer and editor
 * pick which field.
 */
public class EntityTableColumn extends TableColumn {
    private EntityTableModel model;

    public EntityTableColumn (String header, int modelIndex, 
                              EntityTableModel model) {
        super (modelIndex);
        setHeaderValue (header);
        setIdentifier (header);
        this.model = model;
    }

    public EntityTableModel getModel () { return model; }
}
