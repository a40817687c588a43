// Stand-in for a mac_widgets class that the 0.9.5 jar on Maven Central lacks; written from the
// project's callers.
package com.explodingpixels.macwidgets;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Header bar painted with a light grey vertical gradient and a dark bottom line. Callers set its
 * layout and add their own controls to it.
 */
public class ITunesNavigationHeader extends JPanel {
    static final Color TOP = new Color (0xe4e4e4);
    static final Color BOTTOM = new Color (0xbdbdbd);
    static final Color LINE = new Color (0x8e8e8e);

    public ITunesNavigationHeader () {
        setOpaque (true);
    }

    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        int h = getHeight ();
        g2.setPaint(new GradientPaint (0, 0, TOP, 0, h, BOTTOM));
        g2.fillRect(0, 0, getWidth (), h);
        g2.setColor(LINE);
        g2.drawLine(0, h-1, getWidth (), h-1);
        g2.dispose();
    }
}
