/*
 * A read-only editor for a table cell. It shows the same text that TextTableCellRenderer.getText
 * builds, joined with "; ", in a wrapping text area inside a scroll pane. getCellEditorValue
 * returns the untouched value, so when the edit stops the table gets back the same object.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Shows one field of the entity in a scrollable, read-only text area on a double click, so the
 * whole text can be read and copied. The value is never changed.
 */
public class TextTableCellEditor extends AbstractCellEditor 
    implements TableCellEditor {
    private String field;
    private Object value;
    private JTextArea area = new JTextArea ();
    private JScrollPane pane = new JScrollPane (area);

    public TextTableCellEditor (String field) {
        this (field, null);
    }

    public TextTableCellEditor (String field, Color background) {
        this.field = field;
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        if (background != null)
            area.setBackground(background);
        pane.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * A mouse start needs a double click, and any other start opens the editor at once.
     */
    public boolean isCellEditable (EventObject e) {
        return !(e instanceof MouseEvent) 
            || ((MouseEvent)e).getClickCount() >= 2;
    }

    public Component getTableCellEditorComponent
        (JTable table, Object value, boolean selected, int row, int column) {
        this.value = value;
        area.setFont(table.getFont());
        area.setText(TextTableCellRenderer.getText(value, field));
        // The caret is moved back to 0 so the scroll pane opens at the start of the text.
        area.setCaretPosition(0);
        return pane;
    }

    public Object getCellEditorValue () { return value; }
}
