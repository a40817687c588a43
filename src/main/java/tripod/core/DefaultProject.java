/*
 * Project entity that keeps an external id plus lists of assay, probe and scaffold identifiers as
 * keyed string arrays in the inherited DefaultEntity store. The external id is single-valued and
 * wrapped in a one-element array, while the lists are passed to add whole.
 */
package tripod.core;

public class DefaultProject extends DefaultEntity 
	implements Project {

	private static final long serialVersionUID = 6974462513642200730L;

	public DefaultProject () {}
	public DefaultProject (Project proj) {
		super (proj);
	}
	public DefaultProject (String entId) {
		super (entId);
	}
	
	/**
	 * Unwraps the first element of the array under field, giving null when the key is absent.
	 */
	protected String getValue (String field) {
		String[] value = get (field, new String[0]);
		return value.length > 0 ? value[0] : null;
	}

	/**
	 * Null is rejected here, so a stored ProjectExtId is never null when it comes through this
	 * setter.
	 */
	public void setExtId (String extId) { 
		if (extId == null) {
			throw new IllegalArgumentException
				("Null ExtId for Project");
		}
		set ("ProjectExtId", new String[]{extId});
	}
	public String getExtId () { return getValue ("ProjectExtId"); }
	
	/**
	 * Each add method passes its whole varargs array to the inherited add under its own Project
	 * key.
	 */
	public void addAssays (String... assays) { add ("ProjectAssays", assays); }
	public String[] getAssays () { return get ("ProjectAssays", new String[0]); }

	public void addProbes (String... probes) { add ("ProjectProbes", probes); }
	public String[] getProbes () { return get ("ProjectProbes", new String[0]); }

	public void addScaffolds (String... scaffolds) { 
		add ("ProjectScaffolds", scaffolds); 
	}
	public String[] getScaffolds () { 
		return get ("ProjectScaffolds", new String[0]); 
	}
}
