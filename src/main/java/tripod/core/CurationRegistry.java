package tripod.core;

/**
 * A sub-classed interface for curation registry
 */
public interface CurationRegistry extends EntityRegistry {
    /**
     * Lookup failures are reported as RegistryException.
     */
    Curation.Curator[] getCurators() throws RegistryException;
}
