/*
 * Shared colours for drawing a text field's border and its bevel edges, one constant per edge.
 */
package tripod.ui.main;

import java.awt.Color;

public interface TextFieldColor {
    Color BORDER = Color.decode("#666666");
    Color BEVEL_LEFT = Color.decode("#f3f3f3");
    Color BEVEL_TOP1 = Color.decode("#c3c3c3");
    Color BEVEL_TOP2 = Color.decode("#efefef");
    Color BEVEL_RIGHT = Color.decode("#f3f3f3");
    Color BEVEL_BOTTOM = Color.decode("#ffffff");
}
