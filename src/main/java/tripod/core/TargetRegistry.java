package tripod.core;

import java.util.Map;

/**
 * Registry that turns UniProtKB identifiers into Target entities.
 */
public interface TargetRegistry extends EntityRegistry {

	/**
	 * Register accession identifiers from UniProtKB into tripod
	 * representation of targets.
	 * 
	 * @param accessionIds that can be resolved against the UniProtKB database
	 * @param xrefs cross references to be associated with the access id
	 * @return the array of targets resolved from the accession
	 * @throws RegistryException thrown by the implementation
	 */
	Target[] registerUniProtTargets(String[] accessionIds, String... xrefs) throws RegistryException;

	/**
	 * Takes PDB ids in place of UniProtKB accessions, but still yields UniProt targets.
	 */
	Target[] registerUniProtTargetsByPDB(String[] pdbIds,String... xrefs) throws RegistryException;

	/**
	 * Same as registerUniProtTargets, with the cross references given as a String-to-String map.
	 */
	Target [] registerUniProtTargets(String[] accessionIds, Map<String,String> ids) throws RegistryException;
}
