package tripod.core;

import java.util.Map;

/**
 * Interface for document registry service
 */
public interface DocumentRegistry extends EntityRegistry {

	/**
	 * Register PubMed documents; multiple parameter form
	 *
	 * @param pmids element to be registered
	 * @param params additional parameters
	 *
	 * @return an array of registered objects.
	 */
	Document[] registerPubMedDocuments(String[] pmids, long... params)
		throws RegistryException;

	/**
	 * Register PubMed Documents; option form
	 *
	 * @param elements element to be registered
	 * @param options custom registration option
	 *
	 * @return an array of registered objects.
	 */
	Document[] registerPubMedDocuments(String[] elements,
		Map<String,String> options)
		throws RegistryException;
}
