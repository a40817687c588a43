/*
 * Main desktop window of the application: a unified toolbar, a source list with Contents, Filters,
 * Collections and Tasks categories, a card pane that shows a welcome page, a task, an entity or
 * the selected content's view beside an info pane, and a bottom bar with a status label and a
 * slider. The application framework calls initialize and then ready; ready builds the frame and
 * defers setupSourceList, which asks the data source manager for a locator and fills the
 * categories through configureSourceList and updateNode. Selecting an item runs
 * sourceListItemSelected, which enables the matching toolbar actions, loads the content on first
 * use and shows its component view. Create, import, copy, delete and export actions run as
 * AbstractTask objects registered with the app context and then add or remove source list nodes.
 * The categories map, filled by newCategory and read by name in later actions, is the state these
 * paths share.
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
import com.explodingpixels.macwidgets.SourceListWillExpandListener;
import com.explodingpixels.macwidgets.UnifiedToolBar;
import com.explodingpixels.macwidgets.plaf.HudComboBoxUI;
import com.explodingpixels.widgets.WindowUtils;
import com.jidesoft.swing.JidePopupMenu;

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
import org.jdesktop.application.Application;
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
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.client.DataSourceLocator;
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
 * Acts as its own listener for several sources: the constructor registers it for property changes,
 * createMainPane for source list selection and clicks, setupSourceList for will-expand callbacks,
 * createToolBar for searches typed in the search field, and ready subscribes it on the EventBus
 * for ContentChangeEvent and SearchEvent.
 */
public class MLBD extends SingleFrameApplication implements
                                                        SourceListClickListener,
                                                        SourceListSelectionListener,
                                                        SourceListWillExpandListener,                                               
                                                        PropertyChangeListener,                                               
                                                        SearchListener,
                                                        EventSubscriber
{
    static private final Logger logger = 
        Logger.getLogger(MLBD.class.getName());

    static final String PREF_DATASOURCE = "data-source";
    
    /**
     * The category names are both the headers shown in the source list and the keys of the
     * categories map. Only CONTENTS, FILTERS, COLLECTIONS and TASKS are registered by
     * configureSourceList, so setCategoryLoadStatus and the other lookups rely on one of those
     * four.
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
     * Client property keys; createInfoPane stores the tag pane and context pane on the info pane
     * under the first two, and setPaneContent reads the tag pane back through
     * CLIENT_PROP_COLLECTION instead of keeping it in a field.
     */
    static final String CLIENT_PROP_COLLECTION = "tag-pane";
    static final String CLIENT_PROP_CONTEXTPANE = "context-pane";
    static final String CLIENT_PROP_INFOSPLIT = "info-split";
    static final String CLIENT_PROP_CURATORPANE = "curator-pane";

    /**
     * Assigned in initApp and used afterwards to register tasks, fetch the shared file chooser,
     * read the application name and hand over the selected content.
     */
    private TripodAppContext appctx;
    /**
     * Frame title captured in ready, with the version suffix if one is set; goHome restores it and
     * sourceListItemSelected builds each per-selection title from it, so selection titles never
     * pile up on one another.
     */
    private String appTitle;

    /**
     * Dialogs are built lazily on first use and then reused, so every caller that shows one must
     * reset the state it depends on (content, name, source) before making it visible.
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
     * These widgets are created by createToolBar, createMainPane and createBottomBar; goHome and
     * showContent dereference them, so neither may run before ready has built the frame.
     */
    private JLabel statusLabel;
    private JComponent viewPane, homePane;
    private ViewControl viewControl;
    private JSlider slider;
    private JSplitPane infoSplit;
    private SearchTextField searchControl;

    /**
     * Cards of the home pane created in createHomePane; sourceListItemSelected hands a selected
     * task to taskPane before switching to the "task" card.
     */
    private TaskPane taskPane;
    private EntityPane entityPane;
    
    /**
     * Fields of type AbstractButton hold both toolbar buttons and the four creation entries of the
     * "+" popup (addBtn, filterBtn, newDatasetBtn, dynColBtn are JMenuItems), so goHome and
     * sourceListItemSelected can enable or disable them the same way. All start disabled and only
     * a selection turns them on.
     */
    private AbstractButton homeBtn;
    private AbstractButton importBtn;
    private AbstractButton exportBtn;
    private AbstractButton reloadBtn;
    private AbstractButton newDatasetBtn;
    private AbstractButton deleteBtn;
    private AbstractButton editBtn;
    private AbstractButton addBtn; // add compound to a collection
    private AbstractButton filterBtn;
    private AbstractButton dynColBtn;
    /**
     * Created in createMainPane and given a fresh SourceListModel each time configureSourceList
     * runs.
     */
    private SourceList sourceList;

    /**
     * Category name to category, written by newCategory; rebuilding the source list puts new
     * category objects under the same names, so lookups always reach the categories of the current
     * model.
     */
    private Map<String, SourceListCategory> categories = 
        new HashMap<String, SourceListCategory>();

    /**
     * The manager owns the server side and decides whether shutdown is needed; dsLocator is the
     * locator the source list was last built from.
     */
    private DataSourceManager dsman;
    private DataSourceLocator dsLocator;

    /*
     * Shutdown in a background thread (in case it takes too long) and 
     * disallow user interaction with a modal dialog.
     */
    static class ShutdownApp extends SwingWorker<Throwable, String> {
        /**
         * Manager to shut down and the modal progress window shown while it runs; diag is only
         * assigned once the event-thread runnable from the constructor has run.
         */
        DataSourceManager dsman;
        JDialog diag;
        JLabel label;
        
        /**
         * The dialog is built inside invokeLater, so it is constructed on the event thread
         * whatever thread creates the worker. Being modal, ownerless, undecorated and kept on top
         * where supported, it blocks input to the rest of the application until done hides it.
         */
        ShutdownApp (DataSourceManager dsman) {
            this.dsman = dsman;
            
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        diag = new JDialog ((Frame)null, true);
                        diag.setUndecorated(true);
                        if (diag.isAlwaysOnTopSupported()) {
                            diag.setAlwaysOnTop(true); 
                        }
                        
                        JPanel pane = new JPanel (new MigLayout
                                                  ("", "[grow,fill]"));
                        JLabel icon = new JLabel
                            (IconFactory.getInstance().getIcon
                             ("Icon.dragon", 32));
                        pane.add(icon, "growy");
                        
                        JTextArea area = new JTextArea (2, 20);
                        area.setBackground(Color.white);
                        area.setEditable(false);
                        area.setLineWrap(true);
                        area.setWrapStyleWord(true);
                        area.setText("Shutting down MLBD server...");
                        pane.add(area, "growx, wrap 2");
                        pane.setBackground(area.getBackground());
                        pane.setBorder(BorderFactory.createEmptyBorder
                                       (2, 2, 2, 2));
                        diag.getContentPane().add(pane);
                        diag.pack();
                        UIUtil.centerComponent(diag);
                        diag.setVisible(true);
                    }
                });
        }
        
        /**
         * Failure is returned as the result rather than thrown, so done can read it with get and
         * turn it into the process exit status.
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
         * Runs on the event thread after doInBackground. A null result exits with status 0 and a
         * returned exception is logged as a warning and exits with status 1; the catch only runs
         * if get itself fails, and in that case the process is not exited here.
         */
        protected void done () {
            diag.setVisible(false);
            try {
                Throwable t = get();
                if (t != null){
                    logger.log(Level.WARNING, 
                               "Problems encountered while "
                               +"shutting down server", t);
                }
                System.exit(t != null ? 1 : 0);
                
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Shutting down tripod", ex);
            }
        }
    }

    /**
     * Inner class so that the import path can reach appctx, updateCollection and
     * setCategoryLoadStatus of the enclosing application.
     */
    class SiphonImportDialog extends ImportDialog {
        SiphonImportDialog (Frame owner) {
            super (owner);
        }

        /**
         * The import runs inside a task registered with the app context; no removal on success is
         * requested, so the finished task stays listed under Tasks.
         */
        protected void doImport (final Content content,
                                 final String name, final String source,
                                 final Map options, final Map<String, String[]> props) {
            AbstractTask task = appctx.addTask
                (new AbstractTask ("Importing \""+name+"\"...") {
                        protected void doWork () throws Exception {
                            importContent (content, name, source, options, props);
                        }
                    });
            task.start();
        }

        /**
         * Creates a new Collection XRef with the user's name, records the content's registry name
         * on it, stores it and builds or extends its source list node. Data is imported only into
         * the node whose content name matches the import target; every other node of the
         * collection is marked unloaded so it reloads the next time it is selected.
         */
        void importContent (Content content, String name, String source, 
                            Map options, Map<String, String[]> props) throws Exception {
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef(name, XRef.Type.Collection);
            xref.add("XRefRegistry", content.getRegistry().getName());
            xreg.update(xref);
            // updateNode returns the leaf items it created or reused for this XRef, one per
            // registry; folder nodes are not in the list, so every element carries its own
            // content.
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
            
            // reset filters and contents
            setCategoryLoadStatus (FILTERS, false);
            // Member counts in filters and base contents can change after an import, so clearing
            // the loaded flag of their direct items makes each one reload lazily on its next
            // selection.
            setCategoryLoadStatus (CONTENTS, false);
        }
    }

    /**
     * Inner class whose task adds an empty collection to the registry and to the Collections
     * category.
     */
    class SiphonNewDatasetDialog extends NewDatasetDialog {
        SiphonNewDatasetDialog(Frame owner) {
            super (owner);
        }

        /**
         * setRemoveOnSuccess drops the task from the Tasks list once creation succeeds; a failed
         * task stays listed.
         */
        protected void doCreate (final Content content, final String name, final String desc) {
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
         * The description is stored only when non-empty. XRefRegistry is set to a one-element
         * array holding the content's registry name, so updateNode finds exactly one registry and
         * creates a single leaf instead of a folder.
         */
        void create (Content content, String name, String desc) 
            throws Exception {
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef(name, XRef.Type.Collection);
            if (desc != null && desc.length() > 0) {
                xref.set("Description", new String[]{desc});
            }
            xref.set("XRefRegistry", new String[]{content.getRegistry().getName()});
            xreg.update(xref);
            updateCollection (xref);
        }
    }

    /**
     * xitem must be set through setXRef before doAdd runs, since both the registration config and
     * the later reload read it.
     */
    class SiphonAddCompoundDialog extends AddCompoundDialog {
        XRefSourceListItem xitem;

        SiphonAddCompoundDialog (Frame owner) {
            super (owner);
        }

        /**
         * After a successful registration the collection item reloads and the Contents items are
         * marked unloaded, so their totals are recomputed on the next selection.
         */
        protected void doAdd(final Content content, final Molecule mol) {
            AbstractTask task = appctx.addTask(new AbstractTask ("Registering compound \""
                                                                 +mol.getName()+"\"...") {
                    protected void doWork () throws Exception {
                        Compound cmpd = add (content, mol);
                        if (cmpd != null) {
                            setMessage("Compound "+cmpd.getId()+" registered!");
                            
                            xitem.reload();
                            setCategoryLoadStatus(CONTENTS, false);
                        }
                    }
                });
            task.start();
        }

        /**
         * Builds a registration config bound to the target collection's XRef with fragment
         * generation off, maps each molecule property to a field of the same name, serializes the
         * molecule to SDF and registers it through the content's compound registry. A null content
         * is rejected before any work is done.
         */
        Compound add (Content content, Molecule mol) throws Exception {
            if (content == null) {
                throw new IllegalArgumentException
                    ("No content specified!");
            }
            
            CompoundRegistrationConfig config = 
                new CompoundRegistrationConfig(xitem.getXRef());
            config.setGenerateFragments(false);
            
            
            // Every property key becomes both the source and target name; for a molecule with
            // properties "MW" and "LOGP" this calls addProperty("MW","MW") and
            // addProperty("LOGP","LOGP").
            for (int i = 0; i < mol.getPropertyCount(); ++i) {
                String prop = mol.getPropertyKey(i);
                config.addProperty(prop, prop);
            }
            
            
            CompoundRegistry reg = content.getRegistry(CompoundRegistry.class);
            return (Compound)reg.register(config, mol.toFormat("sdf"));
        }
        
        /**
         * Also points the dialog at the collection's content, so the compound is registered in the
         * same registry the collection belongs to.
         */
        void setXRef (XRefSourceListItem xitem) {
            this.xitem = xitem;
            setContent (xitem.getContent());
        }
    }
    

    /**
     * Inner class whose tasks create new substructure filters or store edits to existing ones and
     * refresh their source list items.
     */
    class SiphonNewFilterDialog extends NewFilterDialog {
        SiphonNewFilterDialog(Frame owner) {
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
         * Called when an existing filter was edited; the task removes itself from the Tasks list
         * on success.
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
         * Stores the edited XRef, picks the plus or minus funnel icon from its operation, then
         * reloads the item through a single-shot 2000 ms Swing timer, so the recount runs on the
         * event thread after the task's own thread has finished this method.
         */
        void update (final XRefSourceListItem source) throws Exception {
            XRefRegistry xreg = source.getContent().getRegistry
                (XRefRegistry.class);
            xreg.update(source.getXRef());
            source.setIcon(source.getXRef().getOperation()
                           == XRef.Operation.Inclusion 
                           ? getImageIcon ("Icon.funnel_plus")
                           : getImageIcon ("Icon.funnel_minus"));
            // now recount (can change)
            Timer timer = new Timer (2000, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        source.reload();
                    }
                });
            timer.setRepeats(false);
            timer.start();
        }
        
        /**
         * Each row of args describes one substructure evaluator: element 0 and element 3 go to the
         * constructor and element 2 is parsed as an integer, so a non-numeric element 2 raises
         * NumberFormatException, which fails the task before anything is stored. The XRef is
         * created with these evaluators and written again only when the operation or description
         * differ from what creation produced.
         */
        void create (Content content, String name, String desc, 
                     XRef.Operation oper, String[][] args) throws Exception {
            // The array's runtime type is CompoundFilterSubstructure[], so it can hold only that
            // evaluator type even though it is declared as XRef.Evaluator[].
            XRef.Evaluator[] filters = new CompoundFilterSubstructure[args.length];
            for (int i = 0; i < args.length; ++i) {
                logger.info("adding filter \""+args[i][2]+"\"..."+args[i][3]);
                filters[i] = new CompoundFilterSubstructure 
                    (args[i][0], args[i][3], Integer.parseInt(args[i][2]));
            }
            XRefRegistry xreg = 
                content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef
                (name, Compound.class, XRef.Type.Filter, filters);
            // Tracks whether the created XRef was changed, so the registry is written a second
            // time only when needed; updateFilter then appends the new item to the Filters
            // category either way.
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
            updateFilter (xref);
        }
    }
    
    /**
     * Inner class whose tasks create or update dynamic collections defined by an operation name
     * and an expression.
     */
    class SiphonNewDynamicCollectionDialog extends NewDynamicCollectionDialog {
        SiphonNewDynamicCollectionDialog (Frame owner) {
            super (owner);
        }

        protected void doCreate (final Content content, final String name, 
                                 final String desc, final String oper, 
                                 final String expr) {
            AbstractTask task = appctx.addTask
                (new AbstractTask ("Creating dynamic collection \""+name+"\"...") {
                        protected void doWork () throws Exception {
                            create (content, name, desc, oper, expr);
                        }
                    });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * The expression is wrapped in a JEPFilter and stored as the XRef's evaluator; the
         * registry is written a second time only to add a non-empty description, then
         * updateCollection places the node in Collections.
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

        /**
         * Edits of an existing dynamic collection run as a task that removes itself from the Tasks
         * list on success.
         */
        protected void doUpdate (final XRefSourceListItem source) {
            AbstractTask task = appctx.addTask(new AbstractTask
                                               ("Updating dynamic collection \""
                                                +source.getText()+"\"...") {
                        protected void doWork () throws Exception {
                            update (source);
                        }
                    });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * Same pattern as the filter update: store the XRef, then reload the item on the event
         * thread through a single-shot 2000 ms timer, since membership can change with the new
         * expression.
         */
        void update (final XRefSourceListItem source) throws Exception {
            XRefRegistry xreg = source.getContent().getRegistry(XRefRegistry.class);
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
     * One popup instance serves every item: createContextMenu records the right-clicked XRef item,
     * and show only pops it up when that item is also the current selection, because every action
     * works on the selected item.
     */
    class CollectionsContextMenu extends JPopupMenu 
        implements SourceListContextMenuProvider, ActionListener {

        XRefSourceListItem xitem;

        CollectionsContextMenu () {
            JMenuItem item;

            add (item = new JMenuItem ("Reload"));
            item.setToolTipText("Reload collection/filter");
            item.addActionListener(this);
            addSeparator();

            add (item = new JMenuItem ("Export"));
            item.setToolTipText("Export collection/filter");
            item.addActionListener(this);
            addSeparator();

            add (item = new JMenuItem ("Copy"));
            item.setToolTipText("Make a copy of collection/filter");
            item.addActionListener(this);
            
            add (item = new JMenuItem ("Edit"));
            item.setToolTipText("Edit collection/filter");
            item.addActionListener(this);
            add (item = new JMenuItem ("Delete"));
            item.setToolTipText("Delete collection/filter");
            item.addActionListener(this);
        }

        /**
         * Items that are not XRef items get no menu, and xitem is cleared so a later show finds no
         * match.
         */
        public JPopupMenu createContextMenu (SourceListItem item) {
            if (!(item instanceof XRefSourceListItem)) {
                xitem = null;
                return null;
            }
            
            xitem = (XRefSourceListItem)item;
            return this;
        }

        /**
         * A JMenuItem's action command defaults to its label, so the labels "Reload", "Export",
         * "Copy", "Edit" and "Delete" are matched case-insensitively and dispatched to the
         * application's own do methods, which read the source list selection.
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
        }

	/**
	 * No menu is offered for category headers.
	 */
	public JPopupMenu createContextMenu(SourceListCategory category) {
            return null;
        }
        
	/**
	 * No menu is offered outside any item.
	 */
	public JPopupMenu createContextMenu() {
            return null;
        }

        /**
         * Nothing is shown unless the selected item is the item the menu was just created for. The
         * Edit entry is found by its label and disabled for the "My favorites" collection, so that
         * built-in collection cannot be edited from here.
         */
        public void show (Component c, int x, int y) {
            SourceListItem item = sourceList.getSelectedItem();
            if (item instanceof XRefSourceListItem) {
                if (item == xitem) {
                    JMenuItem edit = null;
                    for (Component comp : getComponents()) {
                        if (comp instanceof JMenuItem) {
                            if (((JMenuItem)comp).getText()
                                .equalsIgnoreCase("edit")) {
                                edit = (JMenuItem)comp;
                                break;
                            }
                        }
                    }
                    edit.setEnabled(!item.getText().equalsIgnoreCase 
                                      ("My favorites"));
                    super.show (c, x, y);
                }
            }
        }
    }
    
    /**
     * Registers the application for its own bound property changes, which propertyChange only
     * prints.
     */
    protected MLBD () {
        addPropertyChangeListener(this);
    }

    protected void setDataSourceManager (DataSourceManager dsManager) {
        this.dsman = dsManager;
    }

    protected DataSourceManager getDataSourceManager () {
        return dsman;
    }

    /**
     * The first command line argument, if any, is passed to the app context as a path; with no
     * arguments init receives null.
     */
    protected void initialize (String[] argv) {
        initApp (argv.length > 0 ? new File (argv[0]) : null);
    }

    /**
     * Obtains the app context, initializes it with the path and takes its data source manager; the
     * returned flag is whatever init reports. Any exception during setup shows a fatal error pane
     * and exits with status 1, so later steps may assume appctx and dsman are set.
     */
    boolean initApp (File path) {
        boolean firstTime = false;
        try {
            appctx = TripodAppContext.getInstance(this);
            firstTime = appctx.init(path);
            setDataSourceManager (appctx.getDataSourceManager());
            
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't initialize app", ex);            
            ErrorInfo err = new ErrorInfo
                ("FATAL ERROR", "Unable to initialize MLBD server", 
                 "Please contact us at "+appctx.getAppURL()+" for help!", 
                 null, ex, Level.SEVERE, null);
            JXErrorPane.showDialog(null, err);
            System.exit(1);
        }
        return firstTime;
    }

    /**
     * Frame setup order matters: the toolbar is built before the main pane, so goHome at the end
     * finds every widget created. Source list filling is deferred to a later event-thread turn so
     * the window can show first, and goHome then resets everything to the no-selection state.
     */
    protected void ready () {
        FrameView view = getMainView();
        // (1) get the main app window (JFrame)
        JFrame frame = view.getFrame();
        appTitle = frame.getTitle();

        // see if we have version
        String ver = System.getProperty("tripod-version", null);
        // When the system property is present its value is appended in square brackets, and
        // appTitle keeps that suffix for every later title.
        if (ver != null) {
            appTitle += " ["+ver+"]";
            frame.setTitle(appTitle);
        }

        // (2) Configure the window by creating the content pane and 
        // toolbar.
        UnifiedToolBar toolbar = createToolBar ();
        // A zero preferred width leaves the width to the frame's layout, while the height is fixed
        // at 48 pixels.
        toolbar.getComponent().setPreferredSize(new Dimension (0, 48));
        
        frame.add(toolbar.getComponent(), BorderLayout.NORTH);
        frame.add(createMainPane ());
        frame.setIconImage(getImageIcon
                           ("Icon.dragon").getImage());

        // (3) make the window look good on OSX...
        MacUtils.makeWindowLeopardStyle(frame.getRootPane());

        // (4) let's make it so that it repaints when re-entering the app.
        WindowUtils.createAndInstallRepaintWindowFocusListener(frame);

        // The exit confirmation is installed only when the manager is not diskless; a diskless
        // server exits without asking.
        if (!dsman.isDiskless()) {
            // Returning false from canExit cancels the exit, so any answer other than Yes,
            // including closing the prompt, keeps the application running.
            addExitListener(new ExitListener () {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        
                        return JOptionPane.showConfirmDialog
                            (source, "Exit "+appctx.getAppName()+"?", 
                             "Confirmation", JOptionPane.YES_NO_OPTION)
                            == JOptionPane.YES_OPTION;
                    }
                    
                    public void willExit (EventObject e) {}
                });
        }
        
        // (5) show the window.
        show(view);
        // re-adjust our size...
        if (frame.getWidth() < 800 || frame.getHeight() < 600) {
            frame.setSize(800, 600);
        }

        // Both event types are delivered to onEvent(Object), which dispatches on the runtime type.
        EventBus.subscribe (ContentChangeEvent.class, this);
        EventBus.subscribe(SearchEvent.class, this);
        
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    setupSourceList ();
                }
            });

        goHome ();
    }

    /**
     * Framework shutdown always forces the server to stop as well.
     */
    protected void shutdown () {
        shutdown (true);
    }

    /**
     * super.shutdown runs first in every case. With force false and a manager that is not diskless
     * the server keeps running and only the window is hidden; otherwise ShutdownApp stops the
     * manager in the background and then exits the process. With no manager the window is only
     * hidden.
     */
    protected void shutdown (boolean force) {
        super.shutdown();
        if (dsman != null) {
            if (!force && !dsman.isDiskless()) {
                logger.info("Hiding browser UI; "
                            +"server is still running in background...");
            }
            else {
                logger.info("Shutting down "
                            +(dsman.isDiskless() ? "diskless":"")+" server...");
                new ShutdownApp (dsman).execute();
            }
        }
        hide(getMainView());
    }

    /**
     * Both lifecycle hooks are left empty: the whole interface is built in ready.
     */
    protected void end () {
    }

    protected void startup () {
    }
    
    /**
     * Left side in order: a 5 pixel spacer, home, import, export, reload, a 10 pixel spacer, the
     * "+" creation button, edit and delete; right side: the view selector, spacers, the search
     * field and the feedback button. Import, export, reload and view start disabled until a
     * content item is selected.
     */
    protected UnifiedToolBar createToolBar () {
        UnifiedToolBar toolbar = new UnifiedToolBar ();

        
        Box spacer = Box.createHorizontalBox();
        spacer.add( Box.createHorizontalStrut(5) );
        toolbar.addComponentToLeft(spacer);

        homeBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.home")));
        homeBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    goHome ();
                }
            });
        toolbar.addComponentToLeft(homeBtn);

        importBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.database_import")));
        importBtn.setEnabled(false);
        importBtn.setToolTipText("Import data");
        importBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    doImport ();
                }
            });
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
        reloadBtn.setEnabled(false);
        reloadBtn.setToolTipText("Reload content");
        reloadBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // The cast relies on sourceListItemSelected enabling this button only while a
                    // ContentSourceListItem is selected.
                    ContentSourceListItem item = (ContentSourceListItem)
                        sourceList.getSelectedItem();
                    item.reload();
                }
            });
        toolbar.addComponentToLeft(reloadBtn);

        spacer = Box.createHorizontalBox();
        spacer.add( Box.createHorizontalStrut(10) );
        toolbar.addComponentToLeft(spacer);

        // The four creation entries live in this popup rather than on the toolbar; the popup opens
        // 30 pixels below the top of the "+" button.
        final JPopupMenu popup = new JidePopupMenu ();
        popup.add(addBtn = new JMenuItem ("Compound"));
        addBtn.setIcon(getImageIcon("Icon.flask"));
        popup.add(filterBtn = new JMenuItem ("Filter"));
        filterBtn.setIcon(getImageIcon("Icon.funnel"));
        popup.add(newDatasetBtn = new JMenuItem ("Collection"));
        newDatasetBtn.setIcon(getImageIcon("Icon.tag"));
        popup.add(dynColBtn = new JMenuItem ("Dynamic Collection"));
        dynColBtn.setIcon(getImageIcon("Icon.join"));
        
        final AbstractButton add = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.plus24")));
        add.setToolTipText("Create new content");
        add.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    popup.show((JComponent)e.getSource(), 0, 30);
                }
            });
        toolbar.addComponentToLeft(add);
        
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

        final AbstractButton feedbackBtn = 
        MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.balloon")));
        feedbackBtn.setToolTipText
            ("Please provide feedback to help us improve the software");
        feedbackBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // Feedback dialog is created and centred only on first use.
                    if (feedbackDialog == null) {
                        feedbackDialog = new FeedbackDialog (getMainFrame());
                        UIUtil.centerComponent
                            (getMainFrame(), feedbackDialog);
                    }
                    feedbackDialog.setVisible(true);
                }
            });

        // Changes of the "view" property are logged and then applied through setView on a later
        // event-thread turn. The initial setView(List) goes through the same listener if it
        // changes the property, and setView then does nothing because no content item is selected
        // yet.
        viewControl = new ViewControl ();
        viewControl.setEnabled(false);
        viewControl.addPropertyChangeListener
            ("view", new PropertyChangeListener () {
                    public void propertyChange (PropertyChangeEvent e) {
                        logger.info(e.getPropertyName()+": old="
                                    +e.getOldValue()+" new="+e.getNewValue());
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
        
        // Choosing structure search opens a lazily created StructureDialog pre-filled with the
        // field's current text.
        searchControl = new SearchTextField () {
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
     * The dialog's search hands the built Query back to the same search field, so structure
     * queries follow the field's search path; the dialog is sized 500x400 and centred on the main
     * frame.
     */
    StructureDialog createStructureDialog 
        (final SearchTextField searchField) {
        final Frame f = getMainView().getFrame();
        StructureDialog sd = new StructureDialog (f) {
                protected void search (Query query) {
                    searchField.search(query);
                }
            };
        sd.setSize(500, 400);
        UIUtil.centerComponent (f, sd);
        return sd;
    }

    /**
     * Default home action also switches the card pane to the welcome page.
     */
    protected void goHome () {
        goHome (true);
    }

    /**
     * Resets the window to the no-selection state: clears the selection and search text, restores
     * the base title, and disables the slider, the view control and every selection-dependent
     * button. With showHome false, as when the selection is cleared, the card currently shown is
     * left in place.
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
        
        if (showHome) {
            ((CardLayout)homePane.getLayout()).show(homePane, "home");
        }
    }

    /**
     * Without system tray support it only installs an exit check that passes immediately for a
     * diskless server and otherwise asks for confirmation. With tray support it adds an icon whose
     * menu toggles the frame's visibility or, after confirmation, forces a full shutdown.
     */
    protected void setupTrayIcon () {
        if (!SystemTray.isSupported()) {
            logger.info("** SystemTray is not supported on this platform!");
            addExitListener(new ExitListener () {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        
                        return dsman.isDiskless() || 
                            JOptionPane.showConfirmDialog
                            (source, "Shutting down "
                             +appctx.getAppName()+" server?")
                            == JOptionPane.YES_OPTION;
                    }
                    
                    public void willExit (EventObject e) {}
                });
            return;
        }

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
                    
                    // showConfirmDialog offers Yes, No and Cancel here; only Yes calls
                    // shutdown(true), any other choice leaves the server running.
                    if (JOptionPane.showConfirmDialog
                        (getMainFrame(), "Shutting down "
                         +appctx.getAppName()+" server?") 
                        == JOptionPane.YES_OPTION) {
                        shutdown (true);
                    }
                }
            });
        
        SystemTray tray = SystemTray.getSystemTray();
        Dimension dim = tray.getTrayIconSize();
        // The icon is requested at the smaller tray dimension, so a 16x24 tray slot gets a 16
        // pixel icon.
        TrayIcon trayIcon = new TrayIcon
            (getImageIcon("Icon.logo3", Math.min
                          (dim.width,dim.height)).getImage(), 
             "Local "+appctx.getAppName()+" application server", popup);
        // Activating the tray icon only restores a hidden frame; a visible frame is left as it is.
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
            // A failure to add the icon is logged and the application keeps running without it.
            tray.add(trayIcon);
        }
        catch (AWTException ex) {
            logger.log(Level.SEVERE, "Can't add tray icon", ex);
        }
    }

    /**
     * The will-expand listener is detached while the model is rebuilt and reattached on a later
     * event-thread turn, so building the categories does not reach sourceListWillExpand. If the
     * first configuration throws, the error is shown, a fresh locator is fetched and configuration
     * is tried once more; a second failure is only logged.
     */
    protected void setupSourceList () {
        sourceList.removeSourceListWillExpandListener(this);

        try {
            dsLocator = dsman.getLocator();
            configureSourceList (sourceList, dsLocator);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Can't configure source list", ex);
            JXErrorPane.showDialog(ex);
            dsLocator = dsman.getLocator();
            try {
                configureSourceList (sourceList, dsLocator);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Can't configure local source list", e);
            }
        }

        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    sourceList.addSourceListWillExpandListener(MLBD.this);
                }
            });
    }

    /**
     * Sets the loaded flag on the direct content items of a category; items nested under folder
     * nodes are not visited. A name that was never passed to newCategory throws
     * IllegalArgumentException.
     */
    void setCategoryLoadStatus (String name, boolean loaded) {
        SourceListCategory category = categories.get(name);
        if (category == null) {
            throw new IllegalArgumentException
                ("Bad category specified: "+name);
        }

        for (SourceListItem item : category.getItems()) {
            if (item instanceof ContentSourceListItem) {
                ((ContentSourceListItem)item).setLoaded(loaded);
            }
        }
    }

    /**
     * Starts loading each direct content child of a data source item, logging each one first.
     */
    void loadContents (DataSourceListItem dsItem) {
        for (SourceListItem item : dsItem.getChildItems()) {
            if (item instanceof ContentSourceListItem) {
                logger.info("asynchronous loading of "+dsItem.getText()
                            +"/"+item.getText()+"...");
                ((ContentSourceListItem)item).load();
            }
        }
    }

    /**
     * With a content item selected, only that content runs the query; otherwise every content item
     * of the Contents category runs it. Either way the search starts through a single-shot 500 ms
     * timer, so it runs on the event thread after this call returns.
     */
    public void searchPerformed (SearchEvent e) {
        final Content content = getCurrentContent();
        if (content == null) {
            final SourceListCategory contents = categories.get(CONTENTS);
            Timer timer = new Timer (500, new ActionListener () {
                    public void actionPerformed (ActionEvent ae) {
                        for (SourceListItem item : contents.getItems()) {
                            if (item instanceof ContentSourceListItem) {
                                Content c =
                                    ((ContentSourceListItem)item).getContent();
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

    /**
     * File, Edit, View and Advanced are empty menus; only Window and Help receive items.
     */
    protected JMenuBar createMenuBar() {
        JMenuBar menubar = new JMenuBar ();
        menubar.setName("mainMenuBar");

        menubar.add(new JMenu ("File"));
        menubar.add(new JMenu ("Edit"));
        menubar.add(new JMenu ("View"));
        menubar.add(new JMenu ("Advanced"));
        menubar.add(createWindowMenu());
        menubar.add(createHelpMenu());

        return menubar;
    }

    /**
     * The log console is created on first use and reused afterwards.
     */
    JMenu createWindowMenu () {
        JMenu menu = new JMenu ("Window");
        JMenuItem item;
        menu.add(item=new JMenuItem ("Log console"));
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
     * The About dialog is held by the listener itself, so it is created once per menu and reused.
     */
    JMenu createHelpMenu () {
        JMenu menu = new JMenu ("Help");
        JMenuItem item;
        menu.add(item=new JMenuItem
                 ("About "+appctx.getAppName()));
        item.addActionListener(new ActionListener () {
                AboutDialog aboutDialog;
                public void actionPerformed (ActionEvent e) {
                    if (aboutDialog == null) {
                        aboutDialog = new AboutDialog (getMainFrame());
                    }
                    aboutDialog.setVisible(true);
                }
            });
        return menu;
    }

    /**
     * Asks the manager for a locator for the given data source, rebuilds the source list from it
     * and returns that locator to the caller.
     */
    DataSourceLocator configureSourceList (SourceList srcList, 
                                           DataSource datasource)
        throws Exception {
        DataSourceLocator locator = dsman.getLocator(datasource);
        configureSourceList (srcList, locator);
        return locator;
    }

    /**
     * The EventBus delivers through this untyped entry point; the casts select the typed
     * overloads, and anything else is only logged.
     */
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
     * Copies the query into the search field so the field shows what is being searched, then runs
     * the same search path as typed input.
     */
    public void onEvent (SearchEvent e) {
        searchControl.setQuery(e.getQuery());
        searchPerformed (e);
    }

    /**
     * Events from content other than the selected item are dropped. An "error" event shows its
     * message and stops; a "view" event syncs the view control; every other change refreshes the
     * status label and repaints the source list so counters redraw.
     */
    public void onEvent (ContentChangeEvent e) {
        Content content = e.getContent();
        if (content != getCurrentContent()) {
            // not current content; ignore..
            return;
        }

        String prop = e.getName();
        if (prop.equals("error")) {
            Throwable ex = (Throwable)e.getNewValue();
            JOptionPane.showMessageDialog
                (getMainFrame(), ex.getMessage() , "Error", 
                 JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (prop.equals("view")) {
            viewControl.setView((Content.View)e.getNewValue());
        }
        updateStatusLabel (content);
        sourceList.getComponent().repaint();
    }

    /**
     * Installs a new model, so previous items disappear, and re-registers the categories in
     * display order: Contents, which cannot collapse, then Filters, Collections and Tasks. The
     * first three share one ContentManager, and the Tasks category is handed to the app context,
     * which fills it as tasks are added.
     */
    void configureSourceList 
        (SourceList srcList, DataSourceLocator locator) throws Exception {
        SourceListModel model = new SourceListModel ();
        srcList.setModel(model);
        
        ContentManager contentManager = new ContentManager (locator);
        
        // first create category for contents
        ContentSourceListCategory contents = 
            newCategory (model, CONTENTS, false);
        contents.setContentManager(contentManager);
        configureContents (srcList, contents);
        
        // create category for filters
        ContentSourceListCategory filters = 
            newCategory (model, FILTERS);
        filters.setContentManager(contentManager);
        configureFilters (srcList, filters);

        // create category for collections
        ContentSourceListCategory collections = 
            newCategory (model, COLLECTIONS);
        collections.setContentManager(contentManager);
        configureCollections (srcList, collections);

        // tasks category
        SourceListCategory tasks = newCategory (model, TASKS);
        appctx.setSourceListTask(srcList, tasks);
    }

    void configureContents 
        (SourceList srcList, ContentSourceListCategory contents) 
        throws Exception {
        ContentManager contentManager = contents.getContentManager();
        
        // One item per content the manager reports, in the order the manager returns them.
        for (Content c : contentManager.getContents()) {
            SourceListItem item = new ContentSourceListItem (c);
            srcList.getModel().addItemToCategory(item, contents);
        }
    }

    /**
     * Dynamic and regular collections are merged into a TreeMap keyed by name, so they appear in
     * alphabetical order; with the same name, the regular collection replaces the dynamic one
     * because it is put later. Dynamic collections are given a node only when they hold exactly
     * one evaluator, whose name picks the icon.
     */
    void configureCollections 
        (SourceList srcList, ContentSourceListCategory collections)
        throws Exception {
        XRefRegistry xreg = 
            collections.getContentManager().getRegistry(XRefRegistry.class);

        Map<String, XRef> sorted = new TreeMap<String, XRef>();
        for (XRef x : xreg.getXRefs(XRef.Type.DynamicCollection)) {
            sorted.put(x.getName(), x);
        }
        for (XRef x : xreg.getXRefs(XRef.Type.Collection)) {
            sorted.put(x.getName(), x);
        }
        
        for (XRef x : sorted.values()) {
            // detect if dynamic collection
            if (x.getType() == XRef.Type.DynamicCollection) {
                XRef.Evaluator[] fn = x.get("XRefEval", new XRef.Evaluator[0]);
                if (fn.length == 1) {
                    List<XRefSourceListItem> items = 
                        updateNode (srcList.getModel(), collections, x);
                    for (XRefSourceListItem i : items) {
                        i.setIcon(NewDynamicCollectionDialog.getIcon
                                  (fn[0].getName()));
                    }
                }
            }
            else {
                updateNode (srcList.getModel(), collections, x);
            }
        }

        // create my favorites collection
        XRef favorites = xreg.createXRef
            ("My favorites", XRef.Type.Collection);
        List<XRefSourceListItem> items = 
            updateNode (srcList.getModel(), collections, favorites);
        for (XRefSourceListItem i : items) {
            i.setIcon(IconFactory.getInstance().getIcon("Icon.star"));
            i.setDeletionAllowed(false);
        }
    }

    /**
     * Places an XRef in a category and returns the leaf items that now represent it, one per
     * registry. An existing direct item with the same name is extended: registries it already
     * covers are removed from the set, and any that remain turn a leaf into a folder (inserted at
     * the leaf's old index, with the leaf moved under it) and get new child items. Without a
     * match, zero or one registry makes one leaf, and two or more make a folder appended at the
     * end with one child per registry.
     */
    List<XRefSourceListItem> updateNode 
        (SourceListModel model, ContentSourceListCategory parent, XRef xref)
        throws Exception {
        // Every call builds its own ContentManager on the category's locator; all items created
        // here share that new manager.
        ContentManager contentManager = new ContentManager 
            (parent.getContentManager().getDataSourceLocator());
        
        SourceListItem item = null;
        for (SourceListItem i : parent.getItems()) {
            if (xref.getName().equals(i.getText())) {
                item = i;
                break;
            }
        }
        
        List<XRefSourceListItem> xitems = new ArrayList<XRefSourceListItem>();
        // A TreeSet drops duplicate registry names and orders them, so children of a folder are
        // created in alphabetical registry order; for {"R2","R1","R2"} this creates R1 then R2.
        Set<String> regs = new TreeSet<String>();
        for (String r : xref.get("XRefRegistry", new String[0])) {
            regs.add(r);
        }

        logger.info(xref.getName()+": "+item+", "+regs.size()+" registries!");
        
        Icon icon = null;
        // Filters always get the plus funnel here; dynamic collections use the icon named by their
        // single evaluator, falling back to the join icon; everything else gets a tag, or a star
        // for "My favorites".
        switch (xref.getType()) {
        case Filter:
            icon =  getImageIcon ("Icon.funnel_plus");
            break;
            
        case DynamicCollection:
            XRef.Evaluator[] fn = xref.get("XRefEval", new XRef.Evaluator[0]);
            if (fn.length == 1) {
                icon = NewDynamicCollectionDialog.getIcon
                    (fn[0].getName());
            }
            if (icon == null) {
                icon = getImageIcon ("Icon.join");
            }
            break;
            
        default:
            icon = getImageIcon ("Icon.tag");
            if (xref.getName().equals("My favorites")) {
                icon = getImageIcon ("Icon.star");
            }
        }
        
        if (item != null) {
            List<SourceListItem> children = item.getChildItems();
            // A leaf covers its own content's registry, a folder covers each child's registry; for
            // a folder with children R1 and R2 and an XRef listing {R1,R2,R3}, only R3 remains.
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

            // Remaining registries are new for this node; an empty set means the existing item
            // already covers them all and is returned as the only result.
            if (!regs.isEmpty()) {
                // repurpose the matching node to be an internal node
                SourceListItem folder = item;
                if (children.isEmpty()) {
                    XRefSourceListItem par = new XRefSourceListItem
                        (getImageIcon ("Icon.folder"), xref);
                    par.setContentManager(contentManager);
                    model.addItemToCategory
                        (par, parent, parent.getItems().indexOf(item));
                    model.removeItemFromCategory(item, parent);
                    model.addItemToItem(item, par);
                    folder = par;
                }
                            
                // now that we have more than two registries, we'll make
                // the parent node be a folder item and children item
                // for each registry
                for (String r : regs) {
                    XRefSourceListItem i = new XRefSourceListItem
                        (xref, contentManager.getContent(r));
                    i.setIcon(icon);
                    model.addItemToItem(i, folder);
                    xitems.add(i);
                }
            }
            else {
                // we've reduced the number of registries to just 1,
                // so we can change the parent node to be a non-internal node
                item.setIcon(icon);
                xitems.add((XRefSourceListItem)item);
            }
        }
        else {
            // With no registry listed the compound content is used; with one, the content of that
            // registry.
            if (regs.size() <= 1) {
                Content content = contentManager.getContent(Compound.class);
                if (!regs.isEmpty()) {
                    content = contentManager.getContent(regs.iterator().next());
                }
                item = new XRefSourceListItem (xref, content);
                item.setIcon(icon);
                ((XRefSourceListItem)item).setContentManager(contentManager);
                
                if ("My favorites".equals(xref.getName())) {
                    model.addItemToCategory(item, parent, 0);
                }
                else {
                    // Keeps the category sorted: the item goes before the first entry, other than
                    // "My favorites", whose text compares greater or equal. For [My favorites,
                    // Alpha, Gamma] a new "Beta" lands at index 2; if no entry qualifies it is
                    // appended.
                    boolean added = false;
                    List<SourceListItem> items = parent.getItems();
                    for (int i = 0; i < items.size() && !added; ++i) {
                        SourceListItem si = items.get(i);
                        if (!si.getText().equals("My favorites") 
                            && si.getText().compareTo(item.getText()) >= 0) {
                            model.addItemToCategory(item, parent, i);
                            added = true;
                        }
                    }
                    if (!added) {
                        model.addItemToCategory(item, parent);
                    }
                }
                xitems.add((XRefSourceListItem)item);
            }
            else {
                item = new XRefSourceListItem 
                    (getImageIcon ("Icon.folder"), xref);
                ((XRefSourceListItem)item).setContentManager(contentManager);
                model.addItemToCategory(item, parent);
                
                for (String r : regs) {
                    XRefSourceListItem i = new XRefSourceListItem
                        (xref, contentManager.getContent(r));
                    i.setIcon(icon);
                    model.addItemToItem(i, item);
                    xitems.add(i);
                }
            }
        }

        return xitems;
    }

    /**
     * Runs updateNode against the live model and the Collections category of the current source
     * list.
     */
    List<XRefSourceListItem> updateCollection (XRef xref) throws Exception {
        return updateNode
            (sourceList.getModel(), 
             (ContentSourceListCategory)categories.get(COLLECTIONS), xref);
    }

    /**
     * One filter item per stored filter, in the order the registry returns them.
     */
    void configureFilters 
        (SourceList srcList, ContentSourceListCategory filters) 
        throws Exception {
        XRefRegistry xreg = 
            filters.getContentManager().getRegistry(XRefRegistry.class);
        for (XRef x : xreg.getXRefs(XRef.Type.Filter)) {
            updateFilter (srcList.getModel(), filters, x);
        }
    }

    /**
     * Adds a filter to the Filters category of the live model.
     */
    void updateFilter (XRef xref) throws Exception {
        updateFilter
            (sourceList.getModel(), (ContentSourceListCategory)
             categories.get(FILTERS), xref);
    }

    /**
     * The XRef's "XRefEntity" value selects which content the filter applies to, and the operation
     * picks the plus or minus funnel. The new item always goes to the end of the category; unlike
     * updateNode there is no search for an item with the same name.
     */
    void updateFilter (SourceListModel model, 
                       ContentSourceListCategory filters, XRef xref) 
        throws Exception {
        ContentManager contentManager = 
            new ContentManager (filters.getContentManager().getDataSourceLocator());
        Class<? extends Entity> cls = (Class<? extends Entity>)xref.get("XRefEntity");
        XRefSourceListItem item = new XRefSourceListItem 
            (xref, contentManager.getContent(cls));
        item.setIcon(xref.getOperation() == XRef.Operation.Inclusion 
                     ? getImageIcon ("Icon.funnel_plus")
                     : getImageIcon ("Icon.funnel_minus"));
        item.setContentManager(contentManager);
        model.addItemToCategory(item, filters);
    }

    /**
     * Adds five fixed set-operation items to the given category.
     */
    void configureVenn (SourceList srcList, SourceListCategory parent,
                        ContentManager contentManager) 
        throws Exception {
        SourceListItem item = new SourceListItem 
            ("AND",  IconFactory.getInstance().getIcon("Icon.set_and"));
        srcList.getModel().addItemToCategory(item, parent);
        item = new SourceListItem 
            ("OR",  IconFactory.getInstance().getIcon("Icon.set_or"));
        srcList.getModel().addItemToCategory(item, parent);
        item = new SourceListItem 
            ("XOR",  IconFactory.getInstance().getIcon("Icon.set_xor"));
        srcList.getModel().addItemToCategory(item, parent);      
        item = new SourceListItem 
            ("Left Exclude",  IconFactory.getInstance().getIcon("Icon.set_andnot"));
        srcList.getModel().addItemToCategory(item, parent);
        item = new SourceListItem 
            ("Right Exclude", IconFactory.getInstance().getIcon("Icon.set_notand"));
        srcList.getModel().addItemToCategory(item, parent);
    }

    ContentSourceListCategory newCategory (SourceListModel model, String name) {
        return newCategory (model, name, true);
    }
        
    /**
     * Registering under an existing name replaces the map entry, which is how a rebuilt model's
     * categories become the ones later lookups find.
     */
    ContentSourceListCategory newCategory 
        (SourceListModel model, String name, boolean collapsable) {
        ContentSourceListCategory cat = 
            new ContentSourceListCategory (name);
        cat.setCollapsable(collapsable);
        categories.put(name, cat);
        model.addCategory(cat);
        return cat;
    }
    
    /**
     * The home pane holds the "home", "task", "entity" and "view" cards; the "view" card is a
     * split of the content view pane and the info pane, which gets 20% of extra width because the
     * resize weight gives the left side 0.8. The content side sits above the bottom bar, and the
     * outer split places the source list on the left with its divider at 200 pixels.
     */
    protected Component createMainPane () {
        sourceList = new SourceList ();
        sourceList.useIAppStyleScrollBars();
        sourceList.addSourceListSelectionListener(this);
        sourceList.addSourceListClickListener(this);

        SourceListControlBar controlBar = createSourceListControlBar ();
        sourceList.installSourceListControlBar(controlBar);

        sourceList.setSourceListContextMenuProvider
            (new CollectionsContextMenu ());
        
        // holds homePane + bottom bar
        JPanel contentPane = new JPanel (new BorderLayout ());
        contentPane.setBorder(BorderFactory.createEmptyBorder());
        homePane = createHomePane (); // card pane for home, task, entity and view
        viewPane = new JPanel (new CardLayout ());
        JComponent infoPane = createInfoPane ();
        infoSplit = MacWidgetFactory.createSplitPane(viewPane, infoPane);
        infoSplit.setContinuousLayout(true);
        infoSplit.setResizeWeight(0.8);
        homePane.add(infoSplit, "view");
        contentPane.add(homePane);
        
        BottomBar bottombar =  createBottomBar ();
        contentPane.add(bottombar.getComponent(), BorderLayout.SOUTH);
        
        JSplitPane split = MacWidgetFactory.createSplitPaneForSourceList
            (sourceList, contentPane);

        split.setDividerLocation(200);
        controlBar.installDraggableWidgetOnSplitPane(split);

        return split;
    }

    protected JComponent createInfoPane () {
        JPanel pane = new JPanel (new BorderLayout ());
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setMinimumSize(new Dimension (0, 0));
        
        ITunesNavigationHeader hudPanel = new ITunesNavigationHeader();
        hudPanel.setBorder
            (BorderFactory.createEmptyBorder(0, 5, 0, 5));
        hudPanel.setLayout(new BorderLayout());
        hudPanel.setPreferredSize(new Dimension (-1, 30));
        
        final JPanel hudContent = new JPanel (new CardLayout ());
        // The combo entries double as card names of hudContent, so showing the selected string
        // switches directly to the matching pane.
        final JComboBox hudCombo = new JComboBox 
            (new String[] {COLLECTIONS, "Context"});
        hudCombo.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    String item = (String)((JComboBox)e.getSource())
                        .getSelectedItem();
                    ((CardLayout)hudContent.getLayout()).show(hudContent, item); 
                }
            });
        hudCombo.setUI(new HudComboBoxUI ());
        hudPanel.add(hudCombo);
        
        TagPane tpane = new TagPane ();
        hudContent.add(tpane, COLLECTIONS);
        ContextPane cpane = new ContextPane ();
        hudContent.add(cpane, "Context");
        
        ((CardLayout)hudContent.getLayout()).show(hudContent, COLLECTIONS);
        // Stored as client properties so setPaneContent can find the tag pane later through the
        // info pane alone.
        pane.putClientProperty(CLIENT_PROP_COLLECTION, tpane);
        pane.putClientProperty(CLIENT_PROP_CONTEXTPANE, cpane);
        pane.add(hudPanel, BorderLayout.NORTH);
        pane.add(hudContent);
        pane.setPreferredSize(new Dimension (200, -1));

        return pane;
    }
    
    /**
     * Besides returning the card panel, this sets the taskPane and entityPane fields, and it opens
     * on the "home" card.
     */
    protected JComponent createHomePane () {
        CardLayout card = new CardLayout ();
        JPanel vpane = new JPanel (card);
        vpane.setMinimumSize(new Dimension (0, 0));

        vpane.add(new WelcomePane (), "home");
        vpane.add(taskPane = new TaskPane (), "task");
        vpane.add(entityPane = new EntityPane (), "entity");
        card.show(vpane, "home");
        
        return vpane;
    }
    
    SourceListControlBar createSourceListControlBar () {
        SourceListControlBar controlBar = new SourceListControlBar ();
        return controlBar;
    }

    /**
     * The cast relies on the Compound entry being enabled only while a regular collection is
     * selected; the collection is handed to the dialog before it is shown.
     */
    void doAdd () {
        if (addDialog == null) {
            addDialog = new SiphonAddCompoundDialog (getMainFrame());
            UIUtil.centerComponent(getMainFrame(), addDialog);
        }
        
        addDialog.setXRef((XRefSourceListItem)sourceList.getSelectedItem());
        addDialog.setVisible(true);
    }

    /**
     * The dialog always receives the currently selected content, or null when a non-content item
     * is selected.
     */
    void doFilter () {
        if (filterDialog == null) {
            filterDialog = new SiphonNewFilterDialog (getMainFrame());
            UIUtil.centerComponent(getMainFrame(), filterDialog);
        }
        filterDialog.setContent(getCurrentContent());
        filterDialog.setVisible(true);
    }

    /**
     * The name is cleared on every show, since the dialog instance is reused between calls.
     */
    void doCreateNew () {
        if (newDialog == null) {
            newDialog = new SiphonNewDatasetDialog (getMainFrame());
            newDialog.setSize(500, 400);
            UIUtil.centerComponent(getMainFrame(), newDialog);
        }
        newDialog.setName(null);
        newDialog.setContent(getCurrentContent());
        newDialog.setVisible(true);
    }

    void doCreateNewDynCollection () {
        if (dynColDialog == null) {
            dynColDialog = new SiphonNewDynamicCollectionDialog (getMainFrame());
            dynColDialog.setSize(500, 400);
            UIUtil.centerComponent(getMainFrame(), dynColDialog);
        }
        dynColDialog.setName(null);
        dynColDialog.setContent(getCurrentContent());
        dynColDialog.setVisible(true);
    }
    
    /**
     * Does nothing unless a content item is selected.
     */
    void doReload () {
        SourceListItem item = sourceList.getSelectedItem();
        if (!(item instanceof ContentSourceListItem)) {
            return;
        }
        
        ((ContentSourceListItem)item).reload();
    }

    /**
     * Does nothing unless an XRef item is selected.
     */
    void doCopy () {
        SourceListItem item = sourceList.getSelectedItem();
        if (!(item instanceof XRefSourceListItem)) {
            return;
        }
        doCopy ((XRefSourceListItem)item);
    }
    
    /**
     * The copy is named "Copy of " plus the item text, so "Actives" becomes "Copy of Actives". A
     * filter copy keeps the evaluators, description and operation and is appended to Filters; any
     * other type keeps only its type and description and goes through updateCollection. Last, the
     * registry copies the source XRef's entries to the copy's id.
     */
    void doCopy (final XRefSourceListItem xitem) {
        final XRef xref = xitem.getXRef();
        final Content content = xitem.getContent();

        AbstractTask task = appctx.addTask
            (new AbstractTask ("Copying \""+xref.getName()+"\"..") {
                    protected void doWork () throws Exception {
                        XRefRegistry xreg = content.getRegistry
                            (XRefRegistry.class);
                        XRef copy = null;
                        if (xref.getType() == XRef.Type.Filter) {
                            String name = "Copy of "+xitem.getText();
                            copy = xreg.createXRef
                                (name, Compound.class,
                                 xref.getType(),
                                 xref.get("XRefEval", new XRef.Evaluator[0]));
                            copy.set("Description", new Object[]{xref.get("Description")});
                            copy.setOperation(xref.getOperation());
                            xreg.update(copy);
                            updateFilter (copy);
                        }
                        else {
                            String name = "Copy of "+xitem.getText();
                            copy = xreg.createXRef
                                (name, xref.getType());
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
     * Non-XRef selections show an error and stop. Filters and dynamic collections open their
     * creation dialog in edit mode; every other type uses the generic EditDialog.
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
                filterDialog = new SiphonNewFilterDialog 
                    (getMainFrame());
                UIUtil.centerComponent
                    (getMainFrame(), filterDialog);
            }
            // Unlike the other branches, the filter dialog's source is applied by a single-shot
            // 500 ms timer started just before setVisible, so it takes effect on a later
            // event-thread turn.
            javax.swing.Timer timer = new javax.swing.Timer
                (500, new ActionListener () {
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
                    (getMainFrame());
                dynColDialog.setSize(500, 400);
                UIUtil.centerComponent
                    (getMainFrame(), dynColDialog);
            }
            dynColDialog.setSource(xi);
            dynColDialog.setVisible(true);
            break;
            
        default:
            if (editDialog == null) {
                editDialog = new EditDialog (getMainFrame());
                editDialog.setSize(500, 400);
                UIUtil.centerComponent(getMainFrame(), editDialog);
            }
            editDialog.setSource(xi);
            editDialog.setVisible(true);
        }
    }

    /**
     * Tasks can be removed only when done or canceled, with a warning otherwise; XRef items are
     * deleted after a Yes/No confirmation, and dynamic collections are called "collection" in the
     * prompt.
     */
    void doDelete () {
        SourceListItem item = sourceList.getSelectedItem();
        if (item == null) {
            return;
        }

        if (item instanceof AbstractTask) {
            AbstractTask task = (AbstractTask)item;
            if (task.isDone() || task.isCanceled()) {
                appctx.removeTask(task);
            }
            else {
                // task is still running..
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
                (getMainFrame(), "Really delete "+name
                 +" \""+item.getText()+"\"?", "Confirmation", 
                 JOptionPane.YES_NO_OPTION);
            if (ans == JOptionPane.YES_OPTION) {
                doDelete (xi.getContent(), xref);
            }
        }
    }

    /**
     * Removal from the registry runs on the task's thread; the source list change and the return
     * home are posted to the event thread. Only direct items of Filters or Collections are
     * compared with the XRef, so an item nested under a folder is not found and stays in the list.
     */
    void doDelete (final Content content, final XRef xref) {
        AbstractTask task = appctx.addTask
            (new AbstractTask ("Deleting \""+xref.getName()+"\"..") {
                    protected void doWork () throws Exception {
                        XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
                        xreg.remove(xref);
                        final SourceListCategory cat = xref.getType() == XRef.Type.Filter
                            ? categories.get(FILTERS)
                            : categories.get(COLLECTIONS);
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
                            SwingUtilities.invokeLater(new Runnable () {
                                    public void run () {
                                        sourceList.getModel().removeItemFromCategory(item, cat);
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
     * Export needs a selected content that supports it. The shared file chooser is reset, given
     * the content's accessory and filters, and the first filter becomes the default.
     */
    void doExport () {
        final Content content = getCurrentContent();
        if (content == null) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "No content selected!",
                 "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        if (!content.isExportSupported()) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "Sorry, data export is currently not"
                 +"\nsupported by this content/view!",
                 "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        JFileChooser fileChooser = appctx.getFileChooser();
        fileChooser.setDialogTitle("Export "+content.getName());
        fileChooser.resetChoosableFileFilters();
        fileChooser.setAccessory(content.getExportComponent());
        fileChooser.setFileFilter(null);
        
        // For filters [SDF, CSV] the chooser starts on SDF and offers both.
        for (FileFilter f : content.getExportFileFilters()) {
            if (fileChooser.getFileFilter() == null) {
                fileChooser.setFileFilter(f);
            }
            fileChooser.addChoosableFileFilter(f);
        }

        // Repeats until the user cancels or picks a file. Any answer but Yes to the overwrite
        // prompt asks for another file.
        while (true) {
            int opt = fileChooser.showSaveDialog(getMainFrame());
            if (JFileChooser.APPROVE_OPTION != opt) {
                return;
            }
            final File file = fileChooser.getSelectedFile();
            if (file.exists()) {
                int ans = JOptionPane.showConfirmDialog
                    (getMainFrame(), 
                     "File \""+file.getName()+"\" exists; overwrite?",
                     "WARNING", JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE);
                if (ans != JOptionPane.YES_OPTION) {
                    // ask again for another file
                    continue;
                }
            }
            
            AbstractTask task = appctx.addTask
            (new AbstractTask ("Exporting to \""+file.getName()+"\"...") {
                    protected void doWork () throws Exception {
                        // The stream is closed in finally even if the export throws, and the
                        // exception then fails the task. The filter is read from the chooser when
                        // the task runs.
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
            return;
        }
    }

    /**
     * For an XRef item the import target is the base content with the same name in the Contents
     * category, and the collection's name pre-fills the dialog; for a plain content item the name
     * stays null.
     */
    void doImport () {
        SourceListItem item = sourceList.getSelectedItem();
        String name = null;
        Content content = null;
        if (item instanceof XRefSourceListItem) {
            XRefSourceListItem xi = (XRefSourceListItem)item;
            name = xi.getXRef().getName();
            ContentSourceListCategory contents = (ContentSourceListCategory)
                categories.get(CONTENTS);
            content = 
                contents.getContentManager().getContent(xi.getContent().getName());
        }
        else if (item instanceof ContentSourceListItem) {
            content = ((ContentSourceListItem)item).getContent();
        }

        if (content == null) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "No content selected!",
                 "Info", JOptionPane.PLAIN_MESSAGE);
        }
        else if (!content.isImportSupported()) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "Sorry, data import is currently not"
                 +"\nsupported by this content!",
                 "Error", JOptionPane.ERROR_MESSAGE);
        }
        else {
            if (importDialog == null) {
                importDialog = new SiphonImportDialog (getMainFrame());
                importDialog.setSize(500, 400);
                UIUtil.centerComponent(getMainFrame(), importDialog);
            }
            importDialog.setName(name);
            importDialog.setContent(content);
            importDialog.setVisible(true);
        }
    }
    
    /**
     * The content switches its view and the display is refreshed on a later event-thread turn;
     * without selected content nothing changes.
     */
    protected void setView (Content.View view) {
        final Content content = getCurrentContent();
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
     * Reaches the tag pane through the client property stored by createInfoPane on the right side
     * of the info split.
     */
    protected void setPaneContent (Content content) {
        final JComponent infoPane = (JComponent)infoSplit.getRightComponent();
        final TagPane tpane = (TagPane)infoPane.getClientProperty
            (CLIENT_PROP_COLLECTION);
        tpane.setContent(content);
    }

    /**
     * Without selected content the content-dependent controls are disabled. The slider is bound to
     * the view's range model when it has one. The view component is registered in the view pane
     * under the view's name and that card is shown.
     */
    protected void showContent () {
        Content content = getCurrentContent();
        if (content == null) {
            slider.setEnabled(false);
            importBtn.setEnabled(false);
            exportBtn.setEnabled(false);
            reloadBtn.setEnabled(false);
            newDatasetBtn.setEnabled(false);
            addBtn.setEnabled(false);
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
     * Returns null while the source list is not built yet or when the selection is not a content
     * item.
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
     * Created once with the data source manager and centred on the main frame.
     */
    protected DataSourceDialog getDataSourceDialog () {
        if (dsDialog == null) {
            dsDialog = new DataSourceDialog (getMainFrame (), dsman);
            UIUtil.centerComponent(getMainFrame (), dsDialog);
        }
        return dsDialog;
    }

    /**
     * The status label sits in the centre; the right side holds a 150 pixel slider between minus
     * and plus icons and a toggle button for the info pane.
     */
    protected BottomBar createBottomBar () {
        BottomBar bottombar = new BottomBar (BottomBarSize.SMALL);
        bottombar.installWindowDraggerOnWindow(getMainFrame());
        bottombar.addComponentToCenter(MacWidgetFactory.makeEmphasizedLabel
                                       (statusLabel = new JLabel ()));

        slider = new JSlider ();
        Dimension dim = slider.getPreferredSize();
        dim.width = 150;
        slider.setPreferredSize(dim);
        slider.setUI(new SliderUI (slider));
        slider.setEnabled(false);

        JPanel sp = new JPanel (new BorderLayout (5,0));
        sp.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        sp.setOpaque(false);
        sp.add(new JLabel (MacIcons.MINUS), BorderLayout.WEST);
        sp.add(new JLabel (MacIcons.PLUS), BorderLayout.EAST);
        sp.add(slider);

        JPanel bp = new JPanel (new BorderLayout (10, 0));
        bp.setOpaque(false);

        final Icon leftIcon = getImageIcon ("Icon.smallLeftTriangle");
        final Icon rightIcon = getImageIcon ("Icon.smallRightTriangle");
        JComponent btn = MacButtonFactory.createGradientButton
            (rightIcon, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        // The icon records the pane's state: right triangle means shown. A click
                        // swaps icons; switching to right restores the last divider position,
                        // switching to left moves the divider to its maximum and collapses the
                        // info pane. The button starts on the right triangle, so the first click
                        // hides the pane.
                        JButton btn = (JButton)e.getSource();
                        Icon icon = btn.getIcon() == leftIcon
                            ? rightIcon : leftIcon;
                        btn.setIcon(icon);
                        btn.setPressedIcon(icon);
                        infoSplit.setDividerLocation(icon == rightIcon
                                                     ? infoSplit.getLastDividerLocation()
                                                     : infoSplit.getMaximumDividerLocation());
                    }
                });
        btn.setToolTipText("Show/hide info pane");
        btn.setBorder(BorderFactory.createEmptyBorder());
        bp.add(sp);
        bp.add(btn, BorderLayout.EAST);
        
        bottombar.addComponentToRight(bp);

        return bottombar;
    }
    
    public void sourceListItemSelected (SourceListItem item) {
        // A cleared selection resets controls but keeps the current card.
        if (item == null) {
            goHome (false);
            return;
        }
        
        item.getParent();

        // The separator is an em dash, so selecting "Compounds" gives a title such as "MLBD —
        // Compounds".
        getMainFrame().setTitle(appTitle +" \u2014 "+item.getText());

        deleteBtn.setEnabled(false);
        addBtn.setEnabled(false);
        editBtn.setEnabled(false);

        // Only regular collections accept new compounds; every XRef item can be edited, and
        // deletion follows the item's own flag, which is off for "My favorites".
        if (item instanceof XRefSourceListItem) {
            XRef xref = ((XRefSourceListItem)item).getXRef();
            if (xref.getType() == XRef.Type.Collection) {
                addBtn.setEnabled(true);
                Content content = ((XRefSourceListItem)item).getContent();
                addBtn.setToolTipText("Add a new record for "+content.getName());
            }
            else {
                addBtn.setEnabled(false);
            }
            
            deleteBtn.setEnabled(((XRefSourceListItem)item).isDeletionAllowed());
            editBtn.setEnabled(true);
        }
        else if (item instanceof AbstractTask) {
            // tasks are selected..
            taskPane.setTask((AbstractTask)item);
            ((CardLayout)homePane.getLayout()).show(homePane, "task");
            // Tasks can be deleted from here once finished, which doDelete checks.
            viewControl.setEnabled(false);
            deleteBtn.setEnabled(true);
        }

        // don't do anything else...
        if (!(item instanceof ContentSourceListItem)) {
            // Non-content items clear the status and stop before any loading or display.
            statusLabel.setText(null);
            reloadBtn.setEnabled(false);
            return;
        }

        reloadBtn.setEnabled(true);
        final ContentSourceListItem citem = (ContentSourceListItem)item;
        // Unloaded content starts loading after a 500 ms single-shot delay on the event thread.
        if (!citem.isLoaded()) {
            javax.swing.Timer loadTimer = new javax.swing.Timer (500, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        citem.load();
                    }
                });
            loadTimer.setRepeats(false);
            loadTimer.start();
        }

        // A non-zero badge counter is cleared 5 seconds after the selection.
        if (item.getCounterValue() > 0) {
            // this is a totally arbitrary threshold...
            javax.swing.Timer counterTimer = new javax.swing.Timer (5000, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        // reset the counter
                        item.setCounterValue(0);
                    }
                });
            counterTimer.setRepeats(false);
            counterTimer.start();
        }

        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        final Content content = citem.getContent();
        
        importBtn.setEnabled(content.isImportSupported());
        exportBtn.setEnabled(content.isExportSupported());

        newDatasetBtn.setEnabled(true);
        filterBtn.setEnabled(true);
        dynColBtn.setEnabled(true);
        
        // The total is formatted with locale grouping, e.g. "MLBD — Compounds (12,345 total)".
        String title = getMainFrame().getTitle() 
            +" ("+nf.format(content.getTotalSize())
            +" total)";
        getMainFrame().setTitle(title);
        searchControl.setHintText("Search "+content.getName());

        // update the context...
        TripodAppContext.getInstance().setContent(content);
        setPaneContent (content);

        viewControl.setEnabled(true);
        // The control is first enabled as a whole, then limited to the views this content
        // supports.
        viewControl.setEnabled(content.getSupportedViews());
        viewControl.setView(content.getView());

        // set search control to the associated query object..
        searchControl.setQuery(content.getQuery());
        // set lastViewed after 3 seconds; 
        // if user quickly click thro' content don't save the timestamp
        Timer timer = new Timer (3000, new ActionListener () {
                // lastViewed is saved only if the same content is still selected when the 3 second
                // timer fires.
                public void actionPerformed (ActionEvent e) {
                    if (getCurrentContent() == content) {
                        content.setLastViewed(new Date ().getTime());
                    }
                }
            });
        timer.setRepeats(false);
        timer.start();

        // now update status label
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    // The label is filled on a later event-thread turn, after this handler has
                    // finished.
                    updateStatusLabel (content);
                }
            });
        
        // now display the content
        showContent ();
    }

    /**
     * Clicks are ignored; all work happens on selection.
     */
    public void sourceListItemClicked 
        (SourceListItem item, Button mouseButton, int clickCount) {}

    /**
     * Expansion callbacks are only logged.
     */
    public void sourceListWillExpand (SourceListCategory category) {
        logger.info(category+" will expand");
    }
    
    public void sourceListWillExpand (SourceListItem item) {
        System.err.println(item+" will expand");
    }

    public void sourceListWillCollapse (SourceListCategory category) {}
    public void sourceListWillCollapse (SourceListItem item) {}
    
    /**
     * The label shows the content size with grouping, e.g. "1,200 compounds", plus the content's
     * status after a comma when non-empty. A size of 1 drops a trailing "s" from the lowercased
     * name, so "Compounds" with one record reads "1 compound".
     */
    void updateStatusLabel (Content content) {
        int size = content.getSize();
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);

        String name = content.getName().toLowerCase();
        if (size == 1 && name.charAt(name.length()-1) == 's') {
            name = name.substring(0,name.length()-1);
        }
        StringBuilder mesg = new StringBuilder (nf.format(size)+" "+name);
        
        String status = content.getStatus();
        if (status.length() > 0) {
            mesg.append(", "+status);
        }
        statusLabel.setText(mesg.toString());
    }

    // format to specified max length, truncate and add ellipsis if
    // necessary
    static String format (String s, int max) {
        // Strings shorter than max come back unchanged; longer ones keep max-3 characters plus
        // "...", so a 12-character string with max 8 becomes 5 characters plus "...", exactly 8.
        if (s.length() < max) {
            return s;
        }
        StringBuilder sb = new StringBuilder (s.substring(0, max-3));
        sb.append("...");
        return sb.toString();
    }

    public void sourceListCategoryClicked
        (SourceListCategory category, Button mouseButton, int clickCount) {}
    
    /**
     * Prints the event source, property name and both values to standard output.
     */
    public void propertyChange (PropertyChangeEvent e) {
        Object source = e.getSource();
        String property = e.getPropertyName();
        e.getNewValue();

        System.out.println(source.getClass()+": prop="+property
                           +" old="+e.getOldValue()
                           +" new="+e.getNewValue());
    }

    /**
     * Icons come from the shared IconFactory, optionally at a given pixel size.
     */
    protected ImageIcon getImageIcon (String name) {
        return IconFactory.getInstance().getImageIcon(name);
    }

    protected ImageIcon getImageIcon (String name, int size) {
        return IconFactory.getInstance().getImageIcon(name, size);
    }
}
