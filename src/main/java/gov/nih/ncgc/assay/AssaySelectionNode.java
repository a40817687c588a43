/*
 * Tree-table node that holds an Assay as its user object, together with a selection flag, an
 * offline flag and a count. The column methods map the model's column constants onto these fields.
 * Trees are grown by adding a row of names or Assay objects as a path below this node, and getPath
 * looks such a path up without creating anything. Custom serialization writes a node's own fields
 * and assay and then each child in turn, and reading rebuilds the same subtree in that order.
 */
package gov.nih.ncgc.assay;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

public class AssaySelectionNode extends DefaultMutableTreeTableNode 
    implements Serializable {
    private static final long serialVersionUID = 12242007L;
    
    protected boolean selected;
    /**
     * Adds to getTotalSize only while this node is a leaf.
     */
    protected int count;
    protected boolean offline;
    protected boolean showChildCount = false;

    public AssaySelectionNode () {
    }
    
    public AssaySelectionNode (String assay) {
        this (new Assay (assay));
    }

    public AssaySelectionNode (Assay assay) {
        super (assay);
    }

    public Assay getAssay () {
        return (Assay) getUserObject ();
    }

    public void setAssay (Assay assay) {
        setUserObject (assay);
    }

    public int getColumnCount () { return AssaySelectionModel.NUM_COLUMNS; }
    public Object getValueAt (int column) {
        switch (column) {
        // Returns a boxed Boolean for the selection checkbox column.
        case AssaySelectionModel.COLUMN_SELECTION: return isSelected ()? true : false;
        case AssaySelectionModel.COLUMN_OFFLINE: return isOffline ();
        case AssaySelectionModel.COLUMN_LABEL: 
	  {
	    Assay assay = (Assay) getUserObject ();
	    return assay != null ? assay.getSourceID () : null;
	  }
        case AssaySelectionModel.COLUMN_ASSAY: return getUserObject ();
        // Recomputed on every call by walking the whole subtree, so the cost grows with subtree
        // size.
        case AssaySelectionModel.COLUMN_SIZE: return getTotalSize ();
        }
        return null;
    }

    public void setValueAt (Object value, int column) {
        if (column == AssaySelectionModel.COLUMN_SELECTION) {
            // Value must be a non-null Boolean, or the cast or unboxing throws.
            selected = (Boolean)value;
        }
	else if (column == AssaySelectionModel.COLUMN_OFFLINE) {
	  offline = (Boolean)value;
	}
	else if (column == AssaySelectionModel.COLUMN_LABEL) {
	  Assay assay = (Assay) getUserObject ();
	  if (assay != null)
	    assay.setSourceID((String)value);
	}
    }

    /**
     * Only the selection and label columns report as editable; every other column returns false.
     */
    public boolean isEditable (int column) {
      switch (column) {
      case AssaySelectionModel.COLUMN_SELECTION: 
      case AssaySelectionModel.COLUMN_LABEL: return true;
      }
      return false;
    }

    public boolean isSelected () { return selected; }

    /* 
     * return the name of the node as opposed to the
     *  tree table string representation.
     */
    public String getName() {
	Assay assay = (Assay) getUserObject ();
	if (assay != null)
	  return assay.getName();
	return null;
    }


    public void setSelected (boolean selected) { this.selected = selected; }

    public boolean isOffline () { return offline; }
    public void setOffline (boolean offline) { this.offline = offline; }

    public int getCount () 
    { return count; }
    public void setCount (int count) 
    { this.count = count; }
    public boolean getShowChildCount() {
        return showChildCount;
    }

    public void setShowChildCount(boolean show) {
        this.showChildCount = show;
    }


    /**
     * Collects this node and every selected descendant in pre-order; a selected parent does not
     * imply that its children are selected.
     */
    public AssaySelectionNode[] getSelectedNodes () {
        Vector<AssaySelectionNode> selected = new Vector<AssaySelectionNode> ();
        getSelectedNodes (this, selected);
        return selected.toArray(new AssaySelectionNode[0]);
    }

    protected static void getSelectedNodes (AssaySelectionNode node, 
					    Vector<AssaySelectionNode> selected) {
        if (node.isSelected())
            selected.add(node);
        for (int c = 0; c < node.getChildCount(); ++c) {
            AssaySelectionNode child = (AssaySelectionNode) node.getChildAt(c);
            getSelectedNodes (child, selected);
        }
    }

    protected Integer getTotalSize () {
        // A one-element array serves as a mutable accumulator shared across the recursive calls.
        int[] count = new int[1];
        countRecursive (this, count);
        return count[0];
    }

    /**
     * Only leaves contribute, so an inner node's own count is ignored: a parent with count 10 and
     * leaves with counts 2 and 3 totals 5.
     */
    protected static void countRecursive (AssaySelectionNode node, int[] count) {
      if (node.isLeaf ()) {
	count[0] += node.count;
      }
      else {
	for (int c = 0; c < node.getChildCount(); ++c) {
	  AssaySelectionNode child = (AssaySelectionNode) node.getChildAt(c);
	  countRecursive (child, count);
	}
      }
    }

    /**
     * Consumes path[pos..length) one level at a time, reusing the first child whose assay name
     * equals path[pos] and creating a named node when none does. The final node is left in
     * leaf[0]: adding {"A","B"} where only A exists reuses A, creates B under it, and yields B.
     */
    protected void add (AssaySelectionNode parent, String[] path, 
			int pos, int length, AssaySelectionNode[] leaf) {
        if (pos < length) {
            AssaySelectionNode node = null;
            for (int c = 0; c < parent.getChildCount() && node == null; ++c) {
                AssaySelectionNode n = (AssaySelectionNode) parent.getChildAt(c);
                if (path[pos].equals(n.getAssay().getName()))
                    node = n;
            }
            if (node == null)
                parent.add(node = new AssaySelectionNode (path[pos]));
            add (node, path, pos+1, length, leaf);
        } else {
            leaf[0] = parent;
        }
    }


    /**
     * Same walk as the String version, but each level is matched with Assay.equals instead of by
     * name.
     */
    protected void add (AssaySelectionNode parent, Assay[] path, 
			int pos, int length, AssaySelectionNode[] leaf) {
        if (pos < length) {
            AssaySelectionNode node = null;
            for (int c = 0; c < parent.getChildCount() && node == null; ++c) {
                AssaySelectionNode n = (AssaySelectionNode) parent.getChildAt(c);
                if (path[pos].equals(n.getAssay()))
                    node = n;
            }
            if (node == null)
                parent.add(node = new AssaySelectionNode (path[pos]));
            add (node, path, pos+1, length, leaf);
        } else {
            leaf[0] = parent;
        }
    }

    
    public AssaySelectionNode add (String[] row) {
      return add (row, row.length);
    }


     public AssaySelectionNode add (Assay[] row) {
      return add (row, row.length);
    }

    
    /**
     * A length of zero or less leaves leaf[0] null, so the result is null rather than this node. A
     * length beyond row.length throws when the array is indexed.
     */
    public AssaySelectionNode add (String[] row, int length) {
        AssaySelectionNode[] leaf = new AssaySelectionNode[1];
        if (length > 0)
	  add (this, row, 0, length, leaf);
        return leaf[0];
    }

    public AssaySelectionNode add (Assay[] row, int length) {
        AssaySelectionNode[] leaf = new AssaySelectionNode[1];
        if (length > 0)
	  add (this, row, 0, length, leaf);
        return leaf[0];
    }

    /**
     * Unlike add, this does not stop at the first match: it recurses into every matching child.
     * With duplicate names, the last matching branch that reaches full depth overwrites leaf[0].
     * If no branch matches, leaf[0] stays null.
     */
    protected void getPath (AssaySelectionNode node, String[] path, int pos, 
			    int length, AssaySelectionNode[] leaf) {
        if (pos < length) {
            for (int c = 0; c < node.getChildCount(); ++c) {
                AssaySelectionNode n = (AssaySelectionNode) node.getChildAt(c);
                if (path[pos].equals(n.getAssay().getName()))
                    getPath (n, path, pos+1, length, leaf);
            }
        } else {
            leaf[0] = node;
        }
    }

    protected void getPath (AssaySelectionNode node, Assay[] path, int pos, 
			    int length, AssaySelectionNode[] leaf) {
        if (pos < length) {
            for (int c = 0; c < node.getChildCount(); ++c) {
                AssaySelectionNode n = (AssaySelectionNode) node.getChildAt(c);
                if (path[pos].equals(n.getAssay()))
                    getPath (n, path, pos+1, length, leaf);
            }
        } else {
            leaf[0] = node;
        }
    }


    /**
     * Returns null when length is zero or less, or when no branch matches the whole path.
     */
    public AssaySelectionNode getPath (String[] row, int length) {
        AssaySelectionNode[] leaf = new AssaySelectionNode[1];
        if (length > 0)
	  getPath (this, row, 0, length, leaf);
        return leaf[0];
    }

    public AssaySelectionNode getPath (Assay[] row, int length) {
        AssaySelectionNode[] leaf = new AssaySelectionNode[1];
        if (length > 0)
	  getPath (this, row, 0, length, leaf);
        return leaf[0];
    }

    public AssaySelectionNode getPath (String[] row) {
      return getPath (row, row.length);
    }

    public AssaySelectionNode getPath (Assay[] row) {
      return getPath (row, row.length);
    }


    /**
     * Field order must mirror readObject exactly. Each child is written by calling its writeObject
     * directly on the same stream, so the whole subtree goes out in pre-order with a child count
     * before each node's children.
     */
    private void writeObject (ObjectOutputStream out) throws IOException {
        out.writeBoolean(selected);
        out.writeInt(count);
        out.writeBoolean(offline);
        out.writeBoolean(showChildCount);
	Assay assay = (Assay) getUserObject ();
	out.writeObject(assay);

        int children = getChildCount();
        out.writeInt(children);
        for (int i = 0; i < children; i++) {
            AssaySelectionNode child = (AssaySelectionNode) getChildAt(i);
            child.writeObject(out);
        }
    }

    /**
     * Reads the fields in the order writeObject wrote them, then rebuilds the children
     * recursively, one stack frame per tree level.
     */
    private void readObject (ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        selected = in.readBoolean();
        count = in.readInt();
        offline = in.readBoolean();
        showChildCount = in.readBoolean();
        setUserObject(in.readObject());
        
        int children = in.readInt();
        for (int i = 0; i < children; i++) {
            // Each child is created empty, filled from the stream, and then attached, which makes
            // this node its parent.
            AssaySelectionNode child = new AssaySelectionNode ();            
            child.readObject(in);
            add(child);
        }
    }
}
