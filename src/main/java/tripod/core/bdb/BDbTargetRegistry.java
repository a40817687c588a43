/*
 * Stores protein targets in a Berkeley DB entity registry and fills it from UniProt. A bulk
 * UniProt XML stream is cut into one-entry chunks by a SAX handler. Each chunk is parsed into a
 * UniprotTarget, and registerUniprotTarget saves the target, its PDB ligands as compounds and its
 * PubMed references as documents, linking each pair both ways. Single-object register merges the
 * input with a stored target found by id or by the accession, name, synonym or gene index, then
 * writes it and queues it for text indexing. The lookups by accession, PDB id or query fields
 * check local indexes first and fetch only what is missing from the UniProt web service. postInit
 * must run first so the compound, document, cross-reference and gene registries are set.
 */
package tripod.core.bdb;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import gov.nih.ncgc.util.XmlTwig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Field;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultTarget;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.GeneRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRefRegistry;

/**
 * BDB implementation of a TargetRegistry.
 */
public class BDbTargetRegistry extends BDbEntityRegistry implements TargetRegistry {
    private static final Logger logger =
	Logger.getLogger(BDbTargetRegistry.class.getName());
    
    /**
     * Lucene field names used by indexEntityFields and getSearchIndexAnalyzer; gene, accession and
     * PDB values are indexed as whole tokens, while organism and keyword values are analyzed.
     */
    public static final String FieldIndexGene = "gene";
    public static final String FieldIndexAccession = "acc";
    public static final String FieldIndexPDB = "pdb";
    public static final String FieldIndexOrganism = "org";
    public static final String FieldIndexKeyword = "key";

    /**
     * Lists "name" plus four of the Lucene field constants; the keyword field is not among them.
     */
    private static final String[] IndexFields = {
	"name",
	FieldIndexGene,
	FieldIndexAccession,
	FieldIndexPDB,
	FieldIndexOrganism
    };

    //
    // http://www.rcsb.org/pdb/rest/ligandInfo?structureId=1RJ1
    //
    static final String PDB_LIGAND_URL =
        "http://www.rcsb.org/pdb/rest/ligandInfo?structureId=";

    /**
     * Collects one UniProt entry into a Target, together with the PubMed ids and PDB ligand
     * molecules found while parsing. All parsing happens in the constructors, so the getters are
     * meaningful only after construction succeeds.
     */
    static class UniprotTarget {
        XmlTwig twig;
        Target target;
        /**
         * Filled by parseReferences at the end of parseEntry; empty, never null, once parsing
         * finishes.
         */
        long[] pubmedRefs;
        /**
         * Filled during parseDbRefs, one Molecule per ligand whose SMILES parsed across all PDB
         * structures of the entry.
         */
        Vector<Molecule> ligands = new Vector<Molecule>();

        /**
         * Fetches the entry XML for one accession and parses only the first entry element; an
         * empty result raises IllegalArgumentException. The one-second timeout applies to
         * connecting only, not to reading. Unlike the Element constructors, this one marks the
         * target as a protein.
         */
        public UniprotTarget (String accession) throws Exception { 
            target = new DefaultTarget ();
            target.setType(Target.Type.Protein);
            
            URL url = new URL
                ("http://www.uniprot.org/uniprot/"+accession+".xml");
            URLConnection con = url.openConnection();
            con.setConnectTimeout(1000); 
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // don't resolve external entities from the remote document
            dbf.setFeature
                ("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature
                ("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf
                .newDocumentBuilder()
                .parse(con.getInputStream());
            NodeList entries = doc.getElementsByTagName("entry");
            if (entries.getLength() == 0) {
                throw new IllegalArgumentException
                    ("Accession "+accession+" has no entries!");
            }
            
            Element e = (Element)entries.item(0);
            parseEntry (e);
        }
        
        /**
         * Fills a given Target, or a fresh DefaultTarget when none is passed, from an already
         * parsed entry element; used for chunks of the bulk stream.
         */
        public UniprotTarget (Target target, Element e) throws Exception {
            if (target == null) {
                this.target = new DefaultTarget ();
            }
            else {
                this.target = target;
            }
            parseEntry (e);
        }
        
        public UniprotTarget (Element e) throws Exception {
            this (null, e);
        }

        /**
         * Each step adds to the same target. parseSynonyms sets the name before the later steps
         * run. parseDbRefs makes one network request per PDB reference, so parsing an entry can be
         * slow.
         */
        protected void parseEntry (Element e) throws Exception {
            parseAccessions (e);
            parseSynonyms (e);
            parseGenes (e);
            parseTaxons (e);
            parseKeywords (e);
            parseComments (e);
            parseSequence (e);
            parseDbRefs (e);
            pubmedRefs = parseReferences (e);            
        }
        
        public Target getTarget () { return target; }
        public long[] getPubMedRefs () {
            return pubmedRefs;
        }
        public Molecule[] getLigands () {
            return ligands.toArray(new Molecule[0]);
        }
        
        /**
         * Reads every accession element below the entry, skipping null or empty values; the first
         * listed is added first.
         */
        protected void parseAccessions (Element e) throws Exception {
            String[] access = XmlTwig.getElementsAsArray(e, "accession");
            for (String s : access) {
                if (s != null && s.length() > 0) {
                    target.addAccession(s);
                }
            }
        }

        /**
         * The display name is the recommended full name followed by the entry name in parentheses;
         * for example, full name "Hemoglobin subunit alpha" and entry name HBA_HUMAN give
         * "Hemoglobin subunit alpha (HBA_HUMAN)". With no full name, the first short or
         * alternative name found becomes the name. Every short and alternative name is also added
         * as a synonym.
         */
        protected void parseSynonyms (Element e) throws Exception {
            String name = XmlTwig.getElementValue
                (e, "entry/protein/recommendedName/fullName");
            if (name != null) {
                name += " ("+XmlTwig.getElementValue(e, "entry/name")+")";
                target.setName(name);
            }
            
            Element elm = XmlTwig.getElement
                (e, "entry/protein/recommendedName");
            if (elm != null) {
                // sometimes there's more than one abbriviated names
                // separated by /
                String[] names = XmlTwig.getElementsAsText
                    (elm, "shortName",
                     ("/")).split("/");
                for (String n : names) {
                    if (n != null && n.length() > 0) {
                        if (target.getName() == null) {
                            target.setName(n);
                        }
                        target.addSynonym(n);
                    }
                }
            }

            // getElementsByTagName searches all descendants of the protein element, so alternative
            // names nested deeper are collected too.
            NodeList nodes = XmlTwig.getElement(e, "entry/protein")
                .getElementsByTagName("alternativeName");
            for (int i = 0; i < nodes.getLength(); ++i) {
                elm = (Element)nodes.item(i);
                String n = XmlTwig.getElementsAsText(elm, "fullName", "");
                if (n != null && n.length() > 0) {
                    if (target.getName() == null) {
                        target.setName(n);
                    }
                    target.addSynonym(n);
                }
            }
        }

        /**
         * Adds every non-empty gene name element under entry/gene, primary names and synonyms
         * alike, in document order.
         */
        protected void parseGenes (Element e) throws Exception {
            Element elm = XmlTwig.getElement(e, "entry/gene");
            if (elm != null) {
                String[] genes = XmlTwig.getElementsAsArray(elm, "name");
                for (String s : genes) {
                    if (s != null && s.length() > 0) {
                        target.addGene(s);
                    }
                }
            }
        }

        /**
         * Only the first non-empty organism name is kept, because a target has a single organism;
         * the loop breaks after setting it.
         */
        protected void parseTaxons (Element e) throws Exception {
            Element elm = XmlTwig.getElement(e, "entry/organism");
            if (elm != null) {
                String[] taxons = XmlTwig.getElementsAsArray(elm, "name");
                for (String s : taxons) {
                    if (s != null && s.length() > 0) {
                        target.setOrganism(s);
                        break;
                    }
                }
            }
        }

        /**
         * Stores a digest of the sequence rather than the sequence itself. Newlines are removed
         * first, so the same residues give the same hash however the text was wrapped. Each text
         * child of the sequence element adds its own hash value.
         */
        protected void parseSequence (Element e) throws Exception {
            Element elm = XmlTwig.getElement(e, "entry/sequence");
            if (elm != null) {
                NodeList children = elm.getChildNodes();
                for (int i = 0; i < children.getLength(); ++i) {
                    Node n = children.item(i);
                    switch (n.getNodeType()) {
                    case Node.TEXT_NODE:
                        {
                            byte[] seq = n.getNodeValue()
                                .replaceAll("\n","").getBytes("ASCII");
                            // calculate its SHA-1 digest
                            target.add("TargetSequenceHash", hash (seq));
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Formats the 20-byte SHA-1 digest as lowercase hex, two digits per byte, giving 40
         * characters. Returns null and logs when the digest can't be computed, so callers may
         * store a null hash.
         */
        protected String hash (byte[] seq) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] hash = md.digest(seq);
                StringBuilder sb = new StringBuilder ();
                for (byte b : hash) {
                    sb.append(String.format("%1$02x", b));
                }
                return sb.toString();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't generate hash", ex);
            }
            
            return null;
        }

        /**
         * Adds every keyword element anywhere under the entry, skipping null or empty values.
         */
        protected void parseKeywords (Element e) throws Exception {
            String[] keywords = XmlTwig.getElementsAsArray(e, "keyword");
            for (String s : keywords) {
                if (s != null && s.length() > 0) {
                    target.addKeyword(s);
                }
            }
        }

        /**
         * Only comments of type "online information" named Wikipedia are used. Each link found
         * replaces the Wikipedia property with a one-element array, so the property ends up
         * holding the last link's URL.
         */
        protected void parseComments (Element entry) throws Exception {
            NodeList nodes = entry.getElementsByTagName("comment");
            for (int i = 0; i < nodes.getLength(); ++i) {
                Element elm = (Element)nodes.item(i);
                String type = elm.getAttribute("type");
                String name = elm.getAttribute("name");

                if ("online information".equals(type)
                    && "Wikipedia".equals(name)) {
                    NodeList link = elm.getElementsByTagName("link");
                    for (int j = 0; j < link.getLength(); ++j) {
                        Element e = (Element)link.item(j);
                        target.set("Wikipedia",
                                   new String[]{e.getAttribute("url")});
                    }
                }
            }
        }

        // 
        // parse cross references to external databases
        //
        protected void parseDbRefs (Element entry) throws Exception {
            // getElementsByTagName returns all descendants, so dbReference elements nested inside
            // reference elements are visited here as well. A PDB reference is recorded as a PDB id
            // and triggers a ligand fetch whose failure is only logged. Any other type is stored
            // under "Target" plus the type, e.g. type "GO" becomes property "TargetGO".
            NodeList nodes = entry.getElementsByTagName("dbReference");
            for (int i = 0; i < nodes.getLength(); ++i) {
                Element elm = (Element)nodes.item(i);
                String type = elm.getAttribute("type");
                String id = elm.getAttribute("id");

                if (type.equals("PDB")) {
                    target.addPDB(id);
                    try {
                        getLigands (id);
                    }
                    catch (Exception ex) {
                        logger.log(Level.WARNING, 
                                   "Unable to extract ligands for PDB "+id,ex);
                    }
                }
                else {
                    target.add("Target"+type, id);
                }
            }
        }

        /**
         * Queries the PDB ligand service for one structure and turns each ligand SMILES into a
         * Molecule named after its chemical name. The PDB and ChemicalID properties set here are
         * the names that the registration config maps when the molecule is registered as a
         * compound. One MolHandler is reused for all ligands. A ligand without SMILES is skipped
         * silently; one whose SMILES fails to parse is logged and skipped.
         */
        protected void getLigands (String pdb) throws Exception {
            URL url = new URL (PDB_LIGAND_URL+pdb);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(1000);
            XmlTwig xml = new XmlTwig (con.getInputStream());
            NodeList list = xml.getDocument().getElementsByTagName("ligand");
            logger.info("PDB "+pdb+" has "+list.getLength()+" ligand(s)");
            MolHandler mh = new MolHandler ();
            for (int i = 0; i < list.getLength(); ++i) {
                Element elm = (Element)list.item(i);
                String name = XmlTwig.getElementValue
                    (elm, "ligand/chemicalName");
                String smiles = XmlTwig.getElementValue
                    (elm, "ligand/smiles");
                if (smiles != null) {
                    try {
                        mh.setMolecule(smiles);
                        Molecule mol = mh.getMolecule();
                        mol.setName(name);
                        mol.setProperty("PDB", pdb);
                        mol.setProperty("ChemicalID",
                                        elm.getAttribute("chemicalID"));
                        ligands.add(mol);
                        logger.info("Retrieving ligand "+name
                                    +" from PDB "+pdb);
                    }
                    catch (Exception ex) {
                        logger.log(Level.WARNING,
                                   "Can't extract ligand "+name
                                   +" from PDB "+pdb+": "+smiles, ex);
                    }
                }
            }
        }
        
        //
        // parse reference section
        //
        protected long[] parseReferences (Element e) 
            throws Exception {
            // Only dbReference elements of type pubmed, in any letter case, are used. Ids that are
            // not valid longs are logged and dropped, so the returned array may be shorter than
            // the number of references.
            NodeList list = e.getElementsByTagName("reference");
            Vector<Long> refs = new Vector<Long>();
            for (int i = 0; i < list.getLength(); ++i) {
                Element elm = (Element)list.item(i);
                // For each reference, we require its PubMed Id
                NodeList dbRef = elm.getElementsByTagName("dbReference");
                for (int j = 0; j < dbRef.getLength(); ++j) {
                    Element ref = (Element)dbRef.item(j);
                    if (ref.getAttribute("type").equalsIgnoreCase("pubmed")) {
                        String id = ref.getAttribute("id");
                        try {
                            long pmid = Long.parseLong(id);
                            refs.add(pmid);
                        }
                        catch (Exception ex) {
                            logger.log
                                (Level.WARNING, "Not a PubMed Id: "+id, ex);
                        }
                    }
                }
            }
            
            long[] pmid = new long[refs.size()];
            for (int i = 0; i < refs.size(); ++i) {
                pmid[i] = refs.get(i);
            }
            return pmid;
        }   
    }

    /**
     * SAX handler that re-serializes each entry element and its subtree into a standalone XML
     * string and passes it to processChunk, so a large UniProt file never has to be held as one
     * DOM. Text outside entry elements is ignored. Subclasses override processChunk to consume the
     * chunks.
     */
    static class UniprotXmlEntryChunker extends DefaultHandler {
        /**
         * Holds the XML text of the entry currently being read; replaced with a new builder at
         * each entry end.
         */
        StringBuilder buffer = new StringBuilder ();
        /**
         * True from an entry start tag to its end tag; while true, every tag, attribute and text
         * run is copied into the buffer.
         */
        boolean entry = false;
        int count = 0;
        /**
         * Upper limit on processed entries; 0 means no limit.
         */
        int maxcount = 0;
        
        public UniprotXmlEntryChunker () {
            this (0);
        }
        public UniprotXmlEntryChunker (int max) {
            maxcount = max;
        }
        
        public void setMaxCount (int max) { maxcount = max; }
        public int getMaxCount () { return maxcount; }
        
        /**
         * Resets only the counter; the buffer and entry flag start clean because each entry end
         * resets them.
         */
        public void startDocument () {
            count = 0;
        }

        public void characters (char[] ch, int start, int len) {
            if (entry) {
                buffer.append(escape(new String (ch, start, len)));
            }
        }

        /**
         * Attribute values are escaped before being quoted, so a value holding a double quote or
         * ampersand stays well-formed in the rebuilt XML.
         */
        public void startElement (String uri, String localName, String qName,
                                  Attributes attrs) {
            if (qName.equals("entry")) {
                entry = true;
            }
            
            if (entry) {
                buffer.append("<"+qName);
                for (int i = 0; i < attrs.getLength(); ++i) {
                    String s = escape(attrs.getValue(i));
                    buffer.append(" "+attrs.getQName(i)+"=\""+s+"\"");
                }
                buffer.append(">");
            }
        }

        /**
         * SAX hands over text and attribute values already unescaped, so they must be escaped
         * again to rebuild well-formed XML. The ampersand has to be replaced first, or the "&lt;"
         * produced next would turn into "&amp;lt;". For example, a<b&c becomes a&lt;b&amp;c.
         */
        static String escape (String s) {
            return s.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;");
        }
        
        /**
         * The closing tag is appended before the entry check so that the entry's own end tag
         * completes the chunk. Entries beyond maxcount are still buffered but then dropped; with
         * maxcount 2, the third and later entries are discarded while parsing continues to the end
         * of the stream. A progress message is logged every 100 chunks.
         */
        public void endElement (String uri, String localName, String qName) {
            if (entry) {
                buffer.append("</"+qName+">");
            }
            
            if (qName.equals("entry")) {
                if (maxcount == 0 || count+1 <= maxcount) {
                    ++count;
                    if (count % 100 == 0)
                        logger.info("processing chunk "+count
                                    +(maxcount>0 ? "/"+maxcount : ""));
                    processChunk (buffer.toString());
                }
                buffer = new StringBuilder ();
                entry = false;
            }
        }

        /**
         * Does nothing here; the anonymous subclass in bulk register parses and registers each
         * chunk.
         */
        protected void processChunk (String chunk) {}
        
        public int getCount () { return count; }
    }

    /**
     * Reported by getVersion for the stored registry format.
     */
    private static final int VERSION = 1;
    private static final String RegistryName = "TargetRegistry";

    /**
     * Sibling registries, all set in postInit; the compound and document registries receive
     * ligands and PubMed records from registerUniprotTarget.
     */
    private XRefRegistry xreg;
    private DocumentRegistry docreg;
    private CompoundRegistry cmpreg;
    private GeneRegistry genreg;

    protected BDbTargetRegistry () {
    }

    public int getVersion () {
        return VERSION;
    }

    public String getName () {
        return RegistryName;
    }
    
    public Class<? extends Entity> getEntityClass () {
        return DefaultTarget.class;
    }

    /**
     * Resolves the sibling registries. Registration paths use cmpreg and docreg, so they fail if
     * this has not run.
     */
    protected void postInit () throws Exception {
        docreg = getRegistry (BDbDocumentRegistry.class);
        cmpreg = getRegistry (BDbCompoundRegistry.class);
        xreg = getRegistry (BDbXRefRegistry.class);
        genreg = getRegistry (BDbGeneRegistry.class);
    }
    
    /**
     * Secondary string indexes keyed by these entity fields; findTarget and the accession and PDB
     * lookups open them by the same names through getIndex.
     */
    protected void initCustomIndexes () throws Exception {
        initIndex ("TargetGene", EntityStringKeyCreator.class);
        initIndex ("Name", EntityStringKeyCreator.class);
        initIndex ("TargetOrganism", EntityStringKeyCreator.class);
        initIndex ("Synonyms", EntityStringKeyCreator.class);
        initIndex ("TargetAccession", EntityStringKeyCreator.class);
        initIndex ("TargetPDB", EntityStringKeyCreator.class);
    }
    
    /**
     * Bulk registration from a UniProt XML stream. The last-update flag is cleared before parsing
     * and set again only if the whole parse finishes; any exception leaves it cleared and is
     * rethrown as RegistryException. A failure inside one entry is logged by processChunk and does
     * not stop the stream.
     */
    public void register (RegistrationConfig config, InputStream is)
        throws RegistryException {
        if (config == null)
            throw new IllegalArgumentException ("Registration config is null");
        
        // Wraps the caller's config so that PDB ligands registered as compounds carry their PDB
        // and ChemicalID properties under the mapped names.
        final CompoundRegistrationConfig cmpdconf =
            new CompoundRegistrationConfig (config);
        cmpdconf.addProperty("PDB", "CompoundXtal");
        cmpdconf.addProperty("ChemicalID", "Synonyms");
        
        try {
            lastUpdate (false);

            UniprotXmlEntryChunker chunker = new UniprotXmlEntryChunker () {
                    // Each chunk is encoded as UTF-8 and parsed again as its own document, whose
                    // root is the entry element expected by UniprotTarget. Error logs include the
                    // whole chunk XML.
                    protected void processChunk (String chunk) {
                        try {
                            InputStream is =
                                new ByteArrayInputStream (chunk.getBytes("UTF-8"));
                            Document doc = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder()
                                .parse(is);
                            UniprotTarget uni =
                                new UniprotTarget (doc.getDocumentElement());
                            registerUniprotTarget (cmpdconf, uni);
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE,
                                       "Can't process Xml "+chunk, ex);
                        }
                    }
                };
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // don't resolve external entities from the input
            spf.setFeature
                ("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature
                ("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            parser.parse(is, chunker);
            lastUpdate (true);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Bulk target registration", ex);
            throw new RegistryException (ex);
        }
    }

    /**
     * Registers one Target. An input with an id is merged into the stored copy; a missing id or
     * unknown id leads to a duplicate search in the accession, name, synonym and gene indexes, in
     * that order. A new id is assigned only when no acceptable match is found. The result is
     * written, queued for indexing and returned, and it may be a different object from the input.
     */
    public Entity register (RegistrationConfig config, Object input)
        throws RegistryException {
        
        if (!(input instanceof Target)) {
            throw new RegistryException
                ("Input instance is not of type Target");
        }
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();

        Target target = (Target)input;
        // have an id, so this is just an update
        if (target.getId() != null) {
            StringBinding.stringToEntry(target.getId(), key);
            // A stored record is decoded and the input merged into it, so values already stored
            // are kept along with the new ones.
            if (OperationStatus.SUCCESS == xget (key, data)) {
                DefaultTarget dt = entryToEntity
                    (data, DefaultTarget.class);
                dt.merge(target);
                target = dt;
            }
            else {
                logger.log(Level.WARNING, 
                           "Trying to register Target with unknown Id: "
                           +target.getId());
                // An id with no stored record is discarded on a copy, leaving the caller's object
                // unchanged, and the target is treated as new.
                DefaultTarget dt = new DefaultTarget (target);
                dt.setId(null);
                target = dt;
            }
        }
        
        if (target.getId() == null) {
            Target xtar = null;
            // The chain stops at the first index that returns a hit, and later indexes are not
            // tried even if that hit is then rejected for its organism.
            if ((xtar = findTarget (target, "TargetAccession")) != null
                || (xtar = findTarget (target, "Name")) != null
                || (xtar = findTarget (target, "Synonyms")) != null
                || (xtar = findTarget (target, "TargetGene")) != null) {
                // Merging requires matching organisms. For example, a stored human target found by
                // accession and an input whose organism is "Mus musculus" are not merged, and the
                // input gets a new id. Two null organisms merge. A stored null organism and an
                // input with one do not merge.
                String org = xtar.getOrganism();
                if (org != null) {
                    if (org.equals(target.getOrganism())) {
                        xtar.merge(target);
                        target = xtar;
                    }
                }
                else if (target.getOrganism() == null) {
                    xtar.merge(target);
                    target = xtar;
                }
            }
        }
        
        if (target.getId() == null) {
            // here we assign a new id
            if (target instanceof DefaultTarget) {
                ((DefaultTarget)target).setId(getNextId (key));
            }
            else {
                // don't modify the input instance directly; make a copy
                // of it instead.
                DefaultTarget dt = new DefaultTarget (target);
                dt.setId(getNextId (key));
                target = dt;
            }
        }
        
        // The config's cross-references are added to every target registered, whether new or
        // merged.
        target.addXRef(config.getXRefs());
        xput (target, key, data);
        enqueueIndexing (target);

        return target;
    }

    /**
     * Registers the parsed target, then each ligand as a compound, linking target and compound in
     * both registries. PubMed references are registered as documents and linked the same way,
     * skipping null entries in the returned array. A RegistryException from the PubMed step is
     * only logged, so the target is still returned; one from ligand registration propagates.
     */
    protected Entity registerUniprotTarget
        (CompoundRegistrationConfig config, UniprotTarget uni)
        throws RegistryException {
        Entity target = register (config, uni.getTarget());
        String[] xrefs = config.getXRefs();

        // the PDB ligands become compounds, linked to the target both ways
        for (Molecule mol : uni.getLigands()) {
            Entity cmpd = cmpreg.register(config, mol);
            addLink (xrefs, Compound.class, target.getId(), cmpd.getId());
            cmpreg.addLink(xrefs, Target.class, cmpd.getId(), target.getId());
        }

        // now we need to retrieve any pubmed references
        try {
            tripod.core.Document[] docs = docreg.registerPubMedDocuments
                (xrefs, uni.getPubMedRefs());
            for (tripod.core.Document d : docs) {
                if (d != null) {
                    addLink (xrefs, tripod.core.Document.class,
                             target.getId(), d.getId());
                    docreg.addLink(xrefs, Target.class, d.getId(),
                                   target.getId());
                }
            }
        }
        catch (RegistryException ex) {
            logger.log(Level.WARNING, "Can't retrieve PubMed records", ex);
        }

        return target;
    }

    /**
     * Tries each value of the given field in the entity against the index of the same name and
     * returns the first stored target hit. It returns null when the field is empty, no value
     * matches or the index does not exist, the last case being logged.
     */
    protected Target findTarget (Entity ent, String field) {
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        Database db = getIndex (field);
        
        if (db == null) {
            logger.log(Level.WARNING, getName()+": No index for "+field);
        }
        else {
            for (String v : ent.get(field, new String[0])) {
                StringBinding.stringToEntry(v, key);
                if (OperationStatus.SUCCESS == xget (db, key, data)) {
                    return entryToEntity (data, Target.class);
                }
            }
        }
        return null;
    }
    
    /**
     * Builds a Lucene query from the field's values, each as an optional term on the given index
     * field, plus a required quoted organism clause. For index "acc", values P1 and P2 and
     * organism "Homo sapiens", the query is (acc:P1 acc:P2 +org:"Homo sapiens"). Only the first
     * search hit is returned.
     */
    protected Target findTarget (Target ent, String field, String index)
        throws RegistryException {
        
        StringBuilder q = new StringBuilder ("(");
        for (String v : ent.get(field, new String[0])) {
            q.append(index+":"+v+" ");
        }
        String org = ent.getOrganism();
        if (org != null) {
            q.append("+org:\""+org+"\"");
        }
        q.append(")");
        
        Target[] targets = search (q.toString(), new Target[0]);
        return targets.length > 0 ? targets[0] : null;
    }

    /**
     * Returns targets for the given PDB ids: ids already in the TargetPDB index are served
     * locally, and the rest are resolved to UniProt accessions with one query and registered. A
     * failed query or registration is logged, not thrown, so the result may hold only the local
     * hits. An empty argument list returns an empty array without any lookup.
     */
    public Target[] registerUniProtTargetsByPDB (String[] xrefs, String... pdb)
        throws RegistryException {
        if (pdb.length == 0)
            return new Target[0];
        
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        
        // make a URL that specifies Uniprot query for PDB
        Vector<Target> targets = new Vector<Target>();
        // A set, so a PDB id repeated in the arguments is queried only once; its iteration order
        // sets the clause order in the URL.
        Set<String> notfound = new HashSet<String>();
        for (String p : pdb) {
            StringBinding.stringToEntry(p, key);
            if (OperationStatus.SUCCESS
                == xget (getIndex ("TargetPDB"), key, data)) {
                targets.add(entryToEntity (data, Target.class));
            }
            else {
                notfound.add(p);
            }
        }
        
        if (!notfound.isEmpty()) {
            Iterator<String> it = notfound.iterator();
            StringBuilder url =
                new StringBuilder ("http://www.uniprot.org/uniprot/?query=");
            // For missing ids 1ABC and 2XYZ the query is %22pdb+1ABC%22+or+%22pdb+2XYZ%22 with
            // &format=tab&columns=id, one request for all of them.
            url.append("%22pdb+"+it.next()+"%22");
            while (it.hasNext()) {
                url.append("+or+%22pdb+"+it.next()+"%22");
            }
            url.append("&format=tab&columns=id");
            logger.info("Retrieving UniProt accessions "+url.toString());
            
            Vector<String> accessions = new Vector<String> ();
            try {
                URL http = new URL (url.toString());
                URLConnection con = http.openConnection();
                BufferedReader br =
                    new BufferedReader (new InputStreamReader
                                        (con.getInputStream()));
                try {
                String line;
                // The tab output has one accession per line after an "accession" header line,
                // which is skipped regardless of letter case.
                while ((line = br.readLine()) != null) {
                    if (line.equalsIgnoreCase("accession"))
                        continue; // ignore the header
                    accessions.add(line);
                }
                }
                finally {
                    br.close();
                }
                if (!accessions.isEmpty()) {
                    Target[] tars = registerUniProtTargets
                        (xrefs, accessions.toArray(new String[0]));
                    for (Target t : tars) {
                        targets.add(t);
                    }
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't process URL: "+url, ex);
            }
        }

        return targets.toArray(new Target[0]);
    }

    /**
     * Turns field-value pairs into one UniProt query, collects the matching accessions and
     * registers them through the accession method. Unlike the PDB variant, a failed query is
     * rethrown as RegistryException. An empty map or an empty result returns an empty array.
     */
    public Target[] registerUniProtTargets
        (String[] xrefs, Map<String, String> fields) throws RegistryException {
        // http://www.uniprot.org/uniprot/?query=organism:human+AND+...
        if (fields.isEmpty())
            return new Target[0];

        StringBuilder url =
            new StringBuilder ("http://www.uniprot.org/uniprot/?query=");
        int nf = 0;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (nf > 0)
                url.append("+AND+");
            
            // An empty key appends its value as a raw query term. Otherwise whitespace becomes +
            // and the value is quoted: organism = "Homo sapiens" gives organism:%22Homo+sapiens%22.
            // Clauses are joined with +AND+ in the map's iteration order.
            if (e.getKey().equals("")) {
                url.append(e.getValue());
            }
            else {
                url.append
                    (e.getKey()+":%22"
                     + e.getValue().replaceAll("\\s", "+")+"%22");
            }
            ++nf;
        }
        url.append("&format=tab&columns=id");
        logger.info("Searching targets "+url.toString());

        Vector<String> accessions = new Vector<String> ();
        try {
            URL http = new URL (url.toString());
            URLConnection con = http.openConnection();
            BufferedReader br =
                new BufferedReader (new InputStreamReader
                                    (con.getInputStream()));
            try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.equalsIgnoreCase("accession"))
                    continue; // ignore the header
                accessions.add(line);
            }
            }
            finally {
                br.close();
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't process URL: "+url.toString(), ex);
            throw new RegistryException (ex);
        }

        if (accessions.isEmpty())
            return new Target[0];
        
        return registerUniProtTargets
            (xrefs, accessions.toArray(new String[0]));
    }
    
    /**
     * Registers one target per accession. An accession already in the TargetAccession index
     * returns the stored target without contacting UniProt. Any other is fetched, parsed and
     * registered with its ligands and PubMed documents. Failures are logged and that accession is
     * left out, so the result can be shorter than the input and does not keep positions aligned
     * with it.
     */
    public Target[] registerUniProtTargets
        (String[] xrefs, String... accessions) throws RegistryException {
        // let's try uniprot
        Vector<Target> targets = new Vector<Target>();     
        DatabaseEntry key = new DatabaseEntry ();
        DatabaseEntry data = new DatabaseEntry ();
        
        // Built from the xrefs alone but with the same PDB and ChemicalID property mapping as bulk
        // registration, so ligands are stored the same way on both paths.
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (xrefs);
        config.addProperty("PDB", "CompoundXtal");
        config.addProperty("ChemicalID", "Synonyms");
        
        for (String acc : accessions) {
            logger.info("registering uniprot target "+acc);
            Target target = null;
            StringBinding.stringToEntry(acc, key);
            if (OperationStatus.SUCCESS
                == xget (getIndex ("TargetAccession"), key, data)) {
                target = entryToEntity (data, Target.class);
            }
            else {
                // add a new target
                try {
                    UniprotTarget uniprot = new UniprotTarget (acc);
                    target = (Target)registerUniprotTarget (config, uniprot);
                    logger.info("** Registered "+acc+" as "+target);
                }
                catch (Exception ex) {
                    logger.log(Level.WARNING,
                               "Can't retrieve uniprot target: "+acc, ex);
                    target = null; // didn't get one
                }
            }
            
            if (target != null) {
                targets.add(target);
            }
        }
        
        return targets.toArray(new Target[0]);
    }

    /**
     * Collects the target's values from these fields plus the base class terms into a set, so a
     * value appearing in several fields, such as a gene name also listed as a synonym, becomes one
     * term.
     */
    protected Collection<String> getIndexingText (Entity target) {
        Set<String> terms = new HashSet<String>();      
        String[] fields = {
            "Name",
            "TargetGene",
            "Synonyms",
            "TargetOrganism",
            "TargetKeyword",
            "TargetAccession",
            "TargetSequenceHash",
            "TargetPDB"
        };
        
        for (String field : fields) {
            for (String t : target.get(field, new String[0]))
                terms.add(t);
        }
        
        terms.addAll(super.getIndexingText(target));
        
        return terms;
    }
    
    /**
     * Assumes the base analyzer is a PerFieldAnalyzerWrapper and adds keyword analyzers for gene,
     * accession and PDB, so queries on those fields match whole values the same way
     * indexEntityFields stores them untokenized.
     */
    protected Analyzer getSearchIndexAnalyzer () {
        PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper)
            super.getSearchIndexAnalyzer();
        anal.addAnalyzer(FieldIndexGene, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexAccession, new KeywordAnalyzer ());
        anal.addAnalyzer(FieldIndexPDB, new KeywordAnalyzer ());
        return anal;
    }
    
    /**
     * Adds target-specific Lucene fields after the base fields; none are stored, so they serve
     * only for searching. Gene, PDB and accession values are indexed as single untokenized terms,
     * while keywords and organism are analyzed, so words inside them can be matched. Entities that
     * are not Targets get only the base fields.
     */
    protected void indexEntityFields
        (org.apache.lucene.document.Document doc, Entity e) {
        super.indexEntityFields(doc, e);
        
        if (!(e instanceof Target))
            return;

        Target t = (Target) e;
        for (String s : t.getKeywords()) {
            doc.add(new Field (FieldIndexKeyword, s,
                               Field.Store.NO, Field.Index.ANALYZED_NO_NORMS));
        }
        for (String g : t.getGenes()) {
            doc.add(new Field (FieldIndexGene, g,
                               Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        for (String p : t.getPDBs()) {
            doc.add(new Field (FieldIndexPDB, p,
                               Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
        String organ = t.getOrganism();
        if (organ != null)
            doc.add(new Field (FieldIndexOrganism, organ,
                               Field.Store.NO, Field.Index.ANALYZED_NO_NORMS));
        for (String a : t.getAccessions()) {
            doc.add(new Field (FieldIndexAccession, a,
                               Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
        }
    }
}
