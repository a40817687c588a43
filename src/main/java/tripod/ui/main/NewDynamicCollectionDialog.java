/*
 * Runs a modal dialog where the user names a dynamic collection, describes it, picks a set
 * operation and fills rows that each choose a collection or filter as an argument. Each row is a
 * Component array kept in `rows` and indexed through the COLUMN_* fields. revalidate refreshes
 * every row's choices via validateRow and setupCombo, then rebuilds the expression text through
 * updateExprField and getExpr, which joins the chosen XRef ids according to the selected
 * Operation. setContent prepares the dialog for creating and setSource loads an existing
 * collection's JEPFilter back into rows and radio buttons. Caret events drive validateForm, which
 * enables the Create/Update button, and pressing it calls doCreate or doUpdate, which here only
 * log.
 */
package tripod.ui.main;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import tripod.core.XRef;
import tripod.core.filters.JEPFilter;
import tripod.ui.content.Content;

public class NewDynamicCollectionDialog extends JDialog
    implements ActionListener, CaretListener, PropertyChangeListener {

    private static final Logger logger =
	Logger.getLogger(NewDynamicCollectionDialog.class.getName());

    /**
     * Zero insets for the compact plus and minus buttons of each row.
     */
    static final Insets EMPTY_MARGIN = new Insets (0, 0, 0, 0);
    static final Icon ICON_JOIN =
	IconFactory.getInstance().getIcon("Icon.join");    
    static final Icon ICON_AND =
	IconFactory.getInstance().getIcon("Icon.set_and");
    static final Icon ICON_OR =
	IconFactory.getInstance().getIcon("Icon.set_or");
    static final Icon ICON_XOR =
	IconFactory.getInstance().getIcon("Icon.set_xor");
    static final Icon ICON_NOTIN =
	IconFactory.getInstance().getIcon("Icon.set_andnot");
    static final Icon ICON_FUNC =
	IconFactory.getInstance().getIcon("Icon.function");

    /**
     * Each constant supplies the icon shown on operLabel, the radio button text and its tooltip;
     * name() is stored as the JEPFilter name and matched back in setSource and getIcon.
     */
    enum Operation {
	AND (ICON_AND, "Overlap", "Intersection of all collections"),
	OR  (ICON_OR, "Combine", "Union of all collections"),
	XOR (ICON_XOR, "Exclusive", "Everything that's not in Overlap"),
	NOTIN (ICON_NOTIN, "Not In", "Left outer join"),
	CUSTOM (ICON_FUNC, "Custom", "Custom logic expression");
	
	final Icon icon;
	final String text, desc;
	Operation (Icon icon, String text, String desc) {
	    this.icon = icon;
	    this.text = text;
	    this.desc = desc;
	}
	Icon icon () { return icon; }
	String text () { return text; }
	String desc () { return desc; }
    }

    /**
     * Builder whose panel holds the argument rows; every addRow appends two layout rows to it.
     */
    PanelBuilder form;
    CellConstraints cc = new CellConstraints ();
    /**
     * Rows in display order; each array has six slots: minus button, plus button, alias field,
     * type combo, value combo, and the spacer strut in slot 5.
     */
    List<Component[]> rows = new ArrayList<Component[]>();
    /**
     * Reassigned by every addRow to the same slots: DEL 0, ADD 1, LABEL 2, WHAT 3, VALUE 4.
     */
    int COLUMN_VALUE, COLUMN_WHAT, COLUMN_LABEL, COLUMN_ADD, COLUMN_DEL; 

    JTextField nameField;
    JTextArea descArea;
    JRadioButton andRb, orRb, xorRb, notInRb, customRb;
    JButton actionBtn, closeBtn, clearBtn;
    JLabel operLabel;
    
    /**
     * Operation chosen by the radio buttons; it decides how getExpr joins the arguments.
     */
    Operation oper;
    JTextField exprField;
    /**
     * Text typed while CUSTOM is selected, put back into exprField whenever CUSTOM is chosen
     * again.
     */
    String customExpr = null;

    TripodAppContext appctx = TripodAppContext.getInstance();
    Content content;
    /**
     * Item being edited, or null while creating; getFilters and getCollections leave it out of the
     * choices, and validateForm skips it in the duplicate-name check.
     */
    XRefSourceListItem source;
    
    public NewDynamicCollectionDialog (Frame owner) {
	super (owner, true);
	initDialog ();
    }
    
    protected void initDialog () {
	setTitle ("New Dynamic Collection");

	JPanel pane = new JPanel
	    (new MigLayout ("", "[right][grow,fill]",
			    "unrel[][min:70,grow 10][][][grow 90,fill]"));

	pane.add (new JLabel ("Name"), "gap 10");
	pane.add (nameField = new TripodTextField (30),
		  "growx, wrap 10");
	nameField.setToolTipText("Filter name (required)");
	nameField.addCaretListener(this);
	 
	pane.add (new JLabel ("Description"), "gap 10");
	pane.add (new JScrollPane
		  (descArea = new JTextArea (5, 20)),
		  "growx, wrap 10");
	descArea.setToolTipText("Provide a short description of the filter");
	descArea.addCaretListener(this);
	
	pane.add (operLabel = new JLabel ("Operation", ICON_AND, JLabel.TRAILING),
		  "gap 10");
	Box box = Box.createHorizontalBox();
	ButtonGroup bg = new ButtonGroup ();
	box.add(andRb = createRb (Operation.AND, bg));
	box.add(Box.createHorizontalStrut(5));
	box.add(orRb = createRb (Operation.OR, bg));
	box.add(Box.createHorizontalStrut(5));
	box.add(xorRb = createRb (Operation.XOR, bg));
	box.add(Box.createHorizontalStrut(5));
	// Left Outer Join (SQL)
	box.add(notInRb = createRb
		(Operation.NOTIN, bg));
	box.add(Box.createHorizontalStrut(5));
	// Custom logic expression
	box.add(customRb = createRb 
		(Operation.CUSTOM, bg));
	pane.add (box, "span, growx,wrap");
	// setSelected fires no ActionEvent, so oper is set directly instead of through the radio
	// button's listener.
	andRb.setSelected(true);
	oper = Operation.AND;

	JPanel sp = new JPanel (new BorderLayout (5, 0));
	sp.add(new JLabel (ICON_FUNC), BorderLayout.WEST);
	sp.add(exprField = new TripodTextField ());
	exprField.addCaretListener(new CaretListener () {
		public void caretUpdate (CaretEvent e) {
		    JTextField tf = (JTextField)e.getSource();
		    // The field is editable only under CUSTOM, so generated expressions never land in
		    // customExpr. An expression rejected by JEPFilter.checkExpr disables the action
		    // button; an accepted one leaves it to validateForm.
		    if (tf.isEditable()) {
			customExpr = tf.getText();
			if (!JEPFilter.checkExpr(customExpr)) {
			    actionBtn.setEnabled(false);
			} 
			else validateForm ();
		    }
		}
	    });
	// Read-only to begin with, because AND is selected; updateExprField switches this when the
	// operation changes.
	exprField.setEditable(false);
	exprField.setToolTipText("Logic expression");
	pane.add (sp, "span, growx");
	
	// Argument rows go below the expression field, starting with two rows.
	pane.add(createFilterOptions(), "span, growx, wrap");

	JPanel top = new JPanel (new BorderLayout (0, 5));
	top.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	top.add(pane);
	
	JPanel bp = new JPanel (new GridLayout(1, 3, 3, 0));
	JButton btn;
	bp.add(btn = new JButton ("Clear"));
	btn.setToolTipText("Clear filter");
	btn.addActionListener(this);
	clearBtn = btn;
	
	// The button's text doubles as its action command, so renaming it to "Update" in setSource
	// selects the update branch of actionPerformed.
	bp.add(btn = new JButton ("Create"));
	btn.addActionListener(this);
	// Stays disabled until validateForm accepts the name.
	btn.setEnabled(false);
	actionBtn = btn;
	
	bp.add(btn = new JButton ("Close"));
	btn.addActionListener(this);
	closeBtn = btn;
	
	JPanel bbp = new JPanel ();
	bbp.add(bp);
	top.add(bbp, BorderLayout.SOUTH);
	
	getContentPane().add(top);
	pack ();
    }

    /**
     * The listener captures op, so each button sets its own Operation, shows its icon on operLabel
     * and regenerates the expression.
     */
    JRadioButton createRb (Operation op, ButtonGroup bg) {
	JRadioButton rb = new JRadioButton (op.text());
	rb.setToolTipText(op.desc());
	rb.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    operLabel.setIcon(op.icon());
		    oper = op;
		    updateExprField ();
		}
	    });
	bg.add(rb);
	return rb;
    }
    
    /**
     * Odd columns 1, 3, 5, 7 and 9 hold the minus, plus, alias, type and value components, and the
     * even columns are gaps. Two rows are added because getExpr needs at least two arguments.
     */
    Component createFilterOptions () {
	FormLayout layout =
	    new FormLayout
	    ("pref,1dlu,pref,3dlu,pref,3dlu,pref,3dlu,fill:min(100dlu;default)");
        form = new PanelBuilder(layout);	
	addRow ();
	addRow ();

	JScrollPane sp = new JScrollPane (form.getPanel());
	sp.setBorder(BorderFactory.createCompoundBorder
		     (BorderFactory.createTitledBorder(""),
		      BorderFactory.createEmptyBorder(5, 5, 5, 5)));
	return sp;
    }

    Component[] addRow () { return addRow (null); }
    /**
     * Each call appends a spacer row and then a component row. y is the row count plus one: on an
     * empty form the spacer lands at y=1 and the components at y=2, and the second call uses y=3
     * and y=4.
     */
    Component[] addRow (String name) {
	final Component[] row = new Component[6];
	int col = 0, x = 1, y = form.getRowCount()+1;
	// space
	form.appendRow(new RowSpec("pref"));
	// The spacer spans all nine columns and is kept in row[5] so removeRow takes it out along with
	// the rest.
	form.add (row[5] = Box.createVerticalStrut(5), cc.xyw(1, y, 9));
		
	// component row
	y++;
	form.appendRow(new RowSpec("fill:pref"));
	
	
	JButton minus = new JButton
	    (IconFactory.getInstance().getIcon("Icon.minus"));
	minus.setMargin(EMPTY_MARGIN);
	minus.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		    // Removes this row's own components, then revalidate updates the remaining rows and
		    // the expression.
		    removeRow (row);
		    revalidate ();
		}
	    });
	minus.setToolTipText("Remove this collection");
	COLUMN_DEL = col;
	row[col++] = minus;
	form.add(minus, cc.xy(x, y));

	x+=2;
	JButton plus = new JButton
	    (IconFactory.getInstance().getIcon("Icon.plus"));
	plus.setMargin(EMPTY_MARGIN);
	plus.addActionListener(new ActionListener () {
		public void actionPerformed(ActionEvent e) {
		    // A new row is always appended at the end, whichever row's plus was pressed.
		    addRow ();
		}
	    });
	plus.setToolTipText("Add a new collection");
	COLUMN_ADD = col;
	row[col++] = plus;
	form.add(plus, cc.xy(x, y));

	x+=2;
	final JTextField label = new TripodTextField (10);
	// Read-only; the value combo's listener fills it with the chosen item's id.
	label.setEditable(false);
	label.setToolTipText("Collection alias");
	COLUMN_LABEL = col;
	row[col++] = label;
	form.add(label, cc.xy(x, y));

	x+=2;
	JComboBox cb = new JComboBox (new String[]{"Collection","Filter"});
	// Switching between Collection and Filter rebuilds this row's value list.
	cb.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    setupCombo (row);
		}
	    });
	COLUMN_WHAT = col;
	row[col++] = cb;
	form.add(cb, cc.xy(x, y));

	x+=2;
	final JComboBox args = new JComboBox (new DefaultComboBoxModel ());
	// Shows the chosen XRef's id as the alias and its name in the tooltip, resets both when
	// nothing is selected, and then rebuilds the expression.
	args.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    XRefSourceListItem xi = (XRefSourceListItem)args
			.getSelectedItem();
		    if (xi != null) {
			label.setText(xi.getXRef().getId());
			label.setToolTipText("Alias for \""
					     +xi.getXRef().getName()+"\"");
		    }
		    else {
			label.setText(null);
			label.setToolTipText("Collection alias");
		    }
		    updateExprField ();
		}
	    });
	
	args.addPopupMenuListener(new PopupMenuListener () {
		public void popupMenuCanceled(PopupMenuEvent e) {
		}
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		}
		// The list is rebuilt from the current nodes each time it opens; the selection is read
		// first because setupCombo's removeAllElements clears the model's selection.
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		    Object item = args.getSelectedItem();
		    setupCombo (row);
		    args.setSelectedItem(item);
		}
	    });
	// A fixed preferred size stops the combo's width from following the length of its items.
	args.setPreferredSize(new Dimension (200, 20));
	COLUMN_VALUE = col;
	row[col++] = args;
	form.add(args, cc.xy(x, y));
	rows.add(row);

	// Updates every row's minus button and choices, including the new one.
	revalidate ();
	return row;
    }

    public void clear () {
	nameField.setText(null);
	descArea.setText(null);
	exprField.setText(null);
	// Counts down from the last index and stops before index 1, so only rows 2 and up are removed.
	// With four rows, indexes 3 and 2 go. The first two rows stay with whatever they hold.
	for (int i = rows.size(); --i > 1; ) {
	    Component[] r = rows.get(i);
	    removeRow (r);
	}
	revalidate ();
    }

    /**
     * Maps an Operation name such as "AND" to its icon. Matching uses name(), not the display
     * text, and a null or unknown name gives null.
     */
    public static Icon getIcon (String oper) {
	if (oper != null) {
	    for (Operation op: Operation.values()) {
		if (oper.equals(op.name()))
		    return op.icon();
	    }
	}
	return null;
    }

    /**
     * Under CUSTOM the field is editable and shows customExpr; otherwise it is read-only and shows
     * the generated expression, which is empty when getExpr returns null.
     */
    void updateExprField () {
	if (oper == Operation.CUSTOM) {
	    exprField.setEditable(true);
	    exprField.setText(customExpr);
	} else {
	    exprField.setEditable(false);
	    exprField.setText(getExpr());
	}
    }
    
    /**
     * Returns null whenever fewer than two rows have a selection, even under CUSTOM.
     */
    String getExpr () {
	String expr = null;
	XRef[] args = getArgs ();
	if (args.length < 2)
	    return null;
	
	switch (oper) {
	// With ids A, B, C this gives "A && B && C".
	case AND:
	    {
		StringBuilder sb = new StringBuilder
		    (args[0].getId());
		for (int i = 1; i < args.length; ++i)
		    sb.append(" && "+args[i].getId());
		expr = sb.toString();
	    }
	    break;
	    
	// With ids A, B, C this gives "A || B || C".
	case OR:
	    {
		StringBuilder sb = new StringBuilder
		    (args[0].getId());
		for (int i = 1; i < args.length; ++i)
		    sb.append(" || "+args[i].getId());
		expr = sb.toString();
	    }
	    break;
	    
	// Compares the first argument with each of the others; with A, B, C this gives "(A != B) || (A
	// != C)".
	case XOR:
	    {
		StringBuilder sb = new StringBuilder ();
		for (int i = 1; i < args.length; ++i) {
		    if (sb.length() > 0)
			sb.append(" || ");
		    sb.append("("+args[0].getId()
			      +" != "+args[i].getId()+")");
		}
		expr = sb.toString();
	    }
	    break;
	    
	// The first row's item is the one kept. With only A and B the result is "A && ((A != B))".
	case NOTIN:
	    {
		// A && ((A != B) && (A != C))
		StringBuilder sb = new StringBuilder
		    (args[0].getId()+" && (");
		for (int i = 1; i < args.length; ++i) {
		    sb.append("("+args[0].getId()
			      +" != "+args[i].getId()+")");
		    if (i+1 < args.length)
			sb.append( " && ");
		}
		sb.append(")");
		expr = sb.toString();
	    }
	    break;

	// Uses the field text trimmed, and a blank field gives null.
	case CUSTOM:
	    {
		expr = exprField.getText().trim();
		if (expr.length() == 0)
		    expr = null;
	    }
	    break;
	}
	return expr;
    }
    
    /**
     * Returns XRefs in row order and skips rows with no selection, so the top filled row becomes
     * args[0], the left side for XOR and NOTIN.
     */
    XRef[] getArgs () {
	List<XRef> args = new ArrayList<XRef>();
	for (Component[] r : rows) {
	    // value
	    JComboBox cb = (JComboBox)r[COLUMN_VALUE];
	    Object item = cb.getSelectedItem();
	    if (item != null)
		args.add(((XRefSourceListItem)item).getXRef());
	}
	return args.toArray(new XRef[0]);
    }

    /**
     * Minus is enabled only from the third row on, so the first two rows cannot be removed.
     */
    void validateRow (Component[] row) {
	AbstractButton ab;
	ab = (AbstractButton) row[COLUMN_DEL];
	ab.setEnabled(rows.indexOf(row) > 1);
	setupCombo (row);
    }

    /**
     * Rebuilds the value list from the type combo. A previous selection is selected again, and
     * otherwise the first entry, if any, is chosen. A change of selection fires the value combo's
     * listener, which updates the alias and the expression.
     */
    void setupCombo (Component[] row) {

	Object item;
	item = ((JComboBox)row[COLUMN_WHAT]).getSelectedItem();  

	JComboBox cb = (JComboBox)row[COLUMN_VALUE];
	DefaultComboBoxModel model =
	    (DefaultComboBoxModel)cb.getModel();
	Object selected = cb.getSelectedItem();
	model.removeAllElements();
	
	if ("Collection".equals(item)) {
	    for (XRefSourceListItem xi : getCollections ())
		model.addElement(xi);
	}
	else if ("Filter".equals(item)) {
	    for (XRefSourceListItem xi : getFilters ()) 
		model.addElement(xi);
	}

	if (selected == null) {
	    if (cb.getItemCount() > 0)
		cb.setSelectedIndex(0);
	}
	else
	    cb.setSelectedItem(selected);
    }

    /**
     * Filter nodes from the app context, leaving out the edited source and anything any row has
     * selected. List.remove drops only the first equal element and does nothing for null.
     */
    XRefSourceListItem[] getFilters () {
	List<XRefSourceListItem> filters =	    
	    new ArrayList<XRefSourceListItem>();
	for (XRefSourceListItem xi : appctx.getFilterNodes()) {
	    if (source != xi)
		filters.add(xi);
	}
	for (Component[] c : rows) {
	    filters.remove((XRefSourceListItem)
			   ((JComboBox)c[COLUMN_VALUE])
			   .getSelectedItem());
	}
	return filters.toArray(new XRefSourceListItem[0]);	
    }

    /**
     * Same selection rules as getFilters, applied to the collection nodes.
     */
    XRefSourceListItem[] getCollections () {
	List<XRefSourceListItem> collections =
	    new ArrayList<XRefSourceListItem>();
	for (XRefSourceListItem xi : appctx.getCollectionNodes()) {
	    if (source != xi)
		collections.add(xi);
	}
	for (Component[] c : rows) {
	    collections.remove((XRefSourceListItem)
			       ((JComboBox)c[COLUMN_VALUE])
			       .getSelectedItem());
	}
	return collections.toArray(new XRefSourceListItem[0]);
    }

    /**
     * Collections are searched before filters, so an id found in both resolves to the collection.
     */
    XRefSourceListItem getItem (String id) {
	for (XRefSourceListItem item : getCollections ()) {
	    if (item.getXRef().getId().equals(id))
		return item;
	}

	for (XRefSourceListItem item : getFilters ()) {
	    if (item.getXRef().getId().equals(id))
		return item;
	}
	return null;
    }
   
    /**
     * Removes the components, including the spacer, but the two layout rows appended for them
     * remain. The caller has to revalidate afterwards.
     */
    void removeRow (final Component[] row) {
	for (int i = row.length; --i >= 0; ) 
	    form.getPanel().remove(row[i]);
	rows.remove(row);
    }

    /**
     * Refreshes every row, regenerates the expression, then lays out and repaints the content
     * pane.
     */
    public void revalidate () {
	for (Component[] r : rows)
	    validateRow (r);

	updateExprField ();
	
	JComponent c = (JComponent)getContentPane();
	c.revalidate();
	c.repaint();
    }
    
    /**
     * Serves the Clear, Create/Update and Close buttons by their action commands. "Close" matches
     * no branch, so it only hides the dialog, and Clear keeps it visible. Create passes
     * exprField's text, which is the generated or the custom expression.
     */
    public void actionPerformed (ActionEvent e) {
	String cmd = e.getActionCommand();
	boolean visible = false;
	if ("create".equalsIgnoreCase(cmd)) {
	    doCreate (content,
		      nameField.getText(),
		      descArea.getText(),
		      oper.name(),
		      exprField.getText());
	}
	else if ("update".equalsIgnoreCase(cmd)) {
	    if (source == null)
		throw new IllegalStateException
		    ("source is null while updating");
	    source.getXRef().setName(nameField.getText());
	    source.setText(nameField.getText());
	    String text = descArea.getText();
	    // An empty description removes the attribute instead of storing an empty string.
	    if (text.length() > 0)
		source.getXRef().set("Description", new String[]{text});
	    else
		source.getXRef().remove("Description");
	    
	    JEPFilter filter = new JEPFilter
		(oper.name(), exprField.getText());
	    // Replaces any evaluators with one JEPFilter named after the operation, which setSource
	    // reads back.
	    source.getXRef().set("XRefEval", new JEPFilter[]{filter});
	    doUpdate (source);
	}
	else if ("clear".equalsIgnoreCase(cmd)) {
	    clear ();
	    visible = true;
	}
	clearBtn.setEnabled(true);
	setVisible (visible);
    }

    /**
     * Puts the dialog in create mode: the form is cleared, source is dropped and the button is
     * relabelled, so its command becomes "Create" again.
     */
    public void setContent (Content content) {
	clear ();
	this.content = content;
	source = null;
	actionBtn.setText("Create");
	validateForm ();
    }

    public void setName (String name) {
	nameField.setText(name);
    }
    
    /**
     * Only a DynamicCollection is accepted. Only a single stored evaluator is restored. Its
     * variables fill the existing rows in order, and extra variables get new rows; with two rows
     * and three variables, the third goes into a row made by addRow.
     */
    public void setSource (XRefSourceListItem source) {
	clear ();
	XRef xref = source.getXRef();
	if (xref.getType() != XRef.Type.DynamicCollection)
	    throw new IllegalArgumentException ("Not a dynamic collection");
	nameField.setText(xref.getName());
	descArea.setText((String)xref.get("Description"));
	
	XRef.Evaluator[] fn =
	    xref.get("XRefEval", new XRef.Evaluator[0]);
	if (fn.length == 1) {	    
	    JEPFilter jf = (JEPFilter)fn[0];
	    String[] vars = jf.getVariables();
	    System.err.print("expression: "+jf.getExpr()+";");
	    for (String s: vars)
		System.err.print(" "+s); System.err.println();
	    // The rows drop their choices first, as getItem and setupCombo leave out what any row
	    // has chosen.
	    for (Component[] r : rows)
		((JComboBox)r[COLUMN_VALUE]).setSelectedItem(null);
	    int i;
	    // Variables that getItem cannot resolve leave their row unfilled and are only logged.
	    for (i = 0; i < rows.size() && i < vars.length; ++i) {
		logger.info("row="+i+" value="+vars[i]);
		Component[] r = rows.get(i);
		XRefSourceListItem item = getItem (vars[i]);
		if (item != null) {
		    ((JTextField)r[COLUMN_LABEL]).setText(vars[i]);
		    JComboBox cb = (JComboBox)r[COLUMN_WHAT];
		    if (item.getXRef().getType()
			== XRef.Type.Filter)
			cb.setSelectedItem("Filter");
		    else
			cb.setSelectedItem("Collection");

		    // tie up the source
		    cb = (JComboBox)r[COLUMN_VALUE];
		    // Selects the entry whose id matches the variable, after the type combo has loaded the
		    // matching list.
		    for (int j = 0; j < cb.getItemCount(); ++j) {
			XRefSourceListItem xi = (XRefSourceListItem)
			    cb.getItemAt(j);
			if (xi.getXRef().getId().equals(vars[i])) {
			    cb.setSelectedIndex(j);
			    break;
			}
		    }
		}
		else {
		    logger.info("Bogus variable: "+vars[i]);
		}
	    }
	    
	    // i continues from where the loop over existing rows stopped.
	    for (; i < vars.length; ++i) {
		Component[] r = addRow ();
		XRefSourceListItem item = getItem (vars[i]);
		if (item != null) {
		    ((JTextField)r[COLUMN_LABEL]).setText(vars[i]);
		    JComboBox cb = (JComboBox)r[COLUMN_WHAT];
		    if (item.getXRef().getType()
			== XRef.Type.Filter)
			cb.setSelectedItem("Filter");
		    else
			cb.setSelectedItem("Collection");

		    // tie up the source
		    cb = (JComboBox)r[COLUMN_VALUE];
		    for (int j = 0; j < cb.getItemCount(); ++j) {
			XRefSourceListItem xi = (XRefSourceListItem)
			    cb.getItemAt(j);
			if (xi.getXRef().getId().equals(vars[i])) {
			    cb.setSelectedIndex(j);
			    break;
			}
		    }
		}
	    }

	    // fake the expression
	    exprField.setText(jf.getExpr());
	    
	    // doClick runs the radio button's listener. For a generated operation this rebuilds
	    // exprField from the rows and replaces the text set just above.
	    if (Operation.AND.name().equals(jf.getName()))
		andRb.doClick();
	    else if (Operation.OR.name().equals(jf.getName()))
		orRb.doClick();
	    else if (Operation.XOR.name().equals(jf.getName()))
		xorRb.doClick();
	    else if (Operation.NOTIN.name().equals(jf.getName()))
		notInRb.doClick();
	    else if (Operation.CUSTOM.name().equals(jf.getName())) {
		// customExpr is set before the click because updateExprField copies it into the field
		// under CUSTOM.
		customExpr = jf.getExpr();
		customRb.doClick();		
	    }
	}
  
	actionBtn.setText("Update");
	content = source.getContent();
	setTitle("Update Dynamic Collection: "+xref.getName());
	this.source = source;
	// Enabled here without running validateForm; the next caret event rechecks the name.
	actionBtn.setEnabled(true);
    }

    /**
     * Receives the form values for a new collection and here only logs them.
     */
    protected void doCreate (Content content, String name, String desc,
			     String op, String expr) {
	logger.info("Create: name="+name+" desc="+desc
		    +" op="+op+" expr="+expr);
    }

    /**
     * Called after the source's XRef has been modified in place, and here only logs it.
     */
    protected void doUpdate (XRefSourceListItem source) {
	logger.info("Update: xref="+source.getXRef());
    }
    
    public void propertyChange (PropertyChangeEvent e) {
	e.getPropertyName();
    }

    /**
     * The title tracks the name. The button stays disabled while the name is empty or equals the
     * text of any other filter or collection node, and under CUSTOM it also needs an expression
     * that JEPFilter.checkExpr accepts.
     */
    void validateForm () {
	String text = nameField.getText();
	if (text.length() > 0) {
	    if (source != null)
		setTitle("Update Dynamic Collection: "+text);
	    else
		setTitle("New Dynamic Collection: "+text);
	    
	    for (XRefSourceListItem xi : appctx.getFilterNodes()) {
		if (xi != source && xi.getText().equals(text)) {
		    actionBtn.setEnabled(false);
		    return;
		}
	    }

	    for (XRefSourceListItem xi : appctx.getCollectionNodes()) {
		if (xi != source && xi.getText().equals(text)) {
		    actionBtn.setEnabled(false);
		    return;
		}
	    }
	    actionBtn.setEnabled(oper != Operation.CUSTOM
				 || JEPFilter.checkExpr(exprField.getText()));
	}
	else {
	    actionBtn.setEnabled(false);
	    setTitle(source != null
		     ? "Update Dynamic Collection"
		     : "New Dynamic Collection");
	}
    }
    
    /**
     * Fired by the name field and the description area, so every edit rechecks the form.
     */
    public void caretUpdate (CaretEvent e) {
	validateForm ();
    }

    /**
     * Opens the dialog without an owner frame.
     */
    public static void main (String argv[]) throws Exception {
	NewDynamicCollectionDialog id =
	    new NewDynamicCollectionDialog (null);
	id.setVisible(true);
    }
}
