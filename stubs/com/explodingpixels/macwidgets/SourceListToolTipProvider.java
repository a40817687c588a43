// Stand-in for a mac_widgets interface that the 0.9.5 jar on Maven Central lacks; written from
// the project's callers.
package com.explodingpixels.macwidgets;

/**
 * Gives the tooltip of each node of a SourceList; null means no tooltip.
 */
public interface SourceListToolTipProvider {
    String getTooltip (SourceListCategory category);
    String getTooltip (SourceListItem item);
}
