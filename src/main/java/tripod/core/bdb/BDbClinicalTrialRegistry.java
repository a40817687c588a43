/*
 * Registers clinical trials in the Berkeley DB entity registry and links each new trial to
 * compounds and literature. Trials arrive as objects, as CT.gov study streams, or by NCT id; an
 * NCT id is fetched as a zipped ClinicalTrials.gov download and parsed. All three routes go
 * through registerClinicalTrial. That method returns the stored trial when its primary id is
 * already in the CtPrimaryId secondary index. Otherwise it assigns an id, stores the trial, queues
 * indexing and calls addLinks. addLinks registers intervention structures in the compound registry
 * and PubMed ids in the document registry, writing links in both directions.
 */
package tripod.core.bdb;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistrationConfig;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultClinicalTrial;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

public class BDbClinicalTrialRegistry extends BDbEntityRegistry
        implements ClinicalTrialRegistry {
    static private final Logger logger = Logger.getLogger
        (BDbClinicalTrialRegistry.class.getName());
                                             
    private static final int VERSION = 1;
    private static final String RegistryName = "ClinicalTrialRegistry";
    /**
     * The NCT id is appended at the end. The response is read as a zip archive whose first entry
     * is a plain-text study record.
     */
    private static final String CTGOV_URL = 
        "http://clinicaltrials.gov/ct2/results/download?"+
        "down_stds=all&down_typ=study&down_flds=shown&down_fmt=plain"+
        "&spons_ex=Y&&show_down=Y&id=";
    /**
     * XXX is replaced with the URL-encoded compound name, its whitespace escaped as %20.
     */
    private static final String CSLS_URL = 
        "http://cactus.nci.nih.gov/chemical/structure/XXX/smiles?mode=exhaustive&resolver=name";

    /**
     * Used three ways: as secondary database indexes in initCustomIndexes, as keyword-analyzed
     * fields in getSearchIndexAnalyzer, and as sources of indexing text.
     */
    static final String[] INDEX_FIELDS = {
        "CtFunder",
        "CtSponsors",
        "CtStudyTitle",
        "CtPrimaryId"
    };
    /**
     * These three registries stay null until the first addLinks call fetches them.
     */
    CompoundRegistry compoundRegistry = null;
    XRefRegistry xrefRegistry = null;
    DocumentRegistry documentRegistry = null;
    /**
     * Maps an intervention name to SMILES strings. When set, it replaces the web resolver
     * entirely, so a name missing from the map resolves to nothing.
     */
    Map<String, String[]> compoundMap = null;

    protected BDbClinicalTrialRegistry () {
    }

    @Override
    public void setCompoundMap(Map<String, String[]> map){
        this.compoundMap = map;
    }

    @Override
    public int getVersion () { return VERSION; }
  
    @Override
    public String getName () { return RegistryName; }

    @Override
    public Class<? extends Entity> getEntityClass () {
        return DefaultClinicalTrial.class;
    }

    @Override
    protected void initCustomIndexes () throws Exception {
        for (int i = 0; i < INDEX_FIELDS.length; ++i) {
            // Each field gets a secondary index keyed by its string value. registerClinicalTrial
            // relies on the CtPrimaryId index to detect trials already loaded.
            initIndex (INDEX_FIELDS[i], EntityStringKeyCreator.class);
        }
    }

    @Override
    protected void indexEntityFields(Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        
        if(!(e instanceof ClinicalTrial)) {
            return;
        }

        ClinicalTrial d = (ClinicalTrial) e;

        String field = d.getCtStudyTitle();
        if (field != null) {
            doc.add(new Field ("CtStudyTitle", field, 
                               Field.Store.NO, Field.Index.ANALYZED));
        }

        // Each sponsor becomes a separate value of the same "CtSponsors" field.
        String[] fields = d.getCtSponsors();
        if (fields != null) {
            for (String s : fields)
                doc.add(new Field ("CtSponsors", s, 
                    Field.Store.NO, Field.Index.ANALYZED));
        }

        field = d.getCtFunder();
        if (field != null) {
            doc.add(new Field ("CtFunder", field, 
                               Field.Store.NO, Field.Index.ANALYZED));
        } 
        field = d.getCtDescription();
        if (field != null) {
            doc.add(new Field ("CtDescription", field, 
                               Field.Store.NO, Field.Index.ANALYZED));
        }
        field = d.getCtSummary();
        if (field != null) {
            doc.add(new Field ("CtSummary", field, 
                               Field.Store.NO, Field.Index.ANALYZED));
        }    
        field = d.getCtPrimaryId();
        if (field != null) {
            doc.add(new Field ("CtPrimaryId", field, 
                               Field.Store.NO, Field.Index.ANALYZED));
        }
    }
    
    /** 
     * Create an analyzer for indexing
     * Add ctPrimaryId to indexing
     */
    @Override
    protected Analyzer getSearchIndexAnalyzer() {
         // The four INDEX_FIELDS are added as ANALYZED fields, but the keyword analyzer registered
         // here keeps each whole value as one token, so a primary id matches only in full.
         // CtDescription and CtSummary keep the base analyzer.
         PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper) super.getSearchIndexAnalyzer();
         for (String fieldName : INDEX_FIELDS) {
             anal.addAnalyzer(fieldName, new KeywordAnalyzer());
         }
         return anal;
    }

    @Override
    protected Collection<String> getIndexingText(Entity clinicalTrial) {
        Set<String> terms = new HashSet<String>(); 
        terms.addAll(super.getIndexingText(clinicalTrial));
        // Entities that are not trials get only the base terms.
        if (!(clinicalTrial instanceof ClinicalTrial)) {
            return terms;
        }
        
        for (String field : INDEX_FIELDS) {
            terms.addAll(Arrays.asList(clinicalTrial.get(field, new String[0])));
        }
        // Description and summary are single strings. The MeSH terms, keywords, intervention names
        // and conditions below are added term by term.
        terms.add(((ClinicalTrial)clinicalTrial).getCtDescription());
        terms.add(((ClinicalTrial)clinicalTrial).getCtSummary());
        for (String t : ((ClinicalTrial)clinicalTrial).getCtConditionMeSH()) {
            terms.add(t);
        }
        for (String t : ((ClinicalTrial)clinicalTrial).getCtInterventionMeSH()) {
            terms.add(t);
        }
        for (String w : ((ClinicalTrial)clinicalTrial).getCtKeywords()) {
            terms.add(w);
        }
        for (String n : ((ClinicalTrial)clinicalTrial).getCtInterventionNames()) {
            terms.add(n);
        }
        for (String c : ((ClinicalTrial)clinicalTrial).getCtConditions()) {
            terms.add(c);
        }
        return terms;
    }

    /**
     * Expects a trial that already has an id, since each link is keyed by it;
     * registerClinicalTrial calls this only after xput.
     */
    public void addLinks(RegistrationConfig config, ClinicalTrial clinicaTrial)
            throws RegistryException{
        if (compoundRegistry == null) {
            compoundRegistry = getRegistry(BDbCompoundRegistry.class);
        }

        if (xrefRegistry == null) {
            xrefRegistry = getRegistry(BDbXRefRegistry.class);
        }

        if (documentRegistry == null) {
            documentRegistry = getRegistry(BDbDocumentRegistry.class);
        }

        
        String[] xrefs = config.getXRefs();
        // compounds
        CompoundRegistrationConfig compoundConfig = 
            new CompoundRegistrationConfig (config);
        // CTName is the molecule property that carries the intervention name; this config pairs it
        // with Synonyms.
        compoundConfig.addProperty("CTName", "Synonyms");
        // The structures are copied into a mutable list because the resolved names are appended
        // below.
        List<Molecule> mols = new ArrayList<Molecule>
            (Arrays.asList(clinicaTrial.getCtInterventions()));
        // the intervention names are resolved to structures (compound map or name service)
        for (String name : clinicaTrial.getCtInterventionNames()) {
            try {
                Molecule[] named = resolveCompoundName (name);
                // A null result, meaning the name was not found, is skipped by the loop condition.
                for (int i = 0; named != null && i < named.length; ++i) {
                    named[i].setProperty("CTName", name);
                    mols.add(named[i]);
                }
            }
            catch (Exception ex) {
                // A failure on one name is logged and the remaining names are still tried.
                logger.log(Level.WARNING, "Can't resolve intervention "+name, ex);
            }
        }
        for (Molecule mol : mols) {
            // Each molecule is registered, tagged with the CT.gov database cross-reference and
            // updated so the tag is persisted.
            Entity cmpd = compoundRegistry.register(compoundConfig, mol);
            
            cmpd.addXRef(
                xrefRegistry.getXRefIds("CT.gov", XRef.Type.Database));
            compoundRegistry.update(cmpd);

            // The link is written from both sides: trial to compound here, and compound to trial
            // in the compound registry.
            addLink(xrefs, Compound.class, clinicaTrial.getId(), cmpd.getId());
            compoundRegistry.addLink
                (xrefs, ClinicalTrial.class, cmpd.getId(), clinicaTrial.getId());
        }
        
        // papers
        Long[] ids = clinicaTrial.getCtPubmedIds();
        // Each PubMed id is registered on its own as a one-element array, and every returned
        // document is linked both ways.
        if (ids != null && ids.length > 0) {
            for (Long id : ids) {
                tripod.core.Document[] docs = documentRegistry.registerPubMedDocuments(config.getXRefs(), new long[]{id.longValue()});
                for (tripod.core.Document doc : docs) {
                    addLink(config.getXRefs(), tripod.core.Document.class, clinicaTrial.getId(), doc.getId());
                    documentRegistry.addLink(config.getXRefs(), ClinicalTrial.class, doc.getId(), clinicaTrial.getId());
                }
            }
        }
    }

    @Override
    public ClinicalTrial[] registerClinicalTrialGov(String[] xrefs, String... nctids) 
    throws Exception {
        Vector<ClinicalTrial> clinicalTrials = new Vector<ClinicalTrial>();
        ClinicalTrialRegistrationConfig config = new ClinicalTrialRegistrationConfig(xrefs);

        for (String nctid : nctids) {
            // A trial that can't be retrieved comes back null. registerClinicalTrial rejects null
            // with IllegalArgumentException, so the loop stops there and no array is returned.
            ClinicalTrial ct = retrieveClinicalTrialGovById(nctid);
            ClinicalTrial registeredCt =  registerClinicalTrial(config, ct);

            if (registeredCt != null) {
                clinicalTrials.add(registeredCt);
            }
        }
            
        return clinicalTrials.toArray(new ClinicalTrial[0]);
    }

    /**
     * Register a stream containing a study record in CT.gov format.
     */
    @Override
    public ClinicalTrial registerClinicalTrialGov(String[] xrefs, InputStream is)
    throws Exception{ 
        ClinicalTrialRegistrationConfig config = new ClinicalTrialRegistrationConfig(xrefs);
        ClinicalTrial ct = DefaultClinicalTrial.parseCTGovStudy(is);
        return registerClinicalTrial(config, ct);
    }

    /**
     * Register a clinical Trial
     * input: must be a ClinicalTrial object.
     */
    @Override
    public Entity register(RegistrationConfig config, Object input)
    throws RegistryException{
        // This check runs before the try, so a wrong input type surfaces as
        // IllegalArgumentException rather than RegistryException.
        if (!(input instanceof ClinicalTrial)) {
            throw new IllegalArgumentException("Not an instance of ClinicalTrial");
        }

        try {
            return registerClinicalTrial(config, (ClinicalTrial)input);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "ClinicalTrial registration", ex);
            throw new RegistryException("ClinicalTrial registration", ex);
        }
    }

    /**
     * Register a clinicalTrial
     * @param conf the registration configuration
     * @param clinicalTrial the Clinicaltrial to be registered
     */
    protected ClinicalTrial registerClinicalTrial(RegistrationConfig conf, ClinicalTrial clinicalTrial) 
    throws Exception{
        if (conf == null) {
            throw new IllegalArgumentException("Invalid Document configuration");
        }

        if (clinicalTrial == null) {
            throw new IllegalArgumentException("Invalid clinical trial object");
        }

        DatabaseEntry key = new DatabaseEntry();
        DatabaseEntry data = new DatabaseEntry();
        // Keeps the caller's object so the later identity test can tell whether a stored copy
        // replaced it.
        ClinicalTrial old = clinicalTrial;
        
        // check if clinical trial is already loaded
        if (clinicalTrial.getCtPrimaryId() != null) {
            // The primary id is encoded as a string key and looked up in the CtPrimaryId index. On
            // a hit, only the cross-references are added and saved; addLinks is not run again, so
            // a trial registered a second time gains no new compound or paper links.
            StringBinding.stringToEntry(clinicalTrial.getCtPrimaryId(), key);
            if (OperationStatus.SUCCESS == 
                xget(getIndex("CtPrimaryId"), key, data)) {
                clinicalTrial = entryToEntity(data, ClinicalTrial.class);
                clinicalTrial.addXRef(conf.getXRefs());
                update(clinicalTrial); 
                logger.warning("Got ClinicalTrial from DB");
                return clinicalTrial;
            }
        }

        if(old == clinicalTrial){
            // The caller's trial is wrapped in a new DefaultClinicalTrial that receives the next
            // id, and that new object is the one stored and returned.
            DefaultClinicalTrial defaultClinicalTrial = new DefaultClinicalTrial(clinicalTrial);
            defaultClinicalTrial.setId(getNextId(key));
            clinicalTrial = defaultClinicalTrial;
        }
        
        clinicalTrial.addXRef(conf.getXRefs());
        xput(clinicalTrial, key, data);
        enqueueIndexing(clinicalTrial);
        // Linking comes after xput because the links refer to the trial's stored id.
        addLinks(conf, clinicalTrial);

        logger.info("Registered clinicalTrial pid="+ clinicalTrial.getCtPrimaryId() +
                    " title="+clinicalTrial.getCtStudyTitle());
        return clinicalTrial;
    }
    
    /**
     * Resolve molecule objects associated with trial. Make a request
     * to cactuscslis to resolve compound names into structures. 
     */
    private Molecule[] resolveCompoundName (String name)
        throws MalformedURLException, MolFormatException{
        // Map lookup path. Entries that fail to parse are skipped, so a mapped name can yield an
        // empty array, while an unmapped name yields null.
        if(compoundMap != null){
            String[] smis = compoundMap.get(name);
            if(smis != null){
                List<Molecule> mols = new ArrayList<Molecule>();
                for(int i=0; i<smis.length; i++){
                    logger.info("smis[i] = "+smis[i]);
                    try{
                        mols.add(MolImporter.importMol(smis[i]));
                    }
                    catch (Exception ex) {
                    }
                   
                }
                return mols.toArray(new Molecule[0]);
            }
            else{
                return null;
            }
        }
        else{

            String cslsurl;
            try {
                // URLEncoder turns spaces into '+', which is then rewritten to %20 for the path
                // segment. For example, "folic acid" becomes "folic%20acid".
                cslsurl = CSLS_URL.replace("XXX", URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            }
            catch (UnsupportedEncodingException e) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            HttpURLConnection url = null;
            int response = 0;
            try{
                url = (HttpURLConnection)new URL(cslsurl).openConnection();
                response = url.getResponseCode();
                reader = new BufferedReader(new InputStreamReader(url.getInputStream()));

                String line = null;
               
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            catch(IOException e){
                // A connection or read error gives null, which addLinks treats as an unresolved
                // name.
                return null;
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                    }
                }
                if (url != null) {
                    url.disconnect();
                }
            }

            // Status 400 or 404 means the resolver does not know the name.
            if (response == 404 || response == 400) { // not found
                return null;
            }

            // Lines are joined without separators, and the whole body is parsed as a single
            // molecule.
            return new Molecule[]{MolImporter.importMol(sb.toString())};
        }
    }


    private ClinicalTrial retrieveClinicalTrialGovById(String nctid)
    throws Exception{
        final int BUFFER_SIZE = 1024*16;
        String baseUrl = CTGOV_URL + nctid;
        ClinicalTrial ret = null;
        ZipInputStream zstream = null;
        try{
            URLConnection conn = new URL(baseUrl).openConnection();

            zstream = new ZipInputStream(conn.getInputStream());
            // When no bytes are available yet, the method returns null before reading any zip
            // entry.
            if (zstream.available() == 0) 
                return ret;
            // Only the first entry of the archive is read.
            zstream.getNextEntry();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte []data = new byte[BUFFER_SIZE];
            int count;
            while((count = zstream.read(data, 0, BUFFER_SIZE))!= -1){
                baos.write(data, 0, count);
            }
            zstream.closeEntry();
            
            // An empty entry leaves the result null.
            if(baos.size()!= 0){
                ret = DefaultClinicalTrial.parseCTGovStudy(new ByteArrayInputStream(baos.toByteArray()));
            }
        }
        catch(IOException e){
            logger.warning("Error reading from URL: "+e.getMessage());
            // The IOException's message is logged, then replaced by a generic Exception that does
            // not keep the cause.
            throw new Exception("Error reading from URL");
        }
        finally { 
            if(zstream != null){
                zstream.close();
            }
        }
        
        return ret;
    }
    
    /**
     * Fetches and parses one sample trial by NCT id; the result is discarded.
     */
    public static void main (String[] argv) 
        throws Exception, RegistryException {
        BDbClinicalTrialRegistry reg = new BDbClinicalTrialRegistry();
        reg.retrieveClinicalTrialGovById("NCT00000500");
        
    }
    
}
