/*
 * Stores activity records in Berkeley DB JE, one transactional database per assay named
 * "Activity." plus the assay id, and adds activity-specific fields to the inherited Lucene search
 * index. Registration reads activities from a serialized object stream or takes a single object,
 * assigns an id when one is missing, links the referenced compound to the assay through the
 * compound registry, and writes the record with xput. Retrieval counts, lists or streams an
 * assay's records through a read-uncommitted cursor, the stream being fed by a background task
 * through a pipe. Opened assay databases are cached in a map and closed by close.
 */
package tripod.core.bdb;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DatabaseNotFoundException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

import tripod.core.Activity;
import tripod.core.ActivityRegistrationConfig;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultActivity;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

public class BDbActivityRegistry extends BDbEntityRegistry 
    implements ActivityRegistry {
    private static final Logger logger = 
        Logger.getLogger(BDbActivityRegistry.class.getName());

    static public final String FieldIndexUnit = "unit";
    static public final String FieldIndexType = "type";
    static public final String FieldIndexActivity = "act";
    static public final String FieldIndexQualifier = "qual";

    static private final String[] IndexFields = {
        FieldIndexUnit,
        FieldIndexType,
        FieldIndexActivity,
        FieldIndexQualifier
    };
    static private final int VERSION = 1;
    static private final String RegistryName = "ActivityRegistry";

    /**
     * Deserializes the stored activity and uses its unit string as the secondary key; any failure
     * is logged and returning false tells JE to add no secondary key for that record.
     */
    class ActivityUnitIndexer implements SecondaryKeyCreator {
        public boolean createSecondaryKey (SecondaryDatabase secondary,
                                           DatabaseEntry key,
                                           DatabaseEntry data,
                                           DatabaseEntry result)
            throws DatabaseException {

            try {
                Activity act = entryToEntity (data, Activity.class);
                StringBinding.stringToEntry(act.getUnit(),  result);
                return true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "ActivityUnitIndexer", ex);
            }
            return false;
        }
    }

    /**
     * Works like the unit indexer but keys on the activity type.
     */
    class ActivityTypeIndexer implements SecondaryKeyCreator {
        public boolean createSecondaryKey (SecondaryDatabase secondary,
                                           DatabaseEntry key,
                                           DatabaseEntry data,
                                           DatabaseEntry result)
            throws DatabaseException {
            try {
                Activity act = entryToEntity (data, Activity.class);
                StringBinding.stringToEntry(act.getType(),  result);
                return true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "ActivityTypeIndexer", ex);
            }
            return false;
        }
    }

    /**
     * Open per-assay databases keyed by assay id; filled only by getAssayDb and each handle closed
     * by close.
     */
    private ConcurrentMap<String, Database> assays =
        new ConcurrentHashMap<String, Database>();

    protected BDbActivityRegistry () {
    }

    @Override
    public int getVersion () { return VERSION; }

    @Override
    public String getName () { return RegistryName; }

    @Override
    public Class<? extends Entity> getEntityClass () {
        return DefaultActivity.class;
    }

    @Override
    protected void postInit () throws Exception {
    }

    private BDbCompoundRegistry compoundRegistry;
    /**
     * Looks the compound registry up once and keeps it; if the lookup fails the error is logged,
     * null is returned and the next call tries again.
     */
    synchronized CompoundRegistry getCompoundRegistry () {
        if (compoundRegistry == null) {
            try {
                compoundRegistry = getRegistry (BDbCompoundRegistry.class);
            }
            catch (RegistryException ex) {
                logger.log(Level.SEVERE,
                           "Can't get CompoundRegistry!", ex);
            }
        }
        return compoundRegistry;
    }

    @Override
    protected Analyzer getSearchIndexAnalyzer () {
        // The cast requires the parent to build a PerFieldAnalyzerWrapper. Keyword analyzers keep
        // unit, type, qualifier and external id as single whole tokens, matching the untokenized
        // fields added in indexEntityFields.
        PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper)
            super.getSearchIndexAnalyzer ();

        anal.addAnalyzer("unit", new KeywordAnalyzer ());
        anal.addAnalyzer("type", new KeywordAnalyzer ());
        anal.addAnalyzer("qual", new KeywordAnalyzer ());
        anal.addAnalyzer("act", new KeywordAnalyzer ());        
        anal.addAnalyzer("actid", new KeywordAnalyzer ());
        
        return anal;        
    }    

    @Override
    protected void indexEntityFields (Document doc, Entity e) {
        super.indexEntityFields(doc, e);

        if (!(e instanceof Activity))
            return;

        Activity act = (Activity)e;
        String extId = act.getExtId();
        if (extId != null) {
            // Each string field is added only when non-null, unstored and untokenized, so a search
            // must give the exact value.
            doc.add(new Field
                    ("actid", extId, Field.Store.NO,
                     Field.Index.NOT_ANALYZED_NO_NORMS));
        }            
        String unit = act.getUnit();
        if (unit != null) {
            doc.add(new Field
                    ("unit", unit, Field.Store.NO,
                     Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        String type = act.getType();
        if (type != null) {
            doc.add(new Field
                    ("type", type, Field.Store.NO,
                     Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        String qual = act.getQualifier();
        if (qual != null) {
            doc.add(new Field
                    ("qual", qual, Field.Store.NO,
                     Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        Object value = act.getValue();
        // The value must be a Number; it is indexed as a double in the numeric field "act" so it
        // can be queried by range.
        if (value != null) {
            NumericField nf = new NumericField ("act");
            nf.setDoubleValue(((Number)value).doubleValue());
            doc.add(nf);
        }
    }

    /**
     * Rejects a null config or one of the wrong type with a RegistryException, otherwise returns
     * it cast.
     */
    protected ActivityRegistrationConfig checkConfig
        (RegistrationConfig registrationConfig) throws RegistryException {
        if (registrationConfig == null)
            throw new RegistryException ("Null assay configuration!");
        if (!(registrationConfig instanceof ActivityRegistrationConfig))
            throw new RegistryException
                ("Not an assay registration configuration specified!");
        return (ActivityRegistrationConfig)registrationConfig;
    }

    @Override
    public void register (RegistrationConfig registrationConfig,
                          InputStream stream) throws RegistryException {

        ActivityRegistrationConfig config = checkConfig (registrationConfig);
        Assay assay = config.getAssay();

        int count = 0;
        try {
            // Opening with create enabled makes the assay database on the first registration.
            Database db = getAssayDb (assay.getId());
            ObjectInputStream ois = new ObjectInputStream (stream);

            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            // The loop ends only by an exception: EOFException at the end of the stream is the
            // normal finish, and count then equals the number stored, e.g. three objects give
            // count 3 when the fourth read fails.
            for (;; ++count) {
                Activity act = (Activity)ois.readObject();
                // An activity without an id gets the next generated id, being copied into a
                // DefaultActivity first when needed so that setId is available.
                if (act.getId() == null) {
                    String id = getNextId (key);
                    if (!(act instanceof DefaultActivity))
                        act = new DefaultActivity (act);
                    ((DefaultActivity)act).setId(id);
                }
                // Linking comes before the write, so a linking error stops the loop and leaves
                // this activity unstored while earlier ones stay written.
                register (assay, act);
                xput (db, act, key, data);
            }
        }
        catch (EOFException ex) {
            logger.info(count+" activities registered for Assay "
                        +assay.getId());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't register activity data for assay "
                       +assay.getId(), ex);
            throw new RegistryException (ex);
        }
    }

    @Override
    public Entity register (RegistrationConfig config, 
                            Object input) throws RegistryException {


        ActivityRegistrationConfig aconfig = checkConfig (config);
        // A non-Activity input raises IllegalArgumentException before the try, so it is not
        // wrapped in a RegistryException.
        if (!(input instanceof Activity)) {
            throw new IllegalArgumentException
                ("Input must be of type Activity");
        }
        
        Activity act = null;
        Assay assay = aconfig.getAssay();
        try {
            DatabaseEntry key =  new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();

            act = (Activity)input;
            String entId = act.getId();
            if (entId == null) {
                entId = getNextId (key);
                
        	if (!(act instanceof DefaultActivity))
        	    act = new DefaultActivity (act);
        	((DefaultActivity)act).setId(entId);
            }
            
            register (assay, act);
            Database db = getAssayDb (assay.getId());
            xput (db, act, key, data);
            
            // When the input had no id, the returned object may be a new DefaultActivity copy
            // rather than the input.
            return act;
        }
        catch (Exception ex) {
            throw new RegistryException ("register activity", ex);
        }
    }

    /**
     * Links only activities with exactly one cross-reference; any other count is logged and
     * skipped while the caller still stores the activity. The cross-reference is used as a
     * compound id in getEntities, and when a compound is found an Assay link is added from that
     * compound's id to the assay id.
     */
    void register (Assay assay, Activity act) throws RegistryException {
        String[] xrefs = act.getXRefs();
        if (xrefs.length != 1) {
            logger.warning("Activity "+act.getId()+" associates with "
                           +xrefs.length+" compounds!");
            return ;
        }

        Compound[] compound = getCompoundRegistry().getEntities
            (new Compound[0], xrefs);
        if (compound.length == 0) {
            logger.warning("Activity "+act.getId()+" references an unknown "
                           +"Compound "+xrefs[0]);
        }
        else {
            getCompoundRegistry().addLink
                (null, Assay.class, compound[0].getId(), assay.getId());
        }
    }

    @Override
    public void registerPubChemActivities (ActivityRegistrationConfig config,
                                           Assay... assays)
        throws RegistryException {
        // Assays are handled in order; the first failure stops the rest and is logged and rethrown
        // as a RegistryException.
        try {
            for (Assay assay : assays)
                registerPubChemActivities (config, assay);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Register PubChem activities", ex);
            throw new RegistryException (ex);
        }
    }

    protected void registerPubChemActivities
        (ActivityRegistrationConfig config, Assay assay) throws Exception {

        // Counts compounds already linked to this assay through the Assay link type and logs it,
        // with a further log line when there are none.
        long count = getCompoundRegistry().getSourceLinkCount
            (Assay.class, assay.getId());
        logger.info("PubChem assay "+assay.getExtId()+": "
                    +count+" compound(s)");
        if (count == 0) {
            logger.info("Downloading compounds for assay "+assay.getExtId());
        }
    }

    @Override
    public InputStream getActivityStream (String assayId)
        throws RegistryException {

        // Creating the ObjectOutputStream writes its header into the pipe, so the reader's
        // ObjectInputStream can start before any record is sent; the caller must read the pipe on
        // a thread other than the writer task.
        PipedInputStream pis = new PipedInputStream ();
        try {
            ObjectOutputStream oos = new ObjectOutputStream
                (new PipedOutputStream (pis));
            // With create false an unknown assay gives null, and the stream is then closed at once
            // so the reader sees the header followed by end of stream.
            final Database db = getAssayDb (assayId, false);
            if (db != null) {
        	execute (new Runnable () {
        		@Override
        		public void run () {
        		    streamActivityData (db, oos);
        		}
        	    });
            }
            else {
        	oos.close();
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Get activity stream", ex);
            throw new RegistryException ("Get activity stream", ex);
        }
        
        return pis;
    }

    @Override
    public int getActivityCount (String assayId) throws RegistryException {
        // Returns -1 when the assay has no database, as distinct from 0 for an empty one; the long
        // count is cast to int.
        int count = -1;
        try {
            Database db = getAssayDb (assayId, false);
            if (db != null) {
                count = (int)db.count();
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Get activity count", ex);
            throw new RegistryException ("Get activity count", ex);
        }
        return count;
    }
    
    @Override
    public Activity[] getActivities (String assayId)
        throws RegistryException {

        List<Activity> act = new ArrayList<Activity>();
        Cursor cursor = null;
        try {
            // An unknown assay yields an empty array; the cursor reads uncommitted data, so
            // records from concurrent transactions may appear.
            Database db = getAssayDb (assayId, false);
            if (db != null) {
                cursor = db.openCursor
                    (null, CursorConfig.READ_UNCOMMITTED);
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                while (OperationStatus.SUCCESS ==
                       cursor.getNext(key, data, null)) {
                    Activity a = entryToEntity (data, Activity.class);
                    act.add(a);
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Get activity data", ex);
            throw new RegistryException ("Get activity data", ex);
        }
        finally {
            // Cursor close errors are only logged, so they do not replace the result or the
            // original exception.
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Get activity data", ex);
            }
        }

        return act.toArray(new Activity[0]);
    }

    /**
     * Runs on the executor thread and writes each record with writeUnshared; every 1000 records it
     * flushes and resets so the reader receives data and the stream's handle table stops growing,
     * e.g. 2500 records flush at 1000, at 2000 and once more after the loop.
     */
    void streamActivityData (Database db, ObjectOutputStream oos) {
        Cursor cursor = null;
        try {
            cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            for (int cnt = 0; OperationStatus.SUCCESS ==
                     cursor.getNext(key, data, null); ) {
                Activity a = entryToEntity (data, Activity.class);
                oos.writeUnshared(a);                        
                if (++cnt % 1000 == 0) {
                    oos.flush(); oos.reset();
                }
            }
            oos.flush();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "stream activity data", ex);
        }
        finally {
            // The output stream is closed here after the cursor, so the reader reaches end of
            // stream instead of waiting; errors are logged, not rethrown.
            try {
                if (cursor != null)
                    cursor.close();
                oos.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Streaming activity data", ex);
            }
        }
    }

    Database getAssayDb (String assayId) throws DatabaseException {
        return getAssayDb (assayId, true);
    }

    /**
     * Synchronized so concurrent first calls for one assay open its database only once; a null or
     * empty id raises IllegalArgumentException.
     */
    synchronized Database getAssayDb (String assayId, boolean create)
        throws DatabaseException {
        if (assayId == null || assayId.length() == 0)
            throw new IllegalArgumentException ("Invalid input Assay Id");

        Database db = assays.get(assayId);
        if (db == null) {
            DatabaseConfig dbconf = new DatabaseConfig ();
            dbconf.setTransactional(true);
            dbconf.setAllowCreate(create);
            dbconf.setKeyPrefixing(true);

            try {
                db = getEnv().openDatabase
                    (null, "Activity."+assayId, dbconf);
                // Only successful opens are cached; when create is false and the database is
                // missing, the exception is swallowed, null is returned and nothing is cached, so
                // a later call can find the database once it exists.
                assays.put(assayId, db);
            }
            catch (DatabaseNotFoundException ex) {
            }
        }
        
        return db;
    }

    @Override
    public void close () throws RegistryException {
        try {
            // Each database is closed in its own try so one failure is logged and the rest still
            // close, and super.close runs in finally.
            for (Database db : assays.values()) {
                try {
                    db.close();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.SEVERE,
                               "Closing assay database "
                               +db.getDatabaseName(), ex);
                }
            }
        }
        finally {
            super.close();
        }
    }
}
