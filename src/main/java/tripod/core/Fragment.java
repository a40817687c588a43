package tripod.core;

/**
 * A entity of type fragment is a substructure that scaffold generation analysis
 * identifies as requiring further investigation.
 * 
 * <p>
 * The Fragment registered via {@link FragmentRegistry} definitions will be
 * converted to the following specification. All molecules
 * will be stored in their corresponding topology.
 * 
 * <table border="1">
 * <tr>
 * <th>Topology</th>
 * <th>Description</th>
 * <th>Example</th>
 * </tr>
 * <tr>
 * <td>linear</td>
 * <td>A linear compound without branches</td>
 * <td>Molecule has only one component</td>
 * </tr>
 * <tr>
 * <td>cyclic</td>
 * <td>A single component with rings, but no branches</td>
 * <td>Molecule has only one component</td>
 * </tr>
 * <tr>
 * <td>branched</td>
 * <td>A single component with branches</td>
 * <td>Molecule has only one component</td>
 * </tr>
 * <tr>
 * <td>bridged</td>
 * <td>A branched compound with rings</td>
 * <td>Molecule has only one component</td>
 * </tr>
 * <tr>
 * <td>mixed</td>
 * <td>A compound with multiple fragments. Each fragment in the compound will
 * be one of the above basic topologies</td>
 * <td>Molecule has two or more components</td>
 * </tr>
 * </table>
 */
public interface Fragment extends Entity {
    /**
     * The String constants below are property keys, not values, and each carries the "Fragment"
     * prefix. getTopology returns one of the five names in the table above: linear, cyclic,
     * branched, bridged or mixed. Only mixed has more than one component. CompoundPrefix "&" marks
     * the inclusion of a Compound and is not a key.
     */
    public static final long serialVersionUID = -7438281353145291524L;

    /**
     * String readable object that represent this fragment.
     */
    public static final String Structure = "FragmentStructure";

    /**
     * A string that uniquely represent a {@link Fragment}
     */
    public static final String HashKey = "FragmentHashKey";

    /**
     * Molecular formula of this fragment
     */
    public static final String Formula = "FragmentFormula";

    /**
     * Number of atom for this fragment
     */
    public static final String AtomCount = "FragmentAtomCount";

    /**
     * Molecular weight of this fragment
     */
    public static final String MolWt = "FragmentMolWt";
    
    /**
     * One of the topologies used to describe molecular structure
     */
    public static final String Topology = "FragmentTopology";
    
    /**
     * RGroup scaffold string
     */
    public static final String RGroupScaffold = "FragmentRGroupScaffold";
    
    /**
     * RGroupLabels
     */
    public static final String RGroupLabels = "FragmentRGroupLabels";

    /**
     * Compound registered in the system that contains this fragment
     */
    public static final String Compound = "FragmentCompound";

    /**
     * Prefix to mark inclusion of {@link Compound}
     */
    public static final String CompoundPrefix = "&";

    /**
     * @return one of the molecular topologies described above
     */
    public String getTopology ();
    
    /**
     * @return a String representation of this {@link Fragment}
     */
    public String getStructure ();

    /**
     * @return the molecular formula of this {@link Fragment}
     */
    public String getFormula ();

    /**
     * @return the atom count of this {@link Fragment}
     */
    public Integer getAtomCount ();

    /**
     * @return the molecular weight of this {@link Fragment}
     */
    public Double getMolWt ();
}
