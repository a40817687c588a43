package gov.nih.ncgc.rgroup;

import chemaxon.sss.search.MolSearch;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.algo.graph.VFLib2;
import gov.nih.ncgc.model.DataSeq;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * R-group decomposition of a series against a scaffold. Each molecule is matched by the scaffold;
 * every connected piece of the molecule outside the match is an R-group, placed at the scaffold
 * atoms it is bonded to. A symmetric scaffold matches a molecule in several ways (one per
 * automorphism of the scaffold); of these, the one whose positions are most often positions
 * already used by earlier rows is taken (ties: the lowest positions), so that the same
 * substituent gets the same R-group across the series.
 */
public class RGroupSolver {
    private RGroupSolver () {
    }

    /**
     * opt: no options are defined; pass null. Rows the scaffold doesn't match have no R-groups.
     */
    public static RGroupTable solve (Molecule scaffold, DataSeq<Molecule> seq, Object opt) {
        Molecule core = scaffold.cloneMolecule();
        core.aromatize();
        int[][] autos = VFLib2.automorphism(core).findAll();

        Map<String, int[]> positions = new LinkedHashMap<String, int[]>();
        List<Map<String, Molecule>> rows = new ArrayList<Map<String, Molecule>>();
        MolSearch ms = new MolSearch ();
        ms.setQuery(core);
        for (int i = 0; i < seq.size(); ++i) {
            Molecule mol = seq.get(i);
            Map<String, Molecule> row = new TreeMap<String, Molecule>();
            rows.add(row);
            Molecule target = mol.cloneMolecule();
            target.aromatize();
            ms.setTarget(target);
            int[] hit = ms.findFirst();
            if (hit == null) continue;

            Map<String, BitSet> best = null;
            int bestScore = -1;
            for (int[] p : autos) {
                int[] h = new int[hit.length];
                for (int s = 0; s < h.length; ++s) h[s] = hit[p[s]];
                Map<String, BitSet> pieces = pieces (mol, h);
                int score = 0;
                for (String key : pieces.keySet())
                    if (positions.containsKey(key)) ++score;
                if (score > bestScore || (score == bestScore
                                          && lower (pieces.keySet(), best.keySet()))) {
                    bestScore = score;
                    best = pieces;
                }
            }

            for (Map.Entry<String, BitSet> e : best.entrySet()) {
                if (!positions.containsKey(e.getKey())) {
                    positions.put(e.getKey(), parse (e.getKey()));
                }
                row.put(e.getKey(), ligand (mol, e.getValue(), hit));
            }
        }

        int[][] pos = positions.values().toArray(new int[0][]);
        Molecule[][] rgroups = new Molecule[rows.size()][pos.length];
        List<String> keys = new ArrayList<String>(positions.keySet());
        for (int i = 0; i < rgroups.length; ++i)
            for (Map.Entry<String, Molecule> e : rows.get(i).entrySet())
                rgroups[i][keys.indexOf(e.getKey())] = e.getValue();
        return new RGroupTable (scaffold.cloneMolecule(), pos, rgroups);
    }

    /**
     * The pieces outside the match h (scaffold atom -> molecule atom), keyed by the sorted
     * scaffold atoms each is bonded to ("3" or "3,4"); a piece's atoms are the molecule's, plus
     * those matched atoms it is bonded to. Pieces at the same position are taken together.
     */
    static Map<String, BitSet> pieces (Molecule mol, int[] h) {
        int n = mol.getAtomCount();
        int[] scaffoldAtom = new int[n];
        Arrays.fill(scaffoldAtom, -1);
        for (int s = 0; s < h.length; ++s) scaffoldAtom[h[s]] = s;

        int[][] ctab = mol.getCtab();
        Map<String, BitSet> pieces = new TreeMap<String, BitSet>
            ((a, b) -> RGroupTable.compare(parse (a), parse (b)));
        BitSet seen = new BitSet ();
        for (int i = 0; i < n; ++i) {
            if (scaffoldAtom[i] >= 0 || seen.get(i)) continue;
            BitSet piece = new BitSet (), attach = new BitSet ();
            ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
            stack.push(i);
            seen.set(i);
            while (!stack.isEmpty()) {
                int x = stack.pop();
                piece.set(x);
                for (int y : ctab[x]) {
                    if (scaffoldAtom[y] >= 0) {
                        attach.set(scaffoldAtom[y]);
                        piece.set(y);
                    }
                    else if (!seen.get(y)) {
                        seen.set(y);
                        stack.push(y);
                    }
                }
            }
            if (attach.isEmpty()) continue; // another component of the molecule
            StringBuilder key = new StringBuilder ();
            for (int s = attach.nextSetBit(0); s >= 0; s = attach.nextSetBit(s+1))
                key.append(key.length() > 0 ? "," : "").append(s);
            BitSet old = pieces.get(key.toString());
            if (old != null) piece.or(old);
            pieces.put(key.toString(), piece);
        }
        return pieces;
    }

    static boolean lower (Iterable<String> a, Iterable<String> b) {
        Iterator<String> ib = b.iterator();
        for (String x : a) {
            if (!ib.hasNext()) return false;
            int[] u = parse (x), v = parse (ib.next());
            int c = RGroupTable.compare(u, v);
            if (c != 0) return c < 0;
        }
        return ib.hasNext();
    }

    static int[] parse (String key) {
        String[] toks = key.split(",");
        int[] v = new int[toks.length];
        for (int k = 0; k < v.length; ++k) v[k] = Integer.parseInt(toks[k]);
        return v;
    }

    /**
     * The piece cut out of the molecule, its matched atoms turned into any-atoms.
     */
    static Molecule ligand (Molecule mol, BitSet piece, int[] hit) {
        BitSet matched = new BitSet ();
        for (int a : hit) matched.set(a);

        Molecule lig = mol.cloneMolecule();
        lig.clearProperties();
        lig.setName("");
        for (MolBond b : lig.getBondArray()) {
            int a1 = lig.indexOf(b.getAtom1()), a2 = lig.indexOf(b.getAtom2());
            if (piece.get(a1) != piece.get(a2) || (matched.get(a1) && matched.get(a2)))
                lig.removeEdge(b);
        }
        for (int i = lig.getAtomCount()-1; i >= 0; --i)
            if (!piece.get(i)) lig.removeNode(lig.getAtom(i));
        int k = 0;
        for (int i = piece.nextSetBit(0); i >= 0; i = piece.nextSetBit(i+1), ++k) {
            MolAtom a = lig.getAtom(k);
            a.setAtomMap(0);
            if (matched.get(i)) {
                a.setAtno(0);
                a.setImplicitHcount(0);
            }
        }
        return lig;
    }
}
