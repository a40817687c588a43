package tripod.core;

/**
 * Edge definition
 * 
 * Link represents a node/edge relationship, specifically Source -> Target.
 */
public interface LinkEntity extends Entity {
	/**
	 * Links are directed Source -> Target. getOtherLink returns the end opposite the id given, so
	 * passing getSource() yields getTarget(). The annotation is any Object, stored under LinkAnno,
	 * and may be absent.
	 */
	public static final long serialVersionUID = 6417123217042991358L;

	/**
	 * Link annotation.
	 * This is an optional property that retrieved to contain any custom 
	 * Java object representing an annotation for the link for example 
	 * related literature, cross references. Association, inhibition and 
	 * activation scores.
	 */
	public static final String LinkAnno = "LinkAnno";

	/**
	 * Add an annotation to the Link. 
	 * @param annoObject 
	 */
	void setAnnotation (Object annoObject);

	/**
	 * Returns the annotation object associated with the link
	 * @return the annotation object
	 */
	Object getAnnotation ();

	/**
	 * Return a Entity Id of the source (left) of the link
	 * @return Entity Id
	 */
	String getSource();

	/**
	 * Return the Entity Id of the destination (right) of the link
	 * @return Entity Id
	 */
	String getTarget();

	/**
	 * Use the link to traverse to the next entity within the link.
	 *
	 * @param sourceOrTarget entity Id that starts the traversal
	 * @return either source or target depending on the direction of the
	 *         specified next segment   
	 */
	String getOtherLink(String sourceOrTarget);

}
