package tripod.ui.main;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.jgoodies.looks.plastic.PlasticFileChooserUI;
import com.jidesoft.utils.Lm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;

import tripod.core.Entity;
import tripod.core.TripodContext;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.server.DataSourceManager;
import tripod.core.server.LocalDataSourceConfig;
import tripod.ui.content.Content;

/**
 * Application context and barrier between UI and backend. This class provides
 * the barrier between the UI and an underlying data source.
 *
 */
public class TripodAppContext implements EventSubscriber<TripodContextEvent>,
        PropertyChangeListener {

  private static final Logger logger =
          Logger.getLogger(TripodAppContext.class.getName());

  static {
    // Registers the JIDE license once, when the class loads, so it is in place before any JIDE
    // component is used.
    Lm.verifyLicense("Example Company", "Example Project",
            "LICENSE_KEY_PLACEHOLDER");
  }

  private static ConcurrentMap<Application, TripodAppContext> contexts =
          new ConcurrentHashMap<Application, TripodAppContext>();

  private Application app; // application for this context
  private ApplicationContext appctx; // application context
  private String appTitle;

  private LocalDataSourceConfig config;
  private DataSourceManager dsman; // TripodAppContext can manage just one
  // datasource context

  // XRef list
  private SourceList sourceList;
  private SourceListCategory sourceListTaskCategory;
  private Content content; 

  // entity list
  private EventList<Entity> selectedEntities =
          new BasicEventList<Entity>(); // keep track of the selected
  // entities
  private JFileChooser fileChooser; // application global file chooser

  private LookAndFeel systemLnF; // the system provided default l&f

  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private TripodAppContext(Application app) {
    this.app = app;
    appctx = app.getContext();

    EventBus.subscribe(TripodContextEvent.class, this);

    // create a file chooser for the application
    fileChooser = new JFileChooser(System.getProperty("user.home"));

    // initialize any style specific elements (e.g., Native UI on OS X)
    try {
      String os = System.getProperty("os.name");
      // These Apple properties only take effect if set before the first menu bar is built, which
      // is why they are set here in the constructor.
      if (os.startsWith("Mac")) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                getAppName());

        // hold a reference to the native l&f in case it's needed
        Class clz =
                Class.forName(UIManager.getSystemLookAndFeelClassName(), true,
                        Thread.currentThread().getContextClassLoader());
        // Only kept for later lookup. It is never installed; Plastic becomes the active look and
        // feel below. It stays null off Mac or if loading fails.
        systemLnF = (LookAndFeel) clz.newInstance();
      }
      
      // initialize with plastic default
      UIManager.setLookAndFeel("com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
      new PlasticFileChooserUI(fileChooser);
      // The chooser was built under the previous look and feel, so updateUI re-fetches its
      // delegate from Plastic.
      fileChooser.updateUI();
    
    } catch (Exception ex) {
      // Any failure here leaves the previous look and feel active. Construction still completes.
      logger.log(Level.SEVERE, "Can't set l&f", ex);
    }
  }

  /**
   * Get the singleton application context.
   * 
   * @param app application that wants to retrieve the context
   * @return application context of the requested application, a new one will
   *         created first if one doesn't exist for the application
   */
  public static TripodAppContext getInstance(Application app) {
    // One context per Application, created on first request and reused afterwards.
    TripodAppContext tac = contexts.get(app);
    if (tac == null)
      contexts.put(app, tac = new TripodAppContext(app));
    return tac;
  }

  /**
   * Shorthand to get the application context for the running application
   * instance. To be used with extreme caution as there might be multiple
   * instance of the same application running within a single JVM.
   * 
   * @return application context the running application instance
   */
  public static TripodAppContext getInstance() {
    return getInstance(Application.getInstance());
  }
  
  @Override
  public void onEvent(TripodContextEvent e) {
  }

  /**
   * Initialize the application context such as data source manager. The
   * specified path (or home) will be used as the context saves the data and
   * relevant file under this specified directory.
   * 
   * @param path directory
   * @return true if the session directory had to be created
   * @throws Exception
   */
  public boolean init(File path) throws Exception {
    // True only when the session directory did not exist before this call.
    boolean firstTime = false;
    // dsman data source manager is per application
    if (path != null)
      config = new LocalDataSourceConfig(path);
    else {
      // Fallback order: explicit path, then the core default config, then the application's own
      // local storage directory.
      config = TripodContext.getDefaultConfig();
      if (config == null)
        config = new LocalDataSourceConfig(appctx.getLocalStorage()
                .getDirectory());
    }

    // the session directory lives under the data path directory
    File session = new File(config.getHome(), "session");
    if (!session.exists()) {
      firstTime = true;
      session.mkdirs();
    }
    // From here on the application's local storage reads and writes go under <home>/session.
    appctx.getLocalStorage().setDirectory(session);
    
    logger.info("LocalDataSourceConfig: home=" + config.getHome() + " port="
              + config.getPort() + " session=" + session);
    
    dsman = DataSourceManager.getInstance(config);
    // Swing authenticator, so credential prompts for the data source appear as dialogs.
    dsman.setAuthenticator(new DataSourceAuthenticator.Swing());
    return firstTime;
  }

  public Application getApplication() {
    return app;
  }

  public DataSourceManager getDataSourceManager() {
    return dsman;
  }

  public LocalDataSourceConfig getDataSourceConfig() {
    return config;
  }

  public String getAppName() {
    return app.getContext().getResourceMap()
            .getString("Application.title");
  }

  public String getAppURL () {
    return app.getContext().getResourceMap().getString("Application.homepage");
  }
  
  public void setSourceListTask(SourceList sourceList,
          SourceListCategory task) {
    this.sourceList = sourceList;
    this.sourceListTaskCategory = task;
  }

  public SourceList getSourceList() {
    return sourceList;
  }

  public SourceListItem getSelectedItem() {
    return (sourceList.getSelectedItem());
  }

  public XRefSourceListItem[] getCollectionNodes() {
    return getSourceListNodes("collections");
  }

  public XRefSourceListItem[] getFilterNodes() {
    return getSourceListNodes("filters");
  }

  public XRefSourceListItem[] getSourceListNodes(String name) {
    List<XRefSourceListItem> xrefs = new ArrayList<XRefSourceListItem>();
    // The name match ignores case. Every category with that name is merged, and items that are not
    // XRefSourceListItem are skipped. The result is an empty array if nothing matches, or if
    // setSourceListTask was never called (a dialog shown on its own).
    if (sourceList == null)
      return new XRefSourceListItem[0];
    for (SourceListCategory cat : sourceList.getModel().getCategories()) {
      if (name.equalsIgnoreCase(cat.getText())) {
        for (SourceListItem item : cat.getItems()) {
          if (item instanceof XRefSourceListItem) {
            xrefs.add((XRefSourceListItem) item);
          }
        }
      }
    }
    return xrefs.toArray(new XRefSourceListItem[0]);
  }

  public JFileChooser getFileChooser () {
    return fileChooser;
  }
  
  public LookAndFeel getSystemLookAndFeel() {
    return systemLnF;
  }
  
  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    Content old = this.content;
    this.content = content;
    // Listeners must watch the capitalised name "Content". No event fires if the old and new
    // values are equal and non-null.
    firePropertyChange("Content", old, content);
  }
  
  public EventList<Entity> getEntities () {
    // Null until setContent has supplied a Content.
    return content != null ? content.getEntities() : null;
  }

  public EventList<Entity> getSelectedEntities () {
    return selectedEntities;
  }

  public AbstractTask addTask(AbstractTask task) {
    // Tasks need the list and category from setSourceListTask. Without them there is nowhere to
    // show the task.
    if (sourceList == null || sourceListTaskCategory == null)
      throw new IllegalArgumentException("Please call setSourceListTask first!");
    
    // Index 0, so the newest task appears at the top of the category.
    sourceList.getModel().addItemToCategory(task, sourceListTaskCategory, 0);
    // Lets propertyChange remove the task once it finishes.
    task.addPropertyChangeListener(this);
    return (task);
  }

  public void removeTask(AbstractTask task) {
    if (sourceList == null || sourceListTaskCategory == null)
      throw new IllegalArgumentException("Please call setSourceListTask first!");
    
    task.removePropertyChangeListener(this);
    sourceList.getModel().removeItemFromCategory(task, sourceListTaskCategory);
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // Only tasks registered in addTask send events here, so the cast holds.
    AbstractTask task = (AbstractTask) e.getSource();
    // Failed tasks, and tasks not flagged removeOnSuccess, stay visible after stopping.
    if (task.stopped() && task.getException() == null
            && task.getRemoveOnSuccess()) {
      // remove the task from the UI
      removeTask(task);
    }
  }
  
  protected void firePropertyChange (String name, Object oldValue, Object newValue) {
    pcs.firePropertyChange(name, oldValue, newValue);
  }
  
  public void addPropertyChangeListener (PropertyChangeListener l) {
    pcs.addPropertyChangeListener(l);
  }
  
  public void removePropertyChangeListener (PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }
}
