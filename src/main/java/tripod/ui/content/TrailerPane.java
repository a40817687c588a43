package tripod.ui.content;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Transparent panel shown at the trailing end of a record view's tab row.
 */
public class TrailerPane extends JPanel {
    public TrailerPane () {
        setOpaque (false);
    }

    public TrailerPane (LayoutManager layout) {
        super (layout);
        setOpaque (false);
    }
}
