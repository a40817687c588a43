package tripod.core.bdb;

import chemaxon.formats.MolImporter;
import chemaxon.sss.search.MolSearch;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.sleepycat.bind.tuple.IntegerBinding;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryMultiKeyCreator;
import com.sleepycat.je.Transaction;

import gov.nih.ncgc.algo.graph.MCSMaxClique;
import gov.nih.ncgc.algo.graph.VFLib2;
import gov.nih.ncgc.descriptor.MolecularFramework;
import gov.nih.ncgc.util.AtomComparator;
import gov.nih.ncgc.util.ChemUtil;
import gov.nih.ncgc.util.MolStandardizer;
import gov.nih.ncgc.util.PubChemUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.bushe.swing.event.EventTopicSubscriber;

import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundQuery;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultCompound;
import tripod.core.Entity;
import tripod.core.EntityIdGenerator;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.Query;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.client.DataSourceLocator;
import tripod.util.MultiThreadedTask;

public class BDbCompoundRegistry extends BDbEntityRegistry
    implements CompoundRegistry {
    private static final Logger logger = 
        Logger.getLogger(BDbCompoundRegistry.class.getName());

    // various indexing field names
    public static final String FieldIndexMolWt = "mwt";
    public static final String FieldIndexACount = "acount";
    public static final String FieldIndexFormula = "formula";
    /**
     * hash1 to hash3 hold the 6-character blocks [0,6), [6,12) and [12,18) of each hash key, and
     * hash4 holds whatever follows character 18; search treats a text query beginning with any of
     * these prefixes, or with frag:, as a hash-key lookup rather than a plain Lucene query.
     */
    public static final String FieldIndexHash1 = "hash1";
    public static final String FieldIndexHash2 = "hash2";
    public static final String FieldIndexHash3 = "hash3";
    public static final String FieldIndexHash4 = "hash4";
    public static final String FieldIndexSynonym = "syn";
    public static final String FieldIndexPDB = "pdb";
    public static final String FieldIndexSID = "sid";
    public static final String FieldIndexCID = "cid";
    public static final String FieldIndexCAS = "cas";
    public static final String FieldIndexUNII = "unii";
    public static final String FieldIndexMOA = "moa";
    public static final String FieldIndexIND = "ind";
    public static final String FieldIndexFragment = "frag";

    // tunables
    public static final String PROP_GENERIC_CAPACITY =
        "registry.compound.capacity.generic";
    /**
     * These names are read with Integer.getInteger, so they are JVM system properties. The generic
     * capacity sizes the fragment queue and the standardize task, and the search capacity
     * overrides the queue of substructure and similarity searches. The three thread counts size
     * the fragment workers, the search consumers, and the standardize and stream-registration
     * tasks.
     */
    public static final String PROP_SEARCH_CAPACITY =
        "registry.compound.capacity.search";
    public static final String PROP_FRAG_THREADS =
        "registry.compound.threads.genfrag";
    public static final String PROP_SEARCH_THREADS =
        "registry.compound.threads.search";
    public static final String PROP_STANDARDIZE_THREADS =
        "registry.compound.threads.standardize";

    // standardization task
    protected static final String KEY_STANDARDIZER_VERSION =
        "registry.compound.stardardizer.version";

    // fingerprint version
    protected static final String KEY_SUBHASH_VERSION =
        "registry.compound.subhash.version";
    
    /**
     * Used when the matching system property is unset; postInit also substitutes them for an
     * explicit 0.
     */
    static final int DEFAULT_CAPACITY = 5000;
    static final int DEFAULT_THREADS = 2;
    /**
     * VERSION is what getVersion reports; HASH_VERSION is part of the fingerprint index's database
     * name and is stored in the catalog, so checkAndValidateIndexes can drop an index built with a
     * different getHashKey.
     */
    private static final int VERSION = 1;
    private static final int HASH_VERSION = 4;

    /**
     * Folds a path fingerprint into one int by ORing its first and last ints, ORing its second and
     * next-to-last ints, and ANDing the two results; null gives 0, and fp needs at least two ints.
     * Example: fp[0]=0b1010, fp[15]=0b0101, fp[1]=0b0011, fp[14]=0 gives 0b1111 & 0b0011 = 0b0011.
     * Because OR and AND are monotone in their bits, a fingerprint whose bits contain a query's
     * bits yields a key containing the query's key, which lets SubstructureSearchTask.produce skip
     * index buckets with a mask test.
     */
    protected static int getHashKey (int[] fp) {
        if (fp == null) {
            return 0;
        }
        return (fp[0]|fp[fp.length-1])&(fp[1]|fp[fp.length-2]);
    }
    
    /**
     * Secondary key creator for the fingerprint index: reads the entity's CompoundPathFp value as
     * an int array and adds its getHashKey value as the single key, so compounds sharing a folded
     * value sit under one duplicate key. An entity with no fingerprint or an empty one produces no
     * key and is absent from the index, so SubstructureSearchTask, which scans only this index,
     * cannot return it.
     */
    protected class FpKeyIndex implements SecondaryMultiKeyCreator {
        public void createSecondaryKeys
            (SecondaryDatabase secondary,
             DatabaseEntry key,
             DatabaseEntry data,
             Set<DatabaseEntry> results) throws DatabaseException {
            Entity ent = entryToEntity (data, Entity.class);
            int[] fp = (int[])ent.get("CompoundPathFp");
            if (fp != null && fp.length > 0) {
                data = new DatabaseEntry ();
                IntegerBinding.intToEntry(getHashKey (fp), data);
                results.add(data);
            }
        }
    }

    // regenerates the path fingerprints of all compounds; standardize()
    // obsoletes a compound whose deposited structures now map to new hash
    // keys by pointing it (NewRef) to the newly registered compounds
    class StandardizeTask extends EntityTask<Compound> {
        /**
         * count advances once per compound whose fingerprints consume rewrote, and update advances
         * once per compound that standardize obsoletes; both are atomic because consumers may run
         * on several threads.
         */
        final AtomicInteger count = new AtomicInteger ();
        final AtomicInteger update = new AtomicInteger ();

        /**
         * Both values are passed through to EntityTask; checkAndValidateIndexes takes them from
         * the generic-capacity and standardize-thread properties.
         */
        StandardizeTask (int capacity, int nthreads) {
            super (capacity, nthreads);
        }

        /**
         * Runs when the task ends and reports both counters; the updated figure moves only when
         * standardize runs.
         */
        protected void postprocessing () {
            logger.info("Standardization task complete; "+update.get()
                        +" compound(s) updated out of "+count.get()+" total!");

        }
        
        /**
         * Drains the batch handed over by EntityTask; a compound that throws is logged, not
         * counted, and skipped, so one bad record does not stop the rest of the batch.
         */
        protected void consume (Deque<Compound> payload) {
            while (!payload.isEmpty()) {
                Compound cmpd = payload.pop();
                try {
                    updateFingerprints (cmpd);
                    count.incrementAndGet();
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Can't standardize "+cmpd, ex);
                }
            }
        }

        /**
         * Replaces all stored path fingerprints of the compound with fresh ones computed from its
         * standardized, canonical and display structures, one fingerprint per structure string,
         * then saves the compound with update.
         */
        void updateFingerprints (Compound c) throws Exception {
            // Old fingerprints are removed first because add accumulates values; without this
            // every run would stack another copy of each fingerprint.
            c.remove("CompoundPathFp");
            MolHandler mh = new MolHandler ();
            for (String f : new String[]{
                    "CompoundStandardized",
                    "CompoundCanonical",
                    "CompoundDisplay"
                }) {
                // An absent field yields the empty default, so a compound with none of the three
                // structures ends up with no fingerprint and drops out of the fingerprint index.
                String[] struc = c.get(f, new String[0]);
                for (String s : struc) {
                    mh.setMolecule(s);
                    // Aromatizing before fingerprinting matches what register and the query setups
                    // do, and the (16, 2, 6) arguments must stay identical everywhere, because
                    // screening compares these ints bit for bit with query fingerprints.
                    mh.aromatize();
                    // 16-int path fingerprint
                    int[] fp = mh.generateFingerprintInInts(16, 2, 6);
                    c.add("CompoundPathFp", fp);
                }
            }
            BDbCompoundRegistry.this.update(c);
        }
        
        /**
         * Re-standardizes every deposited structure, groups the results by extended hash key, and
         * discards keys the compound already carries, leaving structures that now standardize to a
         * different identity. Example: two deposited forms hashing to K1 (already stored) and K2
         * leave only K2, whose molecules are registered as a new compound that the old one then
         * points to through NewRef.
         */
        void standardize (Compound cmpd) throws Exception {
            MolStandardizer standardizer = new MolStandardizer ();
            String[] deposited = cmpd.get
                ("CompoundDeposited", new String[0]);
            Map<String, List<Molecule>> hashKeys =
                new HashMap<String, List<Molecule>>();
            for (String s : deposited) {
                Molecule mol = standardizer.standardize(s);
                String hash = MolStandardizer.hashKeyExt(mol, "");
                List<Molecule> mols = hashKeys.get(hash);
                if (mols == null) {
                    hashKeys.put(hash, mols = new Vector<Molecule>());
                }
                mols.add(mol);
            }

            // Keys already on the compound are dropped, so an unchanged standardization leaves an
            // empty map and the compound is not touched.
            String[] hashs = cmpd.get("CompoundHashKey", new String[0]);
            for (String h : hashs) {
                hashKeys.remove(h);
            }

            if (hashKeys.isEmpty()) { // empty
                return;
            }

            // The config copies the compound's xrefs, and salt stripping and standardization are
            // turned off because the molecules were already standardized above; register then
            // hashes them exactly as they are.
            CompoundRegistrationConfig config =
                new CompoundRegistrationConfig (cmpd.getXRefs());
            config.setStripSalts(false);
            config.setStandardized(false);
            // Earlier redirections are cleared so the NewRef list reflects only this run.
            cmpd.remove("NewRef");

            if (hashKeys.size() == 1) {
                // standardized into a single new compound; simply assign the
                // new compounds as redirection
                List<Molecule> mols = hashKeys.values().iterator().next();
                for (Molecule m : mols) {
                    // register merges by hash key, so molecules in one group resolve to the same
                    // existing or new compound; merge is given the obsoleted compound and the
                    // names of the descriptive fields to carry over to it.
                    Compound c = register (null, m, config);
                    c.merge(cmpd, "Name", "Synonyms", "CompoundInChI",
                            "CompoundComplexity", "CompoundXtal", 
                            "CompoundSID", "CompoundCID", "CompoundCAS");
                    cmpd.addNewRef(c.getId());
                    BDbCompoundRegistry.this.update(c);
                }
            }
            else {
                // remove any xref as the new compounds will now belong to this
                // new hashkey group
                for (List<Molecule> mols : hashKeys.values()) {
                    for (Molecule m : mols) {
                        Compound c = register (null, m, config);
                        c.remove("XRef");
                        cmpd.addNewRef(c.getId());
                        BDbCompoundRegistry.this.update(c);
                    }
                }
            }
            
            logger.info("Obsoleted compound: "+cmpd.getId());

            // The obsoleted compound is saved after the new compounds, so its NewRef ids refer to
            // records already written.
            BDbCompoundRegistry.this.update(cmpd);
            update.incrementAndGet();
        }
    }

    /**
     * Observer fed by PubChemUtil: each notification carries a Molecule, which is registered with
     * one shared config, and the observer tallies registrations and elapsed time for the callers'
     * progress reports.
     */
    class CompoundObserver implements Observer {
        int count = 0;
        long start = System.currentTimeMillis();
        CompoundRegistrationConfig config;

        /**
         * Adds the PubChem database xrefs to the caller's config object itself, so compounds
         * registered through this observer are tagged with them.
         */
        CompoundObserver (CompoundRegistrationConfig config)
            throws Exception {
            this.config = config;
            config.addXRef(getXRefRegistry().getXRefs
                           ("PubChem", XRef.Type.Database));
        }

        /**
         * The molecule's isomeric SMILES property is passed as the structure string next to the
         * molecule; register parses the molecule when it is present, and an empty SMILES string
         * sends the record to registerEmptyCompound instead.
         */
        protected Compound register (Molecule mol) throws Exception {
            String smiles = mol.getProperty("PUBCHEM_OPENEYE_ISO_SMILES");
            Compound c = BDbCompoundRegistry.this.register
                (smiles, mol, config);
            ++count;
            // Progress goes to standard output every 10,000 registrations, for example "20000 in
            // 41.337s".
            if (count % 10000 == 0) {
                System.out.println
                    (count+" in "+String.format("%1$.3fs", elapsed()));
            }
            return c;
        }
        
        /**
         * Failures are logged per structure, so the exception does not propagate into
         * PubChemUtil's notification loop and later molecules are still registered.
         */
        public void update (Observable pug, Object arg) {
            try {
                register ((Molecule)arg);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Failed to register structure "
                           +((Molecule)arg).getName(), ex);
            }
        }

        public void close () throws Exception {}
        public double elapsed () {
            return (System.currentTimeMillis()-start)/1000.;
        }
        public int count () { return count; }
    }

    /**
     * Also links each registered compound to the assay currently set, so one observer can serve
     * several assays when setAssay is called before each download.
     */
    class AssayCompoundObserver extends CompoundObserver {
        Assay assay = null;

        AssayCompoundObserver (CompoundRegistrationConfig config)
            throws Exception {
            super (config);
        }
        
        public void setAssay (Assay assay) {
            this.assay = assay;
        }
        
        /**
         * The link is added under the config's xrefs; with no assay set the compound is registered
         * without a link.
         */
        protected Compound register (Molecule mol) throws Exception {
            Compound c = super.register(mol);        
            if (assay != null) {
                addLink (config.getXRefs(),
                         Assay.class, c.getId(), assay.getId());
            }
            return c;
        }
    }

    // substructure search
    class SubstructureSearch implements Runnable {
        /**
         * Single consumer that takes duplicate cursors pushed by a producer through add, screens
         * and matches their compounds, and writes hits to oos; done tells it that no more cursors
         * will come. The lock guards both the queue and done, and notEmpty wakes run when work or
         * the end arrives.
         */
        ObjectOutputStream oos;
        MolSearch ms;
        int[] fp;
        int screened = 0;
        int survived = 0;
        int matched = 0;
        Transaction txn;
        boolean done = false;
        ConcurrentLinkedQueue<Cursor> queue =
            new ConcurrentLinkedQueue<Cursor>();
        final ReentrantLock lock = new ReentrantLock ();
        final Condition notEmpty = lock.newCondition();
        
        public SubstructureSearch (Transaction txn,
                                   ObjectOutputStream oos,
                                   Molecule query, int[] fp)
            throws DatabaseException {
            this.txn = txn;
            this.oos = oos;
            ms = new MolSearch ();
            ms.setQuery(query);
            this.fp = fp;
        }

        public int getScreenedCount () { return screened; }
        public int getSurvivedCount () { return survived; }
        public int getMatchedCount () { return matched; }
        
        /**
         * Calls search until it reports that done was seen or the thread is interrupted. The
         * finally block aborts the read transaction and closes the output stream whether the
         * search ended normally or not, and that close is what gives the reader the end of the
         * result stream.
         */
        public void run () {
            Thread.currentThread().setName
                ("Searching "+ms.getQuery().toFormat("cxsmarts"));
            try {
                long start = System.currentTimeMillis();
                while (!Thread.interrupted() && search ());
                double time = (System.currentTimeMillis()-start)/1000.;
                logger.info("Query: "+ms.getQuery().toFormat("cxsmarts:q")
                            +"\n"
                            +"Compounds screened: "+screened+"\n"
                            +"Compounds survived: "+survived+"\n"
                            +" Compounds matched: "+matched+"\n"
                            +"Search time: "+String.format("%1$.2fs", time));
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Substructure search", ex);
            }
            finally {
                try {
                    txn.abort();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.SEVERE, "Substructure search", ex);
                }
                
                try {
                    oos.close();
                }
                catch (IOException ex) {
                    logger.log(Level.SEVERE, "Substructure search", ex);
                }
            }
        }

        /**
         * Queues a cursor positioned on one fingerprint bucket. A consumer waiting on an empty
         * queue is woken only when the size reaches 100, 200 and so on, or by done; below that it
         * keeps waiting even though work is queued.
         */
        public void add (Cursor cursor) throws DatabaseException {
            lock.lock();
            try {
                queue.add(cursor);
                if (queue.size() % 100 == 0) {
                    notEmpty.signal();
                }
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Marks the end of production and wakes the consumer so it drains what is left and exits;
         * it has to be called after the last add, or run keeps waiting on an empty queue.
         */
        public void done () { 
            lock.lock();
            try {
                done = true;
                notEmpty.signal();
            }
            finally {
                lock.unlock();
            }
        }
        
        /**
         * Waits until there is work or the end is flagged, then processes every queued cursor
         * while still holding the lock, so add and done block for that whole time. It returns
         * false once done is set, and because the queue is drained in the same call, no cursor
         * added before done is left unprocessed.
         */
        protected boolean search () throws Exception {
            lock.lock();
            try {
                while (!done && queue.isEmpty()) {
                    notEmpty.await();
                }
                
                Cursor cursor;
                while ((cursor = queue.poll()) != null) {
                    search (cursor);
                }
                return !done;
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Walks the record at the cursor's position and then its duplicates, that is every
         * compound under one fingerprint hash key, and closes the cursor afterwards even when
         * matching throws.
         */
        protected void search (Cursor cursor) throws Exception {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();

            try {
                if (OperationStatus.SUCCESS ==
                    cursor.getCurrent(key, data, null)) {
                    do {
                        Compound compound = entryToEntity
                            (data, Compound.class);
                        if (isEntityAccessible (compound)) {
                            search (compound);
                        }
                    } while (cursor.getNextDup(key, data, null)
                             ==OperationStatus.SUCCESS);
                }
            }
            finally {
                cursor.close();
            }
        }

        /**
         * Screens with path fingerprints first: the compound passes when, for one of its stored
         * fingerprints, every query bit is set in all 16 ints. Passing compounds are parsed and
         * matched, taking structures from the standardized field, then display, then canonical,
         * and the first structure with a match is annotated and written.
         */
        void search (Compound compound) throws Exception {
            boolean contd = false;
            for (int[] bv : compound.get("CompoundPathFp",
                                                  new int[0][])) {
                int n = 0;
                // n stops at the first int missing a query bit, so reaching 16 means the query
                // bits are a subset. Example: fp[n]=0b0110 passes against bv[n]=0b1110 because the
                // AND gives 0b0110, but fails against 0b1010.
                for (; n < 16
                         && ((fp[n] & bv[n]) == fp[n]); ++n);
                if (n == 16) {
                    contd = true;
                    break;
                }
            }

            // screened counts every compound reaching this point, survived those that passed the
            // fingerprint screen whether or not a structure then matched, and matched those
            // written to the stream.
            ++screened;
            if (contd) {
                String[] strucs = compound.get
                    ("CompoundStandardized", new String[0]);
                if (strucs.length == 0) {
                    strucs = compound.get
                        ("CompoundDisplay", new String[0]);
                }
                if (strucs.length == 0) {
                    strucs = compound.get
                        ("CompoundCanonical", new String[0]);
                }

                MolHandler mh = new MolHandler ();
                for (String struc : strucs) {
                    mh.setMolecule(struc);
                    mh.aromatize();                    
                    Molecule m = mh.getMolecule();
                    ms.setTarget(m);
                        
                    // this returns only the first match
                    int[] hit = ms.findFirst();
                    if (hit == null) {
                        continue;
                    }

                    // clean up the result
                    for (int j = 0; j < m.getAtomCount(); ++j) {
                        m.getAtom(j).setAtomMap(0);
                    }
                        
                    // Existing atom maps were cleared so only the hit is marked: query atom j maps
                    // to target atom hit[j], which gets map number j+1. Example: hit {4, 2} gives
                    // target atom 4 map 1 and atom 2 map 2.
                    for (int j = 0; j < hit.length; ++j) {
                        m.getAtom(hit[j]).setAtomMap(j+1);
                    }
                    m.dearomatize();
                    compound.add("#SubQueryResult", m.toFormat("mol"));
                    oos.writeObject(compound);
                    // The stream is flushed every 100 hits, so the reader receives results in
                    // batches until the final close.
                    if (++matched % 100 == 0) {
                        oos.flush();
                    }
                    break;
                }
                ++survived;
            }
        }
    }
    
    /**
     * Multithreaded substructure search: produce scans the fingerprint index for buckets whose
     * folded key covers the query's and queues a duplicate cursor for each, and consumers walk a
     * bucket's compounds, screen them bit by bit and run full atom matching. Hits go straight to
     * oos, which consumers share under lock, and the counters are atomic for the same reason.
     */
    class SubstructureSearchTask
        extends MultiThreadedTask<Cursor> {
        CompoundQuery qparams;
        Molecule query;
        int[] fingerprint;
        ObjectOutputStream oos;
        final AtomicInteger screened = new AtomicInteger ();
        final AtomicInteger survived = new AtomicInteger ();
        final AtomicInteger matched = new AtomicInteger ();
        Transaction txn;
        long start;
        boolean isQuery;
        int limited;
        final ReentrantLock lock = new ReentrantLock ();
        
        /**
         * The queue size and thread count given here are defaults that substructureSearch
         * overrides from system properties before execute. A query that cannot be parsed is
         * rethrown as IllegalArgumentException, so no task is built for it.
         */
        public SubstructureSearchTask (ObjectOutputStream oos,
                                       CompoundQuery qparams) {
            super (getThreadPool (), 5000, DEFAULT_THREADS);
            this.oos = oos;
            this.qparams = qparams;

            try {
                setupQuery (qparams);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Bogus mol query", ex);
                throw new IllegalArgumentException (ex);
            }
        }

        protected boolean isQuery () { return isQuery; }
        /**
         * Parses the query (the second MolHandler argument is passed as true), expands S-groups,
         * and sets isQuery when any atom number or bond type is one of those listed; each scan
         * stops at the first such atom or bond.
         */
        protected void setupQuery (CompoundQuery cq) throws Exception {
            MolHandler mh = new MolHandler (cq.getQuery(), true);
            query = mh.getMolecule();
            query.expandSgroups();
            query.setName(cq.getName());

            isQuery = false;
            for (MolAtom a : query.getAtomArray()) {
                switch (a.getAtno()) {
                // query atom types
                case 110:
                case 112:
                case 115:
                    isQuery = true;
                }
                if (isQuery) break;
            }
            
            if (!isQuery) {
                for (MolBond b : query.getBondArray()) {
                    switch (b.getType()) {
                    // query bond types
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                        isQuery = true;
                    }
                    if (isQuery) break;
                }
            }
            
            // Aromatization is applied only when no query feature was found, so query atoms and
            // bonds are left as written; targets are aromatized in search.
            if (!isQuery) {
                mh.aromatize();
            }
            
            // The fingerprint is made in both cases and drives both the bucket mask in produce and
            // the per-compound screen in search.
            fingerprint = mh.generateFingerprintInInts(16, 2, 6);
        }
        
        protected void preprocessing () {
            start = System.currentTimeMillis();
        }

        /**
         * Aborts the read transaction opened in produce, to which the bucket cursors belonged,
         * then logs the totals; abort failures are ignored since that transaction only read.
         */
        protected void postprocessing () {
            if (txn != null) {
                try {
                    txn.abort();
                }
                catch (DatabaseException ex) {
                }
            }
            double time = (System.currentTimeMillis()-start)/1000.;
            logger.info("Query: "+query.toFormat("cxsmarts:q") +"\n"
                        +"Compounds screened: "+screened.get()+"\n"
                        +"Compounds survived: "+survived.get()+"\n"
                        +" Compounds matched: "+matched.get()+"\n"
                        +"Search time: "
                        +String.format("%1$.2fs", time));
        }
        
        /**
         * Reads every compound in one bucket, skipping those not accessible or rejected by
         * qparams.contains, and stops early once matched reaches getMaxResults; a limit of zero or
         * less means no limit. The cursor is closed in every case, and errors are logged rather
         * than thrown so the other buckets are still searched.
         */
        protected void consume (Cursor cursor) {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            try {
                if (OperationStatus.SUCCESS ==
                    cursor.getCurrent(key, data, null)) {
                    do {
                        Compound compound = entryToEntity
                            (data, Compound.class);
                        if (isEntityAccessible (compound)
                            && qparams.contains(compound.getXRefs())) {
                            search (compound);
                        }
                    } while (cursor.getNextDup(key, data, null)
                             ==OperationStatus.SUCCESS
                             && (matched.get() < qparams.getMaxResults()
                                 || qparams.getMaxResults() <= 0));
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Substructure search failed", ex);
            }
            finally {
                try {
                    cursor.close();
                }
                catch (DatabaseException ex) {
                }
            }
        }
        
        /**
         * Same fingerprint screen as SubstructureSearch.search, but with a fresh MolSearch per
         * call so consumer threads share no matcher, and every match rather than only the first is
         * marked.
         */
        void search (Compound compound) throws Exception {
            boolean contd = false;
            for (int[] bv : compound.get("CompoundPathFp",
                                                  new int[0][])) {
                int n = 0;
                for (; n < 16
                         && ((fingerprint[n] & bv[n]) == fingerprint[n]); ++n);
                if (n == 16) {
                    contd = true;
                    break;
                }
            }

            screened.incrementAndGet();
            if (!contd) {
                return;
            }
            
            MolSearch msearch = new MolSearch ();
            msearch.setQuery(query);            

            String[] strucs = compound.get
                ("CompoundStandardized", new String[0]);
            if (strucs.length == 0) {
                strucs = compound.get("CompoundDisplay", new String[0]);
            }
            if (strucs.length == 0) {
                strucs = compound.get("CompoundCanonical", new String[0]);
            }
            MolHandler mh = new MolHandler ();
            for (String struc : strucs) {
                mh.setMolecule(struc);
                mh.aromatize();
                Molecule m = mh.getMolecule();
                msearch.setTarget(m);
                int[][] hits = msearch.findAll();
                if (hits == null) {
                    continue;
                }

                // Each hit's atoms are numbered by query position, and when hits share an atom the
                // later hit's number wins. Example: hits {3,5} and {5,7} leave atom 3 with map 1,
                // atom 5 with map 1 and atom 7 with map 2.
                for (int[] hit : hits) {
                    for (int j = 0; j < hit.length; ++j) {
                        m.getAtom(hit[j]).setAtomMap(j+1);
                    }
                }
                
                m.dearomatize();
                compound.add("#SubQueryResult", m.toFormat("mol"));
                // Consumers share oos, so the write, flush and counter update happen under lock;
                // writeUnshared together with reset every 100 hits keeps the stream from holding
                // references to every compound already sent.
                lock.lock();
                try {
                    oos.writeUnshared(compound);
                    oos.flush();
                    if (matched.incrementAndGet() % 100 == 0) {
                        oos.reset();
                    }
                }
                finally {
                    lock.unlock();
                }
                break;
            }
            // Once the compound passed the screen, survived counts it whether or not a structure
            // matched.
            survived.incrementAndGet();
        }

        /**
         * Producer: walks the distinct keys of the fingerprint index and queues a duplicate cursor
         * for every key whose bits include all bits of the query's folded key, so only buckets
         * that can hold a superstructure are read. The transaction is kept in txn for
         * postprocessing, because the queued cursors still live in it after the scanning cursor is
         * closed here.
         */
        protected void produce (BlockingQueue<Cursor> queue) throws Exception {
            SecondaryCursor cursor = null;
            int mask = getHashKey (fingerprint);
            
            try {
                txn = getEnv().beginTransaction(null, null);
                cursor = fpIndex.openCursor
                    (txn, CursorConfig.READ_UNCOMMITTED);

                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                // A partial entry with the default offset and length of zero fetches no record
                // data while keys are scanned.
                data.setPartial(true);
                int max = 0, n = 0;
                double avg = 0.;
                while (cursor.getNextNoDup(key, data, null)
                       == OperationStatus.SUCCESS) {
                    int bits = IntegerBinding.entryToInt(key);
                    // Example: mask 0b0011 accepts key 0b0111 but skips 0b0101, which lacks bit 1.
                    if ((bits & mask) != mask) {
                        continue;
                    }
                    
                    // dup(true) keeps the position on this key, so the consumer's getCurrent
                    // starts at the bucket's first record while this cursor moves on; count
                    // supplies the bucket size for the statistics.
                    Cursor dup = cursor.dup(true);
                    int c = dup.count();
                    if (c > max) {
                        max = c;
                    }
                    avg += c;
                    ++n;
                    // put blocks while the task's queue is full, so the scan never gets further
                    // ahead of the consumers than the queue capacity.
                    queue.put(dup);
                }
                logger.info("bucket stats for query "
                            +query.toFormat("cxsmarts")
                            +": max="+max+" avg="+(avg/n));
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Similarity search: produce feeds compounds, consumers compute the Tanimoto coefficient
     * between each stored fingerprint and the query's and store passing compounds in a temporary
     * sorted database, and postprocessing streams them from there, most similar first, up to
     * getMaxResults.
     */
    class SimilaritySearchTask
        extends MultiThreadedTask<Compound> {
        CompoundQuery qparams;
        int[] fingerprint;
        ObjectOutputStream oos;
        Molecule query;
        Database outDb = null;
        long start;
        final AtomicInteger matched = new AtomicInteger ();
        final AtomicInteger screened = new AtomicInteger ();
        
        public SimilaritySearchTask (ObjectOutputStream oos,
                                     CompoundQuery qparams) {
            super (getThreadPool (), 5000,
                   Integer.getInteger(PROP_SEARCH_THREADS, DEFAULT_THREADS));
            this.oos = oos;
            this.qparams = qparams;

            try {
                setupQuery (qparams);
                // The temporary database name carries a random id so concurrent searches do not
                // collide, and sorted duplicates let many hits share one similarity key.
                DatabaseConfig conf = createTempDatabaseConfig ();
                conf.setSortedDuplicates(true);
                String name = getClass ().getName()
                    +"-"+EntityIdGenerator.randomId(); 
                outDb = getEnv().openDatabase(null, name, conf);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Bogus mol query", ex);
                throw new IllegalArgumentException (ex);
            }
        }
        
        /**
         * Same query-feature scan as the substructure task, but here a query with any query atom
         * or bond is refused with IllegalArgumentException, which the constructor wraps again.
         */
        protected void setupQuery (CompoundQuery cq) throws Exception {
            MolHandler mh = new MolHandler (cq.getQuery());
            query = mh.getMolecule();
            query.expandSgroups();
            query.setName(cq.getName());

            boolean isQuery = false;
            for (MolAtom a : query.getAtomArray()) {
                switch (a.getAtno()) {
                // query atom types
                case 110:
                case 112:
                case 115:
                    isQuery = true;
                }
                if (isQuery) break;
            }
            
            if (!isQuery) {
                for (MolBond b : query.getBondArray()) {
                    switch (b.getType()) {
                    // query bond types
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                        isQuery = true;
                    }
                    if (isQuery) break;
                }
            }

            if (isQuery) {
                throw new IllegalArgumentException
                    ("Markush structure not supported in similarity search!");
            }
            
            mh.aromatize();
            fingerprint = mh.generateFingerprintInInts(16, 2, 6);
        }

        /**
         * Tries the compound's fingerprints in order and stops at the first that passes, so a
         * compound is stored and counted at most once.
         */
        protected void consume (Compound compound) {
            int screen = screened.incrementAndGet();
            for (int[] bv : compound.get("CompoundPathFp",
                                                  new int[0][])) {
                if (screen (compound, bv)) {
                    matched.incrementAndGet();
                    break;
                }
            }
            // Progress is logged at every 5001st compound screened.
            if (screen % 5001 == 0) {
                double time = (System.currentTimeMillis()-start)/1000.;
                logger.info("Query: "+query.toFormat("cxsmarts:q") +"\n"
                            +"Compounds screened: "+screen+"\n"
                            +" Compounds matched: "+matched.get()+"\n"
                            +"Search time: "
                            +String.format("%1$.2fs", time));
            }
        }
        
        /**
         * Rejects a fingerprint whose length differs from the query's. Otherwise c counts bits set
         * in both, a and b the bits of query and stored fingerprint, and the Tanimoto score is
         * c/(a+b-c); e.g. a=40, b=50, c=30 gives 30/60 = 0.5. When neither has a bit set the ratio
         * is NaN, which never meets the threshold.
         */
        boolean screen (Compound compound, int[] bv) {
            if (bv == null || bv.length != fingerprint.length) {
                logger.warning("Compound "+compound.getId()
                               +" contains bogus fingerprint!");
                return false;
            }
            
            int a = 0, b = 0, c = 0;
            for (int i = 0; i < bv.length; ++i) {
                c += Integer.bitCount(bv[i] & fingerprint[i]);
                b += Integer.bitCount(bv[i]);
                a += Integer.bitCount(fingerprint[i]);
            }

            // tanimoto similarity
            double tan = ((double)c)/(a+b-c);
            boolean m = false;
            if (tan >= qparams.getSimilarityThreshold()) {
                // The score is truncated to a whole percent, 0.837 becoming 83, and written into
                // the compound as "83%"; the key 100-sim, 17 here, makes ascending key order run
                // from most to least similar.
                int sim = (int)(100.*tan);
                compound.set("#SimQueryResult", new String[]{sim+"%"});
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                IntegerBinding.intToEntry(100-sim, key);
                if (OperationStatus.SUCCESS != outDb.put
                    (null, key, entityToEntry(compound, data))) {
                    logger.log(Level.SEVERE, "Can't put hit "+compound.getId()
                               +" in tempDb "+outDb.getDatabaseName());
                }
                else m = true;
            }
            return m;
        }
        
        /**
         * Producer: with exactly one xref, reads that xref's bucket of the XRef index; otherwise
         * scans the primary database and keeps compounds accepted by qparams.contains, or every
         * accessible compound when no xref is given. Compounds are queued whole, so consumers do
         * no database reads.
         */
        protected void produce (BlockingQueue<Compound> queue)
            throws Exception {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
                
            Cursor cursor = null;
            Transaction txn = null;
            
            try {
                String[] xrefs = qparams.getXRefs();
                int queued = 0;
                if (xrefs.length == 1) {
                    cursor = getIndex("XRef").openCursor
                        (txn, CursorConfig.READ_UNCOMMITTED);
                    StringBinding.stringToEntry(xrefs[0], key);
                    if (OperationStatus.SUCCESS
                        == cursor.getSearchKey(key, data, null)) {
                        do {
                            Compound compound = entryToEntity
                                (data, Compound.class);
                            if (isEntityAccessible (compound)) {
                                queue.put(compound);
                                ++queued;
                            }
                        } while (OperationStatus.SUCCESS ==
                                 cursor.getNextDup(key, data, null));
                    }
                    else {
                        logger.warning("Unknown XRef "+xrefs[0]);
                    }
                }
                else {
                    cursor = getPrimaryDb().openCursor
                        (txn, CursorConfig.READ_UNCOMMITTED);
                    while (OperationStatus.SUCCESS == cursor.getNext
                           (key, data, null)) {
                        Compound compound = entryToEntity
                            (data, Compound.class);
                        if (isEntityAccessible (compound) &&
                            (xrefs.length == 0
                             || qparams.contains(compound.getXRefs()))) {
                            queue.put(compound);
                            ++queued;
                        }
                    }
                }
                logger.info(queued+" compounds queued!");
            }
            finally {
                if (cursor != null) cursor.close();
                if (txn != null) {
                    try {
                        txn.abort();
                    }
                    catch (DatabaseException ex) {
                    }
                }
            }
        }

        protected void preprocessing () {
            start = System.currentTimeMillis();
        }
        
        /**
         * Streams hits from the temporary database in key order, best similarity first, stopping
         * at getMaxResults when it is positive; a failed write is logged and the next hit is
         * tried. The temporary database is closed in finally.
         */
        protected void postprocessing () {
            double time = (System.currentTimeMillis()-start)/1000.;
            logger.info("Query: "+query.toFormat("cxsmarts:q") +"\n"
                        +"Compounds screened: "+screened.get()+"\n"
                        +" Compounds matched: "+matched.get()+"\n"
                        +"Search time: "
                        +String.format("%1$.2fs", time));
            
            Cursor cursor = null;
            try {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                long matches = 0;
                cursor = outDb.openCursor(null, CursorConfig.READ_UNCOMMITTED);
                while (OperationStatus.SUCCESS == cursor.getNext
                       (key, data, null)
                       && (qparams.getMaxResults() <= 0
                           || matches < qparams.getMaxResults())) {
                    Compound compound = entryToEntity
                        (data, Compound.class);
                    try {
                        oos.writeUnshared(compound);
                        oos.flush();
                        if (++matches % 100 == 0) {
                            oos.reset();
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE,
                                   "Failed writing to temp Db "
                                   +outDb.getDatabaseName(), ex);
                    }
                }
                logger.info("Query: "+query.toFormat("cxsmarts:q")+"\n"
                            +"Threshold: "+qparams.getSimilarityThreshold()
                            +"\nMaxCount: "+qparams.getMaxResults()
                            +"\nCompounds matched: "+matched.get()+"\n"
                            +"Compounds screened: "+screened.get()+"\n"
                            +"Search time: "
                            +String.format("%1$.2fs", time));
            }
            finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    outDb.close();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.WARNING, "Exception in closing tempDb "
                               +outDb.getDatabaseName(), ex);
                }
            }
        }
    }

    /**
     * Bulk registration from a structure stream: produce reads molecules with MolImporter,
     * consumers filter them by the configured property constraints and register them, and
     * postprocessing applies filters and records the update time.
     */
    class RegistrationTask extends MultiThreadedTask<Molecule>
        implements EventTopicSubscriber<Compound> {
        CompoundRegistrationConfig config;
        /**
         * Property name to compiled pattern; only constraints that compile are kept, so a bad
         * pattern disables that one constraint rather than the whole import.
         */
        Map<String, Pattern> regex = new ConcurrentHashMap<String, Pattern>();
        InputStream is;
        final AtomicInteger cnt = new AtomicInteger ();
        long start;
        
        RegistrationTask (CompoundRegistrationConfig config, InputStream is) {
            super (getThreadPool(), 5000, Integer.getInteger
                   (PROP_STANDARDIZE_THREADS, DEFAULT_THREADS));
            this.config = config;
            this.is = is;
            
            for (Map.Entry<String, String> me :
                     config.getConstraints().entrySet()) {
                try {
                    Pattern p = Pattern.compile(me.getValue());
                    logger.info("Constraint \""+me.getValue()
                                +"\" for property \""
                                +me.getKey()+"\" looks good!");
                    regex.put(me.getKey(), p);
                }
                catch (PatternSyntaxException ex) {
                    logger.warning("Constraint on property \""+me.getKey()
                                   + "\" is invalid: "+me.getValue());
                }
            }
        }

        protected void postprocessing () {
            try {
                int cnt = applyFilters ();
                logger.info(cnt + " compounds updated based on filters!");
                lastUpdate (true);
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE, "Can't apply filters", ex);
            }
        }
        
        protected void preprocessing () {
            start = System.currentTimeMillis();
        }
        
        /**
         * A molecule passes when it carries none of the constrained properties. Otherwise the
         * first constrained property it carries, in map iteration order, decides: the molecule
         * passes when any line of that value contains a match for the pattern. Example: pattern
         * "^A" against "B\nAX" passes through its second line.
         */
        boolean checkConstraints (Molecule mol) {
            for (Map.Entry<String, Pattern> me : regex.entrySet()) {
                String pval = mol.getProperty(me.getKey());
                if (pval != null) {
                    Pattern p = me.getValue();
                    for (String l : pval.split("[\n\r]")) {
                        Matcher m = p.matcher(l);
                        if (m.find()) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Molecules without atoms are skipped here. The rate logged every 2000 registrations is
         * rounded to a whole number, e.g. 4000 after 20 s prints 200 per second.
         */
        protected void consume (Molecule mol) {
            try {
                if (checkConstraints (mol) && mol.getAtomCount() > 0) {
                    register (null, mol, config);
                    int c = cnt.incrementAndGet();
                    if (c % 2000 == 0) {
                        double time = (System.currentTimeMillis()-start)/1000.;
                        logger.info(Thread.currentThread().getName()
                                    +": "+String.format
                                    ("%1$10d: %2$d record(s) per second", c,
                                     (int)(c/time+0.5)));
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Can't register molecule "+mol.getName(), ex);
            }
        }
        
        /**
         * Reads molecules until MolImporter.read returns null at the end of the stream; put blocks
         * while the queue is full, which keeps the reader from running ahead of registration, and
         * a failed enqueue drops that molecule.
         */
        protected void produce (BlockingQueue<Molecule> queue) throws Exception {
            MolImporter molimp = new MolImporter (is);
        
            Molecule mol;
            while ((mol = molimp.read()) != null) {
                try {
                    queue.put(mol);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Enqueue fails", ex);
                }
            }
        }

        public void onEvent (String topic, Compound cmpd) {
        }
    }

    // MCS based search
    class MCSSearchTask
        extends MultiThreadedTask<Compound>
        implements Comparator<Molecule>, AtomComparator {

        /**
         * Each consumer parses one compound's canonical structure and runs a single
         * maximum-common-substructure search against the query; compounds whose hits are large and
         * similar enough go into a temporary sorted database, which postprocessing streams out.
         * fragments holds the query's framework fragments, largest first.
         */
        private CompoundQuery qparams;
        private Molecule query;
        private ObjectOutputStream oos;        
        private Transaction txn;
        private long start;
        private List<Molecule> fragments = new ArrayList<Molecule>();

        final ReentrantLock lock = new ReentrantLock ();
        /**
         * totalHits counts compounds stored in outDb and is reported against the streamed count;
         * counter and totalCosts accumulate across threads in the seeded doMCS overload.
         */
        final AtomicLong counter = new AtomicLong ();
        final AtomicLong totalHits = new AtomicLong ();
        final AtomicLong totalCosts = new AtomicLong ();
        private Database outDb = null;

        /**
         * One MCS mapping: hit[i] is the target atom index matched to query atom i, or negative
         * when unmatched, and qspan and tspan record the matched query and target atoms so
         * overlapping hits can be detected.
         */
        class MCSHit implements Comparable<MCSHit> {
            BitSet qspan = new BitSet ();
            BitSet tspan = new BitSet ();
            int[] hit;
            Molecule core;
            double score;
            long elapsed;

            /**
             * Example: hit {2, -1, 0} sets qspan {0, 2} and tspan {0, 2}, the latter from target
             * atoms 2 and 0.
             */
            MCSHit (int[] hit, Molecule core, double score, long elapsed) {
                for (int i = 0; i < hit.length; ++i) {
                    if (hit[i] >= 0) {
                        qspan.set(i);
                        tspan.set(hit[i]);
                    }
                }
                
                this.hit = hit;
                this.core = core;
                this.score = score;
                this.elapsed = elapsed;
            }

            /**
             * Two hits overlap when they share a query atom or a target atom.
             */
            public boolean overlap (MCSHit hit) {
                return qspan.intersects(hit.qspan)
                    || tspan.intersects(hit.tspan);
            }

            /**
             * Ordering puts cores with more bonds first; equal bond counts compare as 0.
             */
            public int compareTo (MCSHit hit) {
                // in descending order
                return hit.core.getBondCount() - core.getBondCount();
            }
        }
        
        /**
         * Parses the query, breaks it into framework fragments with atom mapping, tags each with
         * canonical SMILES and the span of query atoms it covers, and sorts them largest first. A
         * parse failure or a failure to open the temporary database becomes
         * IllegalArgumentException.
         */
        public MCSSearchTask (ObjectOutputStream oos, CompoundQuery qparams) {
            super (getThreadPool (), 300, 3);
            this.qparams = qparams;
            this.oos = oos;

            try {
                MolHandler mh = new MolHandler (qparams.getQuery());
                query = mh.getMolecule();
                query.setName(qparams.getName());
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Couldn't parse input molecule", ex);
                throw new IllegalArgumentException (ex);
            }

            MolecularFramework mf = new MolecularFramework ();
            mf.setKeepStereo(false);
            mf.setGenerateAtomMapping(true);
            mf.setAllowBenzene(true);
            mf.setMolecule(query, true);
            mf.run();
            Enumeration<Molecule> en = mf.getFragments();
            while (en.hasMoreElements()) {
                Molecule f = en.nextElement();
                
                String cansmi = MolStandardizer.canonicalSMILES(f);
                f.setProperty("cansmi", cansmi);
                BitSet span = new BitSet ();
                for (MolAtom a : f.getAtomArray()) {
                    // Atom maps from the framework are 1-based, so map-1 is the query atom index
                    // and the span lists the query atoms this fragment came from.
                    span.set(a.getAtomMap()-1);
                }
                f.setPropertyObject("span", span);
                
                f.aromatize();
                fragments.add(f);
            }
            // sort in descending order of size
            Collections.sort(fragments, this);

            // The query is aromatized and its atoms numbered 1..n after fragmentation, matching
            // how consume prepares each target.
            query.aromatize();

            for (int i = 0; i < query.getAtomCount(); ++i)
                query.getAtom(i).setAtomMap(i+1);

            try {
                DatabaseConfig conf = createTempDatabaseConfig ();
                conf.setSortedDuplicates(true);
                // Hits are keyed by average core size with sorted duplicates, and
                // BtreeKeyComparator decides the order in which postprocessing streams them.
                conf.setBtreeComparator(new BtreeKeyComparator ());                
                
                String name = getClass ().getName()
                    +"-"+query.getName()
                    +"-"+EntityIdGenerator.randomId();   
                outDb = getEnv().openDatabase(null, name, conf);                    
            }
            catch (DatabaseException ex) {
                throw new IllegalArgumentException (ex);
            }
        }

        /**
         * Computes graph-invariant classes and stores three properties: gi maps each atom to its
         * class, map keeps an atom's own index when its class has one member and -1 otherwise, and
         * si is the sum of class sizes minus one over the atom count. Example: 5 atoms in classes
         * {0,1}, {2}, {3}, {4} give map {-1,-1,2,3,4} and si 1/5 = 0.2.
         */
        public void prepFragment (Molecule mol) {
            int[] gi = new int[mol.getAtomCount()];
            int nc = mol.getGrinv(gi);

            Map<MolAtom, Integer> ic = new HashMap<MolAtom, Integer>();
            int[] prof = new int[nc];
            for (int i = 0; i < gi.length; ++i) {
                ic.put(mol.getAtom(i), gi[i]);
                ++prof[gi[i]];
            }
            mol.setPropertyObject("gi", ic);

            int[] map = new int[gi.length];
            for (int i = 0; i < gi.length; ++i)
                map[i] = prof[gi[i]] == 1 ? i : -1;
            mol.setPropertyObject("map", map);

            double index = 0.;
            for (int i = 0; i < prof.length; ++i)
                index += prof[i]-1;
            index /= mol.getAtomCount();
            mol.setPropertyObject("si", index);
        }

        /**
         * Descending atom count; this is the order applied to the fragment list in the
         * constructor.
         */
        public int compare (Molecule f1, Molecule f2) {
            return f2.getAtomCount() - f1.getAtomCount();
        }

        /**
         * Alternative ordering: ascending si from prepFragment, ties broken by descending atom
         * count; both molecules need si set.
         */
        public int __compare (Molecule m1, Molecule m2) {
            Double si1 = (Double)m1.getPropertyObject("si");
            Double si2 = (Double)m2.getPropertyObject("si");

            if (si1 < si2) {
                return -1;
            }
            else if (si1 > si2) {
                return 1;
            }
            return m2.getAtomCount() - m1.getAtomCount();
        }
        
        protected void preprocessing () {
            start = System.currentTimeMillis();
        }

        /**
         * Clears txn so queueEntities reads without a transaction, then queues every accessible
         * compound accepted by qparams.contains from the primary database.
         */
        protected void produce (BlockingQueue<Compound> queue) throws Exception {
            Cursor cursor = null;

            try {
                txn = null;
                queueEntities (queue, getPrimaryDb ());
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }

        void queueEntities (BlockingQueue<Compound> queue, Database db)
            throws Exception {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            Cursor cursor = null;
            try {
                cursor = db.openCursor(txn, CursorConfig.READ_UNCOMMITTED);
                while (OperationStatus.SUCCESS == cursor.getNext
                       (key, data, null)) {
                    Compound compound = entryToEntity
                        (data, Compound.class);
                    if (isEntityAccessible (compound) &&
                        qparams.contains(compound.getXRefs())) {
                        queue.put(compound);
                    }
                }
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }
        
        /**
         * Streams stored hits in outDb order up to getMaxResults, with no limit when it is zero or
         * less, silently skipping failed writes; the log compares the streamed count with
         * totalHits, which is larger when the limit cut the stream short.
         */
        protected void postprocessing () {
            if (txn != null) {
                try {
                    txn.abort();
                }
                catch (DatabaseException ex) {
                }
            }
            double time = (System.currentTimeMillis()-start)/1000.;

            Cursor cursor = null;        
            try {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                long matches = 0;
                cursor = outDb.openCursor(null, null);
                while (OperationStatus.SUCCESS == cursor.getNext
                       (key, data, null)
                       && (qparams.getMaxResults() <= 0
                           || matches < qparams.getMaxResults())) {
                    Compound compound = entryToEntity
                        (data, Compound.class);
                    try {
                        oos.writeUnshared(compound);
                        oos.flush();
                        if (++matches % 100 == 0) {
                            oos.reset();
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                                
                logger.info("Query: "+query.toFormat("cxsmarts:q") + "\n"
                            + "Compounds matched: "+matches
                            +"/"+totalHits.longValue()+"\n"
                            +"Search time: "
                            +String.format("%1$.2fs", time));
            }
            finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    outDb.close();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.WARNING, "Exception in closing tempDb "
                               +outDb.getDatabaseName(), ex);
                }
            }
        }
        
        /**
         * Takes the compound's canonical structure, skipping compounds that have none, aromatizes
         * it and numbers its atoms 1..n, then runs one MCS against the query and hands the result
         * to processHits. A structure that fails to parse is logged and the compound skipped.
         */
        protected void consume (Compound compound) {
            Molecule target = null;

            try {
                String struc = (String)compound.get("CompoundCanonical");
                if (struc == null) {
                    return;
                }
                MolHandler mh = new MolHandler (struc);
                mh.aromatize();
                target = mh.getMolecule();

                for (int i = 0; i < target.getAtomCount(); ++i) {
                    target.getAtom(i).setAtomMap(i+1);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Bogus standardized structure in compound "
                           +compound.getId(), ex);
                return;
            }

            List<MCSHit> hits = new ArrayList<MCSHit>();
            doMCS (hits, target);
            
            processHits (hits, compound, target);
        }

        /**
         * Turns the hits into SD records on the compound and decides whether to store it. Each
         * core carries AMAP, the count of mapped atoms followed by 1-based query:target pairs, so
         * hit {2, -1, 0} gives "2 1:3 3:1". The compound is stored when the summed core size is
         * nonzero and at least getMinHitSize and the summed scores are not below the similarity
         * threshold.
         */
        void processHits (List<MCSHit> hits,
                          Compound compound, Molecule target) {
            if (hits.isEmpty()) {
                return;
            }
            
            int index = 1, totalsize = 0;
            double totalscore = 0.;
            // Largest cores first, so index 1 in each core's name is the largest.
            Collections.sort(hits);
            
            for (MCSHit hit : hits) {
                StringBuilder sb = new StringBuilder ();
                int cnt = 0;
                for (int i = 0; i < hit.hit.length; ++i) {
                    if (hit.hit[i] >= 0) {
                        sb.append(" "+(i+1)+":"+(hit.hit[i]+1));
                        ++cnt;
                    }
                }
                sb.insert(0, String.valueOf(cnt));

                hit.core.setName(query.getName()+"_"
                                 +compound.getId()+"_"
                                 +index+"-"+hits.size());
                hit.core.setProperty("AMAP", sb.toString());
                hit.core.setProperty("QUERY", query.toFormat("smiles:q"));
                hit.core.setProperty("TARGET", target.toFormat("smiles:q"));
                hit.core.setProperty("SCORE",
                                     String.format("%1$.3f", hit.score));
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(true);
                hit.core.setProperty("ELAPSED",
                                     nf.format(hit.elapsed)+"ms");
                
                compound.add("#MCSQueryResult",
                             hit.core.toFormat("sdf"));
                totalsize += hit.core.getAtomCount();
                totalscore += hit.score;

                ++index;
            }

            if (totalsize != 0 && totalsize >= qparams.getMinHitSize()
                && !(totalscore < qparams.getSimilarityThreshold())) {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                // The key is the integer average core size: cores of 12 and 7 atoms give 19/2 = 9.
                IntegerBinding.intToEntry(totalsize/hits.size(), key);
                if (OperationStatus.SUCCESS != xput
                    (outDb, key, entityToEntry(compound, data))) {
                    logger.log(Level.SEVERE, "Can't put hit "+compound.getId()
                               +" in tempDb "+outDb.getDatabaseName());
                }
                else totalHits.incrementAndGet();
            }
        }
        
        /**
         * Two atoms match when they share a graph-invariant class. Both are looked up in the gi
         * map that prepFragment stored on a's molecule, so b has to belong to that molecule to be
         * found; an unknown b compares unequal.
         */
        public boolean match (final MolAtom a, final MolAtom b) {
            Map<MolAtom, Integer> ic =
                (Map<MolAtom, Integer>)
                ((Molecule)a.getParent()).getPropertyObject("gi");
            return ic.get(a).equals(ic.get(b));
        }

        /**
         * Runs one maximum-clique MCS between query and target and, when one is found, records a
         * single hit scored as core atoms over the smaller molecule's atom count. Example: a core
         * of 8 atoms with query 10 and target 20 atoms scores 8/10 = 0.8.
         */
        void doMCS (List<MCSHit> hits, Molecule target) {
            MCSMaxClique mcs = new MCSMaxClique ();
            mcs.setMolecules(query, target);
            mcs.setAllCliques(false);

            if (mcs.search()) {
                Molecule core = mcs.getResultAsMolecule(true);
                double score = ((double)core.getAtomCount())
                    / (Math.min(query.getAtomCount(), target.getAtomCount()));

                MCSHit hit = new MCSHit (mcs.getResult(), core,
                                         score, mcs.totalTimeMillis());
                hits.add(hit);
            }
        }
        
        /**
         * Seeded MCS: each automorphism of fquery, combined with the atom maps on fquery and
         * ftarget, gives a starting query-to-target mapping for one MCS run, and the core with the
         * most bonds wins. When the cost estimate exceeds 600 a single unseeded run is used
         * instead and the method returns true; a failed seeded run logs its mapping and returns
         * false without recording a hit.
         */
        boolean doMCS (List<MCSHit> mcshits, Compound compound,
                       Molecule fquery, Molecule ftarget, Molecule target) {

            int[][] hits;
            // Locking on the fragment lets one thread compute and cache its automorphisms while
            // others wait and then reuse the cached array.
            synchronized (fquery) {
                hits = calcAutomorphism (fquery);
            }

            // Cost is the automorphism count times the atoms outside the seed on both sides.
            // Example: 4 automorphisms, query 20, target 30 and fragment 6 atoms give 4*(20+30-12)
            // = 152, which is under 600, so seeded runs are used.
            int cost = hits.length
                *(query.getAtomCount() + target.getAtomCount()
                  - 2*fquery.getAtomCount());
            totalCosts.addAndGet(cost);

            long totalTime = 0l;
            int[] bestResult = null;
            Molecule bestCore = null;
            long bestTime = 0l;
            boolean done = false;

            if (cost > 600) { // expensive search
                MCSMaxClique mcs = new MCSMaxClique ();
                mcs.setMolecules(query, target);
                mcs.setAllCliques(false);

                if (mcs.search()) {
                    bestCore = mcs.getResultAsMolecule(true);
                    bestResult = mcs.getResult();
                    totalTime = bestTime = mcs.totalTimeMillis();
                }
                done = true;
            } 
            else {    
                // maps is indexed by query atom and holds the target atom index or -1, and it is
                // reset for each automorphism. Seed atom k corresponds to query atom
                // fquery.getAtom(k).getAtomMap()-1 and its image to target atom
                // ftarget.getAtom(hit[k]).getAtomMap()-1, so both fragments must carry 1-based
                // maps back to their parent molecules.
                int[] maps = new int[query.getAtomCount()];
                for (int[] hit : hits) {
                    int i, j;
                    for (int k = 0; k < maps.length; ++k) {
                        maps[k] = -1;
                    }
                    for (int k = 0; k < hit.length; ++k) {
                        i = fquery.getAtom(k).getAtomMap()-1;
                        j = ftarget.getAtom(hit[k]).getAtomMap()-1;
                        maps[i] = j;
                    }
                
                    MCSMaxClique mcs = new MCSMaxClique ();
                    mcs.setMapping(maps);
                    mcs.setMolecules(query, target);
                    mcs.setAllCliques(false);

                    if (mcs.search()) {
                        Molecule core = mcs.getResultAsMolecule(true);
                        if (bestCore == null
                            || bestCore.getBondCount() < core.getBondCount()) {
                            bestCore = core;
                            bestResult = mcs.getResult();
                        }
                        totalTime += mcs.totalTimeMillis();
                    }
                    else {
                        logger.warning
                            ("MCS failed; seed fragments"
                             +" query="+fquery.toFormat("smiles:q")
                             +" target="+ftarget.toFormat("smiles:q"));
                        System.err.print("** mapping:");
                        for (int k = 0; k < maps.length; ++k) {
                            if (maps[k]>=0)
                                System.err.print(" "+(k+1)+":"+(maps[k]+1));
                        }
                        System.err.println();
                        return done;
                    }
                }
            }
            
            // Runs whose total time exceeds 600 ms are logged with their seeds, automorphism count
            // and cost.
            if (totalTime > 600) {
                logger.info("MCS against "+compound.getId()+" took "
                            +totalTime+"ms with seed "
                            +"target="+ftarget.toFormat("smiles:q")+" "
                            +"query="+fquery.toFormat("smiles:q")+" "
                            +hits.length+" automorphisms; cost="+cost);
            }

            double score = ((double)bestCore.getAtomCount())
                / (Math.min(query.getAtomCount(), target.getAtomCount()));
            
            MCSHit bestHit = new MCSHit
                (bestResult, bestCore, score, totalTime);
            // Merges the best hit into the list: an overlapping existing hit with more bonds
            // causes the new hit to be dropped, and any other overlapping hit is scheduled for
            // removal. Example: a new 10-bond core overlapping only an 8-bond hit replaces it,
            // while one overlapping only a 12-bond hit is dropped.
            if (!mcshits.isEmpty()) {
                List<MCSHit> remove = new ArrayList<MCSHit>();
                for (MCSHit hit : mcshits) {
                    if (!bestHit.overlap(hit)) {
                        continue;
                    }

                    if (bestHit.compareTo(hit) > 0) {
                        bestHit = null;
                        break;
                    }
                    remove.add(hit);
                }

                if (bestHit != null) {
                    mcshits.add(bestHit);
                }
                mcshits.removeAll(remove);
            }
            else {
                mcshits.add(bestHit);
            }
            
            // Every 1000th call across all threads logs a sample result.
            long count = counter.incrementAndGet();
            if (count % 1000 == 0) {
                logger.info(Thread.currentThread()+": "+count+" "
                            +score+" "
                            +bestCore.toFormat("smiles:q")+"\t"
                            +compound.getId()+" "
                            +bestCore.getAtomCount()+" "
                            +bestCore.getBondCount()+" "
                            +bestTime+"/"+totalTime+"ms "
                            +fquery.toFormat("smiles:q"));
            }

            return done;
        }

        
        /**
         * Returns the fragment's automorphisms, computing them with VFLib2 on first use and
         * caching them in the fragment's automorphism property; the caller's lock on the fragment
         * means the cache is filled once.
         */
        int[][] calcAutomorphism (Molecule fragment) {
            int[][] hits = (int[][])fragment.getPropertyObject("automorphism");
            if (hits != null) {
                return hits;
            }

            long start = System.currentTimeMillis();
            
            VFLib2 vf = VFLib2.automorphism(fragment);
            hits = vf.findAll();
            
            logger.info(Thread.currentThread()+": generating automorphism "
                        +"for "+fragment.toFormat("smiles:q")+"; "
                        +hits.length+" in "
                        +(System.currentTimeMillis()-start)+"ms");
            
            fragment.setPropertyObject("automorphism", hits);
            return hits;
        }
    }

    // fragment search
    class FragmentSearchTask
        extends MultiThreadedTask<Compound>
        implements Comparator<Molecule> {
        /**
         * Fragment search: the query is standardized and cut into framework fragments, and each
         * compound is reported once, for the largest query fragment whose hash keys match one of
         * its stored fragments, with hits kept in a temporary database keyed by that fragment's
         * size. A compound whose hash key equals the whole query is found up front and streamed
         * first.
         */
        private Molecule query;
        private ObjectOutputStream oos;
        /**
         * Ordered by descending atom count, then by name, because a TreeSet treats comparator ties
         * as duplicates and would otherwise keep only one fragment of each size.
         */
        private Set<Molecule> fragments = new TreeSet<Molecule>
            (new Comparator<Molecule> () {
                public int compare (Molecule f1, Molecule f2) {
                    int d = FragmentSearchTask.this.compare(f1, f2);
                    return d != 0 ? d : f1.getName().compareTo(f2.getName());
                }
            });
        private Database outDb = null;
        private long start;
        private Compound compound = null;
        private AtomicLong totalHits = new AtomicLong ();

        /**
         * Standardizes query in place, so the caller's molecule is changed as well.
         */
        public FragmentSearchTask (ObjectOutputStream oos, Molecule query)
            throws Exception {
            super (getThreadPool (), 5000, 2);
            this.oos = oos;
            this.query = query;

            MolStandardizer mstd = new MolStandardizer ();
            mstd.standardize(query);
            
            // An exact match is looked up with MolStandardizer.hashKey in the CompoundHashKey
            // index; when found it is annotated with all atoms mapped 1..n and kept in compound,
            // both for postprocessing and to exclude it from the scan.
            String hkey = MolStandardizer.hashKey(query, "");
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry value = new DatabaseEntry ();
            StringBinding.stringToEntry(hkey, key);
            if (OperationStatus.SUCCESS
                == xget (getHashKeyIndex(), key, value)) {
                compound = entryToEntity (value, Compound.class);
                MolHandler mh = new MolHandler
                    ((String)compound.get("CompoundCanonical"));
                Molecule m = mh.getMolecule();
                MolAtom[] atoms = m.getAtomArray();
                for (int i = 0; i < atoms.length; ++i)
                    atoms[i].setAtomMap(i+1);
                compound.add("#MCSQueryResult", m.toFormat("smiles:q-a"));
            }
            
            MolecularFramework mf = new MolecularFramework ();
            mf.setAllowBenzene(false);  // don't disect benzene ring
            
            // single-threaded fragmentation
            mf.setNumThreads(1);
            mf.setGenerateAtomMapping(false);            
            mf.setMolecule(query, false);
            mf.run();
            
            Enumeration<Molecule> en = mf.getFragments();
            while (en.hasMoreElements()) {
                Molecule f = en.nextElement();
                
                // Only fragments with more than 6 atoms are kept; each fragment's name is split on
                // '-' and the pieces serve as its hash keys in consume.
                if (f.getAtomCount() > 6) {
                    String[] hkeys = f.getName().split("-");
                    f.setPropertyObject("HashKeys", hkeys);
                    fragments.add(f);
                }
            }
            
            try {
                DatabaseConfig conf = createTempDatabaseConfig ();
                conf.setSortedDuplicates(true);
                conf.setBtreeComparator(new BtreeKeyComparator ());                
                
                String name = getClass ().getName()
                    +"-"+query.getName()
                    +"-"+EntityIdGenerator.randomId();   
                outDb = getEnv().openDatabase(null, name, conf);                    
            }
            catch (DatabaseException ex) {
                throw new IllegalArgumentException (ex);
            }
        }

        public int compare (Molecule f1, Molecule f2) {
            return f2.getAtomCount() - f1.getAtomCount();
        }
        
        protected void preprocessing () {
            start = System.currentTimeMillis();
        }

        protected void produce (BlockingQueue<Compound> queue) throws Exception {
            Cursor cursor = null;
            
            try {
                queueEntities (queue, getPrimaryDb ());
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }

        /**
         * Queues accessible compounds other than the exact match, which is streamed separately; no
         * xref filter applies here.
         */
        void queueEntities (BlockingQueue<Compound> queue, Database db)
            throws Exception {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            Cursor cursor = null;
            try {
                cursor = db.openCursor
                    (null, CursorConfig.READ_UNCOMMITTED);
                while (OperationStatus.SUCCESS == cursor.getNext
                       (key, data, null)) {
                    Compound compound = entryToEntity
                        (data, Compound.class);
                    if (isEntityAccessible (compound)
                        && (this.compound == null
                            || !this.compound.equals(compound))) {
                        queue.put(compound);
                    }
                }
            }
            finally {
                if (cursor != null) cursor.close();
            }
        }

        /**
         * Writes the exact match first, then every hit from outDb in the order set by
         * BtreeKeyComparator, with no result limit; a failed write is logged and streaming
         * continues.
         */
        protected void postprocessing () {
            double time = (System.currentTimeMillis()-start)/1000.;
            Cursor cursor = null;
            
            try {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();

                if (compound != null) {
                    try {
                        oos.writeUnshared(compound);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't stream object", ex);
                    }
                }
                
                long matches = 0;
                cursor = outDb.openCursor(null, null);
                while (OperationStatus.SUCCESS == cursor.getNext
                       (key, data, null)) {
                    Compound c = entryToEntity
                        (data, Compound.class);
                    try {
                        oos.writeUnshared(c);
                        oos.flush();
                        if (++matches % 100 == 0) {
                            oos.reset();
                        }
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't stream object", ex);
                    }
                }
                
                logger.info("Query: "+query.toFormat("cxsmarts:q") + "\n"
                            + "Compounds matched: "+matches
                            +"/"+totalHits.longValue()
                            +"\n"
                            +"Search time: "
                            +String.format("%1$.2fs", time));
            }
            finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    outDb.close();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.WARNING, "Exception in closing tempDb "
                               +outDb.getDatabaseName(), ex);
                }
            }
        }
            
        /**
         * Rebuilds hash-key arrays for the compound's stored CompoundFragment strings, then tries
         * query fragments largest first and each of their hash pieces in turn; the first match
         * annotates and stores the compound, and the return stops further tries, so a compound is
         * stored once. A compound without a canonical structure is skipped.
         */
        protected void consume (Compound compound) {
            String mstr = (String)compound.get("CompoundCanonical");
            if (mstr == null)
                return;
            
            try {
                MolHandler mh = new MolHandler (mstr);
                Molecule mol = mh.getMolecule();
                
                List<Molecule> frags = new ArrayList<Molecule>();
                for (String f : compound.get("CompoundFragment",
                                                        new String[0])) {
                    mh.setMolecule(f);
                    Molecule fg = mh.getMolecule();
                    String[] hkeys = MolStandardizer.hashKeyArray(fg);
                    fg.setPropertyObject("HashKeys", hkeys);        
                    frags.add(fg);
                }

                for (Molecule f : fragments) {
                    String[] hkeys = (String[])f.getPropertyObject("HashKeys");
                    for (String hash : hkeys) {
                        Molecule frag = findFrag (hash, mol, frags);
                        if (frag != null) {
                            MolAtom[] atoms = frag.getAtomArray();
                            for (int i = 0; i < atoms.length; ++i) {
                                // A stored fragment's atom map j points at atom j-1 of the
                                // compound, which is renumbered with the fragment position i+1.
                                // Example: fragment atom 0 with map 5 gives compound atom 4 the
                                // map 1.
                                int j = atoms[i].getAtomMap();
                                if (j > 0) {
                                    mol.getAtom(j-1).setAtomMap(i+1);
                                }
                            }
                            compound.add("#SubQueryResult",
                                         mol.toFormat("smiles:q-a"));
                            collectResults (frag.getAtomCount(), compound);
                            return;
                        }
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Fragment search failed: " + compound, ex);
            }
        }

        
        /**
         * Stores the compound keyed by the matching fragment's atom count; duplicates are allowed,
         * so many compounds can share one size.
         */
        void collectResults (int size, Compound compound)
            throws DatabaseException {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            IntegerBinding.intToEntry(size, key);
            if (OperationStatus.SUCCESS != xput
                (outDb, key, entityToEntry(compound, data))) {
                logger.log(Level.SEVERE, "Can't put hit "+compound.getId()
                           +" in tempDb "+outDb.getDatabaseName());
            }
            else {
                long h = totalHits.incrementAndGet();
                logger.info("Total hits: " + h);
            }
        }
            
        /**
         * A stored fragment matches when hash equals any of its first three keys or its first two
         * or three keys joined; its key array must hold at least three entries.
         */
        Molecule findFrag (String hash, Molecule mol, Collection<Molecule> frags) {
            for (Molecule f : frags) {
                String[] hkeys = (String[])f.getPropertyObject("HashKeys");
                if (hash.equals(hkeys[0]) || hash.equals(hkeys[1])
                    || hash.equals(hkeys[2])
                    || hash.equals(hkeys[0]+hkeys[1])
                    || hash.equals(hkeys[0]+hkeys[1]+hkeys[2])) {
                    return f;
                }
            }
            return null;
        }
    }
    
    /**
     * Pairs a transaction with a cursor on the primary database so a long scan can commit in
     * steps; the methods that swap the pair are synchronized, while cursor() returns whichever
     * cursor is current.
     */
    class TxnCursor {
        Transaction txn = null;
        Cursor cursor = null;
        CursorConfig config = null;

        public TxnCursor () {
        }

        public TxnCursor (CursorConfig config) {
            this.config = config;
        }

        public synchronized void begin () throws DatabaseException {
            txn = getEnv().beginTransaction(null, null);
            cursor = getPrimaryDb().openCursor(txn, config);
        }
        
        public Cursor cursor () { return cursor; }
        /**
         * Closes and commits the current pair and opens a fresh one; the new cursor has no
         * position, so a caller iterating must seek again after each commit. Calling it before
         * begin or after close throws IllegalStateException.
         */
        public synchronized void commit () throws DatabaseException {
            if (cursor == null || txn == null) {
                throw new IllegalStateException
                    ("Either transaction or cursor is closed!");
            }
            cursor.close();
            txn.commit();
                        
            txn = getEnv().beginTransaction(null, null);
            cursor = getPrimaryDb().openCursor(txn, config);
        }

        /**
         * Closes the cursor and commits, logging failures instead of throwing, and clears both so
         * a later commit throws until begin runs again.
         */
        public synchronized void close () {
            try {
                if (cursor != null) cursor.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, ex.getMessage());             
            }
            cursor = null;
            
            try {
                if (txn != null) txn.commit();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
            txn = null;
            
        }
        
        /**
         * Rolls back instead of committing; unlike close it lets DatabaseException propagate.
         */
        public synchronized void abort () throws DatabaseException {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (txn != null) {
                txn.abort();         
                txn = null;
            }
        }
    }

    /**
     * Used to number the fragment worker thread names.
     */
    static final AtomicInteger fragDaemonInstances = new AtomicInteger ();
    private static final String RegistryName = "CompoundRegistry";
    
    /**
     * Background worker that takes molecules queued by register and adds fragment data to their
     * stored compounds. Each worker owns its MolecularFramework, set up for one thread and with
     * atom mapping, so workers share no fragmenter state.
     */
    class GenerateFragmentDaemon implements Runnable {
        BlockingQueue<Molecule> queue;
        MolecularFramework framework;
        
        public GenerateFragmentDaemon (BlockingQueue<Molecule> queue) {
            this.queue = queue;
            this.framework = new MolecularFramework ();
            this.framework.setKeepStereo(false);
            this.framework.setGenerateAtomMapping(true);
            this.framework.setAllowBenzene(true);
            this.framework.setNumThreads(1);
        }

        /**
         * Names the thread Fragmenter-1, Fragmenter-2 and so on across all workers started in this
         * JVM, then runs the batch loop.
         */
        public void run () {
            Thread.currentThread().setName("Fragmenter-"
                                           +fragDaemonInstances
                                           .addAndGet(1));
            run0 ();
        }
        
        /**
         * Batch loop: drains at least 50 molecules or an even share of the backlog across workers,
         * processes them, and logs throughput; an empty queue makes it sleep a second. Example:
         * with 1000 queued and 2 workers it drains up to max(50, 500) = 500.
         */
        public void run0 () {
            ArrayDeque<Molecule> work = new ArrayDeque<Molecule>
                (perQueueCapacity);
            while (!Thread.interrupted()) {
                int size = queue.drainTo
                    (work, Math.max(50, queue.size()/fragmentTasks.length));
                if (size > 0) {
                    long start = System.currentTimeMillis();
                    while (!work.isEmpty()) {
                        generateFragments (work.pop());
                    }
                    double rate = size*1000./(System.currentTimeMillis()-start);
                    logger.info(Thread.currentThread().getName()
                                +": fragmentation speed = "
                                +String.format("%1$.2f", rate)
                                +" cmpd(s) per second; "
                                +size+"/"+queue.size());
                }
                else {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                        logger.info("Interrupting "
                                    +Thread.currentThread().getName());
                        // Catching InterruptedException clears the interrupt flag, so it is set
                        // again for the loop test to see and end the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        
        /**
         * Alternative loop that blocks on take; take does not return null, so it ends only through
         * interruption, after which the remaining molecules are processed before the thread exits.
         */
        public void run1 () {
            try {
                int counter = 0;
                Molecule m;
                while ((m = queue.take()) != null) {
                    generateFragments (m);

                    ++counter;
                    if (counter % 1000 == 0) {
                        logger.info(Thread.currentThread().getName()
                                    +": fragment queue = "+queue.size());
                        counter = 0;
                    }
                }
            }
            catch (InterruptedException ex) {
                logger.info("Interrupting "
                            +Thread.currentThread().getName());
                
                if (!queue.isEmpty()) {
                    logger.info("There are "+queue.size()+" items"
                                +" in the queue...");
                    Molecule m;
                    while ((m = queue.poll()) != null) {
                        generateFragments (m);
                    }
                    logger.info("Now shutting down thread "
                                +Thread.currentThread().getName());
                }
            }
        }

        /**
         * Reads back the compound and config that register attached to the molecule, fragments the
         * molecule, and appends four values per fragment: mapped SMILES, canonical SMILES,
         * extended hash key and skeleton topology. Interruption stops adding fragments, but those
         * already added are still saved.
         */
        protected void generateFragments (Molecule m) {
            Compound compound = (Compound)m.getPropertyObject("Compound");
            RegistrationConfig config = (RegistrationConfig)
                m.getPropertyObject("Config");
            
            try {
                framework.setMolecule(m, false);
                framework.run();
                Enumeration<Molecule> en = framework.getFragments();
                // The fragments go to the stored compound, which may have been merged into since.
                synchronized (registering) {
                compound = getEntities (new Compound[0], compound.getId())[0];
                while (en.hasMoreElements() && !Thread.interrupted()) {
                    Molecule f = en.nextElement();
                    compound.add("CompoundFragment",
                                 f.toFormat("smiles:q"));
                    compound.add("CompoundFragmentUnique",
                                 MolStandardizer.canonicalSMILES(f));
                    compound.add("CompoundFragmentHashKey",
                                 MolStandardizer.hashKeyExt(f, ""));
                    compound.add("CompoundTopology",
                                 ChemUtil.generateSkeleton(f));
                }
                
                update (compound);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Generate fragment for compound "
                           +compound.getId(), ex);
            }
        }
    }
    
    /**
     * Created lazily by getFragmentRegistry.
     */
    private FragmentRegistry fragmentRegistry;
    /**
     * Hand-off from register to the fragment workers; it stays null for a read-only data source
     * because postInit returns early.
     */
    private BlockingQueue<Molecule> fragmentQ;
    /**
     * Futures of the fragment workers, cancelled with interruption in close; empty when no workers
     * were started.
     */
    private Future[] fragmentTasks = new Future[0];
    /**
     * Initial capacity of each worker's batch buffer.
     */
    private int perQueueCapacity;
    /**
     * Fingerprint-hash secondary index, opened by initFpHashIndex and scanned by substructure
     * search.
     */
    private SecondaryDatabase fpIndex;
    /**
     * Monitor held by register from hash lookup to write and by the fragment workers while they
     * reload and rewrite a compound, so the two do not interleave their read-modify-write of one
     * record.
     */
    private final Object registering = new Object ();
    
    protected BDbCompoundRegistry () {
    }

    /**
     * Starts background work for writable data sources: sizes the fragment queue, starts one
     * GenerateFragmentDaemon per configured thread, and schedules checkAndValidateIndexes ten
     * seconds later. An explicit 0 for either property falls back to the default, and each
     * worker's buffer holds capacity/nthreads but at least 100, e.g. 5000/2 = 2500.
     */
    protected void postInit () throws Exception {
        if (getLocalDataSourceConfig().isReadOnly()) {
            return;
        }
        
        int capacity = Integer.getInteger
            (PROP_GENERIC_CAPACITY, DEFAULT_CAPACITY);
        if (capacity == 0) capacity = DEFAULT_CAPACITY;
        fragmentQ = new LinkedBlockingQueue<Molecule>(capacity);
        logger.info("Queue capacity: "+capacity);

        int nthreads = Integer.getInteger(PROP_FRAG_THREADS, DEFAULT_THREADS);
        if (nthreads == 0) nthreads = DEFAULT_THREADS;
        logger.info("Number of fragment threads: "+nthreads);
        
        perQueueCapacity = Math.max(100, capacity/nthreads);        
        fragmentTasks = new Future[nthreads];
        for (int i = 0; i < nthreads; ++i) {
            fragmentTasks[i] = schedule
                (new GenerateFragmentDaemon (fragmentQ), 0, TimeUnit.SECONDS);
        }

        schedule (new Runnable () {
                public void run () {
                    try {
                        checkAndValidateIndexes ();
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE,
                                   "checkAndValidateIndexes failed", ex);
                    }
                }
            }, 10, TimeUnit.SECONDS);
    }

    /**
     * A failed lookup is logged and null returned; the field stays null, so the next call tries
     * again.
     */
    synchronized FragmentRegistry getFragmentRegistry () {
        if (fragmentRegistry == null) {
            try {
                fragmentRegistry = getRegistry (BDbFragmentRegistry.class);
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE,
                           "Can't get Fragment Registry", ex);
            }
        }
        return fragmentRegistry;
    }
    
    /**
     * Compares version markers in the catalog database with the code's. A standardizer marker
     * other than 8, including none stored (read as 0), runs StandardizeTask and then stores 8.
     * When no fingerprint marker is stored it counts as current, so a fresh store is not rebuilt;
     * a different one drops the fingerprint index database named for that version and stores
     * HASH_VERSION.
     */
    void checkAndValidateIndexes () throws Exception {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();

        int version;
        StringBinding.stringToEntry(KEY_STANDARDIZER_VERSION, key);

        version = 0;
        if (OperationStatus.SUCCESS == xget(getCatalogDb(), key, data)) {
            version = IntegerBinding.entryToInt(data);
        }
        logger.info("Checking if standardizer is compatible; current="
                    +version+" new="+8);
        if (version != 8) {
            int capacity = Integer.getInteger
                (PROP_GENERIC_CAPACITY, DEFAULT_CAPACITY);
            int threads = Integer.getInteger
                (PROP_STANDARDIZE_THREADS, DEFAULT_THREADS);
            (new StandardizeTask (capacity, threads)).execute();

            IntegerBinding.intToEntry(8, data);
            xput (getCatalogDb(), key, data);
        }

        StringBinding.stringToEntry(KEY_SUBHASH_VERSION, key);
        version = HASH_VERSION;
        if (OperationStatus.SUCCESS == xget (getCatalogDb(), key, data)) {
            version = IntegerBinding.entryToInt(data);
        }
        logger.info("Checking if fingerprint hash function is compatible; current="+version+" new="+HASH_VERSION);
        if (version != HASH_VERSION) {
            Transaction txn = getEnv().beginTransaction(null, null);
            String name = getFpIndexDbName (version);
            try {
                getEnv().removeDatabase(txn, name);
                logger.info("Truncating old FP index "+name+"...");
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE,
                           "Can't truncate FP index "+name, ex);
            }
            finally {
                // The commit and the new marker happen even if the removal failed, so the removal
                // is not retried on the next start.
                txn.commit();
                IntegerBinding.intToEntry(HASH_VERSION, data);
                xput (getCatalogDb(), key, data);
            }
        }
    }
    
    /**
     * String-field indexes plus the fingerprint hash index; getHashKeyIndex and getSynonymIndex
     * look these up by the names used here.
     */
    protected void initCustomIndexes () throws Exception {
        initIndex ("CompoundHashKey", EntityStringKeyCreator.class);
        initIndex ("CompoundFragmentUnique", EntityStringKeyCreator.class);
        initIndex ("CompoundTopology", EntityStringKeyCreator.class);
        initIndex ("Synonyms", true, EntityStringKeyCreator.class);
        initFpHashIndex ();
    }
    
    /**
     * Opens the fingerprint index under the HASH_VERSION name; allowPopulate lets a newly created
     * index be filled from the existing primary records, and sorted duplicates hold the many
     * compounds sharing one folded key.
     */
    void initFpHashIndex () throws Exception {
        SecondaryConfig conf = new SecondaryConfig ();
        conf.setTransactional(true);
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        conf.setSortedDuplicates(true);
        conf.setMultiKeyCreator(new FpKeyIndex ());
        conf.setReadOnly(getLocalDataSourceConfig().isReadOnly());

        fpIndex = getEnv().openSecondaryDatabase
            (null, getFpIndexDbName (HASH_VERSION),
             getPrimaryDb(), conf);  
        logger.info(getName()+": initialized fingerprint index");
    }

    /**
     * Version 0 names the unversioned database; version 4 gives
     * "#CompoundRegistry.fingerprint.v4".
     */
    String getFpIndexDbName (int version) {
        return "#"+getName()+".fingerprint"+(version==0?"":".v"+version);
    }
    
    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () {
        return DefaultCompound.class;
    }

    protected SecondaryDatabase getSynonymIndex () {
        return getIndex ("Synonyms");
    }

    /**
     * Returns the index named CompoundPathFp, a different handle from fpIndex;
     * screenCompoundSubstructure decodes fingerprints from its keys.
     */
    protected SecondaryDatabase getFingerprintIndex () {
        return getIndex ("CompoundPathFp");
    }

    protected SecondaryDatabase getHashKeyIndex () {
        return getIndex ("CompoundHashKey");
    }
    
    /**
     * Checks the config type and runs a RegistrationTask over the stream; any failure is logged
     * and rethrown as RegistryException, and the stream is left open.
     */
    public void register (RegistrationConfig config, InputStream is)
        throws RegistryException {
        if (config == null) {
            throw new IllegalArgumentException
                ("Registration config can't be null");
        }
        
        if (!(config instanceof CompoundRegistrationConfig)) {
            throw new IllegalArgumentException
                ("Invalid configuration instance!");
        }

        try {
            (new RegistrationTask
             ((CompoundRegistrationConfig)config, is)).execute();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Compound registration", ex);
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Accepts raw bytes, parsed as a molecule, a Molecule, or any other object by its string form.
     * A string is first tried as a URI whose contents are registered as a stream, in which case
     * null is returned, and on any failure along that path it is registered as a single structure
     * string.
     */
    public Entity register (RegistrationConfig config, Object input)
        throws RegistryException {
        if (config == null) {
            throw new IllegalArgumentException
                ("Registration config can't be null");
        }
        
        if (!(config instanceof CompoundRegistrationConfig)) {
            throw new IllegalArgumentException
                ("Invalid configuration instance");
        }

        Compound cmpd = null;
        try {
            if (input instanceof byte[]) {
                MolHandler mh = new MolHandler ((byte[])input);
                input = mh.getMolecule();
            }
            
            if (input instanceof Molecule) {
                cmpd = register (null, (Molecule)input,
                                 (CompoundRegistrationConfig)config);
            }
            else {
                try {
                    URI uri = new URI (input.toString());
                    InputStream is = uri.toURL().openStream();
                    try {
                        register (config, is);
                    }
                    finally {
                        try {
                            is.close();
                        }
                        catch (IOException ioe) {
                        }
                    }
                }
                catch (Exception ex) { // bah.. assume it's a struc string
                    cmpd = register (input.toString(), (Molecule)null,
                                     (CompoundRegistrationConfig)config);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Compound registration", ex);
            throw new RegistryException (ex);
        }
        return cmpd;
    }

    /**
     * Under the registering lock the structure's extended hash key is looked up; a hit adds this
     * deposit to the existing compound, otherwise a new compound is built with id, canonical
     * SMILES, formula, weight, atom count and path fingerprint. Either way deposited structures,
     * mapped properties, ids and xrefs are added, and the compound is saved and queued for
     * indexing; only new compounds go to fragmentation and are published as EntityAdded.
     */
    protected Compound register
        (String structure, Molecule struc, CompoundRegistrationConfig config)
        throws Exception {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry value = new DatabaseEntry ();
        
        // Null or empty input becomes a structureless compound with a fresh id and the config
        // xrefs.
        if (structure == null && struc == null) {
            return registerEmptyCompound (config);
        }
        else if (structure != null && structure.equals("")) {
            return registerEmptyCompound (config);
        }
        
        if (struc == null) {
            MolHandler mh = new MolHandler (structure);
            struc = mh.getMolecule();
        }

        // Example: xrefs {"a", "b"} stores XREFS = "a\nb" on the deposited molecule.
        String[] xrefs = config.getXRefs();
        if (xrefs != null && xrefs.length > 0) {
            StringBuilder sb = new StringBuilder (xrefs[0]);
            for (int i = 1; i < xrefs.length; ++i)
                sb.append("\n"+xrefs[i]);
            struc.setProperty("XREFS", sb.toString());
        }
        
        // structure without atoms
        if (struc.getAtomCount() == 0)
            return registerEmptyCompound (config, struc);

        // External ids are normally just the molecule name. When the id property is present, a
        // non-empty name comes first followed by each line of the property; with no name the
        // property lines alone are used and the first becomes the name. Example: name "X" and
        // property "1\n2" give {"X", "1", "2"}.
        String[] extId = new String[]{struc.getName()};
        if (config.getIdProp() != null) {
            String id = struc.getProperty(config.getIdProp());
            if (id != null) {
                String name = struc.getName();
                if (name != null && name.length() > 0) {
                    String[] ids = id.split("[\\n\\r]");
                    extId = new String[ids.length+1];
                    extId[0] = name;
                    for (int i = 0; i < ids.length; ++i)
                        extId[i+1] = ids[i];
                }
                else {
                    extId = id.split("[\\n\\r]");
                    struc.setName(extId[0]);
                }
            }
        }
        
        DefaultCompound compound = new DefaultCompound ();
        Molecule mol;
        // With standardization a clone is standardized and, for multi-component results, each
        // component's extended hash key is added; a failed standardization is logged and the clone
        // is used as it is. Without it, salts are stripped on struc itself before cloning.
        if (config.getStandardized()) {
            MolStandardizer standardizer = new MolStandardizer ();
            standardizer.removeSaltOrSolvent(config.getStripSalts());
            mol = struc.cloneMolecule();
            
            try {
                if (standardizer.standardize(mol)) {
                    if (standardizer.getFragmentCount() > 1) {
                        Molecule[] frags = standardizer.getFragments();
                        for (Molecule f : frags) {
                            String hash = MolStandardizer.hashKeyExt(f, "");
                            compound.add("CompoundComponentHashKey", hash);
                        }
                    }
                }
                else {
                    logger.log(Level.WARNING,
                               "Can't standardize structure "+struc.getName());
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,
                           "Can't standardize structure "+struc.getName(), ex);
            }
        }
        else {
            if (config.getStripSalts()) {
                // strip salts before canonicalization
                MolStandardizer.removeSaltOrSolvent(struc);
            }
            mol = struc.cloneMolecule();
        }

        // When no hash can be computed, hash stays null and the lookup is skipped, so the
        // structure becomes a new compound.
        String hash = null;
        try {
            hash = MolStandardizer.hashKeyExt(mol, "");
            StringBinding.stringToEntry(hash, key);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Can't generate hashkey for "
                       +struc.getName()+"; register as a new compound", ex);
        }
        
        boolean enqueue = false;
        // One structure at a time from the lookup to the write, so two threads with the same
        // structure make one compound and neither loses the other's ids.
        synchronized (registering) {
        if (hash != null && OperationStatus.SUCCESS == xget
            (getHashKeyIndex(), key, value)) {
            compound = entryToEntity(value, DefaultCompound.class);
            // An existing compound gains the external ids as synonyms, and its canonical
            // structure, fingerprint and id stay as they were.
            compound.addSynonym(extId); // bookkeeping
        }
        else {
            String entId = getNextId (key);
            
            mol.setName(extId[0]);
            // Properties are cleared on the working copy only; mapped properties are still read
            // from struc further down.
            mol.clearProperties();  // remove remaining properties            
            
            // generate 2D coordinates if missing
            if (mol.getDim() < 2) {
                mol.clean(2, null);
            }
            String smiles = MolStandardizer.canonicalSMILES(mol);
            compound.set("CompoundCanonical", new String[]{smiles});

            compound.setId(entId);
            if (hash != null) {
                compound.add("CompoundHashKey", hash);
            }
            compound.setFormula(mol.getFormula());
            compound.setMolWt(mol.getMass());
            compound.setAtomCount(mol.getAtomCount());
            compound.setName(extId[0]);

            // The fingerprint is computed on an aromatized copy, so mol keeps the form used for
            // the stored structures.
            MolHandler mh = new MolHandler (mol.cloneMolecule());
            mh.aromatize();
            int[] fp = mh.generateFingerprintInInts(16, 2, 6);
            compound.add("CompoundPathFp", fp);
            
            enqueue = true;
        }
        // Each deposit adds its original SD record, so CompoundDeposited grows with every
        // registration of the same structure, whereas CompoundStandardized and CompoundDisplay are
        // replaced by the latest deposit.
        compound.add("CompoundDeposited", struc.toFormat("sdf"));
        // CompoundDisplay is written only when the input had coordinates; otherwise just the
        // standardized form is stored, and only under standardization.
        if (struc.getDim() > 1) { // has 2D/3D coordinates
            if (config.getStandardized())
                compound.set("CompoundStandardized",
                             new String[]{mol.toFormat("mol")});
            compound.set("CompoundDisplay",
                         new String[]{mol.toFormat("sdf")});
        }
        else {
            if (config.getStandardized()) {
                compound.set("CompoundStandardized",
                             new String[]{mol.toFormat("mol")});
            }
        }

        // Copies each configured molecule property to its mapped field: array values add each
        // element, strings add one value per line, and for a string mapped to Name the compound
        // name is set to its first line instead.
        Map<String, String> props = config.getProperties();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Object val = struc.getPropertyObject(e.getKey());
            if (val == null)
                continue;

            String field = e.getValue();
            if (val.getClass().isArray()) {
                for (int i = 0, len = Array.getLength(val);
                     i < len; ++i)
                    compound.add(field, Array.get(val, i));
            }
            else {
                if (val instanceof String) {
                    if (field.equals("Name")) {
                        String[] vals = val.toString().split("[\\r\\n]");
                        if (vals.length > 0) {
                            compound.setName(vals[0]);
                        }
                    }
                    else {
                        for (String v : val.toString().split("[\\r\\n]")) {
                            compound.add(field, v);
                        }
                    }
                }
                else {
                    compound.add(field, val);
                }
            }
        }
        
        // The id type decides where external ids go: one of the identifier fields, or by default
        // an extId entry per id and xref pair, so 2 ids and 3 xrefs give 6 entries.
        switch (config.getIdType()) {
        case CID:
            for (String x : extId) 
                compound.add("CompoundCID", x);
            break;
            
        case SID:
            for (String x : extId)
                compound.add("CompoundSID", x);
            break;
            
        case CAS:
            for (String x : extId) 
                compound.add("CompoundCAS", x);
            break;
            
        case UNII:
            for (String x : extId) 
                compound.add("CompoundUNII", x);
            break;
            
        default:
            for (String id : extId) {
                for (String x : config.getXRefs()) {
                    compound.addExtId(x, id);
                }
            }
        }
        
        compound.addXRef(config.getXRefs());
        Map<String, XRef.Type> xrefprops = config.getXRefProperties();
        // Each line of each xref property is turned into an XRef through the XRef registry, and
        // its id is attached.
        if (!xrefprops.isEmpty()) {
            XRefRegistry xreg = getXRefRegistry();
            for (Map.Entry<String, XRef.Type> e : xrefprops.entrySet()) {
                String values = struc.getProperty(e.getKey());
                if (values != null && values.length() > 0) {
                    for (String v : values.split("[\\r\\n]")) {
                        XRef xref = xreg.createXRef(v, e.getValue());
                        compound.addXRef(xref.getId());
                    }
                }
            }
        }

        // The compound is saved before the fragment worker gets it, because that worker updates
        // the stored compound.
        xput(compound, key, value);
        enqueueIndexing (compound);
        }
        
        // Fragment queueing and events happen outside the lock; put blocks while the fragment
        // queue is full, which holds registration to the workers' pace.
        if (enqueue) {
            if (config.getGenerateFragments()) {
                mol.setPropertyObject("Compound", compound);
                mol.setPropertyObject("Config", config);
                fragmentQ.put(mol);
            }
            publish ("EntityAdded", compound);
        }
        else {
            publish ("EntityUpdated", compound);
        }
        
        return compound;
    }

    protected Compound registerEmptyCompound (CompoundRegistrationConfig config)
        throws RegistryException, DatabaseException {
        return registerEmptyCompound (config, null);
    }

    /**
     * Given a molecule, its external id (the name, or the id property when set) is first sought
     * under each config xref in the XRef index, and a compound already holding it there is reused;
     * otherwise a new compound gets an extId per xref. Mapped properties and xref properties are
     * then added, and the config xrefs attached before saving.
     */
    protected Compound registerEmptyCompound
        (CompoundRegistrationConfig config, Molecule mol)
        throws RegistryException, DatabaseException {

        String[] xrefs = config.getXRefs();
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Compound compound = new DefaultCompound ();
        if (mol != null) {
            String extId = mol.getName();
            if (config.getIdProp() != null) {
                String id = mol.getProperty(config.getIdProp());
                if (id != null) extId = id;
            }
            
            // first check whether a compound with this external id
            // already exists under one of the given xrefs
            SecondaryDatabase indexDb = getIndex ("XRef");
            Compound found = null;
            
            for (String xf : xrefs) {
                SecondaryCursor cursor = null;
                try {
                    cursor = indexDb.openCursor
                        (null, CursorConfig.READ_UNCOMMITTED);
                    StringBinding.stringToEntry(xf, key);
                    // getSearchKey lands on the first record under this xref, and the
                    // remaining records under it are walked as duplicates.
                    if (OperationStatus.SUCCESS !=
                        cursor.getSearchKey(key, data, null)) {
                        continue;
                    }

                    do {
                        Compound cmpd = entryToEntity (data, Compound.class);
                        // A compound counts as found when its field named by the xref prefixed
                        // with an underscore contains this external id.
                        if (cmpd.contains("_"+xf, extId)) {
                            found = cmpd;
                            break;
                        }
                    } while (OperationStatus.SUCCESS ==
                             cursor.getNextDup(key, data, null));
                    if (found != null) {
                        break;
                    }
                }
                finally {
                    if (cursor != null) cursor.close();
                }
            }

            if (found != null) { // ok, found
                compound = found;
            }
            else {
                for (String xf : xrefs)
                    compound.addExtId(xf, extId);
                ((DefaultCompound)compound).setId(getNextId ());
            }
            
            Map<String, String> props = config.getProperties();
            for (Map.Entry<String, String> e : props.entrySet()) {
                Object val = mol.getPropertyObject(e.getKey());
                if (val == null)
                    continue;

                if (val.getClass().isArray()) {
                    for (int i = 0, len = Array.getLength(val);
                         i < len; ++i)
                        compound.add(e.getValue(), Array.get(val, i));
                }
                else {
                    if (val instanceof String) {
                        for (String v : val.toString().split("[\\r\\n]")) {
                            compound.add(e.getValue(), v);
                        }
                    }
                    else {
                        compound.add(e.getValue(), val);
                    }
                }
            }
            
            Map<String, XRef.Type> xrefprops = config.getXRefProperties();
            if (!xrefprops.isEmpty()) {
                XRefRegistry xreg = getXRefRegistry();
                for (Map.Entry<String, XRef.Type> e : xrefprops.entrySet()) {
                    String values = mol.getProperty(e.getKey());
                    if (values != null && values.length() > 0) {
                        for (String v : values.split("[\\r\\n]")) {
                            XRef xref = xreg.createXRef(v, e.getValue());
                            compound.addXRef(xref.getId());
                        }
                    }
                }
            }
        }
        else { // no structure; assign id
            ((DefaultCompound)compound).setId(getNextId ());
        }
        
        compound.addXRef(xrefs);
        xput (compound, key, data);
        return compound;
    }

    /**
     * Brings in a compound from another data source. If any of its hash keys is already indexed it
     * is merged into the local compound, whose id becomes the key; otherwise it is copied under a
     * new local id, and its fragments from the source's fragment registry are registered locally
     * and linked to it in both directions under the source xref.
     */
    protected Entity importEntity (DataSourceLocator locator,
                                   XRef xref,
                                   Entity e, DatabaseEntry key,
                                   DatabaseEntry data) throws Exception {
        Compound compound = (Compound)e;

        String[] hash = compound.get("CompoundHashKey", new String[0]);
        boolean matched = false;
        for (int i = 0; !matched && i < hash.length; ++i) {
            StringBinding.stringToEntry(hash[i], key);
                    
            if (OperationStatus.SUCCESS ==
                xget(getHashKeyIndex(), key, data)){
                matched = true;
            }
        }
                    
        if (matched) {
            Compound c = entryToEntity (data, Compound.class);
            c.merge(compound);
            compound = c;
            StringBinding.stringToEntry(c.getId(), key);
        }
        else {
            FragmentRegistry freg =
                locator.getRegistry(FragmentRegistry.class);
            Fragment[] frags = freg.getEntities
                (new Fragment[0], freg.getSourceLinks
                 (Compound.class, compound.getId()));

            DefaultCompound c = new DefaultCompound (compound);
            c.setId(getNextId (key));
            compound = c;
                        
            String[] xrefs = new String[]{xref.getId()};
            Set<String> fLinks = new HashSet<String>();
            for (Fragment f : frags) {
                f = (Fragment)getFragmentRegistry().register(null, f);
                getFragmentRegistry().addLink
                    (xrefs, Compound.class, f.getId(), compound.getId());
                fLinks.add(f.getId());
            }
            addLink (xrefs, Fragment.class,
                     compound.getId(), fLinks.toArray(new String[0]));
        }
        return compound;
    }

    /**
     * Free-text terms: crystal ids, hash keys with their 6-character blocks, InChI key tokens,
     * mechanism, indication, UNII and formula, plus the base registry's terms. Each hash key must
     * be at least 18 characters long, or substring throws StringIndexOutOfBoundsException.
     */
    protected Collection<String> getIndexingText (Entity e) {
        Set<String> terms = new HashSet<String>();
        for (String t : e.get("CompoundXtal", new String[0])) {
            terms.add(t);
        }
        // Example: a 25-character key yields [0,6), [6,12), [12,18), [0,12), [18,25) and the whole
        // key.
        for (String t : e.get("CompoundHashKey", new String[0])) {
            terms.add(t.substring(0, 6));
            terms.add(t.substring(6, 12));
            terms.add(t.substring(12, 18));
            terms.add(t.substring(0, 12));
            if (t.length() > 18) {
                terms.add(t.substring(18));
            }
            terms.add(t);
        }
        for (String t : e.get("CompoundComponentHashKey",
                                         new String[0])) {
            terms.add(t.substring(0, 6));
            terms.add(t.substring(6, 12));
            terms.add(t.substring(12, 18));
            terms.add(t.substring(0, 12));
            if (t.length() > 18) {
                terms.add(t.substring(18));
            }
            terms.add(t);
        }
        // Every token but the last is kept, so "AAAA-BBBB-C" contributes AAAA and BBBB.
        for (String t : e.get("CompoundInChIHashKey", new String[0])) {
            String[] toks = t.split("-");
            for (int i = 0; i < toks.length-1; ++i)
                terms.add(toks[i]);
        }
        for (String t : e.get("CompoundMOA", new String[0])) {
            terms.add(t);
        }
        for (String t : e.get("CompoundIndication", new String[0])) {
            terms.add(t);
        }
        for (String t : e.get("CompoundUNII", new String[0])) {
            terms.add(t);
        }
        if (e instanceof Compound) {
            terms.add(((Compound)e).getFormula());
        }

        terms.addAll(super.getIndexingText (e));
        return terms;
    }

    /**
     * Keyword analyzers keep these fields as single unsplit tokens when queries are parsed,
     * matching the not-analyzed fields that indexEntityFields writes.
     */
    protected Analyzer getSearchIndexAnalyzer () {
        PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper)
            super.getSearchIndexAnalyzer ();
        anal.addAnalyzer(FieldIndexHash1, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash2, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash3, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash4, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexPDB, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexCID, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexSID, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexCAS, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexUNII, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexFragment, new KeywordAnalyzer ());
        return anal;
    }
    
    /**
     * Adds compound fields after the base ones: exact identifier fields, fragment and hash-key
     * blocks in the same 6-character layout as the text terms, numeric molecular weight and atom
     * count, boosted synonyms, crystal ids, and analyzed mechanism and indication text.
     */
    protected void indexEntityFields (Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        if (!(e instanceof Compound)) {
            return;
        }

        Compound cmpd = (Compound)e;
        for (String s : cmpd.get("CompoundCID", new String[0])) {
            doc.add(new Field(FieldIndexCID, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
            
        for (String s : cmpd.get("CompoundSID", new String[0])) {
            doc.add(new Field(FieldIndexSID, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        
        for (String s : cmpd.get("CompoundCAS", new String[0])) {
            doc.add(new Field(FieldIndexCAS, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }

        for (String s : cmpd.get("CompoundUNII", new String[0])) {
            doc.add(new Field(FieldIndexUNII, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }

        // All fragment key pieces go into one field: the three blocks, any tail after 18
        // characters, and the first two blocks joined.
        for (String s : cmpd.get
                 ("CompoundFragmentHashKey", new String[0])) {
            String h1 = s.substring(0,6);
            String h2 = s.substring(6,12);
            String h3 = s.substring(12, 18);
            doc.add(new Field(FieldIndexFragment, h1,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexFragment, h2,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexFragment, h3,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            if (s.length() > 18) {
                String h4 = s.substring(18);
                doc.add(new Field(FieldIndexFragment, h4,
                                  Field.Store.NO,
                                  Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            doc.add(new Field(FieldIndexFragment, h1+h2,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        

        Double mwt = cmpd.getMolWt();
        if (mwt != null) {
            NumericField nf = new NumericField (FieldIndexMolWt);
            nf.setDoubleValue(mwt);
            doc.add(nf);            
        }

        Integer ac = cmpd.getAtomCount();
        if (ac != null) {
            NumericField nf = new NumericField (FieldIndexACount);
            nf.setIntValue(ac);
            doc.add(nf);
        }
        
        String[] hkeys = cmpd.get("CompoundHashKey", new String[0]);
        for (String s : hkeys) {
            // break down the keys into 6-character blocks
            String h1 = s.substring(0,6);
            String h2 = s.substring(6,12);
            String h3 = s.substring(12, 18);
            
            doc.add(new Field(FieldIndexHash1, h1,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexHash2, h2,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexHash3, h3,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            if (s.length() > 18) {
                String h4 = s.substring(18);
                doc.add(new Field(FieldIndexHash4, h4,
                                  Field.Store.NO,
                                  Field.Index.NOT_ANALYZED_NO_NORMS));
            }
        }

        hkeys = cmpd.get
            ("CompoundComponentHashKey", new String[0]);
        for (String s : hkeys) {
            // break down the keys into 6-character blocks
            String h1 = s.substring(0,6);
            String h2 = s.substring(6,12);
            String h3 = s.substring(12, 18);
            
            doc.add(new Field(FieldIndexHash1, h1,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexHash2, h2,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexHash3, h3,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            if (s.length() > 18) {
                String h4 = s.substring(18);
                doc.add(new Field(FieldIndexHash4, h4,
                                  Field.Store.NO,
                                  Field.Index.NOT_ANALYZED_NO_NORMS));
            }
        }
        
        for (String s : cmpd.getSynonyms()) {
            int freq = cmpd.getSynFreq(s);
            Field f = new Field(FieldIndexSynonym, s,
                                Field.Store.NO, Field.Index.ANALYZED_NO_NORMS);
            // A synonym's boost is its recorded frequency, so 3 gives 3.0, and zero or negative
            // frequencies get 1.0.
            f.setBoost(freq > 0 ?  1.0f * freq : 1.0f);
            doc.add(f);
        }        

        for (String s : cmpd.getXtals()) {
            doc.add(new Field(FieldIndexPDB, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        
        for (String text : cmpd.get("CompoundMOA", new String[0])) {
            doc.add(new Field(FieldIndexMOA, text,
                              Field.Store.NO, Field.Index.ANALYZED));
        }
        
        for (String text : cmpd.get("CompoundIndication", new String[0])) {
            doc.add(new Field(FieldIndexIND, text,
                              Field.Store.NO, Field.Index.ANALYZED));
        }
    }

    /**
     * Compound queries go to structure search. Text beginning with frag: or hash1: to hash4:, case
     * ignored, runs the base text search and is then post-filtered on a background thread that
     * annotates matching hash keys and fragments; any other text goes straight to the base search.
     */
    public InputStream search (Query query) throws RegistryException {
        if (query instanceof CompoundQuery) {
            return findCompounds ((CompoundQuery)query);
        }
        
        final String q = query.getQuery();
        String format = q.toLowerCase().trim();
        if (!format.startsWith(FieldIndexFragment+":")
            && !format.startsWith(FieldIndexHash1+":")
            && !format.startsWith(FieldIndexHash2+":")
            && !format.startsWith(FieldIndexHash3+":")
            && !format.startsWith(FieldIndexHash4+":")) { // lucene query
            return super.search (query);
        }
        
        // The hash is everything after the first colon of the original text, case kept, so
        // "hash1:ABCDEF" gives ABCDEF.
        final String hash = q.substring(q.indexOf(":")+1);
        try {
            final PipedInputStream pis = new PipedInputStream ();
            final PipedOutputStream pos = new PipedOutputStream (pis);
            final InputStream sis = super.search(query);
            execute (new Runnable () {
                    public void run () {
                        try {
                            searchHashKey (sis, pos, hash); 
                        }
                        catch (IOException ex) {
                            logger.info(ex.getMessage()); // normal behavior
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, getName()
                                       +": Text searching fails", ex);
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {
                            }
                        }
                    }
                });
            return pis;
        }
        catch (IOException ex) {
            logger.log(Level.SEVERE, "Bad pipe!", ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * Copies every compound from the text-search stream to os, annotating the matching ones: a
     * hash key containing hash marks all atoms of the canonical or, failing that, standardized
     * structure; otherwise a stored fragment whose hash keys match marks the corresponding
     * compound atoms. Reading ends at EOF, and other failures are logged and rethrown.
     */
    void searchHashKey (InputStream is, OutputStream os, String hash)
        throws Exception {
        ObjectInputStream ois = new ObjectInputStream (is);
        ObjectOutputStream oos = new ObjectOutputStream (os);

        int count = 0;
        try {
            MolHandler mh = new MolHandler ();
            for (;;) {
                Compound c = (Compound)ois.readObject();

                boolean gotit = false;
                String[] hkeys = c.get("CompoundHashKey", new String[0]);
                for (String h : hkeys) {
                    if (h.indexOf(hash) >= 0) {
                        String struc = (String)c.get("CompoundCanonical");
                        if (struc == null) {
                            struc = (String)c.get("CompoundStandardized");
                        }
                        
                        if (struc != null) {
                            mh.setMolecule(struc);
                            Molecule m = mh.getMolecule();
                            MolAtom[] atoms = m.getAtomArray();
                            for (int i = 0; i < atoms.length; ++i)
                                atoms[i].setAtomMap(i+1);
                            c.add("#SubQueryResult", m.toFormat("smiles:q-a"));
                            gotit = true;
                            break;
                        }
                    }
                }
                
                if (!gotit) { // check if the fragment matches
                    String[] arr = c.get("CompoundFragment", new String[0]);
                    for (String frag : arr) {
                        mh.setMolecule(frag);
                        String[] hkeys1 = MolStandardizer.hashKeyArray(mh.getMolecule());
                        if (hash.equals(hkeys1[0]) || hash.equals(hkeys1[1])
                            || hash.equals(hkeys1[2])
                            || hash.equals(hkeys1[0]+hkeys1[1])
                            || hash.equals(hkeys1[0]+hkeys1[1]+hkeys1[2])) {
                            Molecule f = mh.getMolecule();
                            mh.setMolecule((String)c.get("CompoundCanonical"));
                            Molecule m = mh.getMolecule();
                            MolAtom[] atoms = f.getAtomArray();
                            for (int i = 0; i < atoms.length; ++i) {
                                int j = atoms[i].getAtomMap();
                                if (j > 0) {
                                    m.getAtom(j-1).setAtomMap(i+1);
                                }
                            }
                            c.add("#SubQueryResult", m.toFormat("smiles:q-a"));
                            break;
                        }
                    }
                }
                
                // Unannotated compounds are written too, so the stream carries every text hit; the
                // stream is flushed every 100 objects.
                oos.writeUnshared(c);
                if (++count % 100 == 0) {
                    oos.flush();
                }
            }
        }
        catch (EOFException ex) {
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Unknown exception", ex);
            throw ex;
        }
    }

    /**
     * A SURPRISE query routes to substructure search if the query has any query atom or bond,
     * otherwise to fragment search.
     */
    public InputStream findCompounds (CompoundQuery query)
        throws RegistryException {
        logger.info("Compound query intiated: "+query);

        // Dispatches on the query type; parse and setup errors are wrapped in RegistryException.
        try {
            switch (query.getType()) {
            case CompoundQuery.SUBSTRUCTURE:
                return substructureSearch(query);
                
            case CompoundQuery.SIMILARITY:
                return similaritySearch(query);
                
            case CompoundQuery.MCS:
                return mcsSearch(query);
                
            case CompoundQuery.SURPRISE: // structure
                // is this really a substructure search?
                MolHandler mh = new MolHandler (query.getQuery());
                Molecule mol = mh.getMolecule();
                for (MolAtom a : mol.getAtomArray()) {
                    if (a.isQuery()) {
                        return substructureSearch(query);
                    }
                }
                
                for (MolBond b : mol.getBondArray()) {
                    if (b.isQuery()) {
                        return substructureSearch(query);
                    }
                }
                
                return surpriseStructureSearch (mol);

            default:
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Search failed", ex);
            throw new RegistryException (ex);
        }

        // Other types (superstructure) get a pipe with no writer, and reading it throws
        // IOException.
        return new PipedInputStream ();
    }        

    /**
     * Runs FragmentSearchTask on a background thread that writes into a pipe and returns the
     * reading end at once; closing pos in finally gives the reader the end of the stream even
     * after a failure.
     */
    protected InputStream surpriseStructureSearch (final Molecule query)
        throws Exception {
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable () {
                public void run () {
                    try {
                        surpriseStructureSearch (pos, query);
                    }
                    catch (IOException ex) {
                        logger.info(ex.getMessage()); // normal behavior
                    }
                    catch (Exception ex) {
                        logger.log
                            (Level.SEVERE,
                             "Surprise structure search failed", ex);
                    }
                    finally {
                        try {
                            pos.close();
                        }
                        catch (IOException ex) {
                        }
                    }
                }
            });
        return pis;
    }

    void surpriseStructureSearch (OutputStream os, Molecule query)
        throws Exception {
        FragmentSearchTask task =
            new FragmentSearchTask (new ObjectOutputStream (os), query);
        task.execute();
    }

    /**
     * Pipe wrapper around the fingerprint-only screen below.
     */
    protected InputStream screenCompoundSubstructure (final Molecule query)
        throws Exception {
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable () {
                public void run () {
                    try {
                        screenCompoundSubstructure (pos, query);
                    }
                    catch (IOException ex) {
                        logger.info(ex.getMessage()); // normal behavior
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Screening failed", ex);
                    }
                    finally {
                        try {
                            pos.close();
                        }
                        catch (IOException ex) {
                        }
                    }
                }
            });
        
        return pis;
    }

    /**
     * Fingerprint-only screen: scans distinct keys of the CompoundPathFp index, decodes each into
     * a 16-int fingerprint, and writes that key's first compound once when every query bit is
     * present. No atom matching follows, so results are candidates rather than confirmed
     * substructures.
     */
    protected void screenCompoundSubstructure
        (OutputStream os, Molecule query)
        throws DatabaseException, IOException {

        ObjectOutputStream oos = new ObjectOutputStream (os);
        MolHandler mh = new MolHandler (query);
        mh.aromatize();
                    
        int[] fp = mh.generateFingerprintInInts(16, 2, 6);
        int[] bv = new int[16];

        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();

        SecondaryCursor cursor = null;
        long total = 0, start = System.currentTimeMillis();
        // seen relies on Compound equality and keeps every written compound in memory for the
        // whole scan.
        Set<Compound> seen = new HashSet<Compound>();
        
        try {
            cursor = getFingerprintIndex().openCursor(null, null);
            while (cursor.getNextNoDup(key, data, LockMode.READ_UNCOMMITTED)
                   == OperationStatus.SUCCESS) {
                int n = 0;
                entryToFingerprint (bv, key);
                while (n < 16
                       && ((fp[n] & bv[n]) == fp[n])) {
                    ++n;
                }
                
                if (n == 16) {
                    Compound compound = entryToEntity
                        (data, Compound.class);
                    if (!seen.contains(compound)
                        && isEntityAccessible (compound)) {
                        oos.writeObject(compound);
                        seen.add(compound);
                    }
                }
                ++total;
                if (total % 10000 == 0) {
                    double time = (System.currentTimeMillis()-start)/1000.;
                    System.out.println(seen.size()+"/"+total+" "
                                       +String.format
                                       ("%1$.3f per second", (total/time)));
                }
            }
            oos.flush();
        }
        finally {
            if (cursor != null) cursor.close();
        }
        
        double time = (System.currentTimeMillis()-start)/1000.;
        logger.info("Total screen time: "+
                    String.format("%1$.2fs", time)+"\n"
                    +"Total compounds screened: "+total+"\n"
                    +"Total compounds survived: "+seen.size()+"\n"
                    +String.format("%1$d compound(s) per second",
                                   (int)((double)total/time+0.5)));
    }

    // simple substructure search
    protected InputStream substructureSearch (final CompoundQuery query)
        throws Exception {
        // The pipe's writing end closes when substructureSearch closes its ObjectOutputStream in
        // finally, which closes the stream beneath it and ends the reader's stream.
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable () {
                public void run () {
                    try {
                        substructureSearch (pos, query);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Substructure search failed", ex);
                    }
                }
            });
        return pis;
    }

    protected InputStream similaritySearch (final CompoundQuery query)
        throws Exception {
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable() {
                public void run () {
                    try {
                        similaritySearch (pos, query);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Substructure search failed", ex);
                    }
                }
            });
        return pis;
    }
    
    /**
     * The system properties replace the constructor's defaults for threads and queue size, and oos
     * is closed once execute returns.
     */
    protected void substructureSearch (OutputStream os, CompoundQuery query)
        throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            SubstructureSearchTask task =
                new SubstructureSearchTask (oos, query);
            task.setNumThreads(Integer.getInteger
                               (PROP_SEARCH_THREADS, DEFAULT_THREADS));
            task.setQueueCapacity(Integer.getInteger
                                  (PROP_SEARCH_CAPACITY, 1000));
            task.execute();            
        }
        finally {
            oos.close();
        }
    }

    protected void similaritySearch (OutputStream os, CompoundQuery query)
        throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            SimilaritySearchTask task =
                new SimilaritySearchTask (oos, query);
            task.setNumThreads(Integer.getInteger
                               (PROP_SEARCH_THREADS, DEFAULT_THREADS));
            task.setQueueCapacity(Integer.getInteger
                                  (PROP_SEARCH_CAPACITY, 1000));
            task.execute();            
        }
        finally {
            oos.close();
        }
    }

    protected InputStream mcsSearch (final CompoundQuery query)
        throws Exception {
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable () {
                public void run () {
                    try {
                        mcsSearch (pos, query);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Substructure search failed", ex);
                    }
                }
            });
        return pis;
    }

    /**
     * Unlike the substructure and similarity searches, the MCS task keeps the thread count and
     * queue size from its own constructor.
     */
    protected void mcsSearch (OutputStream os, CompoundQuery query)
        throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            MCSSearchTask task = new MCSSearchTask (oos, query);
            task.execute();
        }
        finally {
            oos.close();
        }
    }

    /**
     * Pipe wrapper that filters an incoming compound stream by substructure on a background
     * thread.
     */
    protected InputStream filterCompound
        (final String name, final Molecule query, final InputStream is)
        throws Exception {
        final PipedInputStream pis = new PipedInputStream ();
        final PipedOutputStream pos = new PipedOutputStream (pis);
        execute (new Runnable () {
                public void run () {
                    try {
                        filterCompound (pos, name, query, is);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "filter compount failed", ex);
                    }
                    finally {
                        try {
                            pos.close();
                        }
                        catch (IOException io) {
                        }
                    }
                }
            });
        return pis;
    }
    
    /**
     * Reads compounds from is until EOF and matches the query against each canonical structure,
     * writing the compound of the first matching structure with atoms numbered per hit: every atom
     * of hit i gets map i+1. Example: hits {1,2} and {4,5} give atoms 1 and 2 map 1, atoms 4 and 5
     * map 2. After 1000 hits the input is closed and reading stops.
     */
    protected void filterCompound
        (OutputStream os, String name, Molecule query, InputStream is)
        throws Exception {
        MolSearch ms = new MolSearch ();
        ms.setQuery(query);

        MolHandler mh = new MolHandler ();
        ObjectInputStream ois = new ObjectInputStream (is);
        ObjectOutputStream oos = new ObjectOutputStream (os);
        int cnt = 0;
        for (;;) {
            try {
                Compound cmpd = (Compound)ois.readObject();
                String[] strucs = cmpd.get("CompoundCanonical", new String[0]);
                for (String struc : strucs) {
                    mh.setMolecule(struc);
                    mh.aromatize();
                    ms.setTarget(mh.getMolecule());
                    int[][] hits = ms.findAll();
                    if (hits == null) {
                        continue;
                    }

                    Molecule m = mh.getMolecule();
                    for (int j = 0; j < m.getAtomCount(); ++j) {
                        m.getAtom(j).setAtomMap(0);
                    }
                    for (int i = 0; i < hits.length; ++i) {
                        int[] hit = hits[i];
                        for (int j = 0; j < hit.length; ++j) {
                            m.getAtom(hit[j]).setAtomMap(i+1);
                        }
                    }

                    cmpd.add("#SubQueryResult", m.toFormat("smiles:q-a"));
                    oos.writeObject(cmpd);
                    ++cnt;
                    break;
                }
                
                oos.flush();
                
                // we will blast up to 1000 response
                if (cnt >= 1000) {
                    logger.info("Search limit (1000) reached!");
                    ois.close();
                    break;
                }
            }
            catch (EOFException ex) {
                break;
            }
        }
        logger.info(cnt+" hit(s) streamed!");
    }
    
    /**
     * Looks up any of the given names in the Synonyms index through findEntities.
     */
    public InputStream findCompoundsBySynonym (String... synonyms)
        throws RegistryException {
        Set syns = new HashSet ();
        for (String s : synonyms)
            syns.add(s);
        return findEntities ("Synonyms", syns);
    }

    /**
     * Registers the compounds of each PubChem assay, skipping assays already linked to compounds;
     * each assay's external id must parse as an integer AID. The observer registers and links
     * compounds as PubChemUtil reports them, and the count is returned after the update time is
     * recorded.
     */
    public int registerPubChemCompounds (String[] xrefs, Assay... assays)
        throws RegistryException {
        try {
            PubChemUtil pug = new PubChemUtil (true);
            AssayCompoundObserver obs = new AssayCompoundObserver
                (CompoundRegistrationConfig.createPubChemCID(xrefs));
            pug.addObserver(obs);
            logger.info(Thread.currentThread().getName());
            
            AssayRegistry assreg =
                getRegistry(BDbAssayRegistry.class);
            for (Assay assay : assays) {
                int aid = Integer.parseInt(assay.getExtId());
                long count = getSourceLinkCount (Assay.class, assay.getId());
                if (count > 0) {
                    logger.info("Assay "+assay.getExtId()+" is already processed: "+count);
                    continue;
                }
                obs.setAssay(assay);
                pug.getAssayCompounds(aid);
            }
            obs.close();
            logger.info(obs.count()+" compounds processed in "
                        +String.format("%1$.2fs", obs.elapsed()));
            lastUpdate (true);
            return obs.count();
        }
        catch (Exception ex) {
            throw new RegistryException ("register pubchem compounds", ex);
        }
    }
    
    /**
     * Registers every compound PubChem lists for one deposition source and returns how many were
     * registered.
     */
    public int registerPubChemCompounds (String[] xrefs, String source)
        throws RegistryException {
        try {
            PubChemUtil pug = new PubChemUtil (true);
            CompoundObserver obs = new CompoundObserver
                (CompoundRegistrationConfig.createPubChemCID(xrefs));
            pug.addObserver(obs);
            pug.getSourceCompounds(source);
            obs.close();
            logger.info(obs.count()+" compounds processed in "
                        +String.format("%1$.2fs", obs.elapsed()));
            lastUpdate (true);
            return obs.count();
        }
        catch (Exception ex) {
            throw new RegistryException ("register pubchem compounds", ex);
        }
    }

    /**
     * Returns compounds aligned with cids. Each CID is first looked up through the cid: text field
     * and its first hit used, with a warning when several exist. CIDs not found are fetched from
     * PubChem, and the observer places each result at the index of the CID equal to the molecule's
     * name; slots PubChem does not fill stay null.
     */
    public Compound[] registerPubChemCompounds (String[] xrefs, long... cids)
        throws RegistryException {
        final Compound[] compounds = new Compound[cids.length];
        final Map<String, Integer> dontHave = new HashMap<String, Integer>();
        final CompoundRegistrationConfig config =
            CompoundRegistrationConfig.createPubChemCID(xrefs);

        // first, check if we already have compounds cached
        for (int i = 0; i < cids.length; ++i) {
            String extId = String.valueOf(cids[i]);
            Compound[] cmpds = search("cid:"+extId, new Compound[0]);
            if (cmpds.length > 0) {
                compounds[i] = cmpds[0];
                if (cmpds.length > 1) {
                    logger.log(Level.WARNING, "Compound "+cids[i]
                               +" maps to "+cmpds.length+" entities!");
                }
            }
            else {
                dontHave.put(extId, i);
            }
        }

        if (!dontHave.isEmpty()) {
            try {
                PubChemUtil pug = new PubChemUtil ();
                CompoundObserver obs = new CompoundObserver (config) {
                        protected Compound register (Molecule mol)
                            throws Exception {
                            Compound c = super.register(mol);
                            compounds[dontHave.get(mol.getName())] = c;
                            return c;
                        }
                    };
                pug.addObserver(obs);
                pug.getCompounds(dontHave.keySet().toArray(new Object[0]));
            }
            catch (Exception ex) {
                throw new RegistryException ("PubChem compound", ex);
            }
        }
        
        return compounds;
    }
    
    /**
     * Warns about molecules still waiting for fragmentation, closes the fingerprint index,
     * interrupts the fragment workers, and closes the base registry in finally.
     */
    public void close () throws RegistryException {
        try {
            if (fragmentQ != null && !fragmentQ.isEmpty()) {
                logger.log(Level.WARNING, "Fragment queue is not empty; "
                           +fragmentQ.size()+" compound(s) will not "
                           +"have fragments generated!");
            }

            try {
                fpIndex.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Close fpIndex", ex);
            }

            for (Future task : fragmentTasks)
                task.cancel(true);
        }
        finally {
            super.close();
        }
    }
}
