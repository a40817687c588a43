// Internal helper of the chemistry toolkit stand-in (not a toolkit class): chemistry on CDK
// containers shared by the stand-in classes.
package chemaxon.cdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.atomtype.CDKAtomTypeMatcher;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.stereo.Stereocenters;

public final class Cdk {
    /** Atom and bond property keys of the display marks kept on CDK objects. */
    public static final String SET_SEQ = "standin.setSeq", ATTACH = "standin.attach",
        SELECTED = "standin.selected";
    /** Chirality values: R, S, and a stereocentre without a defined configuration. */
    public static final int CHIRALITY_R = 128, CHIRALITY_S = 256, CHIRALITY_UNDEFINED = 3;
    /** Parity bits: the two configurations (ordered by atom index) and an undefined centre. */
    public static final int PARITY_ODD = 0x10, PARITY_EVEN = 0x20, PARITY_EITHER = 0x30;
    /** Atom property of a query read from SMILES: the total hydrogen count its bracket gives. */
    public static final String H_COUNT = "standin.hCount";

    private static final Aromaticity AROMATICITY =
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private Cdk() {
    }

    public static IAtomContainer copy(IAtomContainer ac) {
        try {
            return ac.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- query features

    /** True for a container of query atoms or bonds (SMARTS, molfile query bonds). */
    public static boolean isQuery(IAtomContainer ac) {
        if (ac instanceof IQueryAtomContainer) return true;
        for (IAtom a : ac.atoms())
            if (AtomRef.deref(a) instanceof IQueryAtom) return true;
        for (IBond b : ac.bonds())
            if (BondRef.deref(b) instanceof IQueryBond) return true;
        return false;
    }

    /** The one element an atom expression requires, or -1. */
    private static int element(Expr e) {
        switch (e.type()) {
        case ELEMENT: case ALIPHATIC_ELEMENT: case AROMATIC_ELEMENT:
            return e.value();
        case AND:
            int l = element(e.left());
            return l >= 0 ? l : element(e.right());
        default:
            return -1;
        }
    }

    /** +1 if an atom expression requires aromatic, -1 aliphatic, 0 neither. */
    private static int aromaticity(Expr e) {
        switch (e.type()) {
        case AROMATIC_ELEMENT: case IS_AROMATIC: return 1;
        case ALIPHATIC_ELEMENT: case IS_ALIPHATIC: return -1;
        case AND:
            int l = aromaticity(e.left());
            return l != 0 ? l : aromaticity(e.right());
        default:
            return 0;
        }
    }

    /** Atomic number; 110 for a query atom that does not fix one element. */
    public static int atno(IAtom atom) {
        IAtom a = AtomRef.deref(atom);
        if (a instanceof QueryAtom && ((QueryAtom) a).getExpression() != null) {
            int el = element(((QueryAtom) a).getExpression());
            return el >= 0 ? el : 110;
        }
        if (a instanceof IQueryAtom && a.getAtomicNumber() == null) return 110;
        Integer z = a.getAtomicNumber();
        return z == null ? 0 : z;
    }

    /** The total hydrogen count an atom expression requires, or -1. */
    private static int hydrogens(Expr e) {
        switch (e.type()) {
        case TOTAL_H_COUNT:
            return e.value();
        case AND:
            int l = hydrogens(e.left());
            return l >= 0 ? l : hydrogens(e.right());
        default:
            return -1;
        }
    }

    /** Marks the atoms of a query read from SMILES whose bracket gives a hydrogen count, as
     *  SMARTS reads the same text ([OH], [nH], [CH2]), with that count (H_COUNT). */
    public static void markHydrogenCounts(IAtomContainer ac, String smiles) {
        QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        if (!Smarts.parse(q, smiles) || q.getAtomCount() != ac.getAtomCount()) return;
        for (int i = 0; i < q.getAtomCount(); ++i) {
            int h = hydrogens(((QueryAtom) AtomRef.deref(q.getAtom(i))).getExpression());
            if (h >= 0) ac.getAtom(i).setProperty(H_COUNT, h);
        }
    }

    public static boolean isQueryAtom(IAtom atom) {
        return atno(atom) == 110;
    }

    private static int atomAromaticity(IAtom atom) {
        IAtom a = AtomRef.deref(atom);
        if (a instanceof QueryAtom && ((QueryAtom) a).getExpression() != null)
            return aromaticity(((QueryAtom) a).getExpression());
        return 0;
    }

    /** 1, 2, 3 = order, 4 = aromatic; query bonds: 0 = any, 5 = single or double,
     *  6 = single or aromatic, 7 = double or aromatic. */
    public static int bondType(IBond bond) {
        IBond b = BondRef.deref(bond);
        if (b instanceof QueryBond && ((QueryBond) b).getExpression() != null)
            return bondType(((QueryBond) b).getExpression(), bond);
        if (b.isAromatic()) return 4;
        IBond.Order o = b.getOrder();
        return o == null || o == IBond.Order.UNSET ? 1 : Math.min(o.numeric(), 3);
    }

    private static int bondType(Expr e, IBond bond) {
        switch (e.type()) {
        case ORDER: case ALIPHATIC_ORDER:
            return e.value() >= 1 && e.value() <= 3 ? e.value() : 0;
        case IS_AROMATIC:
            return 4;
        case SINGLE_OR_AROMATIC: {
            // the implicit SMARTS bond: plain when both ends say aromatic or both aliphatic
            int a1 = atomAromaticity(bond.getBegin()), a2 = atomAromaticity(bond.getEnd());
            if (a1 > 0 && a2 > 0) return 4;
            if (a1 < 0 || a2 < 0) return 1;
            return 6;
        }
        case SINGLE_OR_DOUBLE:
            return 5;
        case DOUBLE_OR_AROMATIC:
            return 7;
        case AND: {
            int l = bondType(e.left(), bond);
            return l != 0 ? l : bondType(e.right(), bond);
        }
        case OR: {
            int l = bondType(e.left(), bond), r = bondType(e.right(), bond);
            int lo = Math.min(l, r), hi = Math.max(l, r);
            return lo == hi ? lo : lo == 1 && hi == 2 ? 5 : lo == 1 && hi == 4 ? 6 : lo == 2 && hi == 4 ? 7 : 0;
        }
        default:
            return 0;
        }
    }

    public static boolean isQueryBond(IBond bond) {
        if (!(BondRef.deref(bond) instanceof IQueryBond)) return false;
        int t = bondType(bond);
        return t == 0 || t >= 5;
    }

    // ---- aromaticity

    private static boolean hasUnsetAromatic(IAtomContainer ac) {
        for (IBond b : ac.bonds())
            if (b.isAromatic() && (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET))
                return true;
        return false;
    }

    /** Daylight aromaticity in place; idempotent; leaves query containers alone. */
    public static void aromatize(IAtomContainer ac) {
        if (isQuery(ac)) return;
        try {
            if (hasUnsetAromatic(ac)) Kekulization.kekulize(ac);
            for (IAtom a : ac.atoms())
                if (a.getImplicitHydrogenCount() == null) a.setImplicitHydrogenCount(0);
            AROMATICITY.apply(ac);
        }
        catch (CDKException ex) {
            // leave the molecule as it is
        }
    }

    /** Kekulé bonds and no aromatic flags; unchanged if no Kekulé form exists. */
    public static void dearomatize(IAtomContainer ac) {
        if (isQuery(ac)) return;
        try {
            if (hasUnsetAromatic(ac)) Kekulization.kekulize(ac);
        }
        catch (CDKException ex) {
            return;
        }
        for (IAtom a : ac.atoms()) a.setIsAromatic(false);
        for (IBond b : ac.bonds()) b.setIsAromatic(false);
    }

    /** Aromatized copy with the same atom order. */
    public static IAtomContainer aromaticCopy(IAtomContainer ac) {
        IAtomContainer c = copy(ac);
        aromatize(c);
        return c;
    }

    // ---- fingerprints

    /** Hashed path fingerprint of an aromatized copy, bit k of word j = bit j*32+k. Query
     *  molecules give zeros (they pass every screen); structures with too many paths give ones. */
    public static int[] fingerprint(IAtomContainer ac, int nInts, int pathLen) {
        int[] fp = new int[Math.max(nInts, 0)];
        if (fp.length == 0 || ac.isEmpty() || isQuery(ac)) return fp;
        BitSet bits;
        try {
            bits = new Fingerprinter(nInts * 32, Math.max(pathLen, 1))
                .getBitFingerprint(aromaticCopy(ac)).asBitSet();
        }
        catch (CDKException ex) {
            Arrays.fill(fp, -1);
            return fp;
        }
        for (int i = bits.nextSetBit(0); i >= 0 && i < nInts * 32; i = bits.nextSetBit(i + 1))
            fp[i / 32] |= 1 << (i % 32);
        return fp;
    }

    // ---- exact matching

    /** Same element, charge, isotope and hydrogen count. */
    public static final AtomMatcher EXACT_ATOM = new AtomMatcher() {
        @Override
        public boolean matches(IAtom a, IAtom b) {
            return atno(a) == atno(b)
                && eq(a.getFormalCharge(), b.getFormalCharge(), 0)
                && eq(a.getMassNumber(), b.getMassNumber(), 0)
                && eq(a.getImplicitHydrogenCount(), b.getImplicitHydrogenCount(), 0);
        }
    };

    /** Same element, and the total hydrogen count where the query atom has H_COUNT. */
    public static final AtomMatcher ELEMENT_AND_H_COUNT = new AtomMatcher() {
        private final AtomMatcher element = AtomMatcher.forElement();

        @Override
        public boolean matches(IAtom q, IAtom t) {
            if (!element.matches(q, t)) return false;
            Integer h = q.getProperty(H_COUNT);
            if (h == null) return true;
            int n = t.getImplicitHydrogenCount() == null ? 0 : t.getImplicitHydrogenCount();
            for (IBond b : t.bonds())
                if (z(b.getOther(t)) == 1) ++n;
            return n == h;
        }
    };

    private static boolean eq(Integer x, Integer y, int dflt) {
        return (x == null ? dflt : x) == (y == null ? dflt : y);
    }

    // ---- valence

    public static boolean hasValenceError(IAtomContainer ac) {
        if (isQuery(ac)) return false;
        CDKAtomTypeMatcher matcher = CDKAtomTypeMatcher.getInstance(SilentChemObjectBuilder.getInstance());
        for (IAtom a : ac.atoms()) {
            if (a instanceof IPseudoAtom || AtomRef.deref(a) instanceof IPseudoAtom) continue;
            try {
                IAtomType t = matcher.findMatchingAtomType(ac, a);
                if (t == null || "X".equals(t.getAtomTypeName())) return true;
            }
            catch (CDKException ex) {
                return true;
            }
        }
        return false;
    }

    // ---- coordinates

    /** 0 = no coordinates, 2 = 2D, 3 = 3D. */
    public static int dim(IAtomContainer ac) {
        int n = ac.getAtomCount();
        if (n == 0) return 0;
        boolean all2d = true, all3d = true, nonzeroZ = false, spread2d = n == 1;
        Point2d first = null;
        for (IAtom a : ac.atoms()) {
            Point2d p = a.getPoint2d();
            Point3d q = a.getPoint3d();
            if (p == null) all2d = false;
            else if (first == null) first = p;
            else if (!spread2d && p.distance(first) > 1e-6) spread2d = true;
            if (q == null) all3d = false;
            else if (q.z != 0) nonzeroZ = true;
        }
        if (all3d && nonzeroZ) return 3;
        if (all2d && spread2d) return 2;
        return all3d ? 2 : 0;
    }

    // ---- stereo

    /** Per atom: {chirality, parity}; see the constants above. */
    public static int[][] stereo(IAtomContainer ac) {
        int n = ac.getAtomCount();
        int[][] r = new int[2][n];
        if (n == 0 || isQuery(ac)) return r;
        Stereocenters centres;
        try {
            centres = Stereocenters.of(ac);
        }
        catch (RuntimeException ex) {
            return r;
        }
        ITetrahedralChirality[] elements = new ITetrahedralChirality[n];
        for (IStereoElement<?, ?> se : ac.stereoElements())
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                int i = ac.indexOf(tc.getChiralAtom());
                if (i >= 0) elements[i] = tc;
            }
        for (int i = 0; i < n; ++i) {
            Stereocenters.Type type = centres.elementType(i);
            if (type != Stereocenters.Type.Tetracoordinate && type != Stereocenters.Type.Tricoordinate)
                continue;
            if (!centres.isStereocenter(i) || doubleBondCentre(ac, ac.getAtom(i))) continue;
            ITetrahedralChirality tc = elements[i];
            if (tc == null || tc.getStereo() == null) {
                r[0][i] = CHIRALITY_UNDEFINED;
                r[1][i] = PARITY_EITHER;
                continue;
            }
            IAtom[] lig = tc.getLigands();
            int[] idx = new int[lig.length];
            for (int k = 0; k < lig.length; ++k) idx[k] = ac.indexOf(lig[k]);
            boolean clockwise = (tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE)
                ^ oddPermutation(idx);
            r[1][i] = clockwise ? PARITY_ODD : PARITY_EVEN;
            String cip = cipLabel(ac, tc);
            r[0][i] = "R".equals(cip) ? CHIRALITY_R : "S".equals(cip) ? CHIRALITY_S
                : clockwise ? CHIRALITY_R : CHIRALITY_S;
        }
        return r;
    }

    /** An end of a C=C, C=N or aromatic bond: a double-bond centre, not a tetrahedral one. */
    private static boolean doubleBondCentre(IAtomContainer ac, IAtom atom) {
        for (IBond b : ac.getConnectedBondsList(atom)) {
            int other = b.getOther(atom).getAtomicNumber();
            if (b.isAromatic() || (b.getOrder() == IBond.Order.DOUBLE && (other == 6 || other == 7)))
                return true;
        }
        return false;
    }

    /** True if sorting the values ascending takes an odd number of swaps. */
    private static boolean oddPermutation(int[] v) {
        int inv = 0;
        for (int i = 0; i < v.length; ++i)
            for (int j = i + 1; j < v.length; ++j)
                if (v[i] > v[j]) ++inv;
        return (inv & 1) == 1;
    }

    /** "R", "S", or null when the ligands can't be ranked. Ranks by atomic number only
     *  (CIP rule 1a), comparing the spheres of the hierarchical digraph as sorted lists. */
    public static String cipLabel(IAtomContainer ac, ITetrahedralChirality tc) {
        IAtom focus = tc.getChiralAtom();
        IAtom[] lig = tc.getLigands();
        List<List<List<Integer>>> keys = new ArrayList<List<List<Integer>>>();
        for (IAtom l : lig) keys.add(spheres(ac, focus, l));
        Integer[] order = {0, 1, 2, 3};
        Arrays.sort(order, (x, y) -> compareKeys(keys.get(y), keys.get(x)));
        for (int k = 0; k < 3; ++k)
            if (compareKeys(keys.get(order[k]), keys.get(order[k + 1])) == 0) return null;
        // order = highest..lowest; view from the lowest: [lowest, highest, second, third]
        int[] perm = {order[3], order[0], order[1], order[2]};
        boolean clockwise = (tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE)
            ^ oddPermutation(perm);
        // seen from the lowest ligand, so seen with it pointing away the sense is reversed
        return clockwise ? "S" : "R";
    }

    private static int compareKeys(List<List<Integer>> a, List<List<Integer>> b) {
        for (int s = 0; s < Math.max(a.size(), b.size()); ++s) {
            List<Integer> x = s < a.size() ? a.get(s) : Collections.<Integer>emptyList();
            List<Integer> y = s < b.size() ? b.get(s) : Collections.<Integer>emptyList();
            for (int k = 0; k < Math.max(x.size(), y.size()); ++k) {
                int u = k < x.size() ? x.get(k) : 0, v = k < y.size() ? y.get(k) : 0;
                if (u != v) return Integer.compare(u, v);
            }
        }
        return 0;
    }

    private static final class Node {
        final IAtom atom, from;
        final Node parent;

        Node(IAtom atom, IAtom from, Node parent) {
            this.atom = atom;
            this.from = from;
            this.parent = parent;
        }

        boolean onPath(IAtom a) {
            for (Node n = this; n != null; n = n.parent)
                if (n.atom == a || n.from == a) return true;
            return false;
        }
    }

    private static int z(IAtom a) {
        Integer z = a.getAtomicNumber();
        return z == null ? 0 : z;
    }

    /** Atomic numbers, sorted high to low, of each sphere of the digraph from focus via root. */
    private static List<List<Integer>> spheres(IAtomContainer ac, IAtom focus, IAtom root) {
        List<List<Integer>> r = new ArrayList<List<Integer>>();
        if (root == focus) { // implicit hydrogen
            r.add(Collections.singletonList(1));
            return r;
        }
        r.add(Collections.singletonList(z(root)));
        List<Node> frontier = new ArrayList<Node>();
        frontier.add(new Node(root, focus, null));
        for (int depth = 0; depth < 30 && !frontier.isEmpty() && frontier.size() < 5000; ++depth) {
            List<Integer> values = new ArrayList<Integer>();
            List<Node> next = new ArrayList<Node>();
            for (Node n : frontier) {
                for (IBond b : ac.getConnectedBondsList(n.atom)) {
                    IAtom o = b.getOther(n.atom);
                    int order = b.getOrder() == null || b.getOrder() == IBond.Order.UNSET
                        ? 1 : b.getOrder().numeric();
                    if (o == n.from) {
                        for (int k = 1; k < order; ++k) values.add(z(o)); // duplicate of the parent
                        continue;
                    }
                    values.add(z(o));
                    for (int k = 1; k < order; ++k) values.add(z(o));
                    if (!n.onPath(o)) next.add(new Node(o, n.atom, n));
                }
                Integer h = n.atom.getImplicitHydrogenCount();
                for (int k = 0; h != null && k < h; ++k) values.add(1);
            }
            values.sort(Collections.reverseOrder());
            r.add(values);
            frontier = next;
        }
        return r;
    }

    /** The tetrahedral stereo element centred on an atom, or null. */
    public static ITetrahedralChirality tetrahedral(IAtomContainer ac, IAtom atom) {
        for (IStereoElement<?, ?> se : ac.stereoElements())
            if (se instanceof ITetrahedralChirality && ((ITetrahedralChirality) se).getChiralAtom() == atom)
                return (ITetrahedralChirality) se;
        return null;
    }
}
