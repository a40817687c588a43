package gov.nih.ncgc.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

/**
 * Enumerates the prototropic tautomers of a molecule: keto/enol, amide/imidic acid,
 * imine/enamine, 2-pyridone/2-hydroxypyridine and their vinylogous forms.
 *
 * <p>A tautomer is a placement of the mobile hydrogens for which the double bonds can be laid
 * out again (a perfect matching of the atoms that need one). A hydrogen moves from a donor (N,
 * O, S, or an sp3 carbon) to an acceptor (a double-bonded N, O, S or carbon); a carbon end is
 * allowed only opposite a heteroatom and two bonds away from it (1,3 shifts). As every move can
 * be undone, the set found is the same from any of its members, and so is the canonical
 * tautomer: the one with the highest ChemUtil.calcMolScore, then the first canonical SMILES.
 */
public class TautomerGenerator {
    private final int max;
    private Molecule mol;
    private final List<Molecule> tautomers = new ArrayList<Molecule>();
    private Molecule canonical;

    // the structure being worked on
    private Molecule base;
    private int n;
    private int[] atno, h0, pi0;
    private int[][] nbr, nbrBond;
    private boolean[] fixed, endpoint;
    private int[][] dist;

    /**
     * At most max tautomers (the input among them) are kept.
     */
    public TautomerGenerator (int max) {
        this.max = Math.max(1, max);
    }

    public void setMolecule (Molecule mol) {
        this.mol = mol;
    }

    public void run () {
        tautomers.clear();
        canonical = null;
        if (mol == null)
            return;
        base = mol.cloneMolecule();
        base.hydrogenize(false);
        base.dearomatize();

        Map<String, Molecule> found = new LinkedHashMap<String, Molecule>();
        found.put(base.toFormat("smiles:q"), base);
        if (max > 1 && setup ()) {
            Set<String> seen = new HashSet<String>();
            Deque<int[]> queue = new ArrayDeque<int[]>();
            seen.add(Arrays.toString(h0));
            queue.add(h0);
            SEARCH:
            while (!queue.isEmpty()) {
                int[] h = queue.poll();
                int[] need = need (h);
                for (int d = 0; d < n; ++d) {
                    if (!endpoint[d] || h[d] == 0 || need[d] != 0) continue;
                    for (int a = 0; a < n; ++a) {
                        if (!endpoint[a] || need[a] != 1 || !allowed (d, a)) continue;
                        int[] h2 = h.clone();
                        --h2[d];
                        ++h2[a];
                        if (!seen.add(Arrays.toString(h2))) continue;
                        need[d] = 1;
                        need[a] = 0;
                        int[] mate = match (need);
                        need[d] = 0;
                        need[a] = 1;
                        if (mate == null) continue;

                        Molecule t = build (h2, mate);
                        String smi = t.toFormat("smiles:q");
                        if (!found.containsKey(smi)) {
                            found.put(smi, t);
                            if (found.size() >= max) break SEARCH;
                        }
                        queue.add(h2);
                    }
                }
            }
        }

        String best = null;
        int score = 0;
        for (Map.Entry<String, Molecule> e : found.entrySet()) {
            tautomers.add(e.getValue());
            int s = ChemUtil.calcMolScore(e.getValue());
            if (best == null || s > score || (s == score && e.getKey().compareTo(best) < 0)) {
                best = e.getKey();
                score = s;
                canonical = e.getValue();
            }
        }
    }

    public Enumeration<Molecule> getTautomers () {
        return Collections.enumeration(tautomers);
    }

    public int getTautomerCount () {
        return tautomers.size();
    }

    /**
     * One of the instances getTautomers returns.
     */
    public Molecule getCanonicalTautomer () {
        return canonical;
    }

    /**
     * Finds the atoms whose double bonds can move and the hydrogen donors and acceptors among
     * them; false if there is nothing to move (or no Kekulé form).
     */
    boolean setup () {
        n = base.getAtomCount();
        MolAtom[] atoms = base.getAtomArray();
        MolBond[] bonds = base.getBondArray();
        atno = new int[n];
        h0 = new int[n];
        pi0 = new int[n];
        fixed = new boolean[n];
        endpoint = new boolean[n];
        int[] valence = new int[n];
        nbr = base.getCtab();
        nbrBond = new int[n][];
        int[][] btab = base.getBtab();
        for (int i = 0; i < n; ++i) {
            atno[i] = atoms[i].getAtno();
            h0[i] = atoms[i].getImplicitHcount();
            fixed[i] = atno[i] <= 1 || atoms[i].isQuery();
            nbrBond[i] = new int[nbr[i].length];
            for (int k = 0; k < nbr[i].length; ++k)
                nbrBond[i][k] = btab[i][nbr[i][k]];
        }
        for (MolBond b : bonds) {
            int i = base.indexOf(b.getAtom1()), j = base.indexOf(b.getAtom2());
            int t = b.getType();
            if (t > 3 || b.isQuery()) return false; // aromatic bonds left: no Kekulé form
            if (t == 2) { ++pi0[i]; ++pi0[j]; }
            if (t == 3) fixed[i] = fixed[j] = true;
            valence[i] += t;
            valence[j] += t;
        }
        for (int i = 0; i < n; ++i)
            if (pi0[i] > 1) fixed[i] = true;
        // a double bond to a fixed atom (S=O of a sulfone, say) stays where it is
        for (MolBond b : bonds) {
            int i = base.indexOf(b.getAtom1()), j = base.indexOf(b.getAtom2());
            if (b.getType() == 2 && (fixed[i] || fixed[j])) fixed[i] = fixed[j] = true;
        }
        int count = 0;
        for (int i = 0; i < n; ++i) {
            int v = atno[i] == 6 ? 4 : atno[i] == 7 ? 3 : atno[i] == 8 || atno[i] == 16 ? 2 : -1;
            endpoint[i] = !fixed[i] && atoms[i].getCharge() == 0 && valence[i] + h0[i] == v;
            if (endpoint[i]) ++count;
        }
        if (count < 2)
            return false;
        dist = new int[n][];
        for (int i = 0; i < n; ++i)
            if (endpoint[i]) dist[i] = distances (i);
        return true;
    }

    int[] distances (int from) {
        int[] d = new int[n];
        Arrays.fill(d, -1);
        d[from] = 0;
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = from;
        while (head < tail) {
            int a = queue[head++];
            for (int b : nbr[a])
                if (d[b] < 0) {
                    d[b] = d[a] + 1;
                    queue[tail++] = b;
                }
        }
        return d;
    }

    /**
     * A hydrogen may move between two heteroatoms anywhere in one conjugated system, and
     * between a heteroatom and a carbon two bonds away.
     */
    boolean allowed (int d, int a) {
        if (d == a) return false;
        boolean cd = atno[d] == 6, ca = atno[a] == 6;
        if (cd && ca) return false;
        return !(cd || ca) || dist[d][a] == 2;
    }

    /**
     * How many double bonds each movable atom needs with hydrogen counts h: one more for each
     * hydrogen lost.
     */
    int[] need (int[] h) {
        int[] need = new int[n];
        for (int i = 0; i < n; ++i)
            need[i] = fixed[i] ? 0 : pi0[i] + h0[i] - h[i];
        return need;
    }

    /**
     * A perfect matching of the atoms that need a double bond, over the bonds between movable
     * atoms (mate[i] = partner, -1 for none), or null if there is none. The atom with fewest
     * choices goes first, trying its present double bond first, so the result stays close to
     * the input.
     */
    int[] match (int[] need) {
        int[] mate = new int[n];
        Arrays.fill(mate, -1);
        return match (need, mate) ? mate : null;
    }

    boolean match (int[] need, int[] mate) {
        int v = -1, choices = Integer.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            if (need[i] != 1 || mate[i] >= 0) continue;
            int c = 0;
            for (int j : nbr[i])
                if (need[j] == 1 && mate[j] < 0 && !fixed[j]) ++c;
            if (c < choices) {
                v = i;
                choices = c;
            }
        }
        if (v < 0) return true;
        if (choices == 0) return false;
        List<Integer> order = new ArrayList<Integer>();
        for (int k = 0; k < nbr[v].length; ++k) {
            int j = nbr[v][k];
            if (need[j] != 1 || mate[j] >= 0 || fixed[j]) continue;
            if (base.getBond(nbrBond[v][k]).getType() == 2) order.add(0, j);
            else order.add(j);
        }
        for (int j : order) {
            mate[v] = j;
            mate[j] = v;
            if (match (need, mate)) return true;
            mate[v] = mate[j] = -1;
        }
        return false;
    }

    /**
     * A copy of the input with hydrogen counts h and double bonds between matched atoms; stereo
     * on atoms and bonds that change is dropped.
     */
    Molecule build (int[] h, int[] mate) {
        Molecule t = base.cloneMolecule();
        for (int i = 0; i < n; ++i) {
            if (fixed[i]) continue;
            if (h[i] != h0[i]) {
                MolAtom a = t.getAtom(i);
                a.setImplicitHcount(h[i]);
                t.clearStereo(a);
            }
            for (int k = 0; k < nbr[i].length; ++k) {
                int j = nbr[i][k];
                if (j < i || fixed[j]) continue;
                MolBond b = t.getBond(nbrBond[i][k]);
                int type = mate[i] == j ? 2 : 1;
                if (b.getType() != type) {
                    b.setType(type);
                    t.clearStereo(b);
                }
            }
        }
        return t;
    }
}
