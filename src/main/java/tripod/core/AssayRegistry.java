package tripod.core;

/**
 * The overloads are told apart by their varargs types: int versions versus String xrefs.
 */
public interface AssayRegistry extends EntityRegistry {

    /**
     * @param ids  the assay ids
     * @return registered assays
     */
    Assay[] registerPubChemAssays(String[] ids, int... version) throws RegistryException ;
    
    Assay[] registerPubChemAssays(final String[] ids, final String... xrefs) throws RegistryException ;
 
    /**
     * A call with only ids resolves to this fixed-arity form, not to a varargs overload.
     */
    Assay[] registerPubChemAssays(String[] ids) throws RegistryException;

}
