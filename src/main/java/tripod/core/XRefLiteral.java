package tripod.core;

/**
 * Predefined literal identifiers for various public data sources.
 */
public enum XRefLiteral {
    /** NCBI PUBCHEM (PubChem Compound)
     */
    PubChem ("http://pubchem.ncbi.nlm.nih.gov"),
    
    /** PubMed Literature database of biomedical citations
     */
    PubMed ("http://www.ncbi.nlm.nih.gov/sites/entrez?db=PubMed"),
    
    ChEMBL ("http://www.ebi.ac.uk/chembl"),

    /** Protein Data Bank
     */
    PDB ("http://www.rcsb.org"),
    
    BindingDB ("http://www.bindingdb.org"), 
    
    
    UniProtKB("http://www.uniprot.org/uniprot")
    ;

    /**
     * Base site URL of each literal, set once by the constructor and returned by url().
     */
    private final String url;

    XRefLiteral (String url) {
        this.url = url;
    }

    /**
     * Literal source url
     */
    public String url () { return url; }
}
