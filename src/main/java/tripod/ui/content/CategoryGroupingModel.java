package tripod.ui.content;

/**
 * The defacto use case for this interface is for numerical data to be
 * categorized in order for it to be handled like qualitative data in order
 * to produce views like pie/bar charts. Its very common to structure the
 * data as a hierarchy for which the <pre>getCategoryGroups()</pre> gives
 * us the category type. For example, if the category type is frequency, 
 * then this method may return categories: nM, uM, mM or Low, Medium, High,
 * etc.
 * 
 */
public interface CategoryGroupingModel {
    /**
     * These values defines the category names within a the grouping hierarchy.
     */
    String[] getCategoryGroups ();
    
    /*
     * Get a collection of category views for the given group.
     */
    CategoryView[] getCategories (String group);
}
