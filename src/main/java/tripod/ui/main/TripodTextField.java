/*
 * Gives desktop text fields a flat outline with an inner bevel, drawn in TextFieldColor colours.
 * Each constructor installs the same static BORDER, which TripodPasswordField reuses too. The
 * border keeps no state, so one instance can serve every field.
 */
package tripod.ui.main;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Text field with the flat grey border (TextFieldColor) of the desktop apps.
 */
public class TripodTextField extends JTextField implements TextFieldColor {
    /**
     * A one pixel outline with a lighter bevel inside.
     */
    static final Border BORDER = new Border () {
            public Insets getBorderInsets (Component c) {
                // Pads the text 3 pixels at the top, 2 at the bottom and 4 at each side, so it
                // stays clear of the outline and bevel.
                return new Insets (3, 4, 2, 4);
            }
            public boolean isBorderOpaque () { return false; }
            public void paintBorder (Component c, Graphics g, 
                                     int x, int y, int w, int h) {
                g.setColor(TextFieldColor.BORDER);
                // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outline
                // exactly inside the w by h area.
                g.drawRect(x, y, w-1, h-1);
                g.setColor(BEVEL_TOP1);
                // The top bevel is two rows (y+1 and y+2) in two shades; the side, bottom and top
                // lines all sit one pixel inside the outline.
                g.drawLine(x+1, y+1, x+w-2, y+1);
                g.setColor(BEVEL_TOP2);
                g.drawLine(x+1, y+2, x+w-2, y+2);
                g.setColor(BEVEL_LEFT);
                g.drawLine(x+1, y+2, x+1, y+h-2);
                g.setColor(BEVEL_RIGHT);
                g.drawLine(x+w-2, y+2, x+w-2, y+h-2);
                g.setColor(BEVEL_BOTTOM);
                g.drawLine(x+1, y+h-2, x+w-2, y+h-2);
            }
        };

    public TripodTextField () {
        setBorder (BORDER);
    }

    public TripodTextField (int columns) {
        super (columns);
        setBorder (BORDER);
    }

    public TripodTextField (String text) {
        super (text);
        setBorder (BORDER);
    }
}
