// Stand-in for the commercial chemistry toolkit's Molecule class, backed by CDK; only the members this project calls.
package chemaxon.struc;

import chemaxon.cdk.Cdk;
import chemaxon.cdk.Formats;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * One CDK atom container plus a name, an ordered property map, an optional document and stable
 * atom and bond wrappers. Atom order is never changed; identity is object identity.
 */
public class Molecule implements Cloneable, java.io.Serializable {
    private IAtomContainer ac;
    private String name = "";
    private Map<String, Object> props = new LinkedHashMap<String, Object>();
    private MDocument document;
    private Map<IAtom, MolAtom> atomWrappers = new IdentityHashMap<IAtom, MolAtom>();
    private Map<IBond, MolBond> bondWrappers = new IdentityHashMap<IBond, MolBond>();
    private boolean valenceError;
    private int[][] stereo;

    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    /** Wraps a container (not part of the toolkit API; used by the stand-in's own classes). */
    public Molecule(IAtomContainer ac) {
        this.ac = ac;
    }

    /** The CDK container behind this molecule (internal to the stand-in). */
    public IAtomContainer cdk() {
        return ac;
    }

    /** Replaces the content of this object in place (internal to the stand-in). */
    public void cdkReplace(IAtomContainer c, String name, Map<String, ?> props) {
        ac = c;
        this.name = name == null ? "" : name;
        this.props = new LinkedHashMap<String, Object>();
        if (props != null) this.props.putAll(props);
        resetWrappers();
    }

    private synchronized void resetWrappers() {
        stereo = null;
        atomWrappers = new IdentityHashMap<IAtom, MolAtom>();
        bondWrappers = new IdentityHashMap<IBond, MolBond>();
    }

    synchronized MolAtom wrap(IAtom a) {
        MolAtom w = atomWrappers.get(a);
        if (w == null) atomWrappers.put(a, w = new MolAtom(this, a));
        return w;
    }

    synchronized MolBond wrap(IBond b) {
        MolBond w = bondWrappers.get(b);
        if (w == null) bondWrappers.put(b, w = new MolBond(this, b));
        return w;
    }

    // ---- formats

    /**
     * A molecule travels (Java serialization, Hessian) as its SD record and is read back from it,
     * so that an entity carrying one can be sent to a registry.
     */
    Object writeReplace() {
        return new Record(toFormat("sdf"));
    }

    static class Record implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        String sdf;

        Record(String sdf) {
            this.sdf = sdf;
        }

        Object readResolve() throws java.io.ObjectStreamException {
            try {
                return chemaxon.formats.MolImporter.importMol(sdf);
            }
            catch (Exception ex) {
                throw new java.io.InvalidObjectException(ex.toString());
            }
        }
    }

    public String toFormat(String format) {
        return Formats.write(this, format);
    }

    public byte[] toBinFormat(String format) {
        return toFormat(format).getBytes(StandardCharsets.UTF_8);
    }

    // ---- name and properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getProperty(String key) {
        Object v = props.get(key);
        return v == null ? null : v.toString();
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        if (value == null) props.remove(key);
        else props.put(key, value);
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        return new ArrayList<String>(props.keySet()).get(i);
    }

    public void clearProperties() {
        props.clear();
    }

    /** The property map itself (internal to the stand-in). */
    public Map<String, Object> cdkProperties() {
        return props;
    }

    // ---- atoms and bonds

    public int getAtomCount() {
        return ac.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return wrap(ac.getAtom(i));
    }

    public MolAtom[] getAtomArray() {
        MolAtom[] r = new MolAtom[ac.getAtomCount()];
        for (int i = 0; i < r.length; ++i) r[i] = getAtom(i);
        return r;
    }

    public int getBondCount() {
        return ac.getBondCount();
    }

    public MolBond getBond(int i) {
        return wrap(ac.getBond(i));
    }

    public MolBond[] getBondArray() {
        MolBond[] r = new MolBond[ac.getBondCount()];
        for (int i = 0; i < r.length; ++i) r[i] = getBond(i);
        return r;
    }

    public int indexOf(MolAtom a) {
        return ac.indexOf(a.atom);
    }

    public void removeNode(MolAtom a) {
        for (IBond b : ac.getConnectedBondsList(a.atom)) bondWrappers.remove(b);
        ac.removeAtom(a.atom);
        atomWrappers.remove(a.atom);
        stereo = null;
    }

    /** Adds an atom made with new MolAtom(atno); the wrapper then stands for the added atom. */
    public void add(MolAtom a) {
        ac.addAtom(a.atom);
        a.atom = ac.getAtom(ac.getAtomCount() - 1);
        a.parent = this;
        atomWrappers.put(a.atom, a);
        stereo = null;
    }

    /** Adds a bond made with new MolBond(a1, a2, type) between atoms of this molecule. */
    public void add(MolBond b) {
        ac.addBond(b.bond);
        b.bond = ac.getBond(ac.getBondCount() - 1);
        b.parent = this;
        bondWrappers.put(b.bond, b);
        stereo = null;
    }

    /** Removes a bond; as implicit hydrogens follow valence, each end gains the bond's order
     *  (aromatic: 1) in implicit hydrogens. */
    public void removeEdge(MolBond b) {
        int type = b.getType(), h = type == 2 || type == 3 ? type : 1;
        for (IAtom a : b.bond.atoms())
            if (a.getImplicitHydrogenCount() != null && Cdk.atno(a) > 0 && !Cdk.isQueryAtom(a))
                a.setImplicitHydrogenCount(a.getImplicitHydrogenCount() + h);
        ac.removeBond(b.bond);
        bondWrappers.remove(b.bond);
        stereo = null;
    }

    /** Drops every stereo element: tetrahedral centres and double-bond configurations. */
    public void clearStereo() {
        ac.setStereoElements(new ArrayList<org.openscience.cdk.interfaces.IStereoElement>());
        stereo = null;
    }

    /** Drops the configuration centred on one atom (a tetrahedral centre). */
    public void clearStereo(MolAtom a) {
        clearStereoOf(org.openscience.cdk.AtomRef.deref(a.atom));
    }

    /** Drops the configuration of one bond (E/Z of a double bond). */
    public void clearStereo(MolBond b) {
        clearStereoOf(org.openscience.cdk.BondRef.deref(b.bond));
    }

    private void clearStereoOf(Object focus) {
        List<org.openscience.cdk.interfaces.IStereoElement> keep =
            new ArrayList<org.openscience.cdk.interfaces.IStereoElement>();
        for (org.openscience.cdk.interfaces.IStereoElement se : ac.stereoElements()) {
            Object f = se.getFocus();
            if (f instanceof IAtom) f = org.openscience.cdk.AtomRef.deref((IAtom) f);
            else if (f instanceof IBond) f = org.openscience.cdk.BondRef.deref((IBond) f);
            if (f != focus) keep.add(se);
        }
        ac.setStereoElements(keep);
        stereo = null;
    }

    public boolean isEmpty() {
        return ac.getAtomCount() == 0;
    }

    // ---- graph

    public int[][] getCtab() {
        return GraphUtil.toAdjList(ac);
    }

    public int[][] getBtab() {
        int n = ac.getAtomCount();
        int[][] t = new int[n][n];
        for (int[] row : t) java.util.Arrays.fill(row, -1);
        for (int k = 0; k < ac.getBondCount(); ++k) {
            IBond b = ac.getBond(k);
            int i = ac.indexOf(b.getBegin()), j = ac.indexOf(b.getEnd());
            t[i][j] = t[j][i] = k;
        }
        return t;
    }

    public int[][] getSSSR() {
        int[][] paths = Cycles.sssr(ac).paths();
        int[][] r = new int[paths.length][];
        for (int i = 0; i < paths.length; ++i)
            r[i] = java.util.Arrays.copyOf(paths[i], paths[i].length - 1);
        return r;
    }

    public int getGrinv(int[] gi) {
        long[] sym = Canon.symmetry(ac, GraphUtil.toAdjList(ac));
        long[] ranks = java.util.Arrays.stream(sym).distinct().sorted().toArray();
        for (int i = 0; i < sym.length; ++i) gi[i] = java.util.Arrays.binarySearch(ranks, sym[i]);
        return ranks.length;
    }

    public Molecule[] convertToFrags() {
        Molecule copy = cloneMolecule();
        List<Molecule> r = new ArrayList<Molecule>();
        for (IAtomContainer f : ConnectivityChecker.partitionIntoMolecules(copy.ac).atomContainers())
            r.add(new Molecule(f));
        return r.toArray(new Molecule[0]);
    }

    // ---- chemistry

    public void aromatize() {
        Cdk.aromatize(ac);
        stereo = null;
    }

    public void aromatize(int method) {
        aromatize();
    }

    public void dearomatize() {
        Cdk.dearomatize(ac);
        stereo = null;
    }

    public void hydrogenize(boolean add) {
        if (Cdk.isQuery(ac)) return; // query atoms have no hydrogen counts to move
        if (add) {
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        }
        else {
            ac = AtomContainerManipulator.suppressHydrogens(ac);
        }
        resetWrappers();
    }

    public void expandSgroups() {
        // the MDL reader already keeps the real atoms of abbreviation groups
    }

    public void calcHybridization() {
        // nothing reads the result
    }

    public void valenceCheck() {
        valenceError = Cdk.hasValenceError(ac);
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public String getFormula() {
        try {
            return MolecularFormulaManipulator.getString
                (MolecularFormulaManipulator.getMolecularFormula(ac));
        }
        catch (RuntimeException ex) {
            return "";
        }
    }

    public double getMass() {
        return ac.isEmpty() ? 0 : AtomContainerManipulator.getMass(ac, AtomContainerManipulator.MolWeight);
    }

    public double getExactMass() {
        return ac.isEmpty() ? 0 : AtomContainerManipulator.getMass(ac, AtomContainerManipulator.MonoIsotopic);
    }

    private int[][] stereo() {
        if (stereo == null || stereo[0].length != ac.getAtomCount()) stereo = Cdk.stereo(ac);
        return stereo;
    }

    /** 0 = no stereocentre; 128 (R) or 256 (S) = defined; 3 = undefined configuration. */
    public int getChirality(int i) {
        return stereo()[0][i];
    }

    /** 0 = no tetrahedral stereocentre; 0x10 or 0x20 = defined; 0x30 = undefined. */
    public int getParity(int i) {
        return stereo()[1][i];
    }

    int definedParity(int i) {
        int p = i < 0 ? 0 : stereo()[1][i];
        return p == Cdk.PARITY_EITHER ? 0 : p;
    }

    // ---- coordinates

    public int getDim() {
        return Cdk.dim(ac);
    }

    public void clean(int dim, String opts) {
        clean(dim, opts, null);
    }

    public void clean(int dim, String opts, Object monitor) {
        if (ac.isEmpty() || Cdk.isQuery(ac)) return;
        try {
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(ac);
            stereo = null;
        }
        catch (Exception ex) {
            // no layout for this structure: keep the coordinates it has
        }
    }

    public DPoint3[] getPoints() {
        DPoint3[] r = new DPoint3[ac.getAtomCount()];
        boolean threeD = getDim() == 3;
        for (int i = 0; i < r.length; ++i) {
            IAtom a = ac.getAtom(i);
            Point2d p = a.getPoint2d();
            Point3d q = a.getPoint3d();
            r[i] = q != null && (threeD || p == null) ? new DPoint3(q.x, q.y, q.z)
                : p != null ? new DPoint3(p.x, p.y, 0) : new DPoint3(0, 0, 0);
        }
        return r;
    }

    // ---- copies

    public Molecule cloneMolecule() {
        Molecule m = new Molecule(Cdk.copy(ac));
        m.name = name;
        m.props.putAll(props);
        return m;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    public void clonecopy(Molecule target) {
        target.cdkReplace(Cdk.copy(ac), name, props);
    }

    // ---- display

    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument doc) {
        document = doc;
    }

    public void setAtomSetSeqs(int set) {
        for (MolAtom a : getAtomArray()) a.setSetSeq(set);
    }

    public void setBondSetSeqs(int set) {
        for (MolBond b : getBondArray()) b.setSetSeq(set);
    }

    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + "[" + toFormat("smiles") + "]";
        }
        catch (RuntimeException ex) {
            return getClass().getSimpleName() + "[" + getAtomCount() + " atoms]";
        }
    }
}
