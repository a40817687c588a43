/*
 * Groups Substance records with the superclass's spectral clustering, driven by a pluggable
 * affinity measure between two substances. The fingerprint metrics turn each substance into a bit
 * array once per metric instance and score pairs by Tanimoto, Dice or cosine of their bit counts.
 * The atom-pair and MCS metrics cache per-pair scores, and the PubChem metric caches fingerprints,
 * in static maps shared by all their instances. Instances come only from newInstance, which
 * defaults to Tanimoto. main loads structures, searches with a minimum cluster score, keeps the
 * clusters that pass a size and score filter and writes each one to its own SMILES file.
 */
package gov.nih.ncgc.algo.clustering.chem;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import gov.nih.ncgc.algo.clustering.AffinityMetric;
import gov.nih.ncgc.algo.clustering.ClusterNode;
import gov.nih.ncgc.algo.clustering.ClusterNodeFilter;
import gov.nih.ncgc.algo.clustering.SpectralClustering;
import gov.nih.ncgc.assay.Substance;
import gov.nih.ncgc.descriptor.AtomPairDescriptor;
import gov.nih.ncgc.descriptor.PubChemFp;
import gov.nih.ncgc.util.AlmostMCS;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChemicalSpectralClustering extends SpectralClustering<Substance> {

    public static final int METRIC_TANIMOTO = 0;
    public static final int METRIC_DICE = 1;
    public static final int METRIC_COSINE = 2; 
    
    /**
     * Subclasses supply only metric(); compute() fetches or builds both fingerprints and passes
     * them on, so each statistic shares the same caching.
     */
    public static abstract class FingerprintMetric implements AffinityMetric <Substance> {
        /**
         * Per instance and keyed by substance; cleared when the size or path length changes.
         */
        Map<Substance, byte[]> FPCache = Collections.synchronizedMap(
            new HashMap <Substance, byte[]>());
        private static final int[] MASK = {
            0x0080, 0x0040, 0x0020, 0x0010,
            0x0008, 0x0004, 0x0002, 0x0001
        };

        /**
         * Counts the eight low bits through the masks, so a negative byte such as (byte)0xFF still
         * gives 8.
         */
        static int countBits(byte b) {
            int c = 0;
            for (int i = 0; i < MASK.length; ++i) {
                if ((MASK[i] & b) != 0) c++;
            }
            return c;
        }
        
        /**
         * Shared bits over union bits: 3 and 4 set bits with 2 shared give 2/(3+4-2) = 0.4. With
         * no bits set in either array the result is 0/0, which is NaN.
         */
        static double tanimoto(byte[] a, byte[] b) {
            assert a.length == b.length;
            int Nc = 0, Na = 0, Nb = 0;
            for (int i = 0; i < a.length; ++i) {
                Na += countBits(a[i]);
                Nb += countBits(b[i]);
                Nc += countBits((byte)(a[i] & b[i]));
            }

            return (double)Nc/(Na+Nb-Nc);
        }

	// dice statistic
	static double dice (byte[] a, byte[] b) {
	    assert a.length == b.length;
	    int Nc = 0, Na = 0, Nb = 0;
            for (int i = 0; i < a.length; ++i) {
                Na += countBits(a[i]);
                Nb += countBits(b[i]);
                Nc += countBits ((byte)(a[i] & b[i]));
            }
            
            // Twice the shared bits over the sum of both counts: the same 3, 4 and 2 give 4/7 ≈
            // 0.571.
            return 2.*(double)Nc/(Na+Nb);
	}

	// cosine statistics
	static double cosine (byte[] a, byte[] b){
	    assert a.length == b.length;
	    int Nc = 0, Na = 0, Nb = 0;
            for (int i = 0; i < a.length; ++i) {
                Na += countBits(a[i]);
                Nb += countBits(b[i]);
                Nc += countBits ((byte)(a[i] & b[i]));
            }
            
	    // Shared bits over the geometric mean of the two counts: 2/sqrt(12) ≈ 0.577 for the same
	    // example. The product Na*Nb is formed in int before the conversion.
	    return (double)Nc/Math.sqrt((double)(Na*Nb));
	}

        /**
         * Defaults used by the no-argument constructors: 512 bits and path length 7.
         */
        int nbits = 512;
        int maxPathLength = 7;
        
        public FingerprintMetric () {}
        public FingerprintMetric (int nbits, int maxlen) {
            this.nbits = nbits;
            maxPathLength = maxlen;
        }

        public int getFpSize () { return nbits; }
        public void setFpSize (int nbits) { this.nbits = nbits; FPCache.clear(); }
        public int getFpMaxLength () { return maxPathLength; }
        public void setFpMaxLength (int maxlen) { maxPathLength = maxlen; FPCache.clear(); }
        
        /**
         * All three statistics are symmetric in their counts, so (x, y) and (y, x) give the same
         * score.
         */
        public double compute (Substance x, Substance y) {
            byte[] fp0 = FPCache.get(x);
            if (fp0 == null) {
                fp0 = x.generateFingerprintInBytes(nbits, 1, maxPathLength);
                FPCache.put(x, fp0);
            }

            byte[] fp1 = FPCache.get(y);
            if (fp1 == null) {
                fp1 = y.generateFingerprintInBytes(nbits, 1, maxPathLength);
                FPCache.put(y, fp1);
            }

            return metric (fp0, fp1);
        }

        protected abstract double metric (byte[] a, byte[] b);
    }

    public static class TanimotoMetric extends FingerprintMetric {
        public TanimotoMetric () {}
        public TanimotoMetric (int nbits, int maxlen) {
            super (nbits, maxlen);
        }
        protected double metric (byte[] a, byte[] b) {
            return tanimoto (a, b);
        }
    }

    public static class DiceMetric extends FingerprintMetric {
        public DiceMetric () {}
        public DiceMetric (int nbits, int maxlen) {
            super (nbits, maxlen);
        }
        protected double metric (byte[] a, byte[] b) {
            return dice (a, b);
        }
    }

    public static class CosineMetric extends FingerprintMetric {
	public CosineMetric () {}
	public CosineMetric (int nbits, int maxlen) {
	    super (nbits, maxlen);
	}
	protected double metric (byte[] a, byte[] b) {
	    return cosine (a, b);
	}
    }

    public static class AtomPairMetric implements AffinityMetric<Substance> {
	static Map<Substance, Map<Substance, Double>> APCache = 
	    Collections.synchronizedMap
	    (new HashMap<Substance, Map<Substance, Double>>());

	public AtomPairMetric () {
	}
	
	/**
	 * Orders the pair by UID so that (a, b) and (b, a) share one cache slot under the lower-UID
	 * substance; equal UIDs keep the given order. The cache is static, so every AtomPairMetric
	 * reuses scores that any other instance has computed.
	 */
	public synchronized double compute (Substance sa, Substance sb) {
            if (sa.getUID() > sb.getUID()) {
                Substance sc = sa;
                sa = sb;
                sb = sc;
            }

	    Double sim = null;
	    Map<Substance, Double> row = APCache.get(sa);
	    if (row != null) {
		sim = row.get(sb);
	    }
	    
	    if (sim == null) {
		sim = AtomPairDescriptor.similarity
		    (features (sa), features (sb));

		if (row == null) {
		    APCache.put(sa, row = new HashMap<Substance, Double>());
		}
		row.put(sb, sim);
	    }
	    return sim;
	}

	/**
	 * Atom-pair features are rebuilt for each uncached pair; only the final similarity is stored.
	 */
	private static Map<String, Integer> features (Substance m) {
	    return new AtomPairDescriptor (m.getStructure()).features();
	}
    }

    public static class MCSMetric implements AffinityMetric <Substance> {
        static Map<Substance, Map<Substance, Double>> MCSCache =
            Collections.synchronizedMap
            (new HashMap<Substance, Map<Substance, Double>>());
        AlmostMCS mcs = new AlmostMCS ();

	public MCSMetric () {}

        /**
         * Uses the same lower-UID-first ordering and static two-level cache as AtomPairMetric, so
         * a repeated pair in either order is served from the cache instead of running a new MCS
         * search.
         */
        public double compute (Substance sa, Substance sb) {
	    Double sim = null;	    
            if (sa.getUID() > sb.getUID()) {
                Substance sc = sa;
                sa = sb;
                sb = sc;
            }

            Map<Substance, Double> row = MCSCache.get(sa);
            if (row != null) {
                sim = row.get(sb);
            }
            
            if (sim == null) {
                sim = calcMCSSim (sa, sb);
                if (row == null) {
                    MCSCache.put(sa, row = new HashMap<Substance, Double>());
                }
                row.put(sb, sim);
            }
            
            return sim;
        }

	/**
	 * Scores the common core's atom count against the larger molecule, scaled by how many rings
	 * the core keeps. Example: 10 and 12 atoms with 2 and 3 rings, and a core of 8 atoms and 2
	 * rings, give weight 2/min(3,2) = 1 and score 8/12 ≈ 0.667. A failed search scores 0.
	 */
	private double calcMCSSim (Substance sa, Substance sb) {
	    double sim = 0, weight;
	    Molecule a = sa.getStructure(), b = sb.getStructure();
	    // The molecules from getStructure are aromatized in place for the search, so they are
	    // dearomatized again before returning.
	    a.aromatize();
	    b.aromatize();
	    mcs.setMolecules(a, b);
	    if (mcs.search()) {
		Molecule core = mcs.getResultAsMolecule();
                int size = core.getAtomCount();
                int[][] asssr = a.getSSSR();
                int[][] bsssr = b.getSSSR();
                int[][] csssr = core.getSSSR();
                weight = 1.;
                // we do this so that things like amino acids will not 
                // map onto much larger structures
                if ((asssr != null && asssr.length > 0) 
                    ||  (bsssr != null && bsssr.length > 0)) {
                    if (csssr != null && csssr.length > 0) {
                        weight = (double)csssr.length / Math.min(bsssr.length,asssr.length);
                    }
                    else {
                        // A core with no rings, when the inputs have rings, scales the score down
                        // to almost zero.
                        weight = 0.0001;
                    }
                }
		sim = (weight * (double)size) / Math.max(a.getAtomCount(), b.getAtomCount());                
	    }
            a.dearomatize();
            b.dearomatize();
	    
	    return sim;
        }
    }

    public static class PubChemMetric implements AffinityMetric <Substance> {
        private static Map<Substance, PubChemFp> FPCache = Collections.synchronizedMap(new HashMap
            <Substance, PubChemFp>());
        String metric = "tanimoto";
        public PubChemMetric () {}
        public PubChemMetric (String metric) {
            this.metric = metric;
        }
        /**
         * Fingerprints live in a static cache shared by all instances, so each substance is
         * fingerprinted once whatever statistic is chosen.
         */
        public double compute (Substance sa, Substance sb) {
	    PubChemFp fpA = FPCache.get(sa);
	    if (fpA == null) {
		FPCache.put(sa, fpA = new PubChemFp());
		fpA.generateFp(sa.getStructure());
	    }
	    PubChemFp fpB = FPCache.get(sb);
	    if (fpB == null) {
		FPCache.put(sb, fpB = new PubChemFp());
		fpB.generateFp(sb.getStructure());
	    }

	    // Only "dice" and "cosine" (in any case) are recognized; any other name, including the
	    // default, falls through to Tanimoto.
	    if (metric.equalsIgnoreCase("dice")) {
		return fpA.diceSimilarity(fpB);
	    }
	    else if (metric.equalsIgnoreCase("cosine")) {
		return fpA.cosineSimilarity(fpB);
	    }
	    
	    return fpA.tanimotoSimilarity(fpB);
        }
    }
    
    /**
     * Unlike the Jarvis-Patrick version, this aromatizes and adjusts hydrogens before splitting.
     * It keeps the largest fragment by atom count, the earliest on ties. On any exception it
     * prints the SMILES and returns the original, unsplit molecule rather than the clone.
     */
    private static Molecule getMaxFrag (Molecule m) {
        Molecule c = (Molecule)m.clone();
        try {
            c.aromatize();
            c.hydrogenize(false);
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
        }
        catch (Exception ex) {
            System.err.println("** Offending Structure: "
                               +m.toFormat("smiles:u"));
            ex.printStackTrace();
            c = m;
        }
        
        return c;
    }

    /**
     * Constructors are private, so callers go through newInstance.
     */
    private ChemicalSpectralClustering (AffinityMetric <Substance> metric) {
        setMetric(metric);
    }
    
    private ChemicalSpectralClustering () {
        // The default metric is Tanimoto on 512-bit fingerprints with path length 7.
        this (new TanimotoMetric ());
    }

    public static ChemicalSpectralClustering newInstance () {
        return new ChemicalSpectralClustering ();
    }

    public static ChemicalSpectralClustering newInstance (AffinityMetric<Substance> m) {
        return new ChemicalSpectralClustering (m);
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("usage: ChemicalSpectralClustering FILES...");
            System.exit(1);
        }

        ChemicalSpectralClustering spectral = newInstance ();
        for (int i = 0; i < argv.length; ++i) {
            MolImporter molimp = new MolImporter (argv[i]);
            Molecule mol;
            while ((mol  = molimp.read()) != null) {
                // The first argument is the running count, so molecules get 0, 1, 2 and so on in
                // read order across all files. The SID is the molecule's name.
                Substance sub = new Substance (spectral.size(), mol);
                sub.setSID(mol.getName());
                spectral.add(sub);
            }
            molimp.close();
        }

        // The 0.75 minimum is given to the superclass before searching. The filter below then
        // keeps only clusters with more than one member and a minimum score above 0.65.
        spectral.setMinClusterScore(.75);
        spectral.search();
        List<ClusterNode<Substance>> clusters = 
            spectral.findClusters(new ClusterNodeFilter () {
                    public boolean accept (ClusterNode c) {
                        return c.size() > 1 && c.getMinScore() > .65;
                    }
                });
        
        for (int i = 0; i < clusters.size(); ++ i) {
            // Formats i+1 zero-padded to three digits, so the first cluster goes to c001.smi; an
            // existing file of that name is overwritten.
            String file = String.format("c%1$03d.smi", i+1);
            PrintStream ps = new PrintStream (new FileOutputStream (file), true);
            
            ClusterNode<Substance> c = clusters.get(i);
            // Prints one summary line per cluster: its size, its min and max score (0 for a single
            // member) and the output file name.
            System.out.printf("%1$d %2$.3f %3$.3f %4$s\n", 
                              c.size(), 
                              c.size()>1 ? c.getMinScore() : 0., 
                              c.size()>1 ? c.getMaxScore() : 0.,
                              file);
            
            for (int j = 0; j < c.size(); ++j) {
                Substance sub = c.get(j);
                ps.println(sub.toFormat("smiles:u"));
            }
            
            ps.close();
        }
    }
}
