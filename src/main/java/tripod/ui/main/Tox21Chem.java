/*
 * Builds and runs the desktop client window for browsing the contents, collections and filters
 * that a data source manager serves. Startup runs initialize, which sets up the shared app context
 * and manager, and then ready, which builds the toolbar, the source list, the card panes and the
 * bottom bar, subscribes to the event bus and queues the source-list fill. Selecting an item in
 * the source list decides which Content is current, and that drives button states, the title, the
 * status line and the shown view. Toolbar buttons and the context menu call the do* methods; these
 * reuse lazily built dialogs whose inner subclasses run registry work as app-context tasks and
 * then add nodes through updateNode or updateFilter. The categories map is filled only by
 * configureSourceList, and the dialogs, the delete task and searchPerformed all look up entries in
 * it. Shutdown either stops the server in a worker that then exits the JVM, or only hides the
 * window.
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
 * Implements several listener interfaces: the source list reports selection, clicks and expansion
 * here, the search field reports searches, the event bus delivers search and content-change events
 * through onEvent, and the constructor registers the object as a property listener on itself.
 */
public class Tox21Chem extends SingleFrameApplication implements
        SourceListClickListener, SourceListSelectionListener,
        SourceListWillExpandListener, PropertyChangeListener, SearchListener,
        EventSubscriber {

    private static Logger logger = Logger
            .getLogger(Tox21Chem.class.getName());
    
    static final String PREF_DATASOURCE = "data-source";
    
    /**
     * Category names double as keys in the categories map and as the visible category titles, so a
     * name given to setCategoryLoadStatus or categories.get must match one passed to newCategory.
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
     * Key for client properties
     */
    static final String CLIENT_PROP_COLLECTION = "tag-pane";
    /**
     * createInfoPane stores the ContextPane under this key, next to the TagPane stored under
     * CLIENT_PROP_COLLECTION.
     */
    static final String CLIENT_PROP_CONTEXTPANE = "context-pane";
    static final String CLIENT_PROP_INFOSPLIT = "info-split";
    static final String CLIENT_PROP_CURATORPANE = "curator-pane";


    /**
     * Set in initApp from the singleton context. It later supplies the task list, the shared file
     * chooser and the app name used in prompts.
     */
    private TripodAppContext appctx;
    /**
     * Frame title captured in ready, with the version suffix added when one is set. goHome
     * restores it, and item selection builds the longer title from it.
     */
    private String appTitle;
    /**
     * Each dialog field starts null. It is built on first use, centred on the main frame and then
     * reused, so its state carries over between openings unless the caller resets it.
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
     * Created inside createBottomBar. The updateStatusLabel text goes here, and the label is
     * cleared whenever no content item is selected.
     */
    private JLabel statusLabel;
    /**
     * CardLayout panel holding one card per Content.View, keyed by the view's toString, filled by
     * showContent.
     */
    private JComponent viewPane;
    /**
     * CardLayout panel with the cards "home", "task", "entity" and "view"; the "view" card is the
     * split holding viewPane and the info pane.
     */
    private JComponent homePane;
    /**
     * Disabled until a content item is selected. Its "view" property listener forwards changes to
     * setView.
     */
    private ViewControl viewControl;
    /**
     * Bound by showContent to the current component view's range model, and disabled when that
     * model is absent.
     */
    private JSlider slider;
    /**
     * Split between viewPane on the left and the info pane on the right. setPaneContent reads the
     * info pane back from it.
     */
    private JSplitPane infoSplit;
    /**
     * Search field that also opens the structure dialog; hint text and query follow the selected
     * content.
     */
    private SearchTextField searchControl;
    private TaskPane taskPane;
    private EntityPane entityPane;
    /**
     * All assigned in createToolBar. Several of them (folder, add, filter, collection, dynamic
     * collection) are menu items in the "+" popup rather than toolbar buttons. goHome, showContent
     * and sourceListItemSelected each toggle their enabled state.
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

    /**
     * Created in createMainPane. Its model is replaced each time configureSourceList runs.
     */
    private SourceList sourceList;
    /**
     * Category name to category, filled by newCategory. A later call with the same name replaces
     * the entry, so it always points at the categories of the latest model.
     */
    private Map<String, SourceListCategory> categories = 
        new HashMap<String, SourceListCategory>();

    /**
     * Taken from the app context in initApp. It tells whether the server is diskless, and that
     * choice decides exit confirmation and shutdown behaviour.
     */
    private DataSourceManager dsManager;
    /**
     * Locator used for the current source list, set in setupSourceList.
     */
    private DataSourceLocator dsLocator;


    /**
     * Background worker that shows an undecorated, always-on-top modal notice while dsman.shutdown
     * runs off the event thread. It then exits the JVM with status 1 if shutdown threw and 0
     * otherwise.
     */
    static class ShutdownApp extends SwingWorker<Throwable, String> {
        DataSourceManager dsman;
        JDialog diag;
        JLabel label;
        
        ShutdownApp (DataSourceManager dsman) {
            this.dsman = dsman;

            // The notice is built on the event thread even when the worker is created elsewhere.
            // Because the dialog is modal, setVisible(true) in this runnable does not return until
            // done() hides it; a modal dialog keeps pumping events, so done() can still run
            // meanwhile.
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        // A null owner makes the notice independent of the main frame, which may
                        // already be hidden by the time it appears.
                        diag = new JDialog ((Frame)null, true);
                        diag.setUndecorated(true);
                        if (diag.isAlwaysOnTopSupported()) {
                            diag.setAlwaysOnTop(true);
                        }
                        
                        JPanel pane = new JPanel
                        (new MigLayout ("", "[grow,fill]"));
                        JLabel icon = new JLabel (IconFactory.getInstance()
                                                  .getIcon("Icon.tox21"));
                        pane.add(icon, "growy");
                            
                        JTextArea area = new JTextArea (2, 20);
                        area.setBackground(Color.white);
                        area.setEditable(false);
                        area.setLineWrap(true);
                        area.setWrapStyleWord(true);
                        area.setText("Shutting down Tox21Chem server...");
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
         * The shutdown exception is returned as the result instead of thrown, so done() can read
         * it through get() and choose the exit status.
         */
        protected Throwable doInBackground () {
            try {
                dsman.shutdown();
            }
            catch (Exception ex) {
                return ex;
            }
            return null;
        }

        /**
         * Runs on the event thread once the shutdown attempt has finished. It hides the notice
         * first, so the modal setVisible call started in the constructor can return.
         */
        protected void done () {
            diag.setVisible(false);
            
            try {
                Throwable t = get();
                if (t != null) {
                    logger.log
                        (Level.WARNING, "Problems encountered while shutting down server", t);
                }
                
                // Exit status follows the result, for example 0 after a clean shutdown and 1 when
                // shutdown returned an exception.
                System.exit(t != null ? 1 : 0);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Shutting down tripod", ex);
            }
        }
    }

    /**
     * Import dialog that runs the import as an app-context task instead of on the event thread.
     */
    class SiphonImportDialog extends ImportDialog {
        SiphonImportDialog (Frame owner) {
            super (owner);
        }

        protected void doImport (final Content content,
                                 final String name,
                                 final String source,
                                 final Map options,
                                 final Map<String, String[]> props) {
            // Unlike the create and update tasks, this one is not marked remove-on-success, so it
            // stays listed after finishing.
            AbstractTask task = appctx
                .addTask(new AbstractTask ("Importing \""+name+"\"...") {
                        protected void doWork () throws Exception {
                            importContent (content, name, source, options, props);
                        }
                    });
            task.start();
        }

        /**
         * Creates a new Collection XRef named after the import, tags it with the content's
         * registry name, saves it and adds its nodes through updateCollection. Only the node whose
         * content has the same name as the chosen content receives the data; every other returned
         * node is marked unloaded.
         */
        void importContent (Content content,
                            String name,
                            String source,
                            Map options,
                            Map<String, String[]> props) throws Exception {
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef(name, XRef.Type.Collection);
            // The "XRefRegistry" value is what updateNode reads to decide how many per-registry
            // child nodes the collection gets.
            xref.add("XRefRegistry", content.getRegistry().getName());
            xreg.update(xref);
            List <XRefSourceListItem> xitems = updateCollection (xref);
            for (XRefSourceListItem x : xitems) {
                Content c = x.getContent();
                // Matches by content name, not identity, because updateCollection builds nodes
                // over their own ContentManager instances.
                if (c.getName().equals(content.getName())) {
                    // this is the content we expect to handle the import...
                    c.importData(xref, source, options, props);
                }
                else {
                    // mark the content as not loaded so when
                    // it is activated it reloads the content
                    x.setLoaded(false);
                }
            }

            // force reload of filter/content categories so filters
            // and compounds can be reflashed
            setCategoryLoadStatus (FILTERS, false);
            // Marking every top-level Contents item unloaded makes sourceListItemSelected call
            // load() the next time one of them is selected.
            setCategoryLoadStatus (CONTENTS, false);
        }
    }

    /**
     * New-collection dialog whose creation runs as an app-context task that is removed from the
     * list once it succeeds.
     */
    class SiphonNewDatasetDialog extends NewDatasetDialog {
        SiphonNewDatasetDialog (Frame owner) {
            super (owner);
        }

        protected void doCreate (final Content content,
                                 final String name,
                                 final String desc) {
            AbstractTask task = appctx
                .addTask(new AbstractTask ("Creating empty collection \""
                                           +name+"\"...") { 
                        protected void doWork () throws Exception {
                            create (content, name, desc);
                        }
                    });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * Unlike the import path, which calls add, this sets the "XRefRegistry" value with set,
         * replacing any value already there. A null or empty description leaves "Description"
         * unset.
         */
        void create (Content content, String name, String desc)
            throws Exception {
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef(name, XRef.Type.Collection);
            if (desc != null && desc.length() > 0)
                xref.set("Description", new String[]{desc});
            xref.set("XRefRegistry",
                     new String[]{content.getRegistry().getName()});
            xreg.update(xref);
            // Adds the new collection to the Collections category. The XRef is saved first, so the
            // nodes reflect the stored record.
            updateCollection(xref);            
        }
    }

    /**
     * Dialog for registering one molecule into the collection chosen through setXRef. xitem must
     * be set before doAdd runs, because both the task and the registration config read it.
     */
    class SiphonAddCompoundDialog extends AddCompoundDialog {
        XRefSourceListItem xitem;

        SiphonAddCompoundDialog (Frame owner) {
            super (owner);
        }

        protected void doAdd (final Content content, final Molecule mol) {
            // After a successful registration it reloads the target collection node and marks the
            // Contents items unloaded, so their counts refresh on the next selection.
            AbstractTask task = appctx.addTask(new AbstractTask ("Registering compound \""+mol.getName()+"\"...") {
                    protected void doWork () throws Exception {
                        Compound cmpd = add (content, mol);
                        if (cmpd != null) {
                            setMessage 
                                ("Compound "+cmpd.getId()+" registered!");
                            xitem.reload();
                            setCategoryLoadStatus (CONTENTS, false);
                        }
                    }
                });
            task.start();
        }

        /**
         * Builds a registration config for the target collection with fragment generation off. It
         * maps every molecule property to a field of the same name, then registers the molecule's
         * SDF text in the content's CompoundRegistry. A null content fails with
         * IllegalArgumentException before any registry call.
         */
        Compound add (Content content, Molecule mol) throws Exception {
            if (content == null)
                throw new IllegalArgumentException
                    ("No content specified!");

            CompoundRegistrationConfig config = 
                new CompoundRegistrationConfig (xitem.getXRef());    
            config.setGenerateFragments(false); // always turn off fragmentation
            // Properties are taken by index from 0 to getPropertyCount()-1; a molecule with keys
            // "A" and "B" adds the mappings A→A and B→B.
            for (int i = 0; i < mol.getPropertyCount(); ++i) {
                String prop = mol.getPropertyKey(i);
                config.addProperty(prop, prop);
            }
            
            CompoundRegistry reg = content.getRegistry(CompoundRegistry.class);
            return (Compound)reg.register(config, mol.toFormat("sdf"));
        }
        
        /**
         * Also points the dialog at the node's content. The caller casts the selected item, and
         * addBtn is enabled only when a Collection XRef item is selected.
         */
        void setXRef (XRefSourceListItem xitem) {
            this.xitem = xitem;
            setContent (xitem.getContent());
        }
    }

    /**
     * Create and edit dialog for substructure filters. Both paths run as tasks that are removed on
     * success.
     */
    class SiphonNewFilterDialog extends NewFilterDialog {
        SiphonNewFilterDialog (Frame owner) {
            super (owner);
        }

        protected void doCreate (final Content content,
                                 final String name,
                                 final String desc,
                                 final XRef.Operation oper,
                                 final String[][] args) {
            AbstractTask task = appctx.addTask(new AbstractTask ("Creating filter \""+name+"\"...") { 
                    protected void doWork () throws Exception {
                        create (content, name, desc, oper, args);
                    }
                });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * Called when an existing filter node is edited. It saves the node's own XRef, which the
         * dialog has already changed.
         */
        protected void doUpdate (final XRefSourceListItem source) {
            logger.info("Updating filter "+source.getText());
            AbstractTask task = appctx
                .addTask(new AbstractTask ("Updating filter \"" + source.getText()  + "\"...") {
                        protected void doWork () throws Exception {
                            update (source);
                        }
                    });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * Saves the XRef, switches the icon between plus and minus funnels by operation, and
         * schedules a single reload of the node two seconds later on the event thread.
         */
        void update (XRefSourceListItem source) throws Exception {
            XRefRegistry xreg = source.getContent().getRegistry(XRefRegistry.class);
            logger.info("Updating "+source.getXRef());
            xreg.update(source.getXRef());
            source.setIcon(source.getXRef().getOperation()
                           == XRef.Operation.Inclusion
                           ? getImageIcon ("Icon.funnel_plus")
                           : getImageIcon ("Icon.funnel_minus"));
            Timer timer = new Timer (2000, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        source.reload();
                    }
                });
            timer.setRepeats(false);
            timer.start();
        }

        /**
         * Builds one substructure evaluator per row of args and creates a Filter XRef for
         * compounds from them. Each row needs at least four entries: entry 0 and entry 3 go in as
         * strings, entry 2 must parse as a decimal integer (for example "2" gives 2) or the task
         * fails with NumberFormatException, and entry 1 is not read.
         */
        void create (Content content, String name, String desc,
                     XRef.Operation oper, String[][] args)
            throws Exception {
            // The array's runtime type is CompoundFilterSubstructure[], so only that type may be
            // stored in it; any other Evaluator would raise ArrayStoreException.
            XRef.Evaluator[] filters = new CompoundFilterSubstructure[args.length];
            for (int i = 0; i < args.length; ++i) {
                logger.info("adding filter \""
                            +args[i][2]+"\"..."+args[i][3]);
                filters[i] = new CompoundFilterSubstructure 
                    (args[i][0], args[i][3], Integer.parseInt(args[i][2]));
            }

            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef
                (name, Compound.class, XRef.Type.Filter, filters);
            // The second registry write happens only when the operation differs from what
            // createXRef produced or a non-empty description was given.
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
            // Appends the new filter node to the Filters category.
            updateFilter (xref);
        }
    }

    /**
     * Create and edit dialog for dynamic collections, which are defined by one expression filter.
     */
    class SiphonNewDynamicCollectionDialog extends NewDynamicCollectionDialog {
        SiphonNewDynamicCollectionDialog (Frame owner) {
            super (owner);
        }

        protected void doCreate (final Content content,
                                 final String name,
                                 final String desc,
                                 final String oper,
                                 final String expr) {
            AbstractTask task = appctx.addTask(new AbstractTask ("Creating dynamic collection \""+name+"\"...") { 
                    protected void doWork () throws Exception {
                        create (content, name, desc, oper, expr);
                    }
                });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        void create (Content content, String name, String desc,
                     String oper, String expr)
            throws Exception {
            // The operation name and expression from the dialog go straight into the filter that
            // the new DynamicCollection XRef evaluates.
            JEPFilter filter = new JEPFilter (oper, expr);
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            XRef xref = xreg.createXRef
                (name, Compound.class, XRef.Type.DynamicCollection, filter);
            // A second registry write happens only when a non-empty description was given.
            if (desc != null && desc.length() > 0) {
                xref.set("Description", new String[]{desc});
                xreg.update(xref);
            }
            updateCollection (xref);
        }

        protected void doUpdate (final XRefSourceListItem source) {
            AbstractTask task = appctx
                .addTask(new AbstractTask
                         ("Updating dynamic collection \"" + source.getText()
                          + "\"...") {
                        protected void doWork () throws Exception {
                            update (source);
                        }
                    });
            task.setRemoveOnSuccess(true);
            task.start();
        }

        /**
         * Same save-and-delayed-reload sequence as the filter update, without the icon change.
         */
        void update (XRefSourceListItem source) throws Exception {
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
     * Tooltip for XRef nodes is their "Description" value; categories and every other item get
     * none.
     */
    class ItemToolTipProvider implements SourceListToolTipProvider {
        @Override
        public String getTooltip(SourceListCategory category) {
            return null;
        }

        @Override
        public String getTooltip(SourceListItem item) {
            if (item instanceof XRefSourceListItem) {
                return (String)((XRefSourceListItem)item)
                    .getXRef().get("Description");
            }
            return null;
        }   
    }

    /**
     * One popup reused for every XRef node. createContextMenu records the right-clicked node, and
     * each menu action is dispatched by its label, compared without case.
     */
    class CollectionsContextMenu 
        extends JPopupMenu 
        implements SourceListContextMenuProvider, ActionListener {

        XRefSourceListItem xitem;
        JMenuItem renameItem, editItem, delItem;
            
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

            addSeparator();

            add (item = new JMenuItem ("Delete"));
            item.setToolTipText("Delete collection/filter");
            item.addActionListener(this);
            delItem = item;

            addSeparator();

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
        }
        
        /**
         * Returning null suppresses the menu for anything other than an XRef node, and also clears
         * the recorded node.
         */
        public JPopupMenu createContextMenu(SourceListItem item) {
            if (!(item instanceof XRefSourceListItem)) {
                xitem = null;
                return null;
            }
            
            xitem = (XRefSourceListItem)item;
            
            return this;
        }

        /**
         * A JMenuItem with no explicit action command reports its label, which is why the labels
         * are compared here. Apart from Rename, the actions work on the source list's current
         * selection, not on xitem; show() only opens the menu when the two are the same item.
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

        public JPopupMenu createContextMenu(SourceListCategory category) {
            return null;
        }
        
        public JPopupMenu createContextMenu() {
            return null;
        }

        /**
         * Opens only when the selected item is the node the menu was built for. For the entry
         * named "My favorites" (compared without case), Rename, Edit and Delete are disabled,
         * while Reload, Export and Copy stay available.
         */
        public void show (Component c, int x, int y) {
            SourceListItem item = sourceList.getSelectedItem();
            if (item instanceof XRefSourceListItem
                && item == xitem) {
                boolean myfav = item.getText()
                    .equalsIgnoreCase("My favorites");
                editItem.setEnabled(!myfav);
                renameItem.setEnabled(!myfav);
                delItem.setEnabled(!myfav);
                super.show(c, x, y);
            }
        }
    }


    /**
     * Property changes on the application itself go to propertyChange, which only prints them.
     */
    protected Tox21Chem () {
        addPropertyChangeListener(this);
    }

    protected void setDataSourceManager (DataSourceManager dsManager) {
        this.dsManager = dsManager;
    }

    protected DataSourceManager getDataSourceManager () {
        return dsManager;
    }
    
    /**
     * An optional first argument is a path handed to initApp; with no arguments null is passed.
     */
    protected void initialize(String[] argv) {
        initApp ( argv.length > 0 ? new File (argv[0]) : null );
    }

    /**
     * Sets up the singleton app context from the path and takes its data source manager. Any
     * failure is logged, shown in an error pane, and the JVM exits with status 1. Returns the
     * context's first-run flag.
     */
    boolean initApp (File path) {
        boolean firstTime = false;
        
        try {
            appctx = TripodAppContext.getInstance();
            firstTime = appctx.init(path);
            setDataSourceManager(appctx.getDataSourceManager());
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't initialize app", ex);
            ErrorInfo err = new ErrorInfo
                ("FATAL ERROR", "Unable to initialize Tox21Chem server",
                 "Please contact us at "+appctx.getAppURL()+" for help!",
                 null,
                 ex,
                 Level.SEVERE,
                 null);
            JXErrorPane.showDialog(null, err);
            System.exit(1);
        }
        
        return firstTime;
    }
    
    /**
     * Order matters here. createToolBar creates viewControl, searchControl and the buttons, and
     * createMainPane creates sourceList, homePane, slider and statusLabel; goHome at the end
     * touches all of them. setupSourceList is queued for a later event-thread pass, so the window
     * appears before the data source is queried.
     */
    protected void ready () {
        FrameView view = getMainView();
        JFrame frame = view.getFrame();
        appTitle = frame.getTitle();
        // An optional "tripod-version" system property is appended to the title in brackets; for
        // example the value 2.1 turns the title "App" into "App [2.1]".
        String ver = System.getProperty("tripod-version", null);
        if (ver != null) {
            appTitle += " [" + ver + "]";
            frame.setTitle(appTitle);
        }

        UnifiedToolBar toolbar = createToolBar ();
        // Width 0 lets the layout choose the width, while the toolbar height is fixed at 48
        // pixels.
        toolbar.getComponent().setPreferredSize(new Dimension (0, 48)); 
        frame.add(toolbar.getComponent(), BorderLayout.NORTH); 
        frame.add(createMainPane()); 
        frame.setIconImage(getImageIcon("Icon.tox21").getImage());
        MacUtils.makeWindowLeopardStyle(frame.getRootPane()); 
        WindowUtils.createAndInstallRepaintWindowFocusListener(frame);
        
        // Only a disk-backed server asks for confirmation on exit; a diskless one exits without
        // asking.
        if (!dsManager.isDiskless()) {
            addExitListener(new Application.ExitListener() {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        return JOptionPane.showConfirmDialog
                            (source, 
                             "Exit "+appctx.getAppName()+"?",
                             "Confirmation",
                             JOptionPane.YES_NO_OPTION)
                            == JOptionPane.YES_OPTION;
                    }
                    public void willExit (EventObject e) { }
                });
        }
        
        show(view);

        // a starting size of at least 800x600, as MLBD has
        if (frame.getWidth() < 800 || frame.getHeight() < 600) {
            // Both dimensions are reset together, so a 1024x500 frame becomes 800x600.
            frame.setSize(800, 600);
        }

        // Both event types arrive at the single onEvent(Object), which dispatches by type.
        EventBus.subscribe(ContentChangeEvent.class, this);
        EventBus.subscribe(SearchEvent.class, this);
        
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    setupSourceList ();
                }
            });

        // Starts on the welcome card with every content-dependent control disabled.
        goHome ();
    }
    
    /**
     * The framework's shutdown always forces the server down.
     */
    @Override
    protected void shutdown () {
        shutdown (true);
    }
    
    /**
     * Calls the framework's shutdown first. With force, or when the server is diskless,
     * ShutdownApp stops the server and then exits the JVM; otherwise the server keeps running and
     * only the main view is hidden.
     */
    protected void shutdown (boolean force) {
        super.shutdown();
        
        if (dsManager != null) {
            if (force || dsManager.isDiskless()) {
                logger.info("Shutting down "
                            +(dsManager.isDiskless()?"diskless":"")+" server...");
                new ShutdownApp(dsManager).execute();
            }
            else {
                logger.info("Hiding browser UI; server is still "
                            +"running in background...");
            }
        }
        
        hide (getMainView());
    }
    
    /**
     * In the application framework the default end step exits the JVM. This empty override leaves
     * exiting to ShutdownApp.done, or skips it while the server keeps running.
     */
    protected void end() {
    }

    /**
     * The framework requires startup. Window construction happens in ready instead.
     */
    protected void startup () {
    }
    
    /**
     * Left side, in order: padding, home, import, export, reload, a gap, the "+" popup button,
     * edit, delete, another gap. Right side: the view switcher, the search field and the feedback
     * button. Every content-dependent control starts disabled.
     */
    protected UnifiedToolBar createToolBar () {
        UnifiedToolBar toolbar = new UnifiedToolBar();

        // start with some padding for children components.
        Box spacer  = Box.createHorizontalBox();
        spacer.add(Box.createHorizontalStrut(5));
        toolbar.addComponentToLeft(spacer);
        
        homeBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.home")));
        homeBtn.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    goHome ();
                }
            });
        toolbar.addComponentToLeft(homeBtn);

        // A click on the import button goes through this action, which calls doImport.
        AbstractAction importAction = new AbstractAction ("",
                                                          getImageIcon ("Icon.database_import")) {
                public void actionPerformed(ActionEvent e) {
                    doImport ();
                }
            };
        importBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.database_import")));
        importBtn.setEnabled(false);
        importBtn.setToolTipText("Import data");
        importBtn.setAction(importAction);
        toolbar.addComponentToLeft(importBtn);

        exportBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.database_export")));
        exportBtn.setEnabled(false);
        exportBtn.setToolTipText("Export data");
        exportBtn.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    doExport ();
                }
            });
        toolbar.addComponentToLeft(exportBtn);

        reloadBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.bin24")));
        reloadBtn.setEnabled(false);
        reloadBtn.setToolTipText("Reload content");
        // A direct cast. reloadBtn is enabled only while a ContentSourceListItem is selected.
        reloadBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    ContentSourceListItem item = (ContentSourceListItem)
                        sourceList.getSelectedItem();
                    item.reload();
                }
            });
        toolbar.addComponentToLeft(reloadBtn);

        spacer  = Box.createHorizontalBox();
        spacer.add(Box.createHorizontalStrut(10));
        toolbar.addComponentToLeft(spacer);

        /*
         * create collection
         */
        final JPopupMenu popup = new JPopupMenu ();
        // Menu items used as create commands. Each one opens the matching lazily built dialog
        // through a do* method.
        folderBtn = new JMenuItem ("Folder");
        folderBtn.setIcon(getImageIcon("Icon.folder"));
        popup.add(addBtn = new JMenuItem ("Compound"));
        addBtn.setIcon(getImageIcon("Icon.compound", 16));
        popup.add(filterBtn = new JMenuItem ("Filter"));
        filterBtn.setIcon(getImageIcon("Icon.funnel"));
        popup.add(newDatasetBtn = new JMenuItem ("Collection"));
        newDatasetBtn.setIcon(getImageIcon("Icon.tag"));
        popup.add(dynColBtn = new JMenuItem ("Dynamic Collection"));
        dynColBtn.setIcon(getImageIcon("Icon.join"));
        // Opens the create popup 30 pixels below the button's top edge, so it drops just under it.
        AbstractButton add = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.plus24")));
        add.setToolTipText("Create new content");
        add.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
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
        newDatasetBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doCreateNew ();
                }
            });

        dynColBtn.setToolTipText("Create new dynamic collection");
        dynColBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doCreateNewDynCollection ();
                }
            });

        editBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.pencil24") ));
        editBtn.setToolTipText("Edit collection/filter");
        editBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    doEdit ();
                }
            });
        toolbar.addComponentToLeft(editBtn);

        deleteBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.eraser24") ));
        deleteBtn.setToolTipText("Delete collection/filter");
        deleteBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    doDelete ();
                }
            });
        toolbar.addComponentToLeft(deleteBtn);

        spacer  = Box.createHorizontalBox();
        spacer.add(Box.createHorizontalStrut(10));
        toolbar.addComponentToLeft(spacer);

        final JPopupMenu molPopup = new JPopupMenu ();
        rgroupBtn = new JMenuItem ("R-group");
        molPopup.add(rgroupBtn);
        rgroupBtn.setToolTipText("Perform R-group analysis");
        
        molBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.mol24")));
        molBtn.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    molPopup.show((JComponent)e.getSource(), 0, 30);
                }
            });
        

        AbstractButton feedbackBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon ("Icon.balloon")));
        feedbackBtn.setToolTipText
            ("Please provide feedback to help us improve the software");
        // Feedback dialog is created on first click and reused afterwards.
        feedbackBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    if (feedbackDialog == null) {
                        feedbackDialog = new FeedbackDialog  (getMainFrame());
                        UIUtil.centerComponent(getMainFrame(), feedbackDialog);
                    }
                    feedbackDialog.setVisible(true);
                }
            });
        
        // add controls to toolbar...
        viewControl = new ViewControl ();
        // Any change of the "view" property is logged, and setView is queued for a later
        // event-thread pass.
        viewControl.setEnabled(false);
        viewControl.addPropertyChangeListener
            ("view", new PropertyChangeListener () {
                    public void propertyChange (PropertyChangeEvent e) {
                        logger.info(e.getPropertyName()+": old="
                                    +e.getOldValue()+" new="
                                    +e.getNewValue());
                        SwingUtilities.invokeLater(new Runnable () {
                                public void run () {
                                    setView ((Content.View)e.getNewValue());
                                }
                            });
                    }
                });
        // Sets the initial List view before the source list exists. When the queued setView runs,
        // no content is selected, so it does nothing.
        viewControl.setView(Content.View.List);
        toolbar.addComponentToRight(new LabeledComponentGroup 
                                    ("", viewControl).getComponent());
        toolbar.addComponentToRight(spacer);
        toolbar.addComponentToRight(spacer);

        // Structure search reuses one dialog, preloaded each time with the field's current text.
        searchControl = new SearchTextField () {
                protected void structureSearchInvoked () {
                    if (strucDialog == null) {
                        strucDialog = createStructureDialog (this);
                    }
                    strucDialog.setSearch(getText());
                    strucDialog.setVisible(true);
                }
            };
        // Typed searches come back to searchPerformed.
        searchControl.addSearchListener(this);

        toolbar.addComponentToRight(new LabeledComponentGroup
                                    ("", searchControl).getComponent());
        toolbar.addComponentToRight(feedbackBtn);
        
        return toolbar;
    }
    
    /**
     * Sizes the dialog 500x400 and centres it on the main frame. A query run in the dialog is
     * handed back to the given field's search method.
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
    
    /**
     * Resets the controls and switches to the welcome card.
     */
    protected void goHome () {
        goHome (true);
    }
    
    /**
     * Resets the title, search field, status text and every content-dependent control. The
     * showHome flag only decides whether the home card is shown: a plain deselection passes false
     * and keeps the current card.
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
     * On platforms without a system tray, it only registers an exit check and returns. Elsewhere
     * it installs a tray icon whose menu toggles the window or confirms a full server shutdown.
     */
    protected void setupTrayIcon () {
        if (!SystemTray.isSupported()) {
            logger.info("** SystemTray is not supported "
                        +"on this platform!");
            
            addExitListener(new Application.ExitListener () {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        // showConfirmDialog without an option type offers Yes, No and Cancel.
                        // OK_OPTION and YES_OPTION share the value 0, so Yes allows exit; a
                        // diskless server skips the question.
                        return dsManager.isDiskless()
                            ||JOptionPane.showConfirmDialog
                            (source, 
                             "Shutting down "
                             +appctx.getAppName()+" server?") 
                            == JOptionPane.OK_OPTION;
                    }
                    public void willExit(EventObject e) {}
                });
            return;
        }

        PopupMenu popup = new PopupMenu ();
        MenuItem item;
        popup.add(item = new MenuItem ("Show/hide client"));
        item.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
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
                public void actionPerformed(ActionEvent e) {
                    Frame f = getMainFrame();
                    f.setVisible(true);
                    f.setExtendedState(Frame.NORMAL);
                    if (JOptionPane.showConfirmDialog
                        (getMainFrame(), "Shutting down "
                         +appctx.getAppName()+" server?")
                        == JOptionPane.YES_OPTION) {
                        shutdown (true);
                    }
                }
            });
            
        SystemTray tray = SystemTray.getSystemTray();
        // The icon is scaled to the smaller tray dimension; a 16x24 slot gives a 16-pixel icon.
        Dimension dim = tray.getTrayIconSize();
        TrayIcon trayIcon = new TrayIcon 
            (getImageIcon("Icon.logo3", Math.min(dim.width, dim.height))
             .getImage(), "Local "+appctx.getAppName()+" application server", popup);
        // Activating the tray icon only brings the window back; it never hides it.
        trayIcon.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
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
     * The will-expand listener is detached while the model is rebuilt, so the rebuild cannot fire
     * expansion callbacks. It is added back on a later event-thread pass, after events queued
     * during the rebuild.
     */
    protected void setupSourceList () {
        sourceList.removeSourceListWillExpandListener(this);
        
        try {
            dsLocator = dsManager.getLocator();
            configureSourceList (sourceList, dsLocator);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't configure source list", ex);
            // After showing the error it asks the manager for a locator again and tries once more;
            // a second failure is only logged.
            JXErrorPane.showDialog (ex);
            
            // bail out to local locator
            dsLocator = dsManager.getLocator();
            try {
                configureSourceList (sourceList, dsLocator);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Can't configure local source list", e);
            }
        }

        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    sourceList.addSourceListWillExpandListener(Tox21Chem.this);
                }
            });
    }

    /**
     * Sets the loaded flag on the top-level ContentSourceListItems of the named category; child
     * items under folders are not touched. Names not registered through newCategory throw
     * IllegalArgumentException.
     */
    void setCategoryLoadStatus (String name, boolean loaded) {
        SourceListCategory category = categories.get(name);
        if (category == null)
            throw new IllegalArgumentException
                ("Bad category specified: "+name);
        
        for (SourceListItem item : category.getItems()) {
            if (item instanceof ContentSourceListItem) {
                ((ContentSourceListItem)item).setLoaded(loaded);
            }
        }
    }

    /*
     * asynchronous loading of content from a data source
     */
    void loadContents (DataSourceListItem dsItem) {
        // Only direct children of the data source item that are content items are loaded; other
        // kinds are skipped.
        for (SourceListItem item : dsItem.getChildItems()) {
            if (item instanceof ContentSourceListItem) {
                logger.info("asynchronous loading of "
                            +dsItem.getText()+"/"+item.getText()+"...");
                ((ContentSourceListItem)item).load();
            }
        }
    }
    
    /**
     * With no current content, the query goes to every top-level content in Contents; otherwise
     * only to the current one. Either way it runs once, 500 ms later, on the event thread.
     */
    public void searchPerformed (SearchEvent e) {
        final Content content = getCurrentContent();
        if (content == null) {
            final SourceListCategory contents = categories.get(CONTENTS);
            Timer timer = new Timer (500, new ActionListener () {
                    public void actionPerformed (ActionEvent ae) {
                        // reflash event to content
                        for (SourceListItem item : contents.getItems()) {
                            if (item instanceof ContentSourceListItem) {
                                Content c = ((ContentSourceListItem)item).getContent();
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
     * The menu bar holds File, Edit, View and Help.
     */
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
     * The About dialog is kept in the listener's own field, so one instance serves every click.
     */
    JMenu createHelpMenu () {
        JMenu menu = new JMenu ("Help");
        JMenuItem item;
        
        menu.add(item = new JMenuItem ("About "
                                       + appctx.getAppName()));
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
     * Resolves the locator for the given data source, rebuilds the source list on it and returns
     * the locator.
     */
    DataSourceLocator configureSourceList (SourceList srcList,
                                                DataSource datasource)
        throws Exception {
        DataSourceLocator locator = dsManager
            .getLocator(datasource);
        configureSourceList (srcList, locator);
        return locator;
    }
    
    /**
     * Overloads are chosen at compile time, so the casts are what send each event to its typed
     * handler; calling onEvent(event) without a cast would call this method again without end.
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
     * The search field is updated before the search runs, so it shows the query that came from
     * elsewhere.
     */
    public void onEvent (SearchEvent e) {
        searchControl.setQuery(e.getQuery());
        searchPerformed (e);
    }

    /**
     * Ignores events for content that is not currently selected. An "error" event shows its
     * message and stops there. A "view" event moves the view control, whose listener then calls
     * setView; any other property only refreshes the status line and repaints the list.
     */
    public void onEvent (ContentChangeEvent e) {
        Content content = e.getContent();
        if (content != getCurrentContent())
            return;
        
        String prop = e.getName();
        if (prop.equals("error")) {
            Throwable ex = (Throwable)e.getNewValue();
            JOptionPane.showMessageDialog
                (getMainFrame(), ex.getMessage(), "Error",
                 JOptionPane.ERROR_MESSAGE);
            return;
        }
        else if (prop.equals("view")) {
            viewControl.setView((Content.View)e.getNewValue());
        }

        updateStatusLabel (content);
        sourceList.getComponent().repaint();
    }
    
    void configureSourceList (SourceList srcList,
                                   DataSourceLocator locator)
        throws Exception {

        // Each call replaces the whole model, and newCategory replaces the categories map entries
        // by name. Categories are added in the order Contents (not collapsible), Filters,
        // Collections, Tasks; the first three share one ContentManager on the locator.
        SourceListModel model = new SourceListModel ();
        srcList.setModel(model);
        ContentManager contentManager = new ContentManager (locator);
        
        ContentSourceListCategory contents = newCategory(model, CONTENTS, false);
        contents.setContentManager(contentManager);
        configureContents (srcList, contents);
        
        ContentSourceListCategory folders = newCategory(model, FILTERS);
        folders.setContentManager(contentManager);
        configureFilters (srcList, folders);
        
        ContentSourceListCategory collections = 
            newCategory(model, COLLECTIONS);
        collections.setContentManager(contentManager);
        configureCollections (srcList, collections);
        
        SourceListCategory tasks = newCategory(model, TASKS);
        appctx.setSourceListTask(srcList, tasks);
    }

    /**
     * Adds one top-level item for each content the manager lists.
     */
    void configureContents  (SourceList srcList,
                                  ContentSourceListCategory contents)
        throws Exception {
        ContentManager contentManager = contents.getContentManager();
        for (Content c : contentManager.getContents()) {
            SourceListItem item = new ContentSourceListItem (c);
            srcList.getModel().addItemToCategory(item, contents);
        }
    }

    void configureCollections (SourceList srcList,
                                    ContentSourceListCategory collections)
        throws Exception {
        // Collections come from the XRef registry of the shared ContentManager.
        XRefRegistry xreg = collections.getContentManager()
            .getRegistry(XRefRegistry.class);

        // The TreeMap orders collections by name. Plain collections are inserted after dynamic
        // ones, so if both kinds share a name, only the plain one is kept.
        Map<String, XRef> sorted = new TreeMap<String, XRef>();
        for (XRef x : xreg.getXRefs(XRef.Type.DynamicCollection)) {
            sorted.put(x.getName(), x);
        }
        for (XRef x : xreg.getXRefs(XRef.Type.Collection)) {
            sorted.put(x.getName(), x);
        }

        for (XRef x : sorted.values()) {
            if (x.getType() == XRef.Type.DynamicCollection) {                
                // Only a dynamic collection with exactly one evaluator gets an evaluator-specific
                // icon; with none or several, updateNode's default icon stays.
                XRef.Evaluator[] fn = x.get("XRefEval", new XRef.Evaluator[0]);
                if (fn.length == 1) {
                    List<XRefSourceListItem> items = updateNode
                        (srcList.getModel(), collections, x);
                    for (XRefSourceListItem i : items) {
                        i.setIcon(NewDynamicCollectionDialog
                                  .getIcon(fn[0].getName()));
                    }
                }
            }
            else {
                updateNode (srcList.getModel(), collections, x);
            }
        }

        // create my favorite node on the fly;
        XRef favorites = xreg.createXRef
            ("My favorites", XRef.Type.Collection);
        // "My favorites" is built on each configuration and its nodes are locked: the star icon,
        // no deletion and no editing.
        List<XRefSourceListItem> items = updateNode
            (srcList.getModel(), collections, favorites);
        for (XRefSourceListItem i : items) {
            i.setIcon(IconFactory.getInstance().getIcon("Icon.star"));
            i.setDeletionAllowed(false);
            i.setEditable(false);
        }
    }

    /**
     * Adds or extends the nodes for one XRef under a category and returns the newly made XRef
     * nodes, or the existing node when nothing new was needed. Registry names come from the XRef's
     * "XRefRegistry" value, sorted and without duplicates. A collection spread over several
     * registries shows as a folder with one child per registry; a collection in one registry or
     * none is a single leaf.
     */
    List<XRefSourceListItem> updateNode (SourceListModel model,
                                         ContentSourceListCategory parent,
                                         XRef xref) throws Exception {
        // Nodes built here get their own ContentManager over the same locator as the category's.
        ContentManager contentManager = new ContentManager
            (parent.getContentManager().getDataSourceLocator());

        SourceListItem item = null;
        // Only top-level items are matched, by exact text equal to the XRef name.
        for (SourceListItem i : parent.getItems()) {
            if (xref.getName().equals(i.getText())) {
                item = i;
                break;
            }
        }
        
        List<XRefSourceListItem> xitems = new ArrayList<XRefSourceListItem>();
        Set<String> regs = new TreeSet<String>();
        for (String r : xref.get("XRefRegistry", new String[0])) {
            regs.add(r);
        }
        logger.info(xref.getName() + ": " + item+", "+regs.size()+" registries!");
        Icon icon = null;
        // Icon choice: filters get the plus funnel; dynamic collections get their evaluator icon
        // when there is exactly one evaluator, falling back to the join icon; everything else gets
        // the tag icon, or the star icon for "My favorites".
        switch (xref.getType()) {
        case Filter:
            icon = getImageIcon ("Icon.funnel_plus");
            break;

        case DynamicCollection:
            {
                XRef.Evaluator[] fn =
                    xref.get("XRefEval", new XRef.Evaluator[0]);
                if (fn.length == 1) {
                    icon = NewDynamicCollectionDialog
                        .getIcon(fn[0].getName());
                }
                if (icon == null) {
                    icon = getImageIcon ("Icon.join");
                }
            }
            break;

        default:
            icon = getImageIcon ("Icon.tag");
            if (xref.getName().equals("My favorites")) {
                icon = getImageIcon("Icon.star");
            }
        }
        
        // For an existing node, registries it already covers are removed from the set: the leaf's
        // own registry, or each child's. For example, with registries {A, B} and an existing leaf
        // for A, only B is left to add.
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
                // A leaf that gains registries becomes a folder. The new folder goes in at the
                // leaf's old position, the leaf is removed from the category and re-added under
                // the folder, and this order keeps the folder where the leaf was.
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
                for (String r : regs) {
                    XRefSourceListItem i = createXRefSourceListItem
                        (icon, xref, contentManager.getContent(r));
                    model.addItemToItem(i, folder);
                    xitems.add(i);
                }
            }
            else {
                // Nothing new to add, so only the icon is refreshed and the existing node is
                // returned.
                item.setIcon(icon);
                xitems.add((XRefSourceListItem)item);
            }
        }
        else if (regs.size() <= 1) {
            // With no registry listed, the node falls back to the default Compound content; with
            // exactly one, it uses that registry's content.
            Content content = contentManager.getContent(Compound.class);
            if (!regs.isEmpty())
                content = contentManager.getContent(regs.iterator().next());
            
            item = createXRefSourceListItem (icon, xref, content);
            ((XRefSourceListItem)item)
                .setContentManager(contentManager);

            // make sure "My favorites" always appear at the top
            if ("My favorites".equals(xref.getName())) {
                // Index 0 keeps favorites first whatever their name sorts to.
                model.addItemToCategory(item, parent, 0);
            }
            else {
                boolean added = false;
                List<SourceListItem> items = parent.getItems();
                // Inserts before the first item, other than favorites, whose text sorts at or
                // after the new name; the comparison is case-sensitive. With [My favorites, Alpha,
                // Gamma] and the new name "Beta", index 2 is the first such item, so Beta goes
                // before Gamma; if none qualifies, the node is appended.
                for (int i = 0; i < items.size() && !added; ++i) {
                    SourceListItem si = items.get(i);
                    if (!si.getText().equals("My favorites")
                        && si.getText().compareTo(item.getText()) >= 0) {
                        model.addItemToCategory(item, parent, i);
                        added = true;
                    }
                }
                if (!added)
                    model.addItemToCategory(item, parent);
            }
            
            xitems.add((XRefSourceListItem)item);
        }
        else {
            // A new collection spread over several registries is appended as a folder, with one
            // child per registry in sorted registry order.
            item = new XRefSourceListItem (getImageIcon ("Icon.folder"), xref);
            ((XRefSourceListItem)item)
                .setContentManager(contentManager);
            model.addItemToCategory(item, parent);
            for (String r : regs) {
                XRefSourceListItem i = createXRefSourceListItem
                    (icon, xref, contentManager.getContent(r));
                model.addItemToItem(i, item);
                xitems.add(i);
            }
        }
        
        return xitems;
    }

    /**
     * Builds an XRef node bound to a content and icon. Renaming the node in the list renames the
     * XRef and saves it through that content's XRef registry.
     */
    XRefSourceListItem createXRefSourceListItem 
        (Icon icon, XRef xref, Content content) {
        XRefSourceListItem item = new XRefSourceListItem (xref, content);
        item.setIcon(icon);
        item.addPropertyChangeListener(new PropertyChangeListener () {
                public void propertyChange (PropertyChangeEvent e) {
                    if ("text".equals(e.getPropertyName())) {
                        // rename this item
                        XRefSourceListItem xi =
                            (XRefSourceListItem)e.getSource();
                        XRef xf = xi.getXRef();
                        // The XRef is renamed before the save, so a failed save leaves the new
                        // name on the in-memory XRef.
                        xf.setName((String)e.getNewValue());
                        try {
                            XRefRegistry xreg =
                                content.getRegistry(XRefRegistry.class);
                            xreg.update(xf);
                            logger.info("Updating "+xf);
                        }
                        catch (RegistryException ex) {
                            // A RegistryException is reported with the old name; any other runtime
                            // exception is not caught here.
                            ErrorInfo err = new ErrorInfo
                                ("ERROR",
                                 "Can't update Collection/Filter: "+e
                                 .getOldValue(),
                                 "Please report this error!",
                                 null, ex, Level.SEVERE, null);
                            JXErrorPane.showDialog(null, err);
                        }
                    }
                }
            });

        return item;
    }

    /**
     * Adds nodes under the Collections category of the current model, so configureSourceList must
     * have run first.
     */
    List<XRefSourceListItem> updateCollection (XRef xref) throws Exception {
        return updateNode (sourceList.getModel(), (ContentSourceListCategory)
                           categories.get(COLLECTIONS), xref);
    }
    
    /**
     * With no filters in the registry, it creates and saves the two stereocenter filters with
     * their descriptions and locks their nodes against deletion and editing. Otherwise it lists
     * every stored filter and locks any whose name equals a built-in name, including a user filter
     * that happens to use one.
     */
    void configureFilters (SourceList srcList,
                                ContentSourceListCategory content)
        throws Exception {
        XRefRegistry xreg = content.getContentManager()
            .getRegistry(XRefRegistry.class);
        
        XRef[] filters = xreg.getXRefs(XRef.Type.Filter);
        Object[][] builtins = {
            {"Stereo (defined)", "Filter to flag compounds with stereocenters defined",
             new CompoundFilterStereoCenter(CompoundFilterStereoCenter.DEFINED)},
            {"Stereo (undefined)", "Filter to flag compounds that contain unspecified stereocenters",
             new CompoundFilterStereoCenter(CompoundFilterStereoCenter.UNDEFINED)}
        };
        if (filters.length == 0) {
            // first time setup, create some built-in filters
            for (Object[] b : builtins) {
                XRef f = xreg.createXRef
                    ((String)b[0], Compound.class,
                     XRef.Type.Filter, (XRef.Evaluator)b[2]);
                f.set("Description", new String[]{(String)b[1]});
                xreg.update(f);
                
                XRefSourceListItem item = updateFilter
                    (srcList.getModel(), content, f);
                item.setDeletionAllowed(false);
                item.setEditable(false);
            }
        }
        else {
            for (XRef x : filters) {
                XRefSourceListItem item = updateFilter
                    (srcList.getModel(), content, x);
                for (Object[] b : builtins) {
                    if (item.getText().equals(b[0])) {
                        item.setDeletionAllowed(false);
                        item.setEditable(false);
                    }
                }
            }
        }
    }

    /**
     * Adds a node under the Filters category of the current model.
     */
    XRefSourceListItem updateFilter (XRef xref)
        throws Exception {
        return updateFilter (sourceList.getModel(),
                             (ContentSourceListCategory)categories.get(FILTERS),
                             xref);
    }
    
    /**
     * Always appends a new node; unlike updateNode it does not look for an existing one. The
     * content is chosen by the entity class stored under "XRefEntity", and the icon by inclusion
     * or exclusion.
     */
    XRefSourceListItem updateFilter (SourceListModel model,
                                          ContentSourceListCategory filters,
                                          XRef xref)
        throws Exception {
        ContentManager contentManager = new ContentManager
            (filters.getContentManager().getDataSourceLocator());
        
        Class<? extends Entity> cls = (Class<? extends Entity>)
            xref.get("XRefEntity");
        Icon icon = xref.getOperation() == XRef.Operation.Inclusion
                  ? getImageIcon("Icon.funnel_plus")
                  : getImageIcon("Icon.funnel_minus");
        
        XRefSourceListItem item = createXRefSourceListItem
            (icon, xref, contentManager.getContent(cls));
        
        item.setContentManager(contentManager);
        model.addItemToCategory(item, filters);

        return item;
    }

    /**
     * Adds five plain items, one per set operation, each with its own icon. They are not content
     * or XRef items, so selecting one shows no content.
     */
    void configureVenn (SourceList srcList,
                             SourceListCategory parent,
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
            ("Left Exclude", IconFactory.getInstance().getIcon("Icon.set_andnot"));
        srcList.getModel().addItemToCategory(item, parent);

        item = new SourceListItem
            ("Right Exclude", IconFactory.getInstance().getIcon("Icon.set_notand"));
        srcList.getModel().addItemToCategory(item, parent);
    }

    /**
     * Categories are collapsible unless stated otherwise.
     */
    ContentSourceListCategory newCategory (SourceListModel model, String name) {
        return newCategory (model, name, true);
    }

    /**
     * Registers the category in the map under its name before adding it to the model, so later
     * lookups find the newest one.
     */
    ContentSourceListCategory newCategory (SourceListModel model,
                                                String name,
                                                boolean collapsable) {
        ContentSourceListCategory cat = new ContentSourceListCategory (name);
        cat.setCollapsable(collapsable);
        categories.put(name, cat);
        model.addCategory(cat);
        return cat;
    }

    /**
     * Creates the source list with its selection, click, context-menu and tooltip hooks. It also
     * builds homePane, with the view/info split as its "view" card, and the bottom bar, which
     * creates statusLabel and slider. The source list gets a 200-pixel divider.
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
        sourceList.setToolTipProvider(new ItemToolTipProvider ());
        
        JPanel contentPane = new JPanel (new BorderLayout ());
        contentPane.setBorder(BorderFactory.createEmptyBorder());

        homePane = createHomePane ();
        viewPane = new JPanel (new CardLayout ());
        JComponent infoPane = createInfoPane ();
        infoSplit = MacWidgetFactory.createSplitPane(viewPane, infoPane);
        infoSplit.setContinuousLayout(true);
        // A resize weight of 0.8 gives the view pane 80% of any extra width, for example 80 of an
        // extra 100 pixels.
        infoSplit.setResizeWeight(0.8);
        homePane.add(infoSplit, "view");

        contentPane.add(homePane);
                        
        BottomBar bottombar = createBottomBar ();
        contentPane.add(bottombar.getComponent(), BorderLayout.SOUTH);
        
        JSplitPane split = 
            MacWidgetFactory.createSplitPaneForSourceList
            (sourceList, contentPane);
        
        split.setDividerLocation(200);
        controlBar.installDraggableWidgetOnSplitPane (split);
        return split;
    }

    /**
     * A two-card info panel switched by a combo box; the card names must match the combo strings
     * exactly. Both panes are stored as client properties so other code can reach them from the
     * panel.
     */
    protected JComponent createInfoPane () {
        JPanel pane = new JPanel (new BorderLayout ());
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setMinimumSize(new Dimension (0,0));

        // setup the HUD "header-like" control;
        ITunesNavigationHeader hudPanel = new ITunesNavigationHeader ();
        hudPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        hudPanel.setLayout(new BorderLayout ());
        // A width of -1 leaves the width to the layout, while the header height is fixed at 30
        // pixels.
        hudPanel.setPreferredSize(new Dimension (-1, 30));

        final JPanel hudContent = new JPanel (new CardLayout ());

        JComboBox hudCombo = new JComboBox (new String[]{
                "Collections", "Context"
            });
        hudCombo.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    String item = (String)((JComboBox)e.getSource())
                        .getSelectedItem();
                    ((CardLayout)hudContent.getLayout())
                        .show(hudContent, item);
                }
            });
        hudCombo.setUI(new HudComboBoxUI());
        hudPanel.add(hudCombo);
        
        TagPane tpane = new TagPane ();
        hudContent.add(tpane, "Collections");

        ContextPane cpane = new ContextPane ();
        hudContent.add(cpane, "Context");

        ((CardLayout)hudContent.getLayout()).show(hudContent, "Collections");

        pane.putClientProperty(CLIENT_PROP_COLLECTION, tpane);
        pane.putClientProperty(CLIENT_PROP_CONTEXTPANE, cpane);

        pane.add(hudPanel, BorderLayout.NORTH);
        pane.add(hudContent);

        pane.setPreferredSize(new Dimension (200, -1));
        return pane;
    }

    /**
     * Also assigns taskPane and entityPane, which later selection code relies on.
     */
    protected JComponent createHomePane () {
        CardLayout card = new CardLayout ();
        JPanel vpane = new JPanel (card);
        vpane.setMinimumSize(new Dimension (0,0));
        vpane.add(new WelcomePane (), "home");
        vpane.add(taskPane = new TaskPane (), "task");
        vpane.add(entityPane = new EntityPane (), "entity");
        card.show(vpane, "home");
        
        return vpane;
    }

    SourceListControlBar createSourceListControlBar () {
        SourceListControlBar controlBar = new SourceListControlBar();
        return controlBar;
    }
    
    /**
     * The cast assumes the selected item is an XRef node, which holds while addBtn is enabled.
     */
    void doAdd () {
        if (addDialog == null) {
            addDialog = new SiphonAddCompoundDialog (getMainFrame());
            UIUtil.centerComponent(getMainFrame(), addDialog);
        }
        addDialog.setXRef((XRefSourceListItem)sourceList.getSelectedItem());
        addDialog.setVisible(true);
    }
    
    void doFolder () {
    }
    
    /**
     * getCurrentContent is null when the selection is not a content item, and the dialog gets that
     * null.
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
     * The name is reset on every opening so a previous entry does not carry over.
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
            dynColDialog = new SiphonNewDynamicCollectionDialog
                (getMainFrame());
            dynColDialog.setSize(500, 400);
            UIUtil.centerComponent(getMainFrame(), dynColDialog);
        }
        dynColDialog.setName(null);
        dynColDialog.setContent(getCurrentContent());
        dynColDialog.setVisible(true);
    }

    /**
     * Only content items can reload; any other selection is ignored.
     */
    void doReload () {
        SourceListItem item = sourceList.getSelectedItem();
        if (!(item instanceof ContentSourceListItem)) {
            return;
        }
        ((ContentSourceListItem)item).reload();
    }

    void doCopy () {
        SourceListItem item = sourceList.getSelectedItem();
        if (!(item instanceof XRefSourceListItem)) {
            return;
        }
        doCopy ((XRefSourceListItem)item);
    }
    
    /**
     * As a task, saves a new XRef named "Copy of " plus the node text with the same "Description"
     * value. A filter copy keeps the evaluators and operation and goes under Filters; any other
     * type gets a bare XRef of the same type under Collections. The entities are then copied into
     * it by id.
     */
    void doCopy (final XRefSourceListItem xitem) {
        final XRef xref = xitem.getXRef();
        final Content content = xitem.getContent();
        AbstractTask task = appctx
            .addTask(new AbstractTask ("Copying \""+xref.getName()+"\".."){
                    @Override
                    protected void doWork () throws Exception {
                        XRefRegistry xreg = content
                            .getRegistry(XRefRegistry.class);
                        XRef copy = null;
                        if (xref.getType() == XRef.Type.Filter) {
                            String name = "Copy of "+xitem.getText();
                            copy = xreg.createXRef
                                (name, Compound.class, xref.getType(),
                                 xref.get("XRefEval", new XRef.Evaluator[0]));
                            copy.set("Description",
                                     new Object[]{xref.get("Description")});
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

                        // now copy the entities
                        EntityRegistry reg = content.getRegistry();
                        reg.copy(xref, copy.getId());
                    }
                });
        task.start();        
    }
    
    /**
     * Opens the editor that fits the XRef type. Filters and dynamic collections reuse their create
     * dialogs, and anything else uses the generic edit dialog; a non-XRef selection only gets an
     * error message.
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
            {
                if (filterDialog == null) {
                    filterDialog = new SiphonNewFilterDialog
                        (getMainFrame());
                    UIUtil.centerComponent(getMainFrame(), filterDialog);
                }

                // The filter dialog gets its source from a 500 ms timer while setVisible is called
                // right away. If the dialog is modal, setVisible blocks until it closes, and the
                // timer still fires on the event thread while it is open.
                Timer timer = new Timer (500, new ActionListener () {
                        public void actionPerformed (ActionEvent e) {
                            filterDialog.setSource(xi);
                        }
                    });
                timer.setRepeats(false);
                timer.start();
                filterDialog.setVisible(true);
            }
            break;

        case DynamicCollection:
            if (dynColDialog == null) {
                dynColDialog = new SiphonNewDynamicCollectionDialog
                    (getMainFrame());
                dynColDialog.setSize(500, 400);
                UIUtil.centerComponent(getMainFrame(), dynColDialog);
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
     * A task can be removed only once it is done or cancelled. An XRef node is deleted after a Yes
     * answer to a confirmation naming it as a filter or collection; other selections are ignored.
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
                     "Warning",
                     JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (item instanceof XRefSourceListItem) { // collection or filter
            XRefSourceListItem xi = (XRefSourceListItem)item;
            XRef xref = xi.getXRef();
            String name = xref.getType() == XRef.Type.Filter
                ? "filter" :"collection";
            int ans = JOptionPane.showConfirmDialog
                (getMainFrame(), "Really delete "+name+" \""+
                 item.getText()+"\"?", "Confirmation",
                 JOptionPane.YES_NO_OPTION);
            if (ans == JOptionPane.YES_OPTION) {
                doDelete (xi.getContent(), xref);
            }
        }
    }

    /**
     * As a task, removes the XRef from its registry. It then finds the top-level node with an
     * equal XRef in Filters or Collections and hands its removal, plus goHome, to the event
     * thread. Nodes nested under a folder are not matched.
     */
    void doDelete (final Content content, final XRef xref) {
        AbstractTask task =
            appctx.addTask(new AbstractTask ("Deleting \""
                                             +xref.getName()+"\"..") {
                    @Override
                    protected void doWork () throws Exception {
                        XRefRegistry xreg =
                            content.getRegistry(XRefRegistry.class);
                        xreg.remove(xref);
                        final SourceListCategory cat = xref.getType() == XRef.Type.Filter
                            ? categories.get(FILTERS)
                            : categories.get(COLLECTIONS);

                        SourceListItem remove = null;
                        for (SourceListItem item : cat.getItems()) {
                            // Every top-level item in these two categories is cast to an XRef
                            // node.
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
     * Needs a current content that supports export. The shared file chooser gets the content's
     * export accessory and filters, and the first filter becomes the selected one.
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
                (getMainFrame(),
                 "Sorry, data export is currently not\n"
                 +"supported by this content/view!",
                 "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        final JFileChooser fileChooser = appctx.getFileChooser();
        fileChooser.setDialogTitle("Export "+content.getName());
        fileChooser.resetChoosableFileFilters();
        fileChooser.setAccessory(content.getExportComponent());
        // Clearing the selected filter first lets the loop below pick the content's first filter
        // as the default.
        fileChooser.setFileFilter(null);

        for (FileFilter f: content.getExportFileFilters()) {
            if (fileChooser.getFileFilter() == null) {
                fileChooser.setFileFilter(f);
            }
            fileChooser.addChoosableFileFilter(f);
        }

        while (true) {
            int opt = fileChooser.showSaveDialog(getMainFrame());
            // 0 is the approve result; cancel or an error closes without exporting.
            if (0 != opt) {
                return;
            }
            
            final File file = fileChooser.getSelectedFile();
            if (file.exists()) {
                int ans = JOptionPane.showConfirmDialog
                    (getMainFrame(),
                     "File \""+file.getName()+"\" exists; overwrite?",
                     "WARNING", JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE);
                // Only Yes overwrites the file. No, or closing the question, reopens the chooser.
                if (ans != JOptionPane.YES_OPTION) {
                    continue;
                }
            }

            AbstractTask task = appctx
                .addTask(new AbstractTask 
                         ("Exporting to \""+file.getName()+"\"...") {
                        protected void doWork () throws Exception {
                            // The filter is read from the shared chooser when the task runs, and
                            // the stream is closed even if the export throws.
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
     * For an XRef node, the content is looked up by name in the Contents category and the import
     * name defaults to the collection name. For a content item the name stays null, and the import
     * later creates a collection under that name.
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
            content = contents.getContentManager()
                .getContent(xi.getContent().getName());
        }
        else if (item instanceof ContentSourceListItem) {
            content = ((ContentSourceListItem)item).getContent();
        }
        
        if (content == null) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "No content selected!",
                 "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        if (!content.isImportSupported()) {
            JOptionPane.showMessageDialog
                (getMainFrame(),
                 "Sorry, data import is currently not\n"
                 +"supported by this content!",
                 "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (importDialog == null) {
            importDialog = new SiphonImportDialog (getMainFrame());
            importDialog.setSize(500, 400);
            UIUtil.centerComponent(getMainFrame(), importDialog);
        }
        importDialog.setName(name);
        importDialog.setContent(content);
        importDialog.setVisible(true);
    }
    
    /**
     * Applies the view to the current content and queues showContent; with no content nothing
     * changes.
     */
    protected void setView (Content.View view) {
        Content content = getCurrentContent();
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
     * The TagPane is read from the client property that createInfoPane set on the split's right
     * component.
     */
    protected void setPaneContent (Content content) {
        JComponent infoPane = (JComponent)infoSplit.getRightComponent();
        TagPane tpane = (TagPane)infoPane
            .getClientProperty(CLIENT_PROP_COLLECTION);
        tpane.setContent(content);
    }
    
    /**
     * With no current content it disables the content controls and stops. Otherwise it binds or
     * disables the slider from the component view, switches to the "view" card and shows the
     * component under the card named after the current view.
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
            molBtn.setEnabled(false);
            return;
        }

        ComponentView cv = content.getComponentView();
        if (cv == null)
            return;
        
        // now reconfigure slider if supported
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
        // Adding the component again moves it here, because a Swing component has only one parent.
        viewPane.add(cv.getComponent(), view.toString());
        ((CardLayout)viewPane.getLayout()).show(viewPane, view.toString());
        cv.getComponent().invalidate();
    }
    
    /**
     * Returns null before createMainPane has run and whenever the selection is not a content item.
     */
    protected Content getCurrentContent () {
        if (sourceList != null) {
            SourceListItem item = sourceList.getSelectedItem();
            return item instanceof ContentSourceListItem
                ? ((ContentSourceListItem)item).getContent() : null;
        }
        return null;
    }
    
    protected DataSourceDialog getDataSourceDialog () {
        if (dsDialog == null) {
            dsDialog = new DataSourceDialog (getMainFrame(), dsManager);
            UIUtil.centerComponent(getMainFrame(), dsDialog);
        }
        return dsDialog;
    }

    /**
     * Holds the status label in the centre and, on the right, a 150-pixel slider between minus and
     * plus icons next to a toggle for the info pane.
     */
    protected BottomBar createBottomBar () {
        BottomBar bottombar = new BottomBar (BottomBarSize.SMALL);
        bottombar.installWindowDraggerOnWindow(getMainFrame());

        bottombar.addComponentToCenter
            (MacWidgetFactory.makeEmphasizedLabel
             (statusLabel = new JLabel ()));
        
        slider = new JSlider ();
        Dimension dim = slider.getPreferredSize();
        dim.width = 150;
        slider.setPreferredSize(dim);
        slider.setUI(new SliderUI (slider));
        slider.setEnabled(false);
        JPanel sp = new JPanel (new BorderLayout (5, 0));
        sp.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        sp.setOpaque(false);
        sp.add(new JLabel (MacIcons.MINUS), BorderLayout.WEST);
        sp.add(new JLabel (MacIcons.PLUS), BorderLayout.EAST);
        sp.add(slider);

        JPanel bp = new JPanel (new BorderLayout (10, 0));
        bp.setOpaque(false);
        final Icon leftIcon = getImageIcon
            ("Icon.smallLeftTriangle");
        final Icon rightIcon = getImageIcon
            ("Icon.smallRightTriangle");
        JComponent btn = MacButtonFactory.createGradientButton
            (rightIcon, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        JButton btn = (JButton)e.getSource();
                        // The button starts with the right icon. A click switches to the left icon
                        // and pushes the divider to its maximum, hiding the info pane; the next
                        // click switches back and restores the last divider location.
                        Icon icon = btn.getIcon() == leftIcon
                            ? rightIcon : leftIcon;
                        btn.setIcon(icon);
                        btn.setPressedIcon(icon);
                        infoSplit.setDividerLocation
                            (icon == rightIcon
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

    /**
     * A null selection resets the controls but keeps the current card. Otherwise it sets the title
     * to the base title, a dash and the item text, then enables the controls that fit the item;
     * only content items continue past the early return to load, count and show their content.
     */
    public void sourceListItemSelected (SourceListItem item) {
        if (item == null) {
            goHome (false);
            return;
        }
        
        item.getParent();
        getMainFrame().setTitle(appTitle + " \u2014 " + item.getText());
        
        folderBtn.setEnabled(false);
        deleteBtn.setEnabled(false);
        addBtn.setEnabled(false);
        editBtn.setEnabled(false);
        molBtn.setEnabled(false);
        
        // Add and molecule actions apply only to plain collections; delete follows the node's own
        // flag, while edit and folder are enabled for every XRef node.
        if (item instanceof XRefSourceListItem) {
            XRef xref = ((XRefSourceListItem)item).getXRef();
            if (xref.getType() == XRef.Type.Collection) {
                addBtn.setEnabled(true);
                molBtn.setEnabled(true);
                Content content = 
                    ((XRefSourceListItem)item).getContent();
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

        if (!(item instanceof ContentSourceListItem)) {
            statusLabel.setText(null);
            reloadBtn.setEnabled(false);
            return;
        }

        reloadBtn.setEnabled(true);
        
        final ContentSourceListItem citem = (ContentSourceListItem)item;
        // An unloaded item is loaded once, 500 ms later, on the event thread.
        if (!citem.isLoaded()) {
            // give a chance for asynchronous update...
            Timer loadTimer = new Timer (500, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        citem.load();
                    }
                });
            loadTimer.setRepeats(false);
            loadTimer.start();
        }
        
        // A positive counter is cleared once, five seconds after selection.
        if (item.getCounterValue() > 0) {
            // a timer to reset the counter value to 0 after a while
            Timer counterTimer = new Timer (5000, new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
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
        
        // The total is formatted with grouping, so 12345 shows as "12,345" in an English locale.
        String title = getMainFrame().getTitle()
            +" (" + nf.format(content.getTotalSize()) + " total)";
        getMainFrame().setTitle(title);
        
        searchControl.setHintText("Search "+content.getName());
        TripodAppContext.getInstance().setContent(content);
        setPaneContent (content);
        viewControl.setEnabled(true);
        viewControl.setEnabled(content.getSupportedViews());
        viewControl.setView(content.getView());
        searchControl.setQuery(content.getQuery());

        // The content's last-viewed time is stored only if it is still selected three seconds
        // later.
        Timer timer = new Timer (3000, new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    if (getCurrentContent() == content) {
                        content.setLastViewed(new Date ().getTime());
                    }
                }
            });
        timer.setRepeats(false);
        timer.start();
        
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    updateStatusLabel (content);
                }
            });

        showContent ();
    }
    
    public void sourceListItemClicked (SourceListItem item,
                                       SourceListClickListener.Button mouseButton,
                                       int clickCount) {
    }

    public void sourceListWillExpand (SourceListCategory category) {
        logger.info(category + " will expand");
    }
    public void sourceListWillExpand (final SourceListItem item) {
        System.err.println(item + " will expand");
    }
    public void sourceListWillCollapse (SourceListCategory category) {}
    public void sourceListWillCollapse (SourceListItem item) {}

    /**
     * Shows the size, the lower-cased content name and any non-empty status. A size of 1 drops a
     * trailing "s", so "Compounds" with size 1 gives "1 compound" and size 2 gives "2 compounds".
     */
    void updateStatusLabel (Content content) {
        int size = content.getSize();
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        String name = content.getName().toLowerCase();
        if (size == 1 && name.charAt(name.length()-1) == 's') {
            name = name.substring(0, name.length()-1);
        }
        StringBuilder mesg = new StringBuilder
            (nf.format(size) + " " + name);
        String status = content.getStatus();
        if (status.length() > 0)
            mesg.append(", "+status);
        statusLabel.setText(mesg.toString());
    }

    /**
     * Strings shorter than max come back unchanged. Others are cut to max-3 characters plus "...",
     * so the result is exactly max long: format("abcdefghij", 8) gives "abcde..." and
     * format("abcd", 4) gives "a...".
     */
    static String format (String s, int max) {
        if (s.length() < max) {
            return s;
        }

        StringBuilder sb = new StringBuilder (s.substring(0, max-3));
        sb.append("...");
        return sb.toString();
    }
    
    public void sourceListCategoryClicked(SourceListCategory category, 
                                          SourceListClickListener.Button mouseButton,
                                          int clickCount) {
    }

    /**
     * Only prints the source class, property name and old and new values to standard output.
     */
    public void propertyChange (PropertyChangeEvent e) {
        Object source = e.getSource();
        e.getNewValue();
        
        System.out.println(source.getClass()+": prop="+e.getPropertyName()
                           +" old="+e.getOldValue()+" new="+e.getNewValue());
    }

    /**
     * Icons come from the shared IconFactory by name; the two-argument form also passes a size.
     */
    protected ImageIcon getImageIcon(String name) {
        return IconFactory.getInstance().getImageIcon(name);
    }
    
    protected ImageIcon getImageIcon(String name, int size) {
        return IconFactory.getInstance().getImageIcon(name, size);
    }    
}
