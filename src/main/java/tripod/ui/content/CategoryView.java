package tripod.ui.content;

import tripod.core.DataGrouping;

/**
 * A ComponentView for one named category within a category group.
 */
public interface CategoryView extends ComponentView {
    /**
     * return the name of this category view
     */
    String getName ();

    /**
     * return the category group the view belongs to.
     */
    String getGroup ();

    boolean isBusy ();
    DataGrouping getDataGrouping ();
    void setContent (Content content);
}
