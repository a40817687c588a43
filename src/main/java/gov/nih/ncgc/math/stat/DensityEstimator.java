package gov.nih.ncgc.math.stat;

import gov.nih.ncgc.math.Histogram;

/**
 * A histogram density: after estimate() the bins sum to 1 and probability(x) is the mass of
 * the bin of x.
 */
public class DensityEstimator extends Histogram {
    private static final long serialVersionUID = 0x1L;

    /**
     * nbins bins over [0, 1].
     */
    public DensityEstimator (int nbins) {
        this (nbins, 0., 1.);
    }

    public DensityEstimator (int nbins, double min, double max) {
        super (nbins, min, max);
    }

    public void estimate () {
        double total = 0.;
        for (double b : bin) {
            total += b;
        }
        if (total > 0.) {
            for (int i = 0; i < bin.length; ++i) {
                bin[i] /= total;
            }
        }
    }

    public double probability (double x) {
        int b = find (x);
        return b >= 0 && b < bin.length ? bin[b] : 0.;
    }
}
