package tripod.core;

import java.util.Map;

/**
 * Registry to manage genes
 */
public interface GeneRegistry extends EntityRegistry {

	/**
	 * Register Gene definitions using Entrez gene identifiers
	 * @param entrezIds
	 * @param xrefs desired cross reference identifiers
	 * @return array of {@link Gene} object interfaces.
	 * @throws RegistryException
	 */
	Gene[] registerEntrezGenes(String[] entrezIds, String... xrefs) throws RegistryException;

	/**
	 * Same registration as above, with the cross references given as a String-to-String map
	 * instead of varargs.
	 */
	Gene[] registerEntrezGenes(String[] entrezIds, Map<String,String> ids) throws RegistryException;	
}
