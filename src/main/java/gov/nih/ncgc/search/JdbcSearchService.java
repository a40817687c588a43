package gov.nih.ncgc.search;

import chemaxon.sss.search.MolSearch;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jolbox.bonecp.BoneCP;

import gov.nih.ncgc.util.FingerprintScreener2;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Substructure search over structures kept in a database. Subclasses load each structure's
 * 512-bit fingerprint (16 ints, path length 6) with add(key, fp) and fetch a structure by its key
 * with getMolDb. A search screens the fingerprints with a signature tree (FingerprintScreener2,
 * signatures of maxdepth bits), then checks each candidate atom by atom, on nthreads threads.
 */
public abstract class JdbcSearchService {
    static final Logger logger =
        Logger.getLogger(JdbcSearchService.class.getName());

    static final int FP_INTS = 16, FP_PATH = 6;

    protected BoneCP pool;
    protected final FingerprintScreener2 screener;
    protected final int nthreads;

    public JdbcSearchService () {
        this (1);
    }

    public JdbcSearchService (int nthreads) {
        this (nthreads, 10);
    }

    public JdbcSearchService (int nthreads, int maxdepth) {
        this.nthreads = Math.max(1, nthreads);
        screener = new FingerprintScreener2 (FP_INTS*32, maxdepth);
    }

    /**
     * Opens the pool on the database and adds the fingerprints it holds.
     */
    public abstract void load (String dbUrl) throws Exception;

    /**
     * The structure stored under key, or null.
     */
    protected abstract Molecule getMolDb (Object key) throws Exception;

    public void add (String key, int[] fp) {
        screener.add(key, fp);
    }

    /**
     * Calls back with each structure that holds the query, one at a time, until the callback
     * returns false. Returns the number of structures passed to the callback.
     */
    public int search (Molecule query, final SearchCallback<Molecule> callback)
        throws Exception {
        final Molecule q = query.cloneMolecule();
        q.aromatize();
        int[] fp = new MolHandler (q).generateFingerprintInInts(FP_INTS, 2, FP_PATH);
        List<String> hits = screener.search(fp).getHits();
        logger.info(hits.size()+" of "+screener.size()+" pass the screen");

        final AtomicInteger matches = new AtomicInteger ();
        final AtomicBoolean done = new AtomicBoolean ();
        ExecutorService threads = Executors.newFixedThreadPool(nthreads);
        for (final String key : hits) {
            threads.execute(new Runnable () {
                    public void run () {
                        if (done.get()) return;
                        try {
                            Molecule mol = getMolDb (key);
                            if (mol == null) return;
                            MolSearch ms = new MolSearch ();
                            ms.setQuery(q);
                            ms.setTarget(mol);
                            if (ms.isMatching()) {
                                synchronized (callback) {
                                    if (done.get()) return;
                                    matches.incrementAndGet();
                                    if (!callback.matched(mol)) done.set(true);
                                }
                            }
                        }
                        catch (Exception ex) {
                            logger.log(Level.WARNING, "Can't check "+key, ex);
                        }
                    }
                });
        }
        threads.shutdown();
        threads.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        return matches.get();
    }
}
