package tripod.ui.util;

import java.awt.Color;

/**
 * Shared colours of the desktop UI.
 */
public class ColorUtil {
    /**
     * Background of a cell being viewed in an editor.
     */
    public static final Color Default = new Color (0xff, 0xfb, 0xe5);
    /**
     * Text of the xref toggle buttons.
     */
    public static final Color ForegroundXRef = new Color (0x4d, 0x4d, 0x4d);
    /**
     * Outline of an active xref toggle button.
     */
    public static final Color DarkShadow = new Color (0x66, 0x66, 0x66);

    private ColorUtil () {}
}
