package tripod.core;

/**
 * Target associated with a {@link Compound}.
 *
 */
public interface Target extends Entity {
	
	/**
	 * Serialization Id.
	 */
	public static final long serialVersionUID = -4803032839357726095L;
	
	/**
	 * List of "gene" symbols associated with this Target, a Target can have 
	 * multiple synonyms that might be used by different communities.
	 */
	public static final String Gene = "TargetGene";
	
	/**
	 * Source of biochemical data regarding to the target.
	 */
	public static final String Organism = "TargetOrganism";
	
	/**
	 * List keywords associated with a target.
	 */
	public static final String Keyword = "TargetKeyword";
	
	public static final String Sequence = "TargetSequence";
	
	/**
	 * List accession numbers associated with a target.
	 */
	public static final String Accession = "TargetAccession";
	
	/**
	 * The value is "TargetSequenceHash", not "TargetSeqHash"; refer to the constant.
	 */
	public static final String SeqHash = "TargetSequenceHash";
	/**
	 * List of PDB structures associated with a target.
	 */
	public static final String PDB = "TargetPDB";
	/**
	 * These keys keep the "Target" prefix, and no accessors for them are declared here. CellLine
	 * shares its name with Type.CellLine, but this one is a String key.
	 */
	public static final String InterPro = "TargetInterPro";
	public static final String CellLine = "TargetCellLine";
	public static final String EC = "TargetEC";
	public static final String Xtal = "TargetXtal";

	/**
	 * Sets the {@link Type} of target
	 */
	void setType (Type type);

	/**
	 * 
	 * @return {@link Type} of target
	 */
	Type getType ();
	
	/**
	 * Adds a list of accession numbers associated to this target
	 */
	void addAccession (String... accessions);

	/**
	 * 
	 * @return accessions associated with the target
	 */
	String[] getAccessions ();
	
	/**
	 * Adds a list of gene symbols to the target.
	 * @param symbols
	 */
	void addGene (String... symbols);

	/**
	 * 
	 * @return the target gene symbols.
	 */
	String[] getGenes ();
	
	/**
	 * Defines the source of the data associated with the
	 * target.
	 * @param organism
	 */
	void setOrganism (String organism);


	/**
	 * 
	 * @return the source of the data where the target was studied
	 */
	String getOrganism ();
	
	/**
	 * Adds a list of keywords associated with the Target.
	 * @param keywords
	 */
	void addKeyword (String... keywords);

	/**
	 * 
	 * @return the list of keywords associated with the target.
	 */
	String[] getKeywords ();
	
	
	/**
	 * Counterpart of getPDBs; the matching key is PDB.
	 */
	public void addPDB (String... pdbIds);
	public String [] getPDBs ();
	
	/**
	 * Target.Type is distinct from XRef.Type. Organism here is a kind of target, while the
	 * Organism key holds the data source.
	 */
	enum Type {
		Unknown,
		Protein,
		CellLine,
		ADMET,
		DNA,
		RNA,
		Tissue,
		Organism
	}
}
