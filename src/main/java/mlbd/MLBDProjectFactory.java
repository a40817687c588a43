/*
 * Reads assay, compound, scaffold, publication and target rows from a relational database and
 * registers them as projects, assays, compounds, fragments, documents, targets and activities. The
 * registries come from a data source locator. registerProject drives the load for one summary
 * assay: it registers the project, its probe compounds and the named scaffolds with their R-group
 * decompositions, then the summary and each assay under it, linking everything back to the
 * project. Each assay load reads metadata, outcome counts, papers and targets, then registers
 * activities in stages. A shared set of sample ids keeps a sample from being registered twice for
 * the same assay. The prepared statements in sqls and the registration configs are shared by all
 * the loading methods, so calls run one after another, and shutdown closes the statements.
 */
package mlbd;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.model.DataSeq;
import gov.nih.ncgc.rgroup.RGroupSolver;
import gov.nih.ncgc.rgroup.RGroupTable;
import gov.nih.ncgc.util.ChemUtil;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import tripod.core.DefaultProject;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;
import tripod.core.Fragment;
import tripod.core.FragmentRegistry;
import tripod.core.Project;
import tripod.core.ProjectRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;
import tripod.core.auth.Credential;
import tripod.core.client.DataSourceAuthenticator;
import tripod.core.client.DataSourceLocator;
import tripod.core.util.EntityUtils;

/**
 * Statements are prepared on the connection from getConnection() of the base class, which is built
 * from the database URL passed to the constructor.
 */
public class MLBDProjectFactory extends MLBDBase {
    private static final Logger logger = Logger.getLogger
        (MLBDProjectFactory.class.getName());

    /**
     * Used two ways: an assay with fewer samples than this has all its activity rows loaded rather
     * than only actives, and the scaffold-based load of inactive and inconclusive rows is capped
     * below this row count.
     */
    static final int MAX_SAMPLES = 200;
    
    static final String SQLGetAssaysBySummary =
        "select * from assay where summary = ?";

    static final String SQLGetAssay = 
        "select * from assay where aid = ?";
    
    /**
     * Ends with "in " on purpose: registerActivities appends a parenthesised list of scaffold ids
     * and an outcome filter before preparing it.
     */
    static final String SQLGetScaffoldActivities =
        "select * from assay_data a, scaffold b, scaffold_instance c\n"
	+"where aid = ? and b.scaffold_id=c.scaffold_id\n"
        +"and a.cid = c.cid and b.scaffold_id in ";

    static final String SQLGetAssayActivities =
        "select * from assay_data a where aid = ?";
    
    static final String SQLGetCompound =
        "select * from compound where cid = ?";

    /**
     * Outcome 5 is the value registerActivities maps to Activity.Outcome.Probe, so this returns
     * the compound rows of the probes recorded in one assay.
     */
    static final String SQLGetProbes =
        "select a.* from compound a, assay_data b\n"
        +"where b.aid = ? and a.cid = b.cid\n"
        +"and b.outcome = 5";
    
    /**
     * Parameters are the scaffold id, then the same assay id twice, so a compound qualifies if it
     * has data in that assay or in any assay whose summary is that id.
     */
    static final String SQLGetScaffolds =
        "select * from scaffold_instance a, scaffold b, compound c\n"
        +"where a.scaffold_id = ? and a.scaffold_id = b.scaffold_id\n"
        +"and a.cid = c.cid\n"
        +"and exists (select 1 from assay x, assay_data y\n"
        +"where (x.summary=? or x.aid=?) and x.aid = y.aid and y.cid=c.cid)";
    
    static final String SQLGetPubs =
        "select * from assay_pub where aid = ?";

    static final String SQLGetTargets =
        "select * from assay_target a, target b "
        +"where a.aid = ? and a.gene_id = b.gene_id";

    static final String SQLGetSynonyms =
        "select name from synonyms where cid = ?";

    /**
     * Grouped counts per outcome value; getAssayStats adds them into per-outcome totals.
     */
    static final String SQLGetAssayOutcome =
        "select outcome,count(1) as cnt from assay_data\n"
        +"where aid=? group by outcome";
    
    static final String SQLGetAssayClass =
        "select classification,count(1) as cnt from assay_data\n"
        +"where aid=? group by classification";

    /**
     * Ranks scaffolds by acount times the number of distinct compounds with outcome 2 or 5. For
     * example, acount 12 with 3 compounds scores 36 and comes before acount 20 with 1 compound,
     * which scores 20.
     */
    static final String SQLRankAssayScaffolds =
        "select c.scaffold_id,c.acount,count(distinct a.cid) as cnt\n"
        +"from assay_data a, scaffold_instance b, scaffold c\n"
        +"where a.aid = ? and a.outcome in (2,5)\n"
        +"and a.cid = b.cid and b.scaffold_id = c.scaffold_id\n"
        +"group by c.scaffold,c.scaffold_id,c.acount\n"
        +"order by c.acount*count(distinct a.cid) desc";

    static final String SQLGetAssayActiveSamples =
        "select distinct cid from assay_data where outcome in (2,3) and aid=?";

    /**
     * Takes the assay id and a scaffold id and returns the compounds of that scaffold seen in the
     * assay; getAssayScaffolds uses it to measure overlap between scaffolds.
     */
    static final String SQLGetScaffoldInstances =
        "select distinct a.cid from assay_data a, scaffold_instance b\n"
        +"where a.aid = ? and b.scaffold_id = ? and a.cid = b.cid";
    
    /**
     * Presents the scaffold's instance compounds as a sequence of molecules for the R-group
     * solver, then writes the decomposition back to the fragment and to each compound.
     */
    class RGroup implements DataSeq<Molecule> {
        Molecule scaffold;
        Fragment frag;
        List<Compound> instances = new ArrayList<Compound>();
        
        /**
         * Parses the fragment's structure text into the scaffold molecule; a parse failure is
         * rethrown as IllegalArgumentException, so no RGroup exists without a scaffold.
         */
        RGroup (Fragment frag, List<Compound> instances) {
            try {
                MolHandler mh = new MolHandler (frag.getStructure());
                scaffold = mh.getMolecule();
            }
            catch (Exception ex) {
                // this should never happen
                throw new IllegalArgumentException (ex);
            }
            this.frag = frag;
            this.instances = instances;
        }

        void solve () throws Exception {
            // The solver reads molecules through size() and get(), so row i of the table
            // corresponds to instances.get(i); the loop below relies on that pairing when it calls
            // getRGroup(i, r).
            RGroupTable rg = RGroupSolver.solve(scaffold, this, null);
            rg.align();

            CompoundRegistry cmpdreg =
                getRegistry (CompoundRegistry.class);
            FragmentRegistry fragreg =
                getRegistry (FragmentRegistry.class);
            
            // The aligned scaffold is stored as a one-element array of query-format text, next to
            // the labels array built below.
            frag.set("FragmentRGroupScaffold",
                     new String[] { rg.getScaffold().toFormat("cxsmarts:q") });
            
            int nr = rg.getRGroupCount();
            String[] labels = new String[nr];
            for (int i = 0; i < nr; ++i)
                labels[i] = rg.getRGroupLabel(i);
            frag.set("FragmentRGroupLabels", labels);
            // The fragment is updated with scaffold and labels before any compound is touched, so
            // compounds are updated only after their fragment's R-group data is stored.
            fragreg.update(frag);
                
            for (int i = 0; i < instances.size(); ++i) {
                Compound cmpd = instances.get(i);
                Molecule mol = (Molecule)cmpd.getExtObj();
                for (int r = 0; r < nr; ++r) {
                    Molecule ligand = rg.getRGroup(i, r);
                    // A null ligand means that instance has nothing at that position, and no
                    // property is written for that label.
                    if (ligand !=  null) {
                        mol.setProperty(rg.getRGroupLabel(r),
                                        ChemUtil.encode(ligand));
                    }
                }

                // now update the compound
                cmpd.add("CompoundRGroup", frag.getId());
                // The attribute name includes the fragment id, so a compound that is an instance
                // of several scaffolds keeps a separate SD record for each one, carrying the
                // R-group properties set above.
                cmpd.add("Rg"+frag.getId(), mol.toFormat("sdf:-a"));
                cmpdreg.update(cmpd);
            }

            logger.info("RGroup for "+frag.getId()+" => "
                        +frag.get("FragmentRGroupScaffold"));
        }

        public int size () { return instances.size(); }
        /**
         * Calls EntityUtils.instrument on the compound before reading its external object, which
         * is then cast to a Molecule.
         */
        public Molecule get (int index) {
            Compound c = instances.get(index);
            EntityUtils.instrument(c);
            return (Molecule)c.getExtObj();
        }
    }

    /**
     * Keyed by the SQL text itself, so callers fetch a statement with the same constant they would
     * prepare.
     */
    Map<String, java.sql.PreparedStatement> sqls =
        new HashMap<String, java.sql.PreparedStatement>();
    DataSourceLocator locator;
    RegistrationConfig config;
    CompoundRegistrationConfig cmpdConfig;
        
    /**
     * Prepares the fixed statements once and builds the registration configs used by every
     * register call that follows.
     */
    MLBDProjectFactory (DataSource ds, String dbUrl) throws Exception {
        super (dbUrl);
        locator = new DataSourceLocator (ds);
        
        // Only the queries with a fixed text are cached; SQLGetScaffoldActivities and
        // SQLGetAssayActivities get extra clauses appended at run time and are prepared per call
        // instead.
        for (String s : new String[] {
                SQLGetAssay,
                SQLGetAssaysBySummary,
                SQLGetCompound,
                SQLGetProbes,
                SQLGetScaffolds,
                SQLGetPubs,
                SQLGetTargets,
                SQLGetSynonyms,
                SQLGetAssayOutcome,
                SQLGetAssayClass,
                SQLRankAssayScaffolds,
                SQLGetAssayActiveSamples,
                SQLGetScaffoldInstances }) {
            sqls.put(s, getConnection().prepareStatement(s));
        }

        XRefRegistry xreg = getRegistry (XRefRegistry.class);
        XRef xref = xreg.createXRef("MLBD v1");
        config = new RegistrationConfig (xref);
        // Compounds are registered under the cross reference created above, and standardization,
        // fragment generation and salt stripping are all turned off, so structures are stored as
        // the molfile gives them.
        cmpdConfig = CompoundRegistrationConfig.createPubChemCID(config);
        cmpdConfig.setStandardized(false);
        cmpdConfig.setGenerateFragments(false);
        cmpdConfig.setStripSalts(false);
    }

    /**
     * Nothing is registered when the summary id has no assay row; otherwise the project is
     * registered first so that the probes, fragments, assays, targets and documents loaded after
     * it can link to its id.
     */
    void registerProject (int summary, String... scaffolds)
        throws Exception {
        Project proj = null;
        
        PreparedStatement pstm = sqls.get(SQLGetAssay);
        pstm.setInt(1, summary);
        ResultSet rset = pstm.executeQuery();
        if (rset.next()) {
            proj = new DefaultProject ();
            ((DefaultProject)proj).setExtId(String.valueOf(summary));
            proj.setName(rset.getString("name"));
            proj.set("Description", rset.getString("description"));
            proj.set("ProjectSource", rset.getString("source"));
            proj.set("ProjectGrant", rset.getString("grant_no"));
        }
        // The same statement is executed again inside registerAssay, and re-executing a JDBC
        // statement closes its open result, so this result is read and closed before those calls.
        rset.close();
            
        if (proj == null) {
            logger.log(Level.SEVERE, "No summary assay "+summary+" found!");
            return;
        }
        
        ProjectRegistry projreg = getRegistry (ProjectRegistry.class);
        proj = (Project)projreg.register(config, proj);
        logger.info("Project "+proj.getId()+" registered!");
        
        registerProbes (summary, proj);
        registerScaffolds (summary, proj, scaffolds);
        // The summary assay itself is loaded as an assay of the project before the assays listed
        // under it.
        registerAssay (summary, proj, scaffolds);
        
        // now process all assays belonging to this summary
        pstm = sqls.get(SQLGetAssaysBySummary);
        pstm.setInt(1, summary);
        rset = pstm.executeQuery();
        List<Integer> aids = new ArrayList<Integer>();
        System.err.print("Summary "+summary+":");
        // All member assay ids are gathered and the result closed before any of them is loaded.
        while (rset.next()) {
            int aid = rset.getInt("aid");
            System.err.print(" "+aid);
            aids.add(aid);
        }
        rset.close();
        System.err.println();
            
        logger.info("Summary "+summary+" has "+aids.size()+" assays!");
        for (Integer aid : aids) {
            logger.info("Loading assay "+aid+"...");
            registerAssay (aid, proj, scaffolds);
        }
    }

    /**
     * Returns an empty array when the compound has no synonyms.
     */
    String[] getSynonyms (String cid) throws SQLException {
        List<String> syns = new ArrayList<String>();
        PreparedStatement pstm = sqls.get(SQLGetSynonyms);
        pstm.setString(1, cid);
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String name = rset.getString(1);
            syns.add(name);
        }
        rset.close();
        
        return syns.toArray(new String[0]);
    }

    /**
     * The aid argument is the summary id here; each probe row is registered as a compound with its
     * name, URL and synonyms, and linked to the project.
     */
    void registerProbes (int aid, Project proj) throws Exception {
        Map<String, Compound> compounds = new HashMap<String, Compound>();
        CompoundRegistry cmpdreg =
            getRegistry(CompoundRegistry.class);
        ProjectRegistry projreg = getRegistry (ProjectRegistry.class);        
        // now get the probes for this summary
        PreparedStatement pstm = sqls.get(SQLGetProbes);
        pstm.setInt(1, aid);
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String mol = rset.getString("molfile");
            String name = rset.getString("probe_id");
            String url = rset.getString("url");
            Compound cmpd = (Compound)cmpdreg.register(cmpdConfig, mol);
            if (name != null)
                cmpd.set("Name", name);
            if (url != null)
                cmpd.set("URL", url);
            String cid = rset.getString("cid");
            cmpd.addSynonym(getSynonyms(cid));
            cmpdreg.update(cmpd);
            logger.info("Probe "+name+" url="+url);
            // The map is keyed by cid and only feeds the count in the log, so a cid seen twice
            // counts once, although each row is still registered.
            compounds.put(cid, cmpd);                
            cmpdreg.addLink(config.getXRefs(), Project.class,
                            cmpd.getId(), proj.getId());
        }

        rset.close();
        logger.info("Project "+aid+" has "+compounds.size()+" probes!");
    }

    /**
     * For each scaffold id, registers the scaffold as a fragment, registers and links its instance
     * compounds, and runs an R-group decomposition when it has enough instances.
     */
    void registerScaffolds (int aid, Project proj, String... scaffolds)
        throws Exception {
        CompoundRegistry cmpdreg =
            getRegistry (CompoundRegistry.class);
        FragmentRegistry fragreg =
            getRegistry (FragmentRegistry.class);

        Map<String, Compound> compounds = new HashMap<String, Compound>();
        
        PreparedStatement pstm = sqls.get(SQLGetScaffolds);
        for (String s : scaffolds) {
            pstm.setString(1, s);
            pstm.setInt(2, aid);
            // The same id fills both the summary and the aid test, which pulls in compounds from
            // the assay itself and from any assay summarised by it.
            pstm.setInt(3, aid); // force summary to get everything
            
            ResultSet rset = pstm.executeQuery();
            int cnt = 0;
            Fragment frag = null;
            List<Compound> instances = new ArrayList<Compound>();
            
            while (rset.next()) {
                String cid = rset.getString("cid");
                String smiles = rset.getString("smiles");
                // The fragment is registered from the first row only; later rows of the same
                // scaffold reuse it.
                if (frag == null) {
                    String scaffold = rset.getString("scaffold");
                    frag = (Fragment)fragreg.register(config, scaffold);
                    // save the comments as description for now
                    String desc = rset.getString("comments");
                    if (desc != null) {
                        frag.set("Description", desc);
                        fragreg.update(frag);
                    }
                    logger.info("Registering scaffold "+s+" as "+frag.getId());
                }

                // Compounds are cached by cid for this call only, so a cid repeated across rows or
                // scaffolds is registered once, but it is added to the fragment and to instances
                // for every row.
                Compound cmpd = compounds.get(cid);
                if (cmpd == null) {
                    String mol = rset.getString("molfile");
                    String url = rset.getString("url");
                    
                    cmpd = (Compound)cmpdreg.register(cmpdConfig, mol);
                    cmpd.addSynonym(getSynonyms(cid));
                    if (url != null) {
                        cmpd.set("URL", url);
                    }
                    cmpdreg.update(cmpd);
                    compounds.put(cid, cmpd);
                }

                if (cmpd != null) {
                    frag.add("FragmentCompound", cmpd.getId());
                    // The per-compound attribute "&" plus the compound id keeps the instance's
                    // SMILES from this row on the fragment.
                    frag.add("&"+cmpd.getId(), smiles);
                    fragreg.update(frag);
                    fragreg.addLink(config.getXRefs(),
                                    Compound.class,
                                    frag.getId(), cmpd.getId());
                    instances.add(cmpd);
                }
                ++cnt;
            }
            rset.close();

            if (frag != null) {
                logger.info("Scaffold "+frag.getId()+" has "+cnt+" instances!");
                // More than four means at least five instances; only then is the fragment linked
                // to the project and decomposed. With four or fewer it stays registered but
                // unlinked.
                if (instances.size() > 4) {
                    if (proj != null) {
                        fragreg.addLink(config.getXRefs(), Project.class,
                                        frag.getId(), proj.getId());
                    }
                    logger.info("Generating R-group...");
                    RGroup rg = new RGroup (frag, instances);
                    rg.solve();
                }
                else {
                    logger.info("Skipping scaffold "+s+"; not enough instances!");
                }
            }
            else {
                logger.warning("Scaffold "+s+" isn't found in assay "+aid+"!");
            }
        } // foreach scaffold
    }
    
    /**
     * Loads one assay: metadata and statistics, linked papers and targets, and then activities in
     * stages. Returns null when the aid has no assay row.
     */
    Assay registerAssay (int aid, Project proj, String... scaffolds)
        throws Exception {        
        PreparedStatement pstm = sqls.get(SQLGetAssay);
        pstm.setInt(1, aid);
        ResultSet rset = pstm.executeQuery();
        Assay assay = null;
        int samples = 0;

        /*
         * get the assay meta info
         */
        if (rset.next()) {
            assay = new DefaultAssay ();
            ((DefaultAssay)assay).setExtId(String.valueOf(aid));
            assay.setTitle(rset.getString("name"));
            assay.setDescription(rset.getString("description"));
            // getInt gives 0 for a null samples column, which then counts as fewer than
            // MAX_SAMPLES.
            samples = rset.getInt("samples");
            int cls = rset.getInt("classification");
            String c = null;
            // Classification 0, 1 and 2 map to Primary, Counterscreen and Confirmation, and any
            // other value to Alternate; a null column is treated as Confirmation.
            if (!rset.wasNull()) {
                switch (cls) {
                case 0: c = "Primary"; break;
                case 1: c = "Counterscreen"; break;
                case 2: c = "Confirmation"; break;
                default: c = "Alternate";
                }
            }
            else {
                c = "Confirmation";
            }
            assay.set("AssayCategory", c);
                
            // now de-serialize
            ObjectInputStream bis = new ObjectInputStream
                (rset.getBinaryStream("data"));
            gov.nih.ncgc.assay.Assay ass =
                (gov.nih.ncgc.assay.Assay)bis.readObject();
            assay.set("AssayData", ass);
            assay.set("AssayProtocol", ass.getProtocol());
                        
            getAssayStats (assay, aid);
        }
        rset.close();

        /*
         * get documents for this assay
         */
        DocumentRegistry docreg =
            getRegistry(DocumentRegistry.class);
        pstm = sqls.get(SQLGetPubs);
        pstm.setInt(1, aid);
        rset = pstm.executeQuery();
        List<Document> docs = new ArrayList<Document>();
        while (rset.next()) {
            long pmid = rset.getLong("pmid");
            Document[] d = docreg.registerPubMedDocuments(config.getXRefs(), pmid);
            // Only the first registered document per PubMed id is kept for linking.
            if (d.length > 0)
                docs.add(d[0]);
        }
        rset.close();

        /*
         * get uniprot targets for this assay
         */
        Set<String> accessions = new HashSet<String>();
        pstm = sqls.get(SQLGetTargets);
        pstm.setInt(1, aid);
        rset = pstm.executeQuery();
        while (rset.next()) {
            String acc = rset.getString("accession");
            accessions.add(acc);
        }
        rset.close();

        TargetRegistry tarreg = getRegistry (TargetRegistry.class);
        Target[] targets = tarreg.registerUniProtTargets
            (config.getXRefs(), accessions.toArray(new String[0]));

        // Papers and targets are registered and linked to the project even when there is no assay
        // row; only the assay-side links depend on the assay.
        if (assay != null) {
            AssayRegistry assreg = getRegistry (AssayRegistry.class);
            assay = (Assay)assreg.register(config, assay);
            
            logger.info("Assay "+assay.getExtId()+" registered as "
                        +assay.getId());

            // add documents
            assreg.addLink(config.getXRefs(), Document.class,
                           assay.getId(), getIds(docs.toArray(new Document[0])));
            // add targets
            assreg.addLink(config.getXRefs(), Target.class,
                           assay.getId(), getIds (targets));
            // add project
            assreg.addLink(config.getXRefs(), Project.class,
                           assay.getId(), proj.getId());
        }

        ProjectRegistry projreg =
            getRegistry (ProjectRegistry.class);
        for (Target t : targets)
            projreg.addLink(config.getXRefs(), Target.class,
                            proj.getId(), t.getId());
        for (Document d : docs)
            projreg.addLink(config.getXRefs(), Document.class,
                            proj.getId(), d.getId());
        // sids collects the sample ids registered for this assay. Each later activity query skips
        // them, so rows from the scaffold passes take precedence over the same samples found by
        // the assay-wide pass below.
        Set<String> sids = new HashSet<String>();
        registerActivities (assay, sids, scaffolds);
        
        // When the given scaffolds match no activity here, the assay's own disjoint scaffolds are
        // found, registered as fragments and used for a second scaffold pass.
        if (sids.isEmpty()) {
            logger.info("Assay "+aid+" has no activities for the "
                        +"given scaffolds; searching for active scaffolds...");
            scaffolds = getAssayScaffolds (aid);
            if (scaffolds.length > 0) {
                registerScaffolds (aid, proj, scaffolds);
                registerActivities (assay, sids, scaffolds);
            }
        }
        /*
          if the number of samples is < MAX_SAMPLES (200), then take
          all the activity in assay_data; otherwise, take only the actives
        */
        registerActivities
            (assay, samples < MAX_SAMPLES
             ? SQLGetAssayActivities
             : SQLGetAssayActivities+" and outcome = 2",
             sids);
        
        logger.info("** "+aid+": "+sids.size()+" activities registered!");
        
        return assay;
    }
    
    /**
     * Returns the ids in argument order; no entities gives an empty array.
     */
    static String[] getIds (Entity... ents) {
        String[] ids = new String[ents.length];
        for (int i = 0; i < ents.length; ++i)
            ids[i] = ents[i].getId();
        return ids;
    }

    /**
     * Stores outcome counts and sample-source counts on the assay. Rows with a null outcome are
     * left out of every count, and outcome 4 adds to the total only. For example, rows 1:100, 2:10
     * and 4:5 give AssaySize 115, AssayActives 10, AssayInactives 100 and zero for the rest.
     */
    void getAssayStats (Assay assay, int aid) throws SQLException {
        PreparedStatement pstm = sqls.get(SQLGetAssayOutcome);
        pstm.setInt(1, aid);
        ResultSet rset = pstm.executeQuery();
        int total = 0, actives = 0, inconclusives = 0;
        int probes = 0, inactives = 0;
        while (rset.next()) {
            int out = rset.getInt("outcome");
            if (!rset.wasNull()) {
                int cnt = rset.getInt("cnt");
                switch(out) {
                case 1: inactives += cnt; break;
                case 2: actives += cnt; break;
                case 3: inconclusives += cnt; break;
                case 5: probes += cnt; break;
                }
                total += cnt;
            }
        }
        rset.close();
            
        assay.set("AssaySize", total);
        assay.set("AssayActives", actives);
        assay.set("AssayInconclusives", inconclusives);
        assay.set("AssayInactives", inactives);
        assay.set("AssayProbes", probes);

        pstm = sqls.get(SQLGetAssayClass);
        pstm.setInt(1, aid);
        rset = pstm.executeQuery();
        // Only classifications 1 and 2 are counted, and each attribute is set only when its count
        // is positive, so an assay with none has no such attribute.
        int purchased = 0, synth = 0;
        while (rset.next()) {
            int cls = rset.getInt("classification");
            if (!rset.wasNull()) {
                int cnt = rset.getInt("cnt");
                switch (cls) {
                case 1:
                    purchased += cnt; break;
                case 2:
                    synth += cnt; break;
                }
            }
        }
        rset.close();

        if (purchased > 0)
            assay.set("AssayPurchased", purchased);
        if (synth > 0)
            assay.set("AssaySynthesized", synth);
    }

    /**
     * Builds an IN list from the scaffold ids, so at least one id is needed. Then it runs two
     * passes: first all active and probe rows, then inactive and inconclusive rows capped by the
     * rownum bound.
     */
    void registerActivities (Assay assay, Set<String> sids, String... scaffolds)
        throws Exception {
        StringBuilder sql = new StringBuilder
            (SQLGetScaffoldActivities+" ("+scaffolds[0]);
        for (int i = 1; i < scaffolds.length; ++i)
            sql.append(","+scaffolds[i]);
        sql.append(")");
        
        registerActivities (assay, sql.toString()
                            +" and outcome in (2,5)", sids);
        // The active and probe pass runs first, so with the shared sids set those samples are
        // never displaced by the capped pass.
        registerActivities (assay, sql.toString()
                            +" and outcome in (1,3)"
                            +" and rownum < "
                            +MAX_SAMPLES, sids);
    }

    /**
     * Picks scaffolds greedily in rank order, keeping one only if none of its compounds is already
     * covered by a kept scaffold. For example, ranked A{1,2,3}, B{3,4}, C{5} keep A, skip B
     * because of compound 3, and keep C, giving [A, C].
     */
    String[] getAssayScaffolds (int aid) throws Exception {
        Set<String> span = new HashSet<String>();
        PreparedStatement pstm = sqls.get(SQLRankAssayScaffolds);
        // A second statement is needed because the instance query runs while the ranking result is
        // still open; reusing pstm would close it.
        PreparedStatement pstm2 = sqls.get(SQLGetScaffoldInstances);
        pstm.setInt(1, aid);
        pstm2.setInt(1, aid);
        
        List<String> scaffolds = new ArrayList<String>();
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            String scaffold = rset.getString("scaffold_id");
            int cnt = rset.getInt("cnt");
            
            pstm2.setString(2, scaffold);
            // now calculate the span coverage
            ResultSet rs = pstm2.executeQuery();
            Set<String> set = new HashSet<String>();
            int contained = 0;
            while (rs.next()) {
                String cid = rs.getString("cid");
                set.add(cid);
                if (span.contains(cid)) {
                    ++contained;
                }
            }
            rs.close();
            
            if (contained == 0) {// keep only scaffolds not overlapping the span so far
                scaffolds.add(scaffold);
                span.addAll(set);
            }
        }
        rset.close();

        logger.info("Scaffolds spanning assay "+aid+":");
        for (String s : scaffolds)
            System.err.print(" "+s);
        System.err.println();
        
        return scaffolds.toArray(new String[0]);
    }

    String[] getProbeScaffolds (int summary) throws Exception {
        getAssayScaffolds (summary);
        return null;
    }
    
    /**
     * Registers one activity per row of the given query, bound to the assay's external id, which
     * registerAssay set to the aid. It adds each sample id to set and returns the same set.
     */
    Set<String> registerActivities (Assay assay, String sql, Set<String> set)
        throws Exception {
        ActivityRegistrationConfig aconf =
            new ActivityRegistrationConfig (assay);
        CompoundRegistry cmpdreg = getRegistry (CompoundRegistry.class);
        ActivityRegistry actreg = getRegistry (ActivityRegistry.class);
        // Prepared per call because the SQL text varies, and closed at the end of the method,
        // unlike the cached statements.
        PreparedStatement pstm = getConnection().prepareStatement(sql);
        pstm.setString(1, assay.getExtId());
        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            int out = rset.getInt("outcome");
            String sid = rset.getString("sid");

            // A sample already in the set was registered by an earlier query for this assay and is
            // skipped.
            if (set.contains(sid)) {
                continue;
            }
            
            DefaultActivity act = new DefaultActivity ();
            act.setExtId(sid);
            
            // Outcome values outside 1 to 5 leave the activity's outcome unset.
            switch (out) {
            case 1: act.setOutcome(Activity.Outcome.Inactive); break;
            case 2: act.setOutcome(Activity.Outcome.Active); break;
            case 3: act.setOutcome(Activity.Outcome.Inconclusive); break;                
            case 4: act.setOutcome(Activity.Outcome.Unspecified); break;
            case 5: act.setOutcome(Activity.Outcome.Probe); break;
            }
                
            double potency = rset.getDouble("potency");
            // Value, type and unit are set together and only when potency is present, so an
            // activity without potency carries none of them.
            if (!rset.wasNull()) {
                act.setValue(potency);
                act.setType("AC50");
                act.setUnit("uM");
            }
                
            int score = rset.getInt("score");
            if (!rset.wasNull()) {
                act.setScore(score);
            }

            int cls = rset.getInt("classification");
            if (!rset.wasNull()) {
                String c = null;
                // Classifications other than 0, 1 or 2 set no sample category.
                switch (cls) {
                case 0: c = "MLSMR"; break;
                case 1: c = "Purchased"; break;
                case 2: c = "Synthesized"; break;
                }
                if (c != null)
                    act.set("ActivitySampleCategory", c);
            }
                
            String cid = rset.getString("cid");
            // Looks for an already registered compound by its cid; on a miss it registers one from
            // the compound table, and only the first match is used.
            Compound[] cmpds = cmpdreg.search(new EntityQuery ("cid:"+cid),
                                              new Compound[0]);
            if (cmpds.length == 0) {
                cmpds = new Compound[1];
                cmpds[0] = registerCompound (cmpdreg, cid);
            }
                
            InputStream is = rset.getBinaryStream("data");
            // A null data column leaves the activity without an ActivityData attribute.
            if (is != null) {
                ObjectInputStream ois = new ObjectInputStream (is);
                AssayResults ar = (AssayResults)ois.readObject();
                act.set("ActivityData", ar);
                ois.close();
            }
                
            // registerCompound returns null when the cid has no compound row; the activity is then
            // registered without a compound cross reference.
            if (cmpds[0] != null) {
                act.addXRef(cmpds[0].getId());
            }
            else {
                logger.log(Level.SEVERE, assay.getExtId()+": "
                           +"sid="+sid+" cid="+cid+": activity data doesn't "
                           +"map to a Compound instance!");
            }
            actreg.register(aconf, act);
            set.add(sid);
        }
        rset.close();
        pstm.close();

        return set;
    }

    /**
     * Registers the compound row for cid with its synonyms and URL; returns null if the table has
     * no such row.
     */
    Compound registerCompound (CompoundRegistry cmpdreg, String cid)
        throws Exception {
        PreparedStatement pstm = sqls.get(SQLGetCompound);
        pstm.setString(1, cid);
        ResultSet rset = pstm.executeQuery();
        Compound cmpd = null;
        if (rset.next()) {
            String mol = rset.getString("molfile");
            String url = rset.getString("url");
            
            cmpd = (Compound)cmpdreg.register(cmpdConfig, mol);
            cmpd.addSynonym(getSynonyms(cid));
            if (url != null) {
                cmpd.set("URL", url);
            }
            cmpdreg.update(cmpd);
        }
        rset.close();

        return cmpd;
    }
    
    <T extends EntityRegistry> T getRegistry (Class<T> clazz)
        throws RegistryException {
        // Each call asks the locator, so the registries used here depend only on the data source
        // given to the constructor.
        return locator.getRegistry(clazz);
    }

    /**
     * Closes every cached statement before the base class shuts down; statements prepared per call
     * are already closed by registerActivities.
     */
    @Override
    public void shutdown () throws SQLException {
        for (Map.Entry<String, PreparedStatement> me : sqls.entrySet())
            me.getValue().close();
        super.shutdown();
    }
    
    /**
     * Reads options, connects to the data source and the database, loads a fixed list of projects
     * and shuts down.
     */
    public static void main (String[] argv) throws Exception {
        String url = "http://localhost:8207/tripod";
        String user = "guest", pass = "guest";
        String db = null;
        
        // With no arguments the usage is printed and the process exits with status 1.
        if (argv.length == 0) {
            System.err.println("Usage: MLBDProjectFactory FILES... [OPTION]");
            System.err.println("where [OPTION] can be one or more of the following:");
            System.err.println(" url="+url);
            System.err.println("  db=DRIVER [required]");
            System.err.println(" user="+user);
            System.err.println(" pass=****");
            System.exit(1);
        }
        
        List<String> files = new ArrayList<String>();
        // Arguments are scanned from last to first, so when an option repeats, the first
        // occurrence wins. For example, "user=a user=b" leaves user as "a". Anything without
        // '=' counts as a file; a value may itself contain '='.
        for (int i = argv.length; --i >= 0;) {
            String[] toks = argv[i].split("=", 2);
            if (toks.length != 2) 
                files.add(argv[i]);
            else {
                if (toks[0].equalsIgnoreCase("url"))
                    url = toks[1];
                else if (toks[0].equalsIgnoreCase("db"))
                    db = toks[1];
                else if (toks[0].equalsIgnoreCase("user"))
                    user = toks[1];
                else if (toks[0].equalsIgnoreCase("pass"))
                    pass = toks[1];
                else
                    logger.warning("Unknown option: "+argv[i]);
            }
        }

        // The database argument is required because the constructor opens the connection with it.
        if (db == null) {
            logger.log(Level.SEVERE, "No db driver specified!");
            System.exit(1);
        }
        
        logger.info(" URL: "+url+" USER: "+user);
        // Logs one asterisk per password character, so only the length is shown.
        StringBuilder mask = new StringBuilder ();
        for (int i = 0; i < pass.length(); ++i)
            mask.append("*");
        logger.info("PASS: "+mask);
        
        DataSource ds = new DefaultDataSource (url);
        if (user != null)
            ds.setCredential(new Credential (user, pass));
        // Set up before the factory is built, because the constructor already calls the locator to
        // create the cross reference.
        DataSourceAuthenticator.setSwingAuthenticator(ds);

        MLBDProjectFactory mpf = new MLBDProjectFactory (ds, db);
        
        // Each call passes a summary assay id followed by the scaffold ids to register for that
        // project; projects load in this order.
        mpf.registerProject(1772, "71040", "6652", "1750", "48250");
        mpf.registerProject(1786, "31932", "16834", "51238", "27153");
        mpf.registerProject(2437, "1048");
        mpf.registerProject(1791, "11146", "48755", "7087", "186");
        mpf.registerProject(1853, "1050");
        mpf.registerProject(1678,
                            "209107", "104337", "903", "8831",
                            "6136", "14037", "2407", "10562");
        mpf.registerProject(2095, "1282", "75188", "96807");
        
        logger.info("Shutting down...");
        // Closes the cached statements and the base connection after all projects are loaded.
        mpf.shutdown();
    }
}
