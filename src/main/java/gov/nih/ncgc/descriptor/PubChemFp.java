/*
 * Computes a fixed-length bit fingerprint of a molecule and compares two such fingerprints.
 * generateFp works on an aromatized copy and fills the bits section by section: element-count
 * thresholds, ring counts, ring sizes, aromatic and hetero ring flags, then one bit per SMARTS
 * pattern. NBITS is derived from the same tables and section sizes, so a change to one must be
 * matched in the other. The compiled pattern queries are built once and shared by all instances,
 * and the three similarity measures work from each set's cardinality and their intersection.
 */
package gov.nih.ncgc.descriptor;

import chemaxon.sss.search.MolSearch;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.util.BitSet;

/**
 * A substructure-key fingerprint in the spirit of PubChem's public one: bits for element counts,
 * for the rings of the smallest set of smallest rings, and for small SMARTS patterns. It keeps a
 * subset of those keys, in an order of its own.
 */
public class PubChemFp {
    /**
     * An element and the counts at which a bit is set (atno 1 counts implicit hydrogens too).
     */
    static final int[][] ELEMENT_COUNTS = {
        {1, 4, 8, 16, 32},
        {6, 2, 4, 8, 16, 32},
        {7, 1, 2, 4, 8},
        {8, 1, 2, 4, 8, 16},
        {9, 1, 2, 4},
        {14, 1},
        {15, 1, 2},
        {16, 1, 2, 4},
        {17, 1, 2, 4},
        {35, 1, 2},
        {53, 1, 2},
        {5, 1},
        {11, 1},
        {19, 1}
    };

    static final String[] PATTERNS = {
        // bonds
        "[#6]-[#7]", "[#6]=[#7]", "[#6]#[#7]", "[#6]-[#8]", "[#6]=[#8]",
        "[#6]-[#16]", "[#6]=[#16]", "[#6]-[#9]", "[#6]-[#17]", "[#6]-[#35]",
        "[#6]-[#53]", "[#7]-[#7]", "[#7]=[#7]", "[#7]-[#8]", "[#7]=[#8]",
        "[#8]-[#8]", "[#16]-[#16]", "[#16]=[#8]", "[#15]=[#8]", "[#6]=[#6]",
        "[#6]#[#6]", "[#6;a]:[#6;a]", "[#6;a]:[#7;a]", "[#6;a]:[#8;a]", "[#6;a]:[#16;a]",
        "[!#6;!#1]~[!#6;!#1]",
        // groups
        "[CX3](=O)[OX2H1]", "[CX3](=O)[OX2][#6]", "[CX3](=O)[NX3]", "[NX3;H2][#6]",
        "[NX3;H1]([#6])[#6]", "[NX3;H0]([#6])([#6])[#6]", "[OX2;H1][#6]", "[OX2;H1]c",
        "[#6][OX2][#6]", "[CX3;H1](=O)[#6]", "[#6][CX3](=O)[#6]", "[NX3][CX3](=O)[NX3]",
        "[SX4](=O)(=O)[NX3]", "[N;+1](=O)[O;-1]", "[CX4][F,Cl,Br,I]", "c[F,Cl,Br,I]",
        "[#6][CX2]#[NX1]", "[SX2;H1]", "[NX3;H2]c", "[OX2;H1][CX4]",
        "[#6]=[#6]-[#6]=[#8]", "[CX4;H3]", "[CX4;H2]", "[CX4;H1]", "[CX4;H0]",
        "[CX4;H3][CX4;H2]", "[CX4;H2][CX4;H2][CX4;H2]", "[#6;R2]", "[#6;a]-[#6;a]",
        "c1ccccc1", "c1ccncc1", "[#7;a;H1]", "[#6;a]-[#7,#8,#16;!a]"
    };
    static Molecule[] QUERIES;

    static final int NBITS;
    static {
        // With the current tables this is 37 element bits, 23 ring bits and 59 pattern bits, 119
        // in all.
        int n = 0;
        // The first entry of each row is the atomic number; each further entry is one threshold
        // bit.
        for (int[] e : ELEMENT_COUNTS) n += e.length-1;
        // rings: counts 1-5, sizes 3-8 (once, twice), aromatic 1-3, heteroaromatic,
        // heterocyclic, saturated carbocyclic
        NBITS = n + 5 + 12 + 3 + 3 + PATTERNS.length;
    }

    private BitSet bits = new BitSet (NBITS);

    public PubChemFp () {
    }

    /**
     * Synchronized so that concurrent first calls build the shared array only once; a pattern that
     * fails to parse throws rather than leaving a null query.
     */
    static synchronized Molecule[] queries () {
        if (QUERIES == null) {
            Molecule[] q = new Molecule[PATTERNS.length];
            for (int i = 0; i < q.length; ++i) {
                try {
                    q[i] = new MolHandler (PATTERNS[i], true).getMolecule();
                }
                catch (Exception ex) {
                    throw new IllegalStateException ("Bad pattern "+PATTERNS[i], ex);
                }
            }
            QUERIES = q;
        }
        return QUERIES;
    }

    public void generateFp (Molecule mol) {
        bits.clear();
        // Works on a clone so the caller's molecule is not aromatized; aromatizing lets the bond
        // type 4 tests and the aromatic patterns match.
        Molecule m = mol.cloneMolecule();
        m.aromatize();
        int bit = 0;

        int[] count = new int[120];
        for (MolAtom a : m.getAtomArray()) {
            int z = a.getAtno();
            // Atomic numbers outside 0 to 119 are skipped, while implicit hydrogens are always
            // added to the hydrogen count.
            if (z >= 0 && z < count.length) ++count[z];
            count[1] += a.getImplicitHcount();
        }
        // Thresholds are cumulative: five carbons set the carbon bits for 2 and 4 but not for 8.
        for (int[] e : ELEMENT_COUNTS)
            for (int k = 1; k < e.length; ++k, ++bit)
                if (count[e[0]] >= e[k]) bits.set(bit);

        int[][] sssr = m.getSSSR();
        int[][] btab = m.getBtab();
        for (int k = 1; k <= 5; ++k, ++bit)
            if (sssr.length >= k) bits.set(bit);
        int[] sizes = new int[9];
        int aromatic = 0, heteroAromatic = 0, hetero = 0, saturated = 0;
        for (int[] ring : sssr) {
            // Only sizes 3 to 8 are read later, so rings of nine or more atoms add to no size bit.
            if (ring.length < sizes.length) ++sizes[ring.length];
            boolean arom = true, sat = true, het = false;
            for (int i = 0; i < ring.length; ++i) {
                // The modulo pairs the last ring atom with the first, so every ring bond is
                // checked.
                int type = m.getBond(btab[ring[i]][ring[(i+1) % ring.length]]).getType();
                arom &= type == 4;
                sat &= type == 1;
                het |= m.getAtom(ring[i]).getAtno() != 6;
            }
            if (arom) ++aromatic;
            if (arom && het) ++heteroAromatic;
            if (het) ++hetero;
            // A ring counts as saturated only if all its bonds are single and all its atoms are
            // carbon.
            if (sat && !het) ++saturated;
        }
        // Two bits per size, for at least one and at least two rings; naphthalene's two 6-rings
        // set both 6-ring bits.
        for (int s = 3; s <= 8; ++s) {
            if (sizes[s] >= 1) bits.set(bit);
            if (sizes[s] >= 2) bits.set(bit+1);
            bit += 2;
        }
        for (int k = 1; k <= 3; ++k, ++bit)
            if (aromatic >= k) bits.set(bit);
        if (heteroAromatic > 0) bits.set(bit);
        if (hetero > 0) bits.set(bit+1);
        if (saturated > 0) bits.set(bit+2);
        bit += 3;

        MolSearch ms = new MolSearch ();
        ms.setTarget(m);
        // The bit advances whether or not the pattern matches, so each pattern keeps a fixed
        // position.
        for (Molecule q : queries ()) {
            ms.setQuery(q);
            if (ms.isMatching()) bits.set(bit);
            ++bit;
        }
    }

    int common (PubChemFp fp) {
        BitSet c = (BitSet)bits.clone();
        c.and(fp.bits);
        return c.cardinality();
    }

    public double tanimotoSimilarity (PubChemFp fp) {
        int a = bits.cardinality(), b = fp.bits.cardinality(), c = common (fp);
        // For example a=10, b=8, c=6 gives 6/12 = 0.5; two empty fingerprints give 0.
        return a+b-c == 0 ? 0. : (double)c/(a+b-c);
    }

    public double diceSimilarity (PubChemFp fp) {
        int a = bits.cardinality(), b = fp.bits.cardinality(), c = common (fp);
        // With the same counts this is 12/18, about 0.667.
        return a+b == 0 ? 0. : 2.*c/(a+b);
    }

    public double cosineSimilarity (PubChemFp fp) {
        int a = bits.cardinality(), b = fp.bits.cardinality(), c = common (fp);
        // With the same counts this is 6/sqrt(80), about 0.671; it is 0 if either fingerprint is
        // empty.
        return a == 0 || b == 0 ? 0. : c/Math.sqrt((double)a*b);
    }
}
