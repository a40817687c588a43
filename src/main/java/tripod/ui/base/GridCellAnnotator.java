package tripod.ui.base;

/**
 * Text shown with the cells of a Grid: an annotation under the cell's value and a small badge in
 * its corner. Null shows nothing.
 */
public interface GridCellAnnotator {
    String getGridCellAnnotation (Grid g, Object value, int cell);
    String getGridCellBadgeAnnotation (Grid g, Object value, int cell);
}
