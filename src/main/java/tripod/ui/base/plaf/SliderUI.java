/*
 * Replaces BasicSliderUI's track and thumb painting with a thin rounded track and a round gradient
 * knob. The Basic UI still does the layout and mouse handling, and fills in trackRect and
 * thumbRect, which the paint methods read. The constructor makes the slider transparent and
 * unfocusable, and the empty paintFocus leaves out the focus rectangle.
 */
package tripod.ui.base.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Small Mac-style slider for the bottom bar: a thin track and a round knob.
 */
public class SliderUI extends BasicSliderUI {
    static final Color TRACK = new Color (0x8c, 0x8c, 0x8c);
    static final Color KNOB_TOP = Color.white;
    static final Color KNOB_BOTTOM = new Color (0xc8, 0xc8, 0xc8);
    static final Color KNOB_LINE = new Color (0x70, 0x70, 0x70);

    public SliderUI (JSlider slider) {
        super (slider);
        slider.setOpaque(false);
        slider.setFocusable(false);
    }

    /**
     * The Basic layout sizes thumbRect from this, so the knob area is 11x11.
     */
    protected Dimension getThumbSize () {
        return new Dimension (11, 11);
    }

    public void paintFocus (Graphics g) {
    }

    public void paintTrack (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle r = trackRect;
        g2.setColor(slider.isEnabled() ? TRACK : TRACK.brighter());
        // The track is a 3-pixel bar centred vertically in trackRect: it starts one pixel above
        // the middle.
        int y = r.y + r.height/2 - 1;
        g2.fillRoundRect(r.x, y, r.width, 3, 3, 3);
        g2.dispose();
    }

    public void paintThumb (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle r = thumbRect;
        // The diameter is one less than the smaller side so the outline fits, and the knob is
        // centred in thumbRect.
        int d = Math.min(r.width, r.height) - 1;
        int x = r.x + (r.width - d)/2, y = r.y + (r.height - d)/2;
        g2.setPaint(new GradientPaint (0, y, KNOB_TOP, 0, y + d, KNOB_BOTTOM));
        g2.fillOval(x, y, d, d);
        // A disabled knob gets the lighter outline, so it looks faded.
        g2.setColor(slider.isEnabled() ? KNOB_LINE : KNOB_BOTTOM);
        g2.drawOval(x, y, d, d);
        g2.dispose();
    }
}
