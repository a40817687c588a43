// Stand-in for mac_widgets' SourceListItem: replaces the 0.9.5 jar's class, which lacks
// setBusy, setEditable and getParent. It keeps the members the jar's own classes (SourceListModel,
// the source list renderer) and the project call; written from those callers.
package com.explodingpixels.macwidgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import com.explodingpixels.widgets.IconProvider;
import com.explodingpixels.widgets.TextProvider;

/**
 * A node of a SourceList: text, icon, badge counter and child items. Changes are reported as
 * property changes, which the SourceListModel turns into repaints.
 */
public class SourceListItem 
    implements TextProvider, IconProvider, SourceListBadgeContentProvider {
    
    public static final String TEXT = "text";
    public static final String ICON = "icon";
    public static final String COUNTER_VALUE = "counter";
    public static final String BUSY = "busy";

    /**
     * Shown in place of the item's own icon while it is busy. Its spokes turn with the clock, so
     * each repaint moves them on.
     */
    static final Icon BUSY_ICON = new Icon () {
            public int getIconWidth () { return 16; }
            public int getIconHeight () { return 16; }
            public void paintIcon (Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(new BasicStroke 
                             (2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int step = (int)((System.currentTimeMillis()/100) % 8);
                for (int i = 0; i < 8; ++i) {
                    double a = Math.PI*i/4.;
                    int shade = 80 + 20*((i + 8 - step) % 8);
                    g2.setColor(new Color (shade, shade, shade));
                    g2.drawLine(x+8+(int)(3*Math.cos(a)), y+8+(int)(3*Math.sin(a)),
                                x+8+(int)(7*Math.cos(a)), y+8+(int)(7*Math.sin(a)));
                }
                g2.dispose();
            }
        };

    private final List<SourceListItem> children = new ArrayList<SourceListItem>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport (this);
    private String text;
    private Icon icon;
    private int counter;
    private boolean busy;
    private boolean editable;
    private Object parent;

    public SourceListItem (String text) {
        this (text, null);
    }

    public SourceListItem (String text, Icon icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText () { return text; }
    public void setText (String text) {
        String old = this.text;
        this.text = text;
        firePropertyChange (TEXT, old, text);
    }

    /**
     * While the item is busy this is the busy indicator rather than the item's own icon.
     */
    public Icon getIcon () { return busy ? BUSY_ICON : icon; }
    public void setIcon (Icon icon) {
        Icon old = this.icon;
        this.icon = icon;
        firePropertyChange (ICON, old, icon);
    }

    public int getCounterValue () { return counter; }
    public void setCounterValue (int counter) {
        int old = this.counter;
        this.counter = counter;
        firePropertyChange (COUNTER_VALUE, old, counter);
    }

    public boolean isBusy () { return busy; }
    public void setBusy (boolean busy) {
        boolean old = this.busy;
        this.busy = busy;
        firePropertyChange (BUSY, old, busy);
    }

    /**
     * Whether SourceList.startEditingItem may rename this item in place.
     */
    public boolean isEditable () { return editable; }
    public void setEditable (boolean editable) { this.editable = editable; }

    /**
     * The SourceListCategory or SourceListItem holding this item, or null when it is not in a
     * model.
     */
    public Object getParent () { return parent; }
    void setParent (Object parent) { this.parent = parent; }

    /**
     * True if the item is a child of this one at any depth.
     */
    public boolean containsItem (SourceListItem item) {
        for (SourceListItem c : children) {
            if (c == item || c.containsItem(item))
                return true;
        }
        return false;
    }

    public List<SourceListItem> getChildItems () {
        return Collections.unmodifiableList(children);
    }

    public String toString () { return text; }

    void addItem (int index, SourceListItem item) {
        children.add(index, item);
        item.setParent(this);
    }

    void removeItem (SourceListItem item) {
        if (children.remove(item))
            item.setParent(null);
    }

    SourceListItem removeItem (int index) {
        SourceListItem item = children.remove(index);
        item.setParent(null);
        return item;
    }

    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener (PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    protected void firePropertyChange (String name, Object old, Object value) {
        pcs.firePropertyChange(name, old, value);
    }
}
