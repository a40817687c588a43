/*
 * Declares a compound entity as a set of shared property-name constants plus a few typed
 * accessors: getSynFreq, the getXtals and addXtal pair, formula, atom count and molecular weight.
 * Most keys are the string Compound followed by the constant's own name, e.g. MolWt is
 * CompoundMolWt, so code on both sides can look properties up by these strings.
 */
package tripod.core;

public interface Compound extends Entity {
    public static final long serialVersionUID = 3243800624017415800L;
    public static final String HashKey = "CompoundHashKey";
    public static final String ComponentHashKey = "CompoundComponentHashKey";
    public static final String PathFp = "CompoundPathFp";
    public static final String Standardized = "CompoundStandardized";
    public static final String Canonical = "CompoundCanonical";
    public static final String Display = "CompoundDisplay";
    public static final String Deposited = "CompoundDeposited";
    public static final String Preferred = "CompoundPreferred";
    public static final String InChI = "CompoundInChI";
    public static final String InChIHashKey = "CompoundInChIHashKey";
    public static final String Complexity = "CompoundComplexity";
    public static final String Formula = "CompoundFormula";
    public static final String AtomCount = "CompoundAtomCount";
    public static final String MolWt = "CompoundMolWt";
    public static final String Fragment = "CompoundFragment";
    public static final String Topology = "CompoundTopology";
    public static final String Symmetry = "CompoundSymmetry";
    public static final String RGroup = "CompoundRGroup";
    /**
     * This value is a short prefix rather than a full key and does not follow the Compound naming
     * pattern.
     */
    public static final String RGroupPrefix = "Rg";
    public static final String StereoChemistry =
        "CompoundStereoChemistry";
    public static final String FragmentUnique =
        "CompoundFragmentUnique";
    public static final String FragmentHashKey =
        "CompoundFragmentHashKey";
    public static final String Xtal = "CompoundXtal";

    public static final String MOA = "CompoundMOA";
    public static final String Indication = "CompoundIndication";
    public static final String ATC = "CompoundATC";
    public static final String USP = "CompoundUSP";
    public static final String DrugLabelRx = "CompoundDrugLabelRx";
    public static final String DrugLabelOtc = "CompoundDrugLabelOtc";

    // spectra
    public static final String Spectra = "CompoundSpectra";

    // external IDs
    public static final String SID = "CompoundSID";
    public static final String CID = "CompoundCID";
    public static final String CAS = "CompoundCAS";
    public static final String UNII = "CompoundUNII";
    
    /**
     * These three keys begin with # instead of Compound, which sets them apart from every other
     * key in this interface.
     */
    public static final String SubQueryResult = "#SubQueryResult";
    public static final String MCSQueryResult = "#MCSQueryResult";
    public static final String SimQueryResult = "#SimQueryResult";
    
    public static enum StereoChemistryStatus {
        Unknown,
        None,
        Correct,
        Incorrect
    };

    public int getSynFreq (String type);

    public String[] getXtals ();
    /**
     * addXtal takes varargs, so one call can add several ids.
     */
    public void addXtal (String... id);
    public String getFormula ();
    /**
     * Atom count and molecular weight use boxed types, so null is a possible return value.
     */
    public Integer getAtomCount ();
    public Double getMolWt ();
}
