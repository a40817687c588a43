/*
 * Stores pathway entities in a Berkeley DB backed registry, builds them from GPML documents, and
 * links each stored pathway to genes, protein targets and PubMed documents in sibling registries.
 * parseGpml reads the name, comments, data nodes and PubMed references, and leaves the references
 * in the shared pubmedids list. registerPathway looks up an existing record by the SHA-1 node
 * hash, then merges into it or assigns a new id. It stores the pathway, queues it for indexing and
 * calls addLinks, which reads pubmedids. Because that list is instance state, linking always uses
 * the references collected by the most recent parseGpml call.
 */
package tripod.core.bdb;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import tripod.core.CompoundRegistry;
import tripod.core.DefaultPathway;
import tripod.core.DocumentRegistry;
import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.Pathway;
import tripod.core.PathwayNode;
import tripod.core.PathwayRegistrationConfig;
import tripod.core.PathwayRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;

/**
 * Pathway registry
 *
 */
public class BDbPathwayRegistry extends BDbEntityRegistry
    implements PathwayRegistry {

    private static final Logger logger = Logger.getLogger
	(BDbPathwayRegistry.class.getName());

    private static final int VERSION = 1;
    private static final String RegistryName = "PathwayRegistry";

    /**
     * Names of the pathway properties whose values getIndexingText adds to the terms; they match
     * the secondary indexes created in initCustomIndexes.
     */
    static final String[] INDEX_FIELDS = new String[]{
	"PathwayName",
	"PathwayDescription",
	"NodeHash"
    };

    /**
     * addLinks fetches the target, gene and document registries on first use and reuses them for
     * later pathways.
     */
    GeneRegistry geneRegistry = null;
    TargetRegistry targetRegistry = null;
    CompoundRegistry compoundRegistry = null;
    DocumentRegistry documentRegistry = null;

    protected BDbPathwayRegistry () {
	// package access constructor
    }

    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () {
	return DefaultPathway.class;
    }

    /**
     * parseGpml clears and refills this list and addLinks reads it, so parsing one pathway and
     * linking another must not interleave.
     */
    Vector<Long> pubmedids = new Vector<Long>();

    /**
     * registerPathway depends on the NodeHash index to find a pathway that is already stored.
     */
    protected void initCustomIndexes () throws Exception {
        initIndex ("PathwayName", EntityStringKeyCreator.class);
        initIndex ("PathwayDescription",
                   EntityStringKeyCreator.class);
	initIndex ("NodeHash",
	           EntityStringKeyCreator.class);
    }

    /**
     * The pathway's name, description and hash are added as separate analyzed fields, each only
     * when non-null; entities that are not pathways get only the base fields.
     */
    protected void indexEntityFields (Document doc, Entity entity) {
        super.indexEntityFields(doc, entity);

        if (!(entity instanceof Pathway))
            return;

        Pathway pathway = (Pathway)entity;

        String name = pathway.getPathwayName();
        if (name != null) {
            doc.add(new Field ("PathwayName", name,
                               Field.Store.NO, Field.Index.ANALYZED));
        }

        String description = pathway.getDescription();
        if (description != null)
            doc.add(new Field ("PathwayDescription", description,
                               Field.Store.NO, Field.Index.ANALYZED));

	String hash = pathway.getHash();
	if (hash != null)
            doc.add(new Field ("NodeHash", hash,
                               Field.Store.NO, Field.Index.ANALYZED));

	// Only a null description becomes empty in the combined text field; a null name or hash is
	// concatenated as the word null, so name Glycolysis, no description and hash ab12 give
	// "Glycolysis  ab12".
	if (description == null)
	    description = "";

	doc.add(new Field ("text", name + " "
                           + description + " "
                           + hash,
			   Field.Store.NO, Field.Index.ANALYZED));
    }

    /**
     * Assumes the base class returns a PerFieldAnalyzerWrapper; KeywordAnalyzer keeps a whole
     * query value as one token for these three fields.
     */
    protected Analyzer getSearchIndexAnalyzer () {
        PerFieldAnalyzerWrapper anal =(PerFieldAnalyzerWrapper)
            super.getSearchIndexAnalyzer();

        anal.addAnalyzer("PathwayDescription",
                         new KeywordAnalyzer ());
        anal.addAnalyzer("PathwayName",
                         new KeywordAnalyzer ());
	anal.addAnalyzer("NodeHash",
			 new KeywordAnalyzer ());
        return anal;
    }

    /**
     * The set removes duplicates across the base terms, every INDEX_FIELDS value (an empty array
     * when absent), and each node's name and non-null id.
     */
    @Override
        protected Collection<String> getIndexingText (Entity pathway) {
        Set<String> terms = new HashSet<String>();
        terms.addAll(super.getIndexingText(pathway));

        if (!(pathway instanceof Pathway))
            return terms;

        for (String field : INDEX_FIELDS) {
            terms.addAll(Arrays.asList(
                                       pathway.get(field,
                                                   new String[0])));
        }

	//just index all geneids and symbols
	PathwayNode[] nodes = ((Pathway)pathway).getNodes();
	for (PathwayNode node : nodes) {
	    terms.add(node.getName());
	    if (node.getId() != null)
		terms.add(node.getId());
	}

        return terms;
    }


    /**
     * Elements are looked up only in the fixed GPML namespace below, so a document in another
     * namespace yields no comments, references or nodes. The result is not stored.
     */
    private Pathway parseGpml (InputStream is) throws ParsingException, IOException, RegistryException {
	//get the name space out of here, have to fix if wikipathways changes
	//towards something else...
	String ns = "http://genmapp.org/GPML/2008a";

	Pathway pathway = new DefaultPathway();
	XMLReader reader;
	try {
	    // Namespace awareness is required for the getChildElements lookups by namespace URI.
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    // refuse DOCTYPE declarations so no external entities get resolved
	    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    reader = factory.newSAXParser().getXMLReader();
	} catch (ParserConfigurationException | SAXException ex) {
	    throw new RegistryException("Can't create XML parser", ex);
	}
	Builder parser = new Builder(reader);
	nu.xom.Document doc = parser.build(is);
	Element root = doc.getRootElement();

	pathway.setPathwayName (root.getAttributeValue("Name"));


	//now get description
	Elements elems = root.getChildElements("Comment",ns);
	// Each Comment's text is followed by a newline, so comments a and b give "a\nb\n"; with no
	// Comment elements the description is empty, not null.
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < elems.size(); i++) {
	    Element elem = elems.get(i);
	    sb.append(elem.getValue()).append("\n");
	}
	pathway.setDescription(sb.toString());

	// Resetting here keeps references from a previously parsed pathway out of this one's links.
	pubmedids.clear();
	String bpns = "http://www.biopax.org/release/biopax-level2.owl#";

	elems = root.getChildElements("Biopax", ns);
	// Only the first Biopax element is read. A reference counts when its ID is non-empty and its
	// DB is pubmed ignoring case; non-digits are stripped, so "PMID: 12345" becomes 12345.
	if (elems.size() > 0) {
	    elems = elems.get(0).getChildElements("PublicationXRef", bpns);
	    for (int i = 0; i < elems.size(); i++) {
		Element elem = elems.get(i);
		Element idelem = elem.getFirstChildElement("ID", bpns);
		Element dbelem = elem.getFirstChildElement("DB", bpns);

		if (!idelem.getValue().equals("") &&
		    dbelem.getValue().toLowerCase().equals("pubmed")) {
		    pubmedids.add(Long.parseLong(idelem.getValue().trim().replaceAll("[^0-9]", "")));
		}
	    }

	}

	//now get datanodes
	elems = root.getChildElements("DataNode",ns);

	Vector<PathwayNode> nodes = new Vector<PathwayNode>();
	for (int i = 0; i < elems.size(); i++) {
	    Element elem = elems.get(i);
	    String label = elem.getAttributeValue("TextLabel");
	    String type = elem.getAttributeValue("Type");

	    // Only a node's first Xref supplies its database and id, both trimmed; without an Xref
	    // both stay empty.
	    Elements xrefs = elem.getChildElements("Xref",ns);
	    String dbref = "";
	    String dbid = "";

	    if (xrefs.size() > 0) {
		Element xref = xrefs.get(0);
		dbref = xref.getAttributeValue("Database").trim();
		dbid = xref.getAttributeValue("ID").trim();
	    }
	    PathwayNode.NodeType nodeType;

	    // Type values are compared case-sensitively; anything else maps to unknown.
	    if (type.equals("GeneProduct")) {
		nodeType = PathwayNode.NodeType.gene;
	    } else if (type.equals("Metabolite")) {
		nodeType = PathwayNode.NodeType.metabolite;
	    } else if (type.equals("Protein")) {
		nodeType = PathwayNode.NodeType.protein;
	    } else {
		nodeType = PathwayNode.NodeType.unknown;
	    }

	    PathwayNode node = new PathwayNode(dbid,label,nodeType,dbref);
	    nodes.add(node);
	}

	pathway.setNodes(nodes.toArray(new PathwayNode[0]));

	// The hash depends only on node ids, so registerPathway can find this pathway again once it is
	// stored.
	pathway.setHash(getPathwayHash(pathway));

	pathway.setSource("wp");

	return pathway;
    }

    /**
     * Each link is made twice, from the pathway in this registry and back to the pathway in the
     * other registry. Targets come from a search on each gene's symbol, or from UniProt
     * registration when the search finds none.
     */
    public void addLinks(RegistrationConfig config, Pathway pathway)
	throws RegistryException {
        if (pathway.getId() == null || pathway.getNodes().length == 0) {
	    logger.warning("Pathway " + pathway.getId() + " had no nodes " +
			   "to search with or a null id, no links will be made");
	    return;
        }

        if (targetRegistry == null)
            targetRegistry = getRegistry(BDbTargetRegistry.class);

        if (geneRegistry == null)
            geneRegistry = getRegistry(BDbGeneRegistry.class);

        if (documentRegistry == null)
            documentRegistry = getRegistry(BDbDocumentRegistry.class);

        // nlinkg is taken from the number of genes returned; the counters only feed the final log
        // line.
        int nlinkg = 0;
        int nlinkt = 0;
        int nlinkd = 0;

	//link to all documents
	for (Long id : pubmedids) {
	    //register the referenced pubmed document
	    tripod.core.Document[] docs = documentRegistry.registerPubMedDocuments(config.getXRefs(), new long[]{id});
	    for (tripod.core.Document doc : docs) {
		addLink(config.getXRefs(),tripod.core.Document.class,pathway.getId(),
			doc.getId());
		//flipped ones
		documentRegistry.addLink(config.getXRefs(),Pathway.class,doc.getId(),
			pathway.getId());
		nlinkd++;
	    }
	}

	// Only gene-typed nodes contribute ids; metabolite, protein and unknown nodes are not linked
	// here.
	Vector<String> ids = new Vector<String>();

	for (PathwayNode node : pathway.getNodes()) {
	    String id = node.getId();
	    if (node.getType() == PathwayNode.NodeType.gene) {
		ids.add(id);
	    }
	}

        // first gene
        Gene[] genes = geneRegistry.registerEntrezGenes(config.getXRefs(),
							ids.toArray(new String[0]));

	nlinkg = genes.length;

	for (Gene gene : genes) {
	    addLink (config.getXRefs(), Gene.class,
		     pathway.getId(), gene.getId());
	    // now the flipped ones.
	    geneRegistry.addLink(config.getXRefs(), Pathway.class,
				 gene.getId(), pathway.getId());
	}

        //search for targets by gene symbol
        for (Gene gene : genes) {
	    //search for targets.
	    Target[] targets = targetRegistry.search(new EntityQuery(gene.getSymbol()), new Target[0]);
	    logger.warning("Got " + targets.length + " targets for " + gene.getSymbol());
	    if (targets.length > 0) {
                for (Target target : targets) {
                    addLink (config.getXRefs(), Target.class,
                             pathway.getId(), target.getId());
                    targetRegistry.addLink(config.getXRefs(), Pathway.class,
					 target.getId(),pathway.getId());
                    nlinkt++;
                }
	    } else {
		//make new targets if none were found
		Map<String,String> querymap = new HashMap<String,String>();
		// The UniProt query asks for reviewed entries and puts the gene's getEnsemble value under
		// the empty key, or its gene id when that is null.
		querymap.put("reviewed","yes");

		//prefer ensemble id
		if (gene.getEnsemble() != null)
		    querymap.put("",gene.getEnsemble());
		else
		    querymap.put("",gene.getGeneid());

		targets =
		    targetRegistry.registerUniProtTargets(config.getXRefs(),querymap);

		for (Target target : targets) {
		    addLink (config.getXRefs(), Target.class,
			     pathway.getId(), target.getId());
		    targetRegistry.addLink(config.getXRefs(), Pathway.class,
					   target.getId(),pathway.getId());
		    nlinkt++;
		}
	    }
        }

	// The summary is logged only when at least one link of any kind was made.
	if (nlinkg + nlinkt + nlinkd > 0)
	    logger.warning
		("Added "+nlinkg +" gene links, " + nlinkd +
		 " document links" + " and "+ nlinkt +
		 " target links for pathway id = "
		 + pathway.getId() +" (" + pathway.getName() + ")");
    }

    public void register (RegistrationConfig config, InputStream is)
	throws RegistryException {
    }


    /**
     * The parse fills pubmedids right before registerPathway's linking step consumes them.
     */
    public Pathway registerWikiPathway(String[] xrefs, InputStream is)
	throws Exception {

	PathwayRegistrationConfig config = new PathwayRegistrationConfig(xrefs);

	return registerPathway(config,parseGpml(is));
    }

    public Pathway[] registerWikiPathway(String[] xrefs, String... wpids)
	throws Exception {
	Vector<Pathway> pathways = new Vector<Pathway>();

	PathwayRegistrationConfig config = new PathwayRegistrationConfig(xrefs);
	for (String wpid : wpids) {

	    Pathway pathway = new DefaultPathway();

	    Pathway p = registerPathway(config,pathway);
	    // registerPathway returns null for a pathway without nodes, so such entries are left out.
	    if (p != null)
		pathways.add(p);
	}
	return pathways.toArray(new Pathway[0]);
    }


    /**
     * Non-Pathway input fails with IllegalArgumentException before the try; any failure during
     * registration is logged and rethrown as RegistryException.
     */
    public Entity register (RegistrationConfig config, Object input)
	    		throws RegistryException {

        if (!(input instanceof Pathway))
            throw new IllegalArgumentException ("Not an instance of Pathway");

        try {
            Pathway pathway = (Pathway)input;
            return registerPathway(config, pathway);
        }
        catch (Exception ex) {
            logger.log (Level.SEVERE, "Pathway registration", ex);
            throw new RegistryException ("Pathway registration", ex);
	}
    }


    /**
     * Returns the stored instance, which may be an existing record rather than the argument, or
     * null when the pathway has no nodes.
     */
    protected Pathway registerPathway(RegistrationConfig conf,Pathway pathway)
	throws Exception {

        if (conf == null)
            throw new IllegalArgumentException
		("Invalid Document configuration");

	if (pathway.getNodes().length == 0) {
	    return null;
	}

	// Recomputed only for the log message; the lookup below uses the hash already set on the
	// pathway.
	String hash = getPathwayHash(pathway);
	DatabaseEntry key = new DatabaseEntry ();
	DatabaseEntry data = new DatabaseEntry ();

	// old keeps the caller's object so the identity check below can tell whether the database
	// supplied a replacement.
	Pathway old = pathway;

	if (pathway.getHash() != null) {
	    //lookup this pathway by its hash
	    StringBinding.stringToEntry(pathway.getHash(),key);
	    if (OperationStatus.SUCCESS == xget(getIndex("NodeHash"),key, data)) {
		pathway = entryToEntity(data, Pathway.class);
		logger.warning("Got pathway from DB");
	    }
	}

	// With no match, a DefaultPathway copy gets a new id. A stored match keeps its id and takes
	// the incoming name, description, source, nodes or diagram only where its own value is null.
	if (old == pathway) {
	    DefaultPathway defaultPathway = new DefaultPathway(pathway);
	    defaultPathway.setId(getNextId(key));
	    pathway = defaultPathway;
        } else {
	    //merge in the old info if there was none here
	    if (old.getPathwayName() != null && pathway.getPathwayName() == null)
		pathway.setPathwayName(old.getPathwayName());
	    if (old.getDescription() != null && pathway.getDescription() == null)
		pathway.setDescription(old.getDescription());
	    if (old.getSource() != null && pathway.getSource() == null)
		pathway.setSource(old.getSource());
	    if (old.getNodes() != null && pathway.getNodes() == null)
		pathway.setNodes(old.getNodes());
	    if (old.getDiagram() != null && pathway.getDiagram() == null)
		pathway.setDiagram(old.getDiagram());
        }

	pathway.addXRef(conf.getXRefs());

	// Storing comes before linking, so addLinks sees the pathway's final id.
	xput (pathway, key, data);
	enqueueIndexing(pathway);


	// now link genes, targets and documents
	addLinks(conf, pathway);
	logger.info("Registered pathway hash="+hash+" name="+
		    pathway.getPathwayName() + " source="+
		    pathway.getSource());

	return pathway;
    }


    /**
     * Returns 40 lowercase hex digits of the SHA-1 of all node ids concatenated in sorted order,
     * or null if SHA-1 is unavailable. Sorting makes the hash independent of input order, and a
     * null id is appended as the text null. The sort reorders the array getNodes returns.
     */
    static String getPathwayHash(Pathway pathway) {

	PathwayNode[] nodes = pathway.getNodes();
	Arrays.sort(nodes);

	StringBuffer sb = new StringBuffer();
	for (PathwayNode node : nodes) {
	    sb.append(node.getId());
	}

	try {
	    byte[] hash = MessageDigest.getInstance("SHA-1")
		.digest(sb.toString().getBytes());

	    StringBuilder sbuilder = new StringBuilder();
	    // Formatting a byte with %02x writes its unsigned value, so -1 becomes ff and 10 becomes
	    // 0a.
	    for (byte b : hash) {
		sbuilder.append(String.format("%1$02x",b));
	    }
	    return sbuilder.toString();
	} catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE,
		       "Can't create content hash for pathway "
		       + pathway.getId(), e);

	    return null;
	}
    }

    /**
     * Parses the GPML file named by the first argument and prints the pathway without storing or
     * linking it.
     */
    public static void main (String[] argv)
	throws IOException, ParsingException, RegistryException {
	BDbPathwayRegistry reg = new BDbPathwayRegistry();
	InputStream is = new FileInputStream(argv[0]);
	Pathway p = reg.parseGpml(is);
	System.out.println("p = " + p);
    }
}
