/*
 * Stores curation records in the inherited primary database, keeps a secondary index on each
 * record's curator, and adds Lucene fields for text search. initCustomIndexes builds the curator
 * binder and opens that index. The CuratorKeyCreator then derives a key from each stored record,
 * and getCurators reads those keys back as distinct curators. register assigns a missing id,
 * stores the curation and queues it for indexing, after which indexEntityFields adds curator,
 * entry-comment and session fields to its document. close releases the curator index before
 * handing off to the inherited close.
 */
package tripod.core.bdb;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryMultiKeyCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DefaultCuration;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

public class BDbCurationRegistry extends BDbEntityRegistry 
    implements CurationRegistry {
    private static final Logger logger = Logger.getLogger
        (BDbCurationRegistry.class.getName());

    public static final String FieldIndexCurator = "curator";
    public static final String FieldIndexAffl = "affl";
    public static final String FieldIndexEntry = "entry";
    public static final String FieldIndexEmail = "email";
    public static final String FieldIndexUrl = "url";
    public static final String FieldIndexSession = "session";

    // bump this up as data model changes
    private static final int VERSION = 1;
    private static final String RegistryName = "CurationRegistry";

    /**
     * Serializes curators into index keys; the key creator and getCurators share it, so keys are
     * encoded and decoded the same way.
     */
    private EntryBinding curatorBinder;
    /**
     * Secondary database over the primary, assigned only in initCustomIndexes; getCurators needs
     * it to be open.
     */
    private SecondaryDatabase curatorIndex;

    // custom secondary index creator keyed on the serialized curator
    protected class CuratorKeyCreator implements SecondaryMultiKeyCreator {
        public CuratorKeyCreator () {
        }
        /**
         * Gives each record at most one key: its serialized curator, or none when the curator is
         * null, so a curation without a curator never appears in this index.
         */
        public void createSecondaryKeys (SecondaryDatabase secondary, 
                                         DatabaseEntry key, DatabaseEntry data,
                                         Set<DatabaseEntry> results) 
            throws DatabaseException {
            Curation curation = entryToEntity (data, Curation.class);
            Curation.Curator curator = curation.getCurator();
            if (curator != null) {
                // A fresh entry is made because each key added to results must be its own object.
                data = new DatabaseEntry ();
                curatorBinder.objectToEntry(curator, data);
                results.add(data);
            }
        }
    } // CuratorKeyCreator

    protected BDbCurationRegistry () {
    }

    protected void initCustomIndexes () throws Exception {
        // Built before the index opens, because with populate allowed the key creator can run
        // during opening, and it needs this binder.
        curatorBinder = createBinder (Curation.Curator.class);
        final boolean readOnly = getLocalDataSourceConfig().isReadOnly();

        SecondaryConfig conf = new SecondaryConfig ();
        conf.setTransactional(true);
        // Allow-populate lets an empty index be filled from records already in the primary when it
        // is opened.
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        // Sorted duplicates let many curations share one curator key.
        conf.setSortedDuplicates(true);
        // Follows the data source's read-only setting, so a read-only store opens the index
        // without writing.
        conf.setReadOnly(readOnly);
        conf.setMultiKeyCreator(new CuratorKeyCreator ());

        curatorIndex = getEnv().openSecondaryDatabase
            (null, "#"+getName()+".Curator", getPrimaryDb(), conf);
        logger.info(getName()+": initialized Curator index");
    }

    public int getVersion () {
        return VERSION;
    }

    public String getName () {
        return RegistryName;
    }

    public Class<? extends Entity> getEntityClass () {
        return DefaultCuration.class;
    }

    public Entity register (RegistrationConfig config, Object input) 
        throws RegistryException {
        if (!(input instanceof Curation)) {
            throw new IllegalArgumentException
                ("Input must be of type Curation");
        }

        try {
            Curation curation = (Curation)input;
            // The indexer reads the curator and session, which a DefaultCuration makes on first
            // read; made here, the indexer changes nothing of the curation the reply is sending.
            curation.getCurator();
            curation.getSession();

            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            String entId = curation.getId();
            if (entId == null) {
                // getNextId is given the key entry; the new id is written back only into a
                // DefaultCuration, and other Curation types keep a null id.
                entId = getNextId (key);
                if (curation instanceof DefaultCuration) {
                    ((DefaultCuration)curation).setId(entId);
                }
            }

            // The curation is stored before it is queued, so the indexer sees a record that is
            // already saved.
            xput (curation, key, data);
            enqueueIndexing (curation);
            
            return curation;
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't register curation", ex);
            // Database failures are logged and rethrown wrapped; a non-Curation input has already
            // failed with IllegalArgumentException.
            throw new RegistryException (ex);
        }
    }

    /**
     * Returns each distinct curator once, in the index's key order; an empty index gives an empty
     * array.
     */
    public Curation.Curator[] getCurators () throws RegistryException {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        // Partial data with the default offset and length of zero reads no record bytes, since
        // only the keys are used.
        data.setPartial(true);

        List<Curation.Curator> curators = new ArrayList<Curation.Curator>();
        Cursor cursor = null;
        try {
            // Read-uncommitted takes no read locks, so the scan can also see writes that are not
            // yet committed.
            cursor = curatorIndex.openCursor
                (null, CursorConfig.READ_UNCOMMITTED);

            // getNextNoDup skips the rest of a key's duplicates, so three curations by the same
            // curator yield one curator.
            while (OperationStatus.SUCCESS 
                   == cursor.getNextNoDup(key, data, null)) {
                Curation.Curator curator = (Curation.Curator)curatorBinder
                    .entryToObject(key);
                curators.add(curator);
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Curator index db error", ex);
            throw new RegistryException (ex);
        }
        finally {
            // A failure to close the cursor is only logged, so it neither hides the result nor
            // replaces an earlier exception.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Can't close Curator index cursor", ex);
            }
        }
        
        return curators.toArray(new Curation.Curator[0]);
    }

    protected void indexEntityFields (Document doc, Entity e) {
        // The base fields come first; entities that are not curations get nothing more.
        super.indexEntityFields(doc, e);
        if (!(e instanceof Curation)) {
            return;
        }

        Curation curation = (Curation)e;
        Curation.Curator curator = curation.getCurator();
        if (curator != null) {
            // Name and affiliation are analyzed so they match by word; email and URL are indexed
            // whole as single terms, so they match only exactly.
            if (curator.getName() != null) {
                doc.add(new Field (FieldIndexCurator,
                                   curator.getName(),
                                   Field.Store.NO, 
                                   Field.Index.ANALYZED));
            }
            if (curator.getAffiliation() != null) {
                doc.add(new Field (FieldIndexAffl, curator.getAffiliation(),
                                   Field.Store.NO, 
                                   Field.Index.ANALYZED));
            }
            if (curator.getEmail() != null) {
                doc.add(new Field (FieldIndexEmail, curator.getEmail(),
                                   Field.Store.NO,
                                   Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            if (curator.getURL() != null) {
                doc.add(new Field (FieldIndexUrl, curator.getURL(),
                                   Field.Store.NO, 
                                   Field.Index.NOT_ANALYZED_NO_NORMS));
            }
        }
        // Each entry with comments adds another value under the same field, so a search on entry
        // matches the comments of any entry.
        for (Curation.Entry ce : curation.getEntries()) {
            if (ce.getComments() != null) {
                doc.add(new Field (FieldIndexEntry, ce.getComments(),
                                   Field.Store.NO,
                                   Field.Index.ANALYZED));
            }
        }

        Curation.Session session = curation.getSession();
        // The session id is indexed as one exact term, so lookups must give the whole id.
        if (session.getSessionId() != null) {
            doc.add(new Field (FieldIndexSession,
                               session.getSessionId(),
                               Field.Store.NO, 
                               Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }

    public void close () throws RegistryException {
        // The inherited close runs in finally, so the primary store still closes when closing the
        // index fails; that failure is only logged.
        try {
            if (curatorIndex != null) {
                curatorIndex.close();
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Close curator index", ex);
        }
        finally {
            super.close();
        }
    }
}
