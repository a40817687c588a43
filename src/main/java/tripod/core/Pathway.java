package tripod.core;

/**
 * Pathway definition as a graph of various biologically relevant entities connected
 * via various types of links.
 */
public interface Pathway extends Entity {
	/**
	 * The keys below are "Pathway..." strings, except PathwayNodeHash, whose value is "NodeHash".
	 * Lookups must use the string as written. getHash and setHash carry the value used to spot a
	 * pathway already entered. The diagram is a boxed Byte[] rather than byte[], so any element
	 * may be null, and it must be converted element by element.
	 */
	public static final long serialVersionUID = -8851895786164316678L;


	/**
	 * @return the id of the Pathway
	 */
	public static final String PathwayId = "PathwayId";

	/**
	 * @return descriptive, and possibly standard, name of the pathway
	 */
	public static final String PathwayName = "PathwayName";


	/**
	 * @return short description of the pathway
	 */
	public static final String PathwayDescription = "PathwayDescription";

	/**
	 * @return node objects representing the nodes in the pathway
	 */
	public static final String PathwayNodes = "PathwayNodes";

	/**
	 * @return graphical diagram of the pathway
	 */
	public static final String PathwayDiagram = "PathwayDiagram";

	/**
	 * @return archived source from which the pathway map and entity was created
	 */
	public static final String PathwaySource = "PathwaySource";

	/**
	 * @return hash string for the pathway to identify previously entered entries to
	 * avoid duplication of the pathway data 
	 */
	public static final String PathwayNodeHash = "NodeHash";

	/**
	 * @return archived source from which the pathway map and entity was created
	 */
	public String getSource();

	/**
	 * @return graphical diagram of the pathway
	 */
	public Byte[] getDiagram();

	/**
	 * @return descriptive, and possibly standard, name of the pathway
	 */
	public String getPathwayName();

	/**
	 * @return short description of the pathway
	 */
	public String getDescription();

	/**
	 * @return node objects representing the nodes in the pathway
	 */
	public PathwayNode[] getNodes();

	/**
	 * @return identifier of the pathway chosen by the database to identify this particular pathway
	 */
	public String getPathwayId();

	/**
	 * @return hash string for the pathway to identify previously entered entries to
	 * avoid duplication of the pathway data 
	 */
	public String getHash();

	/**
	 * Sets the name of the pathway.
	 */
	public void setPathwayName(String pathwayName);

	/**
	 * Sets the source for the pathway
	 * @param source
	 */
	public void setSource(String source);

	/**
	 * Sets the curated description of the pathway
	 * @param description
	 */
	public void setDescription(String description);

	/**
	 * Set the list of nodes for this pathway
	 * @param nodes
	 */
	public void setNodes(PathwayNode[] nodes);

	/**
	 * Sets the graphical diagram of the pathway
	 * @param diagram
	 */
	public void setDiagram(Byte[] diagram);

	/**
	 * Sets the hash for a pathway to guarantee uniqueness.
	 * @param hash
	 */
	public void setHash (String hash);
}
