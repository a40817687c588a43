/*
 * Builds a smoothed histogram density estimate, where each sample adds to its own bin a weight
 * equal to twice the normal-kernel mass around the sample that falls inside that bin. estimate()
 * then turns the accumulated bins into values that sum to one, with a small floor added to every
 * bin. probability() reads a value back by weighting every bin with the kernel mass centred at the
 * query point. The calls must come in that order: increment for all samples, then estimate once,
 * then probability, as main does.
 */
package gov.nih.ncgc.math.stat;

import cern.jet.random.Gamma;
import cern.jet.random.Hyperbolic;
import cern.jet.random.engine.RandomEngine;
import cern.jet.stat.Probability;

import java.util.Arrays;
import java.util.Random;

public class ContinuousDensityEstimator extends DensityEstimator {
    static final double ONE_SQRT2 = 0.7071067811865476;
    
    protected double sigma = .5;
    /**
     * The default √2 equals ONE_SQRT2 / 0.5, which matches the default sigma, so the min/max
     * constructor that never calls setSigma still has sigma and spread in step.
     */
    protected double spread = 1.41421356237;
    
    public ContinuousDensityEstimator (int nbins) {
        this (.5, nbins);
    }
    
    public ContinuousDensityEstimator (double sigma, int nbins) {
        super (nbins);
        setSigma (sigma);
    }

    public ContinuousDensityEstimator (int nbins, double min, double max) {
        super (nbins, min, max);
    }

    public void setSigma (double sigma) {
        this.sigma = sigma;
        // With spread = 1/(sigma·√2), erf((r−x)·spread) − erf((l−x)·spread) is twice the
        // probability that N(x, sigma²) lands in [l, r]. Sigma must therefore be nonzero, and
        // spread must be kept in step with sigma.
        spread = ONE_SQRT2 / sigma;
    }
    public double getSigma () { return sigma; }
    
    public void increment (double x) {
        int b = find (x);
        // Samples whose bin index falls outside the bin array are dropped, so they add no weight
        // anywhere.
        if (b < 0 || b >= bin.length)
            return;

        double left = range[b];
        double right = range[b+1];
        // the value is proportional to the area under normal curve
        double wt = Probability.errorFunction((right-x)*spread)
            -Probability.errorFunction((left-x)*spread);
        increment (x, wt);
    }

    public void estimate () {
        double wt = 0;
        for (int i = 0; i < bin.length; ++i) {
            // Halving undoes the factor of two carried by the erf differences summed in increment.
            bin[i] *= 0.5;
            wt += bin[i];
        }
        
        // The bins plus the floor 1/wt add up to wt + bins/wt = n, so after the division the bins
        // sum to one. Example: 4 bins with a halved total of 2 give n = 4 and a floor of .5, and
        // each bin becomes (b + .5)/4. This needs a nonzero total.
        double n = wt + ((double)bin.length/wt);
        double wt0 = 1./wt; /* preapply a small weight */
        
        for (int i = 0; i < bin.length; ++i) {
            bin[i] = (bin[i] + wt0)/n;
        }
    }

    public double probability (double x) {
        double z = 0;
        for (int i = 0; i < bin.length; ++i) {
            double left = range[i];
            double right = range[i+1];
            double wt = Probability.errorFunction((right - x)*spread)
                -Probability.errorFunction((left - x)*spread);
            z += bin[i]*wt;
        }
        // Halving turns the erf differences into kernel masses, so the result is the bins averaged
        // by how much of N(x, sigma²) covers each one. Points far outside the range get close to
        // zero.
        z /= 2.;
        return z;
    }

    // test main
    public static void main (String[] argv) throws Exception {
        int N = 100;
        if (argv.length > 0)
            N = Integer.parseInt(argv[0]);
        System.err.println("# bins = "+N);
        
        ContinuousDensityEstimator pdf =
            new ContinuousDensityEstimator (N, -10, 10);
        
        if (argv.length > 1) {
            double sigma = Double.parseDouble(argv[1]);
            pdf.setSigma(sigma);
        }
        
        Random rand = new Random ();
        // Five samples are drawn per bin. The values are kept and sorted so the printed lines come
        // out in increasing x.
        int M = 5*N;
        System.err.println("## generating "+M+" random values");
        System.err.println("## sigma = "+pdf.getSigma());
        
        Gamma g = new Gamma (0.5, 0.2, RandomEngine.makeDefault());
        Hyperbolic h = new Hyperbolic (0.5, 0.1, RandomEngine.makeDefault());
        
        double[] x = new double[M];
        for (int i = 0; i < M; ++i) {
            x[i] = h.nextDouble();
            pdf.increment(x[i]);
        }
        Arrays.sort(x);
        
        pdf.estimate();

        double err = 0;
        for (int i = 0; i < M; ++i) {
            double y = pdf.probability(x[i]);
            System.out.println(x[i]+" "+y);
        }
        System.err.println("rmse = "+Math.sqrt(err/M));        
        System.err.println("pdf(-11) = "+pdf.probability(-11));
        System.err.println("pdf(11) = "+pdf.probability(11));
        System.err.println("pdf(0) = "+pdf.probability(0));
    }
}
