/*
 * Registers chemical fragments in a Berkeley DB entity registry, keeping one record per
 * standardized structure hash. A stream or single input is turned into a molecule, and its hash is
 * looked up in the FragmentHashKey secondary index. A hit reuses the stored record; a miss creates
 * a new DefaultFragment with computed formula, mass, atom count, hash and skeleton. In both cases
 * cross-references are merged, the record is written and it is queued for search indexing.
 * Indexing splits each hash key into segments stored as keyword fields, and the FragmentTopology
 * index is scanned to count and list distinct skeletons.
 */
package tripod.core.bdb;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import gov.nih.ncgc.util.ChemUtil;
import gov.nih.ncgc.util.MolStandardizer;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

import tripod.core.DefaultFragment;
import tripod.core.Entity;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.LastUpdate;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.client.DataSourceLocator;

/**
 * Specializes the generic entity registry: it supplies the name, version and entity class, adds
 * two custom string indexes and extends the Lucene document and analyzer setup.
 */
public class BDbFragmentRegistry extends BDbEntityRegistry 
    implements FragmentRegistry {
    private static final Logger logger = Logger.getLogger
        (BDbFragmentRegistry.class.getName());

    /**
     * Reported by getVersion for the registry.
     */
    private static final int VERSION = 1;
    private static final String RegistryName = "FragmentRegistry";

    /**
     * Lucene field names; hash1 to hash4 are added in indexEntityFields and bound to
     * KeywordAnalyzer in getSearchIndexAnalyzer, while mwt and acount hold numeric values.
     */
    public static final String FieldIndexHash1 = "hash1";
    public static final String FieldIndexHash2 = "hash2";
    public static final String FieldIndexHash3 = "hash3";
    public static final String FieldIndexHash4 = "hash4";
    public static final String FieldIndexMolWt = "mwt";
    public static final String FieldIndexACount = "acount";
    public static final String FieldIndexFormula = "formula";
    
    /**
     * Maps a stored record to the first six characters of its FragmentHashKey; returning false
     * keeps records without a hash key out of the secondary index.
     */
    class HashKeySkeletonSecondaryKeyCreator 
        implements SecondaryKeyCreator {
        public boolean createSecondaryKey (SecondaryDatabase secondary,
                                           DatabaseEntry key, DatabaseEntry data, 
                                           DatabaseEntry result)
            throws DatabaseException {
            
            Entity ent = (Entity)getEntityBinder().entryToObject(data);
            String hashKey = (String)ent.get("FragmentHashKey");
            if (hashKey != null) {
                String hash = hashKey.substring(0, 6);
                StringBinding.stringToEntry(hash, result);
                return true;
            }
            return false;
        }
    }

    protected BDbFragmentRegistry () {}

    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () {
        return DefaultFragment.class;
    }
    
    /**
     * Both indexes key records by a string property: FragmentHashKey serves duplicate lookups
     * during registration and import, and FragmentTopology serves the skeleton counts and
     * listings.
     */
    protected void initCustomIndexes () throws Exception {
        initIndex ("FragmentHashKey", 
                   BDbEntityRegistry.EntityStringKeyCreator.class);
        initIndex ("FragmentTopology",
                   BDbEntityRegistry.EntityStringKeyCreator.class);
    }

    public void register (RegistrationConfig config, InputStream is) 
        throws RegistryException {
        if (config == null) {
            throw new IllegalArgumentException 
                ("Registration config can't be null");
        }
        
        int newcnt = 0;
        try {
            // Last-update snapshots taken before and after the batch; the difference of their
            // counts is the number of records this call added.
            LastUpdate oldUpdate = lastUpdate (false);
            int cnt = 0;
            MolImporter molimp = new MolImporter (is);
            long start = System.currentTimeMillis();
            // One Molecule object is reused for every record, and read returns false at end of
            // input.
            for (Molecule mol = new Molecule(); molimp.read(mol); ) {
                // A failure on one molecule is logged and skipped, so a bad record does not abort
                // the rest of the batch.
                try {
                    register (config, mol);
                    ++cnt;
                    
                    // Progress is logged every 5000 records; for example, 10000 records in 4
                    // seconds gives (int)(2500 + 0.5) = 2500 records per second.
                    if (cnt % 5000 == 0) {
                        double time = 
                            (System.currentTimeMillis()-start)/1000.;
                        logger.info(String.format
                                    ("%1$10d: %2$d record(s) per second", 
                                     cnt, (int)(cnt/time+0.5))); 
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Can't register fragment", ex);
                }
            }
            
            LastUpdate newUpdate = lastUpdate (true);
            newcnt = (int)(newUpdate.getCount()-oldUpdate.getCount());
        }
        catch (Exception ex) {
            // Failures outside the per-record loop, such as opening the reader or reading
            // last-update state, abort the batch as a RegistryException.
            logger.log(Level.SEVERE, "Fragment registration", ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * Dispatches on the input type: a Molecule is registered directly, a Fragment is merged by its
     * first hash key, and anything else is parsed from its toString text by MolHandler.
     */
    public Entity register (RegistrationConfig config, Object input) 
        throws RegistryException {
        if (config == null) {
            throw new IllegalArgumentException 
                ("Registration config can't be null");
        }
        
        Fragment frag = null;
        try {
            if (input instanceof Molecule) {
                frag = register (config, (Molecule)input);
            }
            else if (input instanceof Fragment) {
                frag = (Fragment)input;
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                // The Fragment path requires at least one hash key; an empty array fails on
                // hash[0] and surfaces as a RegistryException.
                String[] hash = frag.get("FragmentHashKey", new String[0]);
                StringBinding.stringToEntry(hash[0], key);
                
                // An existing record takes precedence, so only the input's cross-references are
                // carried over; otherwise a copy of the input gets a new id from getNextId.
                if (OperationStatus.SUCCESS
                    == xget (getIndex ("FragmentHashKey"), key, data)) {
                    frag = entryToEntity (data, Fragment.class);
                }
                else {
                    DefaultFragment df = new DefaultFragment (frag);
                    df.setId(getNextId (key));
                    frag = df;
                }

                // Cross-references are merged, the record is written and then queued for indexing,
                // in the same order as the Molecule path.
                frag.addXRef(config.getXRefs());
                xput (frag, key, data);
                enqueueIndexing (frag);
            }
            else {
                MolHandler mh = new MolHandler (input.toString());
                frag = register (config, mh.getMolecule());
            }
        }
        catch (Exception ex) {
            throw new RegistryException (ex);
        }

        return frag;
    }

    protected DefaultFragment register (RegistrationConfig config, 
                                        Molecule frag) 
        throws Exception {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        // The standardized hash is the duplicate key: two molecules yielding the same hash share
        // one record.
        String hash = MolStandardizer.hashKeyExt(frag, "");
        StringBinding.stringToEntry(hash, key);
        DefaultFragment fragment;

        if (OperationStatus.SUCCESS
            == xget (getIndex ("FragmentHashKey"), key, data)) {
            fragment = entryToEntity (data, DefaultFragment.class);
        }
        else {
            // Structural properties are computed only when the record is created; later
            // registrations of the same hash only add cross-references.
            String entId = getNextId (key);
            fragment = new DefaultFragment
                (MolStandardizer.canonicalSMILES(frag));
            fragment.setId(entId);
            fragment.setFormula(frag.getFormula());
            fragment.setMolWt(frag.getMass());
            fragment.setAtomCount(frag.getAtomCount());
            fragment.set("FragmentHashKey", new String[]{hash});
            fragment.set("FragmentTopology", 
                         new String[]{ChemUtil.generateSkeleton(frag)});
        }
        
        fragment.addXRef(config.getXRefs());
        xput (fragment, key, data);
        enqueueIndexing (fragment);
        
        return fragment;
    }

    /**
     * Resolves an imported entity against existing records by its first hash key. On a hit, the
     * key entry is rewritten with the stored record's id so the caller's key refers to that
     * record. New records get a fresh id and are queued for indexing here only when they carry a
     * hash key.
     */
    protected Entity importEntity (DataSourceLocator locator,
                                   XRef xref, Entity e, 
                                   DatabaseEntry key, DatabaseEntry data)
        throws Exception {
        Fragment frag = (Fragment)e;
        String[] hash = frag.get("FragmentHashKey", new String[0]);
        if (hash.length > 0) {
            StringBinding.stringToEntry(hash[0], key);
        
            if (OperationStatus.SUCCESS
                == xget (getIndex ("FragmentHashKey"), key, data)) {
                frag = entryToEntity (data, Fragment.class);
                StringBinding.stringToEntry(frag.getId(), key);
            }
            else {
                DefaultFragment df = new DefaultFragment (frag);
                df.setId(getNextId (key));
                enqueueIndexing (df);
                frag = df;
            }
        }
        else {
            DefaultFragment df = new DefaultFragment (frag);
            df.setId(getNextId (key));
            frag = df;
        }
        
        return frag;
    }

    /**
     * Full-text terms for each hash key are the three six-character segments, the remainder and
     * the whole key; for example, "AAAAAABBBBBBCCCCCCDD" yields AAAAAA, BBBBBB, CCCCCC, DD and the
     * full key. The set removes repeats, and keys must have at least 18 characters for the
     * substring calls.
     */
    @Override
    protected Collection<String> getIndexingText(Entity e) {
        Set<String> terms = new HashSet<String>();
        for (String t: e.get("FragmentHashKey", new String[0])) {
            terms.add(t.substring(0, 6));
            terms.add(t.substring(6, 12));
            terms.add(t.substring(12, 18));
            terms.add(t.substring(18));
            terms.add(t);
        }

        if (e instanceof Fragment)
            terms.add(((Fragment)e).getFormula());
        terms.addAll(super.getIndexingText(e));

        return terms;
    }
    
    /**
     * Relies on the base analyzer being a PerFieldAnalyzerWrapper; KeywordAnalyzer keeps each hash
     * segment as one untokenized term, matching the NOT_ANALYZED fields written in
     * indexEntityFields.
     */
    protected Analyzer getSearchIndexAnalyzer () {
        PerFieldAnalyzerWrapper anal = 
            (PerFieldAnalyzerWrapper)super.getSearchIndexAnalyzer();
        anal.addAnalyzer(FieldIndexHash1, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash2, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash3, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexHash4, new KeywordAnalyzer ());
        return anal;
    }
    
    protected void indexEntityFields (Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        if (!(e instanceof Fragment))
            return;
        
        Fragment frag = (Fragment)e;
        Double mwt = frag.getMolWt();
        // Mass and atom count are indexed as numeric fields only when present, so null values add
        // no field.
        if (mwt != null) {
            NumericField nf = new NumericField (FieldIndexMolWt);
            nf.setDoubleValue(mwt);
            doc.add(nf);
        }
        Integer ac = frag.getAtomCount();
        if (ac != null) {
            NumericField nf = new NumericField (FieldIndexACount);
            nf.setIntValue(ac);
            doc.add(nf);
        }
        
        for (String s : frag.get("FragmentHashKey", new String[0])) {
            String h1 = s.substring(0, 6);
            String h2 = s.substring(6, 12);
            String h3 = s.substring(12, 18);
            
            doc.add(new Field
                    (FieldIndexHash1, h1,
                     Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field
                    (FieldIndexHash2, h2,
                     Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field
                    (FieldIndexHash3, h3,
                     Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            
            // The fourth segment is added only when the key is longer than 18 characters, whereas
            // getIndexingText adds the remainder even when it is empty.
            String h4 = s.substring(18);
            if (h4.length() > 0)
                doc.add(new Field
                        (FieldIndexHash4, h4,
                         Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }

    /**
     * Counts distinct keys by stepping with getNextNoDup. Partial data with a zero-length default
     * skips reading record bodies, and read-uncommitted mode means the count can include
     * uncommitted writes. The cursor is closed in every case.
     */
    protected int countNoDup (SecondaryDatabase index)
        throws DatabaseException {
        SecondaryCursor cursor = null;
        try {
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            data.setPartial(true);

            int total = 0;
            while (OperationStatus.SUCCESS == cursor.getNextNoDup
                   (key, data, LockMode.READ_UNCOMMITTED)) {
                ++total;
            }
                
            return total;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Number of distinct topology strings across all fragments.
     */
    public int getSkeletonCount () throws RegistryException {
        try {
            return countNoDup (getIndex ("FragmentTopology"));
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't count unique skeletons", ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * Builds a key-to-record-count map from cursor.count(). For example, with keys a through f,
     * offset 2 and limit 3 keep c, d and e. The result is a HashMap, so its iteration order is not
     * index order.
     */
    protected Map<String, Integer> getHashKeys 
        (SecondaryDatabase index, int offset, int limit)
        throws DatabaseException {
        Map<String, Integer> hist = new HashMap<String, Integer>();
        SecondaryCursor cursor = null;
        try {
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            data.setPartial(true);

            int total = 0;
            while (OperationStatus.SUCCESS == cursor.getNextNoDup
                   (key, data, LockMode.READ_UNCOMMITTED)) {
                // Each key maps to the number of records sharing it. The first offset keys, in
                // index key order, are skipped; limit <= 0 means no limit, otherwise the scan
                // stops after limit kept keys.
                if (total++ >= offset) {
                    String hash = StringBinding.entryToString(key);
                    hist.put(hash, cursor.count());
                    
                    if (limit > 0 && hist.size() >= limit)
                        break;
                }
            }
            return hist;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Pages through distinct skeletons with their fragment counts; database errors are logged and
     * rethrown as RegistryException.
     */
    public Map<String, Integer> getSkeletons (int offset, int limit)
        throws RegistryException {
        try {
            return getHashKeys (getIndex ("FragmentTopology"), offset, limit);
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't get skeletons", ex);
            throw new RegistryException (ex);
        }
    }
}
