package gov.nih.ncgc.algo.graph;

import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Graph matching in the manner of VF2: atoms are mapped one at a time in a connected order, and a
 * partial mapping grows only while each new pair agrees with every pair mapped before it (same
 * atom class, degree and bond types, and no bond on one side that the other lacks).
 * automorphism(mol) matches a molecule against itself, so findAll() gives its symmetries.
 */
public class VFLib2 {
    private int[][] ctab; // neighbour lists
    private int[][] btype; // bond type between two atoms, 0 = not bonded
    private int[] label; // atom classes a mapping must keep
    private int[] order; // atoms in the order they are mapped
    private int[] map, inv;
    private List<int[]> found = new ArrayList<int[]>();

    protected VFLib2 () {
    }

    /**
     * Atom classes are the molecule's symmetry classes (getGrinv), which every automorphism
     * keeps; they already tell elements, charges and hydrogen counts apart.
     */
    public static VFLib2 automorphism (Molecule mol) {
        VFLib2 vf = new VFLib2 ();
        int n = mol.getAtomCount();
        vf.ctab = mol.getCtab();
        vf.label = new int[n];
        mol.getGrinv(vf.label);

        int[][] btab = mol.getBtab();
        vf.btype = new int[n][n];
        for (int i = 0; i < n; ++i)
            for (int j = 0; j < n; ++j)
                if (btab[i][j] >= 0)
                    vf.btype[i][j] = mol.getBond(btab[i][j]).getType();

        // Breadth first from the first atom of each component, so every atom after a
        // component's first has a neighbour mapped before it.
        vf.order = new int[n];
        boolean[] seen = new boolean[n];
        int k = 0;
        for (int s = 0; s < n; ++s) {
            if (seen[s]) continue;
            seen[s] = true;
            vf.order[k++] = s;
            for (int h = k-1; h < k; ++h)
                for (int nb : vf.ctab[vf.order[h]])
                    if (!seen[nb]) {
                        seen[nb] = true;
                        vf.order[k++] = nb;
                    }
        }
        return vf;
    }

    /**
     * Every mapping found: row r maps atom i to atom findAll()[r][i]. For an automorphism search
     * the identity is among them, so there is at least one row (none for an empty molecule).
     */
    public int[][] findAll () {
        found.clear();
        int n = order.length;
        if (n > 0) {
            map = new int[n];
            inv = new int[n];
            Arrays.fill(map, -1);
            Arrays.fill(inv, -1);
            match (0);
        }
        return found.toArray(new int[0][]);
    }

    void match (int depth) {
        if (depth == order.length) {
            found.add(map.clone());
            return;
        }

        int i = order[depth];
        // Candidates: the neighbours of the image of a mapped neighbour, else every atom.
        int[] cands = null;
        for (int nb : ctab[i])
            if (map[nb] >= 0) {
                cands = ctab[map[nb]];
                break;
            }
        if (cands == null) {
            cands = new int[order.length];
            for (int j = 0; j < cands.length; ++j) cands[j] = j;
        }

        for (int j : cands) {
            if (inv[j] < 0 && feasible (i, j)) {
                map[i] = j;
                inv[j] = i;
                match (depth+1);
                map[i] = -1;
                inv[j] = -1;
            }
        }
    }

    boolean feasible (int i, int j) {
        if (label[i] != label[j] || ctab[i].length != ctab[j].length)
            return false;
        int mi = 0, mj = 0;
        for (int nb : ctab[i])
            if (map[nb] >= 0) {
                if (btype[i][nb] != btype[j][map[nb]]) return false;
                ++mi;
            }
        for (int nb : ctab[j])
            if (inv[nb] >= 0) ++mj;
        // Equal counts: j has no bond to a mapped atom that i lacks.
        return mi == mj;
    }
}
