/*
 * Converts each activity in an array cell into a display string and hands the resulting string
 * array to the token renderer it extends.
 */
package tripod.ui.content;

import java.awt.Component;

import javax.swing.JTable;

import tripod.core.Activity;
import tripod.ui.base.TokenCellEditorRenderer;

/**
 * Shows an array of activities as tokens, one per activity: its value with qualifier and unit, or
 * its outcome when it has no value.
 */
public class ActivityCellRenderer extends TokenCellEditorRenderer {
    public ActivityCellRenderer () {
        super (true);
    }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {
        // Only Activity arrays are converted; null or any other value reaches the superclass
        // unchanged.
        if (value instanceof Activity[]) {
            Activity[] acts = (Activity[])value;
            String[] tokens = new String[acts.length];
            for (int i = 0; i < acts.length; ++i)
                tokens[i] = format (acts[i]);
            value = tokens;
        }
        return super.getTableCellRendererComponent
            (table, value, selected, focus, row, column);
    }

    /**
     * A "=" qualifier is dropped, so "<", 5, "uM" gives "<5 uM" while "=", 5 and no unit gives
     * "5". With no value the outcome is shown, as "null" if that is null too.
     */
    static String format (Activity a) {
        Object v = a.getValue();
        if (v == null)
            return String.valueOf(a.getOutcome());
        
        String qual = a.getQualifier();
        String unit = a.getUnit();
        return (qual != null && !qual.equals("=") ? qual : "")
            + v + (unit != null ? " "+unit : "");
    }
}
