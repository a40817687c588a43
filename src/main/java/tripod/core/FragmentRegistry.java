package tripod.core;

import java.util.Map;

/**
 * A registry interface to manage fragments 
 * 
 * Fragments are sub structures that scaffold analysis identifies as 
 * needing further investigation
 */
public interface FragmentRegistry extends EntityRegistry {
	/**
	 * Total number of skeletons, for paging through getSkeletons.
	 */
	int getSkeletonCount() throws RegistryException; 
	/**
	 * Paged by offset and limit; getSkeletonCount gives the total.
	 */
	Map<String,Integer> getSkeletons(int offset, int limit) throws RegistryException;
}
