package tripod.core;

import java.io.InputStream;

/**
 * A registry to manage pathways and related biological entities
 * 
 */
public interface PathwayRegistry extends EntityRegistry {

	/**
	 * Register pathway models, using pathway database identifies.
	 * @param pathwayId pathway map identifier to be resolved by the system implementation
	 * @param xrefs set of cross reference identifiers desired form linking with registry entity
	 * @return the registered pathway entities
	 * @throws Exception
	 */
	Pathway [] registerWikiPathway (String[] pathwayId, String...xrefs) throws Exception;

	/**
	 * Single-stream variant: the definition is read from the stream, and one Pathway is returned
	 * instead of an array.
	 */
	Pathway registerWikiPathway (String[] pathwayId, InputStream stream) throws Exception;
}
