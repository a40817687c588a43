package gov.nih.ncgc.util;

import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import gov.nih.ncgc.algo.graph.MCSMaxClique;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A fast, approximate maximum common substructure. From every pair of atoms of one element, a
 * common substructure is grown greedily, breadth first: each unmapped neighbour of a mapped atom
 * of the first molecule takes the first fitting unmapped neighbour of its partner (same element,
 * same bond type, and the same bonds to every atom mapped so far), one of equal degree first. The
 * largest mapping grown is kept; it is connected, but it need not be the maximum one.
 */
public class AlmostMCS {
    private Molecule mol1, mol2;
    private int[][] ctab1, ctab2, btype1, btype2;
    private int[] result; // atom of mol1 -> atom of mol2, or -1

    public AlmostMCS () {
    }

    public void setMolecules (Molecule mol1, Molecule mol2) {
        this.mol1 = mol1;
        this.mol2 = mol2;
        result = null;
    }

    /**
     * False if the two molecules have no element in common.
     */
    public boolean search () {
        ctab1 = mol1.getCtab();
        ctab2 = mol2.getCtab();
        btype1 = MCSMaxClique.bondTypes (mol1);
        btype2 = MCSMaxClique.bondTypes (mol2);

        int bestSize = 0;
        result = null;
        for (int i = 0; i < ctab1.length; ++i)
            for (int j = 0; j < ctab2.length; ++j) {
                if (mol1.getAtom(i).getAtno() != mol2.getAtom(j).getAtno()) continue;
                int[] map = grow (i, j);
                int size = 0;
                for (int k : map) if (k >= 0) ++size;
                if (size > bestSize) {
                    bestSize = size;
                    result = map;
                }
            }
        return result != null;
    }

    int[] grow (int seed1, int seed2) {
        int n1 = ctab1.length, n2 = ctab2.length;
        int[] map = new int[n1], inv = new int[n2], queue = new int[n1];
        Arrays.fill(map, -1);
        Arrays.fill(inv, -1);
        map[seed1] = seed2;
        inv[seed2] = seed1;
        int tail = 0;
        queue[tail++] = seed1;
        for (int head = 0; head < tail; ++head) {
            int a = queue[head], b = map[a];
            for (int x : ctab1[a]) {
                if (map[x] >= 0) continue;
                int y = partner (x, a, b, map, inv);
                if (y >= 0) {
                    map[x] = y;
                    inv[y] = x;
                    queue[tail++] = x;
                }
            }
        }
        return map;
    }

    int partner (int x, int a, int b, int[] map, int[] inv) {
        int fallback = -1;
        for (int y : ctab2[b]) {
            if (inv[y] >= 0
                || mol1.getAtom(x).getAtno() != mol2.getAtom(y).getAtno()
                || btype1[a][x] != btype2[b][y])
                continue;
            boolean fits = true;
            int m1 = 0, m2 = 0;
            for (int z : ctab1[x])
                if (map[z] >= 0) {
                    fits &= btype1[x][z] == btype2[y][map[z]];
                    ++m1;
                }
            for (int z : ctab2[y])
                if (inv[z] >= 0) ++m2;
            if (!fits || m1 != m2) continue;
            if (ctab1[x].length == ctab2[y].length) return y;
            if (fallback < 0) fallback = y;
        }
        return fallback;
    }

    /**
     * The common substructure cut out of the first molecule; null before a successful search.
     */
    public Molecule getResultAsMolecule () {
        if (result == null) return null;
        BitSet keep = new BitSet ();
        for (int i = 0; i < result.length; ++i)
            if (result[i] >= 0) keep.set(i);

        Molecule core = mol1.cloneMolecule();
        for (MolBond b : core.getBondArray())
            if (keep.get(core.indexOf(b.getAtom1())) != keep.get(core.indexOf(b.getAtom2())))
                core.removeEdge(b);
        for (int i = core.getAtomCount()-1; i >= 0; --i)
            if (!keep.get(i)) core.removeNode(core.getAtom(i));
        return core;
    }
}
