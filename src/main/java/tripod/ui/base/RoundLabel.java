/*
 * A JLabel that paints a pill behind its text: first an optional fill, then the outline, then the
 * normal JLabel painting of the text on top. It is made non-opaque so JLabel does not paint a
 * rectangular background over the pill. The empty border leaves 6 px at each side for the rounded
 * ends.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A label drawn as a rounded token: an outline and, optionally, a filled background.
 */
public class RoundLabel extends JLabel {
    static final Color OUTLINE = new Color (0x99, 0x99, 0x99);
    static final Color FILL = new Color (0xe8, 0xe8, 0xe8);

    private boolean fillVisible;
    private Paint fillPaint = FILL;

    public RoundLabel (String text) {
        super (text);
        setOpaque (false);
        setBorder (BorderFactory.createEmptyBorder(1, 6, 1, 6));
    }

    public void setFillVisible (boolean fillVisible) {
        this.fillVisible = fillVisible;
        repaint ();
    }
    public boolean isFillVisible () { return fillVisible; }

    public void setFillPaint (Paint fillPaint) {
        this.fillPaint = fillPaint;
        repaint ();
    }
    public Paint getFillPaint () { return fillPaint; }

    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        // One pixel less than the size keeps the outline inside the bounds. An arc equal to the
        // height gives semicircular ends.
        int w = getWidth () - 1, h = getHeight () - 1;
        if (fillVisible && fillPaint != null) {
            g2.setPaint(fillPaint);
            g2.fillRoundRect(0, 0, w, h, h, h);
        }
        g2.setColor(OUTLINE);
        g2.drawRoundRect(0, 0, w, h, h, h);
        g2.dispose();
        // The superclass paints last, with the original Graphics, so the text lands on top of the
        // fill.
        super.paintComponent(g);
    }
}
