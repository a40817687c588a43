/*
 * Keeps cross-reference (XRef) records in a Berkeley DB registry and indexes them for full-text
 * search. There are two kinds of lookup. Name and type lookups walk the "Name" and "XRefType"
 * secondary indexes with cursors. Lookups by entity or class build Lucene query strings and pass
 * them to the inherited search. The Lucene fields that those queries target are written in
 * indexEntityFields, and getSearchIndexAnalyzer registers keyword analyzers for them. Every create
 * path takes an id from getNextId, stores the record with xput and queues it with enqueueIndexing.
 * Only the name-based creators also publish "EntityAdded".
 */
package tripod.core.bdb;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.QueryParser;

import tripod.core.DefaultXRef;
import tripod.core.Entity;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

public class BDbXRefRegistry extends BDbEntityRegistry implements XRefRegistry {
    private static final Logger logger =
        Logger.getLogger(BDbXRefRegistry.class.getName());

    private static final int VERSION = 1;
    private static final String RegistryName = "XRefRegistry";

    public static final String FieldIndexType = "type";
    public static final String FieldIndexRefEnt = "xent";
    public static final String FieldIndexRefId = "xid";
    public static final String FieldIndexRefSrc = "src";
    public static final String FieldIndexRefDst = "dst";

    /**
     * Secondary-key creator for the "XRefType" index. It decodes each stored record with the
     * inherited binder and emits exactly one key: the XRef type's string form, for example
     * "Collection". All records of one type therefore land under the same duplicate key.
     */
    protected static class XRefTypeKeyCreator extends EntityMultiKeyCreator {
        public XRefTypeKeyCreator () {}
        
        @Override
        public void createSecondaryKeys
        (SecondaryDatabase secondary, DatabaseEntry key,
         DatabaseEntry data, Set<DatabaseEntry> results) throws
         DatabaseException {
            XRef xref = (XRef)binder.entryToObject(data);
            XRef.Type type = xref.getType();
            // The key goes into a fresh entry. Writing it into the incoming data entry would
            // overwrite the caller's primary record bytes, and the results set keeps a reference
            // to the entry object.
            data = new DatabaseEntry ();          
            StringBinding.stringToEntry(type.toString(), data);
            results.add(data);
        }

        /**
         * Both conversions use StringBinding, so the keys built in createSecondaryKeys and the
         * keys built for lookups in getXRefs(Type) are byte-identical.
         */
        @Override
        public Object keyEntryToObject (DatabaseEntry key) {
            return StringBinding.entryToString(key);
        }
        
        @Override
        public void objectToKeyEntry (Object obj, DatabaseEntry key) {
            StringBinding.stringToEntry(obj.toString(), key);
        }
    }
    
    protected BDbXRefRegistry () {
    }

    @Override
    public int getVersion () {
        return VERSION;
    }
    
    @Override
    public String getName () {
        return RegistryName;
    }

    @Override
    public Class<? extends Entity> getEntityClass () {
        return DefaultXRef.class;
    }
    
    @Override
    protected void postInit () throws Exception {
    }

    /**
     * The index names are the handles later passed to getIndex: "Name" serves name lookups and
     * "XRefType" serves type scans. Both name-style indexes reuse the generic string key creator.
     */
    @Override
    protected void initCustomIndexes () throws Exception {
        initIndex ("Name", EntityStringKeyCreator.class);
        initIndex ("XRefType", XRefTypeKeyCreator.class);
        initIndex ("XRefPar", EntityStringKeyCreator.class);
    }

    @Override
    public XRef createXRef (String name) throws RegistryException {
        // Name-only creation defaults to the Collection type, so it finds or makes the Collection
        // XRef with this name.
        return createXRef (name, XRef.Type.Collection);
    }

    @Override
    public XRef createXRef (String name, XRef.Type type)
        throws RegistryException {
        try {
            // The lookup runs first, so a second call with the same name and type returns the
            // stored XRef and creates no duplicate.
            XRef[] xrefs = getXRefs (name, type);
            if (xrefs == null || xrefs.length == 0) {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                
                DefaultXRef xref = new DefaultXRef (getNextId());
                xref.setType(type);
                xref.setName(name);
                // The key and data entries are empty scratch buffers that xput fills while storing
                // the record.
                xput (xref, key, data);
                enqueueIndexing (xref);
                MessageQueue.publish("EntityAdded", xref);
                xrefs = new XRef[]{xref};
            }
            
            // When several XRefs share the name and type, the first one in the Name index's
            // duplicate order is returned.
            return xrefs[0];
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create new XRef", ex);
            throw new RegistryException (ex);
        }
    }

    @Override
    public XRef createXRef
        (String name, Class<? extends Entity> clazz, XRef.Type type,
         XRef.Evaluator... eval)
        throws RegistryException {
        try {
            XRef[] xrefs = getXRefs (name, type);
            if (xrefs == null || xrefs.length == 0) {
                DatabaseEntry key = new DatabaseEntry ();
                DatabaseEntry data = new DatabaseEntry ();
                
                DefaultXRef xref = new DefaultXRef (getNextId());
                xref.setType(type);
                xref.setName(name);
                // The entity class is stored as a one-element array under "XRefEntity".
                // indexEntityFields later reads that attribute back for the xent field.
                xref.set("XRefEntity", new Class[]{clazz});
                for (XRef.Evaluator e : eval) {
                    xref.add("XRefEval", e);
                }
                xput (xref, key, data);
                enqueueIndexing (xref);
                MessageQueue.publish("EntityAdded", xref);
                xrefs = new XRef[]{xref};
            }
            else {
                // Existing matches are rewritten in place. Every match with this name and type
                // gets the new class and evaluator list, and each one is saved with update.
                for (XRef xref: xrefs) {
                    xref.set("XRefEntity", new Class[]{clazz});
                    // Removing the "XRefEval" attribute first means the evaluators passed in
                    // replace the old ones instead of adding to them. With an empty eval array,
                    // the match ends up with no evaluators.
                    xref.remove("XRefEval");
                    for (XRef.Evaluator e: eval) {
                        xref.add("XRefEval", e);
                    }
                    update (xref);
                }
            }
            
            return xrefs[0];
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create new XRef", ex);
            throw new RegistryException (ex);
        }
    }

    @Override
    public String[] getXRefIds (String name, XRef.Type type)
        throws RegistryException {
        // getXRefs returns an empty array rather than null, so no match yields an empty id array.
        XRef[] xrefs = getXRefs (name, type);
        String[] xf = new String[xrefs.length];
        for (int i = 0; i < xf.length; ++i)
            xf[i] = xrefs[i].getId();
        return xf;
    }

    @Override
    public XRef[] getXRefs (XRef.Type type) throws RegistryException {
        List<XRef> xrefs = new ArrayList<XRef>();
        SecondaryCursor cursor = null;
        try {
            SecondaryDatabase db = getIndex ("XRefType");
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            // The cursor and its reads use READ_UNCOMMITTED, so the scan takes no read locks and
            // can see records from transactions that are not yet committed.
            cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            StringBinding.stringToEntry(type.toString(), key);
            // getSearchKey moves to the first record whose type key matches exactly. getNextDup
            // then steps through the remaining records with that same key and stops at the first
            // non-duplicate.
            if (OperationStatus.SUCCESS == cursor.getSearchKey
                (key, data, LockMode.READ_UNCOMMITTED)) {
                do {
                    XRef xf = entryToEntity (data, XRef.class);
                    xrefs.add(xf);
                } while (OperationStatus.SUCCESS == cursor.getNextDup
                         (key, data, LockMode.READ_UNCOMMITTED));
            }
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Database error", ex);
            throw new RegistryException (ex);
        }
        finally {
            if (cursor != null) 
                cursor.close();
        }        
        
        // If the search key is absent, the loop never runs and an empty array is returned.
        return xrefs.toArray(new XRef[0]);
    }
    
    @Override
    public XRef[] getXRefs (String name, XRef.Type type)
        throws RegistryException {
        List<XRef> xrefs = new ArrayList<XRef>();
        Cursor cursor = null;
        try {
            SecondaryDatabase db = getIndex("Name");
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            cursor = db.openCursor(null, CursorConfig.READ_UNCOMMITTED);
            // Records are found by name through the "Name" index and filtered by type afterwards.
            // All XRefs with this name are decoded, even those of other types.
            StringBinding.stringToEntry(name, key);
            if (OperationStatus.SUCCESS == cursor.getSearchKey
                (key, data, LockMode.READ_UNCOMMITTED)) {
                do {
                    XRef xf = entryToEntity (data, XRef.class);
                    // Types are enum constants, so == compares identity. Records of other types
                    // are skipped without error.
                    if (type == xf.getType())
                        xrefs.add(xf);
                } while (OperationStatus.SUCCESS == cursor.getNextDup
                         (key, data, LockMode.READ_UNCOMMITTED));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Database error", ex);
            throw new RegistryException (ex);
        }
        finally {
            // Closing is wrapped separately because Cursor.close can itself throw
            // DatabaseException. That exception is logged and rethrown as a RegistryException.
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (DatabaseException ex) {
                    logger.log(Level.SEVERE, "Database error", ex);
                    throw new RegistryException (ex);
                }
            }
        }
        
        return xrefs.toArray(new XRef[0]);
    }

    @Override
    public XRef[] createIfAbsentXRef (String name, XRef.Type type)
        throws RegistryException {
        // Unlike createXRef(name, type), all existing matches are returned, not just the first. A
        // newly created XRef is returned as a one-element array and publishes no "EntityAdded"
        // message.
        XRef[] xrefs = getXRefs (name, type);
        if (xrefs.length > 0) {
            return xrefs;
        }

        try {            
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            DefaultXRef xref = new DefaultXRef (getNextId());
            xref.setType(type);
            xref.setName(name);
            xput (xref, key, data);
            enqueueIndexing (xref);
            xrefs = new XRef[]{xref};
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create new XRef", ex);
            throw new RegistryException (ex);
        }
        return xrefs;
    }

    /**
     * Builds an AND query over the keyword fields that indexEntityFields writes for EntityToEntity
     * XRefs. For an entity with id "42" of class a.b.Foo the query is "xid:42 && xent:a.b.Foo &&
     * type:EntityToEntity". The id and class name are inserted without escaping.
     */
    protected String createEntityToEntityQuery (Entity e) {
        return FieldIndexRefId + ":" + e.getId()
            + " && " + FieldIndexRefEnt + ":" + e.getClass().getName()
            + " && " + FieldIndexType + ":" + XRef.Type.EntityToEntity;
    }
    
    /**
     * No lookup happens first, so each call adds another EntityToEntity XRef for the entity. It
     * records the entity's class and id, and the XRef takes the entity's name.
     */
    @Override
    public <T extends Entity> XRef createXRef
        (T entity) throws RegistryException {
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            DefaultXRef xref = new DefaultXRef (getNextId());
            xref.set("XRefEntity", new Class[]{entity.getClass()});
            xref.set("XRefEntId", new String[]{entity.getId()});
            xref.setType(XRef.Type.EntityToEntity);
            xref.setName(entity.getName());
            xput (xref, key, data);
            enqueueIndexing (xref);
            
            return xref;
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create new XRef", ex);
            throw new RegistryException (ex);
        }
    }

    @Override
    public <T extends Entity> XRef getLastXRef (T entity)
        throws RegistryException {
        XRef[] xrefs = search (createEntityToEntityQuery (entity),new XRef[0]);
        if (xrefs.length > 0) {
            // The results are sorted by the XRefs' natural ordering, and the greatest element is
            // returned. It returns null when no XRef matches.
            Arrays.sort(xrefs);
            return xrefs[xrefs.length-1];
        }
        return null;
    }

    @Override
    public <T extends Entity> int getCount (T entity) throws RegistryException {
        // The count is the length of the full result array, so every matching XRef is materialized
        // just to be counted.
        XRef[] xrefs = search (createEntityToEntityQuery (entity),new XRef[0]);
        return xrefs.length;
    }

    @Override
    public <T extends Entity> XRef[] getXRefs (T entity)
        throws RegistryException {
        return search (createEntityToEntityQuery (entity),new XRef[0]);
    }

    @Override
    public XRef createXRef (Class<? extends Entity> clazz, String name)
        throws RegistryException {
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();

            DefaultXRef xref = new DefaultXRef (getNextId());
            xref.set("XRefEntity", new Class[]{clazz});
            xref.setType(XRef.Type.EntityToClass);
            xref.setName(name);
            xput (xref, key, data);
            enqueueIndexing (xref);

            return xref;
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create new XRef", ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * The query matches EntityToClass XRefs on the xent field. For class a.b.Foo it is
     * "type:EntityToClass && xent:a.b.Foo".
     */
    protected String createEntityToClassQuery (Class c) {
        return FieldIndexType + ":" + XRef.Type.EntityToClass
            + " && " + FieldIndexRefEnt + ":" + c.getName();
    }

    @Override
    public XRef getLastXRef (Class<? extends Entity> clazz)
        throws RegistryException {
        XRef[] xrefs = search (createEntityToClassQuery (clazz), new XRef[0]);
        if (xrefs.length > 0) {
            Arrays.sort(xrefs);
            return xrefs[xrefs.length-1];
        }
        return null;
    }

    @Override
    public int getCount (Class<? extends Entity> clazz)
        throws RegistryException {
        XRef[] xrefs = search (createEntityToClassQuery (clazz), new XRef[0]);
        return xrefs.length;
    }

    @Override
    public XRef[] getXRefs (Class<? extends Entity> clazz)
        throws RegistryException {
        return search (createEntityToClassQuery (clazz), new XRef[0]);
    }

    @Override
    public XRef createXRef (Class<? extends Entity> source,
                            Class<? extends Entity> target,
                            String name)
        throws RegistryException {
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();

            // Unlike the other creators, the id comes from getNextId(key), and that same key entry
            // is then handed to xput.
            DefaultXRef xref = new DefaultXRef (getNextId(key));
            xref.set("XRefSource", new Class[]{source});
            xref.set("XRefTarget", new Class[]{target});
            xref.setType(XRef.Type.ClassToClass);
            xref.setName(name);
            xput (xref, key, data);
            enqueueIndexing (xref);
            
            return xref;
        }
        catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Can't create XRef", ex);
            throw new RegistryException (ex);
        }
    }

    @Override
    public XRef[] getXRefs (Class<? extends Entity> source,
                            Class<? extends Entity> target,
                            String name)
        throws RegistryException {
        // The query matches ClassToClass XRefs on the src and dst fields. For source a.Foo and
        // target b.Bar it is "type:ClassToClass && src:a.Foo && dst:b.Bar".
        String query = FieldIndexType + ":" + XRef.Type.ClassToClass
            + " && " + FieldIndexRefSrc + ":" + source.getName()
            + " && " + FieldIndexRefDst + ":" + target.getName();
        // A non-null name adds a quoted phrase clause on the name field. QueryParser.escape
        // backslash-escapes Lucene syntax characters inside it. The name field itself is not added
        // in this class. A null name leaves the name unconstrained.
        if (name != null)
            query += " && name:\""+QueryParser.escape(name)+"\"";

        return search (query, new XRef[0]);
    }

    @Override
    protected Analyzer getSearchIndexAnalyzer () {
        // The cast assumes the base analyzer is a PerFieldAnalyzerWrapper. Keyword analyzers keep
        // each XRef field value as a single token, matching the NOT_ANALYZED indexing below, so
        // class names with dots match whole.
        PerFieldAnalyzerWrapper anal =
            (PerFieldAnalyzerWrapper)super.getSearchIndexAnalyzer();
        anal.addAnalyzer(FieldIndexType, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexRefEnt, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexRefId, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexRefSrc, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexRefDst, new KeywordAnalyzer ());
        return anal;
    }

    @Override
    protected void indexEntityFields (Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        if (!(e instanceof XRef))
            return;

        XRef ref = (XRef)e;
        // Every XRef gets a type field, including Collection ones. The type field is the only
        // field this method adds for types other than the three handled below.
        doc.add(new Field (FieldIndexType,
                           ref.getType().toString(), Field.Store.NO,
                           Field.Index.NOT_ANALYZED_NO_NORMS));
        
        // EntityToEntity falls through on purpose, so it gets both xid and xent. EntityToClass
        // gets only xent, and ClassToClass gets src and dst.
        switch (ref.getType()) {
        case EntityToEntity:
            {
                // The entity id stored by createXRef(T) under "XRefEntId" becomes the xid value
                // that createEntityToEntityQuery searches on.
                String xid = (String)ref.get("XRefEntId", true);
                doc.add(new Field (FieldIndexRefId, 
                                   xid, Field.Store.NO,
                                   Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            // falls through: entity references also index the entity class
        case EntityToClass:
            {
                Class c = (Class)ref.get("XRefEntity", true);
                doc.add(new Field (FieldIndexRefEnt, 
                                   c.getName(), Field.Store.NO,
                                   Field.Index.NOT_ANALYZED_NO_NORMS));
            }   
            break;
            
        // The source and target classes are written by createXRef(source, target, name) under
        // "XRefSource" and "XRefTarget" and indexed by class name.
        case ClassToClass:
            {
                Class src = (Class)ref.get("XRefSource", true);
                Class dst = (Class)ref.get("XRefTarget", true);
                doc.add(new Field 
                        (FieldIndexRefSrc,src.getName(),
                         Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
                doc.add(new Field
                        (FieldIndexRefDst,dst.getName(),
                         Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
            }
            break;
        }
    }
}
