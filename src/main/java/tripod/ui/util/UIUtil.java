package tripod.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.explodingpixels.macwidgets.IAppWidgetFactory;

import org.jdesktop.swingx.JXBusyLabel;

import gov.nih.ncgc.util.Util;

/**
 * Static helpers shared by the desktop UI.
 */
public class UIUtil {
    /**
     * Thin grey line around structure views and titled fields.
     */
    public static final Border BORDER =
        BorderFactory.createLineBorder(new Color (0xb4, 0xb4, 0xb4));

    /**
     * Small spinning indicator. start and stop may be called from any thread.
     */
    public static class BusyPane extends JXBusyLabel {
        public BusyPane () {
            super (new Dimension (16, 16));
        }

        public void start () { setBusyLater (true); }
        public void stop () { setBusyLater (false); }

        void setBusyLater (final boolean busy) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        setBusy (busy);
                    }
                });
        }
    }

    /**
     * Animated placeholder component; nothing uses it yet.
     */
    public static class BouncingHeads extends JComponent {
    }

    private UIUtil () {}

    public static BusyPane createBusyPane () {
        return new BusyPane ();
    }

    public static void centerComponent (Component c) {
        Util.centerComponent(c);
    }

    /**
     * Centres child over parent, or on the screen when there is no parent.
     */
    public static void centerComponent (Component parent, Component child) {
        if (parent == null)
            Util.centerComponent(child);
        else
            Util.centerComponent(parent, child);
    }

    /**
     * Scroll pane with the iTunes-style scroll bars, shown as needed.
     */
    public static JScrollPane iTunesScrollPane (JComponent c) {
        return iTunesScrollPane (c, false, false);
    }

    /**
     * As above; a true flag keeps that scroll bar (horizontal, vertical) always shown.
     */
    public static JScrollPane iTunesScrollPane (JComponent c, 
                                                boolean horizontal,
                                                boolean vertical) {
        JScrollPane sp = new JScrollPane 
            (c, vertical ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
             : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
             horizontal ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
             : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(BorderFactory.createEmptyBorder());
        return IAppWidgetFactory.makeIAppScrollPane(sp);
    }
}
