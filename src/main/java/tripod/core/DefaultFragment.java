/*
 * Fragment entity that keeps its structure, topology, formula, atom count and molecular weight as
 * keyed properties in the inherited DefaultEntity store rather than in fields. Setters wrap each
 * value in a one-element array under a Fragment-prefixed key, and getters read the same key back
 * with a cast.
 */
package tripod.core;

public class DefaultFragment 
	extends DefaultEntity implements Fragment {
	private static final long serialVersionUID = -6922997216296961132L;

	public DefaultFragment () {	
	}

	public DefaultFragment (String fragment) {
		// The structure string goes under the same FragmentStructure key that getStructure reads.
		set ("FragmentStructure", new String[]{fragment});
	}
	
	public DefaultFragment (Fragment f) {
		super (f);
	}

	public String getStructure () {
		return (String)get ("FragmentStructure");
	}

	public String getTopology () {
		return (String)get ("FragmentTopology");
	}
	
	public void setFormula (String formula) {
		set ("FragmentFormula", new String[]{formula});
	}
	public String getFormula () {
		return (String)get ("FragmentFormula");
	}

	public void setAtomCount (int count) {
		set ("FragmentAtomCount", new Integer[]{count});
	}
	public Integer getAtomCount () {
		return (Integer)get ("FragmentAtomCount");
	}

	public void setMolWt (double mw) {
		set ("FragmentMolWt", new Double[]{mw});
	}
	public Double getMolWt () {
		return (Double)get ("FragmentMolWt");
	}	
}
