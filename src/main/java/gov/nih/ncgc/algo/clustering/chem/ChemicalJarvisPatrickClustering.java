/*
 * Clusters molecules with the superclass's Jarvis-Patrick method, using a distance taken from
 * path-based fingerprints of each molecule's largest fragment. FpDistanceMetric builds a
 * molecule's fingerprint the first time it is compared and keeps it in a cache, so later pairs
 * reuse it. The distance is one minus the Tanimoto ratio of set bits. main reads every molecule
 * from the files named on the command line, runs the search and prints each cluster as a line of
 * molecule names.
 */
package gov.nih.ncgc.algo.clustering.chem;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.algo.clustering.ClusterNode;
import gov.nih.ncgc.algo.clustering.DistanceMetric;
import gov.nih.ncgc.algo.clustering.JarvisPatrickClustering;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class ChemicalJarvisPatrickClustering extends
        JarvisPatrickClustering<Molecule> {
    public static class FpDistanceMetric implements DistanceMetric<Molecule> {
        Map<Molecule,byte[]> cache = Collections.synchronizedMap
            (new IdentityHashMap<Molecule,byte[]>());
        int m_nbits = 1024;
        int m_maxPathLength = 8;

        public FpDistanceMetric () {
            
        }
        
        public FpDistanceMetric (int nbits, int maxlen) {
            m_nbits = nbits;
            m_maxPathLength = maxlen;
        }

        public double compute (Molecule x, Molecule y) {
            // The cache is keyed by the molecule itself, so each molecule has its own
            // fingerprint.
            byte[] fp0 = cache.get(x);
            if (fp0 == null) {
                MolHandler mh = new MolHandler(getMaxFrag(x));
                // The first argument is m_nbits/32, so the default 1024 passes 32; the fingerprint
                // comes from the largest fragment, not the whole molecule.
                cache.put(x, fp0 = mh.generateFingerprintInBytes
                          (m_nbits/32, 1, m_maxPathLength));
            }

            byte[] fp1 = cache.get(y);
            if (fp1 == null) {
                MolHandler mh = new MolHandler(getMaxFrag(y));
                cache.put(y, fp1 = mh.generateFingerprintInBytes
                          (m_nbits/32, 1, m_maxPathLength));
            }

            // slightly different than normal tanimoto!
            return distance (fp0, fp1);
        }
        
        /**
         * Counts the set bits in each array and in their AND: 3 and 4 bits with 2 shared give 1 -
         * 2/(3+4-2) = 0.6. Identical fingerprints give 0. If neither has a bit set, the ratio is
         * 0/0 and the result is NaN.
         */
        public static double distance (byte[] x, byte[] y) {
            int nx = 0, ny = 0, xy = 0;
            assert x.length == y.length;
            for (int i = 0; i < x.length; ++i) {
                nx += countBits (x[i]);
                ny += countBits (y[i]);
                xy += countBits ((byte)(x[i] & y[i]));
            }
            return 1. - (double)xy/(nx+ny-xy);
        }
        
        private static final int[] MASK = {
            0x0080, 0x0040, 0x0020, 0x0010, 0x0008, 0x0004, 0x0002, 0x0001
        };
        /**
         * Tests the eight bits one mask at a time; sign extension of a negative byte never counts
         * because every mask lies in the low eight bits, so (byte)0xFF gives 8.
         */
        static int countBits (byte b) {
            int c = 0;
            for (int i = 0; i < MASK.length; ++i) {
                if ((MASK[i] & b) != 0) c++;
            }
            return c;
        }
    }

    /**
     * Works on a clone so the caller's molecule is left unchanged. It keeps the fragment with the
     * most atoms, the earliest one on a tie, so smaller disconnected pieces play no part in the
     * fingerprint.
     */
    private static Molecule getMaxFrag (Molecule m) {
        Molecule c = (Molecule)m.clone();
        Molecule[] frags = c.convertToFrags();
        if (frags != null && frags.length > 0) {
            int maxfrag = 0;
            int maxsize = frags[0].getAtomCount();
            for (int i = 1; i < frags.length; ++i) {
                if (frags[i].getAtomCount() > maxsize) {
                    maxfrag = i;
                    maxsize = frags[i].getAtomCount();
                }
            }
            c = frags[maxfrag];
        }
        c.aromatize();
        c.hydrogenize(false);
        
        return c;
    }

    public ChemicalJarvisPatrickClustering () {
        super (new FpDistanceMetric ());
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("usage: ChemicalJarvisPatrickClustering FILES...");
            System.exit(1);
        }
        ChemicalJarvisPatrickClustering jp =
            new ChemicalJarvisPatrickClustering ();
        jp.setKmin(5);
        for (int i = 0; i < argv.length; ++i) {
            MolImporter molimp = new MolImporter (argv[i]);
            Molecule mol;
            while ((mol  = molimp.read()) != null) {
                jp.add(mol);
            }
            molimp.close();
        }

        // Each child of the returned root is one cluster, printed with its members' names.
        ClusterNode<Molecule> root = jp.search();
        System.out.println(root.getChildCount()+" clusters found!");
        for (int i = 0; i < root.getChildCount(); ++i) {
            System.out.print("Cluster "+i+":");
            ClusterNode<Molecule> child = (ClusterNode)root.getChildAt(i);
            for (int j = 0; j < child.size(); ++j) {
                Molecule m = child.get(j);
                System.out.print(" "+m.getName());
            }
            System.out.println();
        }
    }
}
