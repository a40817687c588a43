package gov.nih.ncgc.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons shared by the assay components (implement this interface to use them by name), loaded
 * from the images in resources/ beside it.
 */
public interface IconFactory {
    Icon ICON_COLORDOTS = icon ("colordots");
    Icon ICON_CLEARDOTS = icon ("cleardots");
    Icon ICON_BIOASSAY_SMALL = icon ("bioassay_small");
    Icon ICON_MENU = icon ("menu");

    static Icon icon (String name) {
        return new ImageIcon (IconFactory.class.getResource("resources/"+name+".png"));
    }
}
