package gov.nih.ncgc.algo.graph;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Maximum common substructure as a maximum clique of the modular product graph. A vertex pairs a
 * query atom with a target atom of the same element (a query atom of no one element pairs with
 * any). Two vertices are adjacent when their query atoms and their target atoms are either bonded
 * by the same bond type on both sides (a c-edge) or unbonded on both sides (a d-edge). Cliques are
 * grown along c-edges only (Koch's connected cliques), so the common substructure is connected,
 * and the atoms it maps carry the same bonds in both molecules.
 */
public class MCSMaxClique {
    private Molecule query, target;
    private boolean allCliques;
    private int[] seed; // query atom -> target atom, <0 unmapped
    private int[] result;
    private long elapsed;

    private int nt;
    private int[] qatom, tatom; // vertex -> query, target atom
    private BitSet[] cadj, dadj;
    private BitSet best;
    private int bestBonds;

    public MCSMaxClique () {
    }

    public void setMolecules (Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    /**
     * With all cliques, every maximum clique is visited and the one with most bonds is kept;
     * otherwise the first maximum clique found is kept.
     */
    public void setAllCliques (boolean allCliques) {
        this.allCliques = allCliques;
    }

    /**
     * A seed mapping the result must hold: seed[i] is the target atom of query atom i, or <0.
     */
    public void setMapping (int[] seed) {
        this.seed = seed == null ? null : seed.clone();
    }

    /**
     * False if no atom pairs up, or if the seed can't be part of a common substructure.
     */
    public boolean search () {
        long start = System.currentTimeMillis();
        result = null;
        best = new BitSet ();
        bestBonds = 0;
        try {
            if (!buildProduct ()) return false;

            BitSet clique = new BitSet ();
            if (seed != null) {
                for (int i = 0; i < seed.length; ++i) {
                    if (seed[i] < 0) continue;
                    int v = vertex (i, seed[i]);
                    if (v < 0) return false;
                    clique.set(v);
                }
            }

            if (!clique.isEmpty()) {
                // the seed pairs must be adjacent to each other; candidates to all of them
                BitSet all = new BitSet (), conn = new BitSet ();
                all.set(0, qatom.length);
                for (int v = clique.nextSetBit(0); v >= 0; v = clique.nextSetBit(v+1)) {
                    BitSet adj = (BitSet)cadj[v].clone();
                    adj.or(dadj[v]);
                    BitSet others = (BitSet)clique.clone();
                    others.clear(v);
                    others.andNot(adj);
                    if (!others.isEmpty()) return false;
                    all.and(adj);
                    conn.or(cadj[v]);
                }
                BitSet p = (BitSet)all.clone();
                p.and(conn);
                all.andNot(conn);
                expand (clique, p, all);
            }
            else {
                // start from each vertex in turn, most c-edges first; cliques holding an
                // earlier start vertex have all been seen
                Integer[] vs = new Integer[qatom.length];
                for (int v = 0; v < vs.length; ++v) vs[v] = v;
                Arrays.sort(vs, (a, b) -> cadj[b].cardinality() - cadj[a].cardinality());
                int upper = Math.min(query.getAtomCount(), target.getAtomCount());
                BitSet done = new BitSet ();
                for (int v : vs) {
                    if (best.cardinality() >= upper && !allCliques) break;
                    BitSet p = (BitSet)cadj[v].clone();
                    BitSet d = (BitSet)dadj[v].clone();
                    p.andNot(done);
                    d.andNot(done);
                    clique.set(v);
                    expand (clique, p, d);
                    clique.clear(v);
                    done.set(v);
                }
            }

            if (best.isEmpty()) return false;
            result = new int[query.getAtomCount()];
            Arrays.fill(result, -1);
            for (int v = best.nextSetBit(0); v >= 0; v = best.nextSetBit(v+1))
                result[qatom[v]] = tatom[v];
            return true;
        }
        finally {
            elapsed = System.currentTimeMillis() - start;
        }
    }

    /**
     * clique: the current clique; p: vertices adjacent to all of it and c-adjacent to one of it;
     * d: vertices adjacent to all of it through d-edges only.
     */
    void expand (BitSet clique, BitSet p, BitSet d) {
        int size = clique.cardinality();
        if (size > best.cardinality()
            || (allCliques && size == best.cardinality() && bonds (clique) > bestBonds)) {
            best = (BitSet)clique.clone();
            bestBonds = bonds (clique);
        }

        while (!p.isEmpty()) {
            int bound = size + bound (p, d);
            if (bound < best.cardinality()
                || (bound == best.cardinality() && !allCliques))
                return;

            int v = p.nextSetBit(0);
            p.clear(v);

            BitSet np = (BitSet)cadj[v].clone();
            np.or(dadj[v]);
            np.and(p);
            BitSet nd = (BitSet)d.clone();
            nd.and(cadj[v]);
            np.or(nd); // d-vertices c-adjacent to v can now join
            nd = (BitSet)d.clone();
            nd.and(dadj[v]);

            clique.set(v);
            expand (clique, np, nd);
            clique.clear(v);
        }
    }

    /**
     * At most this many more vertices fit: no more than the distinct query or target atoms left.
     */
    int bound (BitSet p, BitSet d) {
        BitSet q = new BitSet (), t = new BitSet ();
        for (BitSet s : new BitSet[]{p, d})
            for (int v = s.nextSetBit(0); v >= 0; v = s.nextSetBit(v+1)) {
                q.set(qatom[v]);
                t.set(tatom[v]);
            }
        return Math.min(q.cardinality(), t.cardinality());
    }

    int bonds (BitSet clique) {
        int n = 0;
        for (int v = clique.nextSetBit(0); v >= 0; v = clique.nextSetBit(v+1)) {
            BitSet c = (BitSet)cadj[v].clone();
            c.and(clique);
            n += c.cardinality();
        }
        return n/2;
    }

    int vertex (int q, int t) {
        if (t >= nt) return -1;
        int v = Arrays.binarySearch(qatom, q);
        if (v < 0) return -1;
        for (; v > 0 && qatom[v-1] == q; --v)
            ;
        for (; v < qatom.length && qatom[v] == q; ++v)
            if (tatom[v] == t) return v;
        return -1;
    }

    static boolean atomsMatch (MolAtom a, MolAtom b) {
        return a.getAtno() == b.getAtno() || a.isQuery() || b.isQuery();
    }

    /**
     * Bond type between each two atoms, 0 where there is no bond.
     */
    public static int[][] bondTypes (Molecule m) {
        int n = m.getAtomCount();
        int[][] btab = m.getBtab(), types = new int[n][n];
        for (int i = 0; i < n; ++i)
            for (int j = 0; j < n; ++j)
                if (btab[i][j] >= 0)
                    types[i][j] = m.getBond(btab[i][j]).getType();
        return types;
    }

    boolean buildProduct () {
        int nq = query.getAtomCount();
        nt = target.getAtomCount();
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < nq; ++i)
            for (int j = 0; j < nt; ++j)
                if (atomsMatch (query.getAtom(i), target.getAtom(j)))
                    pairs.add(new int[]{i, j});
        if (pairs.isEmpty()) return false;

        int nv = pairs.size();
        qatom = new int[nv];
        tatom = new int[nv];
        cadj = new BitSet[nv];
        dadj = new BitSet[nv];
        for (int v = 0; v < nv; ++v) {
            qatom[v] = pairs.get(v)[0];
            tatom[v] = pairs.get(v)[1];
            cadj[v] = new BitSet (nv);
            dadj[v] = new BitSet (nv);
        }

        int[][] qb = bondTypes (query), tb = bondTypes (target);
        for (int u = 0; u < nv; ++u)
            for (int v = u+1; v < nv; ++v) {
                if (qatom[u] == qatom[v] || tatom[u] == tatom[v]) continue;
                int b1 = qb[qatom[u]][qatom[v]], b2 = tb[tatom[u]][tatom[v]];
                if (b1 != b2) continue;
                BitSet[] adj = b1 != 0 ? cadj : dadj;
                adj[u].set(v);
                adj[v].set(u);
            }
        return true;
    }

    /**
     * result[i] is the target atom of query atom i, or -1; null before a successful search.
     */
    public int[] getResult () {
        return result;
    }

    /**
     * The common substructure cut out of the query (or, if fromQuery is false, the target), atoms
     * in that molecule's order and carrying its atom maps; null before a successful search.
     */
    public Molecule getResultAsMolecule (boolean fromQuery) {
        if (result == null) return null;
        Molecule src = fromQuery ? query : target;
        BitSet keep = new BitSet ();
        for (int i = 0; i < result.length; ++i)
            if (result[i] >= 0) keep.set(fromQuery ? i : result[i]);

        Molecule core = src.cloneMolecule();
        for (MolBond b : core.getBondArray())
            if (keep.get(core.indexOf(b.getAtom1())) != keep.get(core.indexOf(b.getAtom2())))
                core.removeEdge(b);
        for (int i = core.getAtomCount()-1; i >= 0; --i)
            if (!keep.get(i)) core.removeNode(core.getAtom(i));
        return core;
    }

    public long totalTimeMillis () {
        return elapsed;
    }
}
