/*
 * Copies records from a relational source, reached through the Oracle thin JDBC driver, into
 * tripod registries for documents, targets, compounds, assays and activities. Each public entry
 * point builds a RegistrarWorker subclass. Its produce method reads source rows and puts Payload
 * objects on a queue, and its consume method registers one payload at a time. The worker keeps one
 * JDBC connection per thread and closes them all after execute returns or throws. Source ids are
 * recorded on entities under the external-reference ids fetched for the "ChEMBL" database, and
 * rows already present under those ids are skipped. A single-thread scheduled executor logs the
 * shared counters every minute until close is called.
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
import java.util.HashMap;
import java.util.Map;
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
import tripod.core.Pathway;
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
 * registrar for WP
 */
public class WPRegistrar implements Registrar{ 
    /**
     * Shared by the nested workers and by the progress task started in the constructor.
     */
    private static final Logger logger =
        Logger.getLogger(WPRegistrar.class.getName());

    /**
     * The registries are resolved once in the constructor and then used from every worker thread
     * without further locking here.
     */
    private CompoundRegistry cmpdreg;
    private AssayRegistry assreg;
    private ActivityRegistry actreg;
    private DocumentRegistry docreg;
    private XRefRegistry xrefreg;
    private TargetRegistry tarreg;

    /**
     * The unit handed from produce to consume: the source id (doc_id, tid or ChEBI id), the entity
     * or molecule built from the row, and the xref ids under which that id is looked up and
     * recorded.
     */
    static class Payload<T> {
        long id;
        T data;
        /**
         * Filled from xrefreg.getXRefIds("ChEMBL", Database), so consumers loop over it both to
         * find existing entities and to tag new ones.
         */
        String[] xrefs;

        Payload (String[] xrefs, long id, T data) {
            this.xrefs = xrefs;
            this.id = id;
            this.data = data;
        }
    }

    /**
     * Typed only for readability; loadChEMBLTargets queues TargetPayload, while registerDocuments
     * queues plain Payload<Document>.
     */
    static class DocPayload extends Payload<Document> {
        DocPayload (String[] xrefs, long id, Document ent) {
            super (xrefs, id, ent);
        }
    }

    static class TargetPayload extends Payload<Target> {
        TargetPayload (String[] xrefs, long id, Target ent) {
            super (xrefs, id, ent);
        }
    }

    /**
     * Holds the source URL and lazily opens one connection per thread, so a produce or consume
     * call always runs its statements on its own thread's connection.
     */
    abstract class RegistrarWorker<T> extends MultiThreadedTask<Payload<T>> {
        /**
         * Keyed by Thread.getId, with one entry for each thread that has called getConnection on
         * this worker.
         */
        Map<Long, Connection> connections =
            new ConcurrentHashMap<Long, Connection>();
        String dburl;

        RegistrarWorker (String dburl, int nthreads) {
            super (nthreads);
            this.dburl = dburl;
        }

        protected void postprocessing () {
        }

        /**
         * A failure to close is logged rather than thrown, so the remaining connections are still
         * closed; clearing the map lets a reused worker open fresh ones.
         */
        void closeConnections () {
            for (Connection c : connections.values()) {
                try {
                    c.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Can't close connection", ex);
                }
            }
            connections.clear();
        }

        /**
         * Synchronized on the worker, so the containsKey/put pair below runs as one step and each
         * thread opens at most one connection.
         */
        synchronized Connection getConnection () {
            long id = Thread.currentThread().getId();
            try {
                if (!connections.containsKey(id))
                    connections.put(id, WPRegistrar.getConnection(dburl));
            }
            catch (SQLException ex) {
                logger.log(Level.SEVERE, "Can't create connection: "+dburl, ex);
            }
            // If opening failed, the error is only logged and this returns null for that thread.
            return connections.get(id);
        }
    }

    /**
     * Document run: produce walks the docs table through registerDocuments, and each consumed
     * payload has its assays loaded through registerDocument.
     */
    class WPRegistrarWorker extends RegistrarWorker<Document> {
        WPRegistrarWorker (String dburl, int nthreads) {
            super (dburl, nthreads);
        }

        protected void produce (BlockingQueue<Payload<Document>> queue)
            throws Exception {
            registerDocuments (getConnection(), queue);
        }

        protected void consume (Payload<Document> payload) {
            registerDocument (getConnection(), payload);
        }
    }

    /**
     * Target-only run: produce maps target_dictionary rows to DefaultTarget payloads, and consume
     * registers those not yet known under any xref.
     */
    class TargetRegistrarWorker extends RegistrarWorker<Target> {
        TargetRegistrarWorker (String dburl, int nthreads) {
            super (dburl, nthreads);
        }

        protected void produce (BlockingQueue<Payload<Target>> queue)
            throws Exception {
            loadChEMBLTargets (getConnection(), queue);
        }

        /**
         * For each xref the registry is queried by (xref, tid). When nothing is found, a UniProt
         * registration from the accessions is tried first, and the source-built target is
         * registered only if that returns nothing. Whichever target results is then tagged with
         * that xref and tid and updated.
         */
        protected void consume (Payload<Target> payload) {
            try {
                // Built from all of the payload's xrefs, though it is used only for the fallback
                // registration.
                RegistrationConfig regconf = new RegistrationConfig (payload.xrefs);
                for (String x : payload.xrefs) {
                    Target[] targets = tarreg.getEntities
                        (new Target[0], x, payload.id);
                    if (targets.length == 0) {
                        // Reads the payload target's TargetAccession values, or an empty array if
                        // there are none.
                        String[] accs = payload.data.get("TargetAccession", new String[0]);
                        targets = tarreg.registerUniProtTargets
                            (payload.xrefs, accs);
                        Target target;
                        // Only the first UniProt match is kept, even when several are returned.
                        if (targets.length > 0)
                            target = targets[0];
                        else {
                            target = (Target)tarreg.register(regconf, payload.data);
                        }
                        target.addExtId(x, payload.id);
                        tarreg.update(target);
                        logger.info(payload.id+" => "+target);
                    }
                    else {
                        logger.info("Already have "+x+":"+payload.id);
                    }
                }
            }
            catch (RegistryException ex) {
                // A RegistryException drops the whole payload, so any xrefs not yet handled in the
                // loop are not tried, and the exception itself is not logged.
                logger.log(Level.SEVERE, "Can't register target: "+payload.data);
            }
        }
    }

    /**
     * Compound-only run over the whole compounds table: each row without an existing entity under
     * its ChEBI id becomes a parsed Molecule payload.
     */
    class CompoundRegistrarWorker extends RegistrarWorker<Molecule> {
        CompoundRegistrarWorker (String dburl, int nthreads) {
            super (dburl, nthreads);
        }

        protected void produce (BlockingQueue<Payload<Molecule>> queue)
            throws Exception {
            // Fetched once per produce call and shared by every queued payload, together with the
            // single config object below.
            String[] xrefs = xrefreg.getXRefIds
                ("ChEMBL", XRef.Type.Database);
            // Pairs the INCHI and INCHI_KEY molecule properties set on each row with the registry
            // property names CompoundInChI and CompoundInChIHashKey.
            CompoundRegistrationConfig cmpdconf =
                new CompoundRegistrationConfig (xrefs);
            cmpdconf.addProperty("INCHI", "CompoundInChI");
            cmpdconf.addProperty("INCHI_KEY", "CompoundInChIHashKey");

            Connection con = getConnection ();
            Statement stm = con.createStatement();
            // Prepared once and rebound to each row's molregno, instead of being prepared again
            // per compound.
            PreparedStatement pstm = con.prepareStatement
                ("select synonyms from compound_synonyms where molregno=?");
            ResultSet rset = stm.executeQuery
                ("select molregno, molfile, standard_inchi,standard_inchi_key,chebi_id "
                 +"from compounds ");
            MolHandler mh = new MolHandler ();
            // The label lets the xref loop below skip the rest of the row as soon as one xref
            // already has the compound.
            next: while (rset.next()) {
                int regno = rset.getInt("MOLREGNO");
                // getLong returns 0 for a NULL CHEBI_ID, so a compound without a ChEBI id is not
                // looked up, though it is still tagged under id 0.
                long chebi = rset.getLong("CHEBI_ID");
                boolean nochebi = rset.wasNull();

                // With no ChEBI id the lookup is skipped entirely, so such rows are always queued.
                for (String x : xrefs) {
                    if (nochebi)
                        break;
                    Compound[] cmpds = cmpdreg.getEntities
                        (new Compound[0], x, chebi);
                    if (cmpds.length > 0) {
                        // already have it, just continue
                        logger.info("Already have regno="+regno+" chebi="+chebi);
                        continue next;
                    }
                }

                // One MolHandler is reused across rows; setMolecule parses the molfile text in
                // column 2 and replaces the previous molecule.
                mh.setMolecule(rset.getString(2));
                Molecule mol = mh.getMolecule();
                mol.setName(String.valueOf(regno));
                mol.setProperty("INCHI", rset.getString(3));
                mol.setProperty("INCHI_KEY", rset.getString(4));
                // The config and synonym list ride along as molecule property objects because
                // Payload carries a single data value; consume reads them back and removes them.
                mol.setPropertyObject("Config", cmpdconf);
                // compound synonyms
                pstm.setInt(1, regno);
                ArrayList<String> syns = new ArrayList<String>();
                ResultSet rset2 = pstm.executeQuery();
                while (rset2.next()) {
                    String syn = rset2.getString(1);
                    syns.add(syn);
                }
                rset2.close();
                if (!syns.isEmpty())
                    mol.setPropertyObject("Syns", syns);

                // The payload id is the ChEBI id, not molregno, so consume tags the compound with
                // the ChEBI id (0 when it was NULL).
                queue.put(new Payload<Molecule>(xrefs, chebi, mol));
            }
            // Reached only when the loop finishes; if it throws, these stay open until the worker
            // closes its connections.
            rset.close();
            stm.close();
            pstm.close();
        }

        /**
         * Takes the config and synonyms back off the molecule, registers the molecule's SDF form,
         * tags the resulting compound with every xref and the payload id, adds the synonyms, and
         * saves it with update.
         */
        protected void consume (Payload<Molecule> payload) {
            try {
                Molecule mol = payload.data;
                CompoundRegistrationConfig cmpdconf =
                    (CompoundRegistrationConfig)mol.getPropertyObject("Config");
                // Both property objects are cleared before toBinFormat("sdf"), so neither the
                // config nor the synonym list is part of the serialized molecule.
                mol.setPropertyObject("Config", null);
                ArrayList<String> synonyms =
                    (ArrayList<String>)mol.getPropertyObject("Syns");
                mol.setPropertyObject("Config", null);
                mol.setPropertyObject("Syns", null);
                
                // The registry returns the compound entity for the SDF, and that is what gets
                // tagged and updated below.
                Compound cmpd = (Compound)cmpdreg.register
                    (cmpdconf, mol.toBinFormat("sdf"));
                for (String ref : cmpdconf.getXRefs())
                    cmpd.addExtId(ref, payload.id);
                if (synonyms != null) {
                    for (String s : synonyms)
                        cmpd.addSynonym(s);
                }
                
                cmpdreg.update(cmpd);
                // Drops the remaining properties, such as INCHI, once the compound has been saved.
                mol.clearProperties();
            }
            catch (RegistryException ex) {
                // A failure is logged with the ChEBI id and the payload is skipped.
                logger.log(Level.SEVERE, "Can't register compound: "
                           +payload.id, ex);
            }
        }
    }

    /**
     * Caches, per relationship_type code, the Assay-to-Target XRef created for it, so each code
     * gets one XRef shared by all document threads.
     */
    Map<String, XRef> assay2target = new ConcurrentHashMap<String, XRef>();
    /**
     * dburl is everything after the thin-driver prefix; parseArgv loads the driver class before
     * any connection is made.
     */
    static Connection getConnection (String dburl) throws SQLException {
        return DriverManager.getConnection("jdbc:oracle:thin:"+dburl);
    }

    ExecutorService service;
    /**
     * Resolves every registry from the data source, then starts progress logging at once (initial
     * delay 0) and every 60 seconds after that, until close shuts the executor down.
     */
    public WPRegistrar (DataSource dst) throws Exception {
        DataSourceLocator locator = new DataSourceLocator (dst);
        cmpdreg = locator.getRegistry(CompoundRegistry.class);
        assreg = locator.getRegistry(AssayRegistry.class);
        actreg = locator.getRegistry(ActivityRegistry.class);
        docreg = locator.getRegistry(DocumentRegistry.class);
        xrefreg = locator.getRegistry(XRefRegistry.class);
        tarreg = locator.getRegistry(TargetRegistry.class);

        // Kept as an ExecutorService so close can call shutdownNow, and cast back to schedule the
        // repeating task.
        service = Executors.newSingleThreadScheduledExecutor();
        ((ScheduledExecutorService)service).scheduleAtFixedRate(new Runnable() {
                public void run () {
                    logger.info("## documents="+countDoc.get()
                                +" assays="+countAss.get()
                                +" activities="+countAct.get());
                }
            }, 0l, 60l, TimeUnit.SECONDS);
    }

    /**
     * Read by the progress task; register resets them to zero at the start of each document run.
     */
    AtomicInteger countDoc = new AtomicInteger ();
    AtomicInteger countAss = new AtomicInteger ();
    AtomicInteger countAct = new AtomicInteger ();
    /**
     * Document run. The worker's connections are closed in finally, whether execute completes or
     * throws.
     */
    public void register (String dburl, int nthreads) throws Exception {
        countDoc.set(0);
        countAss.set(0);
        countAct.set(0);
        WPRegistrarWorker worker = new WPRegistrarWorker (dburl, nthreads);
        try {
            worker.execute();
        }
        finally {
            worker.closeConnections();
        }
    }

    /**
     * Unlike register, this does not reset the progress counters.
     */
    public void registerTargetsOnly (String dburl, int nthreads) throws Exception {
        TargetRegistrarWorker worker = new TargetRegistrarWorker (dburl, nthreads);
        try {
            worker.execute();
        }
        finally {
            worker.closeConnections();
        }
    }

    /**
     * Compound-only run, with the same connection cleanup in finally.
     */
    public void registerCompoundsOnly (String dburl, int nthreads) throws Exception {
        CompoundRegistrarWorker worker = new CompoundRegistrarWorker (dburl, nthreads);
        try {
            worker.execute();
        }
        finally {
            worker.closeConnections();
        }
    }

    /**
     * Maps entities to their registry ids in the same order; no arguments give an empty array.
     */
    static <T extends Entity> String[] toIdArray (T... entity) {
        String[] ary = new String[entity.length];
        for (int i = 0; i < ary.length; ++i)
            ary[i] = entity[i].getId();
        return ary;
    }

    /**
     * Stops only the progress logger; connections belong to the workers and are closed by them.
     */
    public void close () {
        service.shutdownNow();
    }

    /**
     * Producer for targets: every target_dictionary row becomes a DefaultTarget tagged with its
     * tid under every ChEMBL xref and is put on the queue, blocking while the queue is full.
     */
    void loadChEMBLTargets
        (Connection con, BlockingQueue<Payload<Target>> queue)
        throws Exception {
        // These ids become both the target's ext ids and the payload's xrefs.
        String[] xrefs = xrefreg.getXRefIds("ChEMBL", XRef.Type.Database);

        Statement stm = con.createStatement();
        ResultSet rs = stm.executeQuery
            ("select tid,protein_accession,target_type,"
             +" description, gene_names, pref_name,"
             +"synonyms,keywords,organism,"
             +" cell_line, protein_sequence,cell_line,ec_number "
             +"from target_dictionary");
        // TARGET_TYPE is matched case-insensitively, so "Protein" maps to Protein; a NULL or
        // unlisted value keeps Unknown.
        while (rs.next()) {
            String accession = rs.getString("PROTEIN_ACCESSION");
            Target.Type tt = Target.Type.Unknown;
            String t = rs.getString("TARGET_TYPE");
            if (t != null) {
                if (t.equalsIgnoreCase("nucleic-acid"))
                    tt = Target.Type.DNA;
                else if (t.equalsIgnoreCase("tissue"))
                    tt = Target.Type.Tissue;
                else if (t.equalsIgnoreCase("protein"))
                    tt = Target.Type.Protein;
                else if (t.equalsIgnoreCase("cell-line"))
                    tt = Target.Type.CellLine;
                else if (t.equalsIgnoreCase("admet"))
                    tt = Target.Type.ADMET;
                else if (t.equalsIgnoreCase("organism"))
                    tt = Target.Type.Organism;
            }
            
            // Column values, including NULLs, are passed straight to the target without checks.
            DefaultTarget tg = new DefaultTarget ();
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
            
            // tid is read with getInt and widened to long, so a NULL tid becomes 0.
            long tid = rs.getInt("TID");
            for (String x : xrefs) {
                tg.addExtId(x, tid);
            }
            
            queue.put(new TargetPayload (xrefs, tid, tg));
        }
        rs.close();
        stm.close();
    }

    /**
     * Wraps loadAssays so that any exception for one document is logged and the consumer moves on
     * to the next payload.
     */
    void registerDocument
        (Connection con, Payload<Document> payload) {
        try {
            loadAssays (con, payload);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load pathway from document "+payload.id, ex);
        }
    }

    /**
     * For each assay of the document, skips the assay if a search on PathwayId already finds it.
     * Otherwise it reads the assay's target relationships, gets or creates the XRef for each
     * relationship type, and collects the targets registered under the source tid for every
     * document xref.
     */
    void loadAssays
        (Connection con, Payload<Document> payload)
        throws Exception {
        // Both statements are prepared per document and closed in the finally below, even when the
        // loop throws.
        PreparedStatement pstm = con.prepareStatement
            ("select assay_id,assay_type,description "
             +"from assays where doc_id = ?");
        pstm.setLong(1, payload.id);

        ResultSet rset = pstm.executeQuery();
        PreparedStatement pstm2 = con.prepareStatement
            ("select tid, b.relationship_type, "
             +"relationship_desc, confidence_score "
             +"from assay2target b, "
             +"  relationship_type c "
             +"where b.assay_id=? and "
             +"b.relationship_type = c.relationship_type");
        try {
        RegistrationConfig regconf = new RegistrationConfig (payload.xrefs);
        while (rset.next()) {
            int aid = rset.getInt(1);
            // Existing assays are found by a text query on the source assay id, for example
            // "PathwayId:1234".
            Assay[] asses = assreg.search
                (new EntityQuery ("PathwayId:"+aid), new Assay[0]);

            if (asses.length > 0) {
                logger.info("## Already have assay "+aid+"...");
                continue;
            }
            
            String type = rset.getString(2);
            String title = rset.getString(3);
            pstm2.setInt(1, aid);
            ResultSet rs = pstm2.executeQuery();
            while (rs.next()) {
                int tid = rs.getInt("TID");

                XRef ref = null;
                String rel = rs.getString("RELATIONSHIP_TYPE");
                // Locking the map makes the get, create and put one step, so two threads seeing
                // the same new code cannot each create an XRef; ConcurrentHashMap alone would not
                // guarantee that.
                synchronized (assay2target) {
                    ref = assay2target.get(rel);
                    if (ref == null) {
                        ref = xrefreg.createXRef
                            (Assay.class, Target.class,
                             rs.getString("RELATIONSHIP_DESC"));
                        assay2target.put(rel, ref);
                    }
                }

                // A target registered under several of the document's xrefs is added once for each
                // of them.
                ArrayList<Target> targets = new ArrayList<Target>();
                for (String x : payload.xrefs) {
                    Target[] tt = tarreg.getEntities
                        (new Target[0], x, tid);
                    for (Target t : tt)
                        targets.add(t);
                }

                if (targets.isEmpty())
                    logger.log(Level.WARNING, "Assay "+aid+" has no target data!");
                
                if (ref != null) {
                    // The relationship XRef id goes first, followed by the document's xrefs, so
                    // {a, b} becomes {ref, a, b}.
                    String[] xrefs = new String[payload.xrefs.length+1];
                    xrefs[0] = ref.getId();
                    for (int i = 1; i < xrefs.length; ++i)
                        xrefs[i] = payload.xrefs[i-1];

                    for (Target target : targets) {
                        
                    }
                }
            }
            rs.close();
            
            System.out.println("Registering assay "
                               +aid+" for doc "+payload.id);
        }
        rset.close();
        }
        finally {
            pstm.close();
            pstm2.close();
        }
        
        // Incremented once per document whose assay loop finished without an exception, not once
        // per assay.
        countAss.incrementAndGet();
    }

    /**
     * For each activity row of the assay joined with its compound, finds the compound by ChEBI id
     * under the first matching xref or registers it with synonyms. It then registers the activity
     * and links activity to assay, compound and document, and compound to assay and document.
     * Returns the number of activity rows handled.
     */
    int registerCompoundsAndActivities
        (Connection con, RegistrationConfig regconf, Pathway doc, Assay assay)
        throws Exception {
        String[] xrefs = regconf.getXRefs();
        CompoundRegistrationConfig cmpdconf =
            new CompoundRegistrationConfig (xrefs);
        cmpdconf.addProperty("INCHI", "CompoundInChI");
        cmpdconf.addProperty("INCHI_KEY", "CompoundInChIHashKey");

        PreparedStatement pstm1 = con.prepareStatement
            ("select a.molregno,a.molfile,a.standard_inchi,a.standard_inchi_key, "
             +"a.chebi_id, "
             +"b.activity_id,b.published_activity_type,b.relation,"
             +"b.published_value,b.published_units,b.standard_flag "
             +"from compounds a, activities b where b.assay_id = ? and "
             +"b.molregno=a.molregno");
        PreparedStatement pstm2 = con.prepareStatement
            ("select synonyms from compound_synonyms where molregno=?");
        // The assay's external id is bound as a string to the assay_id parameter.
        pstm1.setString(1, assay.getExtId());
        ResultSet rset1 = pstm1.executeQuery();
        MolHandler mh = new MolHandler ();
        int cnt = 0;
        while (rset1.next()) {
            System.out.print("** "+Thread.currentThread().getName()+" **");
            int regno = rset1.getInt(1);
            // No wasNull check here, so a NULL CHEBI_ID is looked up and recorded as 0.
            long chebi = rset1.getLong(5);
            
            Compound cmpd = null;
            // The first xref that returns a match decides the compound; later xrefs are not
            // consulted.
            for (String x : xrefs) {
                Compound[] cmpds = cmpdreg.getEntities
                    (new Compound[0], x, chebi);
                if (cmpds.length > 0) {
                    cmpd = cmpds[0];
                    break;
                }
            }
                        
            // Only newly registered compounds get their synonyms, the progress output and an
            // update; existing ones are used unchanged.
            if (cmpd == null) {
                mh.setMolecule(rset1.getString(2));
                Molecule mol = mh.getMolecule();
                mol.setName(String.valueOf(regno));
                mol.setProperty("INCHI", rset1.getString(3));
                mol.setProperty("INCHI_KEY", rset1.getString(4));
                cmpd = (Compound)cmpdreg.register
                    (cmpdconf, mol.toBinFormat("sdf"));
                for (String ref : xrefs)
                    cmpd.addExtId(ref, chebi);
                
                // compound synonyms
                pstm2.setInt(1, regno);
                ResultSet rset2 = pstm2.executeQuery();
                for (int nsyns = 0; rset2.next(); ++nsyns) {
                    String syn = rset2.getString(1);
                    cmpd.addSynonym(syn);
                }
                rset2.close();
                
                System.out.print(" cmpd: "+cmpd.getId()
                                 +" chebi:"+chebi+" => {");
                String[] syns = cmpd.getSynonyms();
                if (syns.length > 0) {
                    System.out.print(syns[0]);
                    for (int i = 1; i < syns.length; ++i)
                        System.out.print(" "+syns[i]);
                }
                System.out.print("}");
                
                cmpdreg.update(cmpd);
            }
            
            // Each activity row always yields a new activity, whether or not the compound was
            // found or registered just now.
            DefaultActivity act = new DefaultActivity ();
            act.setExtId(rset1.getString("ACTIVITY_ID"));
            act.setType(rset1.getString("PUBLISHED_ACTIVITY_TYPE"));
            act.setUnit(rset1.getString("PUBLISHED_UNITS"));
            // getDouble yields 0.0 for a NULL published value.
            act.setValue(rset1.getDouble("PUBLISHED_VALUE"));
            act.setQualifier(rset1.getString("RELATION"));
            // Any nonzero standard_flag marks the activity Active; zero or NULL leaves the outcome
            // as DefaultActivity sets it.
            int flag = rset1.getInt("STANDARD_FLAG");
            if (flag != 0)
                act.setOutcome(Activity.Outcome.Active);
            // The registered instance replaces the local one, so its registry id is the one used
            // in the links.
            act = (DefaultActivity)actreg.register(regconf, act);
            actreg.addLink(xrefs, Assay.class, act.getId(), assay.getId());
            actreg.addLink(xrefs, Compound.class, act.getId(), cmpd.getId());
            
            cmpdreg.addLink(xrefs, Assay.class, cmpd.getId(), assay.getId());
            cmpdreg.addLink(xrefs, Document.class, cmpd.getId(), doc.getId());
            actreg.addLink(xrefs, Document.class, act.getId(), doc.getId());
            
            System.out.println(" act: "+act.getId()+" => "+act.getExtId());
            ++cnt;
        }
        rset1.close();

        pstm1.close();
        pstm2.close();

        return cnt;
    }

    /**
     * Maps the single-letter source type codes F, A and B to Functional, ADMET and Binding; any
     * other code leaves the type unset, and a null type throws NullPointerException on equals.
     */
    Assay registerAssay (RegistrationConfig regconf, String extId,
                              String type, String title) throws Exception {
        DefaultAssay assay = new DefaultAssay ();
        assay.setExtId(extId);
        assay.setTitle(title);
        if (type.equals("F")) {
            assay.setType("Functional");
        }
        else if (type.equals("A")) {
            assay.setType("ADMET");
        }
        else if (type.equals("B")) {
            assay.setType("Binding");
        }                
        return (Assay)assreg.register(regconf, assay);
    }
    
    /**
     * Producer for documents: each docs row with a PubMed id is queued either as the document
     * already registered under any xref or as a newly registered PubMed document tagged with the
     * source doc_id.
     */
    void registerDocuments (Connection con,
                            BlockingQueue<Payload<Document>> queue)
        throws Exception {
        String[] xrefs = xrefreg.getXRefIds
            ("ChEMBL", XRef.Type.Database);
        Statement stm = con.createStatement();
        // Rows without a pubmed_id are never read, and doc_id order makes the queue order
        // repeatable.
        ResultSet rset = stm.executeQuery
            ("select doc_id,pubmed_id,journal,volume,issue,"
             +"first_page from docs where pubmed_id is not null order by doc_id");
        next: while (rset.next()) {
            long docid = rset.getLong(1);
            // Boxed so it can be wrapped in a long array and compared through toString below.
            Long pubmedId = rset.getLong(2);
            
            // make sure we don't already have this one
            for (String x : xrefs) {
                Document[] docs = docreg.getEntities
                    (new Document[0], x, docid);
                if (docs.length > 0) {
                    // already have it, just continue
                    queue.put(new Payload<Document>(xrefs, docid, docs[0]));
                    continue next;
                }
            }

            // Registers by PubMed id first; if that returns nothing, a citation lookup by journal,
            // issue, volume and first page is tried.
            Document[] docs = docreg.registerPubMedDocuments
                (xrefs, new long[]{pubmedId});
            if (docs.length == 0) {
                Map<String, String> fields = new HashMap<String, String>();
                String journal = rset.getString("JOURNAL");
                if (journal != null) {
                    // The journal is wrapped in %22 quotes with each whitespace character turned
                    // into %20, so "J Med Chem" becomes %22J%20Med%20Chem%22. Without a journal no
                    // fallback is tried.
                    fields.put("jour", "%22"+journal.replaceAll("\\s","%20")+"%22");
                    fields.put("iss", rset.getString("ISSUE"));
                    fields.put("vol", rset.getString("VOLUME"));
                    fields.put("page", rset.getString("FIRST_PAGE"));
                    docs = docreg.registerPubMedDocuments(xrefs, fields);
                }
            }
            // With several matches only the first is used, after a warning.
            if (docs.length > 0) {
                if (docs.length > 1) {
                    logger.log(Level.WARNING,
                               "Multiple PubMed documents registered for doc "+docid);
                }

                Document d = docs[0];
                for (String x : xrefs)
                    d.addExtId(x, docid); // add our old document id
                docreg.update(d);
                // A different PubMed id on the registered document is only logged; the document is
                // still tagged, queued and counted.
                String id = d.getPubMedId();
                if (!id.equals(pubmedId.toString())) {
                    logger.log(Level.WARNING,
                               "PubMed "+pubmedId+" is bogus for doc "+docid
                               +"; should really be "+id);
                }
                
                queue.put(new Payload<Document>(xrefs, docid, d));
                countDoc.incrementAndGet();
            }
            else {
                logger.log(Level.WARNING,
                           "Can't register doc "+docid+" (pmid:"+pubmedId+")");
            }
        }
        rset.close();
        stm.close();
    }

    /**
     * argv[1] is the target data source; argv[2] and argv[3] are the optional user and password,
     * with only the user passed when there are three arguments. The Oracle driver class is loaded
     * here so that DriverManager can find it.
     */
    static DataSource parseArgv (String[] argv) throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        DataSource dst = new DefaultDataSource (argv[1]);
        if (argv.length > 3)
            dst.setCredential(new Credential (argv[2], argv[3]));
        else if (argv.length > 2)
            dst.setCredential(new Credential (argv[2]));
        // Attaches a Swing-based authenticator to the data source.
        DataSourceAuthenticator.setSwingAuthenticator(dst);
        
        return dst;
    }

    /**
     * argv[0] is the source database URL suffix passed to getConnection. The thread count comes
     * from the registrar.nthreads system property (for example -Dregistrar.nthreads=8) and
     * defaults to 4.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length < 2) {
            System.err.println("usage: WPRegistrar DBURL URL [USER [PASS]]");
            System.exit(1);
        }

        int nthreads = Integer.getInteger("registrar.nthreads", 4);
        DataSource dst = parseArgv (argv);            
        logger.info(": DST="+dst+" SRC="+argv[0]
                    +" NTHREADS="+nthreads);
        
        WPRegistrar registrar = new WPRegistrar (dst);
        try {
            registrar.register(argv[0], nthreads);
        }
        finally {
            // Runs even if registration throws, so the progress executor is stopped.
            registrar.close();
        }
    }
}
