/*
 * Loads ChEMBL content from an Oracle database over JDBC into tripod registries for compounds,
 * assays, activities, documents, cross-references and targets. It can also, through registerLocal,
 * count how much ChEMBL activity data matches compounds already held locally. register,
 * registerTargetsOnly and registerCompoundsOnly each probe the source with init, record the ChEMBL
 * cross-reference ids in xrefs, then run a RegistrarWorker. Each worker's produce step reads
 * source rows into Payloads on a queue, and its consume step registers one payload at a time.
 * Worker threads keep their own connection keyed by thread id, and the shared AtomicInteger
 * counters are logged every minute by a scheduler that close shuts down.
 */
package tripod.util.registrar;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.Activity;
import tripod.core.ActivityRegistrationConfig;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DataSource;
import tripod.core.DefaultActivity;
import tripod.core.DefaultAssay;
import tripod.core.DefaultDataSource;
import tripod.core.DefaultTarget;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityStreamPager;
import tripod.core.LinkEntity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;
import tripod.util.MultiThreadedTask;

/**
 * Holds one registry per entity kind, located once in the constructor. xrefs is only assigned by
 * register, registerTargetsOnly and registerCompoundsOnly, so code that loops over it
 * (loadChEMBLTargets, registerDocuments, registerCompoundsAndActivities,
 * CompoundRegistrarWorker.produce) needs one of those to have run first, or the loop throws
 * NullPointerException.
 */
public class ChEMBLRegistrar implements Registrar {
    private static final Logger logger =
            Logger.getLogger(ChEMBLRegistrar.class.getName());

    private CompoundRegistry cmpdreg;
    private AssayRegistry assreg;
    private ActivityRegistry actreg;
    private DocumentRegistry docreg;
    private XRefRegistry xrefreg;
    private TargetRegistry tarreg;
    private String[] xrefs;

    /**
     * Unit of work passed from produce to consume. id is the source-side key (doc_id for
     * documents, tid for targets, chebi_id for the compound worker), data is the entity to
     * register, and xrefs are the cross-reference ids it is tagged with.
     */
    static class Payload<T> {
        long id;
        T data;
        String[] xrefs;

        Payload(String[] xrefs, long id, T data) {
            this.xrefs = xrefs;
            this.id = id;
            this.data = data;
        }
    }

    static class DocPayload extends Payload<Document> {
        DocPayload(String[] xrefs, long id, Document ent) {
            super(xrefs, id, ent);
        }
    }

    /**
     * Payload type queued by loadChEMBLTargets, keyed by the target's tid.
     */
    static class TargetPayload extends Payload<Target> {
        TargetPayload(String[] xrefs, long id, Target ent) {
            super(xrefs, id, ent);
        }
    }

    /**
     * Base for the loaders: keeps one JDBC connection per worker thread, keyed by thread id, so
     * concurrent consume calls never share a Connection. postprocessing closes every stored
     * connection and ignores close errors.
     */
    abstract class RegistrarWorker<T>
            extends MultiThreadedTask<Payload<T>> {
        Map<Long, Connection> connections =
                new java.util.concurrent.ConcurrentHashMap<Long, Connection>();
        String dburl;

        RegistrarWorker(String dburl, int nthreads) {
            super(nthreads);
            this.dburl = dburl;
        }

        protected void postprocessing() {
            for (Connection c : connections.values()) {
                try {
                    c.close();
                } catch (SQLException ex) {
                }
            }
        }

        /**
         * Returns this thread's connection, opening one on first use. A throwaway statement tests
         * the connection; if that fails, the old connection is closed and replaced by a fresh one.
         * Returns null only when the reopen also fails. The method is synchronized on the worker,
         * so while one thread is connecting the others wait here.
         */
        synchronized Connection getConnection() {
            long id = Thread.currentThread().getId();
            try {
                Connection con = connections.get(id);
                if (con == null) {
                    connections.put(id, con = ChEMBLRegistrar.getConnection(dburl));
                }

                // createStatement throws SQLException on a closed or broken connection, which
                // sends control to the reconnect branch below.
                Statement stm = con.createStatement();
                stm.close();
                return con;
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Connection for "
                        + Thread.currentThread().getName() + " is bad: "
                        + ex.getMessage()
                        + "; now attempting to open a new connection");
                try {
                    Connection old = connections.get(id);
                    if (old != null) {
                        try {
                            old.close();
                        } catch (SQLException ignored) {
                        }
                    }
                    Connection con = ChEMBLRegistrar.getConnection(dburl);
                    connections.put(id, con);
                    return con;
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Can't create connection: "
                            + dburl, e);
                }
            }
            return null;
        }
    }

    /**
     * produce registers the selected documents and queues them; each consume then loads that
     * document's assays, compounds and activities through registerDocument on the calling thread's
     * connection.
     */
    class DocumentRegistrarWorker
            extends RegistrarWorker<Document> {
        DocumentRegistrarWorker(String dburl, int nthreads) {
            super(dburl, nthreads);
        }

        protected void produce(BlockingQueue<Payload<Document>> queue)
                throws Exception {
            registerDocuments(getConnection(), queue);
        }

        protected void consume(Payload<Document> payload) {
            registerDocument(getConnection(), payload);
        }
    }

    /**
     * produce queues the human kinase targets; consume registers each target unless one already
     * carries its tid.
     */
    class TargetRegistrarWorker
            extends RegistrarWorker<Target> {
        TargetRegistrarWorker(String dburl, int nthreads) {
            super(dburl, nthreads);
        }

        protected void produce(BlockingQueue<Payload<Target>> queue)
                throws Exception {
            loadChEMBLKinaseTargets(getConnection(), queue);
        }

        /**
         * For each xref, a target already tagged with this tid is skipped. Otherwise the row's
         * accessions are first registered through registerUniProtTargets and the first result is
         * kept. If that yields nothing, the row's own DefaultTarget is registered instead. In both
         * cases the tid is added as an external id and saved with update.
         */
        protected void consume(Payload<Target> payload) {
            try {
                RegistrationConfig regconf = new RegistrationConfig(payload.xrefs);
                for (String x : payload.xrefs) {
                    Target[] targets = tarreg.getEntities(new Target[0], x, payload.id);
                    if (targets.length == 0) {
                        String[] accs = payload.data.get("TargetAccession", new String[0]);
                        if ((targets = tarreg.registerUniProtTargets(payload.xrefs, accs)).length > 0) {
                            Target target = targets[0];
                            target.addExtId(x, payload.id);
                            tarreg.update(target);
                            logger.info(payload.id + " => " + target.getId() + " " + target.getName());
                        } else {
                            Target target = (Target) tarreg.register(regconf, payload.data);
                            target.addExtId(x, payload.id);
                            tarreg.update(target);
                            logger.info(payload.id + " => " + target.getId() + " " + target.getName());
                        }
                    } else {
                        logger.info("Already have " + x + ":" + payload.id);
                    }
                }
            } catch (RegistryException ex) {
                logger.log(Level.SEVERE,
                        "Can't register target: " + payload.data);
            }
        }
    }

    /**
     * Single-thread variant whose produce only stores the queue; targets enter it later through
     * setTarget. If setTarget runs before produce, queue is null, and the put inside
     * loadChEMBLTargets fails and is only logged.
     */
    class SingleTargetRegistrarWorker
            extends RegistrarWorker<Target> {
        BlockingQueue<Payload<Target>> queue;

        SingleTargetRegistrarWorker(String dburl) {
            super(dburl, 1);
        }

        protected void produce(BlockingQueue<Payload<Target>> queue)
                throws Exception {
            this.queue = queue;
        }

        public void setTarget(String targetId) {
            try {
                // only numeric ids go into the query
                if (targetId == null || !targetId.trim().matches("-?\\d+")) {
                    logger.log(Level.WARNING, "Invalid target id: " + targetId);
                    return;
                }
                // The id has passed the digit-only check, so the concatenated SQL holds just a
                // numeric literal; for example " 17 " is trimmed and selects tid = 17.
                loadChEMBLTargets(getConnection(),
                        "select * from target_dictionary where tid = "
                        + targetId.trim(), queue);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't load target " + targetId, ex);
            }
        }
    }

    /**
     * produce walks the whole compounds table, skips rows whose chebi_id is already registered,
     * and queues each new structure as a Molecule. The registration config and synonyms travel
     * with it as property objects, and consume unpacks them and registers the compound.
     */
    class CompoundRegistrarWorker
            extends RegistrarWorker<Molecule> {
        CompoundRegistrarWorker(String dburl, int nthreads) {
            super(dburl, nthreads);
        }

        protected void produce(BlockingQueue<Payload<Molecule>> queue)
                throws Exception {
            // One config object is shared by every queued molecule; it pairs the INCHI and
            // INCHI_KEY properties set on each molecule below with CompoundInChI and
            // CompoundInChIHashKey.
            CompoundRegistrationConfig cmpdconf =
                    new CompoundRegistrationConfig(xrefs);
            cmpdconf.addProperty("INCHI", "CompoundInChI");
            cmpdconf.addProperty("INCHI_KEY", "CompoundInChIHashKey");

            Connection con = getConnection();
            Statement stm = con.createStatement();
            // Prepared once and rebound with each row's molregno for the synonym lookup.
            PreparedStatement pstm =
                    con.prepareStatement("select synonyms from "
                    + "compound_synonyms where molregno=?");
            ResultSet rset =
                    stm.executeQuery("select molregno, molfile,"
                    + " standard_inchi,standard_inchi_key,"
                    + "chebi_id from compounds ");
            // One MolHandler serves every row, so each setMolecule replaces the previous
            // structure; getMolecule is called right after to take the current one.
            MolHandler mh = new MolHandler();

            rows:
            for (; rset.next();) {
                int regno = rset.getInt("MOLREGNO");
                // getLong returns 0 for a NULL chebi_id. wasNull then selects an empty array, so
                // the duplicate check is skipped and the row is queued with id 0.
                long chebi = rset.getLong("CHEBI_ID");
                // see if we already load this compound
                for (String x : rset.wasNull() ? new String[0] : xrefs) {
                    Compound[] cmpds =
                            cmpdreg.getEntities(new Compound[0], x, chebi);
                    if (cmpds.length > 0) {
                        logger.info("Already have regno=" + regno + " chebi="
                                + chebi);
                        // continue rows abandons the whole result row, not just the xref loop.
                        continue rows;
                    }
                }

                // Columns are read by position in the select: 2 is molfile, 3 is standard_inchi
                // and 4 is standard_inchi_key.
                mh.setMolecule(rset.getString(2));
                Molecule mol = mh.getMolecule();
                mol.setName(String.valueOf(regno));
                mol.setProperty("INCHI", rset.getString(3));
                mol.setProperty("INCHI_KEY", rset.getString(4));
                mol.setPropertyObject("Config", cmpdconf);
                pstm.setInt(1, regno);

                ArrayList<String> syns = new ArrayList<String>();
                ResultSet rset2 = pstm.executeQuery();
                while (rset2.next()) {
                    String syn = rset2.getString(1);
                    syns.add(syn);
                }
                rset2.close();

                // Syns is only set when at least one synonym row exists, so consume must accept a
                // null list.
                if (!syns.isEmpty()) {
                    mol.setPropertyObject("Syns", syns);
                }

                // The payload id is the ChEBI id, not molregno, and consume records it as the
                // external id. put waits if the queue is bounded and full.
                queue.put(new Payload<Molecule>(xrefs, chebi, mol));
            }
            rset.close();
            stm.close();
        }

        /**
         * Reads back Config and Syns and clears both from the molecule before toBinFormat("sdf").
         * It then registers the structure, tags it with payload.id under every xref in the config,
         * adds any synonyms and persists the result with update. A RegistryException is logged and
         * only this payload is lost.
         */
        protected void consume(Payload<Molecule> payload) {
            try {
                Molecule mol = payload.data;
                CompoundRegistrationConfig cmpdconf =
                        (CompoundRegistrationConfig) mol.
                        getPropertyObject("Config");
                mol.setPropertyObject("Config", null);
                ArrayList<String> synonyms = (ArrayList<String>) mol.
                        getPropertyObject("Syns");
                mol.setPropertyObject("Config", null);
                mol.setPropertyObject("Syns", null);

                Compound cmpd =
                        (Compound) cmpdreg.register(cmpdconf, mol.toBinFormat("sdf"));
                for (String ref : cmpdconf.getXRefs()) {
                    cmpd.addExtId(ref, payload.id);
                }

                if (synonyms != null) {
                    for (String s : synonyms) {
                        cmpd.addSynonym(s);
                    }
                }

                cmpdreg.update(cmpd);
                mol.clearProperties();
            } catch (RegistryException ex) {
                logger.log(Level.SEVERE,
                        "Can't register compound: " + payload.id, ex);
            }
        }
    }

    /**
     * Cache from relationship_type code to its description, shared by all consume threads. The
     * first description stored for a code is kept, and later rows reuse it without reading the
     * column.
     */
    Map<String, String> assayTargetRel =
            new java.util.concurrent.ConcurrentHashMap<String, String>();
    /**
     * Run totals: register and registerLocal reset them. loadAssays, registerDocuments and
     * doBatchRegistration increment them, and the scheduled logger reads them.
     */
    AtomicInteger countDoc = new AtomicInteger();
    AtomicInteger countAss = new AtomicInteger();
    AtomicInteger countAct = new AtomicInteger();
    ExecutorService service;

    static Connection getConnection(String dburl) throws SQLException {
        if (dburl.startsWith("jdbc:oracle:thin")) {
            return DriverManager.getConnection(dburl);
        }
        return DriverManager.getConnection("jdbc:oracle:thin:" + dburl);
    }

    /**
     * Locates all six registries from the destination data source. It then starts a single-thread
     * scheduler that logs the three counters immediately and every 60 seconds. The scheduler
     * thread is non-daemon and keeps running until close calls shutdownNow.
     */
    public ChEMBLRegistrar(DataSource dst) throws Exception {
        DataSourceLocator locator = new DataSourceLocator(dst);
        cmpdreg = locator.getRegistry(CompoundRegistry.class);
        assreg = locator.getRegistry(AssayRegistry.class);
        actreg = locator.getRegistry(ActivityRegistry.class);
        docreg = locator.getRegistry(DocumentRegistry.class);
        xrefreg = locator.getRegistry(XRefRegistry.class);
        tarreg = locator.getRegistry(TargetRegistry.class);

        service = java.util.concurrent.Executors
                .newSingleThreadScheduledExecutor();
        ((ScheduledExecutorService) service)
                .scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        logger.info("## documents=" + countDoc.get() + " assays="
                                + countAss.get() + " activities=" + countAct
                                .get());
                    }
                }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * Full run: resets the counters, probes the source, and makes sure the ChEMBL cross-reference
     * exists, storing its ids in xrefs. Only then does it start the document worker, whose produce
     * and consume both read xrefs. That worker drives the loading of assays, compounds and
     * activities.
     */
    public void register(String url, int nthreads) throws Exception {
        countDoc.set(0);
        countAss.set(0);
        countAct.set(0);

        init(url);
        xrefs = toIdArray(xrefreg.createIfAbsentXRef("ChEMBL", XRef.Type.Database));
        (new DocumentRegistrarWorker(url, nthreads)).execute();
    }

    /**
     * Makes no registrations. It pages through the compounds returned by cmpdreg.getEntities(0)
     * and has doBatchRegistration add up the matching ChEMBL structures with their activities,
     * assays and documents, then logs the totals. One connection serves all pages and is closed in
     * finally even on failure.
     */
    public void registerLocal(String url, int nthreads) throws Exception {
        countDoc.set(0);
        countAss.set(0);
        countAct.set(0);

        init(url);
        EntityStreamPager<Compound> pager =
                new EntityStreamPager<Compound>(cmpdreg.getEntities(0));
        pager.start();

        Connection con = getConnection(url);
        int matches = 0;
        try {
            List<Compound> page = new ArrayList<Compound>(1000);
            while (pager.nextPage(page)) {
                matches += doBatchRegistration(con, page);
            }
        } finally {
            con.close();
        }
        logger.info("** compounds = " + matches + "; activities = "
                + countAct.get() + "; assays = " + countAss.get() + "; docs = "
                + countDoc.get());
    }

    /**
     * perform batch registration 
     */
    int doBatchRegistration(Connection con, Collection<Compound> compounds)
            throws Exception {
        // Only reads the source. For each compound with a CompoundHashKey, it finds ChEMBL
        // structures whose hash3 equals the first key and that have a COMPOUND entry in
        // chembl_id_lookup. For each such molregno it adds the activity count, distinct assay
        // count and distinct document count to the shared counters. It returns the number of
        // matching rows, so a compound matching two structures counts 2.
        PreparedStatement pstm1 =
                con.prepareStatement("select * from compound_structures a,"
                + " chembl_id_lookup b "
                + " where a.hash3 = ? and b.entity_id = a.molregno "
                + " and b.entity_type = 'COMPOUND'");
        PreparedStatement pstm2 =
                con.prepareStatement("select count(1) from activities "
                        + "where molregno = ?");
        PreparedStatement pstm3 = 
                con.prepareStatement("select count(distinct assay_id) "
                        + "from activities where molregno = ?");
        PreparedStatement pstm4 = 
                con.prepareStatement("select count(distinct doc_id) "
                        + "from activities where molregno = ?");
        
        int matches = 0;
        for (Compound c : compounds) {
            String[] hk = c.get("CompoundHashKey", new String[0]);
            // Compounds without a hash key cannot be matched and are skipped.
            if (hk.length == 0) {
                continue;
            }

            pstm1.setString(1, hk[0]);
            ResultSet rset = pstm1.executeQuery();
            while (rset.next()) {
                pstm2.setString(1, rset.getString("molregno"));
                ResultSet rs = pstm2.executeQuery();
                if (rs.next()) {
                    countAct.addAndGet(rs.getInt(1));
                }
                rs.close();
                
                pstm3.setString(1, rset.getString("molregno"));
                rs = pstm3.executeQuery();
                if (rs.next()) {
                    countAss.addAndGet(rs.getInt(1));
                }
                rs.close();
                
                pstm4.setString(1, rset.getString("molregno"));
                rs = pstm4.executeQuery();
                if (rs.next()) {
                    countDoc.addAndGet(rs.getInt(1));
                }
                rs.close();
                // For example, one matching molregno with 12 activities over 3 assays and 2
                // documents adds 12, 3 and 2 to the counters and 1 to matches.
                ++matches;
            }
            rset.close();
        }
        pstm1.close();
        pstm2.close();
        pstm3.close();
        pstm4.close();

        return matches;
    }

    /**
     * Connectivity probe: the query on the version table throws SQLException if the URL, driver or
     * schema is wrong, which aborts the run before any worker starts.
     */
    void init(String url) throws Exception {
        Connection con = getConnection(url);
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery("select name from version");
        if (rset.next()) {
        }
        rset.close();
        stm.close();
        con.close();
    }

    /**
     * Same setup as register, but runs the target worker, which reads only human kinase targets.
     * The counters are not reset here.
     */
    public void registerTargetsOnly(String url, int nthreads) throws Exception {
        init(url);
        xrefs = toIdArray(xrefreg.createIfAbsentXRef("ChEMBL", XRef.Type.Database));
        (new TargetRegistrarWorker(url, nthreads)).execute();
    }

    /**
     * Same setup as register, but runs the compound worker over the whole compounds table.
     */
    public void registerCompoundsOnly(String url, int nthreads)
            throws Exception {
        init(url);
        xrefs = toIdArray(xrefreg.createIfAbsentXRef("ChEMBL", XRef.Type.Database));
        (new CompoundRegistrarWorker(url, nthreads)).execute();
    }

    /**
     * Maps entities to their ids in order, for example one XRef with id X gives {X}. The varargs
     * parameter accepts either a single entity or an array.
     */
    static<T extends Entity> String[] toIdArray(T... entity) {
        String[] ary = new String[entity.length];
        for (int i = 0; i < ary.length; ++i) {
            ary[i] = entity[i].getId();
        }
        return ary;
    }

    /**
     * Stops only the counter logger. The workers' connections are closed in their own
     * postprocessing.
     */
    public void close() {
        service.shutdownNow();
    }

    /**
     * Loads every row of target_dictionary. The column list covers every column the three-argument
     * overload reads.
     */
    void loadChEMBLTargets(Connection con,
            BlockingQueue<Payload<Target>> queue)
            throws Exception {
        loadChEMBLTargets(con, "select tid,protein_accession,target_type,"
                + " description, gene_names, pref_name,synonyms,keywords,"
                + "organism, cell_line, protein_sequence,cell_line,"
                + "ec_number from target_dictionary", queue);
    }

    /**
     * Restricts the load to targets whose target_class level 2 is Kinase and whose organism is
     * Homo sapiens. A tid with several such class rows is queued once per row; consume skips the
     * repeats once the first one is registered.
     */
    void loadChEMBLKinaseTargets(Connection con,
            BlockingQueue<Payload<Target>> queue)
            throws Exception {
        loadChEMBLTargets(con, "select a.* from target_dictionary a,"
                + " target_class b where a.tid=b.tid and b.l2='Kinase'"
                + " and a.organism = 'Homo sapiens'", queue);
    }

    /**
     * Turns each row into a DefaultTarget, tags it with the tid under every xref and queues a
     * TargetPayload keyed by tid. TARGET_TYPE is matched case-insensitively, so "PROTEIN" becomes
     * Protein, while null or unlisted text stays Unknown. Other column values are passed on as
     * read, nulls included.
     */
    void loadChEMBLTargets(Connection con, String sql,
            BlockingQueue<Payload<Target>> queue)
            throws Exception {
        Statement stm = con.createStatement();
        ResultSet rs = stm.executeQuery(sql);
        while (rs.next()) {
            String accession = rs.getString("PROTEIN_ACCESSION");
            Target.Type tt = Target.Type.Unknown;
            String t = rs.getString("TARGET_TYPE");
            if (t != null) {
                if (t.equalsIgnoreCase("nucleic-acid")) {
                    tt = Target.Type.DNA;
                } else if (t.equalsIgnoreCase("tissue")) {
                    tt = Target.Type.Tissue;
                } else if (t.equalsIgnoreCase("protein")) {
                    tt = Target.Type.Protein;
                } else if (t.equalsIgnoreCase("cell-line")) {
                    tt = Target.Type.CellLine;
                } else if (t.equalsIgnoreCase("admet")) {
                    tt = Target.Type.ADMET;
                } else if (t.equalsIgnoreCase("organism")) {
                    tt = Target.Type.Organism;
                }
            }

            DefaultTarget tg = new DefaultTarget();
            tg.addAccession(accession);
            tg.setType(tt);
            tg.addGene(rs.getString("GENE_NAMES"));
            tg.setOrganism(rs.getString("ORGANISM"));
            tg.addKeyword(rs.getString("KEYWORDS"));
            tg.setName(rs.getString("PREF_NAME"));
            tg.addSynonym(rs.getString("SYNONYMS"));
            tg.add("TargetSequence", rs.getString("PROTEIN_SEQUENCE"));
            tg.add("TargetEC", rs.getString("EC_NUMBER"));
            tg.add("TargetCellLine", rs.getString("CELL_LINE"));

            // TID is read with getInt and widened to long for the external id and the payload key.
            long tid = rs.getInt("TID");
            for (String x : xrefs) {
                tg.addExtId(x, tid);
            }

            queue.put(new TargetPayload(xrefs, tid, tg));
        }

        rs.close();
        stm.close();
    }

    /**
     * Wraps loadAssays so that a failure on one document is logged and the worker moves on to the
     * next payload.
     */
    void registerDocument(Connection con, Payload<Document> payload) {
        try {
            loadAssays(con, payload);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,
                    "Can't load assays for doc " + payload.id, ex);
        }
    }

    /**
     * For each assay of the document that is not yet in the assay registry, reads its assay2target
     * rows and links it to every target already registered with that tid, using the relationship
     * description as the link annotation. Only when at least one target resolves is the assay
     * registered. It then gets its compounds and activities, a link to the document, and counter
     * increments. Assays with no registered target are dropped, so targets must be loaded before
     * documents.
     */
    void loadAssays(Connection con, Payload<Document> payload)
            throws Exception {
        PreparedStatement pstm =
                con.prepareStatement("select assay_id,assay_type,description "
                + "from assays where doc_id = ?");
        PreparedStatement pstm2 = null;
        try {
            pstm.setLong(1, payload.id);
            ResultSet rset = pstm.executeQuery();
            pstm2 = 
                    con.prepareStatement("select tid, b.relationship_type, "
                            + "relationship_desc, confidence_score "
                            + "from assay2target b,   relationship_type c "
                            + "where b.assay_id=? and b.relationship_type = c.relationship_type");

            RegistrationConfig regconf = new RegistrationConfig(payload.xrefs);
            while (rset.next()) {
                int aid = rset.getInt(1);
                // The duplicate check is a search on aid:<id>; for example assay 1234 searches
                // "aid:1234".
                Assay[] asses = assreg.search(new EntityQuery("aid:" + aid),
                        new Assay[0]);
                if (asses.length > 0) {
                    logger.info("## Already have assay " + aid + "...");
                    continue;
                }

                String type = rset.getString(2);
                String title = rset.getString(3);
                Assay assay = null;
                pstm2.setInt(1, aid);
                ResultSet rs = pstm2.executeQuery();
                Set<String> tars = new HashSet<String>();
                while (rs.next()) {
                    int tid = rs.getInt("TID");
                    // map from assay -> target relationship
                    String ref = null;
                    String rel = rs.getString("RELATIONSHIP_TYPE");
                    // The description column is only read on a cache miss for this relationship
                    // code.
                    if ((ref = assayTargetRel.get(rel)) == null) {
                        ref = rs.getString("RELATIONSHIP_DESC");
                        assayTargetRel.put(rel, ref);
                    }
                    ArrayList<Target> targets = new ArrayList<Target>();
                    for (String x : payload.xrefs) {
                        Target[] tt = tarreg.getEntities(new Target[0], x, tid);
                        for (Target t : tt) {
                            targets.add(t);
                        }
                    }

                    if (targets.isEmpty()) {
                        logger.log(Level.WARNING, "Ignore target=" + tid
                                + " for assay " + aid + " with relationship=" + ref);
                    } else {
                        // The assay is registered lazily on the first target that resolves. An
                        // assay with several targets is therefore registered once and linked to
                        // each of them.
                        if (assay == null) {
                            assay = registerAssay(regconf, String.valueOf(aid),
                                    type, title);
                        }
                    }

                    // When targets is empty this loop does not run, so assay is never dereferenced
                    // while still null.
                    for (Target target : targets) {
                        LinkEntity[] lnk =
                                assreg.addLink(payload.xrefs, Target.class,
                                assay.getId(), target.getId());
                        for (LinkEntity l : lnk) {
                            l.setAnnotation(ref);
                        }
                        assreg.updateLink(Target.class, lnk);
                        tars.add(target.getId());
                    }
                }
                rs.close();

                if (assay != null) {
                    logger.info("Assay " + aid + " " + assay.getId()
                            + " => " + tars + " target(s)!");
                    logger.info("Registering assay " + aid + " for doc "
                            + payload.id);
                    // Compounds and activities are loaded only for assays registered in this call;
                    // skipped assays keep their earlier data.
                    int cnt = registerCompoundsAndActivities(con, regconf,
                            payload.data, assay);
                    logger.info("Assay " + assay.getExtId() + " loaded..." + cnt);
                    assreg.addLink(payload.xrefs, Document.class,
                            assay.getId(), payload.data.getId());
                    countAct.addAndGet(cnt);
                    countAss.incrementAndGet();
                }
            }

            rset.close();
        } finally {
            pstm.close();
            if (pstm2 != null) {
                pstm2.close();
            }
        }
    }

    /**
     * Takes every activity row of the assay joined to its structure. It reuses a compound already
     * tagged with that molregno under any xref, or registers the molfile as a new compound
     * together with its synonyms. It then registers the activity against the assay and links both
     * compound and activity to the document. Returns the number of activity rows registered.
     */
    int registerCompoundsAndActivities(Connection con,
            RegistrationConfig regconf, Document doc, Assay assay)
            throws Exception {
        CompoundRegistrationConfig cmpdconf =
                new CompoundRegistrationConfig(xrefs);
        cmpdconf.addProperty("INCHI", "CompoundInChI");
        cmpdconf.addProperty("INCHI_KEY", "CompoundInChIHashKey");
        ActivityRegistrationConfig actconf =
                new ActivityRegistrationConfig(assay);

        PreparedStatement pstm1 =
                con.prepareStatement("select a.molregno,a.molfile,"
                + "a.standard_inchi,a.standard_inchi_key,"
                + " b.activity_id,b.published_activity_type,"
                + "b.relation,b.published_value,"
                + "b.published_units,b.standard_flag "
                + "from compound_structures a, activities b "
                + "where b.assay_id = ? " + "and b.molregno=a.molregno");

        PreparedStatement pstm2 =
                con.prepareStatement("select * from molecule_synonyms"
                + " where molregno=?");

        int cnt = 0;
        try {
        // registerAssay set the ext id to the aid as a string, and it is bound here as text
        // against assay_id.
        pstm1.setString(1, assay.getExtId());
        ResultSet rset1 = pstm1.executeQuery();
        MolHandler mh = new MolHandler();

        while (rset1.next()) {
            int regno = rset1.getInt(1);
            Compound cmpd = null;
            for (String x : xrefs) {
                Compound[] cmpds =
                        cmpdreg.getEntities(new Compound[0], x, regno);
                if (cmpds.length > 0) {
                    cmpd = cmpds[0];
                    break;
                }
            }

            if (cmpd == null) {
                mh.setMolecule(rset1.getString(2));
                Molecule mol = mh.getMolecule();
                mol.setName(String.valueOf(regno));
                mol.setProperty("INCHI", rset1.getString(3));
                mol.setProperty("INCHI_KEY", rset1.getString(4));

                cmpd =
                        (Compound) cmpdreg.register(cmpdconf, mol.toBinFormat("sdf"));
                for (String ref : xrefs) {
                    cmpd.addExtId(ref, regno);
                }

                pstm2.setInt(1, regno);
                ResultSet rset2 = pstm2.executeQuery();
                Map<String, String> syns = new HashMap<String, String>();
                while (rset2.next()) {
                    String syn = rset2.getString("synonyms");
                    String typ = rset2.getString("syn_type");
                    syns.put(typ, syn);
                }
                rset2.close();

                // Synonyms are kept one per syn_type, with a later row of the same type
                // overwriting an earlier one. They are added in this preference order, and types
                // not listed are ignored.
                String[] prefs =
                { "TRADE_NAME", "FDA_ALTERNATIVE_NAME", "USP", "USAN",
                    "INN", "JAN", "BAN", "OTHER", "RESEARCH_CODE" };
                System.out.print("** " + Thread.currentThread().getName()
                        + " cmpd: " + cmpd.getId() + " regno:" + regno
                        + " => {");
                for (String typ : prefs) {
                    String syn = syns.get(typ);
                    if (syn != null) {
                        System.out.print(" " + syn);
                        cmpd.addSynonym(syn);
                    }
                }
                System.out.println("}");
                cmpdreg.update(cmpd);
            }

            DefaultActivity da = new DefaultActivity();
            da.setExtId(rset1.getString("ACTIVITY_ID"));
            da.setType(rset1.getString("PUBLISHED_ACTIVITY_TYPE"));
            da.setUnit(rset1.getString("PUBLISHED_UNITS"));
            da.setValue(rset1.getDouble("PUBLISHED_VALUE"));
            da.setQualifier(rset1.getString("RELATION"));
            da.addXRef(cmpd.getId());
            // A nonzero STANDARD_FLAG marks the activity Active; getInt returns 0 for NULL, and in
            // that case no outcome is set.
            int flag = rset1.getInt("STANDARD_FLAG");
            if (flag != 0) {
                da.setOutcome(Activity.Outcome.Active);
            }

            Activity act = (Activity) actreg.register(actconf, da);
            
            // The compound-document link is requested once per activity row, so a compound with
            // several activities in one assay gets addLink called for each.
            cmpdreg.addLink(xrefs, Document.class, cmpd.getId(), doc.getId());
            actreg.addLink(xrefs, Document.class, act.getId(), doc.getId());
            logger.info(" act: " + act.getId() + " => " + act.getExtId());
            ++cnt;
        }

        rset1.close();
        } finally {
            pstm1.close();
            pstm2.close();
        }

        return cnt;
    }

    /**
     * Maps the one-letter assay_type codes F, A and B onto Functional, ADMET and Binding; any
     * other code leaves the type unset. A null type throws NullPointerException at equals.
     */
    Assay registerAssay(RegistrationConfig regconf, String extId,
            String type, String title) throws Exception {
        DefaultAssay assay = new DefaultAssay();
        assay.setExtId(extId);
        assay.setTitle(title);
        if (type.equals("F")) {
            assay.setType("Functional");
        } else if (type.equals("A")) {
            assay.setType("ADMET");
        } else if (type.equals("B")) {
            assay.setType("Binding");
        }
        return (Assay) assreg.register(regconf, assay);
    }

    /**
     * Selects documents that have a PubMed id and assays against Kinase-class targets, capped by
     * rownum at 100 rows. Documents already registered are queued as they are. Others are
     * registered from PubMed by pmid, with a citation search on journal, issue, volume and first
     * page as fallback, then tagged with doc_id and queued. Only newly registered documents
     * increment countDoc.
     */
    void registerDocuments(Connection con,
            BlockingQueue<Payload<Document>> queue)
            throws Exception {
        Statement stm = con.createStatement();
        ResultSet rset =
                stm.executeQuery("select distinct d.* from assays a,"
                + " assay2target b, target_class c,"
                + " docs d where a.assay_id = b.assay_id "
                + "and b.tid = c.tid and a.doc_id = d.doc_id"
                + " and d.pubmed_id is not null and c.l2='Kinase'"
                + " and rownum  <= 100 order by d.doc_id ");
        rows:
        for (; rset.next();) {
            long docid = rset.getLong("doc_id");
            Long pubmedId = rset.getLong("pubmed_id");

            // see if we've already registered
            for (String x : xrefs) {
                Document[] docs =
                        docreg.getEntities(new Document[0], x, docid);
                if (docs.length > 0) {
                    queue.put(new Payload<Document>(xrefs, docid, docs[0]));
                    continue rows;
                }
            }

            Document[] docs =
                    docreg.registerPubMedDocuments(xrefs,
                    new long[] { pubmedId });
            if (docs.length == 0) {
                Map<String, String> fields = new HashMap<String, String>();
                String journal = rset.getString("JOURNAL");
                if (journal != null) {
                    // The journal name is quoted and its whitespace percent-encoded by hand; for
                    // example J Med Chem becomes %22J%20Med%20Chem%22.
                    fields.put("jour", "%22"
                            + journal.replaceAll("\\s", "%20")
                            + "%22");
                    fields.put("iss", rset.getString("ISSUE"));
                    fields.put("vol", rset.getString("VOLUME"));
                    fields.put("page", rset.getString("FIRST_PAGE"));
                    docs =
                            docreg.registerPubMedDocuments(xrefs, fields);
                }
            }

            if (docs.length > 0) {
                // Only the first returned document is used when several match.
                if (docs.length > 1) {
                    logger.log(Level.WARNING,
                            "Multiple PubMed documents registered for doc "
                            + docid);
                }

                Document d = docs[0];
                for (String x : xrefs) {
                    d.addExtId(x, docid);
                }
                docreg.update(d);

                String id = d.getPubMedId();
                // A mismatch between the stored and returned pmid is only logged, and the document
                // is still queued under this doc_id.
                if (!id.equals(pubmedId.toString())) {
                    logger.log(Level.WARNING, "PubMed " + pubmedId
                            + " is bogus for doc " + docid
                            + "; should really be " + id);
                }

                queue.put(new Payload<Document>(xrefs, docid, d));
                countDoc.incrementAndGet();
            } else {
                logger.log(Level.WARNING,
                        "Can't register doc " + docid + " (pmid:"
                        + pubmedId + ")");
            }
        }

        rset.close();
        stm.close();
    }

    /**
     * Loads the Oracle driver class and builds the destination data source from argv[1]. It
     * attaches a credential from argv[2], plus argv[3] when present, and installs the Swing
     * authenticator. argv[0], the source URL, is read by the callers.
     */
    static DataSource parseArgv(String[] argv) throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        DataSource dst = new DefaultDataSource(argv[1]);
        if (argv.length > 3) {
            dst.setCredential(new Credential(argv[2], argv[3]));
        } else if (argv.length > 2) {
            dst.setCredential(new Credential(argv[2]));
        }
        DataSourceAuthenticator.setSwingAuthenticator(dst);
        return dst;
    }

    /**
     * Runs registerLocal, the read-only matching pass, with the thread count from the
     * registrar.nthreads system property, default 2. close in finally stops the counter logger
     * even when the run fails.
     */
    public static void main(String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: ChEMBLRegistrar DBURL URL [USER [PASS]]");
            System.exit(1);
        }

        int nthreads = Integer.getInteger("registrar.nthreads", 2);
        DataSource dst = parseArgv(argv);
        logger.info(ChEMBLRegistrar.class.getName() + ": DST=" + dst
                + " SRC=" + argv[0] + " NTHREADS=" + nthreads);
        ChEMBLRegistrar registrar = new ChEMBLRegistrar(dst);
        try {
            registrar.registerLocal(argv[0], nthreads);
        } finally {
            registrar.close();
        }
    }

    /**
     * Entry point for registerTargetsOnly, taking the same arguments as main.
     */
    public static class LoadTargets {
        public static void main(String[] argv) throws Exception {
            if (argv.length < 2) {
                System.err.println("usage: ChEMBLRegistrar$LoadTargets DBURL"
                        + " URL [USER [PASS]]");
                System.exit(1);
            }

            int nthreads = Integer.getInteger("registrar.nthreads", 2);
            DataSource dst = parseArgv(argv);
            logger.info(LoadTargets.class.getName() + ": DST=" + dst
                    + " SRC=" + argv[0] + " NTHREADS=" + nthreads);
            ChEMBLRegistrar registrar = new ChEMBLRegistrar(dst);
            try {
                registrar.registerTargetsOnly(argv[0], nthreads);
            } finally {
                registrar.close();
            }
        }
    }

    /**
     * Entry point for registerCompoundsOnly, taking the same arguments as main.
     */
    public static class LoadCompounds {
        public static void main(String[] argv) throws Exception {
            if (argv.length < 2) {
                System.err.println("usage: ChEMBLRegistrar$LoadCompounds DBURL"
                        + " URL [USER [PASS]]");
                System.exit(1);
            }

            int nthreads = Integer.getInteger("registrar.nthreads", 2);
            DataSource dst = parseArgv(argv);
            logger.info(LoadCompounds.class.getName() + ": DST=" + dst
                    + " SRC=" + argv[0] + " NTHREADS=" + nthreads);
            ChEMBLRegistrar registrar = new ChEMBLRegistrar(dst);
            try {
                registrar.registerCompoundsOnly(argv[0], nthreads);
            } finally {
                registrar.close();
            }
        }
    }
}
