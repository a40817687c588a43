/*
 * Stores PubChem bioassays in the Berkeley DB entity registry. An assay whose external id is
 * already stored under one of the caller's cross-references is reused; otherwise a new assay is
 * created with the next id. Every path parses or downloads the assay, calls findAnyAssay, adds the
 * config's cross-references, writes the assay with xput and queues it for search indexing. The
 * lookup depends on the search index: indexEntityFields writes the external id into an unanalyzed
 * "xid" field, and getSearchIndexAnalyzer gives that field a keyword analyzer, so the xref/xid
 * query matches whole ids. The bulk PubChem methods chain from all sources, to each source's AID
 * list, to each AID.
 */
package tripod.core.bdb;

import com.sleepycat.je.DatabaseEntry;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.util.PubChemUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import tripod.core.AssayRegistrationConfig;
import tripod.core.AssayRegistry;
import tripod.core.DefaultAssay;
import tripod.core.DefaultAssayPubChem;
import tripod.core.Entity;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;

/** assay registry **/
public class BDbAssayRegistry extends BDbEntityRegistry 
        implements AssayRegistry {
    static private final Logger logger = Logger.getLogger
        (BDbAssayRegistry.class.getName());
                                             
    private static final int VERSION = 1;
    private static final String RegistryName = "AssayRegistry";
    
    protected BDbAssayRegistry () {
    }

    @Override
    public int getVersion () { return VERSION; }
    @Override
    public String getName () { return RegistryName; }
    @Override
    public Class<? extends Entity> getEntityClass () {
        return DefaultAssay.class;
    }
    @Override
    protected void initCustomIndexes () throws Exception {
    }
    /**
     * Narrows a generic config to AssayRegistrationConfig. It throws RegistryException for a null
     * config or any other config type rather than returning null.
     */
    protected AssayRegistrationConfig checkConfig (RegistrationConfig _config)
        throws RegistryException {
        if (_config == null)
            throw new RegistryException ("Null assay configuration!");
        
        if (!(_config instanceof AssayRegistrationConfig))
            throw new RegistryException
            ("Not an assay registration configuration specified!");
        
        return (AssayRegistrationConfig)_config;
    }

    /**
     * parse the assay and register
     */
    @Override
    public void register (RegistrationConfig config, InputStream is)
        throws RegistryException {
        // This check runs outside the try, so a missing config surfaces as
        // IllegalArgumentException rather than being wrapped in RegistryException.
        if (config == null)
            throw new IllegalArgumentException
                ("No registration config specified!");
        
        try {
            // Scratch entries handed to getNextId and xput; they are created once per call.
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            Assay ass = PubChemUtil.parseBioassayXML(is);
            // The AID, as a string, is the external id searched for under the config's
            // cross-references. On a match, the stored assay is kept and the freshly parsed
            // content is not written.
            tripod.core.Assay assay = findAnyAssay
                (config.getXRefs(), String.valueOf(ass.getAID()));
            
            if (assay == null) {
                assay = new DefaultAssayPubChem (ass);
                ((DefaultAssay)assay).setId(getNextId (key));
            }
            
            // Cross-references are added to a reused assay as well, so registering it again under
            // a new reference extends its list.
            assay.addXRef(config.getXRefs());
            xput(assay, key, data);
            enqueueIndexing (assay);      
        } 
        catch (Exception ex) {
            // Any failure, including XML parse errors, reaches the caller as RegistryException.
            throw new RegistryException ("Assay registration", ex);
        }
    }

    /**
     * we always overwrite the stored assay
     *
     * input - either an xml string or a tripod.core.Assay instance
     */
    @Override
    public Entity register (RegistrationConfig config, Object input) 
        throws RegistryException {
        // The input is either a tripod.core.Assay or any object whose toString() yields PubChem
        // bioassay XML.
        tripod.core.Assay assay = null;
        
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            if (input instanceof tripod.core.Assay) {
                assay = (tripod.core.Assay)input;
                String entId = assay.getId();
                // An assay that already carries an id is stored as is. Only id-less assays are
                // matched against stored ones by external id.
                if (entId == null) {
                    tripod.core.Assay ass = findAnyAssay
                        (config.getXRefs(), assay.getExtId());
                    if (ass != null) {
                        entId = ass.getId();
                        // merge folds the incoming assay into the stored one. The stored object,
                        // with its existing id, is then the one written back and returned.
                        ass.merge(assay);
                        assay = ass;
                    }
                    else {
                        // A DefaultAssay gets its id in place. Any other implementation is copied
                        // into a DefaultAssay so that setId is available.
                        if (assay instanceof DefaultAssay) {
                            ((DefaultAssay)assay).setId(getNextId ());
                        }
                        else {
                            DefaultAssay da = new DefaultAssay (assay);
                            da.setId(getNextId ());
                            assay = da;
                        }
                    }
                }
            }
            else {
                // Same flow as the stream overload, but parsing from the string form of the input.
                Assay ass = PubChemUtil.parseBioassayXML
                    (new StringReader (input.toString()));
                assay = findAnyAssay
                    (config.getXRefs(), String.valueOf(ass.getAID()));  
                if (assay == null) {
                    assay = new DefaultAssayPubChem (ass);
                    ((DefaultAssay)assay).setId(getNextId());
                }
            }
            
            if (config != null)
                assay.addXRef(config.getXRefs());
            xput(assay, key, data);
            enqueueIndexing (assay);
        } 
        catch (Exception ex) {
            // Errors are logged at SEVERE here before rethrowing, unlike the stream overload.
            logger.log(Level.SEVERE, "Assay registration", ex);
            throw new RegistryException ("Assay registration", ex);
        }
        
        return assay;
    }

    /**
     * Tries the cross-references in order and returns the first hit. For example, xrefs {"A","B"}
     * with extId "1234" first searches "xref:A && xid:1234", and only on no hit searches "xref:B
     * && xid:1234". Null or empty xrefs return null at once, so callers then create a new assay.
     */
    protected tripod.core.Assay findAnyAssay (String[] xrefs, String extId)
        throws RegistryException {

        if (xrefs == null || xrefs.length == 0) {
            return null;
        }

        tripod.core.Assay ass = null;
        for (String x : xrefs) {
            tripod.core.Assay[] asses = search
                ("xref:"+x + " && "
                 +"xid"+":"+extId, new tripod.core.Assay[0]);
            
            if (asses.length > 0) {
                // Several matches are only logged as a warning; the first result is used.
                if (asses.length > 1) {
                    logger.log(Level.WARNING, 
                               asses.length+" assays found for "
                               +"xref="+x+" and extId="+extId);
                }
                ass = asses[0];
                break;
            }
        }

        return ass;  
    }

    @Override
    protected Collection<String> getIndexingText (Entity assay) {
        // Starts from the base class terms; the HashSet drops duplicate terms.
        Set<String> terms = new HashSet<String>();
        terms.addAll(super.getIndexingText(assay));
        
        String[] fields = {
            "AssayTitle",
            "Description",
            "AssayProtocol",
            "AssayType",
            "AssayFormat"
        };
        for (String field : fields) {
            // A field the assay lacks yields the empty default array and contributes nothing.
            for (String t : assay.get(field, new String[0]))
                terms.add(t);
        }
        
        return terms;
    }
    
    @Override
    public tripod.core.Assay[] registerPubChemAssays
        (String[] xrefs, int... aids) throws RegistryException {
        Vector<tripod.core.Assay> assays = new Vector<tripod.core.Assay>();
        
        try {
            DatabaseEntry key = new DatabaseEntry ();
            DatabaseEntry data = new DatabaseEntry ();
            
            // Each AID is either refreshed from the database or downloaded. The result holds only
            // the assays that ended up stored, so it can be shorter than aids.
            for (int aid : aids) {
                tripod.core.Assay assay = findAnyAssay
                    (xrefs, String.valueOf(aid));
                if (assay != null) {
                    if (xrefs != null && xrefs.length > 0) {
                        assay.addXRef(xrefs);
                        xput(assay, key, data);
                        enqueueIndexing(assay);
                    }
                    assays.add(assay);
                }
                else {
                    // No stored match, so the description is fetched from PubChem and registered
                    // as a new assay.
                    logger.info ("PubChem assay "+aid+" not in db; "
                                 +"attempting to download from pubchem...");
                    try {
                        Assay ass = PubChemUtil.getBioassayDescription(aid);
                        if (ass != null) {
                            assay = new DefaultAssayPubChem (ass);
                            ((DefaultAssay)assay).setId(getNextId(key));
                            assay.addXRef(xrefs);
                            xput(assay, key, data);
                            enqueueIndexing (assay);
                            
                            assays.add(assay);
                            logger.info("Registered assay "+assay);
                        }
                    }
                    catch (Exception ex) {
                        // A download or storage failure for one AID is logged and skipped, so the
                        // rest of the batch continues. A null description is dropped silently.
                        logger.info("Failed to retrieve assay description "
                                    +"for AID "+aid+": "+ex.getMessage());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Failures outside the per-download block, such as the lookup or rewriting a found
            // assay, abort the whole batch.
            logger.log(Level.SEVERE, "Processing PubChem assay", ex);
            throw new RegistryException (ex);
        }
        
        return assays.toArray(new tripod.core.Assay[0]);
    }
    
    @Override
    public tripod.core.Assay[] registerPubChemAssays
        (String[] xrefs, String... sources) throws RegistryException {
        Vector<tripod.core.Assay> assays = new Vector<tripod.core.Assay>();
        
        try {
            for (String src : sources) {
                // Each source name is turned into its list of AIDs; null means the source lists
                // none.
                int[] aids = PubChemUtil.getBioassays(src);
                if (aids != null) {
                    // now register the assays
                    tripod.core.Assay[] ass = registerPubChemAssays
                        (xrefs, aids);
                    if (ass != null) {
                        for (tripod.core.Assay a : ass)
                            assays.add(a);
                    }
                    // The logged count is the number of AIDs listed for the source, not the number
                    // registered.
                    logger.info(src+": "+aids.length+" assay(s)");
                }
                else {
                    logger.info(src+": no assays found!");
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't get pubchem assays", ex);
            throw new RegistryException (ex);
        }
        
        return assays.toArray(new tripod.core.Assay[0]);
    }
    
    @Override
    public tripod.core.Assay[] registerPubChemAssays (String[] xrefs) 
        throws RegistryException {
        
        try {
            // Registers the assays of every PubChem source, reusing the per-source overload.
            Collection<String> sources = PubChemUtil.getBioassaySources();
            return registerPubChemAssays
                (xrefs, sources.toArray(new String[0]));
        }
        catch (Exception ex) {
            throw new RegistryException ("Get all PubChem assays", ex);
        }
    }

    /*
     * Add assay ext id to the indexing
     */
    @Override
    protected Analyzer getSearchIndexAnalyzer(){
        // The cast requires the base analyzer to be a PerFieldAnalyzerWrapper. The keyword
        // analyzer keeps query ids for "xid" as single tokens, matching the unanalyzed field
        // written in indexEntityFields.
        PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper) 
            super.getSearchIndexAnalyzer();
        anal.addAnalyzer("xid", new KeywordAnalyzer());
        return anal;
    }
    
    @Override
        protected void indexEntityFields(Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        
        if(!(e instanceof tripod.core.Assay)) {
            return;
        }

        tripod.core.Assay ass = (tripod.core.Assay) e;
        String aid = ass.getExtId();
        // An assay without an external id gets no "xid" field and therefore can never be found by
        // findAnyAssay.
        if (aid != null) {
            doc.add(new Field ("xid", aid, 
                               Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        
    }
}
