package tripod.core;

/**
 * A registry interface to manage projects 
 */
public interface ProjectRegistry extends EntityRegistry {
	
}
