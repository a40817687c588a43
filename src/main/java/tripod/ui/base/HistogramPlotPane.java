/*
 * Draws a histogram as vertical bars scaled against its tallest bin, with an optional centred
 * title on top, a baseline with the minimum and maximum values under it, and an optional centred
 * label at the very bottom. The setters only store their value and repaint. paintComponent reads
 * the current fields each time and works out the whole layout again from the component's size, so
 * the setters can be called in any order. clear drops everything, which leaves a blank white pane.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import gov.nih.ncgc.math.Histogram;

/**
 * Bar chart of a histogram, with a title above and the axis label and value range below.
 */
public class HistogramPlotPane extends JComponent {
    static final Color BAR = new Color (0x7f, 0x9f, 0xd4);
    static final Color AXIS = new Color (0x66, 0x66, 0x66);

    private String name;
    private Histogram histogram;
    private String label;
    private String title;

    public HistogramPlotPane () {
        setOpaque (true);
        setBackground (Color.white);
    }

    public void clear () {
        name = null;
        histogram = null;
        label = null;
        title = null;
        repaint ();
    }

    /**
     * The histogram to draw; name tells what it counts.
     */
    public void setData (String name, Histogram histogram) {
        this.name = name;
        this.histogram = histogram;
        setToolTipText (name);
        repaint ();
    }

    /**
     * Label of the value axis.
     */
    public void setLabel (String label) {
        this.label = label;
        repaint ();
    }

    public void setTitle (String title) {
        this.title = title;
        repaint ();
    }

    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground ());
        g2.fillRect(0, 0, getWidth (), getHeight ());
        g2.setFont(getFont().deriveFont(10f));
        FontMetrics fm = g2.getFontMetrics();
        int fh = fm.getHeight();

        // Space is kept for the title only when there is one, and two text lines are always kept
        // below: one for the min/max numbers and one for the label. For example, height 100 with
        // fh 12 gives bottom = 100 - 4 - 24 = 72.
        int top = 4 + (title != null ? fh : 0);
        int bottom = getHeight () - 4 - 2*fh;
        int left = 6, right = getWidth () - 6;
        g2.setColor(AXIS);
        if (title != null)
            g2.drawString(title, (getWidth () - fm.stringWidth(title))/2,
                          4 + fm.getAscent());

        // Bars are skipped when there are no bins or when the pane is too small to leave any plot
        // area.
        if (histogram != null && histogram.getBinCount() > 0
            && bottom > top && right > left) {
            int n = histogram.getBinCount();
            // max starts at 0, so if no bin is above zero the max > 0 guard below draws no bars
            // and never divides by zero.
            double max = 0;
            for (int i = 0; i < n; ++i)
                max = Math.max(max, histogram.getBin(i));

            // The bar width is kept as a double so rounding is spread over all the bars. For 200
            // px and 7 bins, bw is about 28.57, so bars start at 0, 28, 57 and so on. Each bar is
            // (int)bw - 1 = 27 px wide, which leaves a one-pixel gap, and it is never less than 1
            // px.
            double bw = (double)(right - left)/n;
            for (int i = 0; i < n && max > 0; ++i) {
                // The height is in proportion to the tallest bin and rounded. A bin of 5 with max
                // 10 and a plot height of 60 gives 30 px.
                int h = (int)((bottom - top)*histogram.getBin(i)/max + .5);
                int x = left + (int)(i*bw);
                g2.setColor(BAR);
                g2.fillRect(x, bottom - h, Math.max(1, (int)bw - 1), h);
            }
            g2.setColor(AXIS);
            g2.drawLine(left, bottom, right, bottom);
            
            // The range ends are shown with two decimals, the minimum left-aligned and the maximum
            // right-aligned under the baseline.
            String min = String.format("%1$.2f", histogram.getMin());
            String mx = String.format("%1$.2f", histogram.getMax());
            g2.drawString(min, left, bottom + fm.getAscent() + 1);
            g2.drawString(mx, right - fm.stringWidth(mx), 
                          bottom + fm.getAscent() + 1);
        }
        
        // The label sits on the lowest of the two reserved lines, so it never overlaps the min/max
        // numbers.
        if (label != null)
            g2.drawString(label, (getWidth () - fm.stringWidth(label))/2,
                          getHeight () - 4 - fm.getDescent());
        g2.dispose();
    }
}
