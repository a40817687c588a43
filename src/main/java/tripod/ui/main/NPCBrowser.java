/*
 * Builds and runs the main window of a desktop browser for data sources and their contents, on the
 * Swing application framework's single-frame lifecycle. Startup runs initialize and then initApp,
 * which chooses the config, the session directory and the DataSourceManager. ready() then builds
 * the toolbar, the source list, the home and view cards, the info pane and the bottom bar,
 * subscribes to the event bus, and fills the source list later on the event thread. Selecting a
 * content item drives the title, info panes, view control, search hint, slider and the visible
 * card, and searches go to the selected content or, with none selected, to each item under
 * Contents. Data source items hold a locator, and a busy "Please wait..." child marks one that is
 * not connected; connect, edit, disconnect and expand swap its children to match. Shutdown either
 * runs a background worker that stops the server and exits the JVM, or only hides the window while
 * the server keeps running.
 */
package tripod.ui.main;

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
import com.explodingpixels.widgets.PopupMenuCustomizer;
import com.explodingpixels.widgets.PopupMenuCustomizerUsingStrings;
import com.explodingpixels.widgets.WindowUtils;
import com.jgoodies.looks.plastic.PlasticFileChooserUI;
import com.jidesoft.utils.Lm;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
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
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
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
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

import tripod.core.DataSource;
import tripod.core.DataSourceRegistry;
import tripod.core.Query;
import tripod.core.TripodContext;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;
import tripod.core.server.DataSourceManager;
import tripod.core.server.LocalDataSourceConfig;
import tripod.ui.base.plaf.SliderUI;
import tripod.ui.content.ComponentView;
import tripod.ui.content.Content;
import tripod.ui.content.Content.View;
import tripod.ui.content.ContentChangeEvent;
import tripod.ui.content.ContentManager;
import tripod.ui.event.SearchEvent;
import tripod.ui.event.SearchListener;
import tripod.ui.util.UIUtil;

/**
 * A graphical browser to access and manage data sources and their contents.
 */
public class NPCBrowser extends SingleFrameApplication 
    implements SourceListClickListener, 
               SourceListSelectionListener, 
               SourceListWillExpandListener,
               PropertyChangeListener,
               SearchListener, EventSubscriber {
    
    private static Logger logger = Logger.getLogger(NPCBrowser.class.getName());

    static final String PREF_DATASOURCE = "data-source";

    /**
     * Category names double as keys into the categories map (see newCategory), so the title shown
     * in the source list and the string used for lookups are the same value; renaming one renames
     * both.
     */
    static final String CONTENTS = "Contents";
    static final String DATASOURCES = "Data Sources";
    static final String REPOSITORIES = "Repositories";
    static final String TASKS = "Tasks";
    static final String COLLECTIONS = "Collections";
    static final String USERS = "Users";

    /**
     * Text of the busy placeholder child under a data source item that is not connected.
     * expandDataSourceItem finds the placeholder by comparing child text with this constant, so a
     * real child with this exact text would be taken for the placeholder.
     */
    static final String WAIT_ITEM = "Please wait...";
    
    /**
     * Keys under which createInfoPane stores its panes as client properties on the info pane;
     * setPaneContent reads the tag and curator entries back through the same keys, so the strings
     * must match on both sides.
     */
    static final String CLIENT_PROP_TAGPANE = "tag-pane";
    static final String CLIENT_PROP_CONTEXTPANE = "context-pane";
    static final String CLIENT_PROP_INFOSPLIT="info-split";
    static final String CLIENT_PROP_CURATORPANE="curator-pane";
    
    /**
     * Set in initApp from the framework; its local storage directory is redirected to the session
     * folder there.
     */
    private ApplicationContext appctx;
    private String appTitle;
    /**
     * Chosen in initApp: a home given on the command line, else the default config, else one
     * rooted at the framework's local storage directory.
     */
    private LocalDataSourceConfig config;
    /**
     * The dialogs below are created lazily on first use and then reused, so state left in one
     * carries over to its next showing.
     */
    private LogConsoleDialog logDialog;
    private DataSourceDialog dsDialog;
    private StructureDialog strucDialog;
    private FeedbackDialog feedbackDialog;
    private JLabel statusLabel;
    /**
     * CardLayout panel holding one card per view name; showContent adds the current view's
     * component under that name and shows it.
     */
    private JComponent viewPane;
    /**
     * CardLayout panel with a "home" welcome card and a "view" card holding infoSplit; goHome and
     * showContent switch between them.
     */
    private JComponent homePane;
    private ViewControl viewControl;
    /**
     * Shares the current content view's BoundedRangeModel when it has one, so moving it changes
     * the view directly; disabled otherwise.
     */
    private JSlider slider;
    /**
     * Left side is viewPane, right side the info pane whose client properties hold the tag,
     * context and curator panes.
     */
    private JSplitPane infoSplit;
    private SearchTextField searchControl;
    private AbstractButton homeBtn;
    private AbstractButton leftArrowBtn, rightArrowBtn;
    private AbstractButton importBtn, exportBtn;
    private SourceList sourceList;
    /**
     * Filled only by newCategory, keyed by category name; each rebuild of the source list
     * overwrites the entries with the new category objects.
     */
    private Map<String,SourceListCategory> categories
        = new HashMap<String, SourceListCategory>();
    private DataSourceManager dsManager;
    /**
     * The locator the source list was last configured from, set in setupSourceList.
     */
    private DataSourceLocator dsLocator;
    /**
     * Created once in setupFileChooser and shared by every export, which is why doExport resets
     * filters and the accessory each time.
     */
    private JFileChooser fileChooser;

    UIUtil.BouncingHeads bouncing;

    /**
     * Shuts down the server in the background while showing a notice
     */
    static class ShutdownApp extends SwingWorker<Throwable, String> {
        /**
         * Manager whose shutdown() runs off the event thread in doInBackground.
         */
        DataSourceManager dsman;
        JDialog diag;
        JLabel label;

        /**
         * The notice is built later on the event thread, so diag is assigned asynchronously. The
         * dialog is modal, so setVisible(true) blocks inside that runnable while a secondary event
         * loop keeps dispatching; that is how done() can still run on the event thread and hide
         * it.
         */
        ShutdownApp (DataSourceManager dsman) {
            this.dsman = dsman;
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        // A null owner with modal true gives an application-wide modal box;
                        // undecorated and, where supported, always on top, so it reads as a bare
                        // notice.
                        diag = new JDialog ((Frame)null, true);
                        diag.setUndecorated(true);
                        if (diag.isAlwaysOnTopSupported()) {
                            diag.setAlwaysOnTop(true);
                        }
                        
                        JPanel pane = new JPanel 
                            (new MigLayout ("","[grow,fill]"));
                        JLabel icon = new JLabel 
                            (IconFactory.getInstance()
                             .getIcon("Icon.npc_logo32"));
                        pane.add(icon, "growy");
                        
                        JTextArea area = new JTextArea (2, 20);
                        area.setBackground(Color.white);
                        area.setEditable(false);
                        area.setLineWrap(true);
                        area.setWrapStyleWord(true);
                        area.setText("Shutting down NPC server...");
                        pane.add(area, "growx, wrap 2");
                        // The panel takes the text area's white background so icon and text appear
                        // as one surface.
                        pane.setBackground(area.getBackground());
                        pane.setBorder(BorderFactory
                                       .createEmptyBorder(2, 2, 2, 2));
                        
                        diag.getContentPane().add(pane);
                        diag.pack();
                        UIUtil.centerComponent(diag);
                        diag.setVisible(true);
                    }
                });
        }

        /**
         * Returns the failure instead of throwing so done() can choose the exit status; null means
         * the shutdown finished cleanly.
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
         * Hides the notice first, then exits with status 1 when a Throwable was returned and 0
         * otherwise. Should get() itself throw, for example on interruption, the catch only logs
         * it and System.exit is not reached.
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
                System.exit(t!=null ? 1 : 0);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Shutting down tripod", ex);
            }
        }
    }

    /**
     * One popup is kept and rebuilt for each request; dsItem remembers which item the menu was
     * opened on, so actionPerformed acts on that item and not on the current selection.
     */
    class DataSourceContextMenu implements SourceListContextMenuProvider,
                                           ActionListener  {
        JPopupMenu popup = new JPopupMenu ();
        DataSourceListItem dsItem;

        /**
         * Returning null gives no menu, so only data source items have a context menu.
         */
        public JPopupMenu createContextMenu (SourceListItem item) {
            if (!(item instanceof DataSourceListItem))
                return null; // we don't want any context menu for other items
            
            dsItem = (DataSourceListItem)item;
            customizeMenu ();
            return popup;
        }
        
        /**
         * Listeners are detached before removeAll so discarded items do not keep calling this
         * provider. The first entry reads Disconnect or Connect from isReady(), and
         * actionPerformed matches these labels in lower case, so menu text and command strings
         * must stay in step.
         */
        void customizeMenu () {
            for (Component c : popup.getComponents()) {                
                if (c instanceof JMenuItem) {
                    ((JMenuItem)c).removeActionListener(this);
                }
            }
            popup.removeAll();
            
            JMenuItem item;
            popup.add(item = new JMenuItem (dsItem.isReady() 
                                            ? "Disconnect" : "Connect"));
            item.addActionListener(this);

            popup.addSeparator();
            popup.add(item = new JMenuItem ("Edit"));
            item.addActionListener(this);
            
            popup.addSeparator();
            popup.add(item = new JMenuItem ("Delete"));
            item.addActionListener(this);
        }
        
        public JPopupMenu createContextMenu (SourceListCategory category) {
            return null;
        }
        
        public void actionPerformed (ActionEvent e) {
            // A JMenuItem's action command defaults to its label, so "Disconnect" arrives here as
            // "disconnect".
            String cmd = e.getActionCommand().toLowerCase();
            if (cmd.equals("edit")) {
                DataSourceDialog dsDialog = getDataSourceDialog ();
                // showEdit returns true when the user confirms; the edited DataSource replaces the
                // item's entity before the reload, because reloadDataSourceItem builds its new
                // locator from getEntity().
                if (dsDialog.showEdit((DataSource)dsItem.getEntity())) {
                    DataSource ds = dsDialog.getDataSource();
                    dsItem.setEntity(ds);
                    reloadDataSourceItem (dsItem);
                }
            }
            else if (cmd.equals("disconnect")) {
                // Only acts when the item is ready; see disconnectDataSourceItem.
                disconnectDataSourceItem (dsItem);
            }
            else if (cmd.equals("connect")) {
                // Connecting reuses the expansion path, which only works while the busy
                // placeholder is present.
                expandDataSourceItem (dsItem);
            }
        }

        public JPopupMenu createContextMenu () {
            return null;
        }
    }
    
    /**
     * The application listens to its own property changes; propertyChange only prints them.
     */
    protected NPCBrowser () {
        addPropertyChangeListener(this);
    }

    protected void setDataSourceManager (DataSourceManager dsManager) {
        this.dsManager = dsManager;
    }

    protected DataSourceManager getDataSourceManager () {
        return dsManager;
    }

    /**
     * The first command-line argument, when present, is taken as the config home directory; extra
     * arguments are ignored.
     */
    @Override
    protected void initialize (String[] argv) {
        initApp (argv.length > 0 ? new File (argv[0]) : null);
    }

    /**
     * Returns true on first run, meaning the session directory did not exist yet. Example: no path
     * and no default config gives a home of the framework's local storage directory, a session
     * folder inside that home, and then the framework's storage redirected into it. Any failure
     * shows a fatal error dialog and exits with status 1, so callers never see a half-initialized
     * browser.
     */
    boolean initApp (File path) {
        boolean firstTime = false;
        
        try {
            // the app context sets the look and feel, which every component is then made with
            TripodAppContext.getInstance();
            appctx = getContext ();
            if (path != null) {
                config = new LocalDataSourceConfig (path);
            }
            else {
                config = TripodContext.getDefaultConfig();
                if (config == null) {
                    config = new LocalDataSourceConfig 
                        (appctx.getLocalStorage().getDirectory());
                }
            }
            
            // The session folder's existence is the first-run marker; deleting it makes the next
            // start behave as a first run again.
            File session = new File (config.getHome(), "session");
            if (!session.exists()) {
                firstTime = true;
                session.mkdirs();
                
                // set default size, which the frame is packed to when it is shown
                getMainView().getFrame().setPreferredSize(new Dimension (800,600));
            }
            
            // From here on, framework session state (window geometry and the like) is saved under
            // the config home rather than in the default location.
            appctx.getLocalStorage().setDirectory(session);
            
            // The manager is obtained for this config and kept in dsManager; everything later
            // (locators, shutdown, diskless checks) goes through it.
            DataSourceManager dsman = DataSourceManager.getInstance
                (config);
            // by default, we're using GUI-based authentication
            dsman.setAuthenticator(new DataSourceAuthenticator.Swing ());
            setDataSourceManager (dsman);
            
            logger.info("LocalDataSourceConfig: home="+config.getHome()
                        +" port="+config.getPort()+" session="+session);
        }
        catch (IOException ex) {
            ErrorInfo err = new ErrorInfo
                ("FATAL ERROR",
                 "Unable to initialize NPC database!",
                 "It's likely that you do not have proper permissions to\n"
                 +"write to the location "+path+". Please consider installing\n"
                 +"the browser at a different location.  If the problem\n"
                 +"persists, please contact us at http://tripod.example/npc\n"
                 +"for help.",
                 null, ex, Level.SEVERE, null);
            JXErrorPane.showDialog(null, err);
            System.exit(1);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't initialize app", ex);
            ErrorInfo err = new ErrorInfo
                ("FATAL ERROR",
                 "Unable to initialize NPC server",
                 "Please contact us at http://tripod.example/npc for help!",
                 null, ex, Level.SEVERE, null);
            JXErrorPane.showDialog(null, err);
            System.exit(1);
        }

        return firstTime;
    }

    /**
     * Runs after startup. Order matters: the title is read before the version suffix is added, and
     * the toolbar and main pane are built before goHome, which touches viewControl, searchControl,
     * statusLabel, slider, sourceList and the buttons they create.
     */
    protected void ready () {
        FrameView view = getMainView ();
        JFrame frame = view.getFrame();
        appTitle = frame.getTitle();

        // When the tripod-version system property is set to x, the title becomes the frame title
        // followed by " [x]"; appTitle keeps that form for every later title change.
        String ver = System.getProperty("tripod-version", null);
        if (ver != null) {
            appTitle = appTitle+" ["+ver+"]";
            frame.setTitle(appTitle);
        }

        UnifiedToolBar toolbar = createToolBar ();
        // A width of 0 leaves the width to BorderLayout's NORTH slot; only the 48-pixel height
        // matters.
        toolbar.getComponent().setPreferredSize(new Dimension (0,48));
        frame.add(toolbar.getComponent(), BorderLayout.NORTH);
        frame.add(createMainPane ());

        frame.setIconImage
            (getImageIcon("Icon.npc_logo32").getImage());
        MacUtils.makeWindowLeopardStyle(frame.getRootPane());
        WindowUtils.createAndInstallRepaintWindowFocusListener(frame);


        // A diskless manager gets no confirmation, so closing the window exits at once.
        if (!dsManager.isDiskless()) {
            addExitListener(new ExitListener() {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        return JOptionPane.showConfirmDialog
                            (source, "Exit NPC browser?", "Confirmation",
                             JOptionPane.YES_NO_OPTION)
                            == JOptionPane.YES_OPTION;
                    }

                    public void willExit (EventObject e) {}
                });
        }

        // The frame is shown before the event bus subscriptions and the source list are set up.
        show (view);

        // Both event types arrive at onEvent(Object), which dispatches on the runtime type.
        EventBus.subscribe(ContentChangeEvent.class, this);
        EventBus.subscribe(SearchEvent.class, this);

        // Deferred so the window appears before the data source registry is queried and contents
        // begin loading.
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    setupSourceList ();
                }
            });

        setupFileChooser ();
        goHome ();
    }

    void setupFileChooser () {
        fileChooser = new JFileChooser (System.getProperty("user.home"));
        new PlasticFileChooserUI (fileChooser);
    }

    @Override
    protected void shutdown() {
        // The framework's shutdown path always forces the server down; shutdown(false) is the
        // variant that can leave it running.
        shutdown (true);
    }

    /**
     * Calls the framework's shutdown first. With force, or a diskless manager, a ShutdownApp
     * worker stops the server and then exits the JVM; otherwise only the window is hidden and the
     * server keeps running. A null manager, as when initialization never finished, only hides the
     * window.
     */
    protected void shutdown (boolean force) {
        super.shutdown();

        if (dsManager != null) {
            if (force || dsManager.isDiskless()) { 
                logger.info("Shutting down "
                            +(dsManager.isDiskless() 
                              ? "diskless" : "")+" server...");
                new ShutdownApp (dsManager).execute();
            }
            else {
                logger.info("Hiding browser UI; server is still running "
                            +"in background...");
            }
        }      
        hide(getMainView());
    }
    
    /**
     * The body is empty, so the framework's default end step is replaced; the exit calls in this
     * class are in ShutdownApp.done() and initApp's failure paths.
     */
    protected void end () {
    }
    
    @Override
    protected void startup() {
        // grok license
        Lm.verifyLicense
            ("Example Company", "Example Project", "LICENSE_KEY_PLACEHOLDER");
    }

    /**
     * The back and forward arrows start disabled, and export and import start disabled until
     * showContent finds a content that supports them.
     */
    protected UnifiedToolBar createToolBar () {
        UnifiedToolBar toolbar = new UnifiedToolBar ();
        Box b = Box.createHorizontalBox();
        b.add(Box.createHorizontalStrut(5));
        toolbar.addComponentToLeft(b);

        leftArrowBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("",  getImageIcon("Icon.leftarrow")));
        leftArrowBtn.setToolTipText("Go to previous state");
        leftArrowBtn.setEnabled(false);
        toolbar.addComponentToLeft(leftArrowBtn);

        rightArrowBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.rightarrow")));
        rightArrowBtn.setToolTipText("Go to next state");
        rightArrowBtn.setEnabled(false);
        toolbar.addComponentToLeft(rightArrowBtn);

        homeBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.home")));

        homeBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    goHome ();
                }
            });
        toolbar.addComponentToLeft(homeBtn);

        // Both this button and the gear menu's Export data item lead to doExport.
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

        importBtn = MacButtonFactory.makeUnifiedToolBarButton
            (new JButton ("", getImageIcon("Icon.database_import")));
        importBtn.setEnabled(false);
        importBtn.setToolTipText("Import data");
        toolbar.addComponentToLeft(importBtn);
        
        b = Box.createHorizontalBox();
        b.add(Box.createHorizontalStrut(10));
        toolbar.addComponentToLeft(b);

        AbstractButton feedbackBtn = MacButtonFactory.makeUnifiedToolBarButton
          (new JButton ("", getImageIcon("Icon.balloon")));
        feedbackBtn.setToolTipText
          ("Please provide feedback to help us improve the software");
        toolbar.addComponentToLeft(feedbackBtn);
        feedbackBtn.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // The feedback dialog is created and centered only on first use and then
                    // reused.
                    if (feedbackDialog == null) {
                        feedbackDialog = new FeedbackDialog (getMainFrame());
                        UIUtil.centerComponent(getMainFrame(), feedbackDialog);
                    }
                    feedbackDialog.setVisible(true);
                }
            });
        
        // Changes of the "view" property are applied with invokeLater so the content switch
        // happens after the control has finished its own event. Should the initial
        // setView(View.List) fire this listener, setView finds no current content, since
        // sourceList does not exist yet, and does nothing.
        viewControl = new ViewControl ();
        viewControl.setEnabled(false);
        viewControl.addPropertyChangeListener
            ("view", new PropertyChangeListener () {
                    public void propertyChange (PropertyChangeEvent e) {
                        logger.info(e.getPropertyName()+": old="
                                    +e.getOldValue()+" new="+e.getNewValue());
                        SwingUtilities.invokeLater(new Runnable () {
                                public void run () {
                                    setView ((View)e.getNewValue());
                                }
                            });
                        
                    }
                });
        viewControl.setView(View.List);
        toolbar.addComponentToRight(new LabeledComponentGroup
                                    ("", viewControl).getComponent());
        toolbar.addComponentToRight(b);

        toolbar.addComponentToRight(b);
        // The structure search hook opens a lazily built StructureDialog whose queries are fed
        // back into this same field, so structure and text searches share one path.
        searchControl = new SearchTextField () {
                protected void structureSearchInvoked () {
                    if (strucDialog == null) {
                        strucDialog = createStructureDialog (this);
                    }
                    strucDialog.setVisible(true);
                }
            };
        // Typed searches reach searchPerformed through this registration.
        searchControl.addSearchListener(this);
        toolbar.addComponentToRight(new LabeledComponentGroup
                                    ("", searchControl).getComponent());
        
        toolbar.addComponentToRight(b);
        
        return toolbar;
    }

    /**
     * The dialog's search hook forwards the query to the given field, which then notifies its
     * search listeners like a typed search would.
     */
    StructureDialog createStructureDialog (final SearchTextField searchField) {
        Frame f = getMainView().getFrame();
        StructureDialog sd = new StructureDialog (f) {
                protected void search (Query query) {
                    searchField.search(query);
                }
            };
        UIUtil.centerComponent(f, sd);
        
        return sd;
    }

    protected void goHome () {
        goHome (true);
    }

    /**
     * Resets the window to its no-selection state: empty search with the generic hint, no status,
     * the plain title and disabled slider, view control and import/export. With showHome false the
     * currently shown card is left in place.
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
        if (showHome)
            ((CardLayout)homePane.getLayout()).show(homePane, "home");
    }

    /**
     * Installs a system tray icon for showing, hiding and exiting the client
     */
    protected void setupTrayIcon () {
        // Without a system tray, an exit listener is installed instead and the method returns. It
        // allows exit at once for a diskless manager and asks otherwise; the default dialog
        // options include Cancel, and only Yes allows the exit.
        if (!SystemTray.isSupported()) {
            logger.info("** SystemTray is not supported on this platform!");
            addExitListener(new ExitListener() {
                    public boolean canExit (EventObject e) {
                        Component source = (Component)e.getSource();
                        return dsManager.isDiskless()
                            || JOptionPane.showConfirmDialog
                            (source, "Shutting down NPC server?") 
                            == JOptionPane.YES_OPTION;
                    }

                    public void willExit (EventObject e) {}
                });

            return;
        }

        // TrayIcon takes an AWT PopupMenu, so AWT MenuItems are used here rather than Swing ones.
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
                        // setExtendedState(NORMAL) also restores the frame when it was minimized.
                        f.setVisible(true);
                        f.setExtendedState(Frame.NORMAL);
                    }
                }
            });
        
        popup.addSeparator();
        popup.add(item = new MenuItem ("Exit"));
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // The frame is shown and restored first so the confirmation dialog has a
                    // visible parent; Yes leads to shutdown(true), which stops the server and
                    // exits.
                    Frame f = getMainFrame();
                    f.setVisible(true);
                    f.setExtendedState(Frame.NORMAL);
                    
                    if (JOptionPane.showConfirmDialog
                        (getMainFrame(), "Shutting down NPC server?")
                        == JOptionPane.YES_OPTION) {
                        shutdown (true);
                    }
                }
            });
        
        SystemTray tray = SystemTray.getSystemTray();
        // Uses the smaller side of the tray's icon size so the square icon fits; for example, 22
        // by 24 gives 22.
        Dimension dim = tray.getTrayIconSize();
        TrayIcon trayIcon = new TrayIcon 
            (getImageIcon("Icon.logo3", Math.min(dim.width, dim.height))
             .getImage(), "Local NPC application server", popup);
        // Activating the tray icon only brings the frame back; hiding is left to the menu's
        // Show/hide item.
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
     * The will-expand listener is removed while the model is rebuilt so that setExpanded calls in
     * configureDataSources do not trigger expandDataSourceItem. After a failure the error is
     * shown, the locator is fetched again and configuration is tried once more; a second failure
     * is only logged.
     */
    protected void setupSourceList () {
        sourceList.removeSourceListWillExpandListener(this);
        try {
            dsLocator = dsManager.getLocator();
            configureSourceList (sourceList, dsLocator);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't configure source list", ex);
            JXErrorPane.showDialog(ex);
            
            dsLocator = dsManager.getLocator();
            try {
                configureSourceList (sourceList, dsLocator);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Can't configure local source list", e);
            }
        }
        
        logger.info("Loading contents...");
        // Runs even when configuration failed, and returns early if no Contents category exists.
        loadContents ();

        // Re-added through invokeLater so it is registered only after events already queued by the
        // rebuild have been handled.
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    sourceList.addSourceListWillExpandListener(NPCBrowser.this);
                }
            });
    }

    /**
     * Starts loading each content item directly under Contents; items under data source nodes are
     * loaded by loadContents(DataSourceListItem).
     */
    void loadContents () {
        SourceListCategory contents = categories.get(CONTENTS);
        if (contents == null)
            return;
        
        for (SourceListItem item : contents.getItems()) {
            if (item instanceof ContentSourceListItem) {
                logger.info("asynchronous loading of "+item.getText()+"...");
                ((ContentSourceListItem)item).load();
            }
        }
    }

    /**
     * Only direct ContentSourceListItem children of the data source item are loaded; any other
     * child, such as the busy placeholder, is skipped.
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
     * With a content selected, only that content is searched. With none selected, the same query
     * goes to each content item under the Contents category, not to those under data source nodes.
     * Both cases run later on the event thread.
     */
    public void searchPerformed (final SearchEvent e) {
        final Content content = getCurrentContent();
        if (content == null) {
            final SourceListCategory contents = categories.get(CONTENTS);
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        for (SourceListItem item : contents.getItems()) {
                            if (item instanceof ContentSourceListItem) {
                                Content c = ((ContentSourceListItem)item)
                                    .getContent();
                                c.search(e.getQuery());
                            }
                        }
                    }
                });
        }
        else {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        content.search(e.getQuery());
                    }
                });
        }
    }
    
    /**
     * The File, Edit, View and Advanced menus are created without items; only Window and Help get
     * entries here.
     */
    protected JMenuBar createMenuBar () {
        JMenuBar menubar = new JMenuBar ();
        menubar.setName("mainMenuBar");
        menubar.add(new JMenu ("File"));
        menubar.add(new JMenu ("Edit"));
        menubar.add(new JMenu ("View"));
        menubar.add(new JMenu ("Advanced"));
        menubar.add(createWindowMenu ());
        menubar.add(createHelpMenu ());
        return menubar;
    }

    JMenu createWindowMenu () {
        JMenu menu = new JMenu ("Window");
        JMenuItem item;
        menu.add(item=new JMenuItem ("Log console"));
        item.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // The log console is created on first use and the same dialog is shown
                    // afterwards.
                    if (logDialog == null)
                        logDialog = new LogConsoleDialog (getMainFrame());
                    logDialog.setVisible(true);
                }
            });
        
        return menu;
    }

    JMenu createHelpMenu () {
        JMenu menu = new JMenu ("Help");
        JMenuItem item;
        menu.add(item = new JMenuItem ("About NPC browser"));
        item.addActionListener(new ActionListener () {
                // Held as a field of this listener, so the about dialog is built once and reused.
                AboutDialog aboutDialog;
                
                public void actionPerformed (ActionEvent e) {
                    if (aboutDialog == null)
                        aboutDialog = new AboutDialog (getMainFrame());
                    aboutDialog.setVisible(true);
                }
            });
        return menu;
    }
    
    /**
     * Builds the whole list from the locator for the given data source instead of the manager's
     * default, and returns that locator to the caller.
     */
    DataSourceLocator configureSourceList
        (SourceList srcList, DataSource datasource) throws Exception {
        DataSourceLocator locator = dsManager.getLocator(datasource);
        configureSourceList (srcList, locator);
        return locator;
    }

    /**
     * The cast selects the typed overload at compile time; any other event type is only logged.
     */
    public void onEvent (Object event) {
        if (event instanceof SearchEvent)
            onEvent ((SearchEvent)event);
        else if (event instanceof ContentChangeEvent)
            onEvent ((ContentChangeEvent)event);
        else
            logger.info("Unknown event: "+event);
    }
    
    /**
     * Puts the event's query into the search field first, then takes the same path as a typed
     * search.
     */
    public void onEvent (SearchEvent e) {
        searchControl.setQuery(e.getQuery());
        searchPerformed (e);
    }

    /**
     * Events about any content other than the selected one are ignored. An "error" property shows
     * the Throwable's message and returns before the status update; "view" syncs the view control.
     * Each other property still refreshes the status label and repaints the source list so
     * counters and busy marks update.
     */
    public void onEvent (ContentChangeEvent e) {
        Content content = e.getContent();
        if (content != getCurrentContent())
            return;
        
        String prop = e.getName();
        if (prop.equals("error")) {
            Throwable ex = (Throwable)e.getNewValue();
            JOptionPane.showMessageDialog
                (getMainFrame(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        else if (prop.equals("view")) {
            viewControl.setView((View)e.getNewValue());
        }

        updateStatusLabel (content);
        sourceList.getComponent().repaint();
    }

    void configureSourceList  (SourceList srcList, DataSourceLocator locator)
        throws Exception {
        
        // The whole model is replaced, dropping every earlier item. The Contents category cannot
        // be collapsed; the Data Sources category lists the data sources the locator knows.
        SourceListModel model = new SourceListModel ();
        srcList.setModel(model);
        
        SourceListCategory contents = newCategory (model, CONTENTS, false);
        configureContents (srcList, contents, locator);
        // Contents is filled from the main locator before the Data Sources category exists; both
        // categories are registered in the map, so later lookups get these new objects.
        configureDataSources (srcList, newCategory (model, DATASOURCES), locator);
    }

    /**
     * For each registered data source an item is added and, when a ping on a fresh locator
     * succeeds, connected through the manager and loaded. A failed ping, or an error while
     * connecting, leaves a busy placeholder child instead; only the error path changes the icon to
     * network_remove.
     */
    void configureDataSources (SourceList srcList, 
                               SourceListCategory datasources, 
                               DataSourceLocator locator) throws Exception {
        SourceListModel model = srcList.getModel();
        DataSourceRegistry dsreg = locator.getRegistry(DataSourceRegistry.class);
        DataSource[] sources = dsreg.getDataSources();
        // Walks the array from the end, so sources are added in reverse order: for A, B, C the
        // items are added as C, B, A.
        for (int i = sources.length; --i >= 0; ) {
            DataSource ds = sources[i];
            DataSourceListItem item = new DataSourceListItem
                (getImageIcon("Icon.network_ok"), ds);
            model.addItemToCategory(item, datasources);
            
            // A separate locator made straight from the data source is used only for the
            // reachability check; the connection itself comes from the manager.
            DataSourceLocator dsloc = new DataSourceLocator (ds);
            if (dsloc.ping()) {
                try {
                    dsloc = dsManager.getLocator(ds);
                    configureContents(srcList, item, dsloc);
                    item.setLocator(dsloc);
                    loadContents (item);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    item.setIcon(getImageIcon("Icon.network_remove"));
                    SourceListItem dummy;
                    model.addItemToItem
                        (dummy=new SourceListItem(WAIT_ITEM), item);
                    dummy.setBusy(true);
                }
            }
            else {
                System.err.println("Ping failed!");
                SourceListItem dummy;
                model.addItemToItem(dummy=new SourceListItem(WAIT_ITEM), item);
                dummy.setBusy(true);
            }
            // Every data source item is expanded. When called from setupSourceList the will-expand
            // listener is detached, so this does not start a reconnect.
            srcList.setExpanded(item, true);
        }
    }

    /**
     * parent is either a SourceListCategory or SourceListItem
     */
    void configureContents (SourceList srcList, Object parent,
                            DataSourceLocator locator) throws Exception {
        // A new ContentManager is made for each locator, and each of its contents is wrapped in a
        // ContentSourceListItem under the parent. A parent that is neither a category nor an item
        // fails with a ClassCastException at the cast.
        ContentManager contentManager = new ContentManager (locator);
        for (Content c : contentManager.getContents()) {
            SourceListItem item = new ContentSourceListItem (c);
            if (parent instanceof SourceListCategory) {
                srcList.getModel().addItemToCategory
                    (item, (SourceListCategory)parent);
            }
            else {
                srcList.getModel().addItemToItem
                    (item, (SourceListItem)parent);
            }
        }
    }
    
    SourceListCategory newCategory (SourceListModel model, String name) {
        return newCategory (model, name, true);
    }
    
    /**
     * Registers the category under its name, replacing any earlier category with that name, and
     * appends it to the model.
     */
    SourceListCategory newCategory
        (SourceListModel model, String name, boolean collapsable) {
        SourceListCategory cat = new SourceListCategory(name);
        cat.setCollapsable(collapsable);
        categories.put(name, cat);
        model.addCategory(cat);
        return cat;
    }
    
    /**
     * Lays out the source list on the left at 200 pixels; on the right are the home/view cards
     * above the bottom bar. createBottomBar runs inside this method, so slider and statusLabel
     * exist only after it returns.
     */
    protected Component createMainPane () {
        sourceList = new SourceList ();
        TripodAppContext.getInstance().setSourceListTask(sourceList, null);
        sourceList.useIAppStyleScrollBars();
        sourceList.addSourceListSelectionListener(this);
        sourceList.addSourceListClickListener(this);
        // Right-click menus come from DataSourceContextMenu, which offers one only for data source
        // items.
        sourceList.setSourceListContextMenuProvider(new DataSourceContextMenu ());
        
        SourceListControlBar controlBar = createSourceListControlBar ();        
        sourceList.installSourceListControlBar(controlBar);
        
        JPanel contentPane = new JPanel (new BorderLayout ());
        contentPane.setBorder(BorderFactory.createEmptyBorder());
        
        homePane = createHomePane ();

        viewPane = new JPanel (new CardLayout ());
        JComponent infoPane = createInfoPane ();
        infoSplit = MacWidgetFactory.createSplitPane(viewPane, infoPane);
        infoSplit.setContinuousLayout(true);
        // The view pane gets 80 percent of any resize: widening the window by 100 pixels gives it
        // 80 and the info pane 20.
        infoSplit.setResizeWeight(0.8);

        // The "view" card holds the whole split, so showing it reveals both the content view and
        // the info pane.
        homePane.add(infoSplit, "view");
        contentPane.add(homePane);

        BottomBar bottombar = createBottomBar ();
        contentPane.add(bottombar.getComponent(), BorderLayout.SOUTH);
        JSplitPane split = MacWidgetFactory.createSplitPaneForSourceList
            (sourceList, contentPane);
        split.setDividerLocation(200);
        controlBar.installDraggableWidgetOnSplitPane(split);
        
        return split;
    }

    /**
     * A header combo selects a card in hudContent; the combo's strings double as card names, so
     * each label must equal the name its pane is added under. The zero minimum size lets the split
     * collapse this pane fully.
     */
    protected JComponent createInfoPane () {
        JPanel pane = new JPanel (new BorderLayout ());
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setMinimumSize(new Dimension (0, 0));
        
        ITunesNavigationHeader hudPanel = new ITunesNavigationHeader ();
        hudPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        hudPanel.setLayout(new BorderLayout ());
        hudPanel.setPreferredSize(new Dimension (-1, 30));
        final JPanel hudContent = new JPanel (new CardLayout ());
        
        String[] views = {"Filters", "Curators", "Context"};
        JComboBox hudCombo = new JComboBox (views);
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
        hudContent.add(tpane, "Filters");
        CuratorPane ctorPane = new CuratorPane ();
        hudContent.add(ctorPane, "Curators");
        ContextPane cpane = new ContextPane ();
        hudContent.add(cpane, "Context");
        ((CardLayout)hudContent.getLayout()).show(hudContent, "Filters");
        
        // register the panes as client properties so they can be
        // looked up later
        pane.putClientProperty(CLIENT_PROP_TAGPANE, tpane);
        pane.putClientProperty(CLIENT_PROP_CONTEXTPANE, cpane);
        pane.putClientProperty(CLIENT_PROP_CURATORPANE, ctorPane);
        
        pane.add(hudPanel, BorderLayout.NORTH);
        pane.add(hudContent);
        
        // Only the 200-pixel width is meant; the height comes from the split pane.
        pane.setPreferredSize(new Dimension (200, -1));
        
        return pane;
    }

    /**
     * The "home" card is the one goHome shows; createMainPane adds the "view" card afterwards.
     */
    protected JComponent createHomePane () {
        CardLayout card = new CardLayout ();
        JPanel vpane = new JPanel (card);
        vpane.setMinimumSize(new Dimension (0, 0));
        // add home card first
        vpane.add(new WelcomePane (), "home");
        card.show(vpane, "home");
        return vpane;
    }

    SourceListControlBar createSourceListControlBar () {
        final SourceListControlBar controlBar = new SourceListControlBar ();
        // The command compared here is the popup menu label, matched without regard to case; only
        // "Data Source" is handled, and each other label brings up a not-supported warning.
        ActionListener plusActions = new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    String cmd = e.getActionCommand();
                    logger.info("PlusAction: "+cmd);
                    if (cmd.equalsIgnoreCase("data source")) {
                        DataSourceDialog dsd = getDataSourceDialog ();
                        // showNew returns true when the user confirms, and the new data source is
                        // then added under Data Sources and connected.
                        if (dsd.showNew()) {
                            addDataSourceListItem (dsd.getDataSource());
                        }
                    }
                    else {
                        JOptionPane.showMessageDialog
                            (getMainFrame(), 
                             "Sorry, currently adding "
                             +cmd+" is not supported!", "Error", 
                             JOptionPane.WARNING_MESSAGE);
                    }
                }
            };
        Insets margin = new Insets (0,0,0,0);
        PopupMenuCustomizer menu = new PopupMenuCustomizerUsingStrings
            (plusActions, "Tag", "Data Source", "Compound", "Target", "Document");
        controlBar.createAndAddPopdownButton(MacIcons.PLUS, menu);
        controlBar.createAndAddButton(MacIcons.MINUS, new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                }
            });
        
        // The gear menu has one entry, which leads to the same doExport as the toolbar button.
        menu = new PopupMenuCustomizerUsingStrings
            (new ActionListener () {
                    public void actionPerformed (ActionEvent e) {
                        String cmd = e.getActionCommand();
                        if (cmd.equalsIgnoreCase("export data")) {
                            doExport ();
                        }
                    }
                },
             "Export data");
        controlBar.createAndAddPopdownButton(MacIcons.GEAR, menu);
        
        return controlBar;
    }

    /**
     * Stops with a message when nothing is selected or the content cannot export. It then prepares
     * the shared chooser and loops until the user cancels, declines nothing, or an export is
     * attempted; an I/O error is shown and the loop still ends.
     */
    void doExport () {
        Content content = getCurrentContent ();
        if (content == null) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "No content selected!",
                 "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        if (!content.isExportSupported()) {
            JOptionPane.showMessageDialog
                (getMainFrame(), "Sorry, data export is currently not\n"
                 +"supported by this content/view!", 
                 "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        fileChooser.setDialogTitle("Export data");
        fileChooser.resetChoosableFileFilters();
        fileChooser.setAccessory(content.getExportComponent());        
        // Clearing the filter first lets the loop below make the content's first filter the
        // default: with filters CSV and SDF, CSV is selected and both are choosable.
        fileChooser.setFileFilter(null);
        for (FileFilter f : content.getExportFileFilters()) {
            if (fileChooser.getFileFilter() == null)
                fileChooser.setFileFilter(f);
            fileChooser.addChoosableFileFilter(f);
        }

        for (;;) {
            int opt = fileChooser.showSaveDialog(getMainFrame());
            if (JFileChooser.APPROVE_OPTION != opt)
                return;

            File file = fileChooser.getSelectedFile();
            if (file.exists()) {
                int ans = JOptionPane.showConfirmDialog
                    (getMainFrame(), 
                     "File \""+file.getName()+"\" exists; overwrite?",
                     "WARNING", JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE);
                // Declining the overwrite shows the save dialog again rather than returning.
                if (ans != JOptionPane.YES_OPTION)
                    continue;
            }

            try {
                // The chosen filter is passed along so the content can pick the output format from
                // it.
                content.exportData(fileChooser.getFileFilter(), 
                                   new FileOutputStream (file));
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog
                    (getMainFrame(), "Unable to export data to file \""
                     +file.getName()+"\" because "+ex.getMessage(), 
                     "Fatal Error", JOptionPane.ERROR_MESSAGE);
            }
            break;
        }
    }
    
    /**
     * Applies the view to the selected content and rebuilds the display later on the event thread;
     * without a selected content nothing changes.
     */
    protected void setView (View view) {
        Content content = getCurrentContent ();
        if (content != null) {
            content.setView(view);
            if (view == View.Record) {
            }
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        showContent ();
                    }
                });
        }
    }

    /**
     * The info pane is taken as infoSplit's right component, and its panes are found through the
     * client properties set in createInfoPane.
     */
    protected void setPaneContent (Content content) {
        JComponent infoPane = (JComponent)infoSplit.getRightComponent();
        TagPane tpane = (TagPane)infoPane.getClientProperty(CLIENT_PROP_TAGPANE);
        tpane.setContent(content);
        CuratorPane cpane = (CuratorPane)
            infoPane.getClientProperty(CLIENT_PROP_CURATORPANE);
        cpane.setContent(content);
    }

    /**
     * No content disables the slider and import/export. A content without a ComponentView only
     * updates the buttons and keeps the current card. Otherwise the slider shares the view's range
     * model, the "view" card is shown, and the view component is added and shown under its view
     * name.
     */
    protected void showContent () {
        Content content = getCurrentContent ();
        if (content == null) {
            slider.setEnabled(false);
            importBtn.setEnabled(false);
            exportBtn.setEnabled(false);
            return;
        }

        importBtn.setEnabled(content.isImportSupported());
        exportBtn.setEnabled(content.isExportSupported());

        ComponentView cv = content.getComponentView();
        if (cv == null)
            return;
        
        BoundedRangeModel model = cv.getBoundedRangeModel();
        if (model != null) {
            slider.setEnabled(true);
            slider.setModel(model);
        }
        else {
            slider.setEnabled(false);
        }
        
        ((CardLayout)homePane.getLayout()).show(homePane, "view");
        // Cards are named by the view's toString(), so each view kind has one card name and
        // showing it picks that view's component.
        View view = content.getView();
        viewPane.add(cv.getComponent(), view.toString());
        ((CardLayout)viewPane.getLayout()).show(viewPane, view.toString());
        // Marks the component for relayout after it was swapped into the card panel.
        cv.getComponent().invalidate();
    }
    
    /**
     * Null before the source list is built, and whenever the selection is a category, a data
     * source or a placeholder rather than a content item.
     */
    protected Content getCurrentContent () {
        if (sourceList != null) {
            SourceListItem item = sourceList.getSelectedItem();
            return item instanceof ContentSourceListItem
                ? ((ContentSourceListItem)item).getContent()
                : null;
        }
        
        return null;
    }

    /**
     * One dialog shared by the plus menu and the context menu's Edit, created and centered on
     * first use.
     */
    protected DataSourceDialog getDataSourceDialog () {
        if (dsDialog == null) {
            dsDialog = new DataSourceDialog (getMainFrame(), dsManager);
            UIUtil.centerComponent(getMainFrame(), dsDialog);
        }
        return dsDialog;
    }

    protected BottomBar createBottomBar () {
        BottomBar bottombar = new BottomBar (BottomBarSize.SMALL);
        bottombar.installWindowDraggerOnWindow(getMainFrame());
        bottombar.addComponentToCenter
            (MacWidgetFactory.makeEmphasizedLabel
             (statusLabel = new JLabel ()));
        slider = new JSlider ();
        // Keeps the preferred height the slider reports and fixes only the width at 150 pixels.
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

        final Icon leftIcon = getImageIcon("Icon.smallLeftTriangle");
        final Icon rightIcon = getImageIcon("Icon.smallRightTriangle");
        // The icon records the pane's state: the right triangle means the info pane is shown. A
        // first click sets the left triangle and moves the divider to its maximum, hiding the
        // pane; the next click restores the right triangle and the last divider location.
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
                });
        btn.setToolTipText("Show/hide info pane");
        btn.setBorder(BorderFactory.createEmptyBorder());
        bp.add(sp);
        bp.add(btn, BorderLayout.EAST);
        bottombar.addComponentToRight(bp);
        
        return bottombar;
    }
    
    /**
     * A null selection is ignored. The title becomes the app title, an em dash and the item text.
     * Non-content items clear the status and stop there. For a content item the title gains its
     * total size, for example "App — Compounds (12,345 total)" with grouping in an English locale,
     * and the info panes, search hint, view control and query follow the content.
     */
    public void sourceListItemSelected (SourceListItem item) {
        if (item == null)
            return;
        
        item.getParent();
        getMainFrame().setTitle(appTitle+" \u2014 "+item.getText());
        
        if (item instanceof EntitySourceListItem) {
            logger.info("Entity item "
                        +((EntitySourceListItem)item).getEntity());
            viewControl.setEnabled(false);
        }
        if (!(item instanceof ContentSourceListItem)) {
            statusLabel.setText(null);
            return;
        }

        // A positive counter is cleared 5 seconds after selection by a one-shot timer.
        if (item.getCounterValue() > 0) {
            Timer reset = new Timer (5000, new ActionListener() {
                    public void actionPerformed (ActionEvent e) {
                        item.setCounterValue(0);
                    }
                });
            reset.setRepeats(false);
            reset.start();
        }

        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        final Content content = ((ContentSourceListItem)item).getContent();
        // Built from the title set just above, so repeated selections do not pile up size
        // suffixes.
        String title = getMainFrame().getTitle()
            +" ("+nf.format(content.getTotalSize())+" total)";
        getMainFrame().setTitle(title);
        setPaneContent (content);
        searchControl.setHintText("Search "+content.getName());
        TripodAppContext.getInstance().setContent(content);
        viewControl.setEnabled(true);
        // The content's supported views are passed to the control before its current view is set.
        viewControl.setEnabled(content.getSupportedViews());
        viewControl.setView(content.getView());
        searchControl.setQuery(content.getQuery());
        
        // The last-viewed time is recorded only if the same content is still selected after 3
        // seconds, so quickly browsing past an item does not count.
        Timer timer = new Timer (3000, new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    if (getCurrentContent () == content) {
                        content.setLastViewed(new Date ().getTime());
                    }
                }
            });
        timer.setRepeats(false);
        timer.start();
        
        // Deferred until after pending events so the label reflects the content as it stands then.
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    updateStatusLabel (content);
                }
            });
        
        showContent ();
    }

    public void sourceListItemClicked (SourceListItem item, Button mouseButton, int clickCount) {
    }

    /**
     * SourceListWillExpandListener
     */
    public void sourceListWillExpand (SourceListCategory category) {
        logger.info(category+" will expand");
    }

    /**
     * Expanding a data source item attempts to connect it; setupSourceList detaches this listener
     * while it rebuilds the list.
     */
    public void sourceListWillExpand (SourceListItem item) {
        System.err.println(item+" will expand");
        if (item instanceof DataSourceListItem) {
            expandDataSourceItem ((DataSourceListItem)item);
        }
    }

    public void sourceListWillCollapse (SourceListCategory category) {
    }
    public void sourceListWillCollapse (SourceListItem item) {
    }
    
    /**
     * The item is added before connecting, so it appears even when the connection fails. On
     * failure it gets the network_remove icon, a busy placeholder and a collapsed state, so a
     * later expansion retries through expandDataSourceItem.
     */
    void addDataSourceListItem (DataSource ds) {
        SourceListCategory repositories = categories.get(DATASOURCES);
        // Data sources are added only under the Data Sources category. When that category has not
        // been created, the request is logged and dropped.
        if (repositories == null) {
            logger.log(Level.WARNING, "No data source category exist!");
            return;
        }
        DataSourceListItem item = new DataSourceListItem
            (getImageIcon("Icon.network_ok"), ds);
        sourceList.getModel().addItemToCategory(item, repositories);
        try {
            DataSourceLocator dsloc = dsManager.getLocator(ds);
            configureContents(sourceList, item, dsloc);
            item.setLocator(dsloc);
            loadContents (item);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            item.setIcon(getImageIcon("Icon.network_remove"));
            SourceListItem dummy;
            sourceList.getModel().addItemToItem
                (dummy=new SourceListItem(WAIT_ITEM), item);
            dummy.setBusy(true);
            sourceList.setExpanded(item, false);
        }
    }
    
    /**
     * Acts only on a connected item. Children are removed through a copy so the removals do not
     * change the list being walked; then the locator is cleared and a busy placeholder added, so
     * the next expansion reconnects.
     */
    void disconnectDataSourceItem (DataSourceListItem item) {
        if (!item.isReady())
            return;

        logger.info("Disconnecting data source: "+item.getEntity());
        java.util.List<SourceListItem> children = new ArrayList<SourceListItem>
            (item.getChildItems());
        for (SourceListItem child : children) {
            sourceList.getModel().removeItemFromItem(child, item);
        }
        item.setLocator(null);
        SourceListItem dummy;
        sourceList.getModel().addItemToItem
            (dummy=new SourceListItem(WAIT_ITEM), item);
        dummy.setBusy(true);
        sourceList.setExpanded(item, false);
    }
    
    /**
     * Acts only on a connected item: removes its children, builds a new locator from the current
     * entity, and adds and loads the contents again. On failure the item is collapsed and an error
     * message shown.
     */
    void reloadDataSourceItem (DataSourceListItem item) {
        if (!item.isReady())
            return;
        
        logger.info("reloading data source: "+item.getEntity());
        for (SourceListItem child : new ArrayList<SourceListItem>
                 (item.getChildItems())) {
            sourceList.getModel().removeItemFromItem(child, item);
        }
        
        try {
            DataSourceLocator locator = dsManager.getLocator
                ((DataSource)item.getEntity());
            configureContents (sourceList, item, locator);
            item.setLocator(locator);
            loadContents (item);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't reload data source item: "+item, ex);
            sourceList.setExpanded(item, false);
            JOptionPane.showMessageDialog
                (getMainFrame(), 
                 "Unable to reload data source: "+item.getText(),
                 "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Does nothing for a connected item. Otherwise it finds the placeholder and starts loading any
     * content children already present. With a placeholder it tries once to connect; only on
     * success are the locator set and the placeholder cleared and removed, so after a failure the
     * placeholder stays and the next expansion tries again.
     */
    void expandDataSourceItem (DataSourceListItem item) {
        System.out.println(item+" ready?"+item.isReady());
        if (item.isReady())
            return;
        
        // remove the dummy
        SourceListItem wait = null;
        for (SourceListItem child : item.getChildItems()) {
            if (child.getText().equals(WAIT_ITEM)) {
                wait = child;
            }
            else if (child instanceof ContentSourceListItem) {
                ContentSourceListItem content = (ContentSourceListItem)child;
                content.load();
            }
        }
        
        if (wait != null) {
            // one more try
            DataSource ds = (DataSource) item.getEntity();
            try {
                DataSourceLocator dsloc = dsManager.getLocator(ds);
                configureContents (sourceList, item, dsloc);
                loadContents (item);
                item.setLocator(dsloc);
                wait.setBusy(false);
                sourceList.getModel().removeItemFromItem(wait, item);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't configure contents for "
                           +ds.getName(), ex);
            }
        }
    }

    /**
     * Example: "Compounds" with size 1 gives "1 compound", with size 2500 "2,500 compounds" in an
     * English locale. Only the single trailing s is dropped, and only when the size is exactly 1;
     * a non-empty status is appended after a comma.
     */
    void updateStatusLabel (Content content) {
        int size = content.getSize();
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        String name = content.getName().toLowerCase();
        if (size == 1 && name.charAt(name.length()-1)=='s') {
            name = name.substring(0, name.length()-1);
        }
        StringBuilder mesg = new StringBuilder
            (nf.format(size)+" "+name);
        String status = content.getStatus();
        if (status.length() > 0)
            mesg.append(", "+status); 
        statusLabel.setText(mesg.toString());
    }

    /**
     * Strings shorter than max come back unchanged; otherwise the first max-3 characters plus
     * "..." are returned, so the result is exactly max long. For "abcdef" with max 6: the length
     * is not below 6, so the result is "abc...".
     */
    static String format (String s, int max) {
        if (s.length() < max)
            return s;
        else {
            StringBuilder sb = new StringBuilder 
                (s.substring(0, max-3));
            sb.append("...");
            return sb.toString();
        }
    }
    
    @Override
    public void sourceListCategoryClicked(SourceListCategory category, Button mouseButton, int clickCount) {
    }
    
    /**
     * Only prints each change of the application's properties to standard output.
     */
    public void propertyChange (PropertyChangeEvent e) {
        Object source = e.getSource();
        Object value = e.getNewValue();
        
        System.out.println(source.getClass()+": prop="+e.getPropertyName()
                           +" old="+e.getOldValue()
                           +" new="+e.getNewValue());
    }
    
    //
    // some convenient methods
    //
    protected ImageIcon getImageIcon (String name) {
        // Icons are looked up by key in the shared IconFactory; the overload below asks for a
        // given pixel size, as used for the tray icon.
        return IconFactory.getInstance().getImageIcon(name);
    }
    
    protected ImageIcon getImageIcon (String name, int size) {
        return IconFactory.getInstance().getImageIcon(name, size);
    }    
}
