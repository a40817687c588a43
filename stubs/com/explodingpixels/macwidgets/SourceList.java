// Stand-in for mac_widgets' SourceList: replaces the 0.9.5 jar's class, which lacks setModel,
// clearSelection, will-expand listeners, tooltips and in-place renaming. It keeps the jar's public
// members that the project calls; written from those callers.
package com.explodingpixels.macwidgets;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import com.explodingpixels.macwidgets.plaf.SourceListTreeUI;

/**
 * A Mac-style source list: categories at the top level and items (with child items) under them,
 * shown in a JTree painted by SourceListTreeUI.
 */
public class SourceList {
    private SourceListModel model;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode ();
    private final Map<Object, DefaultMutableTreeNode> nodes =
        new IdentityHashMap<Object, DefaultMutableTreeNode>();
    private final Tree tree;
    private final JScrollPane scrollPane;
    private final JPanel component = new JPanel (new BorderLayout ());
    private SourceListControlBar controlBar;
    private SourceListContextMenuProvider menuProvider;
    private SourceListToolTipProvider toolTipProvider;
    private SourceListItem selected;
    /**
     * Categories the user (or setExpanded) collapsed.
     */
    private final Set<Object> collapsed = new HashSet<Object>();
    
    private final List<SourceListSelectionListener> selectionListeners =
        new ArrayList<SourceListSelectionListener>();
    private final List<SourceListClickListener> clickListeners =
        new ArrayList<SourceListClickListener>();
    private final List<SourceListWillExpandListener> expandListeners =
        new ArrayList<SourceListWillExpandListener>();

    /**
     * Busy items are repainted on this timer so their busy icons turn.
     */
    private final Set<SourceListItem> busyItems = new HashSet<SourceListItem>();
    private final Timer busyTimer = new Timer (100, new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                tree.repaint();
            }
        });

    private final SourceListModelListener modelListener =
        new SourceListModelListener () {
            public void categoryAdded (SourceListCategory category, int index) {
                insertNode (root, category, index);
                tree.expandPath(new TreePath (nodes.get(category).getPath()));
            }
            public void categoryRemoved (SourceListCategory category) {
                removeNode (category);
            }
            public void itemAddedToCategory (SourceListItem item, 
                                             SourceListCategory category,
                                             int index) {
                insertNode (nodes.get(category), item, index);
            }
            public void itemRemovedFromCategory (SourceListItem item,
                                                 SourceListCategory category) {
                removeNode (item);
            }
            public void itemAddedToItem (SourceListItem item,
                                         SourceListItem parent, int index) {
                insertNode (nodes.get(parent), item, index);
            }
            public void itemRemovedFromItem (SourceListItem item,
                                             SourceListItem parent) {
                removeNode (item);
            }
            public void itemChanged (SourceListItem item) {
                DefaultMutableTreeNode node = nodes.get(item);
                if (node != null) {
                    treeModel().nodeChanged(node);
                    checkBusy (item);
                }
            }
        };

    /**
     * The tree model renames items in place instead of replacing their user objects.
     */
    class TreeModel extends DefaultTreeModel {
        TreeModel (DefaultMutableTreeNode root) { super (root); }
        public void valueForPathChanged (TreePath path, Object value) {
            Object obj = ((DefaultMutableTreeNode)path
                          .getLastPathComponent()).getUserObject();
            if (obj instanceof SourceListItem && value != null) {
                ((SourceListItem)obj).setText(value.toString());
            }
        }
    }

    class Tree extends JTree {
        Tree () { super (new TreeModel (root)); }

        /**
         * Only the item being renamed through startEditingItem can be edited.
         */
        public boolean isPathEditable (TreePath path) {
            Object obj = userObject (path);
            return obj instanceof SourceListItem
                && ((SourceListItem)obj).isEditable();
        }

        public String getToolTipText (MouseEvent e) {
            if (toolTipProvider == null)
                return null;
            Object obj = userObject (getPathForLocation (e.getX(), e.getY()));
            if (obj instanceof SourceListItem)
                return toolTipProvider.getTooltip((SourceListItem)obj);
            if (obj instanceof SourceListCategory)
                return toolTipProvider.getTooltip((SourceListCategory)obj);
            return null;
        }

        /**
         * Fills the viewport, so the source list background covers the whole pane.
         */
        public boolean getScrollableTracksViewportHeight () {
            Container p = getParent ();
            return p instanceof JViewport
                && p.getHeight() > getPreferredSize().height;
        }
    }

    public SourceList () {
        this (new SourceListModel ());
    }

    public SourceList (SourceListModel model) {
        tree = new Tree ();
        tree.setUI(new SourceListTreeUI ());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setInvokesStopCellEditing(true);
        tree.getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellEditor(createCellEditor ());

        tree.addTreeSelectionListener(new TreeSelectionListener () {
                public void valueChanged (TreeSelectionEvent e) {
                    Object obj = userObject (tree.getSelectionPath());
                    fireSourceListItemSelected
                        (obj instanceof SourceListItem 
                         ? (SourceListItem)obj : null);
                }
            });
        tree.addTreeWillExpandListener(new TreeWillExpandListener () {
                public void treeWillExpand (TreeExpansionEvent e) {
                    Object obj = userObject (e.getPath());
                    collapsed.remove(obj);
                    for (SourceListWillExpandListener l 
                             : new ArrayList<SourceListWillExpandListener>
                             (expandListeners)) {
                        if (obj instanceof SourceListCategory)
                            l.sourceListWillExpand((SourceListCategory)obj);
                        else if (obj instanceof SourceListItem)
                            l.sourceListWillExpand((SourceListItem)obj);
                    }
                }
                public void treeWillCollapse (TreeExpansionEvent e)
                    throws ExpandVetoException {
                    Object obj = userObject (e.getPath());
                    if (obj instanceof SourceListCategory
                        && !((SourceListCategory)obj).isCollapsable())
                        throw new ExpandVetoException (e);
                    collapsed.add(obj);
                    
                    for (SourceListWillExpandListener l 
                             : new ArrayList<SourceListWillExpandListener>
                             (expandListeners)) {
                        if (obj instanceof SourceListCategory)
                            l.sourceListWillCollapse((SourceListCategory)obj);
                        else if (obj instanceof SourceListItem)
                            l.sourceListWillCollapse((SourceListItem)obj);
                    }
                }
            });
        tree.addMouseListener(new MouseAdapter () {
                public void mousePressed (MouseEvent e) { checkPopup (e); }
                public void mouseReleased (MouseEvent e) { checkPopup (e); }
                public void mouseClicked (MouseEvent e) { fireClicked (e); }
            });

        scrollPane = new JScrollPane (tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        component.add(scrollPane);
        
        setModel (model);
    }

    DefaultCellEditor createCellEditor () {
        DefaultCellEditor editor = new DefaultCellEditor (new JTextField ());
        editor.setClickCountToStart(Integer.MAX_VALUE);
        editor.addCellEditorListener(new CellEditorListener () {
                public void editingStopped (ChangeEvent e) {
                    tree.setEditable(false);
                }
                public void editingCanceled (ChangeEvent e) {
                    tree.setEditable(false);
                }
            });
        return editor;
    }

    /**
     * Replaces the whole model; every node of the old model goes.
     */
    public void setModel (SourceListModel model) {
        if (model == null)
            throw new IllegalArgumentException ("Model can't be null");
        if (this.model != null)
            this.model.removeSourceListModelListener(modelListener);
        
        this.model = model;
        root.removeAllChildren();
        nodes.clear();
        collapsed.clear();
        busyItems.clear();
        busyTimer.stop();
        treeModel().reload();
        tree.clearSelection();

        int i = 0;
        for (SourceListCategory cat : model.getCategories()) {
            insertNode (root, cat, i++);
            tree.expandPath(new TreePath (nodes.get(cat).getPath()));
        }
        model.addSourceListModelListener(modelListener);
    }

    public SourceListModel getModel () { return model; }

    public void installSourceListControlBar (SourceListControlBar controlBar) {
        this.controlBar = controlBar;
        component.add(controlBar.getComponent(), BorderLayout.SOUTH);
        component.revalidate();
    }
    
    public boolean isSourceListControlBarInstalled () {
        return controlBar != null;
    }

    public void setSourceListContextMenuProvider 
        (SourceListContextMenuProvider provider) {
        menuProvider = provider;
    }

    public void setToolTipProvider (SourceListToolTipProvider provider) {
        toolTipProvider = provider;
        if (provider != null)
            ToolTipManager.sharedInstance().registerComponent(tree);
        else
            ToolTipManager.sharedInstance().unregisterComponent(tree);
    }

    public void dispose () {
        model.removeSourceListModelListener(modelListener);
        busyTimer.stop();
    }

    public SourceListItem getSelectedItem () {
        Object obj = userObject (tree.getSelectionPath());
        return obj instanceof SourceListItem ? (SourceListItem)obj : null;
    }

    public void setSelectedItem (SourceListItem item) {
        DefaultMutableTreeNode node = nodes.get(item);
        if (node != null) {
            TreePath path = new TreePath (node.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    /**
     * Leaves nothing selected; listeners are told (with null) only when something was selected.
     */
    public void clearSelection () {
        tree.clearSelection();
    }

    /**
     * Opens an in-place editor on the item's text; committing it calls item.setText. Only items
     * marked editable can be renamed.
     */
    public void startEditingItem (SourceListItem item) {
        DefaultMutableTreeNode node = nodes.get(item);
        if (node != null && item.isEditable()) {
            tree.setEditable(true);
            tree.startEditingAtPath(new TreePath (node.getPath()));
        }
    }

    public void setFocusable (boolean focusable) {
        tree.setFocusable(focusable);
    }

    public void useIAppStyleScrollBars () {
        IAppWidgetFactory.makeIAppScrollPane(scrollPane);
    }

    public SourceListColorScheme getColorScheme () {
        return ((SourceListTreeUI)tree.getUI()).getColorScheme();
    }

    public void setColorScheme (SourceListColorScheme scheme) {
        ((SourceListTreeUI)tree.getUI()).setColorScheme(scheme);
    }

    public void setTransferHandler (TransferHandler handler) {
        tree.setTransferHandler(handler);
    }

    public void setExpanded (SourceListCategory category, boolean expand) {
        setExpanded ((Object)category, expand);
    }

    public void setExpanded (SourceListItem item, boolean expand) {
        setExpanded ((Object)item, expand);
    }

    void setExpanded (Object obj, boolean expand) {
        DefaultMutableTreeNode node = nodes.get(obj);
        if (node != null) {
            TreePath path = new TreePath (node.getPath());
            if (expand)
                tree.expandPath(path);
            else
                tree.collapsePath(path);
        }
    }

    public JComponent getComponent () { return component; }

    public void addSourceListSelectionListener (SourceListSelectionListener l) {
        selectionListeners.add(l);
    }
    public void removeSourceListSelectionListener 
        (SourceListSelectionListener l) {
        selectionListeners.remove(l);
    }

    public void addSourceListClickListener (SourceListClickListener l) {
        clickListeners.add(l);
    }
    public void removeSourceListClickListener (SourceListClickListener l) {
        clickListeners.remove(l);
    }

    public void addSourceListWillExpandListener 
        (SourceListWillExpandListener l) {
        expandListeners.add(l);
    }
    public void removeSourceListWillExpandListener
        (SourceListWillExpandListener l) {
        expandListeners.remove(l);
    }

    DefaultTreeModel treeModel () {
        return (DefaultTreeModel)tree.getModel();
    }

    static Object userObject (TreePath path) {
        return path != null 
            ? ((DefaultMutableTreeNode)path.getLastPathComponent())
            .getUserObject() : null;
    }

    void insertNode (DefaultMutableTreeNode parent, Object obj, int index) {
        if (parent == null)
            return;
        DefaultMutableTreeNode node = new DefaultMutableTreeNode (obj);
        nodes.put(obj, node);
        treeModel().insertNodeInto(node, parent, index);
        if (obj instanceof SourceListItem) {
            SourceListItem item = (SourceListItem)obj;
            int i = 0;
            for (SourceListItem child : item.getChildItems())
                insertNode (node, child, i++);
            checkBusy (item);
        }
        else if (obj instanceof SourceListCategory) {
            int i = 0;
            for (SourceListItem child : ((SourceListCategory)obj).getItems())
                insertNode (node, child, i++);
        }
        // Categories stay expanded unless collapsed, so their items show at once.
        Object p = parent.getUserObject();
        if (parent == root || (p instanceof SourceListCategory 
                               && !collapsed.contains(p)))
            tree.makeVisible(new TreePath (node.getPath()));
    }

    void removeNode (Object obj) {
        DefaultMutableTreeNode node = nodes.get(obj);
        if (node == null)
            return;
        for (java.util.Enumeration en = node.depthFirstEnumeration();
             en.hasMoreElements(); ) {
            Object o = ((DefaultMutableTreeNode)en.nextElement())
                .getUserObject();
            nodes.remove(o);
            collapsed.remove(o);
            busyItems.remove(o);
        }
        treeModel().removeNodeFromParent(node);
        if (busyItems.isEmpty())
            busyTimer.stop();
    }

    void checkBusy (SourceListItem item) {
        if (item.isBusy())
            busyItems.add(item);
        else
            busyItems.remove(item);
        
        if (busyItems.isEmpty())
            busyTimer.stop();
        else if (!busyTimer.isRunning())
            busyTimer.start();
    }

    void fireSourceListItemSelected (SourceListItem item) {
        if (item == selected)
            return;
        selected = item;
        for (SourceListSelectionListener l 
                 : new ArrayList<SourceListSelectionListener>
                 (selectionListeners)) {
            l.sourceListItemSelected(item);
        }
    }

    void fireClicked (MouseEvent e) {
        SourceListClickListener.Button button = 
            SourceListClickListener.Button.getButton(e.getButton());
        Object obj = userObject (tree.getPathForLocation(e.getX(), e.getY()));
        for (SourceListClickListener l 
                 : new ArrayList<SourceListClickListener>(clickListeners)) {
            if (obj instanceof SourceListItem)
                l.sourceListItemClicked
                    ((SourceListItem)obj, button, e.getClickCount());
            else if (obj instanceof SourceListCategory)
                l.sourceListCategoryClicked
                    ((SourceListCategory)obj, button, e.getClickCount());
        }
    }

    void checkPopup (MouseEvent e) {
        if (!e.isPopupTrigger() || menuProvider == null)
            return;
        
        Object obj = userObject (tree.getPathForLocation(e.getX(), e.getY()));
        JPopupMenu menu;
        if (obj instanceof SourceListItem)
            menu = menuProvider.createContextMenu((SourceListItem)obj);
        else if (obj instanceof SourceListCategory)
            menu = menuProvider.createContextMenu((SourceListCategory)obj);
        else
            menu = menuProvider.createContextMenu();
        
        if (menu != null)
            menu.show(tree, e.getX(), e.getY());
    }
}
