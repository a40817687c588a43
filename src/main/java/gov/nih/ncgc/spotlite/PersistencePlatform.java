/*
 * Keeps an embedded Derby database and one Lucene index per assay source under a spotlite home
 * directory, and uses them to cache assay definitions, per-assay result tables, chemical
 * structures, compounds and structural fragments, then serve them back as result matrices, batched
 * table models and text search hits. A static initializer fixes the directories, boots the Derby
 * driver, restores serialized assay sources, builds any missing indexes and creates the schema,
 * all before any instance exists. Instances share one lazily revalidated connection with
 * autocommit off, so every writer commits explicitly. Caching an assay inserts an ASSAY row,
 * creates its ASSAY_RESULTS<uaid> table, then a listener stores each streamed result row and
 * pushes its substance through STRUCTURE, FRAGMENT, COMPOUND, SUBANNO and SUBSTANCE. Readers join
 * SUBSTANCE, filtered by refid equal to the assay's uaid, to that results table by sid.
 */
package gov.nih.ncgc.spotlite;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.struc.Molecule;
import chemaxon.util.ConnectionHandler;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayFragment;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssayResultsEvent;
import gov.nih.ncgc.assay.AssayResultsFilter;
import gov.nih.ncgc.assay.AssayResultsListener;
import gov.nih.ncgc.assay.AssaySource;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.Substance;
import gov.nih.ncgc.assay.sources.LocalSpotliteAssaySource;
import gov.nih.ncgc.descriptor.MolecularFramework;
import gov.nih.ncgc.util.MolStandardizer;
import gov.nih.ncgc.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * derby object management system for the spotfire interface.
 * hold requested assay data on hand
 * manage user work spaces
 **/
public class PersistencePlatform {
    /**
     * Default root is the user's home plus "spotlite"; the static initializer replaces all four
     * paths together when spotlite.home is set, which is why these fields are not final.
     */
    private static File PATH_SPOTLITE = new File
            (System.getProperty("user.home"), "spotlite");
    private static File PATH_DERBY = new File(PATH_SPOTLITE, "derby");
    private static File PATH_SOURCE = new File(PATH_SPOTLITE, "source");
    private static File PATH_INDEX = new File(PATH_SPOTLITE, "index");

    /**
     * The create=true suffix makes embedded Derby create the database on first connect; the bare
     * name resolves under derby.system.home, which the static initializer points at PATH_DERBY.
     */
    private static final String WORKDB_URL = "jdbc:derby:workdb;create=true";
    private static final String SPOTDB_URL = "jdbc:derby:spotdb;create=true";
    /**
     * Opening this URL shuts down the whole embedded Derby engine, and Derby signals a successful
     * shutdown by throwing SQLException, which shutdown() treats as the success case.
     */
    private static final String SHUTDOWN_URL = "jdbc:derby:;shutdown=true";
    // do not want to go over this!!
    static final int MAX_COLUMNS=1012;
    /**
     * Stored in the NOT NULL sid column when a result carries no SID; getAssayResults(ResultSet)
     * maps it back to a null SID and names the structure "(no structure)".
     */
    static final String EMPTY_SID = "EMPTY_SID";
    /**
     * cd_id of the empty structure in STRUCTURE, used by addSubstance as the fallback xid when a
     * structure can't be stored; -1 until initDB either inserts that row or finds it by its empty
     * SMILES.
     */
    static int EMPTY_XID = -1;
    /**
     * These three values are passed to UpdateHandler.createStructureTable for STRUCTURE, COMPOUND
     * and FRAGMENT; addBogusStructure writes FP_NUMINTS zeroed fingerprint columns, cd_fp1 through
     * cd_fp16.
     */
    public static final int FP_NUMINTS = 16;
    public static final int FP_DEPTH = 1;
    public static final int FP_PLENGTH = 7;

    /**
     * System property holding a comma-separated list of AssaySource class names that loadSources
     * instantiates or refreshes after the serialized cache is read.
     */
    public static final String SOURCE_PROPERTY =
        "spotlite.sources";
    
    static {
        // Order matters: paths are settled first, derby.system.home must be set before the
        // embedded driver boots, and the sources map must exist before loadSources fills it and
        // builds indexes; initSpotDB comes last because it needs the driver. Any exception is only
        // printed and the remaining steps are skipped, so class loading itself still succeeds.
        try {
            String home = System.getProperty("spotlite.home");
            if (home != null) {
                PATH_SPOTLITE = new File (home, "spotlite");
                PATH_DERBY = new File (PATH_SPOTLITE, "derby");
                PATH_SOURCE = new File (PATH_SPOTLITE, "source");
                PATH_INDEX = new File (PATH_SPOTLITE, "index");
            }
            
            if (!PATH_SPOTLITE.exists())
                PATH_SPOTLITE.mkdirs();

            if (!PATH_DERBY.exists())
                PATH_DERBY.mkdirs();
	    // Derby reads this property when the engine boots, so setting it before loading the driver
	    // places the spotdb directory inside PATH_DERBY.
	    System.setProperty("derby.system.home", PATH_DERBY.getPath());

	    // instantiate this driver for use
	    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

	    if (!PATH_INDEX.exists())
		PATH_INDEX.mkdirs();
	    
            if (!PATH_SOURCE.exists())
                PATH_SOURCE.mkdirs();
	    // Keyed by AssaySource class name and sorted, so iteration in getSources and searchAssays
	    // follows class-name order; wrapped as synchronized because registration and reads can
	    // come from different threads.
	    sources = Collections.synchronizedMap(new TreeMap<String, AssaySource>());
	    loadSources();
	    initSpotDB ();
        }
        catch (Exception ex) {
	    ex.printStackTrace();
        }
    }

    /**
     * factory
     */
    public static PersistencePlatform createInstance () {
        // Factory around the private constructor; returns null when opening the connection or
        // building the standardizer throws, so callers must check the result before use.
        try {
            return new PersistencePlatform ();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * The single connection this instance hands out through getConnection; autocommit is off, so
     * each writer below commits its own work.
     */
    private Connection connection;
    /**
     * Standardizes raw structure strings in addSubstance before they are stored in STRUCTURE, so
     * duplicate filtering compares standardized forms.
     */
    private MolStandardizer molstd;

    /**
     * Registers and always rewrites the serialized copy of the source in the source directory.
     */
    public static void registerSource (String source) 
        throws ClassNotFoundException {
        registerSource (source, true);
    }
    
    /**
     * Instantiates the class through its no-argument constructor, optionally serializes it, stores
     * it under its class name and builds its Lucene index when none exists. A class that is not an
     * AssaySource becomes IllegalArgumentException; any other failure, such as a constructor or
     * serialization error, is only printed, and a source that fails during caching is never put
     * into the map.
     */
    public static void registerSource (String sourceClass, boolean cache) 
        throws ClassNotFoundException {
        Class source = Class.forName(sourceClass);
        try {
            AssaySource as = (AssaySource)source.newInstance();
            if (cache) {
                cacheSource (as, true);
            }
            sources.put(sourceClass, as);
	    indexAssaySource (sourceClass, as);
        }
        catch (ClassCastException ex) {
            throw new IllegalArgumentException
                ("Class "+sourceClass+" does not implement "+
                 "gov.nih.ncgc.assay.AssaySource interface");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Serializes the source, replacing any earlier file.
     */
    public static void cacheSource (AssaySource source) throws IOException {
        cacheSource (source, true);
    }

    /**
     * The file name is the class name plus ".ser"; loadSources strips that suffix to get the map
     * key, so the key always equals the class name. With overwrite false an existing file is kept
     * unchanged.
     */
    public static void cacheSource (AssaySource source, boolean overwrite) 
        throws IOException {
        File file = new File (PATH_SOURCE, source.getClass().getName()+".ser");
        if (overwrite || !file.exists()) {
            ObjectOutputStream oos = new ObjectOutputStream 
                (new FileOutputStream (file));
            oos.writeObject(source);
            oos.close();
        }
    }

    // source cache
    private static Map<String, AssaySource> sources;

    /**
     * attempt to load up an assay source everything has been cached
     */
    private static void loadSources () throws Exception {
        // Only files ending in .ser, in any letter case, are read; the directory is created by the
        // static initializer before this runs.
        File[] files = PATH_SOURCE.listFiles(new FilenameFilter () {
                public boolean accept (File dir, String name) {
                    return name.toLowerCase().endsWith(".ser");
                }
            });
        
        // Each file is deserialized on its own, so one corrupt or incompatible file is reported
        // and skipped without stopping the others.
        for (int i = 0; i < files.length; ++i) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream
                    (new FileInputStream (files[i]));
                String name = files[i].getName();
                // The key is the text before ".ser", which is the class name cacheSource wrote;
                // this key also names the source's index directory.
                String className = name.substring(0, name.indexOf(".ser"));
                AssaySource as = (AssaySource)ois.readObject();
                sources.put(className, as);
                indexAssaySource (className, as);
            }
            catch (Exception ex) {
                System.err.println("** can't load cached source "+files[i]);
                ex.printStackTrace();
            }
            finally {
                if (ois != null) ois.close();
            }
        }

        // files.length counts every .ser file found, including ones that failed to load.
        System.err.println("** "+files.length+" source(s) loaded from cache!");

        // check whether spotlite.sources was specified as a system property
        // to load previously instantiated classes
        String sourceProp = System.getProperty(SOURCE_PROPERTY);
        // Sources named in the property are processed after the cache, so a cached copy can be
        // replaced by a fresher instance below.
        if (sourceProp != null) {
            String[] classes = sourceProp.split(",");
            int count = 0;
            for (int i = 0; i < classes.length; ++i) {
                AssaySource s = sources.get(classes[i]);
                // A class with no cached copy is registered, which serializes it and indexes it;
                // count only counts these new registrations.
                if (s == null) {
                    registerSource (classes[i]); ++count;
                }
                else {
                    // now compare the time stamp if not newer reinstantiate the source
                    try {
                        Class source = Class.forName(classes[i]);
                        AssaySource as = (AssaySource)source.newInstance();
                        // The cached copy is replaced only when the fresh instance reports a later
                        // refresh date; the index is not rebuilt here because indexAssaySource
                        // returns at once when its directory already exists.
                        Date ds = s.getSelectionModel().lastRefreshedDate();
                        Date das = as.getSelectionModel().lastRefreshedDate();
                        if (ds.compareTo(das) < 0) {
                            sources.put(classes[i], as);
			    indexAssaySource (classes[i], as);
                            cacheSource (as, true);
                            System.err.println("** updating source "+classes[i]);
                        }
                    }
                    catch (ClassCastException ex) {
                        throw new IllegalArgumentException
                            ("Class "+classes[i]+" does not implement "+
                             "gov.nih.ncgc.assay.AssaySource interface");
                    }
                    catch (ClassNotFoundException ex) {
                        
                    }
                }
            }
            System.err.println("** "+count+" source(s) loaded from "
                               +PersistencePlatform.SOURCE_PROPERTY
                               +" property!");
        }
    }

    /**
     * Builds one Lucene index directory per source, named by the given key, with one document per
     * assay path. An existing directory means the index is used as is and never refreshed. Each
     * document stores the exact path name, which searchAssays passes back to the selection model
     * to recover the Assay[] path.
     */
    private static void indexAssaySource (String name, AssaySource source)
	throws Exception {
	File indexFile = new File (PATH_INDEX, name);
	if (indexFile.exists())
	    return;

	IndexWriter writer = new IndexWriter
	    (FSDirectory.open(indexFile),
	     new StandardAnalyzer (Version.LUCENE_CURRENT),
	     IndexWriter.MaxFieldLength.UNLIMITED);
	try {
	
	// Each row is a path from the top of the source's hierarchy down to a leaf assay; the last
	// element is the leaf.
	Assay[][] assays = source.getSelectionModel().getAssays();
	System.err.println("..indexing "+assays.length+" assays");
	for (int i = 0; i < assays.length; ++i) {
	    Document doc = new Document ();
	    String path = Assay.getAssayPathName(assays[i]);
	    // Stored and not analyzed, so the exact path string round-trips to getAssay(String) in
	    // searchAssays.
	    doc.add(new Field ("path", path, Field.Store.YES,
                                Field.Index.NOT_ANALYZED));

	    // Identifying fields come from the leaf; the ancestors contribute only their names to the
	    // All text below.
	    Assay assay = assays[i][assays[i].length-1];
	    doc.add(new Field ("AID", String.valueOf(assay.getAID()), 
                               Field.Store.YES, Field.Index.NOT_ANALYZED));
	    doc.add(new Field ("Name", assay.getName(), 
                               Field.Store.YES, Field.Index.ANALYZED));
	    doc.add(new Field ("SourceID", assay.getSourceID(), 
                               Field.Store.YES, Field.Index.NOT_ANALYZED));
	    doc.add(new Field ("SourceName", assay.getSourceName(), 
                               Field.Store.YES, Field.Index.ANALYZED));
	    StringBuffer text = new StringBuffer ();
	    // Ancestor names go into the searchable text so a query for a parent category name matches
	    // every leaf under it.
	    for (int j = 0; j < assays[i].length-1; ++j)
		text.append(assays[i][j].getName()+"\n");
	    text.append(String.valueOf(assay.getAID())+"\n");
	    text.append(assay.getName()+"\n");
	    text.append(assay.getSourceID()+"\n");
	    text.append(assay.getSourceName()+"\n");
	    text.append(assay.getDescription()+"\n");
	    text.append(assay.getProtocol()+"\n");
	    text.append(assay.getComment()+"\n");
	    Enumeration<ResultType> result = assay.getResults();
	    while (result.hasMoreElements()) {
		ResultType rt = result.nextElement();
		text.append(rt.getName()+"\n");
		text.append(rt.getDescription()+"\n");
	    }

	    // All is analyzed but not stored: it exists only to be searched, and searchAssays queries
	    // exactly this field.
	    doc.add(new Field ("All", text.toString(), 
                               Field.Store.NO, Field.Index.ANALYZED));
	    writer.addDocument(doc);
	}

	// we assume index is static.. hence we should not call addDocument again
	writer.optimize();
	writer.close();
	}
	catch (Exception ex) {
	    // On any failure the half-built index is rolled back and its directory removed; otherwise
	    // the next run would see the directory, skip indexing and search an incomplete index.
	    try {
		writer.rollback();
	    }
	    finally {
		deleteIndex (indexFile);
	    }
	    throw ex;
	}
    }

    /**
     * Deletes one level only, which suffices because a Lucene FSDirectory index holds plain files;
     * if a file can't be deleted, the final directory delete fails without notice.
     */
    private static void deleteIndex (File dir) {
	File[] files = dir.listFiles();
	if (files != null) {
	    for (File f : files) f.delete();
	}
	dir.delete();
    }
        
    /**
     * Copies the values while holding the map's lock, as iterating a synchronizedMap requires, so
     * the returned enumeration is a snapshot unaffected by later registrations.
     */
    public static Enumeration<AssaySource> getSources () {
        Vector<AssaySource> v = new Vector<AssaySource>();
        synchronized (sources) {
            v.addAll(sources.values());
        }
        return v.elements();
    }
    
    /**
     * Shuts down the embedded engine, which makes every open connection unusable, then writes
     * every registered source back to its .ser file so the next start restores the current state.
     */
    public static void shutdown ()
        throws Exception {
        try {
            DriverManager.getConnection(SHUTDOWN_URL);
        }
        catch (SQLException ex) {
            // Derby always answers a shutdown request with SQLException, so reaching this catch is
            // the expected outcome.
            System.err.println("** successfully shutdown database");
        }
        
        synchronized (sources) {
            for (AssaySource as : sources.values()) {
                cacheSource (as);
            }
        }
    } 
    
    ///////////////////////////////////////////////////////////
    // DB stuffs
    //
    protected static void initSpotDB () throws SQLException {
	// Uses a connection of its own, separate from the instance connections created later.
	Connection con = createConnection ();
	initDB (con);
    }

    /**
     * Creates the schema only where it is missing, using two separate checks: ASSAY, with
     * RESULT_TYPE, for assay bookkeeping and JCHEMPROPERTIES for the chemistry tables. Table
     * lookups use the upper-cased user name as schema because Derby stores unquoted names in upper
     * case. On an existing database it adds the COUNT column if absent and recovers EMPTY_XID.
     */
    protected static void initDB (Connection con) throws SQLException {
        DatabaseMetaData meta = con.getMetaData();
        String schema = meta.getUserName().toUpperCase();
        ResultSet rset = meta.getTables(null, schema, "ASSAY", null);
        if (!rset.next()) {
            // uaid is the assay id used in every per-assay table name and as SUBSTANCE.refid; the
            // (source, name) key allows one row per path per source; count stays null until
            // caching or import finishes.
            String sql = "CREATE TABLE ASSAY ("
                + "uaid BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY "
                +"              (START WITH 1, INCREMENT BY 1),\n"
		+"aid integer,\n"
                +"source VARCHAR(512) NOT NULL,\n"
                +"name VARCHAR(1024) NOT NULL,\n"
                +"assay BLOB,\n"
                +"count INTEGER,\n"
                +"type SMALLINT,\n"
                +"last_update TIMESTAMP NOT NULL,\n"
                +"PRIMARY KEY (source, name))";
            Statement stm = con.createStatement();
            stm.executeUpdate(sql);

            // One row per result column of an assay, keyed by (uaid, tid); createAssayResultsTable
            // fills it.
            sql = "CREATE TABLE RESULT_TYPE ("
                +"uaid BIGINT NOT NULL,\n"
                +"tid INT NOT NULL,\n"
                +"name VARCHAR(512),\n"
                +"type SMALLINT,\n"
                +"PRIMARY KEY (uaid, tid))";
            stm.executeUpdate(sql);
            stm.close();
            con.commit();
        }
        else {
            rset.close();
            // An existing ASSAY table without COUNT gets the column added, so the count queries in
            // getAssayResultsCount and getSubstanceCount work on it.
            rset = meta.getColumns(null, schema, "ASSAY", "COUNT");
            if (!rset.next()) {
                // try to patch up existing schema
                Statement stm = con.createStatement();
                stm.executeUpdate("alter table assay add column count INTEGER");
                stm.close();
                con.commit();
            }
        }
        rset.close();

        // note that schema name is case sensitive
        rset = meta.getTables(null, schema, "JCHEMPROPERTIES", null);
        // The JChem property table doubles as the marker for the whole chemistry schema; it must
        // exist before UpdateHandler.createStructureTable can register structure tables in it.
        if (!rset.next()) {
            ConnectionHandler ch = new ConnectionHandler ();
            ch.setConnection(con);
            DatabaseProperties.createPropertyTable(ch);

	    try {
		// STRUCTURE holds unique standardized structures whose cd_id is the xid used everywhere
		// else; the empty structure is inserted right after it so EMPTY_XID is known before any
		// substance arrives.
		UpdateHandler.createStructureTable
		    (ch, "STRUCTURE", FP_NUMINTS, FP_DEPTH,
		     FP_PLENGTH, null);
		
		EMPTY_XID = addEmptySubstance (con);

		// COMPOUND gets one extra column, xid, linking each compound to its STRUCTURE row;
		// addSubstance fills it through setValueForAdditionalColumn(1, ...).
		UpdateHandler.createStructureTable
		    (ch, "COMPOUND", FP_NUMINTS, FP_DEPTH,
		     FP_PLENGTH,
		     ", xid INTEGER NOT NULL");
		
		UpdateHandler.createStructureTable
		    (ch, "FRAGMENT", FP_NUMINTS, FP_DEPTH,
		     FP_PLENGTH, null);
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }

	    // SUBSTANCE.refid <-> ASSAY.uaid
	    String sql = "CREATE TABLE SUBSTANCE ("
		+"cid INTEGER NOT NULL,\n"
		+"xid INTEGER NOT NULL,\n"
		+"sid VARCHAR(128) NOT NULL,\n"
		+"refid BIGINT NOT NULL,\n"
		+"PRIMARY KEY (cid, xid, sid, refid))";
            Statement stm = con.createStatement();
            stm.executeUpdate(sql);

	    // FRAGMENT_GROUP links a FRAGMENT row (fid) to a structure (xid) with the framework type
	    // 0, 1 or 2 assigned in addSubstance.
	    sql = "CREATE TABLE FRAGMENT_GROUP ("
		+"fid INTEGER NOT NULL,\n"
		+"xid INTEGER NOT NULL,\n"
		+"type INTEGER NOT NULL,\n"
		+"PRIMARY KEY (fid, xid, type))";
	    stm.executeUpdate(sql);
	    
	    stm.executeUpdate("CREATE INDEX SUBIDX1 ON SUBSTANCE (CID,XID)");
	    stm.executeUpdate("CREATE INDEX SUBIDX2 ON SUBSTANCE (REFID,CID)");
	    stm.executeUpdate("CREATE INDEX SUBIDX3 ON SUBSTANCE (SID,XID)");
	    stm.executeUpdate("CREATE INDEX CMPIDX1 ON COMPOUND (XID)");
	    stm.executeUpdate("CREATE INDEX FRGIDX1 ON FRAGMENT_GROUP (XID)");
	    stm.executeUpdate("CREATE INDEX FRGIDX2 ON FRAGMENT_GROUP (TYPE)");
	    stm.executeUpdate("CREATE INDEX FRGIDX3 ON FRAGMENT_GROUP (FID)");
	    stm.executeUpdate("CREATE INDEX FRGIDX4 ON FRAGMENT_GROUP (XID,TYPE)");

	    // One value per compound and property name; a second value for the same pair raises a
	    // duplicate-key error.
	    sql = "CREATE TABLE SUBANNO ("
		+"cid INTEGER NOT NULL,\n"
		+"property VARCHAR(512) NOT NULL,\n"
		+"value CLOB,"
		+"type SMALLINT,"
		+"PRIMARY KEY (cid, property))";
	    stm.executeUpdate(sql);
	    stm.executeUpdate("CREATE INDEX SUBANNOIDX1 ON SUBSTANCE (CID)");
	    
            stm.close();
            con.commit();
        }
	else {
	    // Existing chemistry schema: recover EMPTY_XID from the row whose SMILES is empty; it
	    // stays -1 if no such row exists.
	    Statement stm = con.createStatement();
	    ResultSet rs = stm.executeQuery
		("select cd_id from structure where cd_smiles=''");
	    if (rs.next()) EMPTY_XID = rs.getInt(1);
	    rs.close();
	    stm.close();
	}
        rset.close();
    }

    /**
     * Column type for a result value; Bool becomes VARCHAR(8) holding Boolean.toString text, and
     * every type not listed is stored as a serialized BLOB.
     */
    static String getSQLType (ResultType.Type t) {
	switch (t) {
	case Float: return "DOUBLE";
	case Int: return "INT";
	case String: return "CLOB";

	case Bool: return "VARCHAR(8)";
	default:
	    return "BLOB";
	}
    }

    /**
     * JDBC type code used for setNull; it must name the same type getSQLType used for the column.
     */
    static int getSQLTypeInt (ResultType.Type t) {
	switch (t) {
	case Float: return Types.DOUBLE;
	case Int: return Types.INTEGER;
	case String: return Types.CLOB;

	case Bool: return Types.VARCHAR;
	default:
	    return Types.BLOB;
	}
    }

    /**
     * Reverse mapping used when reading columns back; VARCHAR, the Bool column type, isn't listed
     * and so returns Unknown, and any BLOB is reported as DoseResponse.
     */
    static ResultType.Type getResultTypeFromSQL (int t) {
	switch (t) {
	case Types.DOUBLE: return ResultType.Type.Float;
	case Types.INTEGER: return ResultType.Type.Int;
	case Types.CLOB: return ResultType.Type.String;
	case Types.BLOB: return ResultType.Type.DoseResponse;
	default:
	    return ResultType.Type.Unknown;
	}
    }

    /**
     * Creates ASSAY_RESULTS<assayID> with five fixed columns plus one tid<TID> column per result
     * type of the leaf, and records those types in RESULT_TYPE. Does nothing when the table
     * already exists. Its commit also commits the ASSAY row that addAssay inserted on the same
     * connection just before.
     */
    void createAssayResultsTable (int assayID, Assay[] path) 
        throws SQLException, IOException {
        Connection con = getConnection ();
        DatabaseMetaData meta = con.getMetaData();
        String table = "ASSAY_RESULTS"+assayID;
        ResultSet rset = meta.getTables
            (null, meta.getUserName().toUpperCase(), table, null);
        if (!rset.next()) {
            StringBuffer sql = new StringBuffer ("CREATE TABLE "+table+" (\n"
                                                 +"uid BIGINT NOT NULL PRIMARY KEY,\n"
                                                 +"sid VARCHAR(128) NOT NULL,\n"
                                                 +"rank INT, \n"
                                                 +"outcome SMALLINT,\n"
                                                 +"assay_results BLOB\n");
	    
            Assay leaf = path[path.length-1];
	    // Six columns are held back from MAX_COLUMNS; a leaf with 1007 results exceeds 1006 and
	    // throws before any DDL runs.
	    int maxColumns = MAX_COLUMNS-6;
	    if (leaf.getResultSize() > maxColumns) {
		throw new IllegalArgumentException
		    ("Assay "+assayID+" has "+leaf.getResultSize()
		     +" results; max allowed is "+maxColumns);
	    }
            Enumeration<ResultType> results = leaf.getResults();
            while (results.hasMoreElements()) {
                ResultType rt = results.nextElement();
		// Columns are named by TID, so CacheAssay and getAssaySummaryStatistics can address the
		// same column as tid<TID> without a lookup.
		sql.append(", tid"+rt.getTID()+" "+getSQLType(rt.getType())
			   +"\n");
            }
            sql.append(")");

            // first create table
            Statement stm = con.createStatement();
            stm.executeUpdate(sql.toString());        
            stm.close();

            // add data to result_type table
            PreparedStatement pstm = con.prepareStatement
                ("INSERT INTO RESULT_TYPE (uaid,tid,name,type)"
                 +"VALUES(?,?,?,?)");
            // The first enumeration was consumed while building the DDL, so a fresh one is needed.
            results = leaf.getResults();
            while (results.hasMoreElements()) {
                ResultType rt = results.nextElement();
                pstm.setInt(1, assayID); pstm.setInt(2, rt.getTID());
                pstm.setString(3, rt.getName()); 
                // The type is stored as its enum ordinal, so reordering ResultType.Type would
                // change the meaning of rows already stored.
                pstm.setInt(4, rt.getType().ordinal());
                pstm.executeUpdate();
            }
            pstm.close();
        
            con.commit();
        }
        rset.close();
    }
    
    void createAssaySubstanceTable (int assayID) throws SQLException {
        // Creates a per-assay SUBSTANCE<assayID> table with an identity usid, its indexes, an
        // insert trigger and an annotation table SUBANNO<assayID> keyed by usid.
        Connection con = getConnection ();
        String table = "SUBSTANCE"+assayID;
        String sql = "CREATE TABLE "+table+" ("
	    +"usid INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY "
	    +"          (START WITH 1, INCREMENT BY 1),\n"
	    +"cid INTEGER NOT NULL,\n"
	    +"xid INTEGER NOT NULL,\n"
	    +"sid VARCHAR(128) NOT NULL,\n"
	    +"parent INTEGER,\n"
	    +"PRIMARY KEY (cid, sid))";

        Statement stm = con.createStatement();
        stm.executeUpdate(sql);
        stm.executeUpdate("CREATE INDEX SUBIDX"+assayID+"_1 ON "
                          +table+" (CID)");
        stm.executeUpdate("CREATE INDEX SUBIDX"+assayID+"_2 ON "
                          +table+" (SID)");
        stm.executeUpdate("CREATE INDEX SUBIDX"+assayID+"_3 ON "
                          +table+" (PARENT)");
        // The statement-level trigger copies every inserted row whose parent is null into the
        // shared SUBSTANCE table with refid set to assayID; rows with a parent stay local to this
        // table.
        stm.executeUpdate("CREATE TRIGGER SUBTRIG"+assayID+" AFTER "
                          +"INSERT ON "+table+" REFERENCING NEW_TABLE AS S "
                          +"FOR EACH STATEMENT INSERT "
                          +"INTO SUBSTANCE "
                          +"SELECT CID,XID,SID,"+assayID+" " 
                          +"FROM S WHERE PARENT IS NULL");
        con.commit();

	sql = "CREATE TABLE SUBANNO"+assayID+" ("
	    +"usid INTEGER NOT NULL,\n"
	    +"prop VARCHAR(1024) NOT NULL,\n"
	    +"value CLOB,\n"
	    +"type SMALLINT)";
        stm.executeUpdate(sql);
        con.commit();
        stm.close();
    }
    
    static byte[] toBytes (Object obj, boolean compress) throws IOException {
        // Serializes one object, gzip-compressed when asked; the gzip finish writes the trailer so
        // readers using GZIPInputStream see a complete stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        ObjectOutputStream oos;
        GZIPOutputStream gzip = null;
        if (compress) {
            oos = new ObjectOutputStream (gzip = new GZIPOutputStream (bos));
        }
        else {
            oos = new ObjectOutputStream (bos);
        }
        oos.writeObject(obj);
        if (gzip != null) gzip.finish();

        return bos.toByteArray();
    }

    // special handling of array of assay
    static byte[] toBytes (Assay[] assay) throws IOException {
        // Always compressed: writes the element count, then each element; getAssay(int,
        // AssaySource[]) and getAssays read it back as readInt followed by that many readObject
        // calls.
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        GZIPOutputStream gzip = null;
        ObjectOutputStream oos = new ObjectOutputStream 
            (gzip = new GZIPOutputStream (bos));
        oos.writeInt(assay.length);
        for (int i = 0; i < assay.length; ++i) {
            oos.writeObject(assay[i]);
        }
        gzip.finish();

        return bos.toByteArray();
    }
    

    /**
     * Defaults to compressed, which every reader of assay_results BLOBs expects, since they wrap
     * the stream in GZIPInputStream.
     */
    static void setBinaryStream (PreparedStatement pstm, int column, Object obj)
        throws SQLException, IOException {
        setBinaryStream (pstm, column, obj, true);
    }
    
    static void setBinaryStream
        (PreparedStatement pstm, int column, Object obj, boolean compress)
        throws SQLException, IOException {
        byte[] data = toBytes (obj, compress);
        // The byte length is passed so the driver knows how much to read from the stream.
        pstm.setBinaryStream(column, new ByteArrayInputStream(data), data.length);
    }

    /**
     * Looks up the uaid by the source's display name and the path name; returns -1 when the path
     * was never cached. The key here is getName(), not the class name used for the sources map.
     */
    public int getAssay (AssaySource source, Assay[] path) throws SQLException {
        Connection con = getConnection ();
        int assayID = -1;
        PreparedStatement pstm = con.prepareStatement
            ("SELECT uaid FROM ASSAY WHERE source = ? and name = ?");
        pstm.setString(1, source.getName());
        pstm.setString(2, Assay.getAssayPathName(path));
        ResultSet rset = pstm.executeQuery();
        if (rset.next()) { assayID = rset.getInt(1); }
        rset.close();
        pstm.close();
        return assayID;
    }
    
    public int cacheAssay (AssaySource as, Assay[] path) throws Exception {
        // Already cached assays return their id at once and are not refreshed.
        int assayID = getAssay (as, path);
        if (assayID < 0) {
            assayID = addAssay (as, path);
	    // Construction registers the listener with the source, so it must happen after addAssay
	    // has created the results table the listener inserts into.
	    CacheAssay cache = new CacheAssay (assayID, as, path);
	    try {
		// Rows are stored by CacheAssay.update as the source fires events; cleanup runs as soon as
		// this call returns, so only events delivered before then are stored.
		as.getAssayResults(path); // trigger update
	    }
	    catch (Exception ex) {
		cache.iserr = true; // cleanup drops the partial assay
		throw ex;
	    }
	    finally {
		// Runs on success and failure alike: it detaches the listener and either commits and
		// indexes the table or, when iserr is set, drops the assay.
		cache.cleanup();
	    }
            System.out.print(as.getName()+": ");
            for (int i = 0; i < path.length; ++i)
                System.out.print("/"+path[i].getName());
	    System.out.println(" "+cache.getRowsUpdated()+" row(s)");
        }
        return assayID;
    }

    /**
     * Caches every leaf whose outcome method is Confirmatory and returns a map from path name to
     * uaid. The first failure propagates, leaving assays cached before it in place.
     */
    public Map<String, Integer> cacheAssays (AssaySource source)
	throws Exception {
	Map<String, Integer> aids =
	    Collections.synchronizedMap(new HashMap<String, Integer>());
	Assay[][] assays = source.getSelectionModel().getAssays();
	for (int i = 0; i < assays.length; ++i) {
	    Assay[] assay = assays[i];
	    Assay leaf = assay[assay.length-1];
	    if (leaf.getOutcomeMethod() == Assay.AOM.Confirmatory) {
	    	int aid = cacheAssay (source, assays[i]);
	    	aids.put(Assay.getAssayPathName(assays[i]), aid);
	    }
	}
	return aids;
    }
    
    /**
     * Removes the ASSAY row, its RESULT_TYPE rows, the two indexes cleanup created and the results
     * table, each in its own try so one failure doesn't stop the rest, with a single commit at the
     * end. SUBSTANCE rows with this refid are left in place; dropAssay removes them.
     */
    public synchronized void deleteAssay (AssaySource as, Assay[] path)
	throws Exception {
        int assayID = getAssay (as, path);
	if (assayID < 0) return;

	Connection con = getConnection ();
	Statement stm = con.createStatement();
	try {
	    stm.executeUpdate
		("DELETE FROM ASSAY WHERE uaid = "+assayID);
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	}
	
	try {
	    stm.executeUpdate
		("DELETE FROM RESULT_TYPE WHERE uaid = "+assayID);
	}
	catch (SQLException ex) {
	    ex.printStackTrace();		
	}
	
	try {
	    stm.executeUpdate
		("DROP INDEX aridx"+assayID+"a");
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	}
	
	try {
	    stm.executeUpdate
		("DROP INDEX aridx"+assayID+"b");
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	}
	
	try {
	    stm.executeUpdate
		("DROP TABLE ASSAY_RESULTS"+assayID);
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	}
	stm.close();
	con.commit();
    }
    
    public Assay[] getAssay (int assayID) throws Exception {
        // Returns the stored path without reporting its source.
        return getAssay (assayID, null);
    }

    /**
     * source is an out-parameter: when non-null, source[0] receives the registered source whose
     * display name matches the stored one, or null if none matches. Returns null when no row has
     * this uaid.
     */
    public Assay[] getAssay (int assayID, AssaySource[] source) throws Exception {
        Connection con = getConnection ();
        PreparedStatement pstm = con.prepareStatement
            ("SELECT assay,source FROM ASSAY WHERE uaid = ?");
        pstm.setInt(1, assayID);
        Assay[] assay = null;
        ResultSet rset = pstm.executeQuery();
        if (rset.next()) {
            // The BLOB has the layout written by toBytes(Assay[]): a count followed by that many
            // Assay objects.
            ObjectInputStream ois = new ObjectInputStream
                (new GZIPInputStream (rset.getBinaryStream(1)));
            int count = ois.readInt();
            assay = new Assay[count];
            for (int i = 0; i < count; ++i) {
                assay[i] = (Assay)ois.readObject();
            }
            ois.close();
            if (source != null) {
                source[0] = getAssaySource (rset.getString(2));
            }
        }
        rset.close();
        return assay;
    }

    /**
     * Linear search by display name rather than by map key; if two sources share a name, the first
     * in class-name order wins.
     */
    public synchronized AssaySource getAssaySource (String name) {
        for (AssaySource source : sources.values()) {
	    if (source.getName().equals(name))
		return source;
	}
	return null;
    }
    
    public Assay[][] getAssays () throws Exception {
        // Decodes every stored path across all sources.
        return getAssays (null);
    }

    public int getAssayCount () throws SQLException {
	// Number of cached or imported assays, i.e. rows in ASSAY.
	Connection con = getConnection ();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery
            ("select count(*) FROM ASSAY");
	int count = 0;
	if (rset.next())
	    count = rset.getInt(1);
	
	rset.close();
	stm.close();
	return count;
    }

    /**
     * return the stored result count of the given assay
     */
    public int getAssayResultsCount
	(AssaySource source, Assay[] assay) throws SQLException {
	// Returns ASSAY.count, set by CacheAssay.cleanup or importAssay; both an unknown path and a
	// still-null count yield 0, since getInt reads SQL NULL as 0.
	Connection con = getConnection ();
	PreparedStatement pstm = con.prepareStatement
	    ("select count FROM ASSAY WHERE source =? and name = ?");
        pstm.setString(1, source.getName());
	pstm.setString(2, Assay.getAssayPathName(assay));
	int count = 0;
	ResultSet rset = pstm.executeQuery();
	if (rset.next())
	    count = rset.getInt(1);
	rset.close();
	pstm.close();
	return count;
    }
    
    public int getSubstanceCount () throws SQLException {
	// Sums ASSAY.count, so a substance tested in two assays is counted twice; with no assays the
	// sum is SQL NULL and reads as 0.
	Connection con = getConnection ();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery
	    ("select sum(count) FROM ASSAY");
	int count = 0;
	if (rset.next())
	    count = rset.getInt(1);
	rset.close();
        stm.close();
	return count;
    }
    
    public int getCompoundCount () throws SQLException {
	// Rows in COMPOUND, one per distinct compound stored by addSubstance.
	Connection con = getConnection ();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery("select count(*) FROM COMPOUND");
	int count = 0;
	if (rset.next())
	    count = rset.getInt(1);
	rset.close();
	stm.close();
	return count;
    }
    
    public int getFragmentCount () throws SQLException {
	// Rows in FRAGMENT, the distinct framework fragments collected by addFragments.
	Connection con = getConnection ();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery
	    ("select count(*) FROM fragment");
	int count = 0;
	if (rset.next())
	    count = rset.getInt(1);
	rset.close();
	stm.close();
	return count;
    }
    
    public Assay[][] getAssays (AssaySource source)
        throws Exception {
        // Decodes every stored path, optionally limited to one source's display name; row order is
        // whatever the database returns.
        Connection con = getConnection ();
        String sql = "SELECT assay, uaid FROM ASSAY";
        if (source != null) {
            sql += " WHERE source = ?";
        }
        PreparedStatement stm = con.prepareStatement(sql);
        if (source != null) {
            stm.setString(1, source.getName());
        }
        Vector<Assay[]> assays = new Vector<Assay[]>();
        ResultSet rset = stm.executeQuery();
        while (rset.next()) {
            ObjectInputStream ois = new ObjectInputStream
                (new GZIPInputStream (rset.getBinaryStream(1)));
            int count = ois.readInt();
            Assay[] assay = new Assay[count];
            for (int i = 0; i < count; ++i) {
                assay[i] = (Assay)ois.readObject();
            }
            ois.close();
	    assays.add(assay);
        }
        rset.close();
        stm.close();

        return assays.toArray(new Assay[0][]);
    }
    
    public AssayResults[][] getAssayResults
        (int[] cmpds, int[] assays)
        throws Exception {
        // Same as the three-argument form without loading structures.
        return getAssayResults (cmpds, assays, false);
    }

    public AssayResults[][] getAssayResults
        (int[] cmpds, int[] assays, boolean andSub)
        throws Exception {
        // Rows follow cmpds (structure xids) and columns follow assays (uaids); a cell stays null
        // when that compound has no result in that assay.
        AssayResults[][] matrix = new AssayResults[cmpds.length][assays.length];
        
        Connection con = getConnection ();
        // split the ids into IN lists of at most 999 items
        String[] sqls = Util.toSQL(999, cmpds, false); 
        
        long start = System.currentTimeMillis();
        System.err.println("** getting data matrix: "+cmpds.length
                           +"x"+assays.length);      
        Statement stm = con.createStatement();
        for (int i = 0; i < assays.length; ++i) {
            String table = "ASSAY_RESULTS"+assays[i];
            Map<Integer, AssayResults> data = new HashMap<Integer, AssayResults>();
            for (int j = 0; j < sqls.length; ++j) {
                // Results are matched to compounds through SUBSTANCE rows of this assay by sid; if
                // several sids share one xid, the last result read wins in the data map.
                String sql = "select b.xid,assay_results from "+table
                    +" a, "
                    +"substance b where "
                    +"b.refid = "+assays[i]+" "
                    +"and b.xid in ("+sqls[j]+") "
                    +"and a.sid=b.sid";
                ResultSet rset = stm.executeQuery(sql);
                while (rset.next()) {
                    int id = rset.getInt(1);
                    ObjectInputStream ois = new ObjectInputStream
                        (new GZIPInputStream (rset.getBinaryStream(2)));
                    data.put(id, (AssayResults)ois.readObject());
                    ois.close();
                }
                rset.close();
            }

            // Example: cmpds {5, 9} and an assay with data only for xid 9 give matrix[0][i] = null
            // and matrix[1][i] = that result.
            for (int j = 0; j < cmpds.length; ++j) {
                matrix[j][i] = data.get(cmpds[j]);
            }
            data.clear();
            System.err.print(" "+assays[i]);
        }

        // When requested, structures are read from STRUCTURE by cd_id, which is the xid, and
        // attached to every non-null cell of the matching row; structures that fail to parse are
        // skipped, so those cells carry no substance.
        if (andSub) {
            System.err.println("** now retrieving substances...");
            // One MolHandler is reused for every row, each call to setMolecule replacing the
            // previous molecule.
            MolHandler mh = new MolHandler ();
            Map<Integer, Substance> substances = new HashMap<Integer, Substance>();
            for (int i = 0; i < sqls.length; ++i) {
                String sql = "select cd_id, cd_structure from structure "
                    +"where cd_id in ("+sqls[i]+")";
                ResultSet rset = stm.executeQuery(sql);
                while (rset.next()) {
                    int uid = rset.getInt(1);
                    try {
                        mh.setMolecule(rset.getBytes(2));
                        Substance sub = new Substance (uid, mh.getMolecule());
                        substances.put(uid, sub);
                    }
                    catch (MolFormatException ex) {
                        // ignore
                    }
                }
                rset.close();
            }

            // now associate matrix element with the substance
            for (int i = 0; i < cmpds.length; ++i) {
                Substance sub = substances.get(cmpds[i]);
                if (sub != null) {
                    for (int j = 0; j < assays.length; ++j) {
                        AssayResults ar = matrix[i][j];
                        if (ar != null)
                            ar.setSubstance(sub);
                    }
                }
            }
            substances.clear();
        }
        stm.close();
        System.err.println("\n** total ellapsed time "+(System.currentTimeMillis()-start)+"ms");
        return matrix;
    }
    
    ///////////////////////////////////////////////////////////
    // conversion stuffs...
    //
    class CacheAssay implements AssayResultsListener {
        /**
         * Listener that turns each AssayResultsEvent for one path into an insert into
         * ASSAY_RESULTS<assayID> and a substance registration. It keeps one prepared statement, a
         * count of inserted rows and an error flag, which isCanceled exposes to the source.
         * Lifecycle: the constructor registers it, update runs per event, cleanup runs once at the
         * end.
         */
        int assayID;
        Connection con;
        PreparedStatement pstm;
        int nrows = 0;
        Assay assay;
        Assay[] path;
        AssaySource source;
	boolean iserr = false;
        
        public CacheAssay (int assayID, AssaySource source,
                           Assay[] path) throws SQLException {
            this.assayID = assayID;
            this.source = source;
            this.path = path;
            assay = path[path.length-1];

            // The column list must match the order update binds: the five fixed columns, then tid
            // columns in the leaf's getResults order.
            StringBuffer sql = new StringBuffer ("INSERT INTO "
                                                 +"ASSAY_RESULTS"+assayID
                                                 +"(uid,sid,rank,outcome,assay_results");
            Enumeration<ResultType> result = assay.getResults();
            while (result.hasMoreElements()) {
                ResultType rt = result.nextElement();
                sql.append(",tid"+rt.getTID());
            }
            sql.append(") VALUES(?,?,?,?,?");
                          
            // One placeholder per result type, relying on getResultSize equalling the number of
            // types getResults enumerates.
            for (int i = 0; i < assay.getResultSize(); ++i)
                sql.append(",?");
            sql.append(")");
            con = getConnection ();
            pstm = con.prepareStatement(sql.toString());

            // Registration is last so no event can arrive before the statement is prepared.
            source.addAssayResultsListener(path, this);
        }

        public void update (AssayResultsEvent are) {
            // A null AssayResults skips the insert but still lets the event's substance be added.
            AssayResults ar = are.getAssayResults();
            try {
                boolean ok = true;
                if (ar != null) {
                    pstm.setLong(1, ar.getUID());
                    String sid = ar.getSID();
                    // sid is NOT NULL in the table, so a missing SID is stored as EMPTY_SID.
                    pstm.setString(2, sid != null ? sid : EMPTY_SID);
                    pstm.setInt(3, ar.getRank());
		    // Outcome is stored as its ordinal; queries elsewhere filter on outcome = 2 and sort
		    // on outcome desc.
		    pstm.setInt(4, ar.getOutcome().ordinal());
                    setBinaryStream (pstm, 5, ar);

                    // Indexed by TID so each value lands in its own column whatever order getData
                    // returns; a repeated TID keeps the last value.
                    Map<Integer, AssayData> data =
                        new HashMap<Integer, AssayData>();

                    Enumeration<AssayData> result = ar.getData();
                    while (result.hasMoreElements()) {
                        AssayData ad = result.nextElement();
                        data.put(ad.getTID(), ad);
                    }
                    
                    // Column 6 is the first tid column after the five fixed ones.
                    int column = 6;
                    Enumeration<ResultType> result1 = assay.getResults();
                    while (result1.hasMoreElements()) {
                        ResultType rt = result1.nextElement();
                        AssayData ad = data.get(rt.getTID());
                        Object value = ad != null ? ad.getValue() : null;
                        if (value != null) {
                            switch (rt.getType()) {
                            case Float:
                                // The casts expect each value's runtime class to match the
                                // declared type; a mismatch throws ClassCastException, caught
                                // below, which sets iserr.
                                pstm.setDouble(column, (Double)value);
                                break;
                                
                            case Int:
                                pstm.setInt(column, (Integer)value);
                                break;
                                
                            case String:
                                pstm.setString(column, (String)value);
                                break;
                                
                            case Bool:
                                pstm.setString(column, ((Boolean)value).toString());
                                break;
                                
                            default:
                                setBinaryStream (pstm, column, value);
                            }
                        }
                        else {
                            // A result type with no value still gets its placeholder bound, as a
                            // typed null.
                            pstm.setNull(column, getSQLTypeInt (rt.getType()));
                        }
                        ++column;
                    }
                    
                    // Commits every thousand rows to bound transaction size; with 2500 rows, 2000
                    // are committed here and the last 500 in cleanup.
                    if (pstm.executeUpdate() > 0) {
                        ++nrows;
                        if ((nrows%1000)==0) {
                            con.commit(); // commit every thousand
                        }
                    }
		    else ok = false;
                }
		
		// The substance is added only when the row went in or there was no row; an insert
		// reporting zero rows skips it.
		if (ok && are.getSubstance() != null) {
		    addSubstance (assayID, are.getSubstance());
		}
            }
            catch (SQLException ex) {
                String state = ex.getSQLState();
                // SQL state 23505 is a unique-key violation: a repeated uid is reported and
                // ignored without marking an error, and its substance is not added since the
                // exception skipped that step.
                if (state != null && state.equals("23505")) {
                    // ignore
                    System.err.println("** ignoring duplicate sample "
                                       +(ar.getUID())+" "+ar.getSID());
                }
                else {
		    ex.printStackTrace();
		    // Any other failure marks the cache as failed, so cleanup drops the whole assay.
		    iserr = true;
                }
            }
	    catch (Exception ex) {
		ex.printStackTrace();
		iserr = true;
	    }
        }

	public boolean isCanceled () {
	    // Reports the error flag; once true, the listener also tells the source that caching
	    // should stop.
	    return iserr;
	}

        public void cleanup () throws SQLException {
            // remove from listener
            source.removeAssayResultsListener(path, this);
            pstm.close();
	    
	    if (iserr) {
		// A failed cache removes the assay's rows and results table so a later cacheAssay starts
		// over.
		dropAssay (source, path);
	    }
	    else {
		con.commit();
		
		// at this point, we commit the changes and create index
		Statement stm = con.createStatement();
		// descending order
		stm.executeUpdate("create index aridx"+assayID
				  +"a"+" on assay_results"+assayID
				  +" (rank desc, outcome desc)");
		stm.executeUpdate("create index aridx"+assayID
				  +"b"+" on assay_results"+assayID
				  +" (sid)");
		
		// update ASSAY table
		stm.executeUpdate("update assay set count = "+nrows+" where uaid = "
				   +assayID);
		stm.close();
	    }
	    con.commit();
	    // Refreshes the substance search cache with the same connection once the new data is
	    // committed.
	    SubstanceSearch.refreshCache (con);
        }

        public int getRowsUpdated () { return nrows; }
    }
    
    public synchronized void dropAssay (AssaySource source, Assay[] path)
        throws SQLException {
        // Removes RESULT_TYPE rows, the ASSAY row, SUBSTANCE rows with this refid and the results
        // table. Each step has its own try and commit, so a failure leaves earlier steps committed
        // and later ones still attempted.
        Connection con = getConnection ();
        int assayID = getAssay (source, path);
        if (assayID >= 0) {
            PreparedStatement pstm;
	    try {
		pstm = con.prepareStatement
		    ("DELETE FROM result_type where uaid = ?");
		pstm.setInt(1, assayID);
		pstm.executeUpdate();
		pstm.close();
		con.commit();
	    }
	    catch (SQLException ex) {
		ex.printStackTrace();
	    }

	    try {
		pstm = con.prepareStatement
		    ("DELETE FROM assay where uaid =?");
		pstm.setInt(1, assayID);
		pstm.executeUpdate();
		pstm.close();
		con.commit();
	    }
	    catch (SQLException ex) {
		ex.printStackTrace();
	    }

	    try {
		pstm = con.prepareStatement
		    ("DELETE FROM substance where refid = ?");
		pstm.setInt(1, assayID);
		pstm.executeUpdate();
		pstm.close();
		con.commit();
	    }
	    catch (SQLException ex) {
		ex.printStackTrace();
	    }

	    try {
		pstm = con.prepareStatement
		    ("DROP TABLE assay_results"+assayID);
		pstm.executeUpdate();
		pstm.close();
		con.commit();
	    }
	    catch (SQLException ex) {
		ex.printStackTrace();
	    } 
        }
    }
    
    public synchronized int addAssay (AssaySource source, Assay[] path)
        throws SQLException, IOException {
        // Inserts the ASSAY row with the leaf's AID, the source's display name, the path name, the
        // compressed path and the current time, then creates the results table for the generated
        // uaid. A second insert for the same source and path violates the primary key and throws.
        // Returns -1 when no row or key comes back.
        Connection con = getConnection ();
        PreparedStatement pstm = con.prepareStatement
            ("INSERT INTO ASSAY (aid,source, name, assay, last_update)"
             +" VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)",
             Statement.RETURN_GENERATED_KEYS);

	pstm.setInt(1, path[path.length-1].getAID());
        pstm.setString(2, source.getName());
        pstm.setString(3, Assay.getAssayPathName(path));

        // Stored with toBytes(Assay[]) so getAssay and getAssays can decode it with the
        // count-first layout.
        byte[] data = toBytes (path);
        pstm.setBinaryStream(4, new ByteArrayInputStream(data), data.length);

        int row = pstm.executeUpdate();
        int assayID = -1;
        if (row > 0) {
            ResultSet rset = pstm.getGeneratedKeys();
            if (rset.next()) {
                assayID = rset.getInt(1);
                createAssayResultsTable (assayID, path);
            }
            rset.close();
        }
        pstm.close();

        return assayID;
    }

    public void getAssaySummaryStatistics (AssaySource source, Assay[] path)
        throws SQLException {
        int uaid = getAssay (source, path);
        // uaid identities start at 1, so anything below 1, including the -1 not-found value, means
        // the path isn't cached.
        if (uaid < 1) {
            System.err.println("** error: "+Assay.getAssayPathName(path)
                               +" of "+source.getName()+" does't exist");
            return;
        }

        Connection con = getConnection ();
        Statement stm = con.createStatement();
        Assay assay = path[path.length-1];
        Enumeration<ResultType> results = assay.getResults();
        while (results.hasMoreElements()) {
            ResultType rt = results.nextElement();
            System.out.print(rt.getName()+":");
            switch (rt.getType()) {
            case Float:
            case Int:
                {
                    ResultSet rset = stm.executeQuery
                        (String.format("SELECT min(tid%1$d),max(tid%1$d),"
                                       +"count(distinct tid%1$d) "
                                       +"FROM assay_results%2$d", rt.getTID(), uaid));
                    if (rset.next()) {
                        double min = rset.getDouble(1);
                        double max = rset.getDouble(2);
                        int count = rset.getInt(3);
                        System.out.print(" min="+min+" max="+max+" count="+count);
                    }
                    rset.close();
                }
                break;
                
            case String:
            case Bool:
                {
                    ResultSet rset = stm.executeQuery
                        (String.format("SELECT count(distinct tid%1$d) "
                                       +"FROM assay_results%2$d", rt.getTID(), uaid));
                    while (rset.next()) {
                        System.out.print(" count="+rset.getInt(1));
                    }
                    rset.close();
                }
                break;
            }
            System.out.println();
        }      
        stm.close();
    }
    

    protected int addBogusStructure (Connection con, String smiles)
	throws SQLException {
	// Returns the cd_id of a STRUCTURE row with this exact SMILES, inserting one if needed. The
	// inserted row stores the raw SMILES bytes as its structure, a zero hash and zero
	// fingerprints; formula and mass come from the parsed molecule, or from an empty molecule when
	// parsing fails. Returns 0 if the insert yields no key.
	int id = 0;
	PreparedStatement pstm = con.prepareStatement
	    ("SELECT cd_id from STRUCTURE where cd_smiles = ?");
	pstm.setString(1, smiles);
	ResultSet rset = pstm.executeQuery();
	if (rset.next()) id = rset.getInt(1);
	rset.close();

	if (id == 0) {
	    StringBuffer sql = 
		new StringBuffer ("INSERT INTO STRUCTURE("
				  +"cd_structure,cd_smiles,cd_formula,"
				  +"cd_molweight,cd_hash,cd_timestamp");

	    // Fingerprint columns are named cd_fp1 through cd_fp<FP_NUMINTS>.
	    for (int i = 1; i <= FP_NUMINTS; ++i)
		sql.append(",cd_fp"+i);

	    sql.append(") VALUES(?,?,?,?,?,?");
	    for (int i = 1; i <= FP_NUMINTS; ++i)
		sql.append(",?");
	    sql.append(")");

	    Molecule mol = null;
	    try {
		mol = new MolHandler (smiles).getMolecule();
	    }
	    catch (MolFormatException ex) {
		mol = new Molecule ();
	    }

	    pstm = con.prepareStatement
		(sql.toString(), Statement.RETURN_GENERATED_KEYS);
	    byte[] struc = smiles.getBytes();
	    pstm.setBinaryStream(1, new ByteArrayInputStream(struc),
				 struc.length);
	    pstm.setString(2, smiles);
	    pstm.setString(3, mol.getFormula());
	    pstm.setDouble(4, mol.getMass());
	    pstm.setInt(5, 0); // hash code bogus
	    pstm.setTimestamp(6, new Timestamp (new java.util.Date().getTime()));
	    // Fingerprint parameters start after the six fixed ones, at indexes 7 through 6 +
	    // FP_NUMINTS.
	    for (int i = 1; i <= FP_NUMINTS; ++i)
		pstm.setInt(6+i, 0); // fingerprint bogus
	    
	    if (pstm.executeUpdate() > 0) {
		rset = pstm.getGeneratedKeys();
		if (rset.next())
		    id = rset.getInt(1);
		rset.close();
	    }
	}

	return id;
    }
    
    protected static synchronized int addEmptySubstance
        (Connection con) throws SQLException {
        // Inserts an empty molecule into STRUCTURE without standardization and returns its cd_id;
        // any failure is printed and 0 returned. initDB calls it right after creating STRUCTURE,
        // and the result becomes EMPTY_XID.
        ConnectionHandler ch = new ConnectionHandler ();
        ch.setConnection(con);

        int cd_id = 0;
        UpdateHandler uh = null;

        try {
            uh = new UpdateHandler (ch, 1, "STRUCTURE", null);
            uh.setStandardizationEnabled(false);
            uh.setDuplicateFiltering(true);
            uh.setEmptyStructuresAllowed(true);
            uh.setInputMolecule(new Molecule ());
            cd_id = uh.execute(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (uh != null)uh.close();
        }
        System.out.println("** empty structure id: "+cd_id);
        return cd_id;
    }

    public synchronized int importAssay (AssaySource source, Assay[] path,
					 String file) 
	throws SQLException, IOException {
        // Imports a structure file as a new assay with no result rows: every molecule read is
        // added through addSubstance under the new uaid, and the number read becomes ASSAY.count.
        // A molecule that fails to add is printed and still counted.
        int assayID = addAssay (source, path);
	MolImporter molimp = new MolImporter (file);
	int cnt = 0;
	// One Substance and one Molecule are reused for every record; MolImporter.read fills mol in
	// place.
	Substance sub = new Substance ();
	Molecule mol = new Molecule ();
	while (molimp.read(mol)) {
	    String sid = mol.getName();
	    // The SID falls back from the molecule name to property field_0 to a 1-based counter; the
	    // third molecule with neither becomes "3".
	    if (sid == null || sid.equals(""))
		sid = mol.getProperty("field_0");
	    if (sid == null || sid.equals(""))
		sid = String.valueOf(cnt+1);
	    sub.setStructure(mol);
	    sub.setUID(cnt+1);
	    sub.setSID(sid);
	    try {
		addSubstance (assayID, sub);
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	    ++cnt;
	}
	molimp.close();
	Connection con = getConnection ();
	Statement stm = con.createStatement();
	stm.executeUpdate("update assay set count = "+cnt+" where uaid = "
			   +assayID);
	stm.close();
	con.commit();
        return cnt;
    }
    
    public synchronized int addSubstanceOld
        (int refid, Substance substance)
        throws SQLException {
        // Stores a substance in STRUCTURE and links it to its sid in the per-assay
        // SUBSTANCE<refid> table, with its properties in SUBANNO<refid>. A structure the handler
        // rejects is stored through addBogusStructure. A SMILES made of several dot-separated
        // parts also gets one row per part with parent set to the whole structure's id. Returns
        // the structure id, negative when the handler reported a duplicate.
        Connection con = getConnection ();
        ConnectionHandler ch = new ConnectionHandler ();
        ch.setConnection(con);
                
        int id = 0;
        UpdateHandler uh = null;
        PreparedStatement pstm = null;
        try {
            uh = new UpdateHandler (ch, 1, "STRUCTURE", null);
            uh.setDuplicateFiltering(true);
            uh.setEmptyStructuresAllowed(true);
	    boolean bogus = false;
	    String struc = substance.getStructureAsString();
	    int cd_id = 0;
	    try {
		if (struc != null && struc.length() > 0) {
		    uh.setStructure(struc);
		}
		else {
		    uh.setInputMolecule(new Molecule ());
		    struc = "";
		}
		// With duplicate filtering on, the handler returns a positive id for a new row, the
		// negated id of an existing one, or 0 when nothing was stored.
		cd_id = uh.execute(true);
	    }
	    catch (Exception ex) {
		System.err.println("** offending substance: "
				   +substance.getSID()+": "+struc);
		// add the substance with a bogus structure record instead
		cd_id = addBogusStructure (con, struc);
		bogus = true;
	    }
            String sql = "INSERT INTO SUBSTANCE"+refid+" (cd_id,sid) VALUES(?,?)";
            pstm = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pstm.setString(2, substance.getSID());
            
	    id = cd_id;
            if (cd_id > 0) {		    
		substance.setUID(cd_id);
                pstm.setInt(1, cd_id);
                pstm.executeUpdate();
		
		if (substance.getPropertyCount() > 0) {
		    // add properties..
		    ResultSet rset = pstm.getGeneratedKeys();
		    if (rset.next()) {
			PreparedStatement pstm2 = con.prepareStatement
			    ("INSERT INTO SUBANNO"+refid
			     +" (usid, prop, value) VALUES (?, ?, ?)");
			// The generated key of the SUBSTANCE<refid> insert is the usid that SUBANNO<refid>
			// rows point to.
			pstm2.setLong(1, rset.getLong(1));
			Enumeration<String> prop = substance.getProperties();
			while (prop.hasMoreElements()) {
			    String key = prop.nextElement();
			    pstm2.setString(2, key);
			    pstm2.setString(3, substance.getProperty(key));
			    pstm2.executeUpdate();
			}
			pstm2.close();
		    }
		    rset.close();
		}
		
                // "CCO.Cl" splits into two parts, each stored as its own structure with parent set
                // to the whole.
                String[] frags = struc.split ("\\.");
                if (frags.length > 1 && !bogus) {              
                    pstm.close();
                    
                    sql = "INSERT INTO SUBSTANCE"+refid
			+" (cd_id,sid,parent)\n"
			+"VALUES(?,?,?)";
                    pstm = con.prepareStatement(sql);
                    pstm.setString(2, substance.getSID());
                    pstm.setInt(3, id);
                                       
                    for (int i = 0; i < frags.length; ++i) {
                        try {
                            uh.setStructure(frags[i]);
                            cd_id = uh.execute(true);
                        }
                        catch (Exception ex) {
			    cd_id = addBogusStructure (con, frags[i]);
                        }

			try {
			    // Math.abs turns a duplicate's negative id into the id of the existing row.
			    pstm.setInt(1, Math.abs(cd_id));
			    pstm.executeUpdate();
			}
			catch (SQLException ex) {
			    String state = ex.getSQLState();
			    if (state == null || !state.equals("23505"))
				ex.printStackTrace();
			}
                    }
                }
            }
            else if (cd_id < 0) {
                // Duplicate structure: the existing id is linked, but parts and properties are not
                // stored again.
                substance.setUID(-cd_id);
                // duplicate detected..
                pstm.setInt(1, -cd_id); 
                pstm.executeUpdate();
            }
        }
        catch (SQLException ex) {
            String state = ex.getSQLState();
            if (state != null && state.equals("23505")) {
                // this must be duplicate..
            }
            else {
                System.err.println("** substance "+substance.getSID()
                                   +": "+substance.getStructureAsString());
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            if (substance != null) {
                System.err.println("** substance "+substance.getSID()
                                   +": "+substance.getStructureAsString());
            }
            ex.printStackTrace();
        }
        finally {
            if (uh != null) uh.close();
	    // The commit runs only when a statement was prepared, i.e. when the STRUCTURE step got
	    // that far.
	    if (pstm != null) {
		pstm.close();
		con.commit();
	    }
        }
        
        return id;
    }

    /**
     * The three framework generators are instance state reused across calls, one reason
     * addSubstance is synchronized; their results get types 1, 0 and 2 respectively in
     * FRAGMENT_GROUP.
     */
    private MolecularFramework murckoFramework =
	MolecularFramework.createMurckoInstance();
    private MolecularFramework carbonFramework  =
	MolecularFramework.createCarbonInstance();
    // recap
    private MolecularFramework recapFramework  =
	MolecularFramework.createRECAPInstance();
    
    /**
     * assume refid is globally unique for each assay
     */
    public synchronized int addSubstance (int refid, Substance substance)
	throws Exception {
        // Pipeline: standardize the structure, store it in STRUCTURE to get xid, derive fragments
        // for a new xid, store the raw structure in COMPOUND to get cid, add properties to
        // SUBANNO, then link cid, xid, sid and refid in SUBSTANCE. Returns xid, negative when the
        // structure already existed and EMPTY_XID when it couldn't be stored.
        Connection con = getConnection ();
        ConnectionHandler ch = new ConnectionHandler ();
        ch.setConnection(con);

	String struc = substance.getStructureAsString();
	// A null or empty structure string becomes an empty Molecule, which the handlers accept since
	// empty structures are allowed.
	Molecule mol = struc != null && !struc.equals("") ?
	    molstd.standardize(struc) : new Molecule ();
	
        UpdateHandler uh = new UpdateHandler (ch, 1, "STRUCTURE", null);
	uh.setStandardizationEnabled(false);
	uh.setDuplicateFiltering(true);
	uh.setEmptyStructuresAllowed(true);

	int xid = 0;
	try {
	    uh.setInputMolecule(mol);
	    xid = uh.execute(true);
	    uh.close();
	}
	catch (Exception ex) {
	    System.err.println("** can't insert into STRUCTURE: substance "
			       +substance.getSID()+": "+struc);

	    // A structure that can't be stored is recorded as the empty structure instead of being
	    // dropped, so the sample still appears in the assay.
	    uh.close();
	    // so instead of adding the compound, mark it as unknown
	    xid = EMPTY_XID;
	}

	// 0 means the handler neither stored nor matched a row, so nothing else is recorded for this
	// substance.
	if (xid == 0) {
	    // nothing to be done here..
	    uh.close();
	    return xid;
	}
	
	if (xid > 0 && xid != EMPTY_XID) { // only add fragment if not duplicate!
	    UpdateHandler frag = new UpdateHandler (ch, 1, "FRAGMENT", null);
	    frag.setStandardizationEnabled(false);
	    frag.setDuplicateFiltering(true);
	    frag.setEmptyStructuresAllowed(true);

	    // generate frameworks
	    addFragments (con, frag, xid, mol, 0, carbonFramework);
	    addFragments (con, frag, xid, mol, 1, murckoFramework);
	    addFragments (con, frag, xid, mol, 2, recapFramework);

	    // terminate fragment
	    frag.close();
	}
	// even if xid is negative (duplicate), we still do substance assignment	
	substance.setUID(Math.abs(xid));

	// now add the compound
	uh = new UpdateHandler (ch, 1, "COMPOUND", "xid");
	uh.setStandardizationEnabled(false);
	uh.setDuplicateFiltering(true);
	uh.setEmptyStructuresAllowed(true);

	int cid = 0;
	// After a failure, the raw structure is replaced by an empty one and the insert is repeated.
	// The loop exits on a nonzero cid, or when the empty structure also fails.
	while (cid == 0) {
	    try {
		uh.setStructure(struc);
		uh.setValueForAdditionalColumn(1, Math.abs(xid));
		cid = uh.execute(true);
		uh.close();
	    }
	    catch (Exception ex) {
		System.err.println("** can't insert into COMPOUND: substance "
				   +substance.getSID()+": "+struc);
		if ("".equals(struc)) break;
		struc = ""; // emptify the molecule
	    }
	}

	// Both the raw and the empty structure failed, so no compound exists to link.
	if (cid == 0) {
	    // nothing to be done here..
	    uh.close();
	    return cid;
	}
	
	// Properties are keyed by compound; a property already stored for that compound raises 23505
	// and keeps its first value, while other SQL errors propagate.
	if (substance.getPropertyCount() > 0) {
	    // add properties to SUBANNO
	    PreparedStatement pstm = con.prepareStatement
		("INSERT INTO SUBANNO"
		 +" (cid, property, value) VALUES (?, ?, ?)");
	    pstm.setInt(1, Math.abs(cid));
	    Enumeration<String> prop = substance.getProperties();
	    while (prop.hasMoreElements()) {
		String key = prop.nextElement();
		pstm.setString(2, key);
		pstm.setString(3, substance.getProperty(key));
		try {
		    pstm.executeUpdate();
		}
		catch (SQLException ex) {
		    String state = ex.getSQLState();
		    if (state != null && state.equals("23505")) {
			// duplicate
		    }
		    else {
			throw ex;
		    }
		}
	    }
	    pstm.close();
	    con.commit();
	}
	    
        // An exact repeat of (cid, xid, sid, refid) violates the SUBSTANCE key and is ignored;
        // other failures are printed and the method still returns xid.
        try {
            // now add to substance
            String sql = "INSERT INTO SUBSTANCE(cid,xid,sid,refid) VALUES(?,?,?,?)";
            PreparedStatement pstm = con.prepareStatement
		(sql, Statement.RETURN_GENERATED_KEYS);

	    pstm.setInt(1, Math.abs(cid));
            pstm.setInt(2, Math.abs(xid));
            pstm.setString(3, substance.getSID());
	    pstm.setInt(4, refid);
	    
	    pstm.executeUpdate();
	    pstm.close();
	    con.commit();
        }
        catch (SQLException ex) {
            String state = ex.getSQLState();
            if (state != null && state.equals("23505")) {
                // this must be duplicate..
            }
            else {
                System.err.println("** substance "+substance.getSID()
                                   +": "+substance.getStructureAsString());
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            if (substance != null) {
                System.err.println("** substance "+substance.getSID()
                                   +": "+substance.getStructureAsString());
            }
            ex.printStackTrace();
        }
        
        return xid;
    }

    protected void addFragments (Connection con, UpdateHandler uh,
				 int xid, Molecule mol, int type,
				 MolecularFramework framework)
	throws Exception {
	// Runs one framework over the molecule, stores each fragment in FRAGMENT through the given
	// handler with duplicate filtering, and links fragment, structure and type in FRAGMENT_GROUP.
	// A repeated link is ignored; one commit covers all of them.
	PreparedStatement pstm = con.prepareStatement
	    ("insert into fragment_group (fid, xid, type) values (?, ?, ?)");
	// generate frameworks
	framework.setMolecule(mol, false);
	framework.run();
	
	Enumeration<Molecule> frags = framework.getFragments();
	while (frags.hasMoreElements()) {
	    Molecule frag = frags.nextElement();
	    uh.setInputMolecule(frag);
	    int fid = uh.execute(true);	
	    // Math.abs maps a duplicate fragment's negative id to the existing FRAGMENT row.
	    pstm.setInt(1, Math.abs(fid));
	    pstm.setInt(2, xid);
	    pstm.setInt(3, type);
	    try {
		pstm.executeUpdate();
	    }
	    catch (SQLException ex) {
		String state = ex.getSQLState();
		if (state != null && state.equals("23505"))
		    ; // duplicate
		else
		    ex.printStackTrace();
	    }
	}
	pstm.close();
	con.commit();
    }

    
    ///////////////////////////////////////////////////////////
    // data extraction
    //
    static class DbAssayResultsTableModel
        extends AbstractAssayResultsTableModel {

        /**
         * Table model that reads one assay's results lazily in batches from the ordered result set
         * of getAssayResultsSet; the set and its statement stay open until the last batch or
         * finish.
         */
        protected Connection con;
        protected ResultSet rset;
        /**
         * Rows read per nextBatch call; a batch shorter than this marks the end of the data.
         */
        protected int batch = 1000;
        protected boolean allRowsFetched;
        
        public DbAssayResultsTableModel (Connection con) {
            this.con = con;
        }

        public void setAssay (int assayID, Assay assay)
            throws SQLException {
            // The result set is opened before the base class is told about the assay, and the
            // first batch loads immediately.
            rset = getAssayResultsSet (assayID, null, con);
            super.setAssay (assay);
            allRowsFetched = false;
            nextBatch ();
        }

        public int getBatchSize () { return batch; }
        
        /**
         * Reads up to batch rows and closes the set once a batch comes up short. With 2500 rows
         * the calls yield 1000, 1000 and 500; with exactly 2000 the third call reads nothing,
         * closes, and still returns true. Only calls after that return false. Rows that fail to
         * decode still count toward the batch.
         */
        public synchronized boolean nextBatch () {
            if (allRowsFetched) return false;
            
            try {
                int nrows = 0;
                while (nrows < batch && rset.next()) {
                    AssayResults ar = PersistencePlatform.getAssayResults (rset);
                    if (ar != null) {
                        addAssayResults (ar);
                    }
                    ++nrows;
                }
                
                if (nrows < batch) { // we are done
                    System.err.println("** last row encountered; closing ResultSet...");
                    rset.getStatement().close();
                    rset.close();
                    allRowsFetched = true;
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
            return true;
        }

	public boolean nextBatch (Collection<String> subset) {
	    // Subset loading isn't supported by this model and always reports nothing loaded.
	    return false;
	}
        
        public synchronized void finish () {
            // Lets a consumer that stops early release the open cursor and statement; after this,
            // nextBatch returns false.
            if (!allRowsFetched) {
                allRowsFetched = true;
                try {
                    rset.getStatement().close();
                    rset.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public boolean allRowsFetched () { return allRowsFetched; }
    }

    /**
     * Loads results only for SIDs the caller asks for, in calls to nextBatch(Collection); an
     * optional subset limits which SIDs may ever load, and each loaded SID is removed from it so
     * it isn't fetched twice. Being an inner class, it queries through the outer instance's
     * connection.
     */
    class DbSubsetAssayResultsTableModel extends AbstractAssayResultsTableModel {
	protected int assayID;
	protected Set<String> subset;

	public DbSubsetAssayResultsTableModel () {
	}
	
	public DbSubsetAssayResultsTableModel (Collection<String> subset) {
	    if (subset != null) {
		this.subset = new HashSet<String>(subset);
	    }
	}

	public void setAssay (int assayID, Assay assay) throws SQLException {
	    super.setAssay(assay);
	    this.assayID = assayID;
	}

	/**
	 * Matches the 999-item IN lists used for the sid constraint below.
	 */
	public int getBatchSize () { return 999; }
	public synchronized boolean nextBatch () { return false; }
	public synchronized boolean nextBatch (Collection<String> batch) {
	    // An empty request, or one whose intersection with the subset is empty, loads nothing and
	    // returns false.
	    if (batch.isEmpty()) return false;

	    HashSet<String> sub = new HashSet<String>(batch);
	    if (subset != null) {
		// compute intersection
		sub.retainAll(subset);
		if (sub.isEmpty()) return false;
	    }

	    try {
		// SIDs are split into IN lists of at most 999 quoted values and appended as a constraint
		// on alias b, SUBSTANCE.
		String[] sqls = Util.toSQL(999, sub.toArray(new String[0]));
		for (int i = 0; i < sqls.length; ++i) {
		    ResultSet rset = getAssayResultsSet
			(assayID, "b.sid in ("+sqls[i]+")", getConnection ());
		
		    while (rset.next()) {
			AssayResults ar = PersistencePlatform.getAssayResults (rset);
			if (ar != null)
			    addAssayResults(ar);
		    }
		    rset.getStatement().close();
		    rset.close();
		}

		if (subset != null) {
		    // Removing what was just requested means a later request repeating those SIDs
		    // intersects to empty; with no subset, repeats are fetched again.
		    subset.removeAll(sub);
		}
	    }
	    catch (SQLException ex) {
		ex.printStackTrace();
	    }
	    
	    return true;
	}
	
        /**
         * Nothing stays open between calls, so finishing has no work and every row counts as
         * fetched.
         */
        public synchronized void finish () {}
        public boolean allRowsFetched () { return true; }
    }

    /**
     * Table model listing the substances of one assay with their SUBANNO properties as extra
     * string columns; column 0 holds the Substance and column 1 the SID. Rows are read in SID
     * order in batches as in the parent class.
     */
    static class DbAssaySubstanceTableModel extends DbAssayResultsTableModel {
        private PreparedStatement pstm;
	private Map<String, Integer> columns = new HashMap<String, Integer>();
        
        public DbAssaySubstanceTableModel (Connection con) {
            super (con);
        }

	public void setAssay (int assayID, Assay assay) throws SQLException {
	    Statement stm = con.createStatement();

	    // Property columns are the distinct property names found among this assay's compounds,
	    // each given the next column index.
	    ResultSet rs = stm.executeQuery
		("select distinct(a.property) from subanno a, substance b"
		 +" where b.refid = "+assayID+" and b.cid = a.cid");

	    addColumn ("Substance");
	    columns.put("Substance", 0);
	    addColumn ("SID");
	    columns.put("SID", 1);
	    while (rs.next()) {
		int colidx = getColumnCount ();
		String colname = rs.getString(1);
		addColumn (colname);
		columns.put(colname, colidx);
	    }
	    rs.close();
	    stm.close();
	    
	    stm = con.createStatement
		(ResultSet.TYPE_FORWARD_ONLY,
		 ResultSet.CONCUR_READ_ONLY);

	    // order by sid
            String sql = "select a.cd_id,a.cd_structure,b.sid"
		+" from compound a, substance b"
		+" where b.refid = "+assayID+" "
		+"and a.cd_id=b.cid"
		+" order by b.sid";

            // Prepared once and reused per row to fetch that compound's properties.
            pstm = con.prepareStatement("select property,value from subanno a,"
					+" substance b where a.cid = ?"
					+" and b.refid = "+assayID
					+" and a.cid = b.cid");

	    rset = stm.executeQuery(sql);
	    nextBatch ();
	}

	public Map<Object, Integer> getColumnSummary (int col) {
	    return null;
	}
        
	public Class getColumnClass (int col) {
	    return col == 0 ? Substance.class : String.class;
	}

        public synchronized boolean nextBatch () {
            if (allRowsFetched) return false;

            try {
                int nrows = 0;
                while (nrows < batch && rset.next()) {
		    // One slot per known column; columns a row has no property for stay null.
		    Object[] row = new Object[columns.size()];
                    AssayResults ar = new AssayResults ();
                    try {
                        Substance sub = getSubstance (2, rset);
                        sub.setUID(rset.getInt(1));
			sub.setSID(rset.getString(3));
			
			row[0] = sub;
			row[1] = sub.getSID();
                        ar.setSubstance(sub);
                        ar.setSID(sub.getSID());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

		    // Columns always include Substance and SID, so the property lookup runs for every row.
		    if (row.length > 1) {
			pstm.setInt(1, rset.getInt(1));
			ResultSet rs = pstm.executeQuery();
			while (rs.next()) {
			    // Each property value goes into the column index recorded for its name in
			    // setAssay.
			    int col = columns.get(rs.getString(1));
			    row[col] = rs.getString(2);
			}
			rs.close();
		    }

		    addRow (row);
                    // A bare AssayResults carrying the substance and SID is kept in step with each
                    // row.
                    results.add(ar);
                    ++nrows;
                }
                
                if (nrows < batch) { // we are done
                    System.err.println("** last row encountered; closing ResultSet...");
                    rset.getStatement().close();
                    rset.close();
                    pstm.close();
                    allRowsFetched = true;
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
            return true;
        }
    }
    
    public AssayResultsTableModel getAssayResults (AssaySource source,
                                                   Assay[] path)
        throws SQLException {
        // An unknown path gives an empty model already marked fully fetched, so nextBatch returns
        // false at once.
        DbAssayResultsTableModel model = new DbAssayResultsTableModel (getConnection());
        int assayID = getAssay (source, path);
        if (assayID > 0) {
            model.setAssay(assayID, path[path.length-1]);
        }
        else {
            model.allRowsFetched = true;
        }
        
        return model;
    }

    public AssayResultsTableModel getAssayResults
	(AssaySource source, Assay[] path, Collection<String> subset)
	throws SQLException {
	// An unknown path leaves the model without an assay id; rows are loaded only on later
	// nextBatch(Collection) calls.
	DbSubsetAssayResultsTableModel model =
	    new DbSubsetAssayResultsTableModel (subset);
	int assayID = getAssay (source, path);
        if (assayID > 0) {
            model.setAssay(assayID, path[path.length-1]);
        }
        
        return model;
    }

    public AssayResultsTableModel getAssayResults
	(int assayID, Collection<String> subset) throws Exception {
	// The leaf assay is taken from the stored path of this uaid.
	DbSubsetAssayResultsTableModel model =
	    new DbSubsetAssayResultsTableModel (subset);
	Assay[] assay = getAssay (assayID, null);
	model.setAssay(assayID, assay[assay.length-1]);
        
        return model;
    }
    
    public AssayResultsTableModel getAssaySubstances
        (AssaySource source, Assay[] path)  throws SQLException {
        // An unknown path gives an empty model already marked fully fetched.
        DbAssaySubstanceTableModel model = new DbAssaySubstanceTableModel (getConnection());
        
        int assayID = getAssay (source, path);
        if (assayID > 0) {
            model.setAssay(assayID, path[path.length-1]);
        }
        else {
            model.allRowsFetched = true;
        }
        
        return model;
    }

    public AssayFragment[] getAssayFragments
	(int assayID, int type, int min) throws SQLException {

	// these should not be included
	String[] ignore = { "C1CCCCC1", "c1ccccc1", "c1ccccc1" };

	// Tallies outcomes per fragment for one assay and one framework type by joining FRAGMENT,
	// FRAGMENT_GROUP, this assay's SUBSTANCE rows and its results table by sid. The ring SMILES
	// listed in ignore for the type and any SMILES shorter than five characters are left out.
	// Results are sorted by AssayFragment's natural order.
	Connection con = getConnection ();
	String sql = "SELECT a.cd_id,a.cd_smiles,c.sid,d.outcome"
	    +" FROM fragment a, fragment_group b, substance c,"
	    +" assay_results"+assayID+" d "
	    +"WHERE c.refid=? and b.type=?"
	    +" and a.cd_smiles <> ? "
	    +"and d.sid=c.sid and c.xid=b.xid and b.fid=a.cd_id ";

	PreparedStatement pstm = con.prepareStatement(sql);
	pstm.setInt(1, assayID);
	pstm.setInt(2, type);
	// ignore is indexed by type, so the type must be 0, 1 or 2.
	pstm.setString(3, ignore[type]);
	
	System.err.print("** fragments ("+type+") for assay "+assayID+"..");
	ResultSet rset = pstm.executeQuery();
        rset.setFetchSize(1000);
	
	Map<Long, AssayFragment> frags = new HashMap<Long, AssayFragment>();
	int cnt = 0;
	while (rset.next()) {
	    long fid = rset.getLong(1);
	    String smiles = rset.getString(2);
	    // Very small fragments are skipped; "CCO", three characters long, never becomes an
	    // AssayFragment.
	    if (smiles.length() < 5)
		continue;

	    String sid = rset.getString(3);
	    int out = rset.getInt(4);
	    AssayFragment frag = frags.get(fid);
	    // One AssayFragment per FRAGMENT cd_id, created on first sight with the fragment SMILES as
	    // its structure.
	    if (frag == null) {
		Substance sub = new Substance (smiles, "smiles");
		sub.setUID(fid);
		frags.put(fid, frag = new AssayFragment());
		frag.setFragment(sub);
	    }

	    // Each joined row adds one outcome count and its sid, so a sample reaching the same
	    // fragment through several rows counts once per row.
	    frag.increment(AssayResults.Outcome.instanceOf(out));
	    frag.addSubstance(sid);
	    ++cnt;
            if ((cnt%1000)==0)
                System.err.print(".."+cnt);
	}
	rset.close();
	pstm.close();
	System.err.println(" => "+cnt+" row(s) & "+frags.size()+" fragment(s)");

	AssayFragment[] af = new AssayFragment[0];
	if (!frags.isEmpty()) {
	    // sort now..
	    Vector<AssayFragment> sorted =
		new Vector<AssayFragment>(frags.values());
	    Collections.sort(sorted);
	    af = sorted.toArray(new AssayFragment[0]);
	}

	return af;
    }

    public AssayFragment[][] getAssayFragments (int assayID, int min)
	throws SQLException {

	// Rows 0, 1 and 2 hold carbon, Murcko and RECAP fragments in that order.
	AssayFragment[][] fragments = new AssayFragment[3][];
	for (int i = 0; i < fragments.length; ++i) {
	    fragments[i] = getAssayFragments (assayID, i, min);
	}

	return fragments;
    }
    
    public AssayFragment[][] getAssayFragments
	(AssaySource source, Assay[] assay) throws SQLException {
	// Unknown path returns null instead of an empty array.
	int assayID = getAssay (source, assay);
	if (assayID > 0) {
	    return getAssayFragments (assayID, 2);
	}
	return null;
    }

    public AssayFragment[][] getFragmentsForAssays (int minocc, int type, int[] aids)
	throws SQLException {
	// Builds a matrix whose rows are fragments and whose columns follow aids, then keeps rows
	// found in at least minocc assays. Example: aids {10, 20, 30} and minocc 2; a fragment seen in
	// 10 and 30 gives row [f, null, f] and is kept.
	System.err.println("** getting fragments for assay");
	
	// row is over assays
	Map<Long, AssayFragment[]> matrix = new HashMap<Long, AssayFragment[]>();

	for (int i = 0; i < aids.length; ++i) {
	    AssayFragment[] frags = getAssayFragments (aids[i], type, 3);
	    for (AssayFragment frag : frags) {
		// Rows are keyed by FRAGMENT cd_id, which getAssayFragments stored as the fragment
		// substance's UID.
		Long fid = frag.getFragment().getUID();
		AssayFragment[] row = matrix.get(fid);
		if (row == null) {
		    matrix.put(fid, row = new AssayFragment[aids.length]);
		}
		row[i] = frag;
	    }
	}

	Vector<AssayFragment[]> keep = new Vector<AssayFragment[]>();
	for (Map.Entry<Long, AssayFragment[]> e : matrix.entrySet()) {
	    int cnt = 0;
	    AssayFragment[] row = e.getValue();
	    for (int i = 0; i < row.length; ++i) {
		if (row[i] != null)
		    ++cnt;
	    }

	    if (cnt < minocc)
		continue;

	    keep.add(row);
	}
	matrix.clear();
	
	return keep.toArray(new AssayFragment[0][]);
    }

    // slow but can handle a bunch of assays
    public Map<String, Map<Integer, AssayFragment>> getFragmentsForAssaysOld
	(int minocc, int type, int[] aids)
	throws SQLException {
	// Builds a profile keyed by fragment SMILES, then by uaid, by first collecting the distinct
	// fragment ids per assay and then querying once per fragment. A null or empty aids means every
	// assay in ASSAY. SMILES present in fewer than minocc assays are removed at the end.
	Connection con = getConnection ();
	Statement stm = con.createStatement();
	Map<Integer, Set<Integer>> aidfrags = new HashMap<Integer, Set<Integer>>();
	if (aids == null || aids.length == 0) {
	    ResultSet rset = stm.executeQuery("select uaid from assay");
	    while (rset.next())
		aidfrags.put(rset.getInt(1), new HashSet<Integer>());
	    rset.close();
	}
	else {
	    for (int i = 0; i < aids.length; ++i)
		aidfrags.put(aids[i], new HashSet<Integer>());
	}

	PreparedStatement pstm = con.prepareStatement
	    ("select distinct a.cd_id from fragment a,"
	     +" fragment_group b, substance c where b.type = ?"
	     +" and c.refid = ? and a.cd_id=b.fid and b.xid = c.xid");
	pstm.setInt(1, type); 

	System.err.println("** fetching fragment...");
	for (Map.Entry<Integer, Set<Integer>> aid : aidfrags.entrySet()) {
	    pstm.setInt(2, aid.getKey());
	    Set<Integer> frags = aid.getValue();
	    ResultSet rset = pstm.executeQuery();
	    while (rset.next()) {
		int fid = rset.getInt(1);
		frags.add(fid);
	    }
	    rset.close();
	    System.err.println("..."+aid.getKey()+" "+frags.size());
	}
	pstm.close();

	Map<String, Map<Integer, AssayFragment>> profile =
	    new HashMap<String, Map<Integer,AssayFragment>>();
	System.err.println("** processing assay ");
	for (Map.Entry<Integer, Set<Integer>> e : aidfrags.entrySet()) {
	    int aid = e.getKey();
	    Set<Integer> frags = e.getValue();
	    System.err.print("..."+aid);
	    
	    // Assay id and type are inlined, leaving only the fragment id as a parameter, so one
	    // statement serves every fragment of this assay.
	    String sql = "SELECT a.cd_smiles,c.sid,d.outcome"
		+" FROM fragment a, fragment_group b, substance c,"
		+" assay_results"+aid+" d "
		+"WHERE c.refid="+aid
		+" and b.type="+type+" and b.fid=?"
		+" and d.sid=c.sid and c.xid=b.xid and b.fid=a.cd_id ";
	    
	    pstm = con.prepareStatement(sql);
	    int cnt = 0;
	    for (Integer fid : frags) {
		pstm.setInt(1, fid);
		ResultSet rset = pstm.executeQuery();
		while (rset.next()) {
		    String smiles = rset.getString(1);
		    if (smiles.length() < 5)
			continue;
		    
		    String sid = rset.getString(2);
		    int out = rset.getInt(3);
		    // Rows are keyed by SMILES, so different fragment ids with the same SMILES share one
		    // row.
		    Map<Integer, AssayFragment> row = profile.get(smiles);
		    if (row == null) {
			profile.put(smiles,
				    row = new HashMap<Integer,AssayFragment>());
		    }
		    
		    AssayFragment frag = row.get(aid);
		    if (frag == null) {
			Substance sub = new Substance (smiles, "smiles");
			sub.setUID(fid);
			row.put(aid, frag = new AssayFragment());
			frag.setFragment(sub);
		    }
		    frag.increment(AssayResults.Outcome.instanceOf(out));
		    frag.addSubstance(sid);
		    ++cnt;
		}
		rset.close();
	    }
	    pstm.close();
	    System.err.println("..."+cnt);
	}
	stm.close();
	// now we are leafing through the profile to remove anything that
	// doesn't satisfy min
	aidfrags.clear();
	// Keys are collected first and removed afterwards, since removing while iterating the entry
	// set would fail.
	Vector<String> removed = new Vector<String>();
	for (Map.Entry<String, Map<Integer, AssayFragment>> e : profile.entrySet()) {
	    if (e.getValue().size() < minocc)
		removed.add(e.getKey());
	}
	for (String frag : removed) profile.remove(frag);
	
	return profile;
    }
    
    protected static ResultSet getAssayResultsSet
	(int assayID, String constraints, Connection con) throws SQLException {
        // Joins COMPOUND, this assay's SUBSTANCE rows and the results table by sid, ordered by
        // rank then outcome, both descending. constraints is appended raw after "and" and may use
        // aliases a, b and c. Columns are 1 sid, 2 structure, 3 result BLOB, 4 xid, the order
        // getAssayResults(ResultSet) reads. Callers must close the statement through getStatement
        // as well as the set.
        Statement stm = con.createStatement
            (ResultSet.TYPE_FORWARD_ONLY,
             ResultSet.CONCUR_READ_ONLY);
        return stm.executeQuery
            ("select b.sid,a.cd_structure,c.assay_results,b.xid from "
             +"compound a, substance b,assay_results"+assayID+" c\n"
             +"where b.refid = "+assayID+" "
             +"and b.cid = a.cd_id "
             +"and b.sid = c.sid "
             +(constraints != null ? "and "+constraints : "")
             +" order by c.rank desc, c.outcome desc");
    }

    protected static
	AssayResults getAssayResults (ResultSet rset) throws SQLException {
	// Decodes the current row into an AssayResults with its substance, whose UID is the row's xid.
	// A stored EMPTY_SID becomes a null SID and the structure is named "(no structure)"; otherwise
	// the structure is named by its SID. Any failure is printed, and the result is null or only
	// partly filled.
	String sid = rset.getString(1);
	long uid = rset.getLong(4);
	
	AssayResults ar = null;
	try {
	    ObjectInputStream ois = new ObjectInputStream
		(new GZIPInputStream (rset.getBinaryStream(3)));
	    ar = (AssayResults)ois.readObject();
	    ois.close();
	    
	    Substance sub = getSubstance (2, rset);
	    ar.setSubstance(sub);
	    if (sub != null) {
		if (sub.getStructure() != null) {
		    if (sid.equals(EMPTY_SID)) {
			sub.getStructure()
			    .setName("(no structure)");
			sid = null;
		    }
		    else {
			sub.getStructure()
			    .setName(sid);
		    }
		}
		sub.setSID(sid);
		sub.setUID(uid);
	    }
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	return ar;
    }
    
    protected static Substance getSubstance (int column, ResultSet rset) 
        throws Exception {
        // Parses the stored structure bytes, dearomatizes and cleans the molecule; bytes that
        // can't be handled become the single-atom SMILES "*", and mol stays null if even that
        // fails.
        byte[] struc = rset.getBytes(column);
        Molecule mol = null;
        try {
            // parse the stored structure, then dearomatize and clean it
            MolHandler mh = new MolHandler (struc);
            mol = mh.getMolecule();
            mol.dearomatize();
            mol.clean(2, null, null);
        }
        catch (Exception mfe) {
	    // something's wrong with the structure
            try {
		mol = new MolHandler("*").getMolecule();
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
        }
        return new Substance (mol);
    }
    
    protected ResultSet getAssayResultsSet
        (AssaySource source, Assay[] path, String constraints)
        throws SQLException {
	// Returns null for an unknown path, which the callers below check.
	int assayID = getAssay (source, path);
	if (assayID > 0)
	    return getAssayResultsSet (assayID, constraints, getConnection ());
	return null;
    }
    
    public Collection<AssayResults> getActiveAssayResults
	(AssaySource source, Assay[] path) throws SQLException {
	// Returns only rows with stored outcome ordinal 2, in rank order.
	Vector<AssayResults> results = new Vector<AssayResults>();
	ResultSet rset = getAssayResultsSet
	    (source, path, "c.outcome = 2");
	if (rset != null) {
	    while (rset.next()) {
		AssayResults ar = getAssayResults (rset);
		if (ar != null)
		    results.add(ar);
	    }
	    rset.getStatement().close();
	    rset.close();
	}
	return results;
    }

    public int[] getActiveCompounds (int assayID)
	throws SQLException {
	// Distinct xids of rows with outcome ordinal 2; collecting into a HashSet drops duplicates and
	// the rank order of the query.
	Connection con = getConnection ();
	String sql = 
	    "select xid from substance a, assay_results"+assayID+" b "
	    +" where b.outcome=2 "
	    +"and a.refid = "+assayID+" "
	    +"and a.sid = b.sid order by b.rank desc";
        Statement stm = con.createStatement();
	Set<Integer> compounds = new HashSet<Integer>();
        ResultSet rset = stm.executeQuery(sql);
        while (rset.next())
	    compounds.add(rset.getInt(1));
	rset.close();
	stm.close();

	int[] cmpds = new int[compounds.size()];
	int i = 0;
	for (Integer cmpd : compounds)
	    cmpds[i++] = cmpd;
	return cmpds;
    }

    public int[] getActiveAssays (int assayID) throws Exception {
	// Returns an empty array when the assay has no compounds with outcome 2.
	int[] assays = new int[0];
	int[] cmpds = getActiveCompounds (assayID);
	if (cmpds.length > 0) {
	    assays = getActiveAssays (cmpds);
	}
	return assays;
    }

    public int[] getActiveAssays (int[] cmpds) throws Exception {
        // For every cached assay, counts its SUBSTANCE rows whose xid is among cmpds, stopping at
        // the first chunk with a match. The array has one slot per cached assay; matching uaids
        // fill it in ascending order and remaining slots stay 0. Example: assays 1, 2 and 3 with
        // matches in 1 and 3 give {1, 3, 0}.
        Connection con = getConnection ();
	Map<Integer, Boolean> aids = new TreeMap<Integer, Boolean>();

	// split the ids into IN lists of at most 999 items
        String[] sqls = Util.toSQL(999, cmpds, false); 
	
        Statement stm = con.createStatement();
	ResultSet rset = stm.executeQuery("select uaid from assay");
	while (rset.next()) {
	    int assayID = rset.getInt(1);
	    aids.put(assayID, true);
	}
	rset.close();

	for (Map.Entry<Integer, Boolean> aid : aids.entrySet()) {
	    int sum = 0;
	    for (int i = 0; i < sqls.length && sum == 0; ++i) {
		String sql = "select count(*) from substance"
		    +"  where refid = "
		    +aid.getKey()+" and xid in ("+sqls[i]+")";
		rset = stm.executeQuery(sql);
		while (rset.next()) {
		    sum += rset.getInt(1);
		}
		rset.close();
	    }
	    if (sum == 0)
		aid.setValue(false);
	}

	int[] assays = new int[aids.size()];
	int index = 0;
	for (Map.Entry<Integer, Boolean> aid : aids.entrySet()) {
	    if (aid.getValue())
		assays[index++] = aid.getKey();
	}
	aids.clear();
        
        return assays;
    }
    
    public Collection<AssayResults> getAssayResults
	(AssaySource source, Assay[] path, AssayResultsFilter filter)
	throws SQLException {
	// The filter runs in memory after each row is decoded, so every row of the assay is read.
	Vector<AssayResults> results = new Vector<AssayResults>();
	ResultSet rset = getAssayResultsSet (source, path, null);
	if (rset != null) {
	    while (rset.next()) {
		AssayResults ar = getAssayResults (rset);
		if (ar != null && filter.evaluate(ar))
		    results.add(ar);
	    }
	    rset.getStatement().close();
	    rset.close();
	}
	return results;
    }

    public Map<AssayResults.Outcome, Integer> getAssayOutcomeSummary
	(int assayID) throws SQLException {
        // Maps each outcome to its row count; group by yields each stored ordinal once.
        Connection con = getConnection ();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery
	    ("select outcome, count(*) from ASSAY_RESULTS"+assayID
	     +" group by outcome");

	Map<AssayResults.Outcome, Integer> summary =
	    new HashMap<AssayResults.Outcome, Integer>();
	while (rset.next()) {
	    int outcome = rset.getInt(1);
	    int count = rset.getInt(2);
	    AssayResults.Outcome out =
		AssayResults.Outcome.instanceOf(outcome);
	    Integer c = summary.get(out);
	    summary.put(out, count);
	}
	rset.close();
	stm.close();

	return summary;
    }

    public AssayResults[] getAssayResults (int assayID, int[] cmpds)
	throws Exception {
	// Single-assay case of the matrix query; entry i belongs to cmpds[i] and is null when that
	// compound has no result.
	int[] assays = { assayID };
	AssayResults[][] matrix = getAssayResults (cmpds, assays);
	AssayResults[] results = new AssayResults[matrix.length];
	if (matrix.length > 0) {
	    for (int i = 0; i < matrix.length; ++i)
		results[i] = matrix[i][0];
	}
	matrix = null;

	return results;
    }

    public int getAssaySize (AssaySource source, Assay[] path)
	throws SQLException {
	// Returns the row count of the results table, or -1 when the path isn't cached.
	int size = -1;
	int assayID = getAssay (source, path);
	if (assayID > 0) {
	    Connection con = getConnection ();
	    Statement stm = con.createStatement();
	    ResultSet rset = stm.executeQuery
		("select count(*) from ASSAY_RESULTS"+assayID);
	    if (rset.next()) {
		size = rset.getInt(1);
	    }
	    rset.close();
	    stm.close();
	}
	return size;
    }
    
    public Assay[][] searchAssays (String text) throws Exception {
	// Searches the All field of every source's index, whose directory is named by the source's map
	// key, and resolves each hit's stored path through that source's selection model. A TermQuery
	// isn't analyzed, so the text must equal one indexed token as StandardAnalyzer produced it,
	// which is lower case. All hits are returned, up to Integer.MAX_VALUE.
	Vector<Assay[]> results = new Vector<Assay[]>();

	new StandardAnalyzer (Version.LUCENE_CURRENT);
	TermQuery term = new TermQuery(new Term ("All", text));
	System.err.println("searching \""+text+"\"...");
	
	for (Map.Entry<String, AssaySource> e : sources.entrySet()) {
	    File indexFile = new File (PATH_INDEX, e.getKey());
	    IndexReader reader = IndexReader
		.open(FSDirectory.open(indexFile));
	    Searcher searcher = new IndexSearcher (reader);
	    TopDocs topDocs = searcher.search(term,Integer.MAX_VALUE);
	    ScoreDoc[] hits = topDocs.scoreDocs;
	    
	    System.err.println("found "+hits.length+" in "
			       +e.getKey());
	    for (int i = 0; i < hits.length; ++i) {
		Document doc = searcher.doc(hits[i].doc);
		Assay[] assay = e.getValue()
		    .getSelectionModel().getAssay(doc.get("path"));
		results.add(assay);
	    }

	    reader.close();
	}

	return results.toArray(new Assay[0][]);
    }


    public Assay[][] searchAssays (AssaySource source, String text)
	throws Exception {
	// Same search limited to one source; its index directory is named by the source's class name,
	// matching the key used when the index was built.
	Vector<Assay[]> results = new Vector<Assay[]>();

	new StandardAnalyzer (Version.LUCENE_CURRENT);
	TermQuery term = new TermQuery(new Term ("All", text));
	System.err.println("searching \""+text+"\"...");
	    
	String index = source.getClass().getName();
	File indexFile = new File (PATH_INDEX, index);
	IndexReader reader = IndexReader
	    .open(FSDirectory.open(indexFile));
        Searcher searcher = new IndexSearcher (reader);
	TopDocs topDocs = searcher.search(term,Integer.MAX_VALUE);
	ScoreDoc[] hits = topDocs.scoreDocs;
	    
	System.err.println("found "+hits.length+" in "+index);
	for (int i = 0; i < hits.length; ++i) {
	    Document doc = searcher.doc(hits[i].doc);
	    Assay[] assay = source
		.getSelectionModel().getAssay(doc.get("path"));
	    results.add(assay);
	}

	reader.close();

	return results.toArray(new Assay[0][]);
    }

    public SubstanceSearch searchSubstance (SpotSearchParams params)
	throws SQLException {
	// Runs the search on this instance's connection and returns the SubstanceSearch holding the
	// results.
	System.err.println("** searchSubstance: "+params);
	SubstanceSearch search = new SubstanceSearch (getConnection ());
	search.search(params);
	return search;
    }

    public SubstanceSearch searchSubstance
	(SpotSearchParams params, String[] sids) throws SQLException {
	// Logs at most the first ten SIDs of the subset before searching within it.
	System.err.print("** searchSubstance: subset = {");
	for (int i = 0; i < 10 && i < sids.length; ++i)
	    System.err.print(sids[i]+" ");
	System.err.println("...}");
	
	SubstanceSearch search = new SubstanceSearch (getConnection ());
	search.search(params, sids);
	return search;
    }
    
    ///////////////////////////////////////////////////////////
    // new stuffs...
    //
    private PersistencePlatform () throws Exception {
	// Opens the connection first; if either step throws, createInstance returns null.
	connection = createConnection ();
        molstd = new MolStandardizer ();
    }
    
    /**
     * Created on first request and kept for the life of this instance.
     */
    private LocalSpotliteAssaySource workspace = null;
    public synchronized LocalSpotliteAssaySource getLocalWorkspace () {
        if (workspace == null) {
            workspace = new LocalSpotliteAssaySource (this);
        }
        return workspace;
    }
    
    /**
     * Reuses the connection when it is open and can still create a statement; otherwise a new one
     * replaces it. The replaced connection is not closed here.
     */
    public Connection getConnection () throws SQLException {
	try {
	    if (connection != null && !connection.isClosed()) {
		// check that the connection is still usable
		Statement stm = connection.createStatement();
		stm.close();
	    }
	    else {
		connection = createConnection ();
	    }
	}
	catch (SQLException ex) {
	    connection = createConnection ();
	}
	return connection;
    }
    
    private static Connection createConnection (String url) 
	throws SQLException {
	return createConnection (url, false);
    }

    /**
     * Autocommit is off by default, which is why every writer in this class commits its own work.
     */
    private static Connection createConnection
	(String url, boolean autocommit) throws SQLException {
	Connection con = DriverManager.getConnection(url);
	con.setAutoCommit(autocommit);
	return con;
    }

    private static Connection createConnection () throws SQLException {
	// Every connection opens spotdb, which is created on first use.
	return createConnection (SPOTDB_URL);
    }
    
    ///////////////////////////////////////////////////////////
    // for testing only
    public static void main (String[] argv) throws Exception {
	// Test driver: lists the registered sources, caches every confirmatory assay of the source
	// named "PubChemLocal", then searches each argument and prints the matching paths.
	PersistencePlatform plf = PersistencePlatform.createInstance();
        Enumeration<AssaySource> source = getSources ();
        int count = 0;
        while (source.hasMoreElements()) {
            AssaySource as = source.nextElement();
            System.out.println(as.getName());
            ++count;
        }
        System.out.println(count+" assay source(s) available!");
	
	System.out.println("caching all of PubChem assays....");
	AssaySource pcsource = plf.getAssaySource("PubChemLocal");
	plf.cacheAssays (pcsource);
	
	for (int i = 0; i < argv.length; ++i) {
	    Assay[][] assays = plf.searchAssays (argv[i]);
            for (int j = 0; j < assays.length; ++j) {
                for (int k = 0; k < assays[j].length; ++k)
                    System.out.print("/"+assays[j][k].getName());
                System.out.println();
            }
            System.out.println();
        }
    }
}
