package tripod.ui.content;

import java.awt.Component;

/**
 * One form of a record view, showing an entity of type T.
 */
public interface UIRecord<T> {
    Component component ();
    /**
     * Extra controls shown beside the form's tab, or null.
     */
    Component trailer ();
    void clear ();
    void update (T value);
}
