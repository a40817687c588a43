package tripod.core;

/**
 * Gene definition
 */
public interface Gene extends Entity {
	public static final long serialVersionUID = 4221377883422831728L;

	/**
	 * NCBI Taxonomy identifier
	 */
	public static final String Taxid = "taxid";
	/**
	 * NCBI Gene recognizable gene identifier, Entrez ID
	 */
	public static final String Geneid = "geneid";
	/**
	 * NCBI Gene symbol
	 */
	public static final String Symbol = "symbol";
	/**
	 * NCBI Gene synonyms
	 */
	public static final String Synonyms = "Synonyms";
	/**
	 * NCBI Gene chromosomal location
	 */
	public static final String Chromosome = "chromosome";
	/**
	 * Short description of gene
	 */
	public static final String FullName= "fullname";
	/**
	 * NCBI Gene type
	 */
	public static final String Type = "type";
	/**
	 * Gene Ontology identifier. The actual database can be found on the Gene
	 * Ontology Web site, http://www.geneontology.org.
	 */
	public static final String Goids = "goids";
	/**
	 * Gene Ontology term (as in the name field in the &quot;terms&quot;
	 * table at the following Web site:
	 * http://www.geneontology.org/doc/GO.indices.shtml#terms)
	 */
	public static final String Goterms = "goterms";
	/**
	 * Gene Ontology categories
	 */
	public static final String Gocats= "gocats";
	/**
	 * PUBMED IDs
	 */
	public static final String Pubmedids = "pubmedids";

	/**
	 * Property keys for the ids read by getEnsemble, getHprd, getMim and getHgnc. Like the other
	 * Gene keys they are lower-case.
	 */
	public static final String Ensemble = "ensemble";
	public static final String Hprd = "hprd";
	public static final String Mim = "mim";
	public static final String Hgnc = "hgnc";

	/**
	 * Set the NCBI Taxonomy identifier
	 *
	 * @param taxid
	 */
	void setTaxid(String taxid);

	/**
	 * @return get the NCBI Taxonomy identifier
	 */
	String getTaxid();


	/**
	 * Set the NCBI Gene recognizable gene identifier, Entrez ID
	 * @param geneid
	 */
	void setGeneid(String geneid);

	/**
	 * @return NCBI Gene recognizable gene identifier, Entrez ID
	 */
	String getGeneid();

	/**
	 * Counterpart of getSymbol.
	 */
	void setSymbol(String symbol);

	/**
	 * @return current gene symbol
	 */
	String getSymbol();

	/**
	 * Varargs, so callers pass any number of synonyms or one array; getSynonyms returns them as
	 * String[]. The matching key is the only capitalised one here, "Synonyms", so lookups must use
	 * that case.
	 */
	void setSynonyms(String...value);

	/**
	 * @return array describing the synonyms of this gene
	 */
	@Override
	String[] getSynonyms();

	/**
	 * Sets the chromosomal location of the gene
	 * @param chromosome
	 */
	void setChromosome(String chromosome);

	/**
	 * @return chromosomal location of the gene as reported by gene database.
	 */
	String getChromosome();

	/**
	 * Set a short description of the gene as reported by gene database.
	 * @param value
	 */
	void setDescription(String value);

	/**
	 * @return short description of the gene as reported by gene database.
	 */
	String getDescription();	

	/**
	 * Varargs counterpart of getGoIds.
	 */
	void setGoIds(String...value);

	/**
	 * Gene Ontology identifier applied for this gene forms tho following database
	 * http://www.geneontology.org.
	 * @return array of Gene Ontology identifiers applied for this gene.
	 */
	String[] getGoIds();

	/**
	 * Varargs counterpart of getGoTerms.
	 */
	void setGoTerms(String...value);

	/**
	 *
	 * @return Gene Ontology term array
	 */
	String[] getGoTerms();

	/**
	 * Varargs counterpart of getGoCats.
	 */
	void setGoCats(String...value);

	/**
	 * @return Gene Ontology categories
	 */
	String[] getGoCats();

	/**
	 * Varargs counterpart of getPubmedIds.
	 */
	void setPubmedIds(String...value);

	/**
	 * @return PUBMED IDs
	 */
	String[] getPubmedIds();

	/**
	 * @return NCBI gene type
	 */
	String getGeneType ();

	/**
	 * Counterpart of getGeneType.
	 */
	void setGeneType (String type);

	/**
	 * Sets the name of the gene
	 * @param value
	 */
	void setFullName(String value);

	/**
	 * @return the name of the gene
	 */
	String getFullName();

	/**
	 * These four are read-only here, since no setters for them are declared.
	 */
	String getEnsemble ();
	String getHprd ();
	String getMim ();
	String getHgnc ();
}
