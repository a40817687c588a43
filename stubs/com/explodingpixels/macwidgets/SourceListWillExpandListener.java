// Stand-in for a mac_widgets interface that the 0.9.5 jar on Maven Central lacks; written from
// the project's callers.
package com.explodingpixels.macwidgets;

/**
 * Told before a category or an item of a SourceList expands or collapses.
 */
public interface SourceListWillExpandListener {
    void sourceListWillExpand (SourceListCategory category);
    void sourceListWillExpand (SourceListItem item);
    void sourceListWillCollapse (SourceListCategory category);
    void sourceListWillCollapse (SourceListItem item);
}
