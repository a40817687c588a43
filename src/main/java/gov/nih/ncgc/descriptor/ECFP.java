/*
 * Computes extended-connectivity fingerprints for a ChemAxon molecule. setMolecule stores the
 * molecule and its connection table, and run grows connected atom-subset fragments outward from
 * every atom for niters rounds. Each distinct fragment, stored as a BitSet of 1-based atom
 * indices, is hashed from its atoms' invariants and bonds. Fragments are then grouped by hash into
 * features, which the getters expose as raw hashes, a folded bit array, per-feature atom lists, or
 * per-atom equivalence classes. The getters read state left by the last run, so setMolecule and
 * then run must come first.
 */
package gov.nih.ncgc.descriptor;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.math.Primes;
import gov.nih.ncgc.util.GrayCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Extended Connectivity FingerPrint (ECFP)
 */
public class ECFP implements Serializable  {
    /**
     * Prime table shared by all hashing. hashFragment indexes it by atomic number, _hashFragment
     * by invariant modulo its length, and hashBond from its end.
     */
    static final int[] PRIME = Primes.generatePrimes(10000);

    /**
     * Orders atoms by score alone; getEqClass keeps the atom in index and ranks it through value.
     */
    static class Pair implements Comparable<Pair> {
        public int index;
        public int value;
        
        public Pair (int index, int value) {
            this.index = index;
            this.value = value;
        }
        public int compareTo (Pair p) {
            return value < p.value ? -1 : (value > p.value ? 1 : 0);
        }
    }
    
    private transient Molecule mol;
    /**
     * Neighbor lists per 0-based atom index, taken from the molecule. Transient like the molecule,
     * so a deserialized instance needs setMolecule before run.
     */
    private transient int[][] ctab;
    /**
     * Number of growth rounds. Each round lets fragments grow by at least one bond, and the
     * default is 3.
     */
    private int niters;
    
    /**
     * Every distinct fragment mapped to its hash; getEqClass sums these hashes per atom.
     */
    private Map<BitSet, Integer> fragments = new HashMap<BitSet, Integer>();
    // features keyed on frag signature for quick lookup (distinctness)
    private Map<Integer, Set<BitSet>> features =
        new TreeMap<Integer, Set<BitSet>>();
    
    public ECFP () {
        this (3);
    }
    
    public ECFP (int niters) {
        this.niters = niters;
    }

    /**
     * Folds each feature hash into a size-bit array packed 32 bits per int. For example, size 1024
     * gives 32 ints. The hash is taken as unsigned, so -1 becomes 4294967295, then reduced modulo
     * the prime from Primes.largestPrime(size).
     */
    public int[] getFp (int size) {
        int prime = Primes.largestPrime(size);
        int[] fp = new int[(size+31)>>5];
        for (Integer p : features.keySet()) {
            int bit = (int)((p & 0xffffffffl) % prime);
            // Bit 70, for example, sets bit 6 of word 2.
            fp[bit>>5] |= 1<<(bit%32);
        }
        return fp;
    }

    /**
     * Returns the raw feature hashes in ascending signed order, since features is a TreeMap; the
     * length equals the number of distinct hashes.
     */
    public int[] getFp () {
        int[] fp = new int[features.size()];
        int i = 0;
        for (Integer p : features.keySet())
            fp[i++] = p;
        return fp;
    }

    /**
     * Returns the 1-based atom indices of every fragment whose hash equals the given feature, one
     * array per fragment, or null if the feature is not present.
     */
    public int[][] getFragments (int feature) {
        Set<BitSet> set = features.get(feature);

        int[][] frags = null;
        if (set != null) {
            frags = new int[set.size()][];
            int i = 0;
            for (BitSet bs : set) {
                frags[i] = new int[bs.cardinality()];
                int k = 0;
                for (int j = bs.nextSetBit(0); j >= 0;
                     j = bs.nextSetBit(j+1)) {
                    frags[i][k++] = j;
                }
                ++i;
            }
        }
        
        return frags;
    }

    public Enumeration<Integer> getFeatures () {
        return Collections.enumeration(features.keySet());
    }
    
    /**
     * return the equivalent class of each atom. note that assignment
     * is arbitrary.
     */
    public int[] getEqClass () {
        // Each atom's score is the sum of the hashes of every fragment containing it; bit i+1
        // stands for atom i.
        Pair[] pairs = new Pair[ctab.length];
        for (int i = 0; i < ctab.length; ++i) {
            int score = 0;
            for (Map.Entry<BitSet, Integer> e : fragments.entrySet()) {
                BitSet bs = e.getKey();
                if (bs.get(i+1)) {
                    score += e.getValue();
                }
            }
            pairs[i] = new Pair (i, score);
        }
        Arrays.sort(pairs);
        
        // Replaces the sorted scores with dense ranks. For example, scores {5, 3, 5} sort to 3, 5,
        // 5 and become 0, 1, 1, so atoms 0 and 2 share class 1 and atom 1 gets class 0.
        int p = pairs[0].value;
        pairs[0].value = 0;
        for (int i = 1; i < pairs.length; ++i) {
            int v = pairs[i].value;
            pairs[i].value = pairs[i-1].value + (p != v ? 1 : 0);
            p = v;
        }
        
        int[] eqclass = new int[ctab.length];
        for (int i = 0; i < eqclass.length; ++i) {
            eqclass[pairs[i].index] = pairs[i].value;
        }
        
        return eqclass;
    }
    
    /**
     * Must be called before any run method, since they all read ctab and mol.
     */
    public void setMolecule (Molecule mol) {
        this.mol = mol;
        ctab = mol.getCtab();
    }
    
    /**
     * Grows fragments by merging each atom's latest fragment with every subset of its neighbors'
     * latest fragments. Subsets are enumerated through a Gray-code generator, and only fragments
     * not seen before are kept. Fragments are hashed with hashFragment, which uses atomic numbers,
     * not the invariant hash used by run0 and run1.
     */
    public void runold () {
        fragments.clear();
        BitSet[] frags = new BitSet[ctab.length];
        for (int i = 0; i < ctab.length; ++i) {
            BitSet bs = new BitSet (ctab.length);
            bs.set(i+1);
            frags[i] = bs;
            fragments.put(bs, hashFragment (mol, bs));
        }

        for (int n = 0; n < niters; ++n) {
            BitSet[] fragset = new BitSet[ctab.length];
            for (int i = 0; i < ctab.length; ++i) {
                final int[] nb = ctab[i];
                final BitSet bss = frags[i];
                final BitSet cbs = new BitSet ();
                // Each int[] passed to the observer marks, with nonzero entries, which neighbors'
                // fragments to merge into this atom's current fragment.
                GrayCode gcode = GrayCode.createBinaryGrayCode(nb.length);
                gcode.addObserver(new Observer () {
                        public void update (Observable o, Object arg) {
                            int[] perm = (int[])arg;
                            BitSet bs = (BitSet)bss.clone();
                            for (int i = 0; i < perm.length; ++i) {
                                if (perm[i] != 0) {
                                    bs.or(frags[nb[i]]);
                                }
                            }

                            // Only new fragments are recorded and merged into cbs, so an atom
                            // whose neighborhood adds nothing ends the round with an empty set.
                            if (!bs.isEmpty() && !bs.equals(bss)
                                && !fragments.containsKey(bs)) {
                                // collect all distinct fragments
                                cbs.or(bs);
                                // compute hash for later identification
                                int hash = hashFragment (mol, bs);
                                fragments.put(bs, hash); 
                            }
                        }
                    });
                gcode.generate();

                fragset[i] = cbs;
            }
            // Stops early once no atom gained any new fragment in a round.
            int empty = 0;
            for (int i = 0; i < frags.length; ++i) {
                if (fragset[i].isEmpty())
                    ++empty;
                frags[i] = fragset[i];
            }
            if (empty == frags.length)
                break;
        }

        // Fragments with equal hashes share a feature, so two different subsets that collide
        // become one fingerprint entry.
        features.clear();
        // group fragments with the same signature together
        for (Map.Entry<BitSet, Integer> e : fragments.entrySet()) {
            Integer hv = e.getValue();
            Set<BitSet> frag = features.get(hv);
            if (frag == null) {
                features.put(hv, frag = new HashSet<BitSet>());
            }
            frag.add(e.getKey());
        }
    }

    /**
     * Below 32 atoms each fragment fits in one int bitmask, which is cheaper than a BitSet. Larger
     * molecules use run1; both fill fragments and features the same way.
     */
    public void run () {
        if (ctab.length < 32) // use signed int
            run0 ();
        else
            run1 ();
    }

    // for molecules less than 32 atoms
    public void run0 () {
        // Bit i of an int marks 0-based atom i. Each round, every fragment of an atom is unioned
        // with every fragment of each neighbor, so after n rounds an atom's set holds subsets
        // reaching up to about 2^n bonds away.
        Vector<Set<Integer>> frags = new Vector<Set<Integer>>();
        frags.setSize(ctab.length);
        for (int i = 0; i < ctab.length; ++i) {
            int bs = 1 << i;
            Set<Integer> set = new HashSet<Integer>();
            set.add(bs);
            frags.setElementAt(set, i);
        }

        for (int n = 0; n < niters; ++n) {            
            Vector<Set<Integer>> fragn = new Vector<Set<Integer>>();
            fragn.setSize(ctab.length);
            for (int i = 0; i < ctab.length; ++i) {
                int[] nb = ctab[i];
                Set<Integer> nbs = new HashSet<Integer>();
                // New fragments are gathered in fragn and merged only after every atom has been
                // processed, so a round reads only the previous round's sets.
                for (Integer bi : frags.get(i)) {
                    for (int j = 0; j < nb.length; ++j) {
                        for (Integer bj : frags.get(nb[j])) {
                            nbs.add(bi | bj);
                        }
                    }
                }
                fragn.setElementAt(nbs, i);
            }
            
            for (int i = 0; i < ctab.length; ++i) {
                Set<Integer> set = frags.get(i);
                set.addAll(fragn.get(i));
            }
            fragn.clear();
        }
        fragments.clear();
        features.clear();
        for (Set<Integer> set : frags) {
            for (Integer iv : set) {
                BitSet bs = new BitSet ();
                // Converts the int mask to a BitSet shifted up by one, so atom i becomes bit i+1,
                // matching run1 and runold. For example, mask 0b101 becomes bits {1, 3}.
                for (int i = 0, lv = iv & 0xffffffff; lv > 0; lv >>= 1, ++i) {
                    if ((lv & 0x1) != 0) bs.set(i+1);
                }
                Integer hash = fragments.get(bs);
                if (hash == null) {
                    // A fragment reached from several atoms is hashed only once; later lookups
                    // reuse the stored hash.
                    hash = _hashFragment (mol, bs);
                    fragments.put(bs, hash);
                }
                Set<BitSet> feat = features.get(hash);
                if (feat == null) {
                    features.put(hash, feat = new HashSet<BitSet>());
                }
                feat.add(bs);
            }
        }
        frags.clear();
    }

    // for molecules >= 32 atoms
    public void run1 () {
        // Same rounds as run0, but with BitSets holding 1-based atom bits, so any atom count
        // works.
        Vector<Set<BitSet>> frags = new Vector<Set<BitSet>>();
        frags.setSize(ctab.length);
        for (int i = 0; i < ctab.length; ++i) {
            BitSet bs = new BitSet (ctab.length);
            bs.set(i+1);
            Set<BitSet> set = new HashSet<BitSet>();
            set.add(bs);
            frags.setElementAt(set, i);
        }

        for (int n = 0; n < niters; ++n) {            
            Vector<Set<BitSet>> fragn = new Vector<Set<BitSet>>();
            fragn.setSize(ctab.length);
            for (int i = 0; i < ctab.length; ++i) {
                int[] nb = ctab[i];
                Set<BitSet> nbs = new HashSet<BitSet>();
                for (BitSet bi : frags.get(i)) {
                    for (int j = 0; j < nb.length; ++j) {
                        for (BitSet bj : frags.get(nb[j])) {
                            // Clones before the OR, so the neighbor's stored fragment is not
                            // changed while it is still being iterated.
                            BitSet cj = (BitSet)bj.clone();
                            cj.or(bi);
                            nbs.add(cj);
                        }
                    }
                }
                fragn.setElementAt(nbs, i);
            }
            
            for (int i = 0; i < ctab.length; ++i) {
                Set<BitSet> set = frags.get(i);
                set.addAll(fragn.get(i));
            }
            fragn.clear();
        }

        fragments.clear();
        features.clear();
        for (Set<BitSet> set : frags) {
            for (BitSet bs : set) {
                Integer hash = fragments.get(bs);
                if (hash == null) {
                    hash = _hashFragment (mol, bs);
                    fragments.put(bs, hash);
                }
                Set<BitSet> feat = features.get(hash);
                if (feat == null) {
                    features.put(hash, feat = new HashSet<BitSet>());
                }
                feat.add(bs);
            }
        }
    }
    
    /**
     * The sum of atom primes by atomic number plus bond primes by type, counted only for bonds
     * with both ends in the fragment. Addition makes the hash independent of atom order.
     */
    protected static int hashFragment (Molecule mol, BitSet frag) {
        int hash = 0;
        for (int i = frag.nextSetBit(0); i >= 0; i = frag.nextSetBit(i+1)) {
            MolAtom atom = mol.getAtom(i-1);
            // The atomic number indexes the prime table directly, so it must be less than the
            // table's length.
            hash += PRIME[atom.getAtno()];
        }

        for (MolBond b : mol.getBondArray()) {
            int a1 = mol.indexOf(b.getAtom1());
            int a2 = mol.indexOf(b.getAtom2());
            if (frag.get(a1+1) && frag.get(a2+1)) {
                hash += hashBond (b.getType());
            }
        }
        return hash;
    }

    /**
     * Like hashFragment, but each atom contributes the prime chosen by its packed invariant, taken
     * as unsigned and reduced modulo the table length. Atoms with equal number but different
     * charge, hydrogens or bonding therefore hash differently.
     */
    protected static int _hashFragment (Molecule mol, BitSet frag) {
        int hash = 0;
        for (int i = frag.nextSetBit(0); i >= 0; i = frag.nextSetBit(i+1)) {
            MolAtom atom = mol.getAtom(i-1);
            int iv = encodeDaylightInvariant (atom);
            hash += PRIME[(int)((iv & 0xffffffffl) % PRIME.length)];
        }

        for (MolBond b : mol.getBondArray()) {
            int a1 = mol.indexOf(b.getAtom1());
            int a2 = mol.indexOf(b.getAtom2());
            if (frag.get(a1+1) && frag.get(a2+1)) {
                hash += hashBond (b.getType());
            }
        }
        
        return hash;
    }
    
    /**
     * Counts back from the end of the table, so bond primes come from the large end. For example,
     * type 1 takes the last prime and type 2 the one before it.
     */
    protected static int hashBond (int type) {
        return PRIME[PRIME.length - type];
    }

    /*
     * consist of six integer items:
     *
     * 1. hydrogen count (4 bits)
     * 2. charge state (3 bits)
     * 3. is negative (1 bit)
     * 4. atomic number (8 bits)
     * 5. valence (8 bits)
     * 6. connectivity (8 bits)    
     *
     */
    protected static int encodeDaylightInvariant (MolAtom a) {
        // Counts every bond of the atom. main removes explicit hydrogens first, so this is
        // normally the heavy-atom degree.
        final int iv1 = a.getBondCount();

        double valence = 0.; // need to exclude hydrogens
        for (int b = 0; b < iv1; ++b) {
            MolBond bond = a.getBond(b);
            MolAtom xa = bond.getOtherAtom(a);
            if (xa.getAtno() != 1) {
                int type = bond.getType();
                if (type == 4) { // aromatic
                    valence += 1.5;
                }
                else if (type != 0) { // ignore type couplized with atoms
                    valence += type;
                }
            }
        }
        // Aromatic bonds count 1.5 and are rounded half up. For example, two aromatic bonds give
        // 3.0 + 0.5, truncated to 3.
        final int iv2 = (int)(valence+0.5); // valence (excluding hydrogens!) 
        final int iv3 = a.getAtno(); // atomic number
        final int iv4 = a.getCharge() < 0 ? 1 : 0; // is-negative
        final int iv5 = Math.abs(a.getCharge());   // charge
        final int iv6 = a.getImplicitHcount()+a.getExplicitHcount(); // Hs

        // A benzene ring carbon with one hydrogen packs H=1, charge 0, not negative, atomic number
        // 6, valence 3 and 2 bonds into 0x10060302. Each field is masked, so larger values lose
        // their high bits.
        return
            (iv6 << 28) & 0xf0000000       // H count (4 bits)
            |(iv5 << 25) & 0x0e000000        // abs charge (3 bits)
            |(iv4 << 24) & 0x01000000       // is negative (1 bit)
            | (iv3 << 16) & 0x00ff0000        // atomic number (8 bits)
            | (iv2 << 8) & 0x0000ff00   // valence 
            | iv1 & 0x000000ff;       // connectivity   
    }

    /**
     * Reverses the packing into an array in reverse order: index 5 holds the hydrogen count and
     * index 0 the connectivity.
     */
    protected static int[] decodeDaylightInvariant (int IV) {
        final int[] iv = new int[6];

        iv[5] = (IV & 0xf0000000) >> 28;
        iv[4] = (IV & 0x0e000000) >> 25;
        iv[3] = (IV & 0x01000000) >> 24;
        iv[2] = (IV & 0x00ff0000) >> 16;
        iv[1] = (IV & 0x0000ff00) >> 8; 
        iv[0] = (IV & 0x000000ff);  

        return iv;
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length < 2) {
            System.out.println("Usage: ECFP MAXDIST FILES...");
            System.exit(1);
        }

        // The first argument sets the number of growth rounds; every later argument is a structure
        // file read with MolImporter.
        ECFP ecfp = new ECFP (Integer.parseInt(argv[0]));
        
        Vector<String> names = new Vector<String>();
        Vector<int[]> fps = new Vector<int[]>();
        for (int i = 1; i < argv.length; ++i) {
            MolImporter molimp = new MolImporter (argv[i]);
            Molecule mol = new Molecule ();
            while (molimp.read(mol)) {
                String name = mol.getName();
                // If the molecule has no name, falls back to the first non-empty property value.
                for (int j = 0; j < mol.getPropertyCount() &&
                         (name == null || name.equals("")); ++j) {
                    name = mol.getProperty(mol.getPropertyKey(j));
                }
                // Removes explicit hydrogens and applies aromatization before the fingerprint is
                // computed, so invariants and bond types match the hashing rules above.
                mol.hydrogenize(false);
                mol.aromatize(1);
                ecfp.setMolecule(mol);
                ecfp.run();
                int[] fp = ecfp.getFp();
                System.out.print(name);
                for (int j = 0; j < fp.length; ++j)
                    System.out.print(" "+fp[j]);
                System.out.println();
            }
            molimp.close();
        }
    }
}
