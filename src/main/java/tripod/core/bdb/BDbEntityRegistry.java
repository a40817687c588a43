/*
 * Stores entities in a Berkeley DB JE primary database keyed by string id, with secondary indexes
 * over entity fields, per-linker link databases, and a Lucene full-text index kept alongside.
 * Writes go through xput/xdel, which retry on lock conflicts. Changed entities are then queued for
 * background daemons that update Lucene under indexLocker, and a periodic committer makes those
 * changes visible to searches. Queries hand back piped object streams that a pool thread fills,
 * and each entity streamed under an open session transaction is recorded in that transaction's
 * temporary database. init must run before any other call and close releases everything; filters
 * from the XRef registry reach applyFilters through filterQueue and FilterDaemon.
 */
package tripod.core.bdb;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.ClassCatalog;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.SerialInput;
import com.sleepycat.bind.serial.SerialOutput;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.bind.tuple.LongBinding;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.CacheMode;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentMutableConfig;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;
import com.sleepycat.je.SecondaryMultiKeyCreator;
import com.sleepycat.je.Sequence;
import com.sleepycat.je.SequenceConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;
import com.sleepycat.util.FastInputStream;
import com.sleepycat.util.FastOutputStream;
import com.sleepycat.util.RuntimeExceptionWrapper;

import gov.nih.ncgc.util.Base26T;
import gov.nih.ncgc.util.QuickLZ;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.bushe.swing.event.EventTopicSubscriber;
import org.bushe.swing.event.ThreadSafeEventService;

import tripod.core.DataSource;
import tripod.core.DataSourceInfo;
import tripod.core.DefaultEntity;
import tripod.core.DefaultLinkEntity;
import tripod.core.Entity;
import tripod.core.EntityIdGenerator;
import tripod.core.EntityRegistry;
import tripod.core.EntityStreamPager;
import tripod.core.LastUpdate;
import tripod.core.LinkEntity;
import tripod.core.Query;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryConstants;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.client.DataSourceLocator;
import tripod.core.server.LocalDataSourceConfig;
import tripod.core.server.Session;
import tripod.util.MultiThreadedTask;

/**
 * EntityRegistry implementation using Berkeley Database (BDB)
 */
public abstract class BDbEntityRegistry implements EntityRegistry, RegistryConstants {
    private static final Logger logger = Logger
            .getLogger(BDbEntityRegistry.class.getName());
    /**
     * Reported by getVersion.
     */
    private static final int VERSION = 0;
    /**
     * Number of attempts xput and xdel make when a put or delete hits a lock conflict before
     * giving up.
     */
    private static final int MAX_DEADLOCK_RETRIES = 5; //max number of deadlock retry
    /**
     * Returned by getName unless a subclass overrides it; that name prefixes the store directory,
     * every database name, the Lucene index directory and daemon thread names.
     */
    private static final String RegistryName = "GenericRegistry";

    //database names
    private static final String EntitySequence = "EntitySequence";
    private static final String LinkSequence = "LinkSequence";

    //lucene field index
    protected static final String FieldIndexId = "id";
    /**
     * Lucene field names. "id" holds the entity id, or linkId#interface for link entities, and is
     * stored so searchField can read it back. "text" is the analyzed free-text field that
     * searchText queries; the link fields tag link documents.
     */
    protected static final String FieldIndexXId = "xid";
    protected static final String FieldIndexText = "text";
    protected static final String FieldIndexSyn = "syn";
    protected static final String FieldIndexName = "name";
    protected static final String FieldIndexRef = "xref";
    protected static final String FieldIndexNewRef = "newref";
    protected static final String FieldIndexCreate = "create";
    protected static final String FieldIndexUpdate = "update";
    protected static final String FieldIndexCrc = "crc";
    protected static final String FieldIndexLinkSrc = "src";
    protected static final String FieldIndexLinkDst = "dst";
    protected static final String FieldIndexLinkCls = "cls";

    /**
     * Returned by getSearchIndexFields; only the free-text field is listed.
     */
    private static final String[] IndexFields = { FieldIndexText };
    /**
     * Zero-length value stored in session transaction databases, where only the key matters.
     */
    private static final DatabaseEntry EmptyEntry = new DatabaseEntry
        (new byte[0]);

    // BDB data binder for the entities
    protected static class EntityBinding extends SerialBinding<Entity> {
        /**
         * Kept so the compressing subclasses can build SerialInput/SerialOutput over the same
         * class catalog the base SerialBinding uses.
         */
        private ClassCatalog catalog;
        
        public EntityBinding (ClassCatalog catalog) {
            super (catalog, Entity.class);
            this.catalog = catalog;
        }

        public ClassCatalog getClassCatalog () {
            return catalog;
        }
    }

    //compressed entity binding using QuickLZ
    protected static class QuickLZEntityBinding extends EntityBinding {
        public QuickLZEntityBinding (ClassCatalog catalog) {
            super (catalog);
        }

        /**
         * Decompresses the stored bytes with QuickLZ, then reads the object in the catalog-based
         * serial format; IO and missing-class errors are rethrown unchecked.
         */
        @Override
        public Entity entryToObject(DatabaseEntry e) {
            FastInputStream fis = new FastInputStream (QuickLZ.decompress(e.getData()));
            try {
                SerialInput si = new SerialInput (fis, getClassCatalog ());
                return (Entity)si.readObject();
            }
            catch (IOException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded(ex);
            }
            catch (ClassNotFoundException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded (ex);
            }
        }

        /**
         * Serializes into an in-memory buffer first, then stores the QuickLZ-compressed bytes as
         * the entry data, so the stored format is compressed serial output.
         */
        @Override
            public void objectToEntry (Entity entity, DatabaseEntry e) {
            FastOutputStream fos = new FastOutputStream ();
            try {
                SerialOutput so = new SerialOutput (fos, getClassCatalog ());
                so.writeObject(entity);
            }
            catch (IOException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded (ex);
            }
            e.setData(QuickLZ.compress(fos.getBufferBytes()));
        }
    }

    //compressed entity binding using Deflate
    protected static class CompressEntityBinding extends EntityBinding {
        public CompressEntityBinding (ClassCatalog catalog) {
            super (catalog);
        }

        @Override
        public Entity entryToObject (DatabaseEntry e) {
            FastInputStream fis = new FastInputStream (e.getData());
            // The true flag selects raw deflate data with no zlib header; this must match the
            // Deflater created with nowrap true in objectToEntry or inflation fails.
            Inflater inflater = new Inflater (true);
            try {
                SerialInput si = new SerialInput
                    (new InflaterInputStream (fis, inflater),
                     getClassCatalog ());
                return (Entity)si.readObject();
            }
            catch (IOException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded (ex);
            }
            catch (ClassNotFoundException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded (ex);
            }
            finally {
                // Releases the native inflater memory even when deserialization throws.
                inflater.end();
            }
        }

        @Override
        public void objectToEntry (Entity entity, DatabaseEntry e) {
            FastOutputStream fos = new FastOutputStream ();
            // Best compression plus nowrap; the nowrap flag must stay in step with the Inflater in
            // entryToObject.
            Deflater deflater = new Deflater (Deflater.BEST_COMPRESSION, true);
            try {
                DeflaterOutputStream dos = new DeflaterOutputStream
                    (fos, deflater);
                SerialOutput so = new SerialOutput (dos, getClassCatalog ());
                so.writeObject(entity);
                // finish writes the remaining compressed bytes and the end of the deflate stream;
                // without it the stored data would be truncated and unreadable.
                dos.finish();
            }
            catch (IOException ex) {
                throw RuntimeExceptionWrapper.wrapIfNeeded (ex);
            }
            finally {
                deflater.end();
            }
            // Only the first size() bytes are copied, because the backing buffer can be larger
            // than what was written.
            e.setData(fos.getBufferBytes(), 0, fos.size());
        }
    }

    //BDB multi key indexer (one-to-many)
    public static abstract class EntityMultiKeyCreator
        implements SecondaryMultiKeyCreator {
        /**
         * binder decodes the primary record into an Entity; field names the entity field whose
         * values become secondary keys. initIndex sets both right after constructing the creator.
         */
        protected EntryBinding binder;
        protected String field;

        /**
         * initIndex builds creators by reflection, so each subclass used there needs a no-argument
         * constructor.
         */
        public EntityMultiKeyCreator () {
        }

        public EntityMultiKeyCreator (EntryBinding binder) {
            setBinder (binder);
        }

        public void setBinder (EntryBinding binder) {
            this.binder = binder;
        }

        public EntryBinding getBinder () {
            return binder;
        }

        public void setField (String field) {
            this.field = field;
        }
        public String getField () {
            return field;
        }
        
        /**
         * Called by JE for each primary write; adding nothing to results leaves the record out of
         * this index.
         */
        public abstract void createSecondaryKeys
            (SecondaryDatabase secondary, DatabaseEntry key,
             DatabaseEntry data, Set<DatabaseEntry> results)
            throws DatabaseException;
        /**
         * Converts a secondary key back to a value; getEntityCount uses it to label counts.
         */
        public abstract Object keyEntryToObject (DatabaseEntry key);
        /**
         * Converts a lookup value to key bytes; getEntities(field, groupBy, values) and
         * findEntities use it before getSearchKey.
         */
        public abstract void objectToKeyEntry (Object obj, DatabaseEntry key);
    }

    //return entity field value (one-to-many)
    protected static class EntityStringKeyCreator extends EntityMultiKeyCreator {
        /**
         * Emits one key per string in the entity's field. For example, field values {"a","b"} give
         * two index entries pointing at the same primary record, and an entity lacking the field
         * gives none.
         */
        @Override
        public void createSecondaryKeys (SecondaryDatabase secondary,
                                         DatabaseEntry key,
                                         DatabaseEntry data,
                                         Set<DatabaseEntry> results)
            throws DatabaseException {
            Entity ent = (Entity)binder.entryToObject(data);
            String[] values = ent.get(field, new String[0]);
            for (String v : values) {
                // A fresh entry per value is needed because results is a set of entries; reusing
                // one object would overwrite earlier keys.
                data = new DatabaseEntry ();
                StringBinding.stringToEntry(v, data);
                results.add(data);
            }
        }

        @Override
        public Object keyEntryToObject(DatabaseEntry key) {
            return StringBinding.entryToString(key);
        }

        @Override
        public void objectToKeyEntry (Object obj, DatabaseEntry key) {
            // Any object is keyed by its toString form, so lookups by a number match a stored
            // string with the same text.
            StringBinding.stringToEntry(obj.toString(), key);
        }
    }

    /**
     * Indexes a field holding int[][]; each int[] becomes one key packed big-endian by
     * fingerprintToEntry, 4 bytes per int.
     */
    protected static class EntityFingerprintKeyCreator
        extends EntityMultiKeyCreator {
        public EntityFingerprintKeyCreator () {
        }
        
        @Override
            public void createSecondaryKeys (SecondaryDatabase secondary,
                                         DatabaseEntry key,
                                         DatabaseEntry data,
                                         Set<DatabaseEntry> results)
            throws DatabaseException {
            Entity ent = (Entity)binder.entryToObject(data);
            int[][] values = ent.get(field, new int[0][]);
            for (int[] fp : values) {
                results.add(fingerprintToEntry (fp, null));
            }
        }

        @Override
            public Object keyEntryToObject(DatabaseEntry key) {
            return entryToFingerprint (null, key);
        }

        @Override
            public void objectToKeyEntry (Object obj, DatabaseEntry key) {
            fingerprintToEntry ((int[])obj, key);
        }
    }

    //BDB link entity multi key extractor (one-to-one)
    protected static class LinkEntityKeyCreator
        implements SecondaryMultiKeyCreator, SecondaryKeyCreator {
        static final ThreadLocal<Object[]> Context = new ThreadLocal<Object[]>() {
                @Override
                protected Object[] initialValue () {
                    return new Object[2];
                }
            };

        /**
         * true keys a link by its source id, false by its target id.
         */
        protected boolean source = true;

        //index source by default
        public LinkEntityKeyCreator () {
            this (true);
        }
        
        public LinkEntityKeyCreator (boolean source) {
            setIndexSource (source);
        }

        public void setIndexSource (boolean source) {
            this.source = source;
        }

        public boolean isIndexSource () {
            return this.source;
        }

        /**
         * Splits the link id on '-' and emits every token as a key. For example, "A-B" yields keys
         * A and B, so the record is reachable from either end.
         */
        public void createSecondaryKeys
            (SecondaryDatabase secondary, DatabaseEntry key,
             DatabaseEntry data, Set<DatabaseEntry> results)
            throws DatabaseException {
            String linkId = StringBinding.entryToString(key);
            String[] toks = linkId.split("-");
            for (String s: toks) {
                data = new DatabaseEntry ();
                StringBinding.stringToEntry(s, data);
                results.add(data);
            }
        }

        /**
         * Single-key variant that initLinkIndex installs. For link id "A-B", source mode yields A
         * and target mode yields B; a target-mode id without '-' has no second token and throws.
         */
        public boolean createSecondaryKey
            (SecondaryDatabase secondary, DatabaseEntry key,
             DatabaseEntry data, DatabaseEntry result)
            throws DatabaseException {
            String linkId = StringBinding.entryToString(key);
            String[] toks = linkId.split("-");
            // Tokens beyond the second are ignored: "A-B-C" yields A or B.
            StringBinding.stringToEntry
                (source ? toks[0] : toks[1], result);
            return true;
        }
    }

    //BDB LastUpdate multi key extractor (one-to-one)
    protected static class LastUpdateEntityKeyCreator
        extends EntityMultiKeyCreator {
        /**
         * One key per entity: its last-update time as a long. Lookups and the since-queries treat
         * the key as a timestamp.
         */
        protected LastUpdateEntityKeyCreator () {
        }

        protected LastUpdateEntityKeyCreator (EntryBinding binder) {
            super (binder);
        }

        @Override
            public void createSecondaryKeys (SecondaryDatabase secondary,
                                         DatabaseEntry key,
                                         DatabaseEntry data,
                                         Set<DatabaseEntry> results)
            throws DatabaseException {
            Entity ent = (Entity)binder.entryToObject(data);
            long lastUpdate = ent.getLastUpdate();
            data = new DatabaseEntry ();
            LongBinding.longToEntry(lastUpdate, data);
            results.add(data);
        }

        @Override
            public Object keyEntryToObject(DatabaseEntry key) {
            return LongBinding.entryToLong(key);
        }

        @Override
            public void objectToKeyEntry (Object obj, DatabaseEntry key) {
            LongBinding.longToEntry((Long)obj, key);
        }
    }

    /**
     * Packs ints big-endian, 4 bytes each. For example, 0x01020304 becomes bytes 01 02 03 04, and
     * a negative 0xFF000000 still gives FF 00 00 00 because the cast keeps only the low 8 bits.
     */
    static DatabaseEntry fingerprintToEntry (int[] ary, DatabaseEntry e) {
        byte[] buf = new byte[ary.length*4];
        for (int i = 0, j = 0; i < ary.length; ++i) {
            int x = ary[i];
            buf[j++] = (byte)((x & 0xff000000) >> 24);
            buf[j++] = (byte)((x & 0xff0000) >> 16);
            buf[j++] = (byte)((x & 0xff00) >> 8);
            buf[j++] = (byte)(x & 0xff);
        }
        
        // Reuses the caller's entry when given, otherwise allocates one.
        if (e == null)
            e = new DatabaseEntry (buf);
        else
            e.setData(buf);
        return e;
    }

    /**
     * Inverse of fingerprintToEntry. The masks stop sign extension, so bytes 80 00 00 01 decode to
     * 0x80000001 rather than a smeared negative value.
     */
    static int[] entryToFingerprint (int[] fp, DatabaseEntry e) {
        byte[] data = e.getData();
        // Data must be a whole number of 4-byte ints.
        if ((data.length % 4) != 0)
            throw new IllegalArgumentException
                ("Not a proper fingerprint database entry!");

        // A null fp is allocated to fit; a supplied fp must hold exactly data.length/4 ints.
        if (fp == null)
            fp = new int[data.length/4];
        else if (fp.length != (data.length/4))
            throw new IllegalArgumentException
                ("Invalid input fingerprint size!");

        for (int i = 0; i < data.length; i+=4) {
            fp[i/4] = ((data[i] & 0xff) << 24) | ((data[i+1] & 0xff) << 16)
                | ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
        }
        
        return fp;
    }

    static class CachedSerialBinding extends SerialBinding {
        private transient Object cachedObj = null;
        private transient DatabaseEntry cachedEntry = null;
        
        public CachedSerialBinding (StoredClassCatalog catalog, Class<?> clazz) {
            super (catalog, clazz);
        }
    }

    //class responsible for indexing entities using Lucene
    private static final AtomicInteger entityIndexerDaemonInstances
        = new AtomicInteger ();
    /**
     * Runs once on the scheduler and loops over the indexing queue, adding each entity to Lucene
     * without committing; IndexCommitterDaemon commits later. Its thread-name counter is shared
     * with the deleter daemon.
     */
    class EntityIndexerDaemon implements Runnable {
        BlockingQueue<Entity> queue;
        
        public EntityIndexerDaemon (BlockingQueue<Entity> queue) {
            this.queue = queue;
        }
        /**
         * Stops only when interrupted, which close triggers by cancelling the future. Before
         * exiting it drains whatever is still queued so that work is indexed.
         */
        public void run () {
            Thread.currentThread().setName
                (getName()+"-EntityIndexer-"
                 +entityIndexerDaemonInstances.addAndGet(1));
            
            try {
                dequeue ();
            }
            catch (InterruptedException ex) {
                logger.info("Interruping "+Thread.currentThread().getName());
                // now dequeue all
                if (!queue.isEmpty()) {
                    logger.log(Level.WARNING, "There are "+queue.size()+" left in indexing queue!");
                    emptyQueue ();
                }
            }
        }

        void dequeue () throws InterruptedException {
            Entity e;
            // take blocks until an element arrives and never yields null, so this loop ends only
            // by InterruptedException.
            while ((e = queue.take()) != null) {
                index (e);
            }
        }

        void emptyQueue () {
            Entity e;
            // poll returns null once the queue is empty, which ends the drain.
            while ((e = queue.poll()) != null) {
                index (e);
            }
        }
        
        /**
         * Holding indexLocker keeps this writer update from interleaving with deletes, commits and
         * searches. A failing entity is logged and dropped, so the daemon keeps running.
         */
        void index (Entity e) {
            indexLocker.lock();
            
            try {
                // index without committing; the committer daemon commits
                createEntityIndex (e, false);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, getName()
                           +": Can't index entity "+e, ex);
            }
            finally {
                indexLocker.unlock();
            }
        }        
    }

    //class responsible for deleting indexed entities using Lucene
    class EntityIndexDeleterDaemon implements Runnable {
        /**
         * Same structure as the indexer daemon, but removes entities' Lucene documents.
         */
        BlockingQueue<Entity> queue;
        
        public EntityIndexDeleterDaemon (BlockingQueue<Entity> queue) {
            this.queue = queue;
        }
        /**
         * Blocks on the deletion queue until interrupted, then drains the remainder.
         */
        public void run () {
            Thread.currentThread().setName
                (getName()+"-EntityIndexDeleter-"
                 +entityIndexerDaemonInstances.addAndGet(1));
            
            try {
                Entity e;
                while ((e = queue.take()) != null) {
                    deleteIndex (e);
                }
            }
            catch (InterruptedException ex) {
                logger.info("Interruping "+Thread.currentThread().getName());

                // now dequeue all
                if (!queue.isEmpty()) {
                    logger.log(Level.WARNING, "There are "+queue.size()+" left in indexing queue!");
                    emptyQueue ();
                }
            }
        }

        void emptyQueue () {
            Entity e;
            while ((e = queue.poll()) != null) {
                deleteIndex (e);
            }
        }
        
        /**
         * Runs under indexLocker like the indexer.
         */
        void deleteIndex (Entity e) {
            indexLocker.lock();
            
            try {
                deleteEntityIndex (e);
                // Deletes add no RAM documents, so without this flag the committer's quick check
                // would skip committing them.
                indexDeleted = true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, getName()
                           +": Can't delete entity index "+e, ex);
            }
            finally {
                indexLocker.unlock();
            }
        }
    }

    //class responsible for committing change to Lucene index
    class IndexCommitterDaemon implements Runnable {
        /**
         * Counts committer runs that got past the checks; every 100th one logs and the counter
         * resets.
         */
        int counter = 0;
        public void run () {
            // Cheap exit without taking the lock when there are no buffered documents and no
            // buffered deletes.
            if (indexWriter.numRamDocs() == 0 && !indexDeleted)
                return; //no modification
            
            // Does not wait: if an indexer, deleter or search holds the lock, this round is
            // skipped and the next scheduled run, 5 seconds later, tries again.
            if (!indexLocker.tryLock()) {
                return;
            }
            // Cleared only once the lock is held; later deletes set it again under the same lock.
            indexDeleted = false;
            
            Thread.currentThread().setName
                (getName()+"-IndexCommitter-"+indexWriter.numRamDocs());
            
            // Logs on the 100th run.
            if (++counter == 100) {
                logger.info
                    (getName()+": Committing index... "+indexWriter.numRamDocs());
                counter = 0;
            }
            try {
                // Purges deleted documents, makes the changes durable, then merges segments.
                if (indexWriter.hasDeletions())
                    indexWriter.expungeDeletes();
                indexWriter.commit();
                indexWriter.optimize();

                // reopen hands back the same instance when nothing changed. When it returns a new
                // reader, the old reader and searcher are closed and the searcher is rebuilt, so
                // later searches see committed documents.
                IndexReader reader = _indexReader.reopen();
                if (reader != _indexReader) {
                    //reader reopened
                    _indexReader.close();
                    indexSearcher.close();
                    indexSearcher = new IndexSearcher (reader);
                }
                _indexReader = reader;
            }
            catch (IOException e) {
                logger.log(Level.SEVERE, "Lucene index commit failure", e);
                try {
                    indexWriter.rollback(); // something is wrong; undo changes
                    // rollback closes the writer; open a new one for later indexing
                    indexWriter = new IndexWriter
                        (indexDirectory, indexAnalyzer,
                         IndexWriter.MaxFieldLength.LIMITED);
                }
                catch (IOException ex) {
                    logger.log(Level.SEVERE,
                               "Lucence index transaction rollback failure", ex);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Lucene index transaction failure", e);
            }
            finally {
                indexLocker.unlock();
            }
        }
    }

    /**
     * Base for multi-threaded jobs over every stored entity: produce feeds the queue supplied by
     * MultiThreadedTask from getEntityStream, and the work runs on this registry's thread pool.
     */
    protected abstract class EntityTask<T extends Entity>
        extends MultiThreadedTask<T> {

        protected EntityTask (int capacity, int nthreads) {
            super (getThreadPool(), capacity, nthreads);
        }

        /**
         * Reads entities one by one until the stream ends.
         */
        @Override
        protected void produce (BlockingQueue<T> queue) throws Exception {
            try {
                ObjectInputStream ois = new ObjectInputStream
                    (getEntityStream ());
                for (;;) {
                    T e = (T)ois.readObject();
                    queue.put(e);
                }
            }
            catch (IOException ex) {
                ; // end of stream or stream error
            }
        }
    }

    /**
     * Wraps an object behind a dynamic proxy that forwards every call to it by reflection.
     */
    static class ProxyHandler implements InvocationHandler {
        private Object obj;
        
        ProxyHandler (Object obj) {
            this.obj = obj;
        }

        /**
         * Forwards to the wrapped object with the same method and arguments.
         */
        public Object invoke (Object proxy, Method method, Object[] args)
            throws Throwable {
            return method.invoke(obj, args);
        }

        /**
         * The proxy implements only XRef.Evaluator, so callers see that interface and nothing else
         * of the wrapped object.
         */
        public static XRef.Evaluator newInstance (XRef.Evaluator e) {
            return (XRef.Evaluator)Proxy
                .newProxyInstance(XRef.Evaluator.class.getClassLoader(),
                                  new Class[]{XRef.Evaluator.class},
                                  new ProxyHandler (e));
        }
    }

    //apply filters to the registry in a background thread
    class FilterDaemon implements Runnable {
        /**
         * Filled by the XRef event callback registered in init.
         */
        BlockingQueue<XRef> queue;

        public FilterDaemon (BlockingQueue<XRef> queue) {
            this.queue = queue;
        }
        
        /**
         * Polls until interrupted. Each batch drains everything pending, collapses duplicate XRefs
         * through a HashSet by XRef equality and applies them in one scan of the primary database.
         */
        public void run () {
            Thread.currentThread().setName(getName()+"-FilterDaemon");

            List<XRef> work = new ArrayList<XRef>();
            while (!Thread.interrupted()) {
                // drainTo moves all available elements at once without blocking.
                int size = queue.drainTo(work);
                if (size > 0) {
                    Collections.reverse(work);
                    long start = System.currentTimeMillis();
                    // Runs the full-scan applyFilters(XRef...) for the whole batch.
                    applyFilters (new HashSet<XRef>(work)
                                  .toArray(new XRef[0]));
                    // Drained filters per second over the scan time; for example, 50 drained in
                    // 2000 ms gives 25.00.
                    double rate = size*1000./(System.currentTimeMillis()-start);
                    logger.info(Thread.currentThread().getName()
                                +": filter speed = "
                                +String.format("%1$.2f", rate)
                                +" entities per second; "
                                +size+"/"+queue.size());
                    work.clear();
                }
                else {
                    try {
                        // Idle wait of one second when nothing is queued. Re-setting the interrupt
                        // flag makes the while condition see it and end the loop.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                        logger.info("Interrupting "
                                    +Thread.currentThread().getName());
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }


    //protected data members
    protected final ThreadSafeEventService MessageQueue
        = new ThreadSafeEventService ();

    //common event/topic
    protected static final String TOPIC_ADD = "EntityAdded";
    /**
     * Topic names shared with the XRef subscription in init; update publishes TOPIC_UPDATE and
     * remove(entity) publishes TOPIC_DELETE on MessageQueue.
     */
    protected static final String TOPIC_UPDATE = "EntityUpdated";
    protected static final String TOPIC_DELETE = "EntityDeleted";

    // private data members
    private ConcurrentMap<String, SecondaryDatabase> indexes
        = new ConcurrentHashMap<String, SecondaryDatabase>();

    /**
     * Opened by init; close sets it to null, which makes a second close return at once.
     */
    private Environment env;
    /**
     * Built by createEntityBinding. Every entity read and write and every key creator decodes
     * through it, so its format fixes the stored bytes.
     */
    private EntryBinding entityBinder;
    /**
     * Serializes the LastUpdate record that lastUpdate keeps in catalogDb under the key
     * "LastUpdate".
     */
    private EntryBinding updateBinder;
    /**
     * Class catalog stored in catalogDb that the serial bindings use to encode class descriptions
     * compactly.
     */
    private StoredClassCatalog catalog;
    private LocalDataSourceConfig dsConfig;
    /**
     * Holds both the class catalog records and the LastUpdate record.
     */
    private Database catalogDb;
    private Database primaryDb;
    /**
     * Maps index name to key-creator class name so init can reopen every index recorded earlier.
     */
    private Database indexesDb;
    private Database sequenceDb;
    /**
     * Null in read-only mode, where getNextId throws.
     */
    private Sequence entitySeq;
    private Directory indexDirectory;
    /**
     * Replaced by the committer each time reopen yields a newer reader.
     */
    private IndexReader _indexReader;
    private IndexWriter indexWriter;
    /**
     * Rebuilt alongside _indexReader by the committer.
     */
    private IndexSearcher indexSearcher;
    private Analyzer indexAnalyzer;
    /**
     * Keyed by "<entity class>-<linker interface>"; the JE database name is the same string
     * prefixed with '@'.
     */
    private ConcurrentMap<String, Database> linksDb
        = new ConcurrentHashMap<String, Database>();
    private ConcurrentMap<String, SecondaryDatabase> linkSrcIndexes
        = new ConcurrentHashMap<String, SecondaryDatabase>();
    private ConcurrentMap<String, SecondaryDatabase> linkDstIndexes
        = new ConcurrentHashMap<String, SecondaryDatabase>();
    private ConcurrentMap<String, SecondaryDatabase> linkXRefIndexes
        = new ConcurrentHashMap<String, SecondaryDatabase>();
    /**
     * Resolved lazily by getXRefRegistry.
     */
    private XRefRegistry xrefRegistry;

    //queues for background indexing and filtering
    private final LinkedBlockingQueue<Entity> indexingQueue
        = new LinkedBlockingQueue<Entity> (10000);
    /**
     * Like the indexing queue, holds at most 10000 entries; the enqueue methods use offer, which
     * declines new entries once full.
     */
    private final LinkedBlockingQueue<Entity> deletingQueue
        = new LinkedBlockingQueue<Entity> (10000);
    /**
     * Holds up to 1000 filter XRefs; the event callback uses put, which blocks the publishing
     * thread when full.
     */
    private final LinkedBlockingQueue<XRef> filterQueue
        = new LinkedBlockingQueue<XRef> (1000);
    /**
     * Serializes every IndexWriter mutation, the commit/reopen cycle and text searches.
     */
    private final ReentrantLock indexLocker = new ReentrantLock ();
    // deletions buffered by the index deleter, which add no documents to commit
    private volatile boolean indexDeleted;
    
    /**
     * Futures of the long-running daemons; close cancels them with interruption.
     */
    private Collection<Future> indexerDaemon = new Vector<Future>();
    /**
     * Runs the piped-stream producers started by execute.
     */
    private final ExecutorService threadPool
        = Executors.newCachedThreadPool();
    /**
     * Its threads are held permanently by the indexer, deleter and filter daemons; the committer
     * runs on top of those.
     */
    private final ScheduledExecutorService scheduler
        = Executors.newScheduledThreadPool(20);
    /**
     * Open transaction XRefs per session, filled by beginTransaction and emptied by endTransaction
     * or close.
     */
    private final ConcurrentMap<Session, Queue<XRef>> sessions
        = new ConcurrentHashMap<Session, Queue<XRef>>();
    /**
     * Temporary database per transaction XRef; its keys record what was streamed while the
     * transaction was open.
     */
    private final ConcurrentMap<XRef, Database> sessDb
        = new ConcurrentHashMap<XRef, Database>();
    /**
     * Shared by every caller that has no current Session.
     */
    private final Queue<XRef> defaultSessionQueue
        = new ConcurrentLinkedQueue<XRef>();

    /**
     * Does no setup; init must be called before the registry is used.
     */
    protected BDbEntityRegistry () {
    }


    /**
     * Logs primary database statistics with default stats settings; failures are only logged.
     */
    protected void dumpStats () {
        try {
            logger.info("** Registry "+getName()+" stats\n"
                        +getPrimaryDb().getStats(null));
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "dump stats", ex);
        }
    }

    protected void dumpEnvStats () {
        try {
            logger.info("** Environment stats for "+getName()+"\n"
                        +env.getStats(null));
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "dump env stats", ex);
        }
    }

    /**
     * Opens or creates a transactional environment in home, shared-cache and lightly cached;
     * readOnly is passed through.
     */
    protected Environment createDefaultEnvironment (File home,
                                                    boolean readOnly)
        throws DatabaseException {
        EnvironmentConfig envconf = new EnvironmentConfig ();
        envconf.setAllowCreate(true);
        envconf.setTransactional(true);
        // Commits are written to the log but not forced to disk, trading some durability for
        // speed.
        envconf.setDurability(Durability.COMMIT_WRITE_NO_SYNC); // default performance
        // Cache size as a percentage of the JVM heap.
        envconf.setCachePercent(3); //only 3% cache
        // One cache is shared by every environment in the JVM that also sets this, so several
        // registries do not each reserve their own.
        envconf.setSharedCache(true);
        envconf.setConfigParam("je.log.faultReadSize", "4096");
        // slower cleaning...
        envconf.setConfigParam("je.cleaner.expunge", "true");  //enable relocation
        envconf.setConfigParam("je.cleaner.threads", "1");
        envconf.setConfigParam("je.cleaner.minUtilization", "80");
        envconf.setConfigParam("je.cleaner.minFileUtilization", "50");
        // Record data is evicted from the cache after each operation, leaving mostly internal
        // btree nodes cached.
        envconf.setCacheMode(CacheMode.EVICT_LN);
        envconf.setReadOnly(readOnly);
        // Creates the home directory if missing, since Environment expects an existing directory.
        if (!home.exists()) {
            home.mkdirs();
        }
        return new Environment (home, envconf);
    }

    //a default database configuration
    protected DatabaseConfig createDefaultDatabaseConfig () {
        // Configuration used for the catalog, primary (by default), index registry, sequence and
        // link databases.
        DatabaseConfig dbconf = new DatabaseConfig ();
        dbconf.setTransactional(true);
        dbconf.setAllowCreate(true); // required for auto-create
        // this saves some space, but it may take extra CPU if using compressed archive
        dbconf.setKeyPrefixing(true);
        // Key order in these btrees follows BtreeKeyComparator, so every cursor scan over them is
        // in that order.
        dbconf.setBtreeComparator(new BtreeKeyComparator ());
        // dsConfig is set at the start of init, so read-only mode reaches every database opened
        // there.
        if (dsConfig != null)
            dbconf.setReadOnly(dsConfig.isReadOnly());
        return dbconf;
    }

    //this creates a temperary Db that will be deleted when Berkeley DB is closed
    protected DatabaseConfig createTempDatabaseConfig () {
        // Not transactional, so xput and xdel run on it with no transaction and no lock-conflict
        // retry.
        DatabaseConfig dbconf = new DatabaseConfig ();
        dbconf.setTemporary(true);
        dbconf.setAllowCreate(true); // required for auto-create
        return dbconf;
    }

    /**
     * Returning null makes init open the primary database with the default config; a subclass can
     * return its own.
     */
    protected DatabaseConfig createPrimaryDatabaseConfig () {
        return null; // use the db config of Environment
    }

    /**
     * Entity id sequence: starts at 1 and counts up.
     */
    protected SequenceConfig getSequenceConfig () {
        SequenceConfig seqconf = new SequenceConfig ();
        seqconf.setAutoCommitNoSync(true);
        seqconf.setAllowCreate(true);
        // Each handle reserves 10 values at a time; values reserved but not handed out are skipped
        // after a reopen, so ids can have gaps.
        seqconf.setCacheSize(10);
        seqconf.setInitialValue(1);
        seqconf.setDecrement(false);
        return seqconf;
    }

    /**
     * Hook run after the environment opens and before any database is opened.
     */
    protected void preInit () throws Exception {
    }
    
    /**
     * Hook run at the end of init, after indexes and daemons are set up.
     */
    protected void postInit () throws Exception {
    }

    //create various BDB resources
    protected void init(LocalDataSourceConfig config) throws Exception {
        // Must come first: createDefaultDatabaseConfig and the index configs read dsConfig for
        // read-only mode.
        dsConfig = config;
        
        // Each registry gets its own environment directory under the local store, named by
        // getName.
        File store = new File (config.getLocalStore(), getName());
        if (!store.exists())
            store.mkdirs();
        env = createDefaultEnvironment(store, config.isReadOnly());

        preInit ();

        DatabaseConfig dbconf = createDefaultDatabaseConfig ();
        // Catalog database, later wrapped by StoredClassCatalog.
        catalogDb = env.openDatabase(null, getName() + ".Catalog", dbconf);

        // A subclass's primary config takes priority over the default.
        DatabaseConfig conf = createPrimaryDatabaseConfig ();
        primaryDb = env.openDatabase(null, getName() + ".Primary",
                                     conf != null ? conf : dbconf);
        indexesDb = env.openDatabase(null, getName() + ".Indexes", dbconf);

        sequenceDb = env.openDatabase(null, getName() + ".Sequence", dbconf);
        // entity sequence
        if (!config.isReadOnly()) {
            DatabaseEntry key = new DatabaseEntry ();
            StringBinding.stringToEntry(EntitySequence, key);
            entitySeq = sequenceDb.openSequence
                (null, key, getSequenceConfig ());
        }

        // Lucene index directory under the index store, named by getName.
        indexDirectory = FSDirectory.open
            (new File (config.getIndexStore(), getName()));
        indexAnalyzer = getSearchIndexAnalyzer ();
        // fields are indexed with the analyzers they are searched with
        indexWriter = new IndexWriter
            (indexDirectory, indexAnalyzer, IndexWriter.MaxFieldLength.LIMITED);
        // Read-only reader; the committer swaps it for newer ones.
        _indexReader = IndexReader.open(indexDirectory, true);
        indexSearcher = new IndexSearcher (_indexReader);

        // open existing/reconstruct leaf dbs
        List<String> databases = env.getDatabaseNames();
        dbconf = createDefaultDatabaseConfig ();
        // Databases named with '@' are link databases created by getLinkDb; the map key drops the
        // '@'.
        for (String dbname : databases) {
            if (dbname.startsWith("@")) {
                Database db = env.openDatabase(null, dbname, dbconf);
                linksDb.put(dbname.substring(1), db);
            }
        }

        // Catalog and binder must exist before any index opens, since key creators decode entities
        // through entityBinder.
        catalog = new StoredClassCatalog(catalogDb);
        // createEntityBinding decides the stored entity format.
        entityBinder = createEntityBinding (catalog);
        updateBinder = new SerialBinding (catalog, LastUpdate.class);

        // build custome index
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Map<String, Class> indexMap = new HashMap<String, Class>();
        
        // Collects recorded index names and creator classes first and closes the cursor before
        // initIndex writes back into indexesDb.
        Cursor cursor = indexesDb.openCursor(null, null);
        while (cursor.getNext(key, data, null) == OperationStatus.SUCCESS) {
            String indexName = StringBinding.entryToString(key);
            // Each recorded class must be loadable, otherwise init throws.
            Class keyCreator = Class.forName(StringBinding.entryToString(data));
            indexMap.put(indexName, keyCreator);
        }
        cursor.close();

        // Reopens every previously recorded index.
        for (Map.Entry<String, Class> e : indexMap.entrySet()) {
            initIndex (e.getKey(), e.getValue());
        }

        // Opens the source, target and XRef secondaries for each reopened link database; this
        // needs entityBinder, so it follows the binder setup.
        for (Map.Entry<String, Database> e : linksDb.entrySet()) {
            initLinkIndex (e.getKey(), e.getValue());
        }

        // Built-in indexes. initIndex returns the already open handle when the loop above reopened
        // them, so nothing is opened twice.
        initIndex ("LastUpdate", LastUpdateEntityKeyCreator.class);
        initIndex ("XRef", EntityStringKeyCreator.class);
        initIndex ("NewRef", EntityStringKeyCreator.class);

        // Hook where subclasses open indexes of their own.
        initCustomIndexes ();

        // Background indexing, filtering and committing are set up only for writable registries.
        if (!config.isReadOnly()) {
            indexerDaemon.add(schedule (new EntityIndexerDaemon (indexingQueue),
                                        0, TimeUnit.SECONDS));
            indexerDaemon.add(schedule (new EntityIndexDeleterDaemon (deletingQueue),
                                        0, TimeUnit.SECONDS));
            XRefRegistry reg = getXRefRegistry ();
            // Filter events are wired only when the XRef registry is a BDbXRefRegistry, whose
            // subscribe is used here.
            if (reg instanceof BDbXRefRegistry) {
                logger.info(getName()+": registering xref callback..."+reg);
                BDbXRefRegistry xreg = (BDbXRefRegistry)reg;
                EventTopicSubscriber<XRef> callback = 
                    new EventTopicSubscriber<XRef>() {
                    public void onEvent (String topic, XRef xref) {
                        // Only XRefs whose XRefEntity class is assignable from this registry's
                        // entity class are handled; others are ignored.
                        Class cls = (Class)xref.get("XRefEntity");
                        if (cls != null
                            && cls.isAssignableFrom(getEntityClass())) {
                            logger.info(getName()+": event "+topic
                                        +" for "+cls+" "+xref+" queue!");
                            // The topic rides on the XRef so applyFilters can tell deletions from
                            // adds and updates.
                            xref.set("#topic", new String[]{topic});
                            try {
                                // Deletions are queued for every matching XRef so entities drop
                                // the removed filter; adds and updates are queued only for Filter
                                // or DynamicCollection XRefs carrying XRefEval.
                                if (topic.equals(TOPIC_DELETE)) {
                                    filterQueue.put(xref); //handle delete from filters
                                }
                                else if ((xref.getType() == XRef.Type.Filter
                                          ||xref.getType() == XRef.Type.DynamicCollection)
                                         &&xref.contains("XRefEval")) {
                                    filterQueue.put(xref);
                                }
                            }
                            catch (Exception ex) {
                                logger.log(Level.SEVERE,"Can't queue filter", ex);
                            }
                        }
                    }
                };
                xreg.subscribe(TOPIC_ADD, callback);
                xreg.subscribe(TOPIC_UPDATE, callback);
                xreg.subscribe(TOPIC_DELETE, callback);
                indexerDaemon.add(schedule (new FilterDaemon (filterQueue),
                                            0, TimeUnit.SECONDS));
            }

            //periodically commit the changes
            scheduleAtFixedRate(new IndexCommitterDaemon (),
                                0, 5000, TimeUnit.MILLISECONDS);
        }

        // Runs last, after daemons are scheduled.
        postInit ();
        
        logger.info("Registry "+getName()+" initialized...");
    }

    /**
     * Lazily resolves the XRef registry under the registry lock. If the lookup fails it logs and
     * returns null, and the next call tries again.
     */
    protected synchronized XRefRegistry getXRefRegistry () {
        if (xrefRegistry == null) {
            // A registry that is itself a BDbXRefRegistry serves as its own XRef registry.
            if (!BDbXRefRegistry.class.isAssignableFrom(getClass())) {
                try {
                    xrefRegistry = getRegistry (BDbXRefRegistry.class);
                }
                catch (RegistryException ex) {
                    logger.log(Level.SEVERE, "Can't get XRef Registry", ex);
                }
            }
            else
                xrefRegistry = (XRefRegistry)this;
        }
        return xrefRegistry;
    }
    
    /**
     * Applies each filter to one entity and returns how many XRef tags were added or removed. add,
     * set and remove reload the stored entity by id and write it back, so the in-memory e is not
     * changed by them.
     */
    protected int applyFilters (Entity e, XRef... filter)
        throws RegistryException {
        int add = 0, del = 0;
        for (XRef f : filter) {
            String topic = (String)f.get("#topic");
            if (TOPIC_DELETE.equals(topic)) {
                if (remove (e.getId(), "XRef", f.getId())) {
                    ++del;
                }
            }
            else {
                // Evaluators are cached in the XRef's external object on first use, so later
                // entities in the same scan skip the field lookup.
                XRef.Evaluator[] eval = (XRef.Evaluator[])f.getExtObj();
                if (eval == null) {
                    eval = f.get("XRefEval", new XRef.Evaluator[0]);
                    f.setExtObj(eval);
                }

                // n counts accepting evaluators.
                int n = 0;
                for (int i = 0; i < eval.length; ++i) {
                    if (eval[i].accept(f, e)) {
                        ++n;
                        if (f.getOperation() == XRef.Operation.Inclusion) {
                        }
                    }
                }
                
                // Per-filter data travels on the entity under "@" plus the filter id.
                final String xd = "@" + f.getId();
                // Inclusion matches when any evaluator accepts; Exclusion only when all do. For
                // example, an Exclusion filter with 3 evaluators of which 2 accept gives n=2, so
                // it does not match.
                if ((f.getOperation() == XRef.Operation.Inclusion
                     && n > 0)
                    || (f.getOperation() == XRef.Operation.Exclusion
                        && n == eval.length)) {
                    // Counted as an add whenever the entity matches, even if it already carried
                    // the tag, so a matching entity always yields a non-zero result.
                    add(e.getId(), "XRef", f.getId());
                    Object data = e.get(xd);
                    if (data != null) {
                        set (e.getId(), xd, data);
                    }
                    f.setSize(f.getSize()+1);
                    ++ add;
                }
                else if (remove (e.getId(), "XRef", f.getId())) {
                    remove (e.getId(), xd, null);
                    ++del;
                }
            }
        }
            
        // The total counts both directions.
        return add + del;
    }

    /**
     * Collects Filter XRefs first, then DynamicCollection XRefs, keeping only those whose
     * XRefEntity class is assignable from this registry's entity class; XRefs without XRefEntity
     * are skipped.
     */
    protected XRef[] getFilters () throws RegistryException {
        List<XRef> filters = new ArrayList<XRef>();
        for (XRef f : getXRefRegistry().getXRefs(XRef.Type.Filter)) {
            Class cls = (Class)f.get("XRefEntity");
            if (cls != null && cls.isAssignableFrom(getEntityClass())) {
                filters.add(f);
            }
        }
        for (XRef f : getXRefRegistry().getXRefs(XRef.Type.DynamicCollection)) {
            Class cls = (Class)f.get("XRefEntity");
            if (cls != null && cls.isAssignableFrom(getEntityClass())) {
                filters.add(f);
            }
        }
        return filters.toArray(new XRef[0]);
    }

    /**
     * Re-applies every applicable filter across the whole primary database; returns 0 without
     * scanning when none apply.
     */
    public int applyFilters () throws RegistryException {
        XRef[] filters = getFilters ();
        if (filters.length > 0)
            return applyFilters (filters);
        return 0;
    }

    /**
     * True when the filters added or removed any tag on this entity.
     */
    protected boolean applyFilters (Entity e) throws RegistryException {
        return applyFilters (e, getFilters ()) > 0;
    }
    
    /**
     * Scans every stored entity once and applies all given filters to each. Entities whose tags
     * changed are queued for re-indexing. Returns how many entities changed; per-entity errors are
     * logged and the scan continues.
     */
    protected int applyFilters (XRef...filter) {
        logger.info(Thread.currentThread().getName()
                    +": "+filter.length+" filter(s)!");
        
        Cursor cursor = null;
        int total = 0, scan = 0;
        try {
            cursor = getPrimaryDb()
                .openCursor(null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            // Precondition: the XRef registry must be a BDbXRefRegistry, or this cast throws.
            BDbXRefRegistry xreg = (BDbXRefRegistry)getXRefRegistry();
            // Sizes are reset so the per-entity pass recounts them from zero by incrementing for
            // each match.
            for (XRef f : filter)
                f.setSize(0);

            // Uncommitted reads avoid locking records while the filters rewrite them.
            while (OperationStatus.SUCCESS == cursor.getNext(key, data, null)) {
                Entity e = entryToEntity (data, Entity.class);
                if (isEntityAccessible(e)) {
                    try {
                        int cnt = applyFilters (e, filter);
                        if (cnt > 0) {
                            enqueueIndexing(e);
                            ++total;
                        }
                        ++scan;
                    }
                    catch (RegistryException ex) {
                        logger.log(Level.SEVERE,
                                   "Failed to apply filters to entity "
                                   +e.getId(), ex);
                    }
                }
            }
            // Deleted filters are not saved back. The others lose the transient "#topic" and are
            // stored with their new size through the XRef registry's xput, reusing the scan
            // buffers.
            for (XRef f : filter) {
                String topic = (String)f.get("#topic");
                if (!TOPIC_DELETE.equals(topic)) {
                    f.remove("#topic");
                    logger.info("Filter "+f.getName()+": new size "+f.getSize());
                    xreg.xput(f, key, data);
                }
            }
            logger.info(Thread.currentThread().getName()
                        +" "+total+"/"+scan+" entities updated!");
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE,
                           Thread.currentThread().getName()
                           +": Can't close cursor", ex);
            }
        }
        return total;
    }
    
    /**
     * Starts a top-level, no-sync transaction that reads uncommitted data; the caller must commit
     * or abort it.
     */
    protected Transaction createTransaction () {
        TransactionConfig txnConfig = new TransactionConfig ();
        txnConfig.setDurability(Durability.COMMIT_WRITE_NO_SYNC); // high performance
        txnConfig.setReadUncommitted(true);
        Transaction txn = env.beginTransaction(null, txnConfig);
        return txn;
    }

    protected void initCustomIndexes () throws Exception {
    }
    
    /**
     * Hook choosing the entity storage format, for example QuickLZEntityBinding or
     * CompressEntityBinding; existing data can only be read with the binding that wrote it.
     */
    protected EntryBinding<Entity> createEntityBinding (ClassCatalog catalog) {
        return new EntityBinding (catalog);
    }
    
    protected ExecutorService getThreadPool () {
        return threadPool;
    }

    protected ScheduledExecutorService getThreadScheduler () {
        return scheduler;
    }

    protected ScheduledFuture<?> schedule (Runnable task,
                                           long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }

    protected ScheduledFuture<?> scheduleAtFixedRate
        (Runnable task, long delay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(task, delay, period, unit);
    }

    public DataSourceInfo getDataSourceInfo () {
        return dsConfig.getInfo();
    }

    protected LocalDataSourceConfig getLocalDataSourceConfig () {
        return dsConfig;
    }

    /**
     * Returns the link database for this entity class and the linker's Entity interface,
     * optionally creating it. The lock keeps two threads from opening the same database twice.
     */
    protected synchronized  Database getLinkDb
        (Class<? extends Entity> linker, boolean create)
        throws DatabaseException {
        String dbname = getEntityClass ().getName()
            + "-" + getEntityClassName (linker);
        Database db = linksDb.get(dbname);
        // Created with an '@' prefix so the next init finds and reopens it.
        if (db == null && create) {
            DatabaseConfig dbconf = createDefaultDatabaseConfig ();
            db = env.openDatabase(null, "@" + dbname, dbconf);
            // create index
            initLinkIndex (dbname, db);
            // Registered only after its three secondaries are open, so lookups never see a link
            // database without indexes.
            linksDb.put(dbname, db);
        }
        
        return db;
    }

    protected Database getLinkDb (Class<? extends Entity> linker)
        throws DatabaseException {
        return getLinkDb (linker, true);
    }

    /**
     * One temporary database per transaction XRef, named "<xref name>-<xref id>"; a repeat call
     * returns the existing handle.
     */
    protected synchronized Database createSessDb (XRef xref)
        throws DatabaseException {
        Database db = sessDb.get(xref);
        if (db == null) {
            String name = xref.getName();
            db = getEnv().openDatabase
                (null, name+"-"+xref.getId(), createTempDatabaseConfig ());
            sessDb.put(xref, db);
            logger.info(getName()+": Creating temp Db for transaction "+name);
        }
        return db;
    }

    /**
     * Closing a temporary database also removes it; close errors are only logged.
     */
    protected synchronized void removeSessDb (XRef xref)
        throws DatabaseException {
        Database db = sessDb.remove(xref);
        if (db != null) {
            try {
                db.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE,
                           getName()+": Temporary database error", ex);
            }
        }
    }
    
    /**
     * Null means the calling thread's current session. With no session at all, the shared default
     * queue is returned; the lock makes the get-then-put for a new session atomic.
     */
    protected synchronized Queue<XRef> getSessionTransactions (Session session) {
        if (session == null)
            session = Session.currentSession();
        // Callers without a session share defaultSessionQueue.
        if (session == null)
            return defaultSessionQueue;
        
        Queue<XRef> q = sessions.get(session);
        if (q == null) {
            q = new ConcurrentLinkedQueue<XRef>();
            sessions.put(session,q);
        }
        return q;
    }

    /**
     * subscribeStrongly keeps a strong reference, so anonymous subscribers are not
     * garbage-collected the way weakly held ones can be.
     */
    protected <T extends Entity> boolean subscribe
        (String topic, EventTopicSubscriber<T> subscriber) {
        return MessageQueue.subscribeStrongly(topic, subscriber);
    }

    protected <T extends Entity> boolean unsubscribe
        (String topic, EventTopicSubscriber<T> subscriber) {
        return MessageQueue.unsubscribe(topic, subscriber);
    }

    protected <T extends Entity> void publish (String topic, T entity) {
        MessageQueue.publish(topic, entity);
    }

    /**
     * Base secondary config: duplicates sorted because many entities share a key value; existing
     * primary records are indexed when the secondary is first created.
     */
    protected SecondaryConfig createIndexConfig () {
        SecondaryConfig conf = new SecondaryConfig ();
        conf.setTransactional(true);
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        // Without sorted duplicates a secondary key could map to only one primary record.
        conf.setSortedDuplicates(true);
        conf.setReadOnly(dsConfig.isReadOnly());
        return conf;
    }
    
    /**
     * Single-key variant; the multi-key variant below differs only in the creator setter.
     */
    protected SecondaryConfig createIndexConfig (SecondaryKeyCreator key) {
        SecondaryConfig conf = createIndexConfig ();
        conf.setKeyCreator(key);
        return conf;
    }

    protected SecondaryConfig createIndexConfig (SecondaryMultiKeyCreator key) {
        SecondaryConfig conf = createIndexConfig ();
        conf.setMultiKeyCreator(key);
        return conf;
    }

    /**
     * Opens a secondary over the primary database. It is not recorded in indexesDb or the indexes
     * map, so a subclass keeps the returned handle and opens it again on each init.
     */
    protected SecondaryDatabase createCustomIndex
        (String name, SecondaryKeyCreator key) 
        throws DatabaseException {
        SecondaryConfig conf = createIndexConfig (key);
        SecondaryDatabase index = getEnv ().openSecondaryDatabase
            (null, name, getPrimaryDb(), conf);
        logger.info(getName()+": initialized index "+name);
        return index;
    }

    protected SecondaryDatabase createCustomIndex
        (String name, SecondaryMultiKeyCreator key) 
        throws DatabaseException {
        SecondaryConfig conf = createIndexConfig (key);
        SecondaryDatabase index = getEnv ().openSecondaryDatabase
            (null, name, getPrimaryDb(), conf);
        logger.info(getName()+": initialized index "+name);
        return index;
    }

    protected EntryBinding createBinder (Class clazz) {
        return new SerialBinding (catalog, clazz);
    }
    
    /**
     * Null when no link database exists yet for this linker.
     */
    protected SecondaryDatabase getLinkSrcIndex (Class<? extends Entity> linker) {
        return linkSrcIndexes.get(getEntityClass ().getName()
                                  + "-" + getEntityClassName (linker));
    }

    protected SecondaryDatabase getLinkDstIndex (Class<? extends Entity> linker) {
        return linkDstIndexes.get(getEntityClass ().getName()
                                  + "-" + getEntityClassName (linker));
    }

    /**
     * Opens three secondaries over a link database: source id and target id taken from the link
     * key "src-dst", and XRef values decoded from the stored link entity. Populate is allowed, so
     * a first open indexes existing links.
     */
    protected void initLinkIndex (String dbname, Database db)
        throws DatabaseException {
        SecondaryConfig conf = new SecondaryConfig ();
        conf.setTransactional(true);
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        conf.setSortedDuplicates(true);
        conf.setReadOnly(dsConfig.isReadOnly());
        conf.setKeyCreator(new LinkEntityKeyCreator (true));
        SecondaryDatabase index = env.openSecondaryDatabase
            (null, "#" +dbname+"#SourceIndex", db, conf);
        linkSrcIndexes.put(dbname, index);

        conf = new SecondaryConfig ();
        conf.setTransactional(true);
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        conf.setSortedDuplicates(true);
        conf.setReadOnly(dsConfig.isReadOnly());
        conf.setKeyCreator(new LinkEntityKeyCreator (false));
        index = env.openSecondaryDatabase
            (null, "#" +dbname+"#TargetIndex", db, conf);
        linkDstIndexes.put(dbname, index);

        conf = new SecondaryConfig ();
        conf.setTransactional(true);
        conf.setAllowPopulate(true);
        conf.setAllowCreate(true);
        conf.setSortedDuplicates(true);
        conf.setReadOnly(dsConfig.isReadOnly());
        // Reads the link entity's "XRef" field through entityBinder, so the binder must already
        // exist.
        EntityMultiKeyCreator keyCreator = new EntityStringKeyCreator ();
        keyCreator.setBinder(entityBinder);
        keyCreator.setField("XRef");
        conf.setMultiKeyCreator(keyCreator);
        index = env.openSecondaryDatabase
            (null, "#" +dbname+"#XRefIndex", db, conf);
        linkXRefIndexes.put(dbname, index);
    }
    
    protected EntryBinding getEntityBinder () {
        return entityBinder;
    }

    /**
     * Returns the stored LastUpdate, stamping it with the current time first when update is true.
     */
    protected synchronized LastUpdate lastUpdate (boolean update)
        throws DatabaseException {
        return lastUpdate (update, new Date ().getTime ());
    }
    
    protected synchronized LastUpdate lastUpdate
        (boolean update, long timestamp) throws DatabaseException {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Cursor cursor = null;
        LastUpdate lastUpdate = null;
        try {
            cursor = catalogDb.openCursor(null, null);
            StringBinding.stringToEntry("LastUpdate", key);
            // Read with uncommitted isolation; the record sits in catalogDb alongside the class
            // catalog.
            if (OperationStatus.SUCCESS ==
                cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                lastUpdate = (LastUpdate)updateBinder.entryToObject(data);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Also writes when the record is missing. For example, the first read on an empty registry
        // stores (now, 0). key still holds "LastUpdate" from the lookup, so the write lands on the
        // same record.
        if (update || lastUpdate == null) {
            lastUpdate = new LastUpdate
                (timestamp, getPrimaryDb().count());
            updateBinder.objectToEntry(lastUpdate, data);
            xput (catalogDb, key, data);
        }

        return lastUpdate;
    }
    
    /**
     * Opens a field index without populating it: primary records stored before the index is
     * created are not indexed, only later writes are.
     */
    protected SecondaryDatabase initIndex
        (String name, Class<? extends EntityMultiKeyCreator> keyCreator)
        throws Exception {
        return initIndex (name, false, keyCreator);
    }
    
    /**
     * Opens or creates the secondary "#<registry>.<name>" keyed by the entity field of the same
     * name, and records it so later inits reopen it.
     */
    protected SecondaryDatabase initIndex
        (String name, boolean populate,
         Class<? extends EntityMultiKeyCreator> keyCreator)
        throws Exception {
        // Returning the open handle makes repeat calls cheap and keeps init from opening a
        // secondary twice.
        SecondaryDatabase index = indexes.get(name);
        if (index != null)
            return index;
        
        SecondaryConfig conf = new SecondaryConfig ();
        conf.setTransactional(true);
        // With populate false, a newly created index starts empty even if the primary database
        // already holds records.
        conf.setAllowPopulate(populate);
        conf.setAllowCreate(true);
        conf.setSortedDuplicates(true);
        conf.setReadOnly(dsConfig.isReadOnly());
        // The creator class needs a no-argument constructor reachable from here.
        EntityMultiKeyCreator inst = keyCreator.newInstance();
        inst.setBinder(entityBinder);
        // The index name doubles as the entity field to read, so the index "XRef" holds each
        // entity's "XRef" values.
        inst.setField(name);
        conf.setMultiKeyCreator(inst);
        
        // Secondary over the primary database; JE keeps it current on each primary put and delete.
        index = env.openSecondaryDatabase
            (null, "#"+getName()+"."+name, primaryDb, conf);
        logger.info(getName()+": initialized index "+name);

        // Only writable registries persist the name-to-class mapping.
        if (!dsConfig.isReadOnly()) {
            DatabaseEntry key = new DatabaseEntry ();
            StringBinding.stringToEntry(name, key);
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(keyCreator.getName(), data);
            xput (indexesDb, key, data);
        }
        
        indexes.put(name, index);
        return index;
    }

    protected Database getPrimaryDb () {
        return primaryDb;
    }

    protected Database getCatalogDb () {
        return catalogDb;
    }

    protected Database getSequenceDb () {
        return sequenceDb;
    }
    
    protected String getNextId () {
        return getNextId (null);
    }

    protected String getNextId (DatabaseEntry key) {
        return getNextId (entitySeq, key);
    }
    
    /**
     * Returns the next sequence value encoded with Base26T, also writing it into key when given. A
     * sequence failure is logged and yields null.
     */
    protected String getNextId (Sequence seq, DatabaseEntry key) {
        if (seq == null) {
            throw new IllegalArgumentException
                ("Sequence is null; perhaps registry "
                 +getName()+" is read-only?");
        }
        
        String id = null;
        try {
            // Takes one value per call; the handle's cache of 10 cuts down on sequence writes.
            long x = seq.get(null, 1);
            id = Base26T.encode(x);
            if (key != null) {
                StringBinding.stringToEntry(id, key);
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Get Id", ex);
        }
        return id;
    }


    /**
     * Reads without a transaction using uncommitted isolation, so it never waits on write locks.
     */
    protected OperationStatus xget (DatabaseEntry key, DatabaseEntry data)
        throws DatabaseException {
        return xget (getPrimaryDb(), key, data);
    }
    
    protected OperationStatus xget
        (Database db, DatabaseEntry key, DatabaseEntry data)
        throws DatabaseException {
        return db.get(null, key, data, LockMode.READ_UNCOMMITTED);
    }

    protected OperationStatus xput (DatabaseEntry key, DatabaseEntry data) {
        return xput (getPrimaryDb(), key, data);
    }
    
    protected OperationStatus xput (Entity ent) {
        return xput (ent, null, null);
    }

    protected OperationStatus xput (Database db, Entity ent) {
        return xput (db, ent, null, null);
    }
    
    protected OperationStatus xput (Entity ent,
                                    DatabaseEntry key, DatabaseEntry data) {
        return xput (getPrimaryDb(), ent, key, data);
    }

    /**
     * Requires an id; the key is set to that id and the entity serialized into data, or a new
     * entry when data is null.
     */
    protected OperationStatus xput (Database db, Entity ent,
                                    DatabaseEntry key, DatabaseEntry data) {
        if (ent.getId() == null) {
            throw new IllegalArgumentException
                ("Storing entity with no Id is not allowed");
        }
        
        if (key == null)
            key = new DatabaseEntry ();
        StringBinding.stringToEntry(ent.getId(), key);
        return xput (db, key, entityToEntry (ent, data));
    }
    
    /**
     * Puts one record, each attempt in its own transaction when the database is transactional. On
     * a lock conflict the transaction aborts and the put is retried. Conflicts on attempts 1 and 2
     * with success on 3 return SUCCESS; five conflicts log and give up. A failed put leaves status
     * at NOTFOUND.
     */
    protected OperationStatus xput (Database db,
                                    DatabaseEntry key, DatabaseEntry data) {
        int retries = 0;
        Transaction txn = null;
        OperationStatus status = OperationStatus.NOTFOUND;
        while (retries < MAX_DEADLOCK_RETRIES) {
            try {
                // Temporary databases are non-transactional and use a null transaction.
                if (db.getConfig().getTransactional())
                    txn = getEnv().beginTransaction(null, null);
                status = db.put(txn, key, data);
                if (txn != null)
                    txn.commit();
            }
            catch (LockConflictException ex) { //deadlock
                try {
                    if (txn != null)
                        txn.abort();
                    ++retries;
                    if (retries < MAX_DEADLOCK_RETRIES) {
                        continue;
                    }
                    else {
                        logger.log(Level.SEVERE,
                                   "Max deadlock in retry count reached; giving up!");
                    }
                }
                catch (DatabaseException de) {
                    logger.log(Level.SEVERE, "Transaction abort", de);
                }
            }
            catch (DatabaseException ex) {
                try {
                    logger.log(Level.SEVERE,
                               "Unexpected exception key="
                               +StringBinding.entryToString(key), ex);
                    if (txn != null)
                        txn.abort();
                }
                catch (DatabaseException de) {
                    logger.log(Level.SEVERE, "Transaction abort", de);
                }
            }
            // Reached after success or a non-retryable failure; continue is the only path back to
            // another attempt.
            break;
        }
        return status;
    }

    protected OperationStatus xdel (DatabaseEntry key) {
        return xdel (getPrimaryDb(), key);
    }
    
    /**
     * Same retry scheme as xput, but deletes; NOTFOUND also results when the key is absent.
     */
    protected OperationStatus xdel (Database db, DatabaseEntry key) {
        int retries = 0;
        Transaction txn = null;
        OperationStatus status = OperationStatus.NOTFOUND;
        while (retries < MAX_DEADLOCK_RETRIES) {
            try {
                if (db.getConfig().getTransactional())
                    txn = getEnv().beginTransaction(null, null);
                status = db.delete(txn, key);
                if (txn != null)
                    txn.commit();
            }
            catch (LockConflictException ex) {
                try {
                    if (txn != null)
                        txn.abort();
                    ++retries;
                    if (retries < MAX_DEADLOCK_RETRIES) {
                        continue;
                    }
                    else {
                        logger.log(Level.SEVERE,
                                   "Max deadlock in retry count reached; giving up!");
                    }
                }
                catch (DatabaseException de) {
                    logger.log(Level.SEVERE, "Transaction abort", de);
                }
            }
            catch (DatabaseException ex) {
                try {
                    logger.log(Level.SEVERE,
                               "Unexpected exception key="
                               +StringBinding.entryToString(key), ex);
                    if (txn != null)
                        txn.abort();
                }
                catch (DatabaseException de) {
                    logger.log(Level.SEVERE, "Transaction abort", de);
                }
            }
            break;
        }
        return status;
    }

    protected SecondaryDatabase getIndex (String name) {
        return indexes.get(name);
    }

    protected SecondaryDatabase getLastUpdateIndex () {
        return indexes.get("LastUpdate");
    }


    /**
     * Unchecked cast; a wrong clazz surfaces as a ClassCastException where the caller uses the
     * result.
     */
    protected <T extends Entity> T entryToEntity
        (DatabaseEntry entry, Class<T> clazz) {
        return (T) entityBinder.entryToObject(entry);
    }

    protected DatabaseEntry entityToEntry (Entity entity, DatabaseEntry entry) {
        if (entry == null)
            entry = new DatabaseEntry ();
        entityBinder.objectToEntry(entity, entry);
        return entry;
    }

    protected Environment getEnv () {
        return env;
    }

    protected <T extends Entity> String[] toIdArray
        (final T... entities) {
        String[] ary = new String[entities.length];
        for (int i = 0; i < ary.length; ++i) {
            ary[i] = entities[i].getId();
        }
        return ary;
    }

    /**
     * Obtains a sibling registry of class clazz for the same data-source config through
     * RegistryFactory, wrapping database errors.
     */
    protected <T extends BDbEntityRegistry> T getRegistry (Class<T> clazz)
        throws RegistryException {
        try {
            return RegistryFactory.getRegistry(dsConfig, clazz);
        }
        catch (DatabaseException ex) {
            throw new RegistryException ("get registry "+clazz, ex);
        }
    }

    protected void execute (Runnable r) {
        threadPool.execute(r);
    }
    
    //
    // EntityRegistry interface methods
    //
    public int getVersion() {
        return VERSION;
    }

    public String getName() {
        return RegistryName;
    }

    /**
     * Number of records in the primary database, or -1 when counting fails.
     */
    public long getSize() { 
        try {
            return primaryDb.count();
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return -1;
    }

    /**
     * Number of entities tagged with this XRef, read as the duplicate count of its key in the
     * "XRef" index; 0 with a warning when no entity carries it.
     */
    public long getSize(XRef xref) {
        Cursor cursor = null;
        long size = 0l;
        try {
            SecondaryDatabase db = getIndex("XRef");
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(xref.getId(), key);
            cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            if (OperationStatus.SUCCESS
                == cursor.getSearchKey (key, data, null)) {
                // count covers every duplicate of the key the cursor sits on.
                size = cursor.count();
            }
            else {
                logger.warning("Unknown XRef: "+xref.getId());
            }
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Can't close database cursor", ex);
            }
        }
        return size;
    }

    public Class<? extends Entity> getEntityClass() {
        return Entity.class;
    }


    /**
     * Visibility hook consulted by the read and stream paths; returning false hides an entity.
     */
    protected boolean isEntityAccessible (Entity e) {
        return true;
    }

    /**
     * Looks up each id with one cursor. Missing ids are skipped, while inaccessible ones yield
     * null, so positions need not match ids. For example, ids a, b, c with b missing and c
     * inaccessible give [a, null].
     */
    public <T extends Entity> T[] getEntities(final T[] values,
                                              String... ids)
        throws RegistryException {
        Vector<Entity> entities = new Vector<Entity>();
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            Cursor cursor = null;
            try {
                cursor = primaryDb.openCursor
                    (null, CursorConfig.READ_UNCOMMITTED);
                for (String id: ids) {
                    StringBinding.stringToEntry(id, key);
                    if (OperationStatus.SUCCESS ==
                        cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                        Entity ent = entryToEntity (data, Entity.class);
                        // entity filter function
                        if (!isEntityAccessible(ent))
                            ent = null;
                        entities.add(ent);
                    }
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RegistryException (ex);
        }
        return entities.toArray(values);
    }

    /**
     * Looks up entities by external id through Lucene, one exact-phrase query per id on the
     * "_"+xref field. That field is keyword-indexed, so the whole id is one term. Each search is
     * capped by array.length, and the hits are concatenated.
     */
    public <T extends Entity> T[] getEntities (T[] array, String xref,
                                               Object... extIds)
        throws RegistryException {
        ArrayList<T> values = new ArrayList<T>();
        for (Object x : extIds) {
            T[] xv = search("_"+xref+":\""
                            +QueryParser.escape(x.toString())+"\"", array);
            for (T v : xv)
                values.add(v);
        }
        return values.toArray(array);
    }

    /**
     * Per-value entity counts for an indexed field; an unindexed field gives an empty map.
     */
    public Map<Object, Integer> getEntityCount
        (final String field) throws RegistryException {
        SecondaryDatabase index = indexes.get(field);
        if (index != null) {
            try {
                return getEntityCount (index);
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Get entity count", ex);
                throw new RegistryException (ex);
            }
        }
        return new Hashtable<Object, Integer>();
    }

    /**
     * Also creates the record when it is missing, through lastUpdate(false).
     */
    public LastUpdate getLastUpdate () throws RegistryException {
        try {
            return lastUpdate (false);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    public int getEntityCountSince (long date)
        throws RegistryException {
        try {
            return _getEntityCountSince (date);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }   

    /**
     * Walks every distinct timestamp key in the LastUpdate index and adds the duplicate counts of
     * those at or after date. For example, keys 100 (2 entities) and 200 (3 entities) with date
     * 150 give 3. Errors are logged and the count so far is returned.
     */
    protected int _getEntityCountSince (long date) throws DatabaseException {
        SecondaryCursor cursor = null;
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        int count = 0; //absolute amount
        try {
            SecondaryDatabase index = getLastUpdateIndex();
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            // Partial data with zero length skips fetching the primary records; only keys and
            // counts are needed.
            data.setPartial(true);
            while (OperationStatus.SUCCESS
                   == cursor.getNextNoDup(key, data, null)) {
                Long time = LongBinding.entryToLong(key);
                // Every key is visited; keys before date simply add nothing.
                if (time >= date) {
                    count += cursor.count();
                }
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Database exception", ex);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }


    /**
     * Maps each distinct key value, decoded by the index's own creator, to its duplicate count.
     */
    protected Map<Object, Integer> getEntityCount (SecondaryDatabase index)
        throws DatabaseException {
        SecondaryCursor cursor = null;
        Map<Object, Integer> counts = new Hashtable<Object, Integer>();
        try {
            EntityMultiKeyCreator creator = (EntityMultiKeyCreator)
                index.getConfig().getMultiKeyCreator();
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            while (OperationStatus.SUCCESS ==
                   cursor.getNextNoDup(key, data, LockMode.READ_UNCOMMITTED)) {
                // Accessibility is judged on the first entity of each key; when it is hidden, that
                // key's whole count is left out.
                Entity e = entryToEntity (data, Entity.class);
                if (!isEntityAccessible(e))
                    continue;
                
                Object value = creator.keyEntryToObject(key);
                counts.put(value, cursor.count());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return counts;
    }

    /**
     * Streams up to maxcount entities (0 means all) through a pipe filled by a pool thread. The
     * writer blocks when the pipe's buffer is full, so the caller must keep reading.
     */
    public InputStream getEntities(final int maxcount)
        throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        try {
            final ObjectOutputStream oos = new ObjectOutputStream
                (new PipedOutputStream (pis));
            // The session is captured in the calling thread and handed to the worker.
            final Session session = Session.currentSession();
            execute (new Runnable () {
                    public void run () {
                        streamEntities (session, oos, maxcount);
                    }
                });
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "get all entities", ex);
            throw new RegistryException ("get all entities", ex);
        }
        return pis;
        
    }

    
    /**
     * Opens a named transaction XRef for the current session and its temporary database. Later
     * streams by this session record each entity they return in it and bump the XRef size.
     */
    public XRef beginTransaction (String name) throws RegistryException {
        Session session = Session.currentSession();
        Queue<XRef> txns = getSessionTransactions (session);
        // Default name "Txn-" plus the session id, or a random id when there is no session.
        if (name == null)
            name = "Txn-"+(session != null
                           ? session.getId() : EntityIdGenerator.randomId());
        XRef xref = getXRefRegistry().createXRef(name);
        // Only real sessions get the XRef linked to the session id and both saved.
        if (txns != defaultSessionQueue && session != null) {
            xref.addXRef(session.getId());
            getXRefRegistry().update(session);
            getXRefRegistry().update(xref);
        }
        // Must exist before the XRef joins the queue, because the streaming loops look up sessDb
        // for every queued XRef.
        createSessDb (xref);
        txns.add(xref);
        return xref;
    }
    
    public XRef[] getTransactions () throws RegistryException {
        Queue<XRef> txns = getSessionTransactions (null);
        return txns.toArray(new XRef[0]);
    }
    
    public void endTransaction (XRef xref) throws RegistryException {
        endTransaction (xref.getId());
    }

    /**
     * Finds the transaction by id in the current session's queue, saves the XRef (with its
     * accumulated size), then drops the temporary database and dequeues it; an unknown id only
     * logs a warning.
     */
    public void endTransaction (final String transId) throws RegistryException {
        Queue<XRef> txns = getSessionTransactions (null);
        XRef txn = null;
        for (XRef x : txns) {
            if (x.getId().equals(transId)) {
                txn = x;
                break;
            }
        }
        
        if (txn == null) {
            logger.warning(getName()+": Unknown transaction "+transId);
        }
        else {
            Database db = sessDb.get(txn);
            // Saved before the temporary database goes away.
            getXRefRegistry().update(txn);

            logger.info(getName()+": Cleaning up transaction "+txn.getId()
                        +" count="+db.count());
            removeSessDb(txn);
            txns.remove(txn);
        }
    }
    
    /**
     * Builds a temporary database holding the union of entities under the given XRef ids, keyed by
     * primary key with full entity data. The caller owns it, and closing it removes it.
     */
    protected Database createTempDb (SecondaryDatabase index,
                                     String... xrefs) throws DatabaseException {
        Database tempDb = getEnv()
            .openDatabase(null,
                          getName()+"-tempDb-"+EntityIdGenerator.randomId(),
                          createTempDatabaseConfig ());
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        DatabaseEntry pkey = new DatabaseEntry ();
        SecondaryCursor cursor = null;
        try {
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            for (String xref : xrefs) {
                StringBinding.stringToEntry(xref, key);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey (key, pkey, data, null)) {
                    do {
                        // putNoOverwrite drops an entity already copied from an earlier XRef;
                        // KEYEXIST is therefore expected, not an error.
                        OperationStatus status = tempDb.putNoOverwrite
                            (null, pkey, data);
                        if (status != OperationStatus.SUCCESS
                            && status != OperationStatus.KEYEXIST) {
                            String k = StringBinding.entryToString(pkey);
                            logger.warning(getName()+": Can't put "+k
                                           +" in tempDb "
                                           +tempDb.getDatabaseName());
                        }
                    }
                    while (OperationStatus.SUCCESS
                           == cursor.getNextDup(key, pkey, data, null));
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return tempDb;
    }
    
    public InputStream getEntityStream () throws RegistryException {
        return getEntities (0);
    }

    /**
     * Full primary scan that writes each accessible entity, records its key in every open
     * transaction of the session, and stops after maxcount when it is positive. Closing the stream
     * in finally gives the reader end of stream, including after an error.
     */
    protected void streamEntities (Session session,
                                   ObjectOutputStream oos, int maxcount) {
        Cursor cursor = null;
        try {
            Queue<XRef> txns = getSessionTransactions (session);
            cursor = getPrimaryDb().openCursor
                (null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            int cnt = 0;
            while (OperationStatus.SUCCESS
                   == cursor.getNext(key, data, null)) {
                Entity e = entryToEntity (data, Entity.class);
                if (!isEntityAccessible(e)) {
                    continue;
                }

                // Each transaction counts an entity only the first time its key is recorded.
                for (XRef x : txns) {
                    Database db = sessDb.get(x);
                    if (OperationStatus.SUCCESS == db.putNoOverwrite
                        (null, key, EmptyEntry)) {
                        x.setSize(x.getSize()+1);
                    }
                }

                // writeUnshared writes a fresh copy each time instead of a back-reference to an
                // earlier object.
                oos.writeUnshared(e);
                // Every 1000 objects the stream flushes and resets, which clears its handle table
                // so memory does not grow with the stream length. For maxcount 2500 this flushes
                // at 1000 and 2000 and stops at 2500.
                if (++cnt % 1000 == 0) {
                    oos.flush();
                    oos.reset();
                }
                
                // Zero or negative maxcount means no limit.
                if (maxcount > 0 && cnt >= maxcount)
                    break;
            }
            oos.flush();

            for (XRef x : txns)
                getXRefRegistry().update(x);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "get entities", ex);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
                // Closing the object stream closes the pipe, which the reader sees as end of
                // stream.
                oos.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Streaming entities", ex);
            }
        }
    }

    public InputStream getEntitiesSince (final long timestamp)
        throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        try {
            final PipedOutputStream pos = new PipedOutputStream (pis);
            final Session session = Session.currentSession();

            execute (new Runnable () {
                    public void run () {
                        try {
                            getEntitiesSince (session, pos, timestamp);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE,
                                       "get entities since "+timestamp, ex);
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
        }
        catch (Exception ex){
            logger.log(Level.SEVERE, "get entities since "+timestamp, ex);
            throw new RegistryException
                ("get entities since "+timestamp, ex);
        }
        return pis;
    }

    /**
     * Streams every accessible entity whose LastUpdate key is at or after timestamp, recording
     * each in the session's open transactions, with a flush and reset every 5000 objects.
     */
    protected void getEntitiesSince (Session session,
                                     OutputStream os, long timestamp)
        throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream (os);
        SecondaryCursor cursor = null;
        try {
            SecondaryDatabase index = getLastUpdateIndex ();
            cursor = index.openCursor
                (null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            Queue<XRef> txns = getSessionTransactions (session);
            int count = 0;
            while (OperationStatus.SUCCESS
                   == cursor.getNextNoDup(key, data, null)) {
                Long time = LongBinding.entryToLong(key);
                // All entities sharing a qualifying timestamp are read through getNextDup.
                if (time >= timestamp) {
                    do {
                        Entity e = entryToEntity (data, Entity.class);
                        // Inside do-while, continue jumps to the getNextDup condition, so a hidden
                        // entity still advances the cursor.
                        if (!isEntityAccessible(e)) {
                            continue;
                        }
                        
                        for (XRef x : txns) {
                            Database db = sessDb.get(x);
                            if (OperationStatus.SUCCESS
                                == db.putNoOverwrite(null, key, EmptyEntry)) {
                                x.setSize(x.getSize()+1);
                            }
                        }
                        oos.writeUnshared(e);
                        // Periodic flush and reset, as in streamEntities but every 5000.
                        if (++count % 5000 == 0) {
                            oos.flush();
                            oos.reset();
                        }
                    }
                    while (OperationStatus.SUCCESS
                           == cursor.getNextDup(key, data, null));
                }
            }
            oos.flush();

            for (XRef x : txns)
                getXRefRegistry().update(x);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies entities from the data source's registry of the same class into this one. The whole
     * source is copied the first time and only changes since the data source's XRef last update
     * afterwards. Each entity gets a fresh local id and the XRef tag, is stored and queued for
     * indexing; returns the number imported.
     */
    public long importDataSource (DataSource ds) throws RegistryException {
        if (ds.getId() == null) {
            throw new IllegalArgumentException
                ("Data source doesn't seem to be registered");
        }
        DataSourceLocator locator = new DataSourceLocator (ds);
        EntityRegistry registry = locator.getRegistry(getClass());
        XRefRegistry xreg = getRegistry(BDbXRefRegistry.class);

        long lastUpdate =  0;
        // The data source's latest XRef carries the time of its last import; none means a first
        // import.
        XRef xref = xreg.getLastXRef(ds);
        if (xref == null) {
            xref = xreg.createXRef(ds);
        }
        else {
            lastUpdate = xref.getLastUpdate();
        }
        
        long count = 0;
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        // Captured before streaming begins; it becomes the LastUpdate time when anything is
        // imported.
        long timestamp = new Date ().getTime();
        try {
            logger.info("Importing registry "+registry.getName()
                        +" from data source "+ds);
            // lastUpdate 0 selects the full stream, otherwise only entities changed since then.
            ObjectInputStream ois = new ObjectInputStream
                (lastUpdate == 0
                 ? registry.getEntities(0)
                 : registry.getEntitiesSince(lastUpdate));
            for (;;) {
                // Loops until readObject throws EOFException at end of stream.
                Entity e = (Entity)ois.readObject();
                Entity xe = importEntity
                    (locator, xref, e, key, data);
                // Each imported entity is tagged with the data source's XRef.
                xe.addXRef(xref.getId());
                xput (key, entityToEntry (xe, data));
                enqueueIndexing(xe);
                ++count;
            }
        }
        catch (EOFException ex) {
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Registry "+registry.getName()
                       +" of DataSource "+ds.getURI(), ex);
        }
        
        logger.info(count+" entities imported!");
        // mark the import time
        if (count > 0) {
            try {
                lastUpdate(true, timestamp);
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Last update", ex);
            }
        }
        
        return count;
    }

    /**
     * Reports how many source entities changed since the data source's last import without
     * importing them; with no XRef yet, every entity with a timestamp at or after 0 counts.
     */
    public long checkDataSource (DataSource ds) throws RegistryException {
        if (ds.getId() == null) {
            throw new IllegalArgumentException
                ("Data source doesn't seem to be registered");
        }
        DataSourceLocator locator = new DataSourceLocator (ds);
        EntityRegistry registry = locator.getRegistry(getClass());
        XRefRegistry xreg = getRegistry(BDbXRefRegistry.class);

        long lastUpdate =  0;
        XRef xref = xreg.getLastXRef(ds);
        if (xref != null) {
            lastUpdate = xref.getLastUpdate();
        }
        long count = 0;
        try {
            count = registry.getEntityCountSince(lastUpdate);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "checkDataSource", ex);
            throw new RegistryException ("checkDataSource", ex);
        }        
        
        return count;
    }
    
    /**
     * Default import step: assigns a new local id and writes it into key. The entity must be a
     * DefaultEntity; subclasses may transform it further.
     */
    protected Entity importEntity
        (DataSourceLocator locator, XRef xref, Entity e,
         DatabaseEntry key, DatabaseEntry data) throws Exception {
        ((DefaultEntity)e).setId(getNextId (key));
        return e;
    }

    /**
     * Returns entities in index key order for an indexed field. An entity with several values
     * appears once per value. values.length caps the result, and a zero-length array means no cap.
     */
    public <T extends Entity> T[] getEntities (final String field,
                                               T[] values)
        throws RegistryException {
        SecondaryDatabase index = indexes.get(field);
        if (index == null) {
            throw new RegistryException ("Field "+field+" is not indexed!");
        }
        
        List<Entity> vec = new ArrayList<Entity>();
        try {
            SecondaryCursor cursor = null;
            try {
                cursor = index.openCursor
                    (null, CursorConfig.READ_UNCOMMITTED);
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                while (OperationStatus.SUCCESS ==
                       cursor.getNext(key, data, LockMode.READ_UNCOMMITTED)) {
                    Entity e = entryToEntity (data, Entity.class);
                    if (!isEntityAccessible(e))
                        continue;
                    
                    // For example, a 10-slot array stops the scan after 10 accessible entities.
                    if (values.length == 0 || vec.size() < values.length)
                        vec.add(e);
                    else
                        break;
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();

            }
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }

        return vec.toArray (values);
    }

    /**
     * Returns entities whose indexed field equals groupBy, converted to key bytes by the index's
     * own creator, capped by values.length unless that is 0.
     */
    public <T extends Entity> T[] getEntities
        (final String field, final Object groupBy,  T[] values)
        throws RegistryException {
        SecondaryDatabase index = indexes.get(field);
        if (index == null) {
            throw new RegistryException ("Field "+field+" is not indexed!");
        }
        
        List<Entity> vec = new ArrayList<Entity>();
        try {
            SecondaryCursor cursor = null;
            try {
                cursor = index.openCursor
                    (null, CursorConfig.READ_UNCOMMITTED);
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                EntityMultiKeyCreator creator = (EntityMultiKeyCreator)
                    index.getConfig().getMultiKeyCreator();
                // The creator turns groupBy into the key bytes the index stores.
                creator.objectToKeyEntry(groupBy, key);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                    do {
                        Entity e = entryToEntity (data, Entity.class);
                        if (!isEntityAccessible(e))
                            continue;
                        
                        vec.add(e);
                    }
                    // The cap is checked before moving on, so the cursor is not advanced once the
                    // array is full; a skipped entity still reaches this condition.
                    while ((values.length == 0
                            || vec.size() < values.length)
                           && OperationStatus.SUCCESS ==
                           cursor.getNextDup(key, data, LockMode.READ_UNCOMMITTED));
                }
            }
            finally {
                if (cursor != null)
                    cursor.close();

            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Get entities", ex);
            throw new RegistryException (ex);
        }

        return vec.toArray (values);
    }
    
    public InputStream getEntities (XRef xref)
        throws RegistryException {
        return getEntities (xref, 0);
    }

    /**
     * Streams the XRef's entities, at most limited of them when limited is positive. An expired
     * XRef is rejected before any thread starts.
     */
    public InputStream getEntities (XRef xref, final int limited)
        throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        // Checked before the pipe is connected, so no worker is left writing to an unread pipe.
        if (xref.isExpired()) {
            throw new RegistryException ("XRef "+xref.getId()+" is expired!");
        }
        
        try {
            final PipedOutputStream pos = new PipedOutputStream (pis);
            execute (new Runnable () {
                    public void run () {
                        try {
                            getEntities (pos, xref, limited);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, "Getting entities", ex);
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
        }
        catch (Exception ex) {
            throw new RegistryException (ex);
        }
        
        return pis;
    }

    /**
     * Streams the result of combining several XRefs by op; at least one id is required.
     */
    public InputStream join (final JoinOp op, final String... xrefs)
        throws RegistryException {
        if (xrefs == null || xrefs.length == 0)
            throw new RegistryException ("Not enough arguments for join");
        
        PipedInputStream pis = new PipedInputStream ();
        try {
            final PipedOutputStream pos = new PipedOutputStream (pis);
            execute (new Runnable () {
                    public void run () {
                        try {
                            join (pos, op, xrefs);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, "join error", ex);
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
        }
        catch (Exception ex) {
            throw new RegistryException (ex);
        }
        
        return pis;
    }

    /**
     * Positions one duplicate cursor per found XRef at its first entity, then dispatches on op.
     * The cursor list keeps argument order among found ids, which fixes what left and right mean
     * for the exclude joins.
     */
    protected void join (OutputStream os, JoinOp op, String... xrefs)
        throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream (os);
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        // Partial data avoids fetching entity records while only positioning cursors.
        data.setPartial(true);
        
        SecondaryCursor[] cursors = new SecondaryCursor[0];
        SecondaryCursor cursor = null;
        try {
            SecondaryDatabase db = getIndex("XRef");
            cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            // Every requested id is kept, including ones not found, and the AND/XOR tests compare
            // against this full set.
            Set<String> refs = new HashSet<String>();
            List<SecondaryCursor> curs = new ArrayList<SecondaryCursor>();
            for (int i = 0; i < xrefs.length; ++i) {
                String id = xrefs[i];
                // Added before the lookup, so a missing id still counts in refs.
                refs.add(id);
                StringBinding.stringToEntry(id, key);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey (key, data, null)) {
                    // dup(true) clones the cursor at its current position, so the shared lookup
                    // cursor can move on.
                    curs.add(cursor.dup(true));
                }
                else {
                    logger.warning("XRef "+id+" not found!");
                }
            }

            // When no id was found, nothing is written beyond the stream header.
            if (!curs.isEmpty()) {
                cursors = curs.toArray(new SecondaryCursor[0]);
                switch (op) {
                case AND:
                    joinAND (oos, refs, cursors);
                    break;
                case OR:
                    joinOR (oos, refs, cursors);
                    break;
                case XOR:
                    joinXOR (oos, refs, cursors);
                    break;
                case LEFT_EXCLUDE:
                    joinLeftExclude (oos, refs, cursors);
                    break;
                case RIGHT_EXCLUDE:
                    joinRightExclude (oos, refs, cursors);
                    break;
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
            for (Cursor c : cursors) {
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Walks only the first XRef's entities and keeps those whose "XRef" field contains every
     * requested id. For example, with A and B, an entity in A tagged {A,B} is written and one
     * tagged {A} is not.
     */
    void joinAND (ObjectOutputStream oos, Set<String> xrefs,
                  SecondaryCursor[] cursors) throws Exception {
        SecondaryCursor cursor = cursors[0];
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        int total = 0;
        // getCurrent re-reads the record at the cloned position with full data, since these
        // entries are not partial.
        if (OperationStatus.SUCCESS ==
            cursor.getCurrent(key, data, null)) {
            do {
                Entity e = entryToEntity (data, Entity.class);
                int c = 0;
                for (String x : xrefs) {
                    if (e.contains("XRef", x))
                        ++c;
                }

                // Full match on every requested id.
                if (c == xrefs.size()) {
                    oos.writeUnshared(e);
                    ++total;
                    if (total % 1000 == 0) {
                        oos.flush();
                        oos.reset();
                    }
                }
            }
            while (OperationStatus.SUCCESS
                   == cursor.getNextDup(key, data, null));
        }
        logger.info(total+" entities streamed!");
    }

    /**
     * Union: copies every member of every XRef into a temporary database keyed by primary key,
     * then streams it once, so an entity in several XRefs is written once.
     */
    void joinOR (ObjectOutputStream oos, Set<String> xrefs,
                 SecondaryCursor[] cursors) throws Exception {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();        
        Database tempDb = getEnv()
            .openDatabase(null,
                          getName()+"-tempDb-"+EntityIdGenerator.randomId(),
                          createTempDatabaseConfig ());
        DatabaseEntry pkey = new DatabaseEntry ();
        int total = 0;
        for (SecondaryCursor cursor : cursors) {
            if (OperationStatus.SUCCESS ==
                cursor.getCurrent(key, pkey, data, null)) {
                do {
                    // putNoOverwrite keeps the first copy and returns KEYEXIST for repeats, so
                    // total counts unique entities.
                    if (OperationStatus.SUCCESS ==
                        tempDb.putNoOverwrite(null, pkey, data)) {
                        ++total;
                    }
                }
                while (OperationStatus.SUCCESS
                       == cursor.getNextDup(key, pkey, data, null));
            }
        }
        logger.info(total+" unique entities span "
                    +xrefs.size()+" xrefs!");

        // now stream
        Cursor cursor = null;
        try {
            total = 0;
            // Streams in the temporary database's key order, with a flush and reset every 1000.
            cursor = tempDb.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            while (OperationStatus.SUCCESS ==
                   cursor.getNext(key, data, null)) {
                Entity e = entryToEntity (data, Entity.class);
                if (isEntityAccessible(e)) {
                    oos.writeUnshared(e);
                    ++total;
                    if (total % 1000 == 0) {
                        oos.flush();
                        oos.reset();
                    }
                }
            }
            oos.flush();            
        }
        finally {
            if (cursor != null)
                cursor.close();

            // Close and remove the temporary database even when streaming fails.
            String name = tempDb.getDatabaseName();
            tempDb.close();
            getEnv().removeDatabase(null, name);
        }
    }

    /**
     * Walks only the first XRef's entities and writes those missing at least one requested id. For
     * example, with A and B, an entity tagged {A} is written and one tagged {A,B} is not.
     */
    void joinXOR (ObjectOutputStream oos, Set<String> xrefs,
                  SecondaryCursor[] cursors) throws Exception {
        SecondaryCursor cursor = cursors[0];
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        int total = 0;
        if (OperationStatus.SUCCESS ==
            cursor.getCurrent(key, data, null)) {
            do {
                Entity e = entryToEntity (data, Entity.class);
                int c = 0;
                for (String x : xrefs) {
                    if (e.contains("XRef", x))
                        ++c;
                }
                // Fewer matches than requested ids means the entity is not in all of them.
                if (c < xrefs.size()) {
                    oos.writeUnshared(e);
                    ++total;
                    if (total % 1000 == 0) {
                        oos.flush();
                        oos.reset();
                    }
                }
            }
            while (OperationStatus.SUCCESS
                   == cursor.getNextDup(key, data, null));
        }
        logger.info(total+" entities streamed!");
    }

    /**
     * Streams members of the XRef at position exclude that belong to none of the others. The
     * others are first merged into a temporary database, then each member of the chosen XRef is
     * written only if its key is absent there. For example, left exclude over A, B, C gives A
     * minus (B union C).
     */
    void joinExclude (ObjectOutputStream oos, Set<String> xrefs,
                      int exclude, SecondaryCursor[] cursors)
        throws Exception {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Database tempDb = getEnv()
            .openDatabase(null,
                          getName()+"-tempDb-"+EntityIdGenerator.randomId(),
                          createTempDatabaseConfig ());
        DatabaseEntry pkey = new DatabaseEntry ();
        int total = 0;
        for (SecondaryCursor cursor : cursors) {
            // Cursors are compared by identity to skip the chosen one.
            if (cursor != cursors[exclude]) {
                if (OperationStatus.SUCCESS ==
                    cursor.getCurrent(key, pkey, data, null)) {
                    do {
                        if (OperationStatus.SUCCESS ==
                            tempDb.putNoOverwrite(null, pkey, data)) {
                            ++total;
                        }
                    }
                    while (OperationStatus.SUCCESS
                           == cursor.getNextDup(key, pkey, data, null));
                }
            }
        }
        logger.info(total+" unique entities!");

        SecondaryCursor cursor = cursors[exclude];
        Cursor c = null;
        try {
            c = tempDb.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            total = 0;
            if (OperationStatus.SUCCESS ==
                cursor.getCurrent(key, pkey, data, null)) {
                do {
                    // Decoded before the lookup below, because getSearchKey overwrites data.
                    Entity e = entryToEntity (data, Entity.class);
                    // NOTFOUND in the merged set means no other XRef contains this entity.
                    if (OperationStatus.NOTFOUND ==
                        c.getSearchKey(pkey, data, null)) {
                        oos.writeUnshared(e);
                        ++total;
                        if (total % 1000 == 0) {
                            oos.flush();
                            oos.reset();
                        }
                    }
                }
                while (OperationStatus.SUCCESS == 
                       cursor.getNextDup(key, pkey, data, null));
                oos.flush();
            }
            logger.info(total+" entities survived!");
        }
        finally {
            if (c != null)
                c.close();

            String name = tempDb.getDatabaseName();
            tempDb.close();
            getEnv().removeDatabase(null, name);
        }
    }
    
    /**
     * Left exclude keeps the first found XRef's members that are in none of the others.
     */
    void joinLeftExclude (ObjectOutputStream oos, Set<String> xrefs,
                          SecondaryCursor[] cursors)
        throws Exception {
        joinExclude (oos, xrefs, 0, cursors);
    }

    /**
     * Right exclude uses the last found XRef instead.
     */
    void joinRightExclude (ObjectOutputStream oos, Set<String> xrefs,
                           SecondaryCursor[] cursors)
        throws Exception {
        joinExclude (oos, xrefs, cursors.length-1, cursors);
    }

    /**
     * If the XRef is an open session transaction, streams entities whose keys were recorded there,
     * reading current data from the primary database and skipping keys no longer stored. Otherwise
     * streams the XRef's members from the "XRef" index. limited of 0 or less means no limit.
     */
    protected void getEntities(OutputStream os, XRef xref, int limited)
        throws Exception {
        final ObjectOutputStream oos = new ObjectOutputStream (os);
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Cursor cursor = null;
        try {
            // A temporary database exists only for transaction XRefs.
            Database db = sessDb.get(xref);
            int cnt = 0;
            if (db != null) {
                //scan the associated db 
                cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
                while (OperationStatus.SUCCESS ==
                       cursor.getNext(key, data, LockMode.READ_UNCOMMITTED)
                       && (limited <= 0 || cnt < limited)) {
                    //fetch the entity from the primary db
                    if (OperationStatus.SUCCESS == xget (key, data)) {
                        Entity e = entryToEntity(data, Entity.class);
                        if (isEntityAccessible(e)) {
                            oos.writeUnshared(e);
                            ++cnt;
                        }
                    }
                }
                oos.flush();
            }
            else { // default search
                // Plain XRef: members come straight from the "XRef" index.
                db = getIndex("XRef");
                cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
                StringBinding.stringToEntry(xref.getId(), key);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                    do {
                        Entity e = entryToEntity (data, Entity.class);
                        if (isEntityAccessible(e)) {
                            oos.writeUnshared(e);
                            ++cnt;
                        }
                    }
                    while (OperationStatus.SUCCESS
                           == cursor.getNextDup
                           (key, data, LockMode.READ_UNCOMMITTED)
                           && (limited <= 0 || cnt < limited));
                    
                    oos.flush();
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Single-value form of the indexed lookup below.
     */
    public InputStream findEntities
        (String field, Object value) throws RegistryException {
        return findEntities (field, Collections.singleton(value));
    }
    
    /**
     * Streams entities whose indexed field matches any of the values. For an unindexed field the
     * pipe is closed at once, so the reader sees end of stream.
     */
    public InputStream findEntities
        (final String field, final Collection values)
        throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        try {
            final PipedOutputStream pos = new PipedOutputStream (pis);
            SecondaryDatabase index = indexes.get(field);
            if (index != null) {
                final Session session = Session.currentSession();
                execute (new Runnable () {
                        public void run () {
                            try {
                                findEntities (session, pos, field, values);
                            }
                            catch (Exception ex) {
                                logger.log(Level.SEVERE,
                                           "Streaming entities", ex);
                            }
                            finally {
                                try {
                                    pos.close();
                                }
                                catch (IOException ex) {}
                            }
                        }
                    });
            }
            else {
                // No worker is started; closing here ends the reader's stream immediately.
                pos.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw new RegistryException (ex);
        }
        return pis;
    }

    /**
     * For each value, streams every accessible entity under that key, records into the session's
     * open transactions, and saves those XRefs when done.
     */
    protected void findEntities
        (Session session, OutputStream os, String field,
         Collection values) throws Exception {
        SecondaryCursor cursor = null;
        try {
            ObjectOutputStream oos = new ObjectOutputStream (os);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            SecondaryDatabase index = indexes.get(field);
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            Queue<XRef> txns = getSessionTransactions (session);
            // The index's own creator converts each value to key bytes.
            EntityMultiKeyCreator creator =
                (EntityMultiKeyCreator)index.getConfig().getMultiKeyCreator();
            int cnt = 0;
            for (Iterator it = values.iterator(); it.hasNext();) {
                Object value = it.next();
                creator.objectToKeyEntry(value, key);
                if (OperationStatus.SUCCESS ==
                    cursor.getSearchKey(key, data, null)) {
                    do {
                        Entity e = entryToEntity (data, Entity.class);
                        if (!isEntityAccessible(e)) {
                            continue;
                        }
                        
                        for (XRef x : txns) {
                            Database db = sessDb.get(x);
                            if (OperationStatus.SUCCESS
                                == db.putNoOverwrite(null, key, EmptyEntry)) {
                                x.setSize(x.getSize()+1);
                            }
                        }
                        
                        oos.writeUnshared(e);
                        if (++cnt % 1000 == 0) {
                            oos.flush();
                            oos.reset();
                        }
                    }
                    while (OperationStatus.SUCCESS
                           == cursor.getNextDup(key, data, null));
                }
            }

            for (XRef x : txns)
                getXRefRegistry().update(x);
        }
        finally {
            if (cursor != null)
                cursor.close();            
        }
    }

    /**
     * Full scan matching entities against every (field, value) constraint; an empty map matches
     * every accessible entity.
     */
    protected void findEntities (Session session, OutputStream os,
                                 Map<String, Object> cons) throws Exception {
        ObjectOutputStream oos = new ObjectOutputStream (os);
        Cursor cursor = null;
        try {
            cursor = primaryDb.openCursor (null, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            Queue<XRef> txns = getSessionTransactions (session);
            while (OperationStatus.SUCCESS ==
                   cursor.getNext(key, data, LockMode.READ_UNCOMMITTED)) {
                Entity ent =  entryToEntity (data, Entity.class);
                if (!isEntityAccessible(ent)) {
                    continue;
                }
                
                // now match up the fields
                int cnt = 0;
                // An entity passes only when it contains every constraint pair, so cnt must reach
                // cons.size().
                for (Map.Entry<String, Object> e : cons.entrySet()) {
                    if (ent.contains(e.getKey(), e.getValue()))
                        ++cnt;
                }

                if (cnt == cons.size()) {
                    for (XRef x : txns) {
                        Database db = sessDb.get(x);
                        if (OperationStatus.SUCCESS
                            == db.putNoOverwrite(null, key, EmptyEntry)) {
                            x.setSize(x.getSize()+1);
                        }
                    }                   
                    oos.writeUnshared(ent);
                }                    
            }

            for (XRef x : txns)
                getXRefRegistry().update(x);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Streams entities matching all constraints, from a pool thread and through a pipe.
     */
    public InputStream findEntities (Map<String, Object> constraints)
        throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        try {
            final PipedOutputStream pos = new PipedOutputStream (pis);
            final Session session = Session.currentSession();
            execute (new Runnable () {
                    public void run () {
                        try {
                            findEntities (session, pos, constraints);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, ex.getMessage());
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw new RegistryException (ex);
        }
        return pis;
    }

    /**
     * Rewrites a registered entity and queues it for re-indexing when the put succeeds.
     * TOPIC_UPDATE is published whatever the put returned. Returns whether the put succeeded.
     */
    public <T extends Entity> boolean update(T entity)
        throws RegistryException {
        if (entity.getId() == null) {
            throw new IllegalArgumentException
                ("Trying to update an entity that hasn't "
                 +"been registered: "+entity);
        }
        
        OperationStatus status = OperationStatus.KEYEMPTY;
        Transaction txn = null;
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(entity.getId(), key);
            // Fields whose names start with '#' are transient markers such as "#topic": they are
            // removed before storing and put back afterwards, so they are never persisted but the
            // caller's object keeps them.
            Map<String, Object> temp = new HashMap<String, Object>();
            for (String f : entity.fields()) {
                if (f.startsWith("#")) {
                    Object obj = entity.remove(f);
                    temp.put(f, obj);
                }
            }
            
            status = xput (key, entityToEntry (entity, data));
            if (status == OperationStatus.SUCCESS) {
                enqueueIndexing(entity);
            }

            // Restores the stripped '#' fields on the caller's entity.
            for (Map.Entry<String, Object> me : temp.entrySet()) {
                entity.set(me.getKey(), me.getValue());
            }
            
            // Subscribers receive the entity with its '#' fields restored.
            MessageQueue.publish(TOPIC_UPDATE, entity);
        }
        catch (Throwable e) {
            throw e;
        }
        
        return status == OperationStatus.SUCCESS;
    }
    
    /**
     * Removes a field value from a stored entity, or the whole field when value is null. The
     * record is rewritten only if something was removed. Returns false for an unknown id. No
     * re-indexing is queued and no event is published.
     */
    public boolean remove
        (String entId, String field, Object value) throws RegistryException {
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(entId, key);
            boolean ok = false;
            if (OperationStatus.SUCCESS == xget (key, data)) {
                Entity e = entryToEntity(data, Entity.class);
                // A null value removes the whole field.
                if (value == null)
                    ok = null != e.remove (field);
                else
                    ok = e.remove(field, value);
                // Unchanged entities are not written back.
                if (ok) {
                    ok = OperationStatus.SUCCESS == xput (e, key, data);
                }
            }
            return ok;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    /**
     * Adds a value to a stored entity's field unless it is already present; null values and
     * unknown ids return false.
     */
    public boolean add (String entId, String field, Object value) 
        throws RegistryException {
        if (value == null)
            return false;
        
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(entId, key);
            boolean ok = false;
            if (OperationStatus.SUCCESS == xget (key, data)) {
                Entity e = entryToEntity(data, Entity.class);
                // Avoids duplicate values, so adding an existing value returns false and writes
                // nothing.
                if (!e.contains(field, value)) {
                    e.add(field, value);
                    ok = OperationStatus.SUCCESS == xput (e, key, data);
                }
            }
            return ok;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Replaces a field's value on a stored entity; a null value removes the field instead.
     */
    public boolean set (String entId, String field, Object value)
        throws RegistryException {
        if (value == null)
            return remove (entId, field, value);
        
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(entId, key);
            boolean ok = false;
            if (OperationStatus.SUCCESS == xget (key, data)) {
                Entity e = entryToEntity(data, Entity.class);
                e.set(field, value);
                ok = OperationStatus.SUCCESS == xput (e, key, data);
            }
            return ok;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Deletes the entity record, and with it its entries in every secondary, then on success
     * queues the Lucene deletion, stamps LastUpdate and publishes TOPIC_DELETE.
     */
    public <T extends Entity> boolean remove(T entity)
        throws RegistryException {
        OperationStatus status = OperationStatus.KEYEMPTY;
        try {
            DatabaseEntry key = new DatabaseEntry ();
            StringBinding.stringToEntry(entity.getId(), key);
            // JE removes the record's secondary entries as part of the primary delete.
            status = xdel (getPrimaryDb(), key);
            if (status == OperationStatus.SUCCESS) {
                // Lucene removal happens in the background deleter.
                enqueueIndexDeletion (entity);
                lastUpdate (true); //mark last update

                MessageQueue.publish(TOPIC_DELETE, entity);
            }
        }
        catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RegistryException (ex);
        }
        
        return status == OperationStatus.SUCCESS;
    }

    /**
     * Names the Entity interface that identifies a class in link names. An interface is its own
     * answer; a class gives its first directly implemented interface that extends Entity. Returns
     * null when none of its direct interfaces does.
     */
    protected static String getEntityClassName (Class<? extends Entity> clazz) {
        if (clazz.isInterface())
            return clazz.getName();
        
        // Only interfaces the class itself declares are examined.
        Class[] classes = clazz.getInterfaces();
        for (Class c : classes) {
            if (Entity.class.isAssignableFrom(c))
                return c.getName();
        }

        return null;
    }
    
    /**
     * Lists linker interfaces that have a link database, by loading the class name after the last
     * '-' of each map key.
     */
    public Class<? extends Entity>[] getAvailableLinks () {
        Set<Class<? extends Entity>> links
            = new HashSet<Class<? extends Entity>>();
        for (String name : linksDb.keySet()) {
            // For example, "tripod.core.Entity-p.Q" yields the class name "p.Q"; unloadable names
            // are logged and skipped.
            int pos = name.lastIndexOf("-");
            if (pos > 0) {
                String c = name.substring(pos+1);
                try {
                    Class ref = Class.forName(c);
                    links.add(ref);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Can't lookup class "+c, ex);
                }
            }
        }
        return links.toArray(new Class[0]);
    }

    /**
     * -1 when no link database exists for this linker; none is created to answer.
     */
    public long getLinkCount (Class<? extends Entity> linker)
        throws RegistryException {
        try {
            Database db = getLinkDb (linker, false);
            return db != null ? db.count() : -1l;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Rewrites each link with its last-update time set to now, creating the link database if
     * needed; returns how many puts succeeded.
     */
    public int updateLink (Class<? extends Entity> linker,
                           LinkEntity... links) throws RegistryException {
        Database linkDb = getLinkDb (linker);        
        int cnt = 0;
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            for (LinkEntity link : links) {
                StringBinding.stringToEntry(link.getId(), key);
                // Stamped before serialization so the stored record carries the new time.
                link.setLastUpdateNow();
                if (OperationStatus.SUCCESS ==
                    xput (linkDb, key, entityToEntry (link, data))) {
                    ++cnt;
                }
                else {
                    logger.log(Level.WARNING, "Can't update link "+link);
                }
            }
            return cnt;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    /**
     * Deletes each link by id and queues its Lucene removal; returns how many were deleted.
     */
    public int removeLink (Class<? extends Entity> linker,
                           LinkEntity... links) throws RegistryException {
        Database linkDb = getLinkDb (linker);
        
        int cnt = 0;
        try {
            DatabaseEntry key = new DatabaseEntry ();
            for (LinkEntity link : links) {
                StringBinding.stringToEntry(link.getId(), key);
                if (OperationStatus.SUCCESS == xdel (linkDb, key)) {
                    // The deleter builds the Lucene id from the link's external object; without
                    // the linker class there, deleteEntityIndex logs a warning and skips it.
                    enqueueIndexDeletion (link);
                    ++cnt;
                }
                else {
                    logger.log(Level.WARNING, "Can't delete link "+link);
                }
            }
            return cnt;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }    

    /**
     * Creates or extends a link from sourceId to each non-null target, adds the given XRef tags,
     * stores it and queues it for indexing; returns the links written.
     */
    public LinkEntity[] addLink (String[] xrefs,
                                 Class<? extends Entity> linker,
                                 String sourceId, String... targetIds)
        throws RegistryException {
        if (sourceId == null) {
            throw new IllegalArgumentException ("Source Id can't be null");
        }
        
        try {
            Database linkDb = getLinkDb (linker);
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            Vector<LinkEntity> links = new Vector<LinkEntity>();
            for (String e : targetIds) {
                if (e != null) {
                    LinkEntity link = new DefaultLinkEntity (sourceId, e);
                    StringBinding.stringToEntry(link.getId(), key);
                    // An existing link is reloaded so tags it already carries are kept.
                    if (OperationStatus.SUCCESS == xget (linkDb, key, data)) {
                        //already existing
                        link = entryToEntity (data, LinkEntity.class);
                    }
                    
                    // Null or empty xrefs add no tags.
                    if (xrefs != null && xrefs.length > 0)
                        link.addXRef(xrefs);
                    xput (linkDb, key, entityToEntry (link, data));
                    links.add(link);
                    
                    // Set after storing; the indexer reads the linker class from here to build the
                    // Lucene id and class field.
                    link.setExtObj(linker); //hack to pass the linkClass
                    enqueueIndexing(link);
                }
            }
            return links.toArray(new LinkEntity[0]);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    /**
     * Streams the source entities of every link of this linker whose target is refId.
     */
    public InputStream getEntityStream (Class<? extends Entity> clazz,
                                        String refId) throws RegistryException {
        PipedInputStream pis = new PipedInputStream ();
        try {
            ObjectOutputStream oos = new ObjectOutputStream
                (new PipedOutputStream (pis));
            final SecondaryDatabase dstDb = getLinkDstIndex (clazz);
            execute (new Runnable () {
                    public void run () {
                        streamLinkEntities
                            (oos, dstDb, refId);
                    }
                });
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "stream link entities", ex);
            throw new RegistryException ("stream link entities", ex);
        }
        return pis;
    }

    /**
     * For each link keyed by refId in the target index, loads the link's source entity from the
     * primary database and writes it if accessible, with a flush and reset every 1000.
     */
    void streamLinkEntities (ObjectOutputStream oos,
                             SecondaryDatabase dstDb,
                             String refId) {
        SecondaryCursor cursor = null;
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            StringBinding.stringToEntry(refId, key);
            cursor = dstDb.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            int cnt = 0;
            if (OperationStatus.SUCCESS ==
                cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                do {
                    LinkEntity le = entryToEntity(data, LinkEntity.class);
                    // key and data are reused for the primary lookup; getNextDup moves by the
                    // cursor's position, so overwriting them does not disturb the iteration.
                    StringBinding.stringToEntry(le.getSource(), key);
                    if (xget (key, data) == OperationStatus.SUCCESS) {
                        Entity e = entryToEntity(data, Entity.class);
                        if (isEntityAccessible(e)) {
                            oos.writeUnshared(e);
                            ++cnt;
                            if (cnt % 1000 == 0) {
                                oos.flush();
                                oos.reset();
                            }
                        }
                    }
                }
                while (OperationStatus.SUCCESS ==
                       cursor.getNextDup(key,data, null));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "stream link entities", ex);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
                oos.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Stream link entities", ex);
            }
        }
    }

    /**
     * Returns every link stored under entId in the given link index, or an empty array when the
     * index is null or has no such key.
     */
    protected LinkEntity[] getLinkEntities (SecondaryDatabase index, String entId)
        throws DatabaseException {
        LinkEntity[] links = new LinkEntity[0];
        if (index == null)
            return links;
        
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        SecondaryCursor cursor = null;
        try {
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            StringBinding.stringToEntry(entId, key);
            if (OperationStatus.SUCCESS ==
                cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                // The array is sized by the duplicate count taken before reading.
                int count = cursor.count(); //number of link entries
                links = new LinkEntity[count];
                int cnt = 0;
                do {
                    LinkEntity link = entryToEntity (data, LinkEntity.class);
                    links[cnt++] = link;
                }
                // The cnt bound keeps the loop within the array.
                while (cnt < count && OperationStatus.SUCCESS ==
                       cursor.getNextDup(key, data, LockMode.READ_UNCOMMITTED));
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return links;
    }
    
    public LinkEntity[] getLinkEntitiesForSource
        (Class<? extends Entity> linker, String srcId) throws RegistryException {
        try {            
            return getLinkEntities
                (getLinkSrcIndex (linker), srcId);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    public LinkEntity[] getLinkEntitiesForTarget
        (Class<? extends Entity> linker, String dstId) throws RegistryException {
        try {
            return getLinkEntities
                (getLinkDstIndex (linker), dstId);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    /**
     * Counts links under entId without reading them; 0 when the index does not exist or the key is
     * absent.
     */
    protected long getLinkCount (SecondaryDatabase index, String entId)
        throws DatabaseException {
        if (index == null) // no link of this kind yet
            return 0;
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        // Zero-length partial data, so only the count is computed.
        data.setPartial(0, 0, true);
        SecondaryCursor cursor = null;
        long count = 0;
        try {
            cursor = index.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            StringBinding.stringToEntry(entId, key);
            if (OperationStatus.SUCCESS ==
                cursor.getSearchKey(key, data, LockMode.READ_UNCOMMITTED)) {
                count = cursor.count(); //number of link entries
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }
    
    /**
     * Links whose source is sourceId, which is the number of targets reachable from it.
     */
    public long getTargetLinkCount
        (Class<? extends Entity> linker, String sourceId)
        throws RegistryException {
        try {
            return getLinkCount (getLinkSrcIndex(linker), sourceId);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Links whose target is targetId, which is the number of sources pointing at it.
     */
    public long getSourceLinkCount
        (Class<? extends Entity> linker, String targetId)
        throws RegistryException {
        try {
            return getLinkCount (getLinkDstIndex(linker), targetId);
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    /**
     * Target ids of every link from sourceId.
     */
    public String[] getTargetLinks (Class<? extends Entity> linker,
                                    String sourceId) throws RegistryException {
        try {
            LinkEntity[] linkEnts = getLinkEntitiesForSource (linker, sourceId);
            String[] links = new String[linkEnts.length];
            for (int i = 0; i < links.length; ++i) {
                links[i] = linkEnts[i].getTarget();
            }            
            return links;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }

    public String[] getSourceLinks (Class<? extends Entity> linker,
                                    String targetId) throws RegistryException {
        try {
            LinkEntity[] linkEnts = getLinkEntitiesForTarget (linker, targetId);
            String[] links = new String[linkEnts.length];
            for (int i = 0; i < links.length; ++i) {
                links[i] = linkEnts[i].getSource();
            }
            return links;
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
    }
    
    /**
     * Adds the given XRef tags to every entity of source and rewrites each; returns how many
     * writes succeeded. The rewritten entities are not queued for re-indexing.
     */
    public int copy (XRef source, String... xrefs) throws RegistryException {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry pkey = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Cursor cursor = null;
        int cnt = 0;
        try {
            cursor = getIndex("XRef")
                .openCursor(null, CursorConfig.READ_UNCOMMITTED);
            StringBinding.stringToEntry(source.getId(), key);
            if (OperationStatus.SUCCESS ==
                cursor.getSearchKey(key, data, null)) {
                do {
                    Entity e = entryToEntity (data, Entity.class);
                    // Tags are added to the decoded copy, which is then stored under its own id.
                    e.addXRef(xrefs);
                    if (OperationStatus.SUCCESS ==
                        xput (e, pkey, data)) {
                        ++cnt;
                    }
                }
                while (OperationStatus
                       .SUCCESS == cursor.getNextDup(key, data, null));
            }
        }
        catch (DatabaseException ex) {
            throw new RegistryException (ex);
        }
        finally {
            try {
                if (cursor != null)
                    cursor.close();
            }
            catch (DatabaseException ex) {
                logger.log(Level.SEVERE, "Database error", ex);
            }
        }
        return cnt;
    }

    protected IndexReader getIndexReader () {
        return _indexReader;
    }

    protected IndexWriter getIndexWriter () {
        return indexWriter;
    }

    /**
     * offer never blocks; once 10000 entities are pending it declines the entity, and the indexer
     * daemon never sees it.
     */
    protected void enqueueIndexing (Entity entity) {
        //save for later
        indexingQueue.offer(entity);
    }

    /**
     * Same bounded, non-blocking behaviour as enqueueIndexing.
     */
    protected void enqueueIndexDeletion (Entity entity) {
        deletingQueue.offer(entity);
    }
    
    /**
     * Free-text values for the "text" field: name, synonyms, descriptions and every non-null
     * external id; the set removes repeats. A null name ends up in the set and is filtered out by
     * createEntityIndex.
     */
    protected Collection<String> getIndexingText (Entity entity) {
        Set<String> text = new HashSet<String>();
        text.add(entity.getName());
        for (String s : entity.getSynonyms()) {
            text.add(s);
        }
        for (String s : entity.get("Description", new String[0])) {
            text.add(s);
        }
        for (String xref : entity.getXRefs()) {
            Object[] extIds = entity.getExtIds(xref);
            for (Object xid : extIds) {
                if (xid != null)
                    text.add(xid.toString());
            }
        }
        return text;
    }

    /**
     * Indexes one entity synchronously, with extra caller text, and commits at once instead of
     * waiting for the committer.
     */
    public void indexEntity (Entity e, String... text)
        throws RegistryException {
        indexLocker.lock();
        try {
            // index and commit immediately
            createEntityIndex (e, true, text);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,
                       getName()+": Can't index entity "+e.getId(), ex);
            throw new RegistryException (ex);
        }
        finally {
            indexLocker.unlock();
        }
    }
    
    /**
     * Buffers deletion of the entity's Lucene document and returns the Lucene id used. Returns
     * null for a link entity without its linker class, which tells createEntityIndex to skip it.
     */
    protected String deleteEntityIndex (Entity entity) throws Exception {
        String id = entity.getId();
        if (entity instanceof LinkEntity) {
            LinkEntity le = (LinkEntity)entity;
            Class<? extends Entity> cls = (Class)le.getExtObj();
            if (cls == null) {
                logger.log(Level.WARNING,
                           getName()+" LinkEntity has no target Class");
                return null;
            }
            // Link documents use "<linkId>#<linker interface>", so the same link id under
            // different linkers maps to different documents, and searchField can split the two
            // parts.
            id = le.getId()+"#"+getEntityClassName (cls);
        }
        // Matches the keyword-indexed id field exactly.
        indexWriter.deleteDocuments(new Term(FieldIndexId, id));
        return id;
    }
    
    /**
     * Replaces the entity's Lucene document: the old one is deleted and a new one built from
     * caller text, getIndexingText and indexEntityFields; it is committed only when commit is
     * true.
     */
    protected void createEntityIndex (Entity entity, boolean commit,
                                      String... text) throws Exception {
        // now index the entity along with user provided text;
        // this will delete any previously index entity
        String id = deleteEntityIndex (entity);
        if (id == null) {
            return;
        }

        // The id is stored and not analyzed so searchField can read it back and deleteDocuments
        // can match it exactly.
        Document doc = new Document ();
        doc.add(new Field (FieldIndexId, id, Field.Store.YES,
                           Field.Index.NOT_ANALYZED));
        
        Set<String> allText = new HashSet<String>();
        if (text != null) {
            for (String tx : text) {
                allText.add(tx);
            }
        }           
        allText.addAll(getIndexingText (entity));
        for (String tx : allText) {
            // Null and empty strings are not indexed.
            if (tx != null && tx.length() > 0) {
                doc.add(new Field (FieldIndexText, tx, Field.Store.NO,
                                   Field.Index.ANALYZED));
            }
        }
            
        // Adds the structured fields.
        indexEntityFields (doc, entity);
        
        // now add the new document to the repository
        indexWriter.addDocument(doc);
        if (commit)
            indexWriter.commit();
    }

    /**
     * Runs a text search on a pool thread and streams the hits through a pipe. An IOException,
     * such as when the reader stops reading, is logged only at info level.
     */
    protected InputStream search (final String query, final int limited)
        throws RegistryException{
        try {
            PipedInputStream pis = new PipedInputStream ();
            final PipedOutputStream pos = new PipedOutputStream (pis);
            final Session session = Session.currentSession();
            execute (new Runnable () {
                    public void run () {
                        try {
                            searchText (session, pos, query, limited);
                        }
                        catch (IOException ex) {
                            logger.info(ex.getMessage());
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, getName()
                                       +": Text searching fails", ex);
                        }
                        finally {
                            try {
                                pos.close();
                            }
                            catch (IOException ex) {}
                        }
                    }
                });
        
            return pis;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Search failed: "+query, ex);
            throw new RegistryException (ex);
        }
    }
    
    public InputStream search (Query query) throws RegistryException {
        return search (query.getQuery(), query.getMaxResults());
    }

    /**
     * Collects search hits into the given array type; instances.length caps both the Lucene hit
     * count and the result, and 0 means no cap.
     */
    protected <T extends Entity> T[] search (String query, T[] instances)
        throws RegistryException {
        EntityStreamPager<T> pager = new EntityStreamPager<T>
            (search (query, instances.length));
        pager.start();

        Vector<T> results = new Vector<T>();
        Vector<T> page = new Vector<T>();
        // Pages until the stream ends or the array is filled.
        while (pager.nextPage(page)) {
            if (instances.length == 0) {
                results.addAll(page);
            }
            else {
                for (Iterator<T> it = page.iterator(); it.hasNext()
                         && results.size() < instances.length;)
                    results.add(it.next());
                
                if (results.size() == instances.length)
                    break;
            }
        }
        return results.toArray(instances);
    }
    
    public <T extends Entity> T[] search (Query query, T[] instances)
        throws RegistryException {
        return search (query.getQuery(), instances);
    }

    protected String[] getSearchIndexFields () {
        return IndexFields;
    }
    
    /**
     * Holds indexLocker so the committer cannot replace the searcher during a search.
     */
    protected void searchText (Session session, OutputStream os, String query,
                               int limited) throws Exception {
        indexLocker.lock();
        try {
            searchField (session, os, FieldIndexText, query, limited);
        }
        finally {
            indexLocker.unlock();
        }
    }
    
    /**
     * Analyzer for both indexing and query parsing, so query terms are tokenized like the index.
     * Standard analysis applies by default; ids, refs, checksums, link fields and every "_" field
     * are single keyword tokens.
     */
    protected Analyzer getSearchIndexAnalyzer () {
        PerFieldAnalyzerWrapper anal = new PerFieldAnalyzerWrapper
            (new StandardAnalyzer (Version.LUCENE_CURRENT)) {
                // the "_"+xref ext id fields are indexed NOT_ANALYZED
                final Analyzer keyword = new KeywordAnalyzer ();
                public TokenStream tokenStream (String field, Reader reader) {
                    return field.startsWith("_")
                        ? keyword.tokenStream(field, reader)
                        : super.tokenStream(field, reader);
                }
                public TokenStream reusableTokenStream
                    (String field, Reader reader) throws IOException {
                    return field.startsWith("_")
                        ? keyword.reusableTokenStream(field, reader)
                        : super.reusableTokenStream(field, reader);
                }
            };
        // Fields listed here are matched as whole values, for example an id containing spaces
        // stays one term.
        anal.addAnalyzer(FieldIndexId, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexXId, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexRef, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexNewRef, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexCrc, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexLinkSrc, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexLinkDst, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexLinkCls, new KeywordAnalyzer ());
        return anal;
    }
    
    /**
     * Adds structured fields: name, synonyms, CRC values and new refs without norms; numeric
     * creation and update times for range queries; each XRef id and its external ids; the names
     * and descriptions of the entity's XRefs; and source, target and class for links.
     */
    protected void indexEntityFields (Document doc, Entity e) {
        String name = e.getName();
        if (name != null) {
            doc.add(new Field (FieldIndexName, name, Field.Store.NO,
                               Field.Index.ANALYZED_NO_NORMS));
        }
        
        // Numeric fields support numeric range queries on creation and last update.
        NumericField nf = new NumericField (FieldIndexCreate);
        nf.setLongValue(e.getCreation());
        doc.add(nf);
        nf = new NumericField (FieldIndexUpdate);
        nf.setLongValue(e.getLastUpdate());
        doc.add(nf);
        
        for (String x : e.getNewRefs()) {
            doc.add(new Field (FieldIndexNewRef, x,
                               Field.Store.NO,
                               Field.Index.ANALYZED_NO_NORMS));
        }

        for (String s : e.getSynonyms()) {
            doc.add(new Field (FieldIndexSyn, s,
                               Field.Store.NO,
                               Field.Index.ANALYZED_NO_NORMS));
        }

        for (String s : e.get("CRC", new String[0])) {
            doc.add(new Field (FieldIndexCrc, s,
                               Field.Store.NO,
                               Field.Index.ANALYZED_NO_NORMS));
        }
                
        // Each external id is indexed twice: in the shared "xid" field and in a per-XRef "_<xref>"
        // field that getEntities(array, xref, extIds) queries.
        String[] xrefs = e.getXRefs();
        for (String s : xrefs) {
            doc.add(new Field(FieldIndexRef, s,
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            Object[] extIds = e.getExtIds(s);
            for (Object xid : extIds) {
                if (xid != null) {
                    doc.add(new Field
                            (FieldIndexXId, xid.toString(),
                             Field.Store.NO,
                             Field.Index.NOT_ANALYZED_NO_NORMS));
                    doc.add(new Field
                            ("_"+s, xid.toString(),
                             Field.Store.NO,
                             Field.Index.NOT_ANALYZED_NO_NORMS));
                }
            }
        }

        // XRef names and descriptions land in the free text, so searching an XRef's name finds its
        // members. A failed lookup is logged and the document is still indexed.
        try {
            XRefRegistry xreg = getXRefRegistry();
            for (XRef xf : xreg.getEntities(new XRef[0], xrefs)) {
                doc.add(new Field(FieldIndexText, xf.getName(),
                                  Field.Store.NO, Field.Index.ANALYZED));
                doc.add(new Field(FieldIndexRef, xf.getName(),
                                  Field.Store.NO, Field.Index.ANALYZED));
                for (String s : xf.get("Description", new String[0])) {
                    doc.add(new Field(FieldIndexText, s, Field.Store.NO,
                                      Field.Index.ANALYZED));
                }
            }
        }
        catch (RegistryException ex) {
            logger.log(Level.SEVERE, "Can't get XRef", ex);
        }
        
        // The linker class comes from the external object; createEntityIndex returns early for
        // links without it, so cls is set here.
        if (e instanceof LinkEntity) {
            LinkEntity le = (LinkEntity)e;
            Class cls = (Class)le.getExtObj();
            doc.add(new Field(FieldIndexLinkSrc, le.getSource(),
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexLinkDst, le.getTarget(),
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            doc.add(new Field(FieldIndexLinkCls, cls.getName(),
                              Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }
    
    /**
     * Runs a Lucene query on field, streams the matching entities and returns the total hit count,
     * which can exceed what was streamed.
     */
    protected int searchField (Session session, OutputStream os, String field,
                               String text, int limited) throws Exception {
        Queue<XRef> txns = getSessionTransactions (session);
        ObjectOutputStream oos = new ObjectOutputStream (os);
        QueryParser parser = new QueryParser
            (Version.LUCENE_CURRENT, field, indexAnalyzer);
        // Leading wildcards, such as "*ase", are accepted even though they scan the whole term
        // list.
        parser.setAllowLeadingWildcard(true); //allow leading wild card
        org.apache.lucene.search.Query query = parser.parse(text);

        long start = System.currentTimeMillis();
        // ok search
        int max = 10000;
        // At most 10000 hits. For example, limited 50 gives 50, 20000 gives 10000, and 0 gives
        // 10000.
        if (limited > 0)
            max = Math.min(limited, max); // limit to this number
        // Hits come back ranked by score, and entities are streamed in that order.
        TopDocs results = indexSearcher.search(query, max);
        
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        int cnt = 0;
        for (int i = 0; i < results.scoreDocs.length; ++i) {
            ScoreDoc hit = results.scoreDocs[i];
            Document doc = indexSearcher.doc(hit.doc);
            String entId = doc.get(FieldIndexId);
            if (entId != null) {
                // A '#' after the first character marks a link document: the part after it picks
                // the link database "<entity class>-<class>", and the part before it is the link
                // key.
                int hash = entId.indexOf('#');
                if (hash > 0) { // a link entity
                    String cls = entId.substring(hash+1);
                    Database linkDb = linksDb.get
                        (getEntityClass ().getName()+"-"+cls);
                    if (linkDb != null) {
                        String id = entId.substring(0, hash);
                        StringBinding.stringToEntry(id, key);
                        if (OperationStatus.SUCCESS ==
                            xget (linkDb, key, data)) {
                            oos.writeUnshared
                                (entryToEntity(data, LinkEntity.class));                            
                            if (++cnt % 1000 == 0) {
                                oos.flush();
                                oos.reset();
                            }
                        }
                    }
                    else {
                        logger.log(Level.WARNING,
                                   "Can't find linkDb: "+linkDb);
                    }
                }
                else {
                    // Plain entities are loaded from the primary database, filtered for
                    // accessibility and recorded in the session's open transactions.
                    StringBinding.stringToEntry(entId, key);
                    if (xget (key, data) == OperationStatus.SUCCESS) {
                        Entity e = entryToEntity(data, Entity.class);
                        if (isEntityAccessible(e)) {
                            for (XRef x : txns) {
                                Database db = sessDb.get(x);
                                if (OperationStatus.SUCCESS
                                    == db.putNoOverwrite
                                    (null, key, EmptyEntry)) {
                                    x.setSize(x.getSize()+1);
                                }
                            }
                            
                            oos.writeUnshared(e);
                            ++cnt;
                            if (cnt % 1000 == 0) {
                                oos.flush();
                                oos.reset();
                            }
                        }
                    }
                }
            }
        }
        
        indexSearcher.close();
        for (XRef x : txns)
            getXRefRegistry().update(x);
        // The total counts all matches, not only the hits fetched.
        return results.totalHits;
    }

    /**
     * Batch registration is not supported here; subclasses that support it override this.
     */
    public void register (RegistrationConfig config, InputStream is)
        throws RegistryException {
        throw new IllegalArgumentException
            ("This registry doesn't support batch registration");
    }

    public Entity register (RegistrationConfig config, Object input)
        throws RegistryException {
        throw new IllegalArgumentException
            ("This registry doesn't support registration");
    }
    
    /**
     * Shuts the registry down: session databases, secondaries before their primaries, sequences,
     * link indexes and databases, log cleanup and the environment, then the daemons, Lucene and
     * the thread pools. A null env makes repeated calls return at once.
     */
    public void close () throws RegistryException {
        if (env == null)
            return;
        
        try {
            // Closing each transaction's temporary database also removes it.
            for (Map.Entry<Session, Queue<XRef>> e
                     : sessions.entrySet()) {
                Session s = e.getKey();
                for (XRef x : e.getValue ()) {
                    removeSessDb (x);
                }
            }
            sessions.clear();
            
            indexesDb.close();
            catalogDb.close();
            // JE requires secondaries to be closed before their primary.
            for (SecondaryDatabase index : indexes.values()) {
                index.close();
            }
            primaryDb.close ();

            // The sequence handle closes before its database.
            if (entitySeq != null)
                entitySeq.close ();
            sequenceDb.close ();
            
            for (SecondaryDatabase index : linkSrcIndexes.values()) {
                index.close();
            }
            for (SecondaryDatabase index : linkDstIndexes.values()) {
                index.close();
            }
            for (SecondaryDatabase index : linkXRefIndexes.values()) {
                index.close();
            }
            for (Database db : linksDb.values()) {
                db.close();
            }

            // Log cleaning runs only for writable environments.
            logger.info("Cleaning log files for "+env.getHome());
            if (!env.getConfig().getReadOnly())
                tidyEnv (env);
            env.close();
            env = null;
            logger.info("## Registry "+getName()+" closed!");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't close registry "+getName(), ex);
            throw new RegistryException (ex);
        }

        // Interrupting the daemons makes them drain their queues before exiting.
        for (Future f : indexerDaemon) {
            f.cancel(true); 
        }
        
        // Lucene is closed after the daemons are cancelled.
        try {
            _indexReader.close();
            indexSearcher.close();
            indexWriter.close();
            indexDirectory.close();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't close Lucene index: "+getName(), ex);
            throw new RegistryException (ex);
        }
        
        // Stops accepting new tasks; tasks already running continue.
        threadPool.shutdown();
        scheduler.shutdown();
    }

    /**
     * Cleans the environment's log files in the calling thread.
     */
    protected static void tidyEnv (Environment env) throws DatabaseException {
        // disable the background cleaner and clean the log synchronously
        EnvironmentMutableConfig mutableConfig = env.getMutableConfig();
        mutableConfig.setConfigParam("je.env.runCleaner", "false");
        env.setMutableConfig(mutableConfig);
        // cleanLog returns how many log files one pass cleaned; repeating until a pass cleans none
        // leaves no file left to clean.
        while (env.cleanLog() > 0) {}
    }
}
