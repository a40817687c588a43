/*
 * Shows a hierarchy of target classes, read from a tree-shaped XML document, as a check-box tree
 * table and reports back which classes are ticked. The load methods parse the stream with
 * loadTreeML and createHierarchy into TargetClassNode objects and install them as a new
 * TargetClassTreeTableModel in the JXTreeTable. Clicking a check box runs updateRowSelection,
 * which spreads the value down the clicked row's subtree and adjusts its ancestors; setSelected
 * and setSelectAll change ticks from code. getSelections turns the ticks back into name paths
 * below the root, optionally merging fully ticked branches into one entry. The table starts with a
 * null-root model, and the selection methods read that root, so a load must come first.
 */
package tripod.tools.chembl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens to its own tree table's selection so that choosing a row expands that row's whole
 * subtree.
 */
public class TargetClassPane extends JPanel implements TreeSelectionListener {
	private static Logger logger = Logger.getLogger(TargetClassPane.class.getName());

	/**
	 * Set in the constructor as the icon for collapsed branches; the other two serve expanded
	 * branches and leaves, all loaded from the resources folder next to this class.
	 */
	static final Icon ICON_COLORDOTS = new ImageIcon
		(TargetClassPane.class.getResource("resources/brkp_grp.gif"));
	static final Icon ICON_GREENDOT = new ImageIcon
		(TargetClassPane.class.getResource("resources/brkpi_obj.gif"));
	static final Icon ICON_CLEARDOTS = new ImageIcon
		(TargetClassPane.class.getResource("resources/brkp_grp_disabled.gif"));
	
	/**
	 * One tree row: the user object holds the display name, selected backs the check box column
	 * and count the size column. Both stay null until set, so their cells are blank and isSelected
	 * reads false.
	 */
	static class TargetClassNode extends DefaultMutableTreeTableNode {
		Boolean selected;
		Integer count;
		
		public TargetClassNode () {}
		public TargetClassNode (String name) {
			super (name, true);
		}
		
		public String getName () { return (String)getUserObject(); }
		public void setName (String name) { setUserObject (name); }
		public int getColumnCount () {
			return 3; // 0: selected, 1: name, 2: count
		}

		public Object getValueAt (int column) {
			switch (column) {
			case 0: return selected;
			case 1: return getUserObject ();
			case 2: return count;
			}
			return null;
		}

		/**
		 * Only the check box column accepts a value; writes to the name or size column are
		 * ignored.
		 */
		public void setValueAt (Object value, int column) {
			if (column == 0) {
				selected = (Boolean)value;
			}
		}
		public boolean isEditable (int column) {
			return column == 0; // only check box column is editable
		}
		public boolean isSelected () {
			return selected != null ? selected.booleanValue() : false; 
		}
		public void setSelected (boolean selected) { this.selected = selected; }

		public void setCount (int count) { this.count = count; }
		public Integer getCount () { return count; }
		/**
		 * Counts the leaves in this subtree, this node included when it is itself a leaf;
		 * getSelections compares a branch's tally of ticked leaves with this to decide whether the
		 * whole branch is ticked.
		 */
		public int getLeafCount () {
			List<TargetClassNode> leafs = new ArrayList<TargetClassNode>();
			depthFirstTraversal (new TargetClassNodeVisitor () {
					public void visit (TargetClassNode node) {
						if (node.isLeaf()) {
							leafs.add(node);
						}
					}
				});
			return leafs.size();
		}

		/**
		 * Collects only ticked leaves, in pre-order; a ticked branch adds nothing by itself.
		 */
		public TargetClassNode[] getSelectedNodes () {
			List<TargetClassNode> selected = new ArrayList<TargetClassNode>();
			getSelectedNodes (this, selected);
			return selected.toArray(new TargetClassNode[0]);
		}
		
		protected static void getSelectedNodes
			(TargetClassNode node, List<TargetClassNode> selected) {
			if (node.isSelected() && node.isLeaf()) {
				selected.add(node);
			}

			for (int c = 0; c < node.getChildCount(); ++c) {
				TargetClassNode child = (TargetClassNode)node.getChildAt(c);
				getSelectedNodes (child, selected);
			}
		}

		/**
		 * The list is filled before the enumeration is returned, so later changes to the tree do
		 * not alter it.
		 */
		public Enumeration depthFirstEnumeration () {
			final List<TargetClassNode> nodes = new ArrayList<TargetClassNode>();
			depthFirstTraversal (this, new TargetClassNodeVisitor () {
					public void visit (TargetClassNode node) {
						nodes.add(node);
					}
				});
			return Collections.enumeration(nodes);
		}
		
		/**
		 * Pre-order: the node is visited before its children, and children in index order.
		 */
		protected static void depthFirstTraversal
			(TargetClassNode node, TargetClassNodeVisitor visitor) {
			visitor.visit(node);
			for (int c = 0; c < node.getChildCount(); ++c) {
				TargetClassNode child = (TargetClassNode)node.getChildAt(c);
				depthFirstTraversal (child, visitor);
			}
		}

		public void depthFirstTraversal (TargetClassNodeVisitor visitor) {
			depthFirstTraversal (this, visitor);
		}
	}

	interface TargetClassNodeVisitor {
		void visit (TargetClassNode node);
	}
	
	static class TargetClassTreeTableModel extends DefaultTreeTableModel {
		static String[] columns = { 
			"", 
			"Target", 
			"Size" 
		};
		
		public TargetClassTreeTableModel (TargetClassNode root) {
			super (root);
		}

		/**
		 * Column 0 has an empty header because it holds only check boxes.
		 */
		public String getColumnName (int column) { return columns[column]; }
		public Class getColumnClass (int column) {
			switch (column) {
			case 0: return Boolean.class; // check box
			case 1: return TreeTableModel.class; // hierarchical column
			case 2: return Integer.class;
			}
			return Object.class;
		}
		public int getHierarchicalColumn () { return 1; } // target name
	}

	/**
	 * The first branch element in document order becomes the root, and its own name and size
	 * attributes go onto the root node. With no branch element the result is an unnamed root with
	 * no children.
	 */
	static TargetClassNode loadTreeML (InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// don't resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		TargetClassNode node = new TargetClassNode ();
		NodeList nodes = doc.getElementsByTagName("branch");
		if (nodes.getLength() > 0) {
			createHierarchy (node, (Element)nodes.item(0));
		}
		return node;
	}

	/**
	 * Attribute children named name or size fill in node; every other child element, whatever its
	 * tag, becomes a child node in document order. A size value that is not an integer makes
	 * parseInt throw and aborts the whole load, while an empty size leaves count null.
	 */
	static void createHierarchy (TargetClassNode node, Element elm) {
		NodeList children = elm.getChildNodes();
		List<Element> childs = new ArrayList<Element>();
		for (int i = 0; i < children.getLength(); ++i) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)n;
				String tag = n.getNodeName();
				if (tag.equals("attribute")) {
					String attr = child.getAttribute("name");
					if (attr != null) {
						if (attr.equals("name")) {
							node.setName(child.getAttribute("value"));
						}
						else if (attr.equals("size")) {
							String size = child.getAttribute("value");
							if (size != null && size.length() > 0) {
								node.setCount(Integer.parseInt(size));
							}
						}						
					}
				}
				else {
					childs.add(child);
				}
			}
		}
		
		// now process children elements
		for (Element e : childs) {
			// Children are built only after all of this element's attributes are read, so each
			// child is attached to a node that is already named.
			TargetClassNode tcp = new TargetClassNode ();
			node.add(tcp);
			createHierarchy (tcp, e);
		}
	}
	
	/**
	 * The null root is a placeholder until load installs a parsed tree.
	 */
	private JXTreeTable treetab = new JXTreeTable
		(new TargetClassTreeTableModel (null));

	public TargetClassPane () {
		// Single selection matters because updateRowSelection acts on getSelectedRow alone.
		treetab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		treetab.setClosedIcon(ICON_COLORDOTS);
		treetab.setOpenIcon(ICON_CLEARDOTS);
		treetab.setLeafIcon(ICON_GREENDOT);
		treetab.setScrollsOnExpand(true);
		treetab.setExpandsSelectedPaths(true);
		// Because columns cannot be reordered, view column 0 stays the check box column, which
		// setSelection writes to directly.
		treetab.getTableHeader().setReorderingAllowed(false);
		// The Boolean editor supplies the check box in column 0; its action listener fires on each
		// click and cascades the new value through updateRowSelection.
		TableCellEditor editor = treetab.getDefaultEditor(Boolean.class);
		if (editor != null) {
			DefaultCellEditor dce = (DefaultCellEditor)editor;
			JCheckBox cb = (JCheckBox)((DefaultCellEditor)editor).getComponent();
			cb.addActionListener(new ActionListener () {
					public void actionPerformed (ActionEvent e) {
						JCheckBox cb = (JCheckBox)e.getSource();
						updateRowSelection (cb.isSelected());
					}
				});
		}
		treetab.addTreeSelectionListener(this);
		
		setLayout (new BorderLayout ());
		add (new JScrollPane (treetab));
	}

	/**
	 * Applies a check box click on the selected row. Ticking marks every ancestor row as well.
	 * Unticking walks up the parents and clears each one left with no ticked direct child.
	 * Example: A holds x and y, both ticked; unticking x leaves y ticked, so A stays ticked, and
	 * then unticking y clears A.
	 */
	void updateRowSelection (boolean selected) {
		int row = treetab.getSelectedRow();
		// setValueAt on the table takes a view column, so the model column 0 is converted.
		int col = treetab.convertColumnIndexToView(0);
		TreePath path = treetab.getPathForRow(row);
									
		for (int r = row; r < treetab.getRowCount(); ++r) {
			TreePath p = treetab.getPathForRow(r);
			// isDescendant is also true for path itself, so the clicked row receives the value
			// too.
			if (path.isDescendant(p)) {
				// Expanding inserts the row's children directly below it, and this loop, which
				// rereads the row count, then visits them.
				treetab.expandRow(r);
				treetab.setValueAt
					(selected ? Boolean.TRUE : Boolean.FALSE, r, col);
			}
		}
		
		if (selected) {           
			// Ancestor rows always lie above the clicked row, so only earlier rows are scanned.
			for (int r = row-1; r >= 0; --r) {
				TreePath p = treetab.getPathForRow(r);
				if (p.isDescendant(path)) {
					treetab.setValueAt(Boolean.TRUE, r, col);
				}
			}
		}
		else {
			for (TreePath parent = path.getParentPath();
					 parent != null; parent = parent.getParentPath()) {
				TargetClassNode node
					= (TargetClassNode)parent.getLastPathComponent();

				int selections = 0;
				for (int c = 0; c < node.getChildCount(); ++c) {
					TargetClassNode child = (TargetClassNode)node.getChildAt(c);
					if (child.isSelected()) {
						++selections;
					}
				}
				// getRowForPath is negative for a parent that has no row, which is then left
				// unchanged.
				if (selections == 0 && treetab.getRowForPath(parent) >= 0) {
					treetab.setValueAt
						(Boolean.FALSE, treetab.getRowForPath(parent), col);
				}
			}
		}
		
		// Keeps the selection on the row the user clicked after the expansions and edits above.
		treetab.setRowSelectionInterval(row, row);
	}
		
	public void valueChanged (TreeSelectionEvent e) {
		expandPath (e.getPath());
	}

	/**
	 * Expansion only adds rows below path's row, so one forward pass reaches every descendant.
	 */
	protected void expandPath (TreePath path) {
		for (int row = treetab.getRowForPath(path);
				 row < treetab.getRowCount(); ++row) {
			TreePath p = treetab.getPathForRow(row);
			if (path.isDescendant(p)) {
				treetab.expandRow(row);
			}
		}
	}

	public void treeWillCollapse (TreeExpansionEvent e) {}
	public void treeWillExpand (TreeExpansionEvent e) {}
	
	public String[][] getSelections () { return getSelections (true); }
	public String[][] getSelections (boolean prune) {
		TargetClassNode[] nodes = ((TargetClassNode)treetab
															 .getTreeTableModel()
															 .getRoot()).getSelectedNodes();
		if (prune) { // do some pruning!
			// Maps each named ancestor below the root of every ticked leaf to the number of ticked
			// leaves under it.
			Map<TargetClassNode, Integer> branch
				= new HashMap<TargetClassNode, Integer>();
			for (TargetClassNode node : nodes) {
				TargetClassNode p = (TargetClassNode)node.getParent();
				while (p.getParent() != null && p.getName() != null) {
					Integer c = branch.get(p);
					branch.put(p, c == null ? 1 : c+1);
					p = (TargetClassNode)p.getParent();
				}
			}

			List<TargetClassNode> pruned = new ArrayList<TargetClassNode>();
			// Example: under the root, A holds B (leaves x, y) and C (leaf z). With x and y
			// ticked, B counts 2 of 2 leaves and A 2 of 3, so both x and y stop at B and B is
			// added once. With z ticked as well, A counts 3 of 3 and only A is returned.
			for (TargetClassNode node : nodes) {
				List<TargetClassNode> path = new ArrayList<TargetClassNode>();
				TargetClassNode p = node;
				// Builds the path from the topmost named node below the root down to the leaf
				// itself.
				while (p.getParent() != null && p.getName() != null) {
					path.add(0, p);
					p = (TargetClassNode)p.getParent();
				}

				boolean addLeaf = true;
				for (TargetClassNode n : path) {
					Integer c = branch.get(n);
					// The leaf is never a key in branch, so only its ancestors can match, and the
					// topmost fully ticked one wins.
					if (c != null && c == n.getLeafCount()) {
						int ix = pruned.indexOf(n);
						if (ix < 0) {
							pruned.add(n);
						}
						addLeaf = false;
						break;
					}
				}

				if (addLeaf) { // no fully selected branch, so just add leaf
					pruned.add(path.get(path.size()-1));
				}
			}
			
			nodes = pruned.toArray(new TargetClassNode[0]);
		}
		
		// Names are gathered from the node upward, stopping before the root or the first unnamed
		// node, then reversed; in the example above, B gives [A, B].
		String[][] selections = new String[nodes.length][];
		for (int i = 0; i < nodes.length; ++i) {
			List<String> path = new ArrayList<String>();
			TargetClassNode node = nodes[i];
			do {
				path.add(node.getName());
				node = (TargetClassNode)node.getParent();
			}
			while (node.getParent() != null && node.getName() != null);
			
			Collections.reverse(path);
			selections[i] = path.toArray(new String[0]);
		}
		return selections;
	}

	/**
	 * Follows row from index pos by matching child names and takes the first child with each name;
	 * if no child matches, nothing changes. At the end node it gives that node and every ancestor
	 * up to the root the same value. It then expands the node so the loop can write the value to
	 * each descendant row, and collapses it again.
	 */
	protected void setSelection
		(TargetClassNode node, String[] row, int pos, boolean selected) {
		for (int i = 0; i < node.getChildCount(); ++i) {
			TargetClassNode n = (TargetClassNode)node.getChildAt(i);
			if (row[pos].equals(n.getName())) {
				if (pos+1 < row.length) {
					setSelection (n, row, pos+1, selected);
				}
				else { // this row
					Vector<TargetClassNode> path = new Vector<TargetClassNode>();
					do {
						path.add(n);
						n.setSelected(selected);
						n = (TargetClassNode)n.getParent();
					}while (n != null);
					Collections.reverse(path);
					TreePath p = new TreePath  (path.toArray(new TargetClassNode[0]));
					treetab.expandPath(p);

					for (int r = treetab.getRowForPath(p);
							 r < treetab.getRowCount(); ++r) {
						TreePath rp = treetab.getPathForRow(r);
						if (p.isDescendant(rp)) {
							treetab.expandRow(r);
							treetab.setValueAt
								(selected ? Boolean.TRUE : Boolean.FALSE, r, 0);
						}
					}
					
					treetab.collapsePath(p);
				}
				break;
			}
		}
	}

	public void setSelected (String path) { setSelected (path, true); }
	public void setSelected (String path, boolean selected) {
		// A path such as /A/B splits into an empty first part followed by A and B, hence the start
		// index 1.
		String[] p = path.split("/");
		setSelection ((TargetClassNode)treetab
									.getTreeTableModel()
									.getRoot(), p, 1, selected);
	}
	/**
	 * Sets every node but the root directly, without model events, so only the repaint brings the
	 * check boxes up to date.
	 */
	public void setSelectAll (final boolean selectAll) {
		final TargetClassNode root = (TargetClassNode)treetab
			.getTreeTableModel().getRoot();
		root.depthFirstTraversal(new TargetClassNodeVisitor () {
				public void visit (TargetClassNode node) {
					if (node != root)
						node.setSelected(selectAll);
				}
			});
		treetab.repaint();
	}
	
	public void clearSelection () { setSelectAll (false); }
	
	public void load (InputStream is) throws Exception {
		// A new model replaces the old tree and all its ticks; packAll sizes the columns to their
		// content before the two narrow columns are fixed.
		treetab.setTreeTableModel(new TargetClassTreeTableModel (loadTreeML (is)));
		treetab.packAll();
		// fix the widths of the check box and size columns
		treetab.getColumnModel().getColumn(0).setResizable(false);
		treetab.getColumnModel().getColumn(2).setResizable(false);
	}

	public void load (URL url) throws Exception {
		load (url.openStream());
	}
	
	/**
	 * Demo that loads the tree from a local server and, when the window closes, prints each
	 * selection as a slash-joined path before exiting.
	 */
	public static void main (String[] argv) throws Exception {
		final TargetClassPane tcp = new TargetClassPane ();
		tcp.load(new URL ("http://localhost:8080/chembl/target-class/"));

		JFrame frame = new JFrame ();
		frame.setSize(400, 400);
		frame.getContentPane().add(tcp);
		frame.addWindowListener(new WindowAdapter () {
				public void windowClosing (WindowEvent e) {
					String[][] targets = tcp.getSelections();
					System.out.println("selected targets:");
					for (int i = 0; i < targets.length; ++i) {
						for (int j = 0; j < targets[i].length; ++j) {
							System.out.print("/"+targets[i][j]);
						}
						System.out.println();
					}
					System.out.println();
					System.exit(0);
				}
			});
		frame.pack();
		frame.setVisible(true);
	}
}
