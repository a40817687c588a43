package tripod.core;

/**
 * Project bundles together knowledge about one or more compounds
 * Assays are associated with target, and probes/scaffolds
 */
public interface Project extends Entity {
	public static final long serialVersionUID = -164069905472819799L;

	/**
	 * Property keys, each prefixed "Project".
	 */
	public static final String Source = "ProjectSource";
	public static final String Category = "ProjectCategory";
	public static final String Grant = "ProjectGrant";
	public static final String ExtId = "ProjectExtId";
	public static final String SummaryAssay = "ProjectSummaryAssay";
	public static final String Assays = "ProjectAssays";
	public static final String Probes = "ProjectProbes";
	public static final String Scaffolds = "ProjectScaffolds";

	/**
	 * Return the external Id that might related to this project
	 * @return the external Id
	 */
	public String getExtId();
	
	/**
	 * Associate the given assays with this project
	 * @param assays
	 */
	public void addAssays (String... assays);
	/**
	 * Read-side counterpart of addAssays.
	 */
	public String[] getAssays ();

	/**
	 * Associate the given probes with this project
	 * @param ProbeIds
	 */
	public void addProbes (String... ProbeIds);
	/**
	 * Read-side counterpart of addProbes.
	 */
	public String[] getProbes ();

	/**
	 * Associate the given scaffolds with this project
	 * @param ScaffoldIds
	 */
	public void addScaffolds (String... ScaffoldIds);
	/**
	 * Read-side counterpart of addScaffolds.
	 */
	public String[] getScaffolds ();
	

}
