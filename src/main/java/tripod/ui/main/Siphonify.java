/*
 * Runs a Swing desktop client on the application framework: it builds a Mac-styled window with a
 * toolbar, a source list of Contents, Filters, Collections and Tasks, a card-based centre area and
 * a bottom status bar. Startup goes initialize, which sets up the app context and data source
 * manager, then ready, which builds the window and defers filling the source list to a later
 * event-dispatch pass. Selecting a source-list item drives everything else: the selection handler
 * picks which content is current, which buttons are enabled and what the centre cards and status
 * label show. Create, import, copy, delete and export actions run as tasks registered with the app
 * context. When a task finishes, it updates the shared source-list model through updateNode and
 * updateFilter, using the categories map that configureSourceList fills. Search and content-change
 * events arrive through the EventBus and the search field and are routed to the current content.
 */
package tripod.ui.main;

import chemaxon.struc.Molecule;

import com.explodingpixels.macwidgets.BottomBar;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.macwidgets.ITunesNavigationHeader;
import com.explodingpixels.macwidgets.LabeledComponentGroup;
import com.explodingpixels.macwidgets.MacButtonFactory;
import com.explodingpixels.macwidgets.MacIcons;
import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListContextMenuProvider;
import com.explodingpixels.macwidgets.SourceListControlBar;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;
import com.explodingpixels.macwidgets.SourceListToolTipProvider;
import com.explodingpixels.macwidgets.SourceListWillExpandListener;
import com.explodingpixels.macwidgets.UnifiedToolBar;
import com.explodingpixels.macwidgets.plaf.HudComboBoxUI;
import com.explodingpixels.widgets.WindowUtils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.Query;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.client.DataSourceLocator;
import tripod.core.filters.CompoundFilterStereoCenter;
import tripod.core.filters.CompoundFilterSubstructure;
import tripod.core.filters.JEPFilter;
import tripod.core.server.DataSourceManager;
import tripod.ui.base.plaf.SliderUI;
import tripod.ui.content.ComponentView;
import tripod.ui.content.Content;
import tripod.ui.content.ContentChangeEvent;
import tripod.ui.content.ContentManager;
import tripod.ui.event.SearchEvent;
import tripod.ui.event.SearchListener;
import tripod.ui.util.UIUtil;

/**
 * Single-frame application that also listens to source-list clicks, selection and expansion, to
 * its own property changes, to the search field and to EventBus events; each listener method below
 * feeds into the shared sourceList, buttons and content panes.
 */
public class Siphonify extends SingleFrameApplication implements
	SourceListClickListener, SourceListSelectionListener,
	SourceListWillExpandListener,
	PropertyChangeListener, SearchListener,
	EventSubscriber {
    
    private static Logger logger = Logger.getLogger
	(Siphonify.class.getName());
    
    static final String PREF_DATASOURCE = "data-source";

    /**
     * These names are both the visible category headings and the keys of the categories map, so
     * setCategoryLoadStatus, updateCollection and doDelete must use exactly these strings.
     */
    static final String CONTENTS = "Contents";
    static final String DATASOURCES = "Data Sources";
    static final String REPOSITORIES = "Repositories";
    static final String TASKS = "Tasks";
    static final String COLLECTIONS = "Collections";
    static final String DATASETS = "Datasets";
    static final String LIBRARY = "Library";
    static final String FILTERS = "Filters";
    static final String VENN = "Venn";
    static final String USERS = "Users";
    static final String WAIT_ITEM = "Please wait...";

    /**
     * Keys under which createInfoPane stores its panes on the info panel, so setPaneContent can
     * later reach the collection pane from infoSplit's right component.
     */
    static final String CLIENT_PROP_COLLECTION = "tag-pane";
    static final String CLIENT_PROP_CONTEXTPANE = "context-pane";
    static final String CLIENT_PROP_INFOSPLIT = "info-split";
    static final String CLIENT_PROP_CURATORPANE = "curator-pane";

    /**
     * Set by initApp from the TripodAppContext singleton; tasks, the file chooser and the
     * application name all come from it.
     */
    private TripodAppContext appctx;
    private String appTitle;
    /**
     * Dialogs are built on first use and then reused, so each keeps what was left in it from its
     * previous showing unless the opening method resets it, as doCreateNew does with
     * setName(null).
     */
    private LogConsoleDialog logDialog;
    private DataSourceDialog dsDialog;
    private StructureDialog strucDialog;
    private FeedbackDialog feedbackDialog;
    private ImportDialog importDialog;
    private EditDialog editDialog;
    private NewDatasetDialog newDialog;
    private SiphonAddCompoundDialog addDialog;
    private NewFilterDialog filterDialog;
    private NewDynamicCollectionDialog dynColDialog;
    
    /**
     * Created by createMainPane, createBottomBar and createToolBar during ready; goHome,
     * showContent and the selection handler assume they are non-null, so they must not run before
     * the window is built.
     */
    private JLabel statusLabel;
    private JComponent viewPane;
    private JComponent homePane;
    private ViewControl viewControl;
    private JSlider slider;
    private JSplitPane infoSplit;
    private SearchTextField searchControl;
    private TaskPane taskPane;
    private EntityPane entityPane;

    /**
     * Toolbar buttons and popup menu items from createToolBar; their enabled state is recomputed
     * by goHome, showContent and sourceListItemSelected on every selection change.
     */
    private AbstractButton homeBtn;
    private AbstractButton importBtn;
    private AbstractButton exportBtn;
    private AbstractButton reloadBtn;
    private AbstractButton newDatasetBtn;
    private AbstractButton deleteBtn;
    private AbstractButton editBtn;
    private AbstractButton addBtn;
    private AbstractButton filterBtn;
    private AbstractButton dynColBtn;
    private AbstractButton folderBtn;
    private AbstractButton molBtn;
    private AbstractButton rgroupBtn;

    private SourceList sourceList;
    /**
     * Holds the category most recently created under each name by newCategory; rebuilding the
     * source list overwrites these entries rather than adding new ones.
     */
    private Map<String, SourceListCategory> categories = new HashMap<String, SourceListCategory>();
    /**
     * dsManager comes from initApp; dsLocator is set each time setupSourceList configures the
     * list.
     */
    private DataSourceManager dsManager;
    private DataSourceLocator dsLocator;

    /**
     * Stops the data source manager off the event dispatch thread while a small undecorated dialog
     * is shown, then ends the JVM.
     */
    static class ShutdownApp extends SwingWorker<Throwable, String> {
	DataSourceManager dsman;
	JDialog diag;
	JLabel label;

	/**
	 * The dialog is built through invokeLater, which is queued before execute() is even called, so
	 * it is created before done() can run on the same thread.
	 */
	ShutdownApp (DataSourceManager dsman) {
	    this.dsman = dsman;
	    
	    SwingUtilities.invokeLater(new Runnable () {
		    public void run () {
			// Modal and without an owner frame, so setVisible(true) below blocks this runnable
			// while Swing keeps dispatching other events, including the later done() callback that
			// hides it.
			diag = new JDialog ((Frame)null, true);
			diag.setUndecorated(true);

			if (diag.isAlwaysOnTopSupported()) {
			    diag.setAlwaysOnTop(true);
			}

			JPanel pane = new JPanel 
			    (new MigLayout ("", "[grow,fill]"));
			
			JLabel icon = new JLabel (IconFactory.getInstance()
						  .getIcon("Icon.siphonify32"));
			pane.add(icon, "growy");
			
			JTextArea area = new JTextArea (2,20);
			area.setBackground(Color.white);
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			
			area.setText("Shutting down Siphonify server...");
			pane.add(area, "growx, wrap 2");
			
			pane.setBackground(area.getBackground());
			pane.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
			
			diag.getContentPane().add(pane);
			diag.pack();
			UIUtil.centerComponent(diag);
			diag.setVisible(true);
		    }
		});
	}

	/**
	 * Any failure is caught and returned as the result instead of thrown, so done() can tell
	 * success (null) from failure without unwrapping an ExecutionException.
	 */
	protected Throwable doInBackground () {
	    try {
		dsman.shutdown();
		return null;
	    }
	    catch (Exception ex) {
		return ex;
	    }
	}

	/**
	 * Runs on the event dispatch thread after doInBackground: hides the dialog and exits with
	 * status 0 when shutdown returned null, or logs the returned exception and exits with 1. Only
	 * a failure of get() itself is logged without exiting.
	 */
	protected void done () {
	    diag.setVisible(false);
	    try {
		Throwable t = get();
		if (t != null) {
		    logger.log(Level.WARNING,
			       "Problems encountered while shutting down server", 
			       t);
		}
		System.exit(t != null ? 1 : 0);
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Shutting down tripod", ex);
	    }
	}
    }

    /**
     * Import dialog whose import work is handed to a task registered with the app context, so the
     * dialog returns at once and importContent runs inside the task.
     */
    class SiphonImportDialog extends ImportDialog {
	SiphonImportDialog (Frame owner) {
	    super (owner);
	}

	protected void doImport (final Content content, final String name,
				 final String source, final Map options,
				 final Map<String, String[]> props) {
	    // Unlike the create, update and delete tasks elsewhere, this task does not call
	    // setRemoveOnSuccess before it is started.
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Importing \""+name+"\"...") {
			protected void doWork () throws Exception {
			    importContent (content, name, source, 
					   options, props);
			}
		    });
	    
	    task.start();
	}

	/**
	 * Creates a collection XRef named after the import and records the target content's registry
	 * name under XRefRegistry. It saves the XRef, then lets updateCollection place it in
	 * Collections. Only a returned item whose content has the same name as the target receives the
	 * data. Every other returned item is marked unloaded so it loads again when next selected.
	 * Filters and Contents are marked unloaded last, so their items also reload on their next
	 * selection.
	 */
	void importContent (Content content, String name, String source,
			    Map options, Map<String, String[]> props) 
	    throws Exception {
	    XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
	    XRef xref = xreg.createXRef(name, XRef.Type.Collection);
	    xref.add("XRefRegistry", content.getRegistry().getName());
	    xreg.update(xref);

	    List<XRefSourceListItem> xitems = updateCollection (xref);
	    for (XRefSourceListItem x : xitems) {
		Content c = x.getContent();
		if (c.getName().equals(content.getName())) {
		    c.importData(xref, source, options, props);
		}
		else {
		    x.setLoaded(false);
		}
	    }
            setCategoryLoadStatus ("Filters", false);
	    setCategoryLoadStatus ("Contents", false);	    
	}
    }

    /**
     * New-collection dialog whose creation runs as a task that asks to be removed when it
     * succeeds.
     */
    class SiphonNewDatasetDialog extends NewDatasetDialog {
	SiphonNewDatasetDialog (Frame owner) {
	    super (owner);
	}

	protected void doCreate (final Content content, final String name, 
				 final String desc) {
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Creating empty collection \""+name+"\"...") {
			protected void doWork () throws Exception {
			    create (content, name, desc);
			}
		    });
	    task.setRemoveOnSuccess(true);
	    task.start();
	}

	/**
	 * Builds an empty collection XRef: a Description is stored only for a non-empty desc, and
	 * XRefRegistry is set to the chosen content's single registry, so for a new name updateNode
	 * adds one leaf item instead of a folder.
	 */
	void create (Content content, String name, String desc) 
	    throws Exception {
	    XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
	    XRef xref = xreg.createXRef(name, XRef.Type.Collection);
	    if (desc != null && desc.length() > 0) {
		xref.set("Description", new String[]{desc});
	    }
	    xref.set("XRefRegistry", new String[]{content.getRegistry()
						  .getName()});
	    xreg.update(xref);
	    updateCollection (xref);
	}
    }

    /**
     * setXRef must be called before the dialog is shown, because add and the task's reload both
     * read xitem.
     */
    class SiphonAddCompoundDialog extends AddCompoundDialog {
	XRefSourceListItem xitem;

	SiphonAddCompoundDialog (Frame owner) {
	    super (owner);
	}
	
	/**
	 * Registration runs in the background; on success the target collection item is reloaded and
	 * Contents is marked unloaded, while a null compound leaves both untouched.
	 */
	protected void doAdd (final Content content, final Molecule mol) {
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Registering compound \""+mol.getName()+"\"...") {
			protected void doWork () throws Exception {
			    Compound cmpd = add (content, mol);
			    if (cmpd != null) {
				setMessage ("Compound "+cmpd.getId()
					    +" registered!");
				
				// reload register content
				xitem.reload();
				
				setCategoryLoadStatus ("Contents", false);
			    }
			}
		    });

	    task.start();
	}
	
	/**
	 * Throws IllegalArgumentException for null content before touching xitem. Registration targets
	 * xitem's XRef with fragment generation off. Every molecule property is copied under its own
	 * key, so a property "ID" is registered as "ID". The molecule is submitted as SDF text through
	 * the content's CompoundRegistry.
	 */
	Compound add (Content content, Molecule mol) 
	    throws Exception {
	    if (content == null) {
		throw new IllegalArgumentException ("No content specified!");
	    }
	    
	    // add compound to selected collection
	    CompoundRegistrationConfig config =
                new CompoundRegistrationConfig(xitem.getXRef());
            config.setGenerateFragments(false);

	    for (int i = 0; i < mol.getPropertyCount(); ++i) {
		String prop = mol.getPropertyKey(i);
		config.addProperty(prop, prop);
	    }

	    CompoundRegistry reg = 
		content.getRegistry(CompoundRegistry.class);

	    return (Compound)reg.register(config, mol.toFormat("sdf"));
	}

	/**
	 * Also points the dialog at the item's content, so the compound is registered into the same
	 * content the collection belongs to.
	 */
	void setXRef (XRefSourceListItem xitem) {
	    this.xitem = xitem;
	    setContent (xitem.getContent());
	}
    }

    /**
     * Filter dialog that creates or updates substructure filters in tasks that remove themselves
     * on success.
     */
    class SiphonNewFilterDialog extends NewFilterDialog {
	SiphonNewFilterDialog (Frame owner) {
	    super (owner);
	}

	protected void doCreate (final Content content, final String name, 
				 final String desc, final XRef.Operation oper,
				 final String[][] args) {
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Creating filter \""+name+"\"...") {
			protected void doWork () throws Exception {
			    create (content, name, desc, oper, args);
			}
		    });
	    task.setRemoveOnSuccess(true);
	    task.start();
	}
	
	/**
	 * The source item already holds the edited XRef; update only persists it and refreshes the
	 * display.
	 */
	protected void doUpdate (final XRefSourceListItem source) {
	    logger.info("Updating filter "+source.getText());
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Updating filter \""+source.getText()+"\"...") {
			protected void doWork () throws Exception {
			    update (source);
			}
		    });
	    task.setRemoveOnSuccess(true);
	    task.start();
	}

	/**
	 * Saves the item's XRef and refreshes its icon: a plus funnel for Inclusion and a minus funnel
	 * for any other operation. It then schedules one reload of the item 2 seconds later on the
	 * event dispatch thread, using a non-repeating Swing Timer.
	 */
	void update (final XRefSourceListItem source) throws Exception {
	    XRefRegistry xreg = source.getContent()
		.getRegistry(XRefRegistry.class);
	    logger.info("Updating "+source.getXRef());
	    xreg.update(source.getXRef());
	    source.setIcon(source.getXRef().getOperation()
			   ==XRef.Operation.Inclusion
			   ? getImageIcon("Icon.funnel_plus")
			   : getImageIcon("Icon.funnel_minus"));
	    
	    Timer timer = new Timer (2000, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			source.reload();
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}
    
	/**
	 * Each row of args yields one substructure evaluator built from its columns 0 and 3, with
	 * column 2 parsed as an int. A non-numeric column 2 throws NumberFormatException before
	 * anything is stored. An empty args gives a filter with no evaluators.
	 */
	void create (Content content, String name, String desc, 
		     XRef.Operation oper, String[][] args) throws Exception {		
	    XRef.Evaluator[] filters = new CompoundFilterSubstructure[args.length];
	    for (int i = 0; i < args.length; ++i) {
		logger.info("adding filter \""+args[i][2]+"\"..."+args[i][3]);
		filters[i] = new CompoundFilterSubstructure 
		    (args[i][0], args[i][3], 
		     Integer.parseInt(args[i][2]));
	    }
	    XRefRegistry xreg = content.getRegistry(XRefRegistry.class);

	    XRef xref = xreg.createXRef
		(name, Compound.class, XRef.Type.Filter, filters);
	
	    // The XRef is written again only when the requested operation differs from the one
	    // createXRef produced or a description was given; otherwise no second registry write
	    // happens.
	    boolean update = false;
	    if (oper != xref.getOperation()) {
		xref.setOperation(oper);
		update = true;
	    }
	
	    if (desc != null && desc.length() > 0) {
		xref.set("Description", new String[]{desc});
		update = true;
	    }
	    
	    if (update) {
		xreg.update(xref);
	    }
	    
	    // Adds a new item to the Filters category; updateFilter does not look for an existing item
	    // with the same name.
	    updateFilter (xref);
	}
    }

    /**
     * Dialog for dynamic collections, whose membership comes from an expression evaluator rather
     * than stored members.
     */
    class SiphonNewDynamicCollectionDialog 
	extends NewDynamicCollectionDialog {
	SiphonNewDynamicCollectionDialog (Frame owner) {
	    super (owner);
	}

	protected void doCreate (final Content content, final String name, 
				 final String desc, final String oper,
				 final String expr) {
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Creating dynamic collection \""
				   +name+"\"...") {
			protected void doWork () throws Exception {
			    create (content, name, desc, oper, expr);
			}
		    });
	    task.setRemoveOnSuccess(true);
	    task.start();
	}

	/**
	 * Wraps the operator and expression in a single JEPFilter evaluator. The XRef is saved again
	 * only when a description is added. It is then placed in Collections, where updateNode picks
	 * its icon from that one evaluator's name.
	 */
	void create (Content content, String name, String desc, 
		     String oper, String expr) throws Exception {
	    JEPFilter filter = new JEPFilter (oper, expr);
	    XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
	    XRef xref = xreg.createXRef
		(name, Compound.class, XRef.Type.DynamicCollection, filter);
	    if (desc != null && desc.length() > 0) {
		xref.set("Description", new String[]{desc});
		xreg.update(xref);
	    }
	    updateCollection (xref);
	}

	protected void doUpdate (final XRefSourceListItem source) {
	    AbstractTask task = appctx.addTask
		(new AbstractTask ("Updating dynamic collection \""
				   +source.getText()+"\"...") {
			protected void doWork () throws Exception {
			    update (source);
			}
		    });
	    task.setRemoveOnSuccess(true);
	    task.start();
	}

	/**
	 * Same persistence and delayed 2-second reload as the filter update, but the icon is left as
	 * it is.
	 */
	void update (final XRefSourceListItem source) throws Exception {
	    XRefRegistry xreg = source.getContent()
		.getRegistry(XRefRegistry.class);
	    xreg.update(source.getXRef());

	    Timer timer = new Timer (2000, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			source.reload();
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}
    }

    /**
     * Supplies source-list tooltips: categories and non-XRef items get none, XRef items show their
     * Description property.
     */
    class ItemToolTipProvider implements SourceListToolTipProvider {

	public String getTooltip(SourceListCategory category) {
	    return null;
	}
	
	public String getTooltip(SourceListItem item) {
	    if (item instanceof XRefSourceListItem) {
		return (String)((XRefSourceListItem)item)
		    .getXRef().get("Description");
	    }
	    return null;
	} 
    }

    /**
     * One popup instance is shared by all XRef items; createContextMenu records the right-clicked
     * item in xitem, and show() opens the menu only when that item is also the current selection.
     */
    class CollectionsContextMenu extends JPopupMenu 
	implements SourceListContextMenuProvider, ActionListener {
	XRefSourceListItem xitem;
	JMenuItem renameItem, editItem, delItem;

	/**
	 * Only Rename, Edit and Delete are kept in fields because show() toggles them; each item's
	 * action command defaults to its label, which actionPerformed matches ignoring case.
	 */
	CollectionsContextMenu () {
	    JMenuItem item;
	    add (item = new JMenuItem ("Rename"));
	    item.setToolTipText("Reload collection/filter");
	    item.addActionListener(this);
	    renameItem = item;

	    add (item = new JMenuItem ("Edit"));
	    item.setToolTipText("Edit collection/filter");
	    item.addActionListener(this);
	    editItem = item;

	    addSeparator ();
	    
	    add (item = new JMenuItem ("Delete"));
	    item.setToolTipText("Delete collection/filter");
	    item.addActionListener(this);
	    delItem = item;

	    addSeparator ();
	    
	    add (item = new JMenuItem ("Reload"));
	    item.setToolTipText("Reload collection/filter");
	    item.addActionListener(this);

	    addSeparator ();

	    add (item = new JMenuItem ("Export"));
	    item.setToolTipText("Export collection/filter");
	    item.addActionListener(this);

	    addSeparator ();

	    add (item = new JMenuItem ("Copy"));
	    item.setToolTipText("Make a copy of collection/filter");
	    item.addActionListener(this);
	}

	/**
	 * Returning null for non-XRef items means no menu is shown, and clearing xitem stops a stale
	 * item from being renamed later.
	 */
	public JPopupMenu createContextMenu (SourceListItem item) {
	    if (!(item instanceof XRefSourceListItem)) {
		xitem = null;
		return null;
	    }
	    
	    xitem = (XRefSourceListItem)item;
	    return this;
	}

	public JPopupMenu createContextMenu(SourceListCategory category) {
	    return null;
	}
	
	public JPopupMenu createContextMenu() {
	    return null;
	}

	/**
	 * Apart from Rename, which starts in-place editing of xitem, each handler acts on the current
	 * selection; show() makes sure that is the same item.
	 */
	public void actionPerformed (ActionEvent e) {
	    String cmd = e.getActionCommand();
	    if ("delete".equalsIgnoreCase(cmd)) {
		doDelete ();
	    }
	    else if ("edit".equalsIgnoreCase(cmd)) {
		doEdit ();
	    }
	    else if ("export".equalsIgnoreCase(cmd)) {
		doExport ();
	    }
	    else if ("reload".equalsIgnoreCase(cmd)) {
		doReload ();
	    }
	    else if ("copy".equalsIgnoreCase(cmd)) {
		doCopy ();
	    }
	    else if ("rename".equalsIgnoreCase(cmd)) {
		sourceList.startEditingItem(xitem);
	    }
	}

	/**
	 * The favourites collection, matched by name ignoring case, may be reloaded, exported and
	 * copied but not renamed, edited or deleted. When the right-clicked item is not the selected
	 * one, nothing opens.
	 */
	public void show (Component c, int x, int y) {
	    SourceListItem item = sourceList.getSelectedItem();
	    if (item instanceof XRefSourceListItem && item == xitem) {
		boolean myfav = 
		    item.getText().equalsIgnoreCase("My favorites");
		editItem.setEnabled(!myfav);
		renameItem.setEnabled(!myfav);
		delItem.setEnabled(!myfav);
		super.show(c, x, y);
	    }
	}
    }

    /**
     * Registers for the application's own property changes, which propertyChange only prints.
     */
    protected Siphonify () {
	addPropertyChangeListener(this);
    }

    protected void setDataSourceManager (DataSourceManager dsManager) {
	this.dsManager = dsManager;
    }

    protected DataSourceManager getDataSourceManager () { 
	return dsManager; 
    }

    /**
     * The first command-line argument, if any, becomes the path given to TripodAppContext.init;
     * with no arguments null is passed.
     */
    @Override
    protected void initialize (String[] argv) {
	// blocking
	initApp (argv.length > 0 ? new File (argv[0]) : null);
    }

    /**
     * Returns the flag reported by appctx.init. Any exception during setup, including one from
     * fetching the data source manager, shows a fatal error dialog and exits with status 1, so the
     * rest of startup never runs half-initialised.
     */
    boolean initApp (File path) {
	boolean firstTime = false;
	try {
	    appctx = TripodAppContext.getInstance();
	    firstTime = appctx.init(path); 
	    setDataSourceManager (appctx.getDataSourceManager());
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Can't initialize app", ex);
	    ErrorInfo err = new ErrorInfo 
		("FATAL ERROR",
		 "Unable to initialize Siphonify server",
		 "Please contact us at "+appctx.getAppURL()+" for help!", 
		 null, ex, Level.SEVERE, null);
	    JXErrorPane.showDialog(null, err);
	    System.exit(1);
	}
	return firstTime;
    }

    /**
     * Builds the window in a fixed order: title, toolbar, main pane, then showing it. goHome at
     * the end needs fields created by createToolBar and createMainPane. The source-list model is
     * filled later by setupSourceList on the event dispatch thread.
     */
    @Override
    protected void ready () {
	JFrame frame;

	FrameView view = getMainView();
	frame = view.getFrame();
	appTitle = frame.getTitle();
	// When the tripod-version system property is set, it is appended in brackets, e.g. "Siphonify
	// [X]". appTitle keeps that form so goHome and the selection handler can rebuild titles from
	// it.
	String ver = System.getProperty ("tripod-version", null);
	if (ver != null) {
	    appTitle +=" ["+ver+"]";	
	    frame.setTitle(appTitle);
	}

	UnifiedToolBar toolbar = createToolBar ();
	toolbar.getComponent().setPreferredSize(new Dimension(0, 48));
	frame.add(toolbar.getComponent(), BorderLayout.NORTH);        
	frame.add(createMainPane());

	frame.setIconImage(getImageIcon("Icon.siphonify32").getImage());
	MacUtils.makeWindowLeopardStyle(frame.getRootPane());	

	WindowUtils.createAndInstallRepaintWindowFocusListener(frame);

 	// The exit confirmation is installed only for a manager that is not diskless; a diskless setup
 	// closes without asking.
 	if (!dsManager.isDiskless()) {
	    addExitListener (new ExitListener () {
		    public boolean canExit (EventObject e) {
			Component source = (Component)e.getSource();
			return JOptionPane.showConfirmDialog
			    (source, "Exit "+appctx.getAppName()+"?", 
			     "Confirmation", JOptionPane.YES_NO_OPTION)
			    == JOptionPane.YES_OPTION;
		    }
		    public void willExit (EventObject e) {
		    }
		});
	}  
    
	show (view);
	// a starting size of at least 800x600, as MLBD has
	if (frame.getWidth() < 800 || frame.getHeight() < 600) {
	    frame.setSize(800, 600);
	}

	// Both event types are delivered to onEvent(Object), which dispatches by type.
	EventBus.subscribe(ContentChangeEvent.class, this);
	EventBus.subscribe(SearchEvent.class, this);

	SwingUtilities.invokeLater(new Runnable () {
		public void run () {
		    setupSourceList ();
		}
	    });

	goHome ();
    }

    /*
     * override shutdown from Application
     */
    @Override
    protected void shutdown () {
	// Exits started by the application framework always pass force=true, so the server is stopped,
	// not merely hidden.
	shutdown (true);
    }

    /**
     * if force is true, shutdown the server
     */
    protected void shutdown (boolean force) {
	// With a manager present, the server is stopped asynchronously by ShutdownApp, which then
	// exits the JVM, when forced or diskless. Otherwise only the window is hidden and the server
	// keeps running.
	super.shutdown();
	if (dsManager != null) {
	    if (force || dsManager.isDiskless()) {
		logger.info("Shutting down "
			    +(dsManager.isDiskless()?"diskless":"")
			    +" server...");
		new ShutdownApp (dsManager).execute();
	    }
	    else {
		logger.info("Hiding browser UI; server is still running "
			    +"in background...");
	    }
	}
	hide (getMainView());
    }

    @Override
    protected void end () {
    }

    @Override
    protected void startup () {
    }
    
    /**
     * Builds the left button group (home, import, export, reload, new-content popup, edit, delete,
     * molecule popup) and the right group (view control, search field, feedback); most start
     * disabled until an item is selected.
     */
    protected UnifiedToolBar createToolBar () {
	UnifiedToolBar toolbar = new UnifiedToolBar ();

	Box spacer = Box.createHorizontalBox ();
	spacer.add(Box.createHorizontalStrut(5));
	toolbar.addComponentToLeft(spacer);

	homeBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.home")));
	homeBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    goHome ();
		}
	    });
	toolbar.addComponentToLeft(homeBtn);
	
	// Clicking import runs doImport, which works out the target content from the current
	// selection.
	AbstractAction importAction = new AbstractAction
	    ("", getImageIcon("Icon.database_import")) {
		public void actionPerformed (ActionEvent e) {
		    doImport ();
		}
	    };
	    
	importBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.database_import")));
	importBtn.setEnabled(false);
	importBtn.setToolTipText("Import data");
	importBtn.setAction(importAction);
	toolbar.addComponentToLeft(importBtn);

	exportBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.database_export")));
	exportBtn.setEnabled(false);
	exportBtn.setToolTipText("Export data");
	exportBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doExport ();
		}
	    });
	toolbar.addComponentToLeft(exportBtn);

	reloadBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.bin24")));
	// reload only works when we actually select an item in the source
	// list (i.e., a content are being displayed in the viewPane)
	reloadBtn.setEnabled(false);
	reloadBtn.setToolTipText("Reload content");
	reloadBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    ContentSourceListItem item = (ContentSourceListItem)
			sourceList.getSelectedItem();
		    item.reload();
		}
	    });
	toolbar.addComponentToLeft(reloadBtn);

	spacer = Box.createHorizontalBox ();
	spacer.add(Box.createHorizontalStrut(10));
	toolbar.addComponentToLeft(spacer);

	// The plus button does nothing itself: it opens this popup 30 pixels below its top-left
	// corner, and each entry is enabled or disabled by the selection logic.
	final JPopupMenu popup = new JPopupMenu ();
	popup.add(folderBtn = new JMenuItem ("Folder"));
	folderBtn.setIcon(getImageIcon("Icon.folder"));
	popup.add(addBtn = new JMenuItem ("Compound"));
	addBtn.setIcon(getImageIcon("Icon.compound", 16));
	popup.add(filterBtn = new JMenuItem ("Filter"));
	filterBtn.setIcon(getImageIcon("Icon.funnel"));
	popup.add(newDatasetBtn = new JMenuItem ("Collection"));
	newDatasetBtn.setIcon(getImageIcon("Icon.tag"));
	popup.add(dynColBtn = new JMenuItem ("Dynamic Collection"));
	dynColBtn.setIcon(getImageIcon("Icon.join"));

	AbstractButton add = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.plus24")));
	add.setToolTipText("Create new content");
	add.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    popup.show((JComponent)e.getSource(), 0, 30);
		}
	    });
	toolbar.addComponentToLeft(add);

	folderBtn.setToolTipText("Add a new folder");
	folderBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doFolder ();
		}
	    });

	addBtn.setToolTipText("Add a new compound record");
	addBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doAdd ();
		}
	    });

	filterBtn.setToolTipText("Create new filter");
	filterBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doFilter ();
		}
	    });

	newDatasetBtn.setToolTipText("Create new collection");
	newDatasetBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doCreateNew ();
		}
	    });

	dynColBtn.setToolTipText("Create new dynamic collection");
	dynColBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doCreateNewDynCollection ();
		}
	    });

	editBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.pencil24")));
	editBtn.setToolTipText("Edit collection/filter");
	editBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doEdit ();
		}
	    });
	toolbar.addComponentToLeft(editBtn);

	deleteBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.eraser24")));
	deleteBtn.setToolTipText("Delete collection/filter");
	deleteBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    doDelete ();
		}
	    });
	toolbar.addComponentToLeft(deleteBtn);

	spacer = Box.createHorizontalBox ();
	spacer.add(Box.createHorizontalStrut(10));
	toolbar.addComponentToLeft(spacer);

	// The molecule button only opens this popup; the R-group entry gets no listener in this
	// method.
	final JPopupMenu molPopup = new JPopupMenu ();
	molPopup.add(rgroupBtn = new JMenuItem ("R-group"));
	rgroupBtn.setToolTipText("Perform R-group analysis");
	
	molBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.mol24")));
	molBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    molPopup.show((JComponent)e.getSource(), 0, 30);
		}
	    });
	toolbar.addComponentToLeft(molBtn);

	AbstractButton feedbackBtn = MacButtonFactory.makeUnifiedToolBarButton
	    (new JButton ("", getImageIcon("Icon.balloon")));
	feedbackBtn.setToolTipText("Please provide feedback to help us improve the software");
	feedbackBtn.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    // The feedback dialog is built and centred once, then reused on every later click.
		    if (feedbackDialog == null) {
			feedbackDialog = new FeedbackDialog (getMainFrame ());
			UIUtil.centerComponent(getMainFrame(), feedbackDialog);
		    }
		    feedbackDialog.setVisible(true);
		}
	    });

	// Changes of the control's view property are forwarded to setView on a later event-dispatch
	// pass, which applies the view to the current content and shows it again.
	viewControl = new ViewControl ();
	viewControl.setEnabled(false);
	viewControl.addPropertyChangeListener
	    ("view", new PropertyChangeListener () {
		    public void propertyChange (final PropertyChangeEvent e) {
			logger.info(e.getPropertyName()
				    +": old="+e.getOldValue()
				    +" new="+e.getNewValue());
			SwingUtilities.invokeLater(new Runnable () {
				public void run () {
				    setView ((Content.View)e.getNewValue());
				}
			    });
		    }
		});
	viewControl.setView(Content.View.List);
	toolbar.addComponentToRight
	    (new LabeledComponentGroup ("", viewControl).getComponent());
	
	toolbar.addComponentToRight(spacer);
	toolbar.addComponentToRight(spacer);
    

	// Overrides the structure-search hook to open a lazily built StructureDialog pre-filled with
	// the field's current text; that dialog's searches are sent back into this field.
	searchControl = new SearchTextField  () {
		protected void structureSearchInvoked () {
		    if (strucDialog == null) {
			strucDialog = createStructureDialog (this);
		    }
		    strucDialog.setSearch(getText());
		    strucDialog.setVisible(true);
		}
	    };
	searchControl.addSearchListener(this);

	toolbar.addComponentToRight
	    (new LabeledComponentGroup ("", searchControl).getComponent());

	toolbar.addComponentToRight(feedbackBtn);

	return toolbar;
    }

    /**
     * The returned dialog turns each structure query into a search on the given field, so
     * structure and text searches follow the same path.
     */
    StructureDialog createStructureDialog (final SearchTextField searchField) {
	Frame f = getMainView().getFrame();
	StructureDialog sd = new StructureDialog (f) {
		protected void search (Query query) {
		    searchField.search(query);
		}
	    };
	sd.setSize(500, 400);
	UIUtil.centerComponent(f, sd);
    
	return sd;
    }


    protected void goHome () {
	goHome (true);
    }

    /**
     * Returns the window to its no-selection state: clears the selection, search text, status and
     * title suffix, and disables the slider and every content-dependent button. With showHome
     * false the centre card stays as it is, which is how the selection handler treats a cleared
     * selection.
     */
    protected void goHome (boolean showHome) {
	getMainFrame().requestFocusInWindow();
	viewControl.setEnabled(false);
	sourceList.clearSelection();
	searchControl.setText(null);
	searchControl.setHintText("Search Contents");
	statusLabel.setText(null);
	getMainFrame().setTitle(appTitle);
	slider.setEnabled(false);

	importBtn.setEnabled(false);
	exportBtn.setEnabled(false);
	reloadBtn.setEnabled(false);
	newDatasetBtn.setEnabled(false);
	deleteBtn.setEnabled(false);
	addBtn.setEnabled(false);
	filterBtn.setEnabled(false);
	dynColBtn.setEnabled(false);
	editBtn.setEnabled(false);
	folderBtn.setEnabled(false);
	molBtn.setEnabled(false);

	if (showHome) {
	    ((CardLayout)homePane.getLayout()).show(homePane, "home");
	}
    }

    /**
     * Without system tray support, it only installs an exit check that skips the question for a
     * diskless manager and otherwise asks whether to shut the server down.
     */
    protected void setupTrayIcon () {
	if (!SystemTray.isSupported()) {
	    logger.info("** SystemTray is not supported on this platform!");

	    addExitListener (new ExitListener () {
		    public boolean canExit (EventObject e) {
			Component source = (Component)e.getSource();
			return dsManager.isDiskless()
			    || JOptionPane.showConfirmDialog
			    (source, "Shutting down "+appctx.getAppName()
			     +" server?")
			    == JOptionPane.OK_OPTION;
		    }
		    public void willExit (EventObject e) {
		    }
		});
	    return;
	}

	// create popup menu
	PopupMenu popup = new PopupMenu ();
	MenuItem item;
	popup.add(item = new MenuItem ("Show/hide client"));
	item.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    Frame f = getMainFrame();
		    if (f.isVisible()) {
			f.setVisible(false);
		    }
		    else {
			f.setVisible(true);
			f.setExtendedState(Frame.NORMAL);
		    }
		}
	    });
	popup.addSeparator();
	popup.add(item = new MenuItem ("Exit"));
	item.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    Frame f = getMainFrame();
		    f.setVisible(true);
		    f.setExtendedState(Frame.NORMAL);
		    if (JOptionPane.showConfirmDialog
			(getMainFrame(), "Shutting down "
			 +appctx.getAppName()+" server?") == 0) {
			shutdown (true);
		    }
		}
	    });
	
	SystemTray tray = SystemTray.getSystemTray();
	Dimension dim = tray.getTrayIconSize();
	// The icon image is square, sized to the smaller side of the tray's reported icon size, e.g.
	// 16 for a 16x24 slot.
	TrayIcon trayIcon = new TrayIcon
	    (getImageIcon("Icon.logo3", 
			  Math.min(dim.width, dim.height)).getImage(), 
	     "Local "+appctx.getAppName()+" application server", popup);
	// Activating the tray icon only shows a hidden window; unlike the menu entry it never hides a
	// visible one.
	trayIcon.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    Frame frame = getMainFrame();
		    if (!frame.isVisible()) {
			frame.setVisible(true);
			frame.setExtendedState(Frame.NORMAL);
		    }
		}
	    });
	
	try {
	    tray.add(trayIcon);
	}
	catch (AWTException ex) {
	    logger.log(Level.SEVERE, "Can't add tray icon", ex);
	}
    }


    /**
     * Removes this object's will-expand listener while the model is rebuilt and re-adds it on a
     * later event-dispatch pass, so expansion notifications raised during configuration do not
     * reach it. A first failure is logged and shown, and configuration is tried once more with a
     * newly fetched locator. A second failure is only logged.
     */
    protected void setupSourceList () {
	sourceList.removeSourceListWillExpandListener(this);
	
 	try {
	    // configure data source locator
	    dsLocator = dsManager.getLocator();
	    configureSourceList (sourceList, dsLocator);
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Can't configure source list", ex);
	    JXErrorPane.showDialog(ex);
	    
	    // fall back to local datasource
	    dsLocator = dsManager.getLocator();
	    try {
		configureSourceList (sourceList, dsLocator);
	    }
	    catch (Exception e) {
		logger.log(Level.SEVERE, "Can't configure local source list",
			   e);
	    }
	}
	
	SwingUtilities.invokeLater(new Runnable () {
		public void run () {
		    sourceList.addSourceListWillExpandListener(Siphonify.this);
		} 
	    });
    }
    
    /**
     * Sets the loaded flag on the category's top-level content items only; items inside folders
     * are not touched. An unknown name throws IllegalArgumentException, so callers must pass a
     * name registered by newCategory.
     */
    void setCategoryLoadStatus (String name, boolean loaded) {
	SourceListCategory category = categories.get(name);
	if (category == null) {
	    throw new IllegalArgumentException
		("Bad category specified: " + name);
	}

	for (SourceListItem item : category.getItems()) {
	    if (item instanceof ContentSourceListItem) {
		((ContentSourceListItem)item).setLoaded(loaded);
	    }
	}
    }

    /**
     * Starts loading each direct child content item; grandchildren and non-content children are
     * skipped.
     */
    void loadContents (DataSourceListItem dsItem) {
	// load contents asynchronously
	for (SourceListItem item : dsItem.getChildItems()) {
	    if (item instanceof ContentSourceListItem) {
		logger.info("asynchronous loading of "+dsItem.getText()
			    +"/"+item.getText()+"...");
		((ContentSourceListItem)item).load();
	    }
	}
    }


    /**
     * With no content selected, the query runs against every top-level content item in Contents;
     * otherwise it runs only against the selected content. Either way the search starts once, 500
     * ms later, on the event dispatch thread.
     */
    public void searchPerformed (final SearchEvent e) {
	Content content = getCurrentContent ();
	if (content == null) {
	    final SourceListCategory contents = categories.get(CONTENTS);
	    Timer timer = new Timer (500, new ActionListener () {
		    public void actionPerformed (ActionEvent ae) {
			for (SourceListItem item :
				 contents.getItems()) {
			    if (item instanceof ContentSourceListItem) {
				Content c = ((ContentSourceListItem)item)
				    .getContent();
				c.search(e.getQuery());
			    }
			}
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}
	else {
	    Timer timer = new Timer (500, new ActionListener () {
		    public void actionPerformed (ActionEvent ae) {
			content.search(e.getQuery());
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}
    }


    protected JMenuBar createMenuBar () {
	JMenuBar menubar = new JMenuBar ();
	menubar.setName("mainMenuBar");
	menubar.add(createFileMenu());
	menubar.add(createEditMenu());
	menubar.add(createViewMenu());
	menubar.add(createHelpMenu());
	return menubar;
    }

    JMenu createFileMenu () {
	JMenu menu = new JMenu ("File");
	JMenuItem item;
	menu.add(item = new JMenuItem ("Import"));
	menu.add(item = new JMenuItem ("Export"));
	menu.addSeparator();
	return menu;
    }

    JMenu createEditMenu () {
	JMenu menu = new JMenu ("Edit");
	return menu;
    }

    JMenu createViewMenu () {
	JMenu menu = new JMenu ("View");
	return menu;
    }

    JMenu createWindowMenu () {
	JMenu menu = new JMenu ("Window");
	JMenuItem item;
	menu.add(item = new JMenuItem ("Log console"));
	item.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    if (logDialog == null)
			logDialog = new LogConsoleDialog (getMainFrame());
		    logDialog.setVisible(true);	    
		}
	    });
	return menu;
    }

    /**
     * The About dialog lives in the listener's own field, so it is built on the first click and
     * reused afterwards.
     */
    JMenu createHelpMenu () {
	JMenu menu = new JMenu ("Help");
	JMenuItem item;
	menu.add(item = new JMenuItem ("About "+appctx.getAppName()));
	item.addActionListener(new ActionListener () {
		AboutDialog aboutDialog;
		public void actionPerformed (ActionEvent e) {
		    if (aboutDialog == null) {
			aboutDialog = new AboutDialog (getMainFrame ());
		    }
		    aboutDialog.setVisible(true);
		}
	    });
	return menu;
    }

    /**
     * Resolves a locator for the given data source, rebuilds the source list from it and returns
     * it; dsLocator is not changed here.
     */
    DataSourceLocator configureSourceList (SourceList srcList, 
					   DataSource datasource) throws Exception {
	DataSourceLocator locator =
	    dsManager.getLocator(datasource);
	configureSourceList (srcList, locator);

	return locator;
    }

    public void onEvent (Object event) {
        if (event instanceof SearchEvent) {
            onEvent ((SearchEvent)event);
        }
        else if (event instanceof ContentChangeEvent) {
            onEvent ((ContentChangeEvent)event);
        }
        else {
            logger.info("Unknown event: "+event);
        }
    }

    /**
     * The event's query is copied into the search field before searching, so a search raised
     * elsewhere through the EventBus is shown in the toolbar.
     */
    public void onEvent (SearchEvent e) {
        // update search text
        searchControl.setQuery(e.getQuery());
	searchPerformed (e);
    }

    /**
     * Events for any content other than the selected one are dropped. An error event shows its
     * message and skips the rest. A view event syncs the view control. Every other event refreshes
     * the status label and repaints the source list.
     */
    public void onEvent (ContentChangeEvent e) {
        Content content = e.getContent();
        
        if (content != getCurrentContent()) {
            return;
        }

        String prop = e.getName();
        if (prop.equals("error")) {
            Throwable ex = (Throwable)e.getNewValue();
            JOptionPane.showMessageDialog
                (getMainFrame(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        else {
            // now update the content view
            if (prop.equals("view")) {
                viewControl.setView((Content.View)e.getNewValue());
            }
        }
        updateStatusLabel (content);

        sourceList.getComponent().repaint();
    }

    /**
     * Installs a fresh model, so all earlier categories and items are discarded. It then fills
     * categories in display order: Contents (not collapsible), Filters, Collections and Tasks. The
     * first three share one ContentManager built on the locator; Tasks is handed to the app
     * context.
     */
    void configureSourceList (SourceList srcList, 
			      DataSourceLocator locator)
	throws Exception {
	SourceListModel model = new SourceListModel ();
	srcList.setModel(model);

	ContentManager contentManager = new ContentManager (locator);

	// first, content category
	ContentSourceListCategory contents = newCategory (model, CONTENTS, false);
	contents.setContentManager(contentManager);
	configureContents (srcList, contents);


	// filter category
	ContentSourceListCategory filters = newCategory (model, FILTERS);
	filters.setContentManager(contentManager);
	configureFilters (srcList, filters);

	// now collections category
	ContentSourceListCategory collections =
	    newCategory (model, COLLECTIONS);
	collections.setContentManager(contentManager);
	configureCollections (srcList, collections);
	
	// finally task category
	SourceListCategory tasks = newCategory (model, TASKS);
	appctx.setSourceListTask(srcList, tasks);
    }

    /**
     * Adds one top-level item per content known to the manager, in the order the manager returns
     * them.
     */
    void configureContents (SourceList srcList, 
			    ContentSourceListCategory contents) throws Exception {
	ContentManager contentManager = contents.getContentManager();

	for (Content c : contentManager.getContents()) {
	    SourceListItem item = new ContentSourceListItem (c);
	    srcList.getModel().addItemToCategory(item, contents);
	}
    }

    /**
     * Merges dynamic and static collections into a TreeMap keyed by name, so they are added in
     * name order and a static collection replaces a dynamic one with the same name. A dynamic
     * collection is added only when it has exactly one evaluator, whose name picks its icon. Those
     * with zero or several evaluators are not added.
     */
    void configureCollections (SourceList srcList, 
			       ContentSourceListCategory collections) throws Exception {
	XRefRegistry xreg = collections.getContentManager()
	    .getRegistry(XRefRegistry.class);
	Map<String, XRef> sorted = new TreeMap<String, XRef>();
	for (XRef x : xreg.getXRefs(XRef.Type.DynamicCollection)) {
	    sorted.put(x.getName(), x);
	}
	for (XRef x : xreg.getXRefs(XRef.Type.Collection)) {
	    sorted.put(x.getName(), x);
	}

	for (XRef x : sorted.values()) {
	    if (x.getType() == XRef.Type.DynamicCollection) {
		XRef.Evaluator[] fn = x.get("XRefEval", new XRef.Evaluator[0]);
		if (fn.length == 1) {
		    List<XRefSourceListItem> items =
			updateNode (srcList.getModel(), collections, x);
		    for (XRefSourceListItem i : items) {
			i.setIcon(NewDynamicCollectionDialog.getIcon(fn[0].getName()));
		    }
		}
	    }
	    else {
		updateNode (srcList.getModel(), collections, x);
	    }
	}

	// make sure "My favorites" exists
	XRef favorites = xreg.createXRef("My favorites", XRef.Type.Collection);
	List<XRefSourceListItem> items = updateNode 
	    (srcList.getModel(), collections, favorites);
	for (XRefSourceListItem i : items) {
	    i.setIcon(IconFactory.getInstance().getIcon("Icon.star"));
	    i.setDeletionAllowed(false);
	    i.setEditable(false);
	}
    }

    /**
     * Places an XRef in a category as one item per registry listed under its XRefRegistry
     * property. It returns the items that now stand for it: the newly created ones, or the
     * existing item when that already covered every registry. An XRef with zero or one registry
     * becomes a single leaf. One with several becomes a folder whose children each wrap one
     * registry's content.
     */
    List<XRefSourceListItem> updateNode (SourceListModel model, 
					 ContentSourceListCategory parent,
					 XRef xref) throws Exception {
	// Each call builds its own ContentManager on the category's locator, so the items created here
	// do not share a manager with the Contents category.
	ContentManager contentManager = new ContentManager 
	    (parent.getContentManager().getDataSourceLocator());

	// Matches an existing item by exact display text among the category's top-level items only;
	// items inside folders are not searched.
	SourceListItem item = null;
	for (SourceListItem i : parent.getItems()) {
	    if (xref.getName().equals(i.getText())) {
		item = i;
		break;
	    }
	}
	List<XRefSourceListItem> xitems = new ArrayList<XRefSourceListItem>();
	// The TreeSet drops duplicate registry names and keeps them sorted, so folder children are
	// added in alphabetical order.
	Set<String> regs = new TreeSet<String>();
	for (String r : xref.get("XRefRegistry", new String[0])) {
	    regs.add(r);
	}
	logger.info(xref.getName()+": "+item+", "+regs.size()+" registries!");
	Icon icon = null;
	// Filters always get the plus funnel here. A dynamic collection uses its single evaluator's
	// icon, falling back to the join icon. Other types get a tag, or a star for the favourites
	// name.
	switch (xref.getType()) {
	case Filter:
	    icon = getImageIcon("Icon.funnel_plus");
	    break;
	    
	case DynamicCollection:
	    XRef.Evaluator[] fn = xref.get("XRefEval", new XRef.Evaluator[0]);
	    if (fn.length == 1) {
		icon = NewDynamicCollectionDialog.getIcon (fn[0].getName());
	    }
	    if (icon == null) {
		icon = getImageIcon("Icon.join");
	    }
	    break;
	    
	default:
	    icon = getImageIcon("Icon.tag");
	    if (xref.getName().equals("My favorites")) {
		icon = getImageIcon("Icon.star");
	    }
	    break;
	}
	    
	// For an existing item, registries already shown are removed from the set: the item's own
	// registry for a leaf, or each child's for a folder. E.g. a leaf for registry A with
	// XRefRegistry {A, B} leaves {B} still to add.
	if (item != null) {
	    List<SourceListItem> children = item.getChildItems();
	    if (children.isEmpty()) {
		ContentSourceListItem c = (ContentSourceListItem)item;
		regs.remove(c.getContent().getRegistry().getName());
	    }
	    else {
		for (SourceListItem i : children) {
		    ContentSourceListItem c = (ContentSourceListItem)i;
		    regs.remove(c.getContent().getRegistry().getName());
		}
	    }
	    
	    if (!regs.isEmpty()) {
		SourceListItem folder = item;
		// A leaf gaining another registry is turned into a folder. A new folder item takes the
		// leaf's index, and the leaf is removed from the category and re-added as the folder's
		// first child. With {A, B} the folder then holds A followed by B.
		if (children.isEmpty()) {
		    // create folder
		    XRefSourceListItem par = new XRefSourceListItem 
			(getImageIcon("Icon.folder"), xref);
		    par.setContentManager(contentManager);
		    model.addItemToCategory(par, parent, parent.getItems().indexOf(item));
		    model.removeItemFromCategory(item, parent);
		    model.addItemToItem(item, par);
		    folder = par;
		}
		for (String r : regs) {
		    XRefSourceListItem i = createXRefSourceListItem 
			(icon, xref, contentManager.getContent(r));
		    model.addItemToItem(i, folder);
		    xitems.add(i);
		}
	    }
	    else {
		// Nothing new to add, so only the icon is refreshed and the existing item is returned as
		// the single result.
		item.setIcon(icon);
		xitems.add((XRefSourceListItem)item);
	    }
	}
	else {
	    // With no registry listed, the item shows the manager's Compound content; with exactly
	    // one, that registry's content.
	    if (regs.size() <= 1) {
		Content content = contentManager.getContent(Compound.class);
		if (!regs.isEmpty()) {
		    content = contentManager.getContent
			(regs.iterator().next());
		}
		item = createXRefSourceListItem (icon, xref, content);
		((XRefSourceListItem)item).setContentManager(contentManager);
		if ("My favorites".equals(xref.getName())) {
		    model.addItemToCategory(item, parent, 0);
		}
		else {
		    // Keeps the category sorted after the favourites entry: the item goes before the first
		    // other item whose text is equal or greater, compared case-sensitively. E.g. with [My
		    // favorites, Alpha, Gamma], Beta is inserted at index 2, before Gamma. If no such item
		    // exists it is appended.
		    boolean added = false;
		    List<SourceListItem> items = parent.getItems();
		    for (int i =0; i < items.size() && !added; ++i) {
			SourceListItem si = items.get(i);
			if (!si.getText().equals("My favorites")) {
			    if (si.getText().compareTo(item.getText()) >= 0) {
				model.addItemToCategory(item, parent, i);
				added = true;
			    }
			}
		    }
		    if (!added) {
			model.addItemToCategory(item, parent);
		    }
		}
		xitems.add((XRefSourceListItem)item);
	    }
	    else {
		// create folder
		item = new XRefSourceListItem (getImageIcon("Icon.folder"), xref);
		((XRefSourceListItem)item).setContentManager(contentManager);
		model.addItemToCategory(item, parent);
		for (String r : regs) {
		    XRefSourceListItem i = createXRefSourceListItem
			(icon, xref, contentManager.getContent(r));
		    model.addItemToItem(i, item);
		    xitems.add(i);
		}
	    }
	}

	return xitems;
    }

    /**
     * Renaming the item in the source list fires its text property. This renames the XRef in
     * memory and saves it through the content's XRefRegistry. If the save fails, an error dialog
     * names the old text while the in-memory XRef keeps the new name.
     */
    XRefSourceListItem createXRefSourceListItem (Icon icon, XRef xref, 
						 Content content) {
	XRefSourceListItem item =
	    new XRefSourceListItem (xref, content);
	item.setIcon(icon);
	item.addPropertyChangeListener(new PropertyChangeListener () {
		public void propertyChange (PropertyChangeEvent e) {
		    if ("text".equals(e.getPropertyName())) {
			XRefSourceListItem xi = (XRefSourceListItem)e.getSource();
			XRef xf = xi.getXRef();
			xf.setName((String)e.getNewValue());
			
			try {
			    XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
			    xreg.update(xf);
			    logger.info("Updating "+xf);
			}
			catch (RegistryException ex) {
			    ErrorInfo err = new ErrorInfo 
				("ERROR",
				 "Can't update Collection/Filter: "+e.getOldValue(),
				 "Please report this error!", 
				 null, ex, Level.SEVERE, null);
			    JXErrorPane.showDialog(null,err);
			}
		    }
		}
	    });

	return item;
    }

    /**
     * Works on the Collections category of the current model, so it must only run after
     * configureSourceList has registered that category.
     */
    List<XRefSourceListItem> updateCollection (XRef xref) throws Exception {
	return updateNode 
	    (sourceList.getModel(), 
	     (ContentSourceListCategory)categories.get(COLLECTIONS), xref);
    }


    /**
     * Fills the Filters category from stored filters, seeding two stereocentre filters the first
     * time the registry holds none.
     */
    void configureFilters (SourceList srcList, 
			   ContentSourceListCategory content) throws Exception {
	XRefRegistry xreg = content.getContentManager()
	    .getRegistry(XRefRegistry.class);
	XRef[] filters = xreg.getXRefs(XRef.Type.Filter);
	
	Object[][] builtins = new Object[][] {
	    { "Stereo (defined)", 
	      "Filter to flag compounds with stereocenters defined",
	      new CompoundFilterStereoCenter (CompoundFilterStereoCenter.DEFINED) },

	    { "Stereo (undefined)", 
	      "Filter to flag compounds that contain unspecified stereocenters",
	      new CompoundFilterStereoCenter (CompoundFilterStereoCenter.UNDEFINED) }
	};

	// Only an empty filter registry gets the two built-ins created, described, saved and locked
	// against deletion and editing.
	if (filters.length == 0) {
		for (Object[] b : builtins) {
		    XRef f = xreg.createXRef
			((String)b[0], Compound.class, 
			 XRef.Type.Filter, (XRef.Evaluator)b[2]);
		    f.set("Description", new String[]{(String)b[1]});
		    xreg.update(f);
		    
		    XRefSourceListItem item = 
			updateFilter (srcList.getModel(), content, f);
		    item.setDeletionAllowed(false);
		    item.setEditable(false);
		}
	}
	else {
	    for (XRef x : filters) {
		XRefSourceListItem item = 
		    updateFilter (srcList.getModel(), content, x);
		// Stored filters whose display text equals a built-in name are locked the same way, so a
		// saved "Stereo (defined)" stays undeletable and uneditable on later starts.
		for (Object[] b: builtins) { // builtins are protected
		    if (item.getText().equals(b[0])) {
			item.setDeletionAllowed(false);
			item.setEditable(false);
		    }
		}
	    }
	}    
    }

    void updateFilter (XRef xref) throws Exception {
	updateFilter (sourceList.getModel(), 
		      (ContentSourceListCategory)categories.get(FILTERS), xref);
    }

    /**
     * Always appends a new item at the end of the category. The item shows the content for the
     * entity class held in the XRef's XRefEntity property, with a plus funnel for Inclusion and a
     * minus funnel otherwise.
     */
    XRefSourceListItem updateFilter (SourceListModel model, 
				     ContentSourceListCategory filters, XRef xref)
	throws Exception {
	ContentManager contentManager = new ContentManager 
	    (filters.getContentManager().getDataSourceLocator());
	Class<? extends Entity> cls = (Class<? extends Entity>)xref.get("XRefEntity");
	Icon icon = xref.getOperation()==XRef.Operation.Inclusion 
	    ? getImageIcon("Icon.funnel_plus") 
	    : getImageIcon("Icon.funnel_minus");

	XRefSourceListItem item = createXRefSourceListItem 
	    (icon, xref, contentManager.getContent(cls));
	item.setContentManager(contentManager);
	model.addItemToCategory(item, filters);

	return item;
    }


    /**
     * Adds five plain items for set operations, with no XRef or content behind them.
     */
    void configureVenn (SourceList srcList, SourceListCategory parent,
			ContentManager contentManager) throws Exception {
	SourceListItem item = new SourceListItem 
	    ("AND", IconFactory.getInstance().getIcon("Icon.set_and"));
	srcList.getModel().addItemToCategory(item, parent);

	item = new SourceListItem 
	    ("OR", IconFactory.getInstance().getIcon("Icon.set_or"));
	srcList.getModel().addItemToCategory(item, parent);

	item = new SourceListItem 
	    ("XOR", IconFactory.getInstance().getIcon("Icon.set_xor"));
	srcList.getModel().addItemToCategory(item, parent);

	item = new SourceListItem 
	    ("Left Exclude", 
	     IconFactory.getInstance().getIcon("Icon.set_andnot"));
	srcList.getModel().addItemToCategory(item, parent);

	item = new SourceListItem 
	    ("Right Exclude", 
	     IconFactory.getInstance().getIcon("Icon.set_notand"));
	srcList.getModel().addItemToCategory(item, parent);
    }

    /**
     * Categories are collapsible unless created through the three-argument form with false, as
     * Contents is.
     */
    ContentSourceListCategory newCategory (SourceListModel model, String name) {
	return newCategory (model, name, true);
    }

    ContentSourceListCategory newCategory (SourceListModel model, 
					   String name, boolean collapsable) {
	ContentSourceListCategory cat = new ContentSourceListCategory (name);
	cat.setCollapsable(collapsable);
	// Registering by name before adding to the model lets later lookups through categories find
	// the category this model holds.
	categories.put(name, cat);
	model.addCategory(cat);
	return cat;
    }


    /**
     * Creates sourceList first because the control bar, context menu and tooltip provider attach
     * to it. The right side is homePane, whose cards are the welcome, task and entity panes plus a
     * "view" card holding infoSplit. infoSplit puts viewPane left of the info pane and gives it
     * 80% of any extra width.
     */
    protected Component createMainPane () {
	sourceList = new SourceList ();
	sourceList.useIAppStyleScrollBars();
	sourceList.addSourceListSelectionListener(this);
	sourceList.addSourceListClickListener(this);
	

	SourceListControlBar controlBar = createSourceListControlBar ();
	sourceList.installSourceListControlBar(controlBar);


	sourceList.setSourceListContextMenuProvider(new CollectionsContextMenu ());
 	sourceList.setToolTipProvider(new ItemToolTipProvider ());

	JPanel contentPane = new JPanel (new BorderLayout ());
	contentPane.setBorder(BorderFactory.createEmptyBorder());
	homePane = createHomePane ();

	viewPane = new JPanel (new CardLayout ());

 	JComponent infoPane = createInfoPane ();

	infoSplit = MacWidgetFactory.createSplitPane
	    (viewPane, infoPane);
	infoSplit.setContinuousLayout(true);
	infoSplit.setResizeWeight(0.8);

	homePane.add(infoSplit, "view");
	contentPane.add(homePane);
	BottomBar bottombar = createBottomBar ();
	contentPane.add(bottombar.getComponent(), BorderLayout.SOUTH);

	JSplitPane split = MacWidgetFactory.createSplitPaneForSourceList
	    (sourceList, contentPane);
	// The source list starts 200 pixels wide, and the control bar's widget can drag this divider.
	split.setDividerLocation(200);
	controlBar.installDraggableWidgetOnSplitPane(split);

	return split;
    }

    /**
     * The combo box entries double as CardLayout keys, so choosing an entry shows the card added
     * under that string; Collections is shown first.
     */
    protected JComponent createInfoPane () {
	JPanel pane = new JPanel (new BorderLayout ());
	pane.setBorder(BorderFactory.createEmptyBorder());
	// A zero minimum size lets infoSplit's divider reach the edge, which the bottom-bar toggle
	// uses to hide this pane.
	pane.setMinimumSize(new Dimension (0, 0));

	ITunesNavigationHeader hudPanel = new ITunesNavigationHeader ();
	hudPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
	hudPanel.setLayout(new BorderLayout ());
	hudPanel.setPreferredSize(new Dimension (-1, 30));

	final JPanel hudContent = new JPanel (new CardLayout ());
	final JComboBox hudCombo = new JComboBox 
	    (new String[]{COLLECTIONS, "Context"});
	hudCombo.addActionListener(new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    String item = (String)((JComboBox)e.getSource())
			.getSelectedItem();
		    ((CardLayout)hudContent.getLayout()).show(hudContent, item);
		}
	    });

	hudCombo.setUI(new HudComboBoxUI ());
	hudPanel.add(hudCombo);

	final TagPane tpane = new TagPane ();
	hudContent.add(tpane, COLLECTIONS);
	final ContextPane cpane = new ContextPane ();
	hudContent.add(cpane, "Context");
	((CardLayout)hudContent.getLayout()).show(hudContent, COLLECTIONS);
	pane.putClientProperty(CLIENT_PROP_COLLECTION, tpane);
	pane.putClientProperty(CLIENT_PROP_CONTEXTPANE, cpane);
	
	pane.add(hudPanel, BorderLayout.NORTH);
	pane.add(hudContent);
	pane.setPreferredSize(new Dimension (200, -1));
	
	return pane;
    }

    /**
     * The "view" card is not added here; createMainPane adds infoSplit under that key after this
     * returns.
     */
    protected JComponent createHomePane () {
	CardLayout card = new CardLayout ();
	JPanel vpane = new JPanel (card);
	vpane.setMinimumSize(new Dimension (0, 0));

	vpane.add(new WelcomePane (), "home");
	vpane.add((taskPane = new TaskPane ()), "task");
	vpane.add((entityPane = new EntityPane ()), "entity");

	card.show(vpane, "home");
	return vpane;
    }

    SourceListControlBar createSourceListControlBar () {
	SourceListControlBar controlBar = new SourceListControlBar ();

	return controlBar;
    }

    /**
     * The selected item must be an XRef item; sourceListItemSelected enables the Compound entry
     * only for static collections.
     */
    void doAdd () {
	if (addDialog == null) {
	    addDialog = new SiphonAddCompoundDialog (getMainFrame ());
	    UIUtil.centerComponent(getMainFrame(), addDialog);
	}
	addDialog.setXRef((XRefSourceListItem)sourceList.getSelectedItem());
	addDialog.setVisible(true);
    }

    void doFolder () {
    }

    void doFilter () {
	if (filterDialog == null) {
	    filterDialog = new SiphonNewFilterDialog (getMainFrame ());
	    UIUtil.centerComponent(getMainFrame(), filterDialog);
	}
	filterDialog.setContent(getCurrentContent());
	filterDialog.setVisible(true);
    }

    /**
     * The name is cleared each time so a reused dialog does not offer the previous collection's
     * name.
     */
    void doCreateNew () {
	if (newDialog == null) {
	    newDialog = new SiphonNewDatasetDialog (getMainFrame ());
	    newDialog.setSize(500, 400);
	    UIUtil.centerComponent(getMainFrame(), newDialog);
	}
	newDialog.setName(null);
	newDialog.setContent(getCurrentContent());
	newDialog.setVisible(true);	
    }

    void doCreateNewDynCollection () {
	if (dynColDialog == null) {
	    dynColDialog = new SiphonNewDynamicCollectionDialog (getMainFrame ());
	    dynColDialog.setSize(500, 400);
	    UIUtil.centerComponent(getMainFrame(), dynColDialog);
	}
	dynColDialog.setName(null);
	dynColDialog.setContent(getCurrentContent());
	dynColDialog.setVisible(true);
    }
    
    /**
     * Only content items can be reloaded; any other selection is ignored.
     */
    void doReload () {
	SourceListItem item = sourceList.getSelectedItem();
	if (!(item instanceof ContentSourceListItem))
	    return;
	((ContentSourceListItem)item).reload();
    }
    
    void doCopy () {
	SourceListItem item = sourceList.getSelectedItem();
	if (!(item instanceof XRefSourceListItem))
	    return;
    
	doCopy ((XRefSourceListItem)item);
    }

    /**
     * Copies in the background under the name "Copy of" plus the item text. A filter copy keeps
     * its evaluators and operation and is appended to Filters. Other types are placed through
     * updateCollection. The description is saved wrapped in a one-element array, and the registry
     * is then asked to copy from the original XRef to the copy's id.
     */
    void doCopy (final XRefSourceListItem xitem) {
	final XRef xref = xitem.getXRef();
	final Content content = xitem.getContent();
	AbstractTask task = appctx.addTask
	    (new AbstractTask ("Copying \""+xref.getName()+"\"..") {
		    protected void doWork () throws Exception {
			XRefRegistry xreg = 
			    content.getRegistry(XRefRegistry.class);
			
			XRef copy = null;
			if (xref.getType() == XRef.Type.Filter) {
			    String name = "Copy of "+xitem.getText();
			    copy = xreg.createXRef
				(name, Compound.class, xref.getType(),
				 xref.get("XRefEval", new XRef.Evaluator[0]));
			    copy.set("Description", new Object[]{xref.get("Description")});
			    copy.setOperation(xref.getOperation());
			    xreg.update(copy);
			    
			    updateFilter (copy);
			}
			else {
			    String name = "Copy of "+xitem.getText();
			    copy = xreg.createXRef(name, xref.getType());
			    copy.set("Description", new Object[]{xref.get("Description")});
			    xreg.update(copy);
			
			    updateCollection (copy);
			}
		    
			EntityRegistry reg = content.getRegistry();
			reg.copy(xref, copy.getId());
		    }
		});
	task.start();
    }    

    /**
     * Chooses the editor by XRef type: filters, dynamic collections and all other types each have
     * their own lazily built dialog. A non-XRef selection gets an error message instead.
     */
    void doEdit () {
	SourceListItem item = sourceList.getSelectedItem();
	if (!(item instanceof XRefSourceListItem)) {
	    JOptionPane.showMessageDialog
		(getMainFrame(), "Editing is currently not supported!", 
		 "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}

	final XRefSourceListItem xi = (XRefSourceListItem)item;
	switch (xi.getXRef().getType()) {
	case Filter:
	    if (filterDialog == null) {
		filterDialog = new SiphonNewFilterDialog (getMainFrame ());
		UIUtil.centerComponent(getMainFrame(), filterDialog);
	    }

	    // set the source once the dialog is showing
	    Timer timer = new Timer (500, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			filterDialog.setSource(xi);
		    }
		});
	    timer.setRepeats(false);
	    timer.start();

	    filterDialog.setVisible(true);

	    break;

	case DynamicCollection:
	    if (dynColDialog == null) {
		dynColDialog = new SiphonNewDynamicCollectionDialog 
		    (getMainFrame ());
		dynColDialog.setSize(500, 400);
		UIUtil.centerComponent (getMainFrame(), dynColDialog);
	    }
	    // The dynamic-collection dialog receives its source before it is shown, unlike the filter
	    // dialog above.
	    dynColDialog.setSource(xi);
	    dynColDialog.setVisible(true);
	    break;

	default:
	    if (editDialog == null) {
		editDialog = new EditDialog (getMainFrame ());
		editDialog.setSize(500, 400);
		UIUtil.centerComponent(getMainFrame(), editDialog);
	    }
	    editDialog.setSource(xi);
	    editDialog.setVisible(true);
	    break;
	}
    }

    /**
     * Tasks can be removed only once done or cancelled; XRef items are deleted only after a Yes
     * answer; other selections and an empty selection do nothing.
     */
    void doDelete () {
	SourceListItem item = sourceList.getSelectedItem();
	if (item == null)
	    return;

	if (item instanceof AbstractTask) {
	    AbstractTask task = (AbstractTask)item;
	    if (task.isDone() || task.isCanceled()) {
		appctx.removeTask(task);
	    }
	    else {
		JOptionPane.showMessageDialog
		    (getMainFrame(), "Can't remove a running task!",
		     "Warning", JOptionPane.WARNING_MESSAGE);
	    }
	}
	else if (item instanceof XRefSourceListItem) {
	    XRefSourceListItem xi = (XRefSourceListItem)item;
	    XRef xref = xi.getXRef();
	    String name = xref.getType() == XRef.Type.Filter
		? "filter" : "collection";
	    int ans = JOptionPane.showConfirmDialog
		(getMainFrame(), "Really delete "+name+" \""
		 +item.getText()+"\"?",
		 "Confirmation", JOptionPane.YES_NO_OPTION);
	    if (ans == JOptionPane.YES_OPTION) {
		doDelete (xi.getContent(), xref);
	    }
	}
    }

    /**
     * Removes the XRef from the registry in the background, then searches the top-level items of
     * Filters or Collections for an equal XRef. Removing the item and going home are posted to the
     * event dispatch thread. An XRef found only inside a folder leaves the registry, but its item
     * stays in the list.
     */
    void doDelete (final Content content, final XRef xref) {
	AbstractTask task = appctx.addTask
	    (new AbstractTask ("Deleting \""+xref.getName()+"\"..") {
		    protected void doWork () throws Exception {
			XRefRegistry xreg = 
			    content.getRegistry(XRefRegistry.class);
			xreg.remove(xref);
			
			final SourceListCategory cat;
			if (xref.getType() == XRef.Type.Filter) {
			    cat = categories.get(FILTERS);
			}
			else {
			    cat = categories.get(COLLECTIONS);
			}
			
			SourceListItem remove = null;
			for (SourceListItem item : cat.getItems()) {
			    XRefSourceListItem xitem = (XRefSourceListItem)item;
			    if (xitem.getXRef().equals(xref)) {
				remove = item;
				break;
			    }
			}
			
			if (remove != null) {
			    final SourceListItem item = remove;
			    // remove it
			    SwingUtilities.invokeLater(new Runnable () {
				    public void run () {
					sourceList.getModel()
					    .removeItemFromCategory(item, cat);
					goHome ();
				    }
				});
			}
		    }
		});
	task.setRemoveOnSuccess(true);
	task.start();
    }

    /**
     * Requires a selected content that supports export. The chooser's filters are replaced by the
     * content's, with the first one becoming the default. The content's export component is used
     * as the chooser's accessory.
     */
    void doExport () {
	Content content = getCurrentContent ();
	if (content == null) {
	    JOptionPane.showMessageDialog
		(getMainFrame(), "No content selected!", "Info", 
		 JOptionPane.PLAIN_MESSAGE);
	    return;
	}
    
	if (!content.isExportSupported()) {
	    JOptionPane.showMessageDialog
		(getMainFrame(), "Sorry, data export is currently not\n"
		 +"supported by this content/view!", "Error", 
		 JOptionPane.ERROR_MESSAGE);
	    return;
	}
    
	JFileChooser fileChooser = appctx.getFileChooser();
	fileChooser.setDialogTitle("Export "+content.getName());
	fileChooser.resetChoosableFileFilters();
	fileChooser.setAccessory(content.getExportComponent());
	fileChooser.setFileFilter(null);
    
	for (FileFilter f : content.getExportFileFilters()) {
	    if (fileChooser.getFileFilter() == null) {
		fileChooser.setFileFilter(f);
	    }
	    fileChooser.addChoosableFileFilter(f);
	}
    
	// show the save dialog
	while (true) {
	    int opt = fileChooser.showSaveDialog(getMainFrame());
	    if (JFileChooser.APPROVE_OPTION == opt) {
		final File file = fileChooser.getSelectedFile();
		if (file.exists()) {
		    int ans = JOptionPane.showConfirmDialog
			(getMainFrame(), 
			 "File \""+file.getName()+"\" exists; overwrite?", 
			 "WARNING", JOptionPane.YES_NO_OPTION, 
			 JOptionPane.WARNING_MESSAGE);
		    if (ans != JOptionPane.YES_OPTION) { // no
			continue;
		    }
		}
	    
		// proceed with exporting
		AbstractTask task = appctx.addTask
		    (new AbstractTask ("Exporting to \""+file.getName()+"\"...") {
			    // The chooser's filter at the time the task runs is passed to exportData, and the
			    // stream is closed even if the export throws.
			    protected void doWork () throws Exception {
				OutputStream os = new FileOutputStream (file);
				try {
				    content.exportData(fileChooser.getFileFilter(), os);
				}
				finally {
				    os.close();
				}
			    }
			});
		task.start();
	    }
	
	    break;
	}
    }
    
    /**
     * For an XRef item, the target content is looked up by name in the Contents category's
     * manager, and the dialog is pre-filled with the XRef's name. For a plain content item the
     * name stays null. No selection, or a content that cannot import, shows a message and stops.
     */
    void doImport () {
	SourceListItem item = sourceList.getSelectedItem();
	String name = null;
	Content content = null;
	if (item instanceof XRefSourceListItem) {
	    XRefSourceListItem xi = (XRefSourceListItem)item;
	    name = xi.getXRef().getName();
	    ContentSourceListCategory contents = 
		(ContentSourceListCategory)categories.get(CONTENTS);
	    content = contents.getContentManager()
		.getContent(xi.getContent().getName());
	}
	else if (item instanceof ContentSourceListItem) {
	    content = ((ContentSourceListItem)item).getContent();
	}

	if (content == null) {
	    JOptionPane.showMessageDialog
		(getMainFrame(), "No content selected!", "Info", 
		 JOptionPane.PLAIN_MESSAGE);
	    return;
	}
    
	if (!content.isImportSupported()) {
	    JOptionPane.showMessageDialog
		(getMainFrame(), "Sorry, data import is currently not\n"
		 +"supported by this content!", "Error", 
		 JOptionPane.ERROR_MESSAGE);
	    return;
	}

	if (importDialog == null) {
	    importDialog = new SiphonImportDialog (getMainFrame ());
	    importDialog.setSize(500,400);
	    UIUtil.centerComponent(getMainFrame(), importDialog);
	}
    
	importDialog.setName(name);
	importDialog.setContent(content);
	importDialog.setVisible(true);
    }

    /**
     * Does nothing without a current content; otherwise stores the view on the content and redraws
     * on a later event-dispatch pass.
     */
    protected void setView (Content.View view) {
	final Content content = getCurrentContent ();
	if (content != null) {
	    content.setView(view);
	    if (view == Content.View.Record) {
		
	    }
	
	    SwingUtilities.invokeLater(new Runnable () {
		    public void run () {
			showContent ();
		    }
		});
	}
    }

    /**
     * Finds the collection pane through the client property set in createInfoPane and points it at
     * the given content.
     */
    protected void setPaneContent(Content content) {
	JComponent infoPane = (JComponent)infoSplit.getRightComponent();
	TagPane tpane = (TagPane)infoPane
	    .getClientProperty(CLIENT_PROP_COLLECTION);
	tpane.setContent(content);
    }

    /**
     * With no selection, it disables the content buttons and stops; a content with no component
     * view changes nothing. Otherwise the slider is bound to the view's range model when one
     * exists. The "view" card is shown, and the component is added to viewPane under the view's
     * name and brought to the front.
     */
    protected void showContent () {
	Content content = getCurrentContent ();
	if (content == null) {
	    slider.setEnabled(false);
	    importBtn.setEnabled(false);
	    exportBtn.setEnabled(false);
	    reloadBtn.setEnabled(false);
	    newDatasetBtn.setEnabled(false);
	    addBtn.setEnabled(false);
	    molBtn.setEnabled(false);
	    return;
	}

	ComponentView cv = content.getComponentView();
	if (cv == null) {
	    return;
	}
    
	BoundedRangeModel model = cv.getBoundedRangeModel();
	if (model != null) {
	    slider.setEnabled(true);
	    slider.setModel(model);
	}
	else {
	    slider.setEnabled(false);
	}
    
	((CardLayout)homePane.getLayout()).show(homePane, "view");
	Content.View view = content.getView();
	viewPane.add(cv.getComponent(), view.toString());
	((CardLayout)viewPane.getLayout()).show(viewPane, view.toString());
	cv.getComponent().invalidate();
    }

    /**
     * Returns null before createMainPane has built the list, and whenever the selection is not a
     * content item, e.g. a task.
     */
    protected Content getCurrentContent () {
	if (sourceList != null) {
	    SourceListItem item = sourceList.getSelectedItem();
	    return item instanceof ContentSourceListItem
		? ((ContentSourceListItem)item).getContent() : null;
	}
	return null;
    }

    /**
     * Built once against dsManager and centred on the main frame, then reused.
     */
    protected DataSourceDialog getDataSourceDialog () {
	if (dsDialog == null) {
	    dsDialog = new DataSourceDialog (getMainFrame(), dsManager);
	    UIUtil.centerComponent(getMainFrame(), dsDialog);
	}
	return dsDialog;
    }
    
    /**
     * Holds the status label, a zoom slider and a toggle for the info pane; the window can also be
     * dragged by this bar.
     */
    protected BottomBar createBottomBar () {
	BottomBar bottombar = new BottomBar (BottomBarSize.SMALL);
	// make sure you add the ability to drag the window by this bottom bar.
	bottombar.installWindowDraggerOnWindow(getMainFrame());

	bottombar.addComponentToCenter
	    (MacWidgetFactory.makeEmphasizedLabel
	     (statusLabel = new JLabel ()));

	// The slider is narrowed to 150 pixels and stays disabled until showContent binds it to a
	// range model.
	slider = new JSlider ();
	Dimension dim = slider.getPreferredSize();
	dim.width = 150;
	slider.setPreferredSize(dim);
	slider.setUI(new SliderUI (slider));
	slider.setEnabled(false);

	JPanel sp = new JPanel (new BorderLayout (5, 0));
	sp.setBorder(BorderFactory.createEmptyBorder(0,5,0,10));
	sp.setOpaque(false);
	sp.add(new JLabel (MacIcons.MINUS), BorderLayout.WEST);
	sp.add(new JLabel (MacIcons.PLUS), BorderLayout.EAST);
	sp.add(slider);
    
	JPanel bp = new JPanel (new BorderLayout (10, 0));
	bp.setOpaque(false);
	final Icon leftIcon = getImageIcon("Icon.smallLeftTriangle");
	final Icon rightIcon = getImageIcon("Icon.smallRightTriangle");
	// The toggle starts with the right arrow, and each click swaps the icon. Switching to the left
	// arrow moves the divider to its maximum, hiding the info pane; switching back restores the
	// last divider location.
	JComponent btn = MacButtonFactory.createGradientButton
	    (rightIcon, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			JButton btn = (JButton)e.getSource();
			Icon icon = btn.getIcon() == leftIcon 
			    ? rightIcon : leftIcon;
			btn.setIcon(icon);
			btn.setPressedIcon(icon);

			infoSplit.setDividerLocation
			    (icon == rightIcon 
			     ? infoSplit.getLastDividerLocation()
			     : infoSplit.getMaximumDividerLocation());
		    }
		}
		);
	btn.setToolTipText("Show/hide info pane");
	btn.setBorder(BorderFactory.createEmptyBorder());
	bp.add(sp);
	bp.add(btn, BorderLayout.EAST);
	bottombar.addComponentToRight(bp);

	return bottombar;
    }


    /**
     * A null item (cleared selection) resets the UI through goHome but leaves the centre card as
     * it is.
     */
    public void sourceListItemSelected(SourceListItem item) {
	if (item == null) {
	    goHome (false);
	    return;
	}

	item.getParent();
	getMainFrame().setTitle(appTitle+" \u2014 "+item.getText());

	// Buttons tied to a particular kind of item are disabled first and re-enabled only by the
	// branch that matches the selection.
	folderBtn.setEnabled(false);
	deleteBtn.setEnabled(false);
	addBtn.setEnabled(false);
	editBtn.setEnabled(false);
	molBtn.setEnabled(false);

	// The compound and molecule actions apply only to static collections; delete follows the
	// item's deletion flag, so built-in filters and favourites keep it disabled.
	if (item instanceof XRefSourceListItem) {
	    XRef xref = ((XRefSourceListItem)item).getXRef();
	    if (xref.getType() == XRef.Type.Collection) {
		addBtn.setEnabled(true);
		molBtn.setEnabled(true);

		Content content = ((XRefSourceListItem)item).getContent();
		addBtn.setToolTipText
		    ("Add a new record for "+content.getName());
	    }
	
	    deleteBtn.setEnabled(((XRefSourceListItem)item).isDeletionAllowed());
	    editBtn.setEnabled(true);
	    folderBtn.setEnabled(true);
	}
	else if (item instanceof AbstractTask) {
	    taskPane.setTask((AbstractTask)item);
	    ((CardLayout)homePane.getLayout()).show(homePane, "task");

	    viewControl.setEnabled(false);
	    deleteBtn.setEnabled(true);
	}


	// Everything below needs a content item; any other selection clears the status and disables
	// reload here.
	if (!(item instanceof ContentSourceListItem)) {
	    statusLabel.setText(null);
	    reloadBtn.setEnabled(false);
	    return;
	}

	reloadBtn.setEnabled(true);
	final ContentSourceListItem citem = (ContentSourceListItem)item;

	// An unloaded item is loaded once 500 ms later; this is how items marked unloaded by
	// setCategoryLoadStatus refresh on their next selection.
	if (!citem.isLoaded()) {
	    Timer timer = new Timer (500, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			citem.load();
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}

	// A non-zero item counter is reset to 0 after 5 seconds, whether or not the item is still
	// selected.
	if (item.getCounterValue() > 0) {
	    Timer timer = new Timer (5000, new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			item.setCounterValue(0); // clear
		    }
		});
	    timer.setRepeats(false);
	    timer.start();
	}

	// The title gets the total size with locale grouping, e.g. 12345 becomes "(12,345 total)" in
	// an English locale.
	NumberFormat nf = NumberFormat.getIntegerInstance();
	nf.setGroupingUsed(true);
	Content content = citem.getContent();

	importBtn.setEnabled(content.isImportSupported());
	exportBtn.setEnabled(content.isExportSupported());
	newDatasetBtn.setEnabled(true);
	filterBtn.setEnabled(true);
	dynColBtn.setEnabled(true);

	String title = getMainFrame().getTitle();
	title +=" ("+nf.format(content.getTotalSize())+" total)";
	getMainFrame().setTitle(title);
	searchControl.setHintText("Search "+content.getName());

	TripodAppContext.getInstance().setContent(content);
	setPaneContent (content);
    
	viewControl.setEnabled(true);
	viewControl.setEnabled(content.getSupportedViews());
	viewControl.setView(content.getView());
	searchControl.setQuery(content.getQuery());

	// update last viewed
	final Content content2 = content;
	// The last-viewed time is stored 3 seconds later only if the same content is still selected,
	// so quickly passing over an item does not count as viewing it.
	Timer timer = new Timer (3000, new ActionListener () {
		public void actionPerformed (ActionEvent e) {
		    if (getCurrentContent () == content2)
			content2.setLastViewed((new Date ()).getTime());
		}
	    });
	timer.setRepeats(false);
	timer.start();

	SwingUtilities.invokeLater(new Runnable () {
		public void run () {
		    updateStatusLabel (content2);
		}
	    });
    
	showContent ();
    }

    public void sourceListItemClicked
	(SourceListItem item, SourceListClickListener.Button mouseButton, 
	 int clickCount) {
    }

    public void sourceListWillExpand (SourceListCategory category) {
	logger.info(category + " will expand");
    }

    public void sourceListWillExpand (SourceListItem item) {
	System.err.println(item+" will expand");
    }
    
    public void sourceListWillCollapse (SourceListCategory category) {
    }
    
    public void sourceListWillCollapse (SourceListItem item) {
    }

    /**
     * Shows the size and lower-cased content name, dropping a trailing s for exactly one item: 1
     * and "Compounds" give "1 compound", while 2 gives "2 compounds". A non-empty status is
     * appended after a comma.
     */
    void updateStatusLabel (Content content) {
	int size = content.getSize();

	NumberFormat nf = NumberFormat.getIntegerInstance();
	nf.setGroupingUsed(true);
    
	String name = content.getName().toLowerCase();
	if (size == 1 && name.charAt(name.length() - 1) == 's')
	    name = name.substring(0, name.length() - 1);
    
	StringBuilder mesg = 
	    new StringBuilder (nf.format(size)+" "+name);
	String status = content.getStatus();
	if (status.length() > 0) {
	    mesg.append(", "+status);
	}
    
	statusLabel.setText(mesg.toString());
    }

    /**
     * Strings shorter than max come back unchanged. Others, including ones exactly max long, are
     * cut to max-3 characters plus an ellipsis, so the result is max long: ("abcdefghij", 8) gives
     * "abcde...". That branch needs max of at least 3.
     */
    static String format (String s, int max) {
	if (s.length() < max) return s;
    
	StringBuilder sb = new StringBuilder (s.substring(0, max-3));
	sb.append("...");
    
	return sb.toString();
    }

    public void sourceListCategoryClicked
	(SourceListCategory category, SourceListClickListener.Button mouseButton, 
	 int clickCount) {
    }

    /**
     * Receives the application's own property changes registered in the constructor and only
     * prints each one to standard output.
     */
    public void propertyChange (PropertyChangeEvent e) {
	Object source = e.getSource();
	e.getNewValue();
	System.out.println(source.getClass()+": prop="+e.getPropertyName()
			   +" old="+e.getOldValue()
			   +" new="+e.getNewValue());
    }


    /**
     * Both overloads delegate to the shared IconFactory instance; the sized form is used for the
     * tray and compound icons.
     */
    protected ImageIcon getImageIcon (String name) {
	return IconFactory.getInstance().getImageIcon(name);
    }
    
    protected ImageIcon getImageIcon (String name, int size) {
	return IconFactory.getInstance().getImageIcon(name, size);
    }
}
