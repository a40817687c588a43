package tripod.ui.base;

import java.awt.Color;

/**
 * Background colour of a Grid cell; null keeps the default.
 */
public interface GridCellHighlighter {
    Color getCellColor (Grid g, Object value, int cell);
}
