/*
 * Pathway entity whose id, name, source, description, diagram, node list and node hash are stored
 * as keyed properties in the inherited DefaultEntity store. String fields are wrapped in
 * one-element arrays and unwrapped by getValue, while the diagram and nodes are stored as the
 * arrays passed in. Equality and hashing use only the node hash string.
 */
package tripod.core;

public class DefaultPathway extends DefaultEntity implements Pathway {
	private static final long serialVersionUID = 564073716602126852L;

	/**
	 * Returns the first element of the array under field, or null when the key is absent, because
	 * the default is an empty array.
	 */
	protected String getValue (String field) {
		String[] value = get (field, new String[0]);
		return value.length > 0 ? value[0] : null;
	}
	
	/**
	 * Accepts any Pathway implementation. The other side must have id, name, source and nodes all
	 * non-null, and then only the hashes are compared, so pathways with different names but equal
	 * hashes are equal.
	 */
	public boolean equals (Object o) {
		if (!(o instanceof Pathway)) 
			return false;
		
		Pathway p = (Pathway)o;
		if (p.getPathwayId() == null || p.getPathwayName() == null
			|| p.getSource() == null || p.getNodes() == null)
			return false;
		return p.getHash() != null && p.getHash().equals(getHash());
	}

	/**
	 * Uses the same hash string that equals compares, so equal pathways hash alike.
	 */
	public int hashCode () {
		return getHash() != null ? getHash().hashCode() : 0;
	}
	
	/**
	 * getNodes falls back to an empty array, so an unset node list prints as 0 nodes.
	 */
	public String toString () {
		return "Pathway("+getId()+")[pid="+getPathwayId()
			+", name="+getPathwayName()+", "+getNodes().length
			+" nodes]";
	}
	
	public DefaultPathway () {}
	public DefaultPathway (Pathway pathway) {
		super (pathway);
	}
	
	public void setSource (String source) {
		set ("PathwaySource", new String[]{source});
	}

	/**
	 * The name is also written under the generic Name key.
	 */
	public void setPathwayName(String name) {
		set ("PathwayName", new String[]{name});
		set ("Name", new String[]{name});
	}

	public void setDescription(String desc) {
		set ("PathwayDescription", new String[]{desc});
	}

	public void setDiagram(Byte[] dgm) {
		set ("PathwayDiagram", dgm);
	}
	
	public void setHash (String hash) {
		set ("NodeHash", new String[]{hash});
	}

	public void setNodes(PathwayNode[] nodes) {
		set ("PathwayNodes", nodes);
	}
	
	/**
	 * The pathway id is also written under the generic Id key.
	 */
	public void setPathwayId(String id) {
		set ("PathwayId", new String[]{id});
		set ("Id", new String[]{id});
	}

	public String getSource() {
		return getValue ("PathwaySource");
	}

	public Byte[] getDiagram() {
		return get ("PathwayDiagram", new Byte[0]);
	}

	public String getPathwayName() {
		return getValue ("PathwayName");
	}

	public String getDescription() {
		return getValue ("PathwayDescription");
	}

	public PathwayNode[] getNodes() {
		return get ("PathwayNodes", new PathwayNode[0]);
	}

	public String getPathwayId() {
		return getValue ("PathwayId");
	}
	
	public String getHash () {
		return getValue ("NodeHash");
	}
}
