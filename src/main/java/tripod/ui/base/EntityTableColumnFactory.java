package tripod.ui.base;

/**
 * Makes the table columns that show one column of an EntityTableModel; an empty array when the
 * column's class is not one it knows.
 */
public interface EntityTableColumnFactory {
    EntityTableColumn[] createColumns (int modelIndex, EntityTableModel model);
}
