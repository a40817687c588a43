package tripod.ui.base;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Draws the label of a cell (e.g. a compound's name) along its bottom or top edge, as plain text
 * or on a filled rounded box.
 */
public class LabelRenderer {
    static final Color FILL = new Color (0xe8, 0xe8, 0xe8);

    private boolean labelFilled = true;
    private boolean labelTop = false;
    private int labelOffset = 2;

    public LabelRenderer () {}

    public void setLabelFilled (boolean labelFilled) { 
        this.labelFilled = labelFilled; 
    }
    public boolean isLabelFilled () { return labelFilled; }

    public void setLabelTop (boolean labelTop) { this.labelTop = labelTop; }
    public boolean isLabelTop () { return labelTop; }

    /**
     * Gap in pixels between the label and the cell edge.
     */
    public void setLabelOffset (int labelOffset) { 
        this.labelOffset = labelOffset; 
    }
    public int getLabelOffset () { return labelOffset; }

    /**
     * Height the label takes, offset included.
     */
    public int getLabelHeight (FontMetrics fm) {
        return fm.getHeight() + 2 + 2*labelOffset;
    }

    /**
     * Draws the text, cut to the cell's width, and returns the part of r left for the cell's
     * content.
     */
    public Rectangle paint (Graphics2D g, Rectangle r, String text) {
        if (text == null || text.length() == 0)
            return r;

        g = (Graphics2D)g.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        int h = getLabelHeight (fm);
        int th = fm.getHeight() + 2;
        
        String s = text;
        int max = r.width - 2*labelOffset - th;
        if (fm.stringWidth(s) > max) {
            while (s.length() > 1 && fm.stringWidth(s+"...") > max)
                s = s.substring(0, s.length()-1);
            s += "...";
        }
        int tw = fm.stringWidth(s) + th;
        int x = r.x + (r.width - tw)/2;
        int y = labelTop ? r.y + labelOffset : r.y + r.height - h + labelOffset;
        if (labelFilled) {
            g.setColor(FILL);
            g.fillRoundRect(x, y, tw, th, th, th);
        }
        g.setColor(Color.darkGray);
        g.drawString(s, x + th/2, y + 1 + fm.getAscent());
        g.dispose();

        return new Rectangle (r.x, labelTop ? r.y + h : r.y, 
                              r.width, Math.max(0, r.height - h));
    }
}
