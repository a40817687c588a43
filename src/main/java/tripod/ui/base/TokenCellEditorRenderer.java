/*
 * Shows each value of a multi-valued field as a rounded token. As a renderer it resolves the
 * values with TextTableCellRenderer.getValues into the shared Tokens component, and uses the
 * joined text from getText as its tooltip. As an editor it puts the same joined text in a
 * read-only text field. wrap and outlineVisible are read by Tokens at paint time, so
 * setOutlineVisible takes effect on the next repaint.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the values of a multi-valued field (or an array value) as a row of rounded tokens. As an
 * editor it shows them, joined by "; ", in a read-only text field for copying; the value is never
 * changed.
 */
public class TokenCellEditorRenderer extends AbstractCellEditor
    implements TableCellRenderer, TableCellEditor {

    static final Color TOKEN_FILL = new Color (0xde, 0xe7, 0xf8);
    static final Color TOKEN_OUTLINE = new Color (0xa4, 0xbd, 0xec);
    static final int GAP = 3;

    /**
     * Paints the tokens; with wrap they flow onto further lines.
     */
    class Tokens extends JComponent {
        Object[] values = new Object[0];
        boolean selected;

        protected void paintComponent (Graphics g) {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            // The constructor makes Tokens opaque, so the cell background is painted first.
            if (isOpaque ()) {
                g2.setColor(getBackground ());
                g2.fillRect(0, 0, getWidth (), getHeight ());
            }
            g2.setFont(getFont ());
            FontMetrics fm = g2.getFontMetrics();
            // A token is one text line plus 2 px tall. Its width is the text width plus th, which
            // gives th/2 of padding on each side and round ends with arc th.
            int th = fm.getHeight() + 2;
            // Without wrap, the single row is centred vertically. With wrap, the rows start GAP
            // pixels from the top.
            int x = GAP, y = wrap ? GAP : (getHeight () - th)/2;
            for (Object v : values) {
                // Null values are skipped and take no space.
                if (v == null)
                    continue;
                String s = v.toString();
                int tw = fm.stringWidth(s) + th;
                // A token wraps only when it is not the first on its line, so a token wider than
                // the cell stays on its own line and is clipped. For example, with width 100, x =
                // 60 and tw = 50, the sum 110 > 100 moves the token to x = 3, y += th + 3.
                if (wrap && x > GAP && x + tw > getWidth ()) {
                    x = GAP;
                    y += th + GAP;
                }
                g2.setColor(TOKEN_FILL);
                g2.fillRoundRect(x, y, tw, th, th, th);
                if (outlineVisible) {
                    g2.setColor(TOKEN_OUTLINE);
                    g2.drawRoundRect(x, y, tw, th, th, th);
                }
                g2.setColor(Color.darkGray);
                g2.drawString(s, x + th/2, y + 1 + fm.getAscent());
                x += tw + GAP;
            }
            g2.dispose();
        }
    }

    private String field;
    private boolean wrap;
    private boolean outlineVisible;
    private Tokens tokens = new Tokens ();
    private JTextField editor = new JTextField ();
    private Object value;

    public TokenCellEditorRenderer () {
        this (null, false);
    }

    public TokenCellEditorRenderer (String field) {
        this (field, false);
    }

    /**
     * With wrap, tokens that don't fit on a line go on the next.
     */
    public TokenCellEditorRenderer (boolean wrap) {
        this (null, wrap);
    }

    /**
     * Every public constructor ends here with its own defaults.
     */
    TokenCellEditorRenderer (String field, boolean wrap) {
        this.field = field;
        this.wrap = wrap;
        tokens.setOpaque(true);
        editor.setEditable(false);
        editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    }

    public void setOutlineVisible (boolean outlineVisible) {
        this.outlineVisible = outlineVisible;
    }
    public boolean isOutlineVisible () { return outlineVisible; }

    public Component getTableCellRendererComponent
        (JTable table, Object value, boolean selected, boolean focus,
         int row, int column) {
        // The array is stored for paintComponent, which runs after this call returns.
        tokens.values = TextTableCellRenderer.getValues(value, field);
        tokens.setFont(table.getFont());
        tokens.setBackground(selected ? table.getSelectionBackground()
                             : table.getBackground());
        String text = TextTableCellRenderer.getText(value, field);
        tokens.setToolTipText(text.length() > 0 ? text : null);
        return tokens;
    }

    public boolean isCellEditable (EventObject e) {
        return !(e instanceof MouseEvent) 
            || ((MouseEvent)e).getClickCount() >= 2;
    }

    /**
     * The raw value is kept only so getCellEditorValue can return it unchanged.
     */
    public Component getTableCellEditorComponent
        (JTable table, Object value, boolean selected, int row, int column) {
        this.value = value;
        editor.setFont(table.getFont());
        editor.setText(TextTableCellRenderer.getText(value, field));
        // The caret goes back to the start so long text shows its beginning.
        editor.setCaretPosition(0);
        return editor;
    }

    public Object getCellEditorValue () { return value; }
}
