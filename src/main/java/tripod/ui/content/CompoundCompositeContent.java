/*
 * Merges several CompoundContent children into this content's own source list. add records a child
 * and makes this object a listener on its entity list, and listChanged copies inserted entities
 * into source under its write lock. A ContentChangeHandler subscribed on the EventBus in
 * initContent reacts to events from registered children: "content" triggers an xref count, a DONE
 * "state" detaches the listener, anything else rechecks the busy flag, and every case ends with
 * updateSize. load and search clear source and restart each idle child; total size and new counts
 * are sums over the children.
 */
package tripod.ui.content;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jdesktop.swingworker.SwingWorker;

import tripod.core.Entity;
import tripod.core.Query;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

public class CompoundCompositeContent extends CompoundContent
    implements CompositeContent, ListEventListener<Entity> {
    private static final Logger logger =
        Logger.getLogger(CompoundCompositeContent.class.getName());
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(CompoundCompositeContent.class);
    
    class ContentChangeHandler
        implements EventSubscriber<ContentChangeEvent> {
        public void onEvent (ContentChangeEvent e) {
            Content content = e.getContent();
            if (!(content instanceof CompoundContent))
                return;

            String prop = e.getName();
            // Only events from children registered through add go further; indexOf compares with
            // equals.
            if (contents.indexOf((CompoundContent)content) < 0)
                return;
            
            if (prop.equals("content")) {
                try {
                    addXRefs (content);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Can't add XRefs", ex);
                }
            }
            else if (prop.equals("state")) {
                SwingWorker.StateValue state =
                    (SwingWorker.StateValue)e.getNewValue();
                // Once a child's worker is done it stops feeding this list; a failure to remove
                // the listener is ignored.
                if (SwingWorker.StateValue.DONE == state) {
                    logger.info("Dis-engage list listener for Content "
                                +content);
                    try {
                        content.getEntities()
                            .removeListEventListener
                            (CompoundCompositeContent.this);
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                checkBusy ();
            }
            updateSize ();
        }
    }

    private List<CompoundContent> contents = new ArrayList<CompoundContent>();

    private EventSubscriber<ContentChangeEvent> subscription;
    
    protected void initContent () throws Exception {
        super.initContent();
        subscription = new ContentChangeHandler ();
        EventBus.subscribe(ContentChangeEvent.class, subscription);
    }

    protected Preferences getPreferences () { return PREFS; }
    
    //ListEventListener<Entity>
    public void listChanged (ListEvent<Entity> e) {
        // Events raised by source itself are skipped so its own changes are never copied back into
        // it.
        if (e.getSource() != source) {
            source.getReadWriteLock().writeLock().lock();
            try {
                EventList<Entity> list = e.getSourceList();
                while (e.nextBlock()) {
                    int start = e.getBlockStartIndex();
                    int end = e.getBlockEndIndex();
                    if (e.getType() == ListEvent.INSERT) {
                        // Copies each inserted index up to the block end, stopping at the child
                        // list's current size.
                        while (start <= end && start < list.size()) {
                            Entity ent = list.get(start++);
                            source.add(ent);
                        }
                    }
                    else if (e.getType() == ListEvent 
                             .DELETE) {
                        while (start <= end && start < list.size()) {
                            Entity ent = list.get(start++);
                            try {source.remove(ent);}
                            catch (Exception ex) {}
                        }
                    }
                }
            }
            finally {
                source.getReadWriteLock().writeLock().unlock();
            }
        }
    }

    // look up the xrefs of the given content, most frequent first
    void addXRefs (final Content content) throws Exception {
        // count how often each xref occurs
        final Map<String, Integer> refs = new HashMap<String, Integer>();
        EventList<Entity> source = content.getEntities();
        source.getReadWriteLock().readLock().lock();
        try {
            for (Entity e : source) {
                for (String xid : e.getXRefs()) {
                    Integer count = refs.get(xid);
                    refs.put(xid, count != null ? count+1 : 1);
                }
            }
        }
        finally {
            source.getReadWriteLock().readLock().unlock();
        }
            
        // sort the xrefs based on count, highest to lowest
        String[] xfs = refs.keySet().toArray(new String[0]);
        // Orders by count, highest first, then alphabetically; counts A=3, B=1, C=3 give A, C, B.
        // Counts are positive, so the subtraction can't overflow.
        Arrays.sort(xfs, new Comparator<String>() {
                public int compare (String s1, String s2) {
                    int d = refs.get(s2) - refs.get(s1);
                    if (d == 0)
                        d = s1.compareTo(s2);
                    return d;
                }
            });
        
        // The sorted ids are then looked up through the child content's XRefRegistry.
        XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
        XRef[] crefs = xreg.getEntities(new XRef[0], xfs);
    }
    
    /**
     * Only CompoundContent is accepted; anything else throws IllegalArgumentException before the
     * list changes.
     */
    public <E extends Content> void add (E content) {
        if (!(content instanceof CompoundContent)) {
            throw new IllegalArgumentException
                ("Input content is not an instance of CompoundContent");
        }
        contents.add((CompoundContent)content);
        content.getEntities().addListEventListener(this);
    }

    
    /**
     * Counts busy children; e.g. one of three still busy keeps this content busy. When this was
     * busy and none are now, "content" fires with the merged entity list before the busy flag
     * drops.
     */
    protected void checkBusy () {
        int busy = 0;
        for (CompoundContent content: contents) {
            if (content.isBusy())
                ++busy;
        }

        if (isBusy() && busy == 0) {
            firePropertyChange("content", null, getEntities());
        }
        setBusy(busy > 0);
    }

    /**
     * Read-only view over the live children list, so later add calls show through it.
     */
    public List<? extends Content> getContents () {
        return Collections.unmodifiableList(contents);
    }

    public void setXRefs (XRef... xrefs) {
        super.setXRefs(xrefs);
    }

    /**
     * Sums each child's total size; with no children the result is 0.
     */
    public long getTotalSize () {
        long total = 0;
        for (CompoundContent content: contents)
            total += content.getTotalSize();
        return total;
    }

    /**
     * Empties source under its write lock so readers and listeners see one consistent change.
     */
    void clear () {
        source.getReadWriteLock().writeLock().lock();
        try {
            source.clear();
        }
        finally {
            source.getReadWriteLock().writeLock().unlock();
        }
    }
    
    /**
     * Busy children are skipped, so a child already loading is not restarted; each started child
     * gets this object as list listener before it loads.
     */
    public void load () {
        clear ();
        for (CompoundContent content: contents) {
            if (!content.isBusy()) {
                content.getEntities().addListEventListener(this);
                content.load();
            }
        }
    }
    
    /**
     * Same as load, except each idle child runs the query.
     */
    public void search (Query query) {
        clear ();
        for (CompoundContent content: contents) {
            if (!content.isBusy()) {
                content.getEntities().addListEventListener(this);
                content.search(query);
            }
        }
    }

    public void checkContentForChanges () {
        // Runs on the thread pool; the new count is set only when the summed child count differs,
        // e.g. children with 2 and 3 new items set 5.
        threadPool.submit(new Runnable () {
                public void run () {
                    // see if we have any new content added
                    int count = 0;
                    for (CompoundContent content: contents)
                        count += content.getNewCount();
                    
                    if (getNewCount() != count)
                        setNewCount(count);
                }
            });
    }
}
