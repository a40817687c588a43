package tripod.ui.base;

import java.awt.Component;
import java.text.NumberFormat;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

import tripod.core.Entity;

/**
 * Shows one field of the entity in a cell as wrapped text; several values are joined by "; ".
 */
public class TextTableCellRenderer extends JTextArea 
    implements TableCellRenderer {
    protected String field;

    public TextTableCellRenderer (String field) {
        this.field = field;
        setLineWrap (true);
        setWrapStyleWord (true);
        setEditable (false);
        setBorder (BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {
        setFont (table.getFont());
        setForeground (selected ? table.getSelectionForeground()
                       : table.getForeground());
        setBackground (selected ? table.getSelectionBackground()
                       : table.getBackground());
        String text = getText (value, field);
        setText (text);
        setToolTipText (text.length() > 0 ? text : null);
        return this;
    }

    /**
     * The values of the entity's field ("Name", "Synonyms" and "ExtObj" are read through their
     * getters); a value that is not an entity is taken as the values themselves.
     */
    static Object[] getValues (Object value, String field) {
        if (value instanceof Entity && field != null) {
            Entity e = (Entity)value;
            if (field.equals(Entity.Name))
                value = e.getName();
            else if (field.equals(Entity.Synonym))
                value = e.getSynonyms();
            else if (field.equals(Entity.ExtObj))
                value = e.getExtObj();
            else
                value = e.get(field, new Object[0]);
        }

        if (value == null)
            return new Object[0];
        if (value instanceof Object[])
            return (Object[])value;
        if (value instanceof Collection)
            return ((Collection)value).toArray();
        return new Object[]{ value };
    }

    /**
     * The values as text; decimals are shown with at most three fraction digits.
     */
    static String getText (Object value, String field) {
        StringBuilder sb = new StringBuilder ();
        for (Object v : getValues (value, field)) {
            if (v == null) 
                continue;
            if (sb.length() > 0)
                sb.append("; ");
            if (v instanceof Double || v instanceof Float) {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(3);
                sb.append(nf.format(v));
            }
            else 
                sb.append(v);
        }
        return sb.toString();
    }
}
