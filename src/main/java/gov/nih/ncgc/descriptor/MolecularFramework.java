package gov.nih.ncgc.descriptor;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.sss.search.MolSearch;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a molecule into frameworks. A ring system is a set of rings joined by shared atoms; the
 * framework of a set of ring systems is those systems plus the chains that link them, with atoms
 * double bonded to it kept (e.g. the C=O of a lactam).
 * <ul>
 * <li>new MolecularFramework(): the framework of every connected set of ring systems, from each
 * single ring system up to the Bemis-Murcko framework;
 * <li>createMurckoInstance(): the Bemis-Murcko framework (all ring systems and linkers) of each
 * component;
 * <li>createCarbonInstance(): the Murcko framework without its double bonded side atoms, as a
 * carbon skeleton: every atom a carbon and every bond single;
 * <li>createRECAPInstance(): the pieces left when the RECAP bonds (amide, ester, amine, urea,
 * ether, olefin, quaternary N, aromatic N to aliphatic C, lactam N to aliphatic C, aromatic C to
 * aromatic C, sulphonamide) are cut, unless a cut would split off a small alkyl group.
 * </ul>
 * Each fragment is named by its hash key (MolStandardizer.hashKey) and appears once. Fragment atoms
 * keep the molecule's atom order; with atom mapping, each fragment atom's map is the 1-based index
 * of its atom in the molecule.
 */
public class MolecularFramework {
    enum Kind { Frameworks, Murcko, Carbon, RECAP }

    /**
     * RECAP bonds: a SMARTS pattern and pairs of its atoms whose bond is cut.
     */
    static final Object[][] RECAP_RULES = {
        {"[C;!$(C([#7])[#7])](=!@[O])!@[#7;+0;!D1]", new int[]{0, 2}}, // amide
        {"[C](=!@[O])!@[O;+0]", new int[]{0, 2}}, // ester
        {"[N;!D1;+0;!$(N-C=[#7,#8,#15,#16])]-!@[#6]", new int[]{0, 1}}, // amine
        {"[#7;+0;D2,D3]!@[C](=!@[O])!@[#7;+0;D2,D3]", new int[]{0, 1, 1, 3}}, // urea
        {"[#6]-!@[O;+0]-!@[#6]", new int[]{1, 2}}, // ether
        {"[C]=!@[C]", new int[]{0, 1}}, // olefin
        {"[N;+1;D4]-!@[#6]", new int[]{0, 1}}, // quaternary nitrogen
        {"[n;+0]-!@[C]", new int[]{0, 1}}, // aromatic nitrogen - aliphatic carbon
        {"[O]=[C]-@[N;+0]-!@[C]", new int[]{2, 3}}, // lactam nitrogen - aliphatic carbon
        {"[c]-!@[c]", new int[]{0, 1}}, // aromatic carbon - aromatic carbon
        {"[#7;+0;D2,D3]-!@[S](=[O])=[O]", new int[]{0, 1}} // sulphonamide
    };
    static Molecule[] RECAP_QUERIES;

    /**
     * Beyond this many ring systems, only single systems and the whole framework are made.
     */
    static final int MAX_RING_SYSTEMS = 12;

    private final Kind kind;
    private boolean keepStereo = true;
    private boolean atomMapping = false;
    private boolean allowBenzene = true;

    private Molecule mol;
    private Map<String, Molecule> fragments = new LinkedHashMap<String, Molecule>();

    // per molecule
    private int[][] ctab, btype; // neighbours; bond type between atoms, 0 = none
    private boolean[] inRing;
    private int[] system; // ring system of each atom, -1 for chain atoms

    public MolecularFramework () {
        this (Kind.Frameworks);
    }

    MolecularFramework (Kind kind) {
        this.kind = kind;
    }

    public static MolecularFramework createMurckoInstance () {
        return new MolecularFramework (Kind.Murcko);
    }

    public static MolecularFramework createCarbonInstance () {
        return new MolecularFramework (Kind.Carbon);
    }

    public static MolecularFramework createRECAPInstance () {
        return new MolecularFramework (Kind.RECAP);
    }

    /**
     * Without stereo, fragments carry no stereo configuration; with it (the default), they keep
     * the configurations that lie wholly inside them.
     */
    public void setKeepStereo (boolean keepStereo) {
        this.keepStereo = keepStereo;
    }

    public void setGenerateAtomMapping (boolean atomMapping) {
        this.atomMapping = atomMapping;
    }

    /**
     * Whether a lone benzene ring counts as a fragment (the default) or is left out.
     */
    public void setAllowBenzene (boolean allowBenzene) {
        this.allowBenzene = allowBenzene;
    }

    /**
     * The fragments are made on the calling thread, so the count changes nothing.
     */
    public void setNumThreads (int numThreads) {
    }

    /**
     * With copy, the framework works on a copy, so later changes to mol don't reach run().
     */
    public void setMolecule (Molecule mol, boolean copy) {
        this.mol = copy ? mol.cloneMolecule() : mol;
    }

    public Enumeration<Molecule> getFragments () {
        return Collections.enumeration(fragments.values());
    }

    public void run () {
        fragments.clear();
        if (mol == null || mol.getAtomCount() == 0) return;
        perceive ();

        int n = ctab.length;
        BitSet all = new BitSet ();
        all.set(0, n);
        switch (kind) {
        case Murcko: case Carbon:
            BitSet fw = framework (all, kind == Kind.Murcko);
            for (BitSet c : components (fw))
                emit (c, kind == Kind.Carbon);
            break;

        case Frameworks:
            frameworks (all);
            break;

        case RECAP:
            recap ();
            break;
        }
    }

    void perceive () {
        int n = mol.getAtomCount();
        ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        btype = new int[n][n];
        for (int i = 0; i < n; ++i)
            for (int j = 0; j < n; ++j)
                if (btab[i][j] >= 0) btype[i][j] = mol.getBond(btab[i][j]).getType();

        // ring atoms, and ring systems joined through the rings' shared atoms
        inRing = new boolean[n];
        int[] root = new int[n];
        for (int i = 0; i < n; ++i) root[i] = i;
        for (int[] ring : mol.getSSSR()) {
            for (int i = 0; i < ring.length; ++i) {
                inRing[ring[i]] = true;
                root[find (root, ring[i])] = find (root, ring[0]);
            }
        }
        system = new int[n];
        int[] number = new int[n];
        int ns = 0;
        for (int i = 0; i < n; ++i) {
            if (!inRing[i]) {
                system[i] = -1;
                continue;
            }
            int r = find (root, i);
            if (number[r] == 0) number[r] = ++ns;
            system[i] = number[r]-1;
        }
    }

    static int find (int[] root, int i) {
        while (root[i] != i) i = root[i] = root[root[i]];
        return i;
    }

    int systemCount () {
        int ns = 0;
        for (int s : system) ns = Math.max(ns, s+1);
        return ns;
    }

    /**
     * The framework inside atoms: chain atoms are trimmed from the ends until only ring atoms
     * and the chains between them are left; then, with exo, atoms double bonded to it are added
     * back.
     */
    BitSet framework (BitSet atoms, boolean exo) {
        BitSet fw = (BitSet)atoms.clone();
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = fw.nextSetBit(0); i >= 0; i = fw.nextSetBit(i+1)) {
                if (inRing[i]) continue;
                int deg = 0;
                for (int nb : ctab[i]) if (fw.get(nb)) ++deg;
                if (deg <= 1) {
                    fw.clear(i);
                    changed = true;
                }
            }
        }
        BitSet added = new BitSet ();
        for (int i = fw.nextSetBit(0); exo && i >= 0; i = fw.nextSetBit(i+1))
            for (int nb : ctab[i])
                if (!fw.get(nb) && ctab[nb].length == 1 && btype[i][nb] == 2) added.set(nb);
        fw.or(added);
        return fw;
    }

    List<BitSet> components (BitSet atoms) {
        List<BitSet> comps = new ArrayList<BitSet>();
        BitSet left = (BitSet)atoms.clone();
        for (int s = left.nextSetBit(0); s >= 0; s = left.nextSetBit(0)) {
            BitSet c = new BitSet ();
            ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
            stack.push(s);
            left.clear(s);
            while (!stack.isEmpty()) {
                int i = stack.pop();
                c.set(i);
                for (int nb : ctab[i])
                    if (left.get(nb)) {
                        left.clear(nb);
                        stack.push(nb);
                    }
            }
            comps.add(c);
        }
        return comps;
    }

    /**
     * The framework of each connected set of ring systems: the framework left once the other
     * ring systems are taken out, when it is in one piece.
     */
    void frameworks (BitSet all) {
        int ns = systemCount ();
        if (ns == 0) return;
        if (ns > MAX_RING_SYSTEMS) {
            for (int s = 0; s < ns; ++s)
                systemFramework (all, 1L << s);
            for (BitSet c : components (framework (all, true)))
                emit (c, false);
            return;
        }
        for (long mask = 1; mask < 1L << ns; ++mask)
            systemFramework (all, mask);
    }

    void systemFramework (BitSet all, long mask) {
        BitSet atoms = (BitSet)all.clone();
        for (int i = 0; i < system.length; ++i)
            if (system[i] >= 0 && (mask & (1L << system[i])) == 0) atoms.clear(i);
        BitSet fw = framework (atoms, true);
        if (!fw.isEmpty() && components (fw).size() == 1)
            emit (fw, false);
    }

    void recap () {
        synchronized (MolecularFramework.class) {
            if (RECAP_QUERIES == null) {
                Molecule[] queries = new Molecule[RECAP_RULES.length];
                for (int r = 0; r < queries.length; ++r) {
                    try {
                        queries[r] = new MolHandler ((String)RECAP_RULES[r][0], true)
                            .getMolecule();
                    }
                    catch (Exception ex) {
                        throw new IllegalStateException
                            ("Bad RECAP pattern "+RECAP_RULES[r][0], ex);
                    }
                }
                RECAP_QUERIES = queries;
            }
        }

        int n = ctab.length;
        boolean[][] cut = new boolean[n][n];
        MolSearch ms = new MolSearch ();
        ms.setTarget(mol);
        for (int r = 0; r < RECAP_QUERIES.length; ++r) {
            ms.setQuery(RECAP_QUERIES[r]);
            int[][] hits = ms.findAll();
            if (hits == null) continue;
            int[] pairs = (int[])RECAP_RULES[r][1];
            for (int[] hit : hits)
                for (int k = 0; k < pairs.length; k += 2) {
                    int a = hit[pairs[k]], b = hit[pairs[k+1]];
                    if (!smallAlkyl (a, b) && !smallAlkyl (b, a))
                        cut[a][b] = cut[b][a] = true;
                }
        }

        // the pieces: atoms joined by bonds that are not cut
        BitSet left = new BitSet ();
        left.set(0, n);
        for (int s = left.nextSetBit(0); s >= 0; s = left.nextSetBit(0)) {
            BitSet piece = new BitSet ();
            ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
            stack.push(s);
            left.clear(s);
            int heavy = 0;
            while (!stack.isEmpty()) {
                int i = stack.pop();
                piece.set(i);
                if (mol.getAtom(i).getAtno() != 1) ++heavy;
                for (int nb : ctab[i])
                    if (left.get(nb) && !cut[i][nb]) {
                        left.clear(nb);
                        stack.push(nb);
                    }
            }
            if (heavy > 1) emit (piece, false);
        }
    }

    /**
     * True if the side of bond a-b that holds b is a chain of at most four carbons (methyl up to
     * butyl), which RECAP doesn't split off.
     */
    boolean smallAlkyl (int a, int b) {
        BitSet side = new BitSet ();
        ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
        stack.push(b);
        side.set(b);
        int carbons = 0;
        while (!stack.isEmpty()) {
            int i = stack.pop();
            int z = mol.getAtom(i).getAtno();
            if (z == 1) continue;
            if (z != 6 || inRing[i] || ++carbons > 4) return false;
            for (int nb : ctab[i])
                if (nb != a && !side.get(nb)) {
                    side.set(nb);
                    stack.push(nb);
                }
        }
        return true;
    }

    void emit (BitSet atoms, boolean carbonSkeleton) {
        Molecule f = mol.cloneMolecule();
        f.clearProperties();
        for (MolAtom a : f.getAtomArray()) a.setAtomMap(0);
        for (MolBond b : f.getBondArray())
            if (atoms.get(f.indexOf(b.getAtom1())) != atoms.get(f.indexOf(b.getAtom2())))
                f.removeEdge(b);
        for (int i = f.getAtomCount()-1; i >= 0; --i)
            if (!atoms.get(i)) f.removeNode(f.getAtom(i));
        if (!keepStereo) f.clearStereo();

        if (carbonSkeleton) {
            f.dearomatize();
            for (MolBond b : f.getBondArray()) b.setType(1);
            for (MolAtom a : f.getAtomArray()) {
                a.setAtno(6);
                a.setCharge(0);
                a.setImplicitHcount(Math.max(0, 4 - a.getBondCount()));
            }
        }
        if (!allowBenzene && isBenzene (f)) return;

        String key = MolStandardizer.hashKey(f);
        if (fragments.containsKey(key)) return;
        f.setName(key);
        if (atomMapping) {
            int k = 0;
            for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i+1))
                f.getAtom(k++).setAtomMap(i+1);
        }
        fragments.put(key, f);
    }

    static boolean isBenzene (Molecule f) {
        if (f.getAtomCount() != 6 || f.getBondCount() != 6) return false;
        int aromatic = 0, doubles = 0;
        for (MolAtom a : f.getAtomArray())
            if (a.getAtno() != 6) return false;
        for (MolBond b : f.getBondArray()) {
            if (b.getType() == 4) ++aromatic;
            else if (b.getType() == 2) ++doubles;
        }
        return aromatic == 6 || doubles == 3;
    }
}
