/*
 * Tree-table model of assays arranged as a tree under a root node, with per-node selected and
 * offline flags. Rows are addressed by assay paths. setSelections, setOffline and visitRow turn a
 * path into throwaway nodes and let traverseRow walk down from the root, matching each level's
 * assay. getSelections, getOfflineAssays and getAssays collect the leaves with the matching flag
 * and turn them back into assay arrays. Listeners added with addSelectionModelListener hear node
 * inserts and updates; they are transient, and deserialization restores only the root and the
 * refresh date.
 */
package gov.nih.ncgc.assay;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public class AssaySelectionModel 
    extends DefaultTreeTableModel implements Serializable {
    private static final long serialVersionUID = 12242007;
    
    /**
     * Column indices; each must equal the position of its header in the columns array, since
     * getColumnName indexes that array directly.
     */
    public static final int COLUMN_SELECTION = 0;
    public static final int COLUMN_OFFLINE = 1;
    public static final int COLUMN_LABEL = 2;
    public static final int COLUMN_ASSAY = 3;
    public static final int COLUMN_SIZE = 4;
    public static final int NUM_COLUMNS = 5;

    public static final String HEADER_SELECTION = "Selection";
    public static final String HEADER_OFFLINE = "Offline";
    public static final String HEADER_LABEL = "Label";
    public static final String HEADER_ASSAY = "Assay";
    public static final String HEADER_SIZE = "Size";

    static String[] columns = {
        HEADER_SELECTION,
        HEADER_OFFLINE,
        HEADER_LABEL,
        HEADER_ASSAY,
        HEADER_SIZE
    };
    /**
     * Set when the model is built and again by refreshed(), and serialized with the tree.
     */
    private Date lastRefreshedDate = new Date ();
    private transient Vector<AssaySelectionModelListener> listeners =
        new Vector<AssaySelectionModelListener>();

    public AssaySelectionModel () {
        this (new AssaySelectionNode ());
    }

    public AssaySelectionModel (AssaySelectionNode root) {
        super (root);
    }

    public void addSelectionModelListener 
        (AssaySelectionModelListener l) { listeners.add(l); }

    public int getColumnCount () { return columns.length; }
    /**
     * column must be from 0 to NUM_COLUMNS - 1; other values throw ArrayIndexOutOfBoundsException.
     */
    public String getColumnName (int column) { return columns[column]; }

    public Class getColumnClass (int column) {
        switch (column) {
        case COLUMN_SELECTION:
            return Boolean.class;

        case COLUMN_OFFLINE:
            return Boolean.class;
            
        case COLUMN_LABEL:
            return String.class;
            
        case COLUMN_ASSAY:
            // The assay column holds the tree itself, matching getHierarchicalColumn.
            return org.jdesktop.swingx.treetable.TreeTableModel.class;
            
        case COLUMN_SIZE:
            return Integer.class;
        }
        return Object.class;
    }
    public int getHierarchicalColumn () { return COLUMN_ASSAY; }
    
    /**
     * Adds through the root node; how a row array becomes nodes is decided by
     * AssaySelectionNode.add.
     */
    public void add (String[] row) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        root.add(row);
    }
    public void add (String node) {
        add (new AssaySelectionNode (node));
    }

    public void add (AssaySelectionNode node) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        root.add(node);
    }

    /**
     * Walks each node up to, but not including, the root, then reverses the list. Leaf C under B
     * under A under the root gives [A, B, C]. The root itself, when it is a leaf, yields an empty
     * path.
     */
    protected Assay[][] getAssays (AssaySelectionNode[] nodes) {
        Assay[][] assays = new Assay[nodes.length][];
        for (int i = 0; i < nodes.length; ++i) {
            Vector<Assay> path = new Vector<Assay>();
            AssaySelectionNode n = nodes[i];
            while (n.getParent() != null) {
                path.add(n.getAssay());
                n = (AssaySelectionNode)n.getParent();
            }

            Collections.reverse(path);
            assays[i] = path.toArray(new Assay[0]);
        }
        return assays;
    }
    
    public Assay[][] getSelections () {
        return getAssays (getSelectedPaths ());
    }

    public Assay[][] getOfflineAssays () {
        return getAssays (getOfflinePaths ());
    }

    public Assay[][] getAssays () {
        return getAssays (getAssayPaths ());
    }

    /**
     * Reduces each assay to its name and asks the root for the node at that name path, so the
     * lookup depends on names alone.
     */
    public AssaySelectionNode getAssayNode (Assay[] assay) {
        String[] path = new String[assay.length];
        for (int i = 0; i < path.length; ++i) {
            path[i] = assay[i].getName();
        }
        
        return ((AssaySelectionNode)getRoot()).getPath(path);
    }
    
    /**
     * Parses the path name, finds the node, then climbs while the current node still has a
     * grandparent, so the root's assay is left out; a path naming A, B and C yields [A, B, C].
     * When no node matches, the result is an empty array.
     */
    public Assay[] getAssay (String pathname) {
        String[] path = Assay.parseAssayPathName(pathname);
        AssaySelectionNode node = ((AssaySelectionNode)getRoot()).getPath(path);
        Vector<Assay> assayPath = new Vector<Assay>();
        if (node != null) {
            do {
                assayPath.add(node.getAssay());
                node = (AssaySelectionNode)node.getParent();
            } while (node.getParent() != null);
            Collections.reverse(assayPath);
        }
        
        return assayPath.toArray(new Assay[0]);
    }

    /**
     * Callback for traverseRow; the array it receives runs from the root to the matched node, root
     * included.
     */
    public interface RowVisitor {
        void visit (AssaySelectionNode[] row);
    }

    /**
     * Descends from node, matching row[pos] against its children with Assay.equals; only the first
     * matching child at each level is followed. The search stops without calling the visitor at
     * the first level with no match. row must have an element at pos. On the last element the real
     * tree path is built from the root and passed to the visitor, so row's throwaway nodes serve
     * only for their assays. For a row [A, B] under the root, the visitor gets [root, A, B].
     */
    protected static void traverseRow 
        (AssaySelectionNode node, AssaySelectionNode[] row, 
         int pos, RowVisitor visitor) {
        for (int i = 0; i < node.getChildCount(); ++i) {
            AssaySelectionNode n = (AssaySelectionNode)node.getChildAt(i);
            if (row[pos].getAssay().equals(n.getAssay())) {
                if (pos+1 < row.length) {
                    traverseRow (n, row, pos+1, visitor);
                }
                else {
                    Vector<AssaySelectionNode> path = 
                        new Vector<AssaySelectionNode>();
                    // Climbs up to and including the root, unlike getAssays, which stops below it.
                    do {
                        path.add(n);
                        n = (AssaySelectionNode)n.getParent();
                    } 
                    while (n != null);

                    Collections.reverse(path);
                    visitor.visit(path.toArray(new AssaySelectionNode[0]));
                }
                break;
            }
        }
    }

    /**
     * Sets the flag on every node of the matched path, root and ancestors included; nothing is
     * cleared, so earlier selections stay set.
     */
    protected static void setSelection 
        (AssaySelectionNode node, AssaySelectionNode[] row, int pos) {
        traverseRow (node, row, pos, new RowVisitor () {
                public void visit (AssaySelectionNode[] row) {
                    for (int i = 0; i < row.length; ++i) {
                        row[i].setSelected(true);
                    }
                }
            });
    }

    /**
     * Wraps each assay in a new node only so that traverseRow can compare them through getAssay();
     * these nodes are never added to the tree.
     */
    protected void setSelection (AssaySelectionNode node, Assay[] row, int pos) {
        AssaySelectionNode[] nodes = new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i) {
            nodes[i] = new AssaySelectionNode (row[i]);
        }
        setSelection (node, nodes, pos);
    }

    /**
     * Adds to the current selection; a path that matches no node is skipped without notice.
     */
    public void setSelections (Assay[][] selections) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        for (int i = 0; i < selections.length; ++i) {
            setSelection (root, selections[i], 0);
        }
    }
    
    /**
     * Builds each assay from its name only, so a match needs Assay.equals to hold between such an
     * assay and the one in the tree.
     */
    public void setSelections (String[][] selections) {
        Assay[][] assays = new Assay[selections.length][];
        for (int i = 0; i < assays.length; ++i) {
            assays[i] = new Assay[selections[i].length];
            for (int j = 0; j < assays[i].length; ++j) {
                assays[i][j] = new Assay (selections[i][j]);
            }
        }
        setSelections (assays);
    }

    /**
     * Matching works as in setSelection; every node on the matched path, root included, gets the
     * offline value, so clearing a leaf also clears its ancestors.
     */
    public void setOffline (String[] row, final boolean offline) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        AssaySelectionNode[] nodes = new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i) {
            nodes[i] = new AssaySelectionNode (new Assay (row[i]));
        }

        traverseRow (root, nodes, 0, new RowVisitor () {
                public void visit (AssaySelectionNode[] row) {
                    for (int i = 0; i < row.length; ++i) {
                        row[i].setOffline(offline);
                    }
                }
            });
    }
    
    public void setOffline (Assay[] row, final boolean offline) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        AssaySelectionNode[] nodes = new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i) {
            nodes[i] = new AssaySelectionNode (row[i]);
        }
        
        traverseRow (root, nodes, 0, new RowVisitor () {
                public void visit (AssaySelectionNode[] row) {
                    for (int i = 0; i < row.length; ++i) {
                        row[i].setOffline(offline);
                    }
                }
            });
    }

    /**
     * Lets callers run their own visitor over the real nodes of a path, matched as in traverseRow.
     */
    public void visitRow (Assay[] row, RowVisitor visitor) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        AssaySelectionNode[] nodes = new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i) {
            nodes[i] = new AssaySelectionNode (row[i]);
        }

        traverseRow (root, nodes, 0, visitor);       
    }

    public void visitRow (String[] row, RowVisitor visitor) {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        AssaySelectionNode[] nodes = new AssaySelectionNode[row.length];
        for (int i = 0; i < row.length; ++i) {
            nodes[i] = new AssaySelectionNode (new Assay (row[i]));
        }

        traverseRow (root, nodes, 0, visitor);
    }
    
    /**
     * Collects selected leaves depth-first in child order; a parent's own flag is not checked, so
     * a selected inner node adds nothing by itself.
     */
    protected static void getSelectedLeafs 
        (Vector<AssaySelectionNode> match, AssaySelectionNode node) {
        if (node.isLeaf() && node.isSelected()) {
            match.add(node);
        }
        else {
            for (int c = 0; c < node.getChildCount(); ++c) {
                AssaySelectionNode child = 
                    (AssaySelectionNode)node.getChildAt(c);
                getSelectedLeafs (match, child);
            }
        }
    }

    protected static void getOfflineLeafs 
        (Vector<AssaySelectionNode> match, AssaySelectionNode node) {
        if (node.isLeaf() && node.isOffline()) {
            match.add(node);
        }
        else {
            for (int c = 0; c < node.getChildCount(); ++c) {
                AssaySelectionNode child = 
                    (AssaySelectionNode)node.getChildAt(c);
                getOfflineLeafs (match, child);
            }
        }
    }

    /**
     * Collects every leaf; when node is itself a leaf, it is the only match.
     */
    protected static void getLeafs 
        (Vector<AssaySelectionNode> match, AssaySelectionNode node) {
        if (node.isLeaf()) {
            match.add(node);
        }
        else {
            for (int c = 0; c < node.getChildCount(); ++c) {
                AssaySelectionNode child = 
                    (AssaySelectionNode)node.getChildAt(c);
                getLeafs (match, child);
            }
        }
    }

    /**
     * If the root is a leaf and selected, it is returned, and getAssays turns it into an empty
     * path.
     */
    public AssaySelectionNode[] getSelectedPaths () {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        Vector<AssaySelectionNode> selected = 
            new Vector<AssaySelectionNode>();
        getSelectedLeafs (selected, root);
        return selected.toArray(new AssaySelectionNode[0]);
    }

    public AssaySelectionNode[] getOfflinePaths () {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        Vector<AssaySelectionNode> offline = 
            new Vector<AssaySelectionNode>();
        getOfflineLeafs (offline, root);
        return offline.toArray(new AssaySelectionNode[0]);
    }
    
    public AssaySelectionNode[] getAssayPaths () {
        AssaySelectionNode root = 
            (AssaySelectionNode)getRoot ();
        Vector<AssaySelectionNode> assays = 
            new Vector<AssaySelectionNode>();
        // The leaf check keeps an empty tree from reporting its root as an assay, so the result is
        // then an empty array.
        if (!root.isLeaf()) getLeafs (assays, root);
        return assays.toArray(new AssaySelectionNode[0]);
    }
    
    public Date lastRefreshedDate () { return lastRefreshedDate; }

    public void getLatestUpdates () throws Exception {
    }
    
    /**
     * Only stamps the time; nothing is sent to listeners.
     */
    protected void refreshed () {
        lastRefreshedDate = new Date ();
    }

    /**
     * Each listener receives its own event tagged INSERT, in the order the listeners were added.
     */
    protected void fireNodeInserted (AssaySelectionNode node) {
        for (AssaySelectionModelListener l : listeners) {
            l.selectionModelChanged
                (new AssaySelectionModelEvent
                 (this, node, AssaySelectionModelEvent.INSERT));
        }
    }

    protected void fireNodeUpdated (AssaySelectionNode node) {
        for (AssaySelectionModelListener l : listeners) {
            l.selectionModelChanged
                (new AssaySelectionModelEvent
                 (this, node, AssaySelectionModelEvent.UPDATE));
        }
    }

    private void writeObject (java.io.ObjectOutputStream out) 
        throws IOException {
        // Only the root and the refresh date are written; readObject reads them back in this
        // order.
        out.writeObject(getRoot());
        out.writeObject(lastRefreshedDate);
    }

    private void readObject (java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        AssaySelectionNode root = (AssaySelectionNode)in.readObject();
        setRoot (root);

        lastRefreshedDate = (Date)in.readObject();
        // Deserialization does not run field initializers for transient fields, so the listener
        // list is rebuilt here; without it addSelectionModelListener would throw
        // NullPointerException.
        listeners = new Vector<AssaySelectionModelListener>();
    }
}
