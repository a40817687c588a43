package tripod.core;

import java.io.InputStream;

/**
 * Compound registration subclass of {@link EntityRegistry}. This is a
 * basic interface for registering and searching compounds and implementations of
 * this interface will likely require {@link tripod.chem.indexer.ChemIndexer}
 * to index compounds.
 */

public interface CompoundRegistry extends EntityRegistry {

    /**
     * Register compounds via PubChem
     */
    public int registerPubChemCompounds(String[] xrefs, Assay... assays)
            throws RegistryException;

    /**
     * Variant that names the assay by its id string instead of passing Assay objects.
     */
    public int registerPubChemCompounds(String[] xrefs, String assayId)
            throws RegistryException;

    /**
     * Register specific PubChem compound IDs into the registry.
     */
    public Compound[] registerPubChemCompounds(String[] xrefs, long... cids)
            throws RegistryException;

    /**
     * Search by query
     */
    public InputStream findCompounds(CompoundQuery query)
            throws RegistryException;

    /**
     * Search by synonyms
     */
    public InputStream findCompoundsBySynonym(String... synonyms)
            throws RegistryException;
    
}
