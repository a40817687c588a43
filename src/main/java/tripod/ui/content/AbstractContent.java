/*
 * Serves as the shared base for content panes. It holds a loaded entity list, filters that list by
 * the selected cross-references, and tracks selection, busy state and counts; each change it
 * raises is published as a ContentChangeEvent. A ContentLoader from getContentLoader fills source,
 * and the loader's "state" events return through propertyChange. On DONE, loaderFinished snapshots
 * the defaults, xrefs and curations. Selecting xrefs (setXRefs, addXRefs, setFilterOp,
 * restoreContent) queues a ContentFilter on a single-thread queue; it runs doFilter to set a
 * matcher on the entities FilterList, then replaces xrefs. Subclasses supply the registry class,
 * the preferences node and any views.
 */
package tripod.ui.content;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.matchers.Matcher;

import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.ThreadSafeEventService;
import org.jdesktop.swingworker.SwingWorker;

import tripod.core.Curation;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.Query;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.client.DataSourceLocator;
import tripod.ui.main.AbstractTask;
import tripod.ui.main.IconFactory;
import tripod.ui.main.TripodAppContext;
import tripod.ui.main.XRefSourceListItem;

/**
 * Abstract implementation of the Content interface
 */
public abstract class AbstractContent implements Content,
						 PropertyChangeListener {
    private static final Logger logger = Logger.getLogger
	(AbstractContent.class.getName());
        /**
         * Shared by every instance; checkContentForChanges submits its count queries here, and
         * threads are created as needed and reused.
         */
        protected static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Read once from the system property "tripod.content.maxEntityRetrieved", defaulting to 50000,
     * and passed to each ContentLoader as its retrieval cap.
     */
    static final int MAX_ENTITY_RETRIEVED = 
        Integer.getInteger("tripod.content.maxEntityRetrieved", 50000);

    protected ContentManager contentManager;
    protected EntityRegistry registry;
    /**
     * Filled lazily by getSupportedViews, and only with the views whose create method returned
     * non-null.
     */
    protected final Map<View, ComponentView> views 
        = new HashMap<View, ComponentView>();
    protected Icon icon;
    /**
     * Restored from the "view" preference in initContent and stored back by setView.
     */
    protected View view = View.List;
    protected long lastViewed = 0;
    protected JPopupMenu popup = new ContentPopupMenu ();
    protected JToolBar toolbar = null;
    /**
     * size mirrors entities.size() and is set on the EDT through updateSize; newCount holds the
     * registry's count of entities since lastViewed.
     */
    protected int size = 0, newCount = 0;
    private long lastNewCountUpdated = 0;
    /**
     * Raised by each setBusy(true) from loaderStarted or a ContentFilter constructor, and lowered
     * by the matching setBusy(false); isBusy reports whether it is above zero.
     */
    protected AtomicInteger busyCount = new AtomicInteger ();

    /**
     * The xrefs currently applied as the filter; ContentFilter.done replaces them and addXRefs
     * appends to them.
     */
    protected List<XRef> xrefs = new ArrayList<XRef>();
    /**
     * Replaced by the xrefs of each loader that finishes, and reset to defaultXRefs by
     * restoreContent.
     */
    protected XRef[] allXRefs; // all xrefs for this content
    // global list of curations and curators
    protected Curation[] curations;
    protected Curation.Curator[] curators;

    protected List<Filter> filters = new ArrayList<Filter>();
    /**
     * source receives the loader's entities; entities is the filtered view of it that callers see,
     * and doFilter changes its matcher.
     */
    protected EventList<Entity> source = new BasicEventList ();
    protected FilterList<Entity> entities = new FilterList (source);
    /**
     * Null means nothing is selected, and getSelectionCount then returns 0.
     */
    protected Entity[] selection;
    protected Entity current;

    /**
     * Snapshot of source taken at the first loader finish after load() cleared it; restoreContent
     * copies it back when a search is dropped.
     */
    protected EventList<Entity> defaultEntities = new BasicEventList ();
    protected XRef[] defaultXRefs;

    /**
     * Chooses the matcher class in doFilter; setFilterOp refilters only when this actually
     * changes.
     */
    protected FilterOp filterOp = FilterOp.AndOp;
    protected Query query;
    protected EventService eventService = new ThreadSafeEventService ();
    /**
     * The latest loader handed out; getContentLoader cancels and detaches it before creating the
     * next.
     */
    private volatile ContentLoader loader = null;
    /**
     * Loaders whose STARTED was counted in busyCount and whose DONE has not yet been handled.
     */
    private final Set<ContentLoader> busyLoaders =
        Collections.synchronizedSet(new HashSet<ContentLoader>());
    private final ReentrantLock locker = new ReentrantLock ();
    /**
     * Runs this content's ContentFilters one at a time, in the order they were asked, so the last
     * one asked sets the list and xrefs. Its thread is a daemon and keeps no app from exiting.
     */
    private final ExecutorService filterQueue = Executors.newSingleThreadExecutor
        (new ThreadFactory () {
                public Thread newThread (Runnable r) {
                    Thread t = new Thread (r, "ContentFilter");
                    t.setDaemon(true);
                    return t;
                }
            });
    
    /**
     * Refilters the entity list off the EDT for a new set of xrefs, on the filterQueue. The xrefs
     * field is replaced only in done(), after filtering has run, so it keeps the previous
     * selection while the filter is in flight.
     */
    class ContentFilter extends javax.swing.SwingWorker<EventList, Void> {
	/**
	 * Empty by default so doFilter gets a zero-length array, and so a null matcher, when no xrefs
	 * are given.
	 */
	XRef[] newxrefs = new XRef[0];
	Set<XRef> oldxrefs = new HashSet<XRef>();
	
	/**
	 * Built on the EDT by the callers in this class, so the busy count rises before the work even
	 * waits in the queue.
	 */
	ContentFilter (XRef... xrefs) {
	    oldxrefs.addAll(AbstractContent.this.xrefs);
	    newxrefs = xrefs;
	    // Paired with setBusy(false) in done(), so the busy flag covers both the wait in
	    // filterQueue and the filtering itself.
	    setBusy (true);
	}

	@Override
	protected EventList doInBackground () {
	    // doFilter is synchronized on the content, so filtering never overlaps getContentLoader
	    // swapping loaders.
	    doFilter (newxrefs);
	    return entities;
	}

	@Override
	protected void done () {
	    // Runs on the EDT; busy is lowered first so the count falls even when get() throws below.
	    setBusy (false);
	    try {
		// get() rethrows any failure of doInBackground wrapped in an ExecutionException, which
		// lands in the catch and leaves xrefs unchanged.
		EventList list = get ();
		updateSize ();
                // xrefs is replaced only once filtering succeeded, so getXRefs and getStatus match
                // the list that is shown.
                xrefs.clear();
                for (XRef x : newxrefs) {
                    xrefs.add(x);
                }
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "Can't filter content", ex);
	    }
	}
    }

    /**
     * Passes an entity that holds at least one of the xref ids under the key of XRef's simple
     * name; an empty set passes every entity.
     */
    static class OrFilterMatcher implements Matcher<Entity> {
	Set<XRef> xrefs = new HashSet<XRef>();
	OrFilterMatcher (Set<XRef> xrefs) {
	    this.xrefs.addAll(xrefs);
	}

	OrFilterMatcher (XRef... xrefs) {
	    for (XRef x : xrefs) {
		this.xrefs.add(x);
	    }
	}

	public boolean matches (Entity e) {
	    if (xrefs.isEmpty()) {
		return true;
	    }

	    for (XRef xf : xrefs) {
		if (e.contains(XRef.class.getSimpleName(), xf.getId())) 
		    return true;
	    }
	    return false;
	}
    }

    /**
     * Keeps the bare ids as strings so the whole set can go to Entity.containsAll in one call; an
     * empty set passes everything.
     */
    static class AndFilterMatcher implements Matcher<Entity> {
	Set<String> xrefs = new HashSet<String>();
	AndFilterMatcher (Set<XRef> xrefs) {
	    for (XRef x : xrefs)
		this.xrefs.add(x.getId());
	}

	AndFilterMatcher (XRef... xrefs) {
	    for (XRef x : xrefs)
		this.xrefs.add(x.getId());
	}

	public boolean matches (Entity e) {
	    if (xrefs.isEmpty()) {
		return true;
	    }
	    
	    return e.containsAll(XRef.class.getSimpleName(), xrefs);
	}
    }

    static class XorFilterMatcher implements Matcher<Entity> {
	Set<XRef> xrefs = new HashSet<XRef>();
	XorFilterMatcher (Set<XRef> xrefs) {
	    for (XRef x : xrefs)
		this.xrefs.add(x);
	}

	XorFilterMatcher (XRef... xrefs) {
	    for (XRef x : xrefs)
		this.xrefs.add(x);
	}

	/**
	 * Counts how many of the xrefs the entity holds and passes it unless it holds all of them.
	 * With {A,B}: A only gives c=1<2, true; both gives 2<2, false; neither gives 0, true.
	 */
	public boolean matches (Entity e) {
	    if (xrefs.isEmpty()) {
		return true;
	    }
	    
	    int c = 0;
	    for (XRef xf : xrefs) {
		if (e.contains(XRef.class.getSimpleName(), xf.getId()))
		    ++c;
	    }
	    return c < xrefs.size();
	}
    }

    /**
     * Needs exactly two xrefs, otherwise it throws IllegalArgumentException, which inside doFilter
     * reaches ContentFilter.done's catch. With the Set constructor, which xref comes first follows
     * the set's iteration order.
     */
    static class AndNotFilterMatcher implements Matcher<Entity> {
	XRef[] xrefs;
	AndNotFilterMatcher (Set<XRef> xrefs) {
	    if (xrefs.size() != 2)
		throw new IllegalArgumentException
		    ("AndNotFilterMatcher require exactly two XRef's");

	    this.xrefs = xrefs.toArray(new XRef[0]);
	}

	AndNotFilterMatcher (XRef... xrefs) {
	    if (xrefs.length != 2)
		throw new IllegalArgumentException
		    ("AndNotFilterMatcher require exactly two XRef's");

	    this.xrefs = xrefs;
	}

	/**
	 * Passes entities that hold the first xref and lack the second.
	 */
	public boolean matches (Entity e) {
	    return e.contains(XRef.class.getSimpleName(), xrefs[0].getId())
		&& !e.contains
		(XRef.class.getSimpleName(), xrefs[1].getId());
	}
    }

    static class NotAndFilterMatcher implements Matcher<Entity> {
	XRef[] xrefs;
	NotAndFilterMatcher (Set<XRef> xrefs) {
	    if (xrefs.size() != 2)
		throw new IllegalArgumentException
		    ("NotAndFilterMatcher require exactly two XRef's");

	    this.xrefs = xrefs.toArray(new XRef[0]);
	}

	NotAndFilterMatcher (XRef... xrefs) {
	    if (xrefs.length != 2)
		throw new IllegalArgumentException
		    ("NotAndFilterMatcher require exactly two XRef's");

	    this.xrefs = xrefs;
	}

	/**
	 * The mirror of AndNotFilterMatcher: the entity must lack the first xref and hold the second.
	 */
	public boolean matches (Entity e) {
	    return !e.contains(XRef.class.getSimpleName(), xrefs[0].getId())
		&& e.contains(XRef.class.getSimpleName(), xrefs[1].getId());
	}
    }

    /**
     * Passes an entity only when every filter accepts it, and an empty list passes all. It holds
     * the caller's list itself, so later changes to that list take effect here.
     */
    static class FilterMatcher implements Matcher<Entity> {
	List<Content.Filter> filters;
	FilterMatcher (List<Content.Filter> filters) {
	    this.filters = filters;
	}

	public boolean matches (Entity e) {
	    for (Content.Filter f : filters) {
		if (!f.accept(e))
		    return false;
	    }
	    return true;
	}
    }


        /**
         *
         * ContentPopupMenu
         *
         */
        class ContentPopupMenu extends JPopupMenu
            implements ActionListener {
            /**
             * Serves both as the submenu's text and as the key show() uses to find that submenu
             * again on later shows.
             */
            String menuName = "Add to Collections";
            JMenuItem removeItem = new JMenuItem ();
            JMenuItem selectAllItem = new JMenuItem ("Select All");

            ContentPopupMenu () {
                removeItem.addActionListener(this);
                selectAllItem.addActionListener(this);
            }

            /**
             * Builds the menu on its first show. Each show then resets the remove item and syncs
             * the collection submenu with the app's current collection nodes before displaying.
             */
            public void show (Component c, int x, int y) {
                JMenu menu = null;
                for (Component comp : getComponents()) {
                    if (comp instanceof JMenu) {
                        JMenu m = (JMenu)comp;
                        if (m.getText().equals(menuName))
                            menu = m;
                    }
                    else if (comp == removeItem) {
                    }
                }


                // Only on the first show; later shows find the existing submenu by its text, so
                // its items are not added twice.
                if (menu == null) {
                    menu = new JMenu (menuName);
                    menu.setToolTipText("Add selections to collections");
                    add (selectAllItem);
                    addSeparator ();
                    add (menu);
                    add (removeItem);
                }

                // default to false
                removeItem.setEnabled(false);
                removeItem.setToolTipText(null);

                // Null or empty selections disable the whole submenu.
                Entity[] selections = getSelections();
                if (selections != null && selections.length > 0) {
                    menu.setEnabled(true);
                    SourceListItem item = TripodAppContext.getInstance()
                        .getSelectedItem();
                    // now update it
                    if (item instanceof XRefSourceListItem) {
                        XRefSourceListItem xi = (XRefSourceListItem)item;
                        // For collections that are neither filters nor
                        // dynamic, give user the option to remove selected items
                        if (xi.getXRef().getType() != XRef.Type.Filter
                            && xi.getXRef().getType()
                            != XRef.Type.DynamicCollection) {
                            removeItem.setEnabled(true);
                            removeItem.setText("Remove from \""
                                               +item.getText()+"\"");
                            removeItem.setToolTipText
                                ("Remove selected items from collection \""
                                 +item.getText()+"\"");
                            removeItem.putClientProperty
                                ("xref", xi.getXRef());
                            removeItem.putClientProperty
                                ("content", xi.getContent());
                        }
                    }
                    
                    // The map holds the candidate collections; order keeps getCollectionNodes
                    // order, since HashMap iteration order is arbitrary.
                    Map<XRef, XRefSourceListItem> xrefs
                        = new HashMap<XRef, XRefSourceListItem>();
                    List<XRef> order = new ArrayList<XRef>();
                    for (XRefSourceListItem n
                             : TripodAppContext.getInstance()
                             .getCollectionNodes()) {
                        XRef xf = n.getXRef();

                        // only consider static collections for now
                        if (xf.getType() != XRef.Type.DynamicCollection) {
                            xrefs.put(xf, n);
                            order.add(xf);
                        }
                    }
                    
                    // Items whose xref is still a candidate are kept and taken out of the map;
                    // items whose xref is gone, or have none, are collected for removal.
                    List<Component> remove = new ArrayList<Component>();
                    for (Component comp : menu.getMenuComponents()) {
                        if (comp instanceof JMenuItem) {
                            JMenuItem item1 = (JMenuItem)comp;
                            XRef xref = (XRef)
                                item1.getClientProperty("xref");
                            if (null == xrefs.remove(xref)) {
                                remove.add(item1);
                            }
                        }
                    }

                    // The listener is detached before removal so a dropped item keeps no link to
                    // this menu.
                    for (Component comp : remove) {
                        ((JMenuItem)comp).removeActionListener(this);
                        menu.remove(comp);
                    }
                    menu.validate();
                    
                    // Only collections not already in the menu are left in the map, so they are
                    // appended after the kept items. For example, with items A,B and nodes B,C, A
                    // is dropped, B is kept and C is added, giving B,C.
                    for (XRef xref : order) {
                        XRefSourceListItem xi = xrefs.get(xref);
                        if (xi != null) {
                            JMenuItem item1 = new JMenuItem (xref.getName());
                            item1.setIcon(xi.getIcon());
                            item1.addActionListener(this);
                            item1.putClientProperty("xref", xref);
                            item1.putClientProperty("content", xi.getContent());
                            menu.add(item1);
                        }
                    }
                }
                else {
                    menu.setEnabled(false);
                }                
                super.show(c, x, y);
            }

            /**
             * Select All is handled first because it carries no client properties. Other items
             * name their target xref and content in client properties, and the registry used is
             * the target content's.
             */
            public void actionPerformed (ActionEvent e) {
                JMenuItem item = (JMenuItem)e.getSource();

                if (item == selectAllItem) {
                    selectAll ();
                    return;
                }

                XRef xref = (XRef)item.getClientProperty("xref");
                Content content = (Content)item.getClientProperty("content");
                EntityRegistry reg = content.getRegistry();
                
                // now update it
                Entity[] selections = getSelections();
                // Counts entities whose registry add or remove returned true; the target content
                // reloads only when at least one changed.
                int cnt = 0;
                if (item == removeItem) {
                    logger.info("Removing "+selections.length+" entities"
                                +" to collection "+xref.getName());
                    
                    for (Entity ent : selections) {
                        try {
                            if (reg.remove
                                (ent.getId(), XRef.class.getSimpleName(),
                                 xref.getId())) {
                                ++cnt;
                            }
                        }
                        catch (RegistryException ex) {
                            logger.log(Level.SEVERE, "Can't update entity for "
                                       +"registry "+reg.getName(), ex);
                        }
                    }

                    // clear the current selection
                    setSelections ((Entity[])null);
                }
                else {
                    logger.info("Adding "+selections.length+" entities"
                                +" to collection "+xref.getName());
                    
                    for (Entity ent : selections) {
                        try {
                            if (reg.add(ent.getId(), XRef.class.getSimpleName(),
                                        xref.getId())) {
                                ++cnt;
                            }
                        }
                        catch (RegistryException ex) {
                            logger.log(Level.SEVERE, "Can't update entity for "
                                       +"registry "+reg.getName(), ex);
                        }
                    }
                }

                if (cnt > 0) {
                    // Reloads the target collection's content, which may differ from this one.
                    content.load ();
                }
            }
        }


    /**
     * create content
     */
    protected AbstractContent () {
        // Failures are logged and swallowed here, and contentManager stays null; the other
        // constructor lets them propagate.
        try {
            initContent ();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't init content", ex);
        }
    }

    protected AbstractContent (ContentManager contentManager)
        throws Exception {
        this.contentManager = contentManager;
        initContent ();
    }

    /**
     * View.valueOf throws IllegalArgumentException if the stored view name is not a View constant,
     * which ends setup before the change check.
     */
    protected void initContent () throws Exception {
        lastViewed = getPreferences().getLong ("lastviewed", 0l);
        view = View.valueOf
            (getPreferences().get ("view", View.List.name()));
        // Runs the count on threadPool, so construction does not wait on the registry.
        checkContentForChanges (); // fetch any new data
    }

    protected abstract Class<? extends EntityRegistry> getRegistryClass ();
    protected abstract Preferences getPreferences ();

    public boolean isCurationSupported () { return false; }

    // default does not implement export function
    public boolean isExportSupported () {
        return false;
    }
    
    public void exportData (FileFilter format, OutputStream os)
        throws IOException {
        // Reports the missing support with an unchecked IllegalArgumentException, not the declared
        // IOException.
        throw new IllegalArgumentException
            ("Content \""+getName()+"\" does not support data export!");
    }

    public FileFilter[] getExportFileFilters () {
        return null;
    }

    public javax.swing.JComponent getExportComponent () { return null; }

    public boolean isImportSupported () { return false; }
    public void importData (XRef xref, String uri,
                            Map options, Map<String, String[]> props)
        throws IOException, RegistryException {
        throw new IllegalArgumentException
            ("Content \""+getName()+"\" does not support import export!");
    }

    public FileFilter[] getImportFileFilters () { return null; }
    
    /**
     * Creates the views on the first call and leaves out any whose create method returns null. The
     * array order follows HashMap keys; if no view exists, creation is tried again on every call.
     */
    public View[] getSupportedViews () {
        if (views.isEmpty()) {
            ComponentView cv = createGroupView ();
            if (cv != null) {
                views.put(View.Group, cv);
            }
            
            cv = createListView ();
            if (cv != null) {
                views.put(View.List, cv);
            }
            
            cv = createRecordView ();
            if (cv != null) {
                views.put(View.Record, cv);
            }

            cv = createColumnView ();
            if (cv != null) {
                views.put(View.Column, cv);
            }
        }
        return views.keySet().toArray(new View[0]);
    }

    protected ComponentView createGroupView () {
        return null;
    }

    protected ComponentView createListView () {
        return null;
    }

    protected ComponentView createRecordView () {
        return null;
    }

    protected ComponentView createColumnView () {
        return null;
    }
    
    /**
     * Receives events from the loaders created by createContentLoader. A "state" event's source
     * must be a ContentLoader; STARTED and DONE drive the busy count and the snapshots.
     */
    public void propertyChange (PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        logger.info(e.getSource()+": prop="+prop+" old="
                    +e.getOldValue()+" new="+e.getNewValue());

        if (prop.equals("state")) {
            ContentLoader loader = (ContentLoader)e.getSource();
            Object state = e.getNewValue();
            if (SwingWorker.StateValue.DONE == state) {
                loaderFinished (loader);
            }
            else if (SwingWorker.StateValue.STARTED == state) {
                loaderStarted (loader);
            }
        }
        else if (prop.equals("size")) {
            // Any change of size clears the selection, which fires a "selection" event.
            int oldsize = ((Integer)e.getOldValue()).intValue();
            int newsize = ((Integer)e.getNewValue()).intValue();

            if (oldsize != newsize) {
                setSelections ((Entity[])null);
            }
        }

        // Re-publishes the event with this content as source, skipping events this content raised
        // itself.
        if (this != e.getSource()) {
            firePropertyChange (prop, e.getOldValue(), e.getNewValue());
        }
    }

    /**
     * Lowers busy and queues a size update. It copies source into defaultEntities only while the
     * defaults are empty, so results that finish later do not overwrite the snapshot; a first load
     * of zero entities leaves them empty until the next finish.
     */
    protected void loaderFinished (ContentLoader loader) {
        busyLoaders.remove(loader);
        setBusy (false);
        updateSize ();
        if (defaultEntities.isEmpty()) {
            defaultEntities.getReadWriteLock().writeLock().lock();
            try {
                defaultEntities.addAll(source);
            }
            finally {
                defaultEntities.getReadWriteLock().writeLock().unlock();
            }
            
            defaultXRefs = loader.getXRefs();
        }
        // accumulated xrefs
        allXRefs = loader.getXRefs();

        // Kept from the first finished loader only; later loads never replace them.
        if (curations == null) {
            // keep initial curations and curators
            curations = loader.getCurations();
            curators = loader.getCurators();
        }

        firePropertyChange ("xref", null, loader.getXRefs());
        firePropertyChange ("content", null, getEntities ());
        // Detaches from the finished loader so it sends this content no further events.
        loader.removePropertyChangeListener(this);
    }

    /**
     * Records the loader so that getContentLoader can undo this count if the loader is replaced
     * before its DONE is handled.
     */
    protected void loaderStarted (ContentLoader loader) {
        busyLoaders.add(loader);
        setBusy (true);
    }

    /**
     * Clears the defaults first so this load's finish takes a fresh snapshot in loaderFinished.
     */
    public void load () {
        defaultEntities.getReadWriteLock().writeLock().lock();
        try {
            defaultEntities.clear();
        }
        finally {
            defaultEntities.getReadWriteLock().writeLock().unlock();
        }
            
        getContentLoader().load ();
    }
    
    /**
     * A null query restores the default entities; otherwise the query gets the current xrefs and
     * runs on a new loader that cancels any previous one. "content" fires at once, before the
     * search completes.
     */
    public void search (Query query) {
        if (query == null) {
            restoreContent ();
        }
        else {
            query.setXRefs(getXRefs()); // always set xrefs
            getContentLoader().search(query);
        }
        this.query = query;

        firePropertyChange ("content", null, getEntities ());
    }

    public Query getQuery () { return query; }

    /**
     * Copies the defaults back under source's write lock, resets allXRefs, and queues a refilter
     * with the current xrefs so the filter applies to the restored list.
     */
    void restoreContent () {
        source.getReadWriteLock().writeLock().lock();
        try {
            source.clear();
            source.addAll(defaultEntities);
        }
        finally {
            source.getReadWriteLock().writeLock().unlock();
        }
        allXRefs = defaultXRefs;
        updateSize ();

        firePropertyChange ("xref", null, allXRefs);
        filterQueue.execute(new ContentFilter (xrefs.toArray(new XRef[0])));
    }

    public EventList<Entity> getEntities () {
        return entities;
    }
    
    /**
     * Hops to the EDT so the ContentFilter, and its setBusy, is built there and queued in EDT
     * order. The xrefs field changes only when that filter finishes.
     */
    public void setXRefs (final XRef... xrefs) {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    filterQueue.execute(new ContentFilter (xrefs));
                }
            });
    }
    
    /**
     * Appends to the field at once on the calling thread; the filter takes its snapshot later, on
     * the EDT. Duplicates are kept in the list.
     */
    public void addXRefs (XRef... xrefs) {
        for (XRef x : xrefs)
            this.xrefs.add(x);

        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    filterQueue.execute(new ContentFilter 
                        (AbstractContent.this.xrefs.toArray(new XRef[0])));
                }
            });
    }

        /**
         * Returns a copy, so callers cannot change the applied xrefs.
         */
        public XRef[] getXRefs () { return xrefs.toArray(new XRef[0]); }
    public XRef[] getAllXRefs () { return allXRefs; }
    
        /**
         * Returns the known XRef objects whose ids the entity lists, in allXRefs order; ids with
         * no known XRef are dropped, and the result is empty until a loader has finished.
         */
        public XRef[] getXRefs (Entity e) {
        if (allXRefs == null || allXRefs.length == 0)
            return new XRef[0];

        Set<String> xids = new HashSet<String>();
        for (String x : e.getXRefs())
            xids.add(x);

        List<XRef> refs = new ArrayList<XRef>();
        for (XRef x : allXRefs) {
            if (xids.contains(x.getId()))
                refs.add(x);
        }
        return refs.toArray(new XRef[0]);
    }

    /**
     * Keeps the order of ids, skips unknown ids, and repeats an XRef for a repeated id. If two
     * known xrefs share an id, the later one in allXRefs wins.
     */
    public XRef[] getXRefs (String[] ids) {
        if (allXRefs == null || allXRefs.length == 0)
            return new XRef[0];
        
        Map<String, XRef> xids = new HashMap<String, XRef>();
        for (XRef x : allXRefs)
            xids.put(x.getId(), x);
        
        List<XRef> refs = new ArrayList<XRef>();
        for (int i = 0; i < ids.length; ++i) {
            XRef xf = xids.get(ids[i]);
            if (xf != null) {
                refs.add(xf);
            }
        }
        
        return refs.toArray(new XRef[0]);
    }


    /**
     * Picks the known curations whose ids the entity lists, then sorts them by lastUpdate
     * descending; for updates 5 and 9, the one at 9 comes first.
     */
    public Curation[] getCurations (Entity e) {
        if (curations == null || curations.length == 0)
            return new Curation[0];

        Set<String> cids = new HashSet<String>();
        for (String x : e.getCurations())
            cids.add(x);

        List<Curation> curs = new ArrayList<Curation>();
        for (Curation c : curations) {
            if (cids.contains(c.getId()))
                curs.add(c);
        }

        // most recently updated first
        Collections.sort(curs, new Comparator<Curation>() {
                public int compare (Curation c1, Curation c2) {
                    return Long.compare(c2.getLastUpdate(), c1.getLastUpdate());
                }
        });

        return curs.toArray(new Curation[0]);
    }
    
    public Curation.Curator[] getCurators () { return curators; }

    /**
     * Fires "entity" even when the same entity is set again.
     */
    public void setEntity (Entity e) {
        Entity old = current;
        this.current = e;
        firePropertyChange ("entity", old, e);
    }
    public Entity getEntity () { return current; }
    
    public void setFilterOp (FilterOp filterOp) {
        if (filterOp != this.filterOp) {
            this.filterOp = filterOp;
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        filterQueue.execute
                            (new ContentFilter (xrefs.toArray(new XRef[0])));
                    }
                });
        }
    }

    public FilterOp getFilterOp () { return filterOp; }

    public Filter[] getFilters () {
        return filters.toArray(new Filter[0]);
    }

    /**
     * Clears and refills the existing list rather than replacing it, so a FilterMatcher built on
     * it sees the new filters.
     */
    public void setFilters (Filter... filters) {
        this.filters.clear();
        for (Filter f : filters)
            this.filters.add(f);
    }
    
    /**
     * runs inside a background thread
     */
    synchronized protected void doFilter (XRef... xrefs) {
	Matcher matcher = null;
	if (xrefs != null && xrefs.length > 0) {
	    // Values of filterOp without a case leave the matcher null.
	    switch (filterOp) {
	    case AndOp:
		matcher = new AndFilterMatcher (xrefs);
		break;
		
	    case OrOp:
		matcher = new OrFilterMatcher (xrefs);
		break;
		
	    case XorOp:
		matcher = new XorFilterMatcher (xrefs);
		break;
		
	    case AndNotOp:
		matcher = new AndNotFilterMatcher (xrefs);
		break;
		
	    case NotAndOp:
		matcher = new NotAndFilterMatcher (xrefs);
		break;
	    }
	}

	entities.setMatcher(matcher);
        selection = null;
            
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    firePropertyChange 
                        ("content", null, entities);
                }
            });                
    }                

    /**
     * Replaces the loader on each call. An unfinished loader is cancelled and detached so its
     * events no longer reach loaderFinished; if its STARTED was counted, the busy count is lowered
     * here instead.
     */
    synchronized protected ContentLoader getContentLoader () {
        if (loader != null) {
            if (!loader.isDone()) {
                loader.cancel(true);
            }
            loader.removePropertyChangeListener(this);
            if (busyLoaders.remove(loader)) {
                setBusy (false);
            }
        }
        loader = createContentLoader ();
        return loader;
    }

    /**
     * The loader writes into source, capped at MAX_ENTITY_RETRIEVED; registering this content is
     * what routes its state events to loaderStarted and loaderFinished, so overrides must do the
     * same.
     */
    protected ContentLoader createContentLoader () {
        ContentLoader loader = 
            new ContentLoader (this, source, MAX_ENTITY_RETRIEVED);
        loader.addPropertyChangeListener(this);
        return loader;
    }

    
    /**
     * Deferred to the EDT, so setSize and its "size" event run there and read the list after the
     * filter change.
     */
    protected void updateSize () {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    setSize (getEntities().size());
                }
            });
    }


    /**
     * Depends on contentManager, which the no-argument constructor leaves null.
     */
    public boolean isReadOnly () {
        return getDataSourceLocator().getDataSource().isReadOnly();
    }

    public DataSourceLocator getDataSourceLocator () {
        return contentManager.getDataSourceLocator();
    }

    public ContentManager getContentManager () { return contentManager; }

    public void setLastViewed (long time) {
        long old = lastViewed;
        lastViewed = time;
        // Persisted so initContent restores it; checkContentForChanges counts entities against
        // this time.
        getPreferences().putLong("lastviewed", time);
        firePropertyChange ("lastviewed", old, time);
    }
    public long getLastViewed () {
        return lastViewed;
    }
    
    public JPopupMenu getContextMenu () {
        return popup;
    }

    public JToolBar getContextToolbar () {
        return toolbar;
    }

    public ComponentView getComponentView () {
        return views.get(view);
    }

    public View getView () { return view; }
    public void setView (View view) {
        View old = this.view;
        this.view = view;
        getPreferences().put("view", view.name());
        firePropertyChange ("view", old, view);
    }


    /**
     * With exactly one applied xref it returns that collection's size; with zero or several it
     * returns the whole registry's size, and -1 when there is no registry.
     */
    public long getTotalSize () {
        EntityRegistry reg = getRegistry ();
        if (reg != null) {
            XRef[] xrefs = getXRefs ();
            if (xrefs.length == 1) {
                return reg.getSize(xrefs[0]);
            }
            else {
                // retrieve everything
                return reg.getSize();
            }
        }
        return -1l;
    }

    public int getSize () { return size; }
    protected void setSize (int size) {
        int old = this.size;
        this.size = size;
        firePropertyChange ("size", old, size);
    }

    public int getNewCount () { return newCount; }

    public void setNewCount (int newCount) {
        int old = this.newCount;
        this.newCount = newCount;
        // Records when the count changed, for getLastNewCountUpdated.
        lastNewCountUpdated = new Date ().getTime();
        firePropertyChange ("newcount", old, newCount);
    }
    public int getSelectionCount () {
        return selection != null ? selection.length : 0;
    }

    /**
     * Stores the caller's array as is; null clears the selection.
     */
    public void setSelections (Entity... selection) {
        Entity[] old = this.selection;
        this.selection = selection;
        firePropertyChange ("selection",  old, selection);
    }
    
    /**
     * Copies the filtered list while holding its write lock, so the copy is not interleaved with a
     * filter change.
     */
    public void selectAll () {
        Entity[] old = selection;
        getEntities().getReadWriteLock().writeLock().lock();
        try {
            selection = getEntities().toArray(new Entity[0]);
        }
        finally {
            getEntities().getReadWriteLock().writeLock().unlock();
        }
        firePropertyChange ("selection",  old, selection);
    }

    public Entity[] getSelections () { return selection; }

    /**
     * Runs on threadPool, so setNewCount and its "newcount" event fire from that worker thread; a
     * failed count stores -1, which getStatus does not show.
     */
    public void checkContentForChanges () {
        threadPool.submit(new Runnable () {
                public void run () {
                    int count = getCountSinceLastViewed ();
                    if (getNewCount() != count) {
                        setNewCount (count);
                    }
                }
            });
    }

    protected long getLastNewCountUpdated () {
        return lastNewCountUpdated;
    }

    /**
     * Returns -1 when no registry is available or the count fails.
     */
    protected int getCountSinceLastViewed () {
        EntityRegistry reg = getRegistry ();
        if (reg != null) {
            try {
                return reg.getEntityCountSince(getLastViewed());
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE, "Can't get entity count", ex);
                return -1;
            }
        }

        return -1;
    }

    /**
     * Cached after the first success; a failure is logged and returns null, and the next call
     * tries again because registry is still null.
     */
    public EntityRegistry getRegistry () {
        DataSourceLocator locator = getDataSourceLocator ();
        if (registry == null && locator != null) {
            try {
                registry = locator.getRegistry(getRegistryClass());
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE, "can't get registry "
                           +getRegistryClass(), ex);
            }
        }
        return registry;
    }

    /**
     * Bypasses the cached registry and asks the content manager directly.
     */
    public <T extends EntityRegistry> T getRegistry(Class<T> clazz)
        throws RegistryException {
        return getContentManager().getRegistry(clazz);
    }
    
    protected void instrument (Entity ent) {
    }
    
    public boolean isBusy () { return busyCount.get() > 0; }
    /**
     * The count is clamped at zero, and "busy" is published even when the flag does not change. At
     * count 1, false gives 0 and fires true to false; at count 0, false gives -1, reset to 0,
     * firing false to false.
     */
    public void setBusy (boolean busy) {
        boolean old = busyCount.get() > 0;
        int cnt;
        if (busy)
            cnt = busyCount.incrementAndGet();
        else
            cnt = busyCount.decrementAndGet();
        
        
        if (cnt < 0) busyCount.set(0);
        firePropertyChange ("busy", old, cnt > 0);
    }

    public Icon getIcon () {
        // Cached once found; a missing icon stays null, so the lookup and the warning repeat on
        // each call.
        if (icon == null) {
            icon = IconFactory.getInstance()
                .getImageIcon(getIconName(), 16);
            if (icon == null) {
                logger.log
                    (Level.WARNING, "Icon "
                     +getIconName()+" not found for content "+getName());
            }
        }
        return icon;
    }

    /**
     * Strings shorter than max are returned as is; others are cut to max-3 chars plus "...",
     * giving exactly max. "ABCDEFGHIJ" with max 10 becomes "ABCDEFG...".
     */
    static String format (String s, int max) {
        if (s.length() < max)
            return s;
        
        StringBuilder sb = new StringBuilder (s.substring(0, max-3));
        sb.append("...");

        return sb.toString();
    }
    
    /**
     * Joins the applied collection names, the new count and the selection count with commas, for
     * example ` collection "Hits", 3 new, 2 selected`; names are shortened to 10 chars when
     * several are shown, 15 for one.
     */
    public String getStatus () {
        StringBuilder sb = new StringBuilder ();
        NumberFormat nf = NumberFormat.getIntegerInstance();
        // show the selected collections
        if (!xrefs.isEmpty()) {
                XRef[] xfs = xrefs.toArray(new XRef[0]);
            if (xfs.length > 1) {                
                sb.append(" collections \""+format(xfs[0].getName(),10)+"\"");
                for (int i = 1; i < xfs.length; ++i) {
                    sb.append(" \""+format(xfs[i].getName(),10)+"\"");
                }
            }
            else {
                sb.append(" collection \""+format(xfs[0].getName(),15)+"\"");
            }
        }
        
        if (getNewCount() > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(nf.format(getNewCount()) + " new");
        }

        if (getSelectionCount() > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(nf.format(getSelectionCount()) + " selected");
        }
        return sb.toString();
    }

    protected AbstractTask submitTask (AbstractTask task) {        
        // The task is registered with the app context before it starts.
        TripodAppContext appctx = TripodAppContext.getInstance();
        appctx.addTask(task);
        task.start();
        return task;
    }
    
    protected String getIconName () { return "Icon.logo2"; }

    public EventService getEventService () { return eventService; }
    
    protected void publish (ContentChangeEvent e) {
        publish (e, true);
    }

    /**
     * The edt flag only decides whether the static EventBus also gets the event; this content's
     * own event service receives it in both cases.
     */
    protected void publish (ContentChangeEvent e, boolean edt) {
        if (edt) {
            EventBus.publish(e);
        }
        // ideally should be published to separate queue!
        getEventService().publish(e);
    }

    /**
     * Every property change goes to both the EventBus and the local event service, since
     * publish(e) passes true.
     */
    protected void firePropertyChange (String prop,
                                       Object oldValue, Object newValue) {
        publish (new ContentChangeEvent (this, prop, oldValue, newValue));
    }

    protected void firePropertyChange (PropertyChangeEvent e) {
        publish (new ContentChangeEvent
                 (this, e.getPropertyName(), e.getOldValue(), e.getNewValue()));
    }
}
