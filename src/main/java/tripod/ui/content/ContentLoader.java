/*
 * Runs one fetch of a content's entities on a SwingWorker thread. It chooses a query search, a
 * single-xref load or a full load, reads the stream page by page, appends each page to the shared
 * source list under its write lock and fires "size" after each page. While paging it counts xref
 * ids and gathers curation ids, and after a complete run it resolves them into objects exposed by
 * the getters. done reports failures through "status" and "error" and ignores cancellation. A
 * SwingWorker runs only once, so each load or search needs a new loader.
 */
package tripod.ui.content;

import ca.odell.glazedlists.EventList;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.swingworker.SwingWorker;

import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.Entity;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.Query;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Fetches the entities of a content from its registry in the background and appends them, page
 * by page, to the content's source list. load() fetches the content (or its one xref), search()
 * the results of a query. Along the way it reports "size" and "status"; when the entities are in,
 * it looks up the xrefs and curations they refer to.
 */
public class ContentLoader extends SwingWorker<Integer, Void> {
    private static final Logger logger = 
        Logger.getLogger(ContentLoader.class.getName());

    private final Content content;
    private final EventList<Entity> source;
    /**
     * Entity limit, where zero or less means no limit; it is passed to the registry for loads but
     * not for searches.
     */
    private final int max;
    private Query query;
    
    /**
     * Empty until a run completes, never null.
     */
    private XRef[] xrefs = new XRef[0];
    private Curation[] curations = new Curation[0];
    private Curation.Curator[] curators = new Curation.Curator[0];

    public ContentLoader (Content content, EventList<Entity> source, int max) {
        this.content = content;
        this.source = source;
        this.max = max;
    }

    /**
     * Starts fetching the content's entities.
     */
    public void load () {
        // Clears any earlier query so doInBackground takes one of the load branches.
        query = null;
        execute ();
    }

    /**
     * Starts fetching the results of the query.
     */
    public void search (Query query) {
        this.query = query;
        execute ();
    }

    /**
     * The xrefs of the fetched entities; each has its count among them as size and its count in
     * the registry as total size.
     */
    public XRef[] getXRefs () { return xrefs; }
    public Curation[] getCurations () { return curations; }
    public Curation.Curator[] getCurators () { return curators; }

    @Override
    protected Integer doInBackground () throws Exception {
        String name = content.getName();
        EntityRegistry reg = content.getRegistry();
        if (reg == null)
            throw new IllegalStateException ("No registry for "+name);

        // The source is emptied on the worker thread before fetching starts.
        clear ();
        long start = System.currentTimeMillis();
        InputStream stream;
        // With exactly one xref selected only that xref is loaded; with none or several,
        // everything is loaded.
        XRef[] selected = content.getXRefs();
        if (query != null) {
            status ("Searching "+name+" for \""+query.getQuery()+"\"...");
            stream = reg.search(query);
        }
        else if (selected.length == 1) {
            status ("Loading "+name+" in \""+selected[0].getName()+"\"...");
            stream = reg.getEntities(selected[0], max);
        }
        else {
            status ("Loading "+name+"...");
            stream = reg.getEntities(max);
        }

        // refs maps each xref id to how many fetched entities carry it; curids keeps curation ids
        // in first-seen order without duplicates.
        Map<String, Integer> refs = new HashMap<String, Integer>();
        Set<String> curids = new LinkedHashSet<String>();
        EntityStreamPager<Entity> pager = new EntityStreamPager<Entity>(stream);
        pager.start();
        List<Entity> page = new ArrayList<Entity>();
        int count = 0;
        try {
            // The limit is checked only between pages, so with max 100 and pages of 30 the count
            // ends at 120.
            while (!isCancelled() && (max <= 0 || count < max) 
                   && pager.nextPage(page)) {
                for (Entity e : page) {
                    for (String x : e.getXRefs()) {
                        Integer c = refs.get(x);
                        // Three entities referring to the same xref leave a count of 3 under its
                        // id.
                        refs.put(x, c != null ? c+1 : 1);
                    }
                    for (String c : e.getCurations())
                        curids.add(c);
                }
                
                if (isCancelled()) // a newer loader owns the list now
                    break;
                source.getReadWriteLock().writeLock().lock();
                try {
                    source.addAll(page);
                }
                finally {
                    source.getReadWriteLock().writeLock().unlock();
                }
                int old = count;
                count += page.size();
                // Carries the count before and after the page, for example 60 then 90.
                firePropertyChange ("size", old, count);
            }
        }
        finally {
            // The pager is stopped and the stream closed on cancel and on failure alike.
            pager.stop();
            stream.close();
        }
        
        // A cancelled run skips the lookups and the final status, so xrefs and curations stay
        // empty.
        if (isCancelled())
            return count;

        xrefs = fetchXRefs (refs);
        fetchCurations (curids);
        
        NumberFormat nf = NumberFormat.getIntegerInstance();
        // For example, "1,234 compounds loaded in 2.5s"; grouping follows the default locale.
        status (nf.format(count)+" "+name.toLowerCase()+" "
                +(query != null ? "found" : "loaded")+" in "
                +String.format("%1$.1f", 
                               (System.currentTimeMillis()-start)/1000.)+"s");
        return count;
    }

    @Override
    protected void done () {
        try {
            // get rethrows the worker's failure wrapped in an exception, so the cause is unwrapped
            // below.
            get ();
        }
        catch (java.util.concurrent.CancellationException ex) {
        }
        catch (Exception ex) {
            Throwable t = ex.getCause() != null ? ex.getCause() : ex;
            logger.log(Level.SEVERE, "Loading "+content.getName()+" failed", t);
            status ("Loading "+content.getName()+" failed: "+t.getMessage());
            firePropertyChange ("error", null, t);
        }
    }

    void clear () {
        source.getReadWriteLock().writeLock().lock();
        try {
            source.clear();
        }
        finally {
            source.getReadWriteLock().writeLock().unlock();
        }
    }

    void status (String mesg) {
        logger.info(mesg);
        // The old value is null so that every message fires, even a repeat of the last one.
        firePropertyChange ("status", null, mesg+"\n");
    }

    XRef[] fetchXRefs (Map<String, Integer> refs) {
        if (refs.isEmpty())
            return new XRef[0];

        EntityRegistry reg = content.getRegistry();
        List<XRef> list = new ArrayList<XRef>();
        try {
            XRefRegistry xreg = content.getRegistry(XRefRegistry.class);
            // All counted ids are looked up in one call, and null entries are skipped.
            for (XRef x : xreg.getEntities
                     (new XRef[0], refs.keySet().toArray(new String[0]))) {
                if (x == null)
                    continue;
                // Size is the count among the fetched entities; total size is the registry's count
                // for the xref, narrowed to int.
                x.setSize(refs.get(x.getId()));
                x.setTotalSize((int)reg.getSize(x));
                list.add(x);
            }
        }
        catch (Exception ex) {
            // On failure, the xrefs gathered before it are still returned.
            logger.log(Level.WARNING, "Can't get xrefs for "
                       +content.getName(), ex);
        }
        return list.toArray(new XRef[0]);
    }

    void fetchCurations (Set<String> ids) {
        try {
            CurationRegistry creg = content.getRegistry(CurationRegistry.class);
            // Curators are fetched even when no entity refers to a curation, in which case
            // curations stays empty.
            if (!ids.isEmpty()) {
                List<Curation> list = new ArrayList<Curation>();
                for (Curation c : creg.getEntities
                         (new Curation[0], ids.toArray(new String[0]))) {
                    if (c != null)
                        list.add(c);
                }
                curations = list.toArray(new Curation[0]);
            }
            Curation.Curator[] cs = creg.getCurators();
            // A null result keeps the empty curator array.
            if (cs != null)
                curators = cs;
        }
        catch (Exception ex) {
            // Failures are only logged; the fields keep whatever was set before the failure.
            logger.log(Level.WARNING, "Can't get curations for "
                       +content.getName(), ex);
        }
    }
}
