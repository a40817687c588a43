/*
 * Stores data source records in the inherited primary database and keeps a secondary index keyed
 * on a hash of each source's normalized URI. register turns a URI, string or data source into a
 * DefaultDataSource and looks up its hash in that index to choose or replace an id. It then stores
 * the source and queues it for text indexing. getDataSources(name) and getDataSource query that
 * text index by name, while the no-argument getDataSources pages through every stored entity.
 * close shuts the hash index before the inherited close.
 */
package tripod.core.bdb;

import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.DataSource;
import tripod.core.DataSourceRegistry;
import tripod.core.DefaultDataSource;
import tripod.core.Entity;
import tripod.core.EntityStreamPager;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

public class BDbDataSourceRegistry extends BDbEntityRegistry 
    implements DataSourceRegistry {
    private static final Logger logger = Logger.getLogger
        (BDbDataSourceRegistry.class.getName());

    private static final String RegistryName = "DataSourceRegistry";
    // bump this up as data model changes
    private static final int VERSION = 1; // initial version

    // indexer on hash
    private SecondaryDatabase indexer; 

    protected class DataSourceIndexer implements SecondaryKeyCreator {
        public DataSourceIndexer () {
        }

        /**
         * Returning false leaves the record without a key; this happens when decoding or hashing
         * throws, and the error is logged instead of passed on.
         */
        public boolean createSecondaryKey (SecondaryDatabase secondary,
                                           DatabaseEntry key,
                                           DatabaseEntry data, 
                                           DatabaseEntry result) 
            throws DatabaseException {
            try {
                DataSource ds = entryToEntity (data, DataSource.class);
                result.setData(getHash (ds));
                return true;
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Get hash", ex);
            }
            return false;
        }
    } // DataSourceIndexer

    protected BDbDataSourceRegistry () {
    }

    public String getName () {
        return RegistryName;
    }

    public Class<? extends Entity> getEntityClass () {
        return DefaultDataSource.class;
    }

    public int getVersion () {
        return VERSION;
    }

    protected void initCustomIndexes () throws Exception {
        indexer = createCustomIndex("#"+getName()+".URI", 
                                    new DataSourceIndexer ());
    }

    public DataSource getDataSource (String name) throws RegistryException {
        DataSource[] sources = getDataSources (name);     
        // Gives the first match, or null when no source has that name.
        return sources.length > 0 ? sources[0] : null;
    }

    public DataSource[] getDataSources (String name) throws RegistryException {
        try {
            // Backslashes are escaped before quotes, because the other order would double the
            // backslashes added for the quotes; for the name a"b the query becomes name:"a\"b".
            return search ("name:\""+name.replace("\\", "\\\\")
                           .replace("\"", "\\\"")+"\"", new DataSource[0]);
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't get data source: "+name, ex);
            throw new RegistryException (ex);
        }
    }

    public Entity register (RegistrationConfig config, Object input) 
        throws RegistryException {
        DataSource ds = null;
        if (input instanceof URI) {
            ds = new DefaultDataSource ((URI)input);
        }
        else if (input instanceof String) {
            ds = new DefaultDataSource ((String)input);
        }
        else if (input instanceof DataSource) {
            ds = (DataSource)input;
        }
        else {
            throw new IllegalArgumentException
                ("Registering unknown data source input");
        }
        
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            byte[] hash = getHash (ds);
            key.setData(hash);

            String entId = ds.getId();
            // A hit in the hash index means this URI is already registered, and the stored source
            // decides the id.
            if (OperationStatus.SUCCESS == xget (indexer, key, data)) {
                DataSource dds = entryToEntity (data, DataSource.class);
                // An input that brings its own id replaces the earlier record, so the URI stays
                // tied to the new id only.
                if (entId != null) {
                    // new Id replaces previous; so destroy previous registration
                    remove (dds);
                }
                else {
                    // Without an id the earlier one is reused, so registering the same URI twice
                    // keeps the first id.
                    entId = dds.getId();
                }
            }
            else if (entId == null) {
                // A new URI with no id gets a fresh one.
                entId = getNextId ();
            }

            if (ds instanceof DefaultDataSource) {
                ((DefaultDataSource)ds).setId(entId);
            }
            else {
                // Other DataSource types are copied into a DefaultDataSource so that the id can be
                // set.
                DefaultDataSource dds = new DefaultDataSource (ds);
                dds.setId(entId);
                ds = dds;
            }
            xput (ds, key, data);
            enqueueIndexing (ds);
        }
        catch (Exception ex) {
            // Any failure, including missing MD5 or UTF-8 support, is logged with the source's
            // name and rethrown wrapped.
            logger.log(Level.SEVERE, 
                       "Register DataSource "+ds.getName(), ex);
            throw new RegistryException (ex); 
        }

        return ds;
    }

    protected static byte[] getHash (DataSource ds) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(ds.getURI()
                                .normalize().toString().getBytes("UTF-8"));
        return hash;
    }

    public DataSource[] getDataSources () throws RegistryException {
        // Collects every page the pager yields into one array.
        EntityStreamPager<DataSource> stream =
            new EntityStreamPager<DataSource>(getEntities(0));
        stream.start();
        Vector<DataSource> all = new Vector<DataSource>();
        Vector<DataSource> page = new Vector<DataSource>();
        while (stream.nextPage(page)) {
            for (DataSource ds : page) {
                all.add(ds);
            }
        }
        return all.toArray(new DataSource[0]);
    }

    public void close () throws RegistryException {
        // The inherited close runs in finally even when closing the index fails; that failure is
        // only logged.
        try {
            indexer.close();
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't close index "+indexer.getDatabaseName(), ex);
        }
        finally {
            super.close();
        }
    }
}
