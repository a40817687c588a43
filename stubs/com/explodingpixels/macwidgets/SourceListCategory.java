// Stand-in for mac_widgets' SourceListCategory: replaces the 0.9.5 jar's class, which lacks
// setCollapsable. It keeps the members the jar's own classes (SourceListModel) and the project
// call; written from those callers.
package com.explodingpixels.macwidgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.explodingpixels.widgets.TextProvider;

/**
 * A top-level group of items in a SourceList.
 */
public class SourceListCategory implements TextProvider {
    private final List<SourceListItem> items = new ArrayList<SourceListItem>();
    private String text;
    private boolean collapsable = true;

    public SourceListCategory (String text) {
        this.text = text;
    }

    public String getText () { return text; }
    public void setText (String text) { this.text = text; }

    /**
     * A category that is not collapsable stays expanded in the SourceList.
     */
    public void setCollapsable (boolean collapsable) {
        this.collapsable = collapsable;
    }
    public boolean isCollapsable () { return collapsable; }

    public int getItemCount () { return items.size(); }

    /**
     * True if the item is in this category at any depth.
     */
    public boolean containsItem (SourceListItem item) {
        for (SourceListItem i : items) {
            if (i == item || i.containsItem(item))
                return true;
        }
        return false;
    }

    public List<SourceListItem> getItems () {
        return Collections.unmodifiableList(items);
    }

    public String toString () { return text; }

    SourceListItem getItem (int index) { return items.get(index); }

    void addItem (int index, SourceListItem item) {
        items.add(index, item);
        item.setParent(this);
    }

    void removeItem (SourceListItem item) {
        if (items.remove(item))
            item.setParent(null);
    }
}
