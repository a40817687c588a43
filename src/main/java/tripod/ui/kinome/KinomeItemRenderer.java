/*
 * Supplies the shape and color used to draw one kinome item.
 */
package tripod.ui.kinome;

import java.awt.Color;
import java.awt.Shape;

public interface KinomeItemRenderer {
    Shape getShape ();
    Color getColor ();
}
