/*
 * Registry contract for diseases: each method takes identifiers (Wikipedia names or OMIM ids) and
 * an input stream, and returns Disease records or throws RegistryException.
 */
package tripod.core;

import java.io.InputStream;

public interface DiseaseRegistry extends EntityRegistry {
	Disease[] registerWikipediaDiseases(String[] names, InputStream is)
		throws RegistryException;
	Disease[] registerOmimDiseases(String[] omimIds, InputStream is)
		throws RegistryException;
}
