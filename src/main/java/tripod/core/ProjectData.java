package tripod.core;

/**
 * A object to represent an Project
 * 
 *
 */
public interface ProjectData extends EntityData<Project>{

	/**
	 * Probe compounds of this project. getProbe narrows this to the probe for one scaffold.
	 */
	Compound[] getProbes();

	/**
	 * @return list of scaffold with only associated probes
	 */
	Fragment[] getScaffolds();

	/**
	 * Returns a probe associated and active with this project
	 * @param fragment
	 * @return the probe
	 */
	Compound getProbe(Fragment fragment);

	/**
	 * Activity for the given scaffold fragment, the same fragment passed to getProbe.
	 */
	Activity getActivity (Fragment fragment);
	
	/**
	 * returns assay category names
	 * @return the category names
	 */
	String[] getAssayCategories();
	/**
	 * list all assay entities of a given category associated with the probes in this project
	 * @param category
	 * @return the assays
	 */
	Assay[] getAssays(String category);

	/**
	 * list all assay entities associated with the probes in this project
	 * @return the assays
	 */
	Assay[] getAssays();
}
