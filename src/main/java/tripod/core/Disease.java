/*
 * Contract for a disease entity: identifier, names and synonyms, associated genes, chromosome,
 * external ids (MeSH, DiseasesDB, OMIM, ICD-10), a link, PubMed ids and a source label. Each value
 * has a getter and setter. String constants give lowercase key names paired with most accessors.
 */
package tripod.core;

public interface Disease extends Entity {
	static final long serialVersionUID = 1199162103348631838L;
	
	/**
	 * Key strings for the disease fields; getDescription has no matching constant here.
	 */
	static final String DiseaseIdentfier = "diseaseIdentifier";
	static final String PrimaryName = "primaryName";
	static final String Synonyms = "synonyms";
	static final String Genes = "genes";
	static final String Chromosome = "chromosome";
	static final String OmimId = "omimid";
	static final String ExternalLink = "link";
	static final String PubmedIds = "pubmedids";
	static final String ICD10 = "icd10";
	
	/**
	 * The source, MeSH and DiseasesDB keys pair with the accessors that follow.
	 */
	static final String Source = "source";
	static final String Mesh = "mesh";
	static final String DiseasesDB = "diseasesdb";
	
	/*
	 * MeSH ID
	 */
	String getMesh ();
	void setMesh (String mesh);
	
	String getDiseasesDb ();
	void setDiseasesDb (String diseasesDb);
	
	/*
	 * Source this Disease record comes from
	 */
	String getSource ();
	void setSource (String source);
	
	/*
	 * Disease Identifier
	 */
	String getDiseaseIdentifier ();
	void setDiseaseIdentifier (String diseaseIdentifier);
	
	String getPrimaryName ();
	void setPrimaryName (String primaryName);
	
	/**
	 * Synonyms, genes and PubMed ids are multi-valued and set through varargs; the other fields
	 * are single strings.
	 */
	String[] getSynonyms ();
	void setSynonyms (String... synonyms);
	
	String[] getGenes ();
	void setGenes (String... genes);

	String getChromosome ();
	void setChromosome (String chromosome);
	
	void setDescription (String description);
	String getDescription ();

	void setOmimId (String omimId);
	String getOmimId ();

	void setExternalLink (String externalLink);
	String getExternalLink ();
	
	void setPubmedIds (String... pubmedIds);
	String[] getPubmedIds ();	
	
	void setIcd10 (String icd10);
	String getIcd10 ();
}
