/*
 * Stores Entrez Gene records in a Berkeley DB entity registry and indexes them by gene id, symbol,
 * synonyms and HPRD/HGNC/MIM cross-references. Genes arrive in three ways: as tab-separated lines
 * read by register(config, InputStream), as Gene objects passed to register(config, Object), or as
 * ids given to registerEntrezGenes. For ids, a missing record is fetched as XML from the Entrez
 * esearch and efetch services and parsed by EntrezGeneParser. Every path that registers a gene
 * stores it with xput, queues it for indexing and calls addLinkToTarget, which links the gene both
 * ways to targets found by symbol in a TargetRegistry. That TargetRegistry is looked up lazily on
 * first registration. The protected index methods override base-class hooks to add the
 * gene-specific Lucene fields and keyword analyzers.
 */
package tripod.core.bdb;

import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import gov.nih.ncgc.util.XmlTwig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.w3c.dom.NodeList;

import tripod.core.DefaultGene;
import tripod.core.Entity;
import tripod.core.EntityStreamPager;
import tripod.core.Gene;
import tripod.core.GeneRegistrationConfig;
import tripod.core.GeneRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;

public class BDbGeneRegistry extends BDbEntityRegistry
	implements GeneRegistry {
	static private final Logger logger =
		Logger.getLogger(BDbGeneRegistry.class.getName());

    /**
     * The id to fetch is appended as "&id=<geneid>"; the response is one Entrez Gene XML record.
     */
    static final private String EFETCH_URL =
	"http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=gene&retmode=xml";
    /**
     * The search term is appended as is; registerGene uses it to turn an Ensembl id into an Entrez
     * gene id.
     */
    static final private String ESEARCH_URL =
	"http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=gene&term=";

    static private final int VERSION = 1;
    static private final String RegistryName = "GeneRegistry";

    static final private Set<String> EntrezSearchField =
	new HashSet<String>();
    static {
	String[] fields = {
	    "uid",
	    "taxid"
	};
	EntrezSearchField.addAll(Arrays.asList(fields));
    }
    
    /**
     * Builds a XOM document from an efetch response, and each accessor runs an XPath query over
     * it. geneId, symbol, description and chromosome return null when their element is missing,
     * while geneType and taxid call get(0) directly and throw on a missing node.
     */
    static class EntrezGeneParser {
	nu.xom.Element root;
	nu.xom.Document doc;
	XmlTwig twig;

	public EntrezGeneParser (InputStream is) throws Exception {
	    nu.xom.Builder builder = new nu.xom.Builder ();
	    // The parser owns the stream and closes it even when the build fails, so callers pass
	    // url.openStream() directly.
	    try {
		doc = builder.build(is);
	    }
	    finally {
		is.close();
	    }
	}

	public String geneId () {
	    nu.xom.Nodes nodes = doc.query("//Gene-track_geneid");
	    if (nodes.size() > 0) 
		return nodes.get(0).getValue();
	    return null;
	}

	/**
	 * Throws NumberFormatException if the type text is not an integer.
	 */
	public int geneType () {
	    return Integer.parseInt
		(doc.query("//Entrezgene_type").get(0).getValue());
	}

	public String taxid () {
	    return doc.query
		("//Entrezgene_source/BioSource/BioSource_org/Org-ref/Org-ref_db/Dbtag/Dbtag_tag/Object-id/Object-id_id")
		.get(0).getValue();
	}

	public String symbol () {
	    nu.xom.Nodes nodes = doc.query
		("//Entrezgene_gene/Gene-ref/Gene-ref_locus");
	    if (nodes.size() > 0)
		return nodes.get(0).getValue();
	    return null;
	}

	public String description () {
	    nu.xom.Nodes nodes = doc.query("//Entrezgene_summary");
	    if (nodes.size() > 0)
		return nodes.get(0).getValue();
	    return null;
	}

	/**
	 * Returns every synonym in document order, or an empty array when none are present.
	 */
	public String[] synonyms () {
	    Vector<String> syns = new Vector<String>();
	    nu.xom.Nodes nodes = doc.query("//Gene-ref_syn_E");
	    for (int i = 0; i < nodes.size(); ++i)
		syns.add(nodes.get(i).getValue());	
	    return syns.toArray(new String[0]);
	}

	/**
	 * Returns the SubSource_name of the first SubSource whose subtype element carries
	 * value="chromosome". The attribute check comes first so that subtypes without a value
	 * attribute are skipped instead of throwing.
	 */
	public String chromosome () {
	    nu.xom.Nodes nodes = doc.query("//SubSource");
	    for (int i = 0; i < nodes.size(); ++i) {
		nu.xom.Node node = nodes.get(i);
		nu.xom.Nodes subtype = node.query("SubSource_subtype");
		if (subtype.size() != 0) {
		    if (((nu.xom.Element)subtype.get(0)).getAttribute("value")
			!=null && ((nu.xom.Element)subtype.get(0)).
			getAttributeValue("value").equals("chromosome"))
			return node.query("SubSource_name").get(0)
			    .getValue();
		}
	    }
	    return null;
	}

	/**
	 * Looks for the first Dbtag whose Dbtag_db text equals db. It prefers the numeric Object-id_id
	 * over Object-id_str, and takes each only when exactly one matches. If a matching Dbtag has
	 * neither, the loop moves on to later Dbtags, and the method returns null when nothing fits.
	 */
	public String getDbXref (String db) {
	    nu.xom.Nodes nodes = doc.query
		("//Entrezgene_gene/Gene-ref/Gene-ref_db/Dbtag");	    
	    for (int i = 0; i < nodes.size(); ++i) {
		nu.xom.Node node = nodes.get(i);
		if (node.query("Dbtag_db").get(0).getValue().equals(db)) {
		    nu.xom.Nodes values = node.query("Dbtag_tag/Object-id/Object-id_id");
		    if (values.size() == 1)
			return values.get(0).getValue();
		    values = node.query("Dbtag_tag/Object-id/Object-id_str");
		    if (values.size() == 1)
			return values.get(0).getValue();
		}
	    }
	    return null;
	}

	public Gene getGene () {
	    DefaultGene gene = new DefaultGene ();
	    gene.setGeneid(geneId());
	    gene.setChromosome(chromosome());
	    gene.setDescription(description());
	    gene.setSymbol(symbol());
	    gene.setSynonyms(synonyms());
	    gene.setTaxid(taxid());
	    // Each cross-reference is stored as a one-element array, and that element is null when the
	    // record lacks the reference.
	    gene.set("hgnc", new String[]{getDbXref("HGNC")});
	    gene.set("ensemble", new String[]{getDbXref("Ensembl")});
	    gene.set("hprd", new String[]{getDbXref("HPRD")});
	    gene.set("mim", new String[]{getDbXref("MIM")});
	    return gene;
	}
    }

    /**
     * Wraps an esearch response. getGeneIds returns null when Count is zero or less, when an
     * ErrorList element is present, or when parsing fails (the failure is logged). Otherwise it
     * returns the text of every Id element in order.
     */
    static class EntrezGeneSearchResults {
	XmlTwig twig;

	public EntrezGeneSearchResults (InputStream is) throws Exception {
	    twig = new XmlTwig (is);
	}

	public String[] getGeneIds () {
	    try {
		int count = Integer.parseInt
		    (twig.getElementValue("eSearchResult/Count"));
		if (count <= 0)
		    return null;
		
		NodeList list = twig.getDocument().getElementsByTagName
		    ("ErrorList");
		if (list.getLength() != 0)
		    return null;
		
		list = twig.getDocument().getElementsByTagName("Id");
		String[] geneids = new String[list.getLength()];
		for (int i = 0; i < list.getLength(); ++i) {
		    org.w3c.dom.Element elm = (org.w3c.dom.Element)
			list.item(i);
		    geneids[i] = XmlTwig.getElementValue(elm, "Id");
		}

		return geneids;
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Parsing Entrez Gene results", ex);
	    }
	    return null;
	}
    }

    /**
     * Set on first use by register(config, InputStream) or registerGene(conf, Gene);
     * addLinkToTarget needs it to be non-null.
     */
    private TargetRegistry targetRegistry = null;

    protected BDbGeneRegistry () {
    }

    public int getVersion () { return VERSION; }
    public String getName () { return RegistryName; }
    public Class<? extends Entity> getEntityClass () { return DefaultGene.class; }
   
    /**
     * These names match the custom indexes and keyword-analyzed fields below, and getIndexingText
     * reads the same names from each gene.
     */
    static final String[] INDEX_FIELDS;
    static {
	String[] fields = {
	    "symbol","geneid",
	    "Synonyms", "hprd", "hgnc", "mim"
	};
	INDEX_FIELDS = fields;
    }

    /**
     * Each secondary index is keyed by string. registerGene looks up the "geneid" index to find an
     * existing record before it goes to the network.
     */
    protected void initCustomIndexes () throws Exception {
	initIndex ("geneid", EntityStringKeyCreator.class);
	initIndex ("symbol", EntityStringKeyCreator.class);
	initIndex ("Synonyms", EntityStringKeyCreator.class);
	initIndex ("hprd", EntityStringKeyCreator.class);
	initIndex ("hgnc", EntityStringKeyCreator.class);
	initIndex ("mim", EntityStringKeyCreator.class);
    }

    protected String[] getSearchIndexFields () {
	return INDEX_FIELDS;
    }

    /**
     * Each field is indexed but not stored. The getSynonyms loop needs a non-null array.
     */
    protected void indexEntityFields (Document doc, Entity e) {
	super.indexEntityFields(doc, e);
	if (!(e instanceof Gene))
	    return;
	    
	Gene gene = (Gene)e;
	String field = gene.getGeneid();	
	if (field != null) {
	    doc.add(new Field ("geneid", field, Field.Store.NO, 
									    Field.Index.ANALYZED));
	}
	field = gene.getSymbol();
	if (field != null) {
	    doc.add(new Field ("symbol", field, Field.Store.NO, 
									    Field.Index.ANALYZED));
	}
       
	for (String key : gene.getSynonyms()) {
	    doc.add(new Field ("Synonyms", key, Field.Store.NO, 
				    Field.Index.ANALYZED));
	}

	// extids starts with a space so that it stays apart from the full name. The Ensembl id appears
	// only inside "text", and "text" is added only when a description exists. For example, desc
	// "kinase", no full name and Ensembl "ENSG1" give "kinase  ENSG1".
	String extids = " ";
	extids+=(gene.getEnsemble()!=null) ? gene.getEnsemble() : "";
	
	field = gene.getHprd();
	if (field != null) {		    
	    doc.add(new Field("hprd",field, Field.Store.NO, 
				    Field.Index.ANALYZED));
	}
	field = gene.getHgnc();
	if (field != null) {		  
	    doc.add(new Field("hgnc",field, Field.Store.NO, 
				    Field.Index.ANALYZED));
	}
	field = gene.getMim();
	if (field != null) {		    
	    doc.add(new Field("mim",field, Field.Store.NO, 
				    Field.Index.ANALYZED));
	}
	
	String desc = gene.getDescription();
	String fullname = (gene.getFullName()==null) ? "" : gene.getFullName();

	if (desc != null) {
	    doc.add(new Field ("text", desc+" "
			       +fullname+extids,
			       Field.Store.NO, Field.Index.ANALYZED));	
	}
    }
    
    /**
     * Keyword analyzers keep each value as one exact token. A symbol or a cross-reference id is
     * then matched whole rather than split by the default analyzer.
     */
    protected Analyzer getSearchIndexAnalyzer () {
	PerFieldAnalyzerWrapper anal = (PerFieldAnalyzerWrapper)
	    super.getSearchIndexAnalyzer();
	anal.addAnalyzer("geneid", new KeywordAnalyzer ());
	anal.addAnalyzer("symbol", new KeywordAnalyzer ());
	anal.addAnalyzer("Synonyms", new KeywordAnalyzer ());
	anal.addAnalyzer("hprd", new KeywordAnalyzer ());
	anal.addAnalyzer("hgnc", new KeywordAnalyzer ());
	anal.addAnalyzer("mim", new KeywordAnalyzer ());
	
	return anal;
    }
    
    /**
     * Returns the union of the base terms and every non-null value of INDEX_FIELDS. The set drops
     * a value shared by several fields, such as a symbol that also appears as a synonym.
     */
    protected Collection<String> getIndexingText (Entity entity) {
	Set<String> terms = new HashSet<String>();
	terms.addAll(super.getIndexingText(entity));
	
	if (!(entity instanceof Gene))
	    return terms;
		
	for (String field : INDEX_FIELDS) {
	  String vals[] = entity.get(field, new String[0]);
	    for (String val : vals) { 
		if (val != null)
		    terms.add(val);
	    }
	}
	return terms;
    }

    /**
     * Results keep the order of geneIds. registerGene(config, String) catches its own failures and
     * returns null, so a failed id is dropped and the rest of the batch carries on.
     */
    public Gene[] registerEntrezGenes (String[] xrefs, 
						String... geneIds) throws RegistryException {
	Vector<Gene> genes = new Vector<Gene>();
	try {
	    GeneRegistrationConfig config = new GeneRegistrationConfig (xrefs);
	    for (String geneid : geneIds) {
		Gene gene = registerGene (config, geneid);
		if (gene != null)
		    genes.add(gene);
	    }
	    return genes.toArray(new Gene[0]);
	}
	catch (Exception e) {
	    logger.log(Level.SEVERE, "Error getting Entrez gene info", e);
	    throw new RegistryException ("Getting Entrez gene info", e);
	}
    }

    public Gene[] registerEntrezGenes(String[] xrefs, 
				      final Map<String,String> fields)
	throws RegistryException {
	throw new RegistryException ("registerEntrezGenes method not supported");
    }

    /**
     * Resolution order: the geneid index, then the primary key, then an Ensembl-to-Entrez mapping,
     * then an efetch of the record. A record found or fetched is passed to registerGene(conf,
     * Gene), which merges it and stores it again.
     */
    protected Gene registerGene (RegistrationConfig config,
				 String geneid) {
	try {
	    DatabaseEntry key = new DatabaseEntry ();
	    DatabaseEntry data = new DatabaseEntry ();
	    // String.valueOf turns a null geneid into the key "null" here, but the later startsWith
	    // call then throws, and that exception is caught below as a null result.
	    StringBinding.stringToEntry(String.valueOf(geneid), key);

	    // first check by the gene id and then by the registry gene
	    // id.
	    if (OperationStatus.SUCCESS == xget (getIndex("geneid"), key, data))
		return registerGene (config, 
				     entryToEntity (data, Gene.class));

	    if (OperationStatus.SUCCESS == xget (key, data))
		return registerGene (config, entryToEntity (data, Gene.class));

	    // Only the first Id in the esearch response is used; no Id at all gives null.
	    if (geneid.startsWith("ENSG")) {
		// this is for an ensembl record, so lookup the entrez
		// gene id, then we can retrieve the record
		URL url = new URL (ESEARCH_URL + geneid);
		nu.xom.Builder builder = new nu.xom.Builder ();
		InputStream es = url.openStream();
		nu.xom.Document doc;
		try {
		    doc = builder.build(es);
		}
		finally {
		    es.close();
		}
		nu.xom.Nodes nodes = doc.query("//Id");
		if (nodes.size() <= 0) {
		    return null;
		}
		geneid = nodes.get(0).getValue();
	    }
	    // An empty id returns null without any network call.
	    if (geneid.equals(""))
		return null;
		    
	    URL url = new URL (EFETCH_URL+"&id="+geneid);
	    EntrezGeneParser ezDoc = new EntrezGeneParser (url.openStream());
	    Gene gene = ezDoc.getGene(); 
	    // An efetch response without Gene-track_geneid counts as not found.
	    if (gene.getGeneid() == null) {
		logger.warning("Can't retreive Entrez Gene record: "+geneid);
		return null;
	    }
					
	    return registerGene (config, gene);
	}
	catch (IOException ex) {
	    logger.log(Level.SEVERE, "GENEID "+geneid, ex);
	}
	catch (Exception e) {
	    logger.log(Level.SEVERE, "GENEID "+geneid, e);
	    e.printStackTrace();
	}
	
	return null;

    } 

    /**
     * Fetches one fixed Entrez record and prints each parsed field as a manual check of
     * EntrezGeneParser.
     */
    public static void main (String[] argv) throws Exception {
	URL url = new URL ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=gene&retmode=xml&id=100322865");
	
	EntrezGeneParser ezDoc = new EntrezGeneParser (url.openStream());
	    Gene gene = ezDoc.getGene(); 
	    System.out.println("gene.getGeneid() = " + gene.getGeneid());
	    System.out.println("gene.getSymbol() = " +gene.getSymbol());
	    System.out.println("gene.getChromosome() = "+gene.getChromosome());
	    System.out.println("gene.getDescription() = "+gene.getDescription());
	    System.out.println("gene.getGeneid() = "+gene.getGeneid());
	    System.out.println("gene.getSynonyms() = "+Arrays.toString(gene.getSynonyms()));
	    System.out.println("gene.getTaxid() = "+gene.getTaxid());

	    System.out.println("gene.getEnsemble() = "+gene.getEnsemble());
	    System.out.println("gene.getHgnc() = "+gene.getHgnc());
	    System.out.println("gene.getHprd() = "+gene.getHprd());
	    System.out.println("gene.getMim() = "+gene.getMim());
    }


    /**
     * Searches the target registry's "TargetGene" field for the gene symbol in pages of 10. It
     * adds the link in both directions, and nlink counts target-gene pairs. If targetRegistry has
     * not yet been set, this throws.
     */
    public void addLinkToTarget(RegistrationConfig config, Gene gene) throws RegistryException {
	if (gene.getSymbol() == null) {
	    logger.warning("Gene "+gene.getId()+" had no symbol to search with, no links will be made");
	    return;
	}
	InputStream searchStream= targetRegistry.findEntities("TargetGene",gene.getSymbol());
	EntityStreamPager<Entity> pager = new EntityStreamPager<Entity>(10, searchStream);
	pager.start();
	Vector<Entity> page = new Vector<Entity>();
	int nlink=0, count=0;
	while (pager.nextPage(page)) {
	    for (Entity  ent : page) {
		addLink (config.getXRefs(), Target.class, gene.getId(), ent.getId());
		targetRegistry.addLink(config.getXRefs(), Gene.class, ent.getId(), gene.getId());
		nlink++;
	    }
	}

	if (nlink > 0)
	    logger.warning("Made links to "+nlink+"target for gene symbol "+gene.getSymbol());
    }
    

    /**
     * Reads tab-separated columns: 0 taxid, 1 gene id, 2 symbol, 4 synonyms split on "|", 5
     * "DB:id" cross-references split on "|", 6 chromosome, 8 description, 9 gene type, 10 symbol,
     * 11 full name. A "-" marks a missing value. A line with fewer than 12 columns throws, and the
     * whole load stops with a RegistryException.
     */
    public void register(RegistrationConfig config, InputStream is) throws RegistryException {
	if (targetRegistry==null)
	    targetRegistry = (TargetRegistry)getRegistry(BDbTargetRegistry.class);
	BufferedReader br = new BufferedReader ( new InputStreamReader (is));
	try {
	    String line = null;
	    while ((line = br.readLine()) != null) {
		line = line.trim();
		String[] toks = line.split("\t");
		DefaultGene gene = new DefaultGene ();
		gene.setTaxid(toks[0]);
		gene.setGeneid(toks[1]);
		if (!toks[2].equals("-"))
		    gene.setSymbol(toks[2]);
		// Column 10 comes after column 2, so it wins when both are present.
		if (!toks[10].equals("-"))
		    gene.setSymbol(toks[10]);
		if (!toks[6].equals("-"))
		    gene.setChromosome(toks[6]);
		if (!toks[8].equals("-"))
		    gene.setDescription(toks[8]);
		if (!toks[9].equals("-"))
		    gene.setGeneType(toks[9]);
		if (!toks[4].equals("-")) {
		    String[] syns = toks[4].split("\\|");
		    gene.setSynonyms(syns);
		}
		if (!toks[11].equals("-"))
		    gene.setFullName(toks[11]);
		if (!toks[5].equals("-")) {
		    String[] dbtoks = toks[5].split("\\|");
		    for (String dbtok: dbtoks) {
			// The limit of 2 splits only at the first colon, so "MIM:601" gives ["MIM","601"] and
			// "HGNC:HGNC:5" keeps "HGNC:5" as the id.
			String[] entrytoks = dbtok.split(":", 2);
			if (entrytoks[0].equals("Ensembl"))
			    gene.set("ensemble",new String[]{entrytoks[1]});
			else if (entrytoks[0].equals("HPRD"))
			    gene.set("hprd",new String[]{entrytoks[1]});
			else if (entrytoks[0].equals("MIM"))
			    gene.set("mim",new String[]{entrytoks[1]});
			else if (entrytoks[0].equals("HGNC"))
			    gene.set("hgnc",new String[]{entrytoks[1]});
		    }
		}	
		DatabaseEntry key = new DatabaseEntry();
		DatabaseEntry data = new DatabaseEntry();
		// key is passed to getNextId first and only then rebound to the gene id, so the record is
		// stored under its Entrez gene id.
		gene.setId(getNextId(key));
		StringBinding.stringToEntry(gene.getGeneid(), key);
		gene.addXRef(config.getXRefs());
		xput(gene,key,data);
		// In this path links are made before indexing is queued; registerGene does it the other
		// way round.
		addLinkToTarget(config, gene);
		enqueueIndexing(gene);	
		logger.info("Registered "+gene.getGeneid()+" ("+gene.getSymbol()+")");
	    }
	}
	catch (Exception e) {
	    throw new RegistryException (e);
	}
    }

    public Entity register (RegistrationConfig config, Object input)
	throws RegistryException {
	// This check runs outside the try block, so a non-Gene input surfaces as
	// IllegalArgumentException and is not wrapped.
	if (!(input instanceof Gene))
	    throw new IllegalArgumentException ("Not an instance of Gene");
	
	try {
		Gene gene = (Gene)input;						
		return registerGene(config, gene);
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Gene registration", ex);
	    throw new RegistryException("Gene registration", ex);
	}
    }

    /**
     * When a gene id is given, the stored record (or else a freshly fetched one) replaces the
     * input. The input then only fills fields the replacement leaves null. For example, input
     * symbol "ABC" with stored chromosome "7" and no stored symbol yields both values.
     */
    protected Gene registerGene (RegistrationConfig conf, Gene gene) 
	throws Exception {
		if (targetRegistry==null)
		targetRegistry = (TargetRegistry)getRegistry(BDbTargetRegistry.class);
	if (conf == null)
	    throw new IllegalArgumentException ("Invalid Gene configuration");

	DatabaseEntry key = new DatabaseEntry ();
	DatabaseEntry data = new DatabaseEntry();

	Gene old=gene;
	if (gene.getGeneid() != null) {
	    StringBinding.stringToEntry(gene.getGeneid(), key);
	    if (OperationStatus.SUCCESS == 
		xget(getIndex("geneid"), key, data)) {
		gene = entryToEntity (data, Gene.class);
	    }
	    else {
		URL url = new URL (EFETCH_URL+"&id="+gene.getGeneid());
		EntrezGeneParser ezDoc = new EntrezGeneParser
		    (url.openStream());	       
		gene = ezDoc.getGene(); 
	    }
	}
	// The input was not replaced (it has no gene id), so a copy gets a new registry id and is
	// stored in place of the caller's object.
	if (old == gene) {
	    DefaultGene copy = new DefaultGene(gene);
	    copy.setId(getNextId(key));
	    gene = copy;
	}
	else {
	    // A stored record keeps its existing id; only a record without one gets a new id.
	    if (gene.getId() == null) 
		((DefaultGene)gene).setId(getNextId(key));
	    if (old.getChromosome()!=null && gene.getChromosome()== null)
		gene.setChromosome(old.getChromosome());
	    if (old.getTaxid()!=null && gene.getTaxid()== null)
		gene.setTaxid(old.getTaxid());
	    if (old.getDescription()!=null && gene.getDescription()== null)
		gene.setDescription(old.getDescription());
	    if (old.getSymbol()!=null && gene.getSymbol()== null)
		gene.setSymbol(old.getSymbol());
	    if (old.getEnsemble()!=null && gene.getEnsemble()== null)
		gene.set("ensemble", new String[]{old.getEnsemble()});
	    if (old.getHprd()!=null && gene.getHprd()== null)
		gene.set("hprd", new String[]{old.getHprd()});
	    if (old.getHgnc()!=null && gene.getHgnc()== null)
		gene.set("hgnc", new String[]{old.getHgnc()});
	    if (old.getMim()!=null && gene.getMim()== null)
		gene.set("mim", new String[]{old.getMim()});
	}
	// The configured cross-references are added on every registration, including when an existing
	// record is stored again.
	gene.addXRef(conf.getXRefs());
	xput (gene, key, data);
	enqueueIndexing (gene);
	addLinkToTarget(conf, gene);
	logger.warning("Registered gene "+gene.getGeneid()+" "+gene.getEnsemble());
	return gene;
    }
}
