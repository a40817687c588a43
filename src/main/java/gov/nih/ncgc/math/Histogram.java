package gov.nih.ncgc.math;

import java.io.Serializable;

/**
 * Counts of values in equal-width bins over [min, max].
 */
public class Histogram implements Serializable {
    private static final long serialVersionUID = 0x1L;

    protected double[] bin; // weight per bin
    protected double[] range; // bin edges, one more than bins

    public Histogram (int nbins, double min, double max) {
        if (nbins < 1 || !(min < max)) {
            throw new IllegalArgumentException
                ("Bad histogram: "+nbins+" bins over ["+min+","+max+"]");
        }
        bin = new double[nbins];
        range = new double[nbins+1];
        double width = (max - min)/nbins;
        for (int i = 0; i < nbins; ++i) {
            range[i] = min + i*width;
        }
        range[nbins] = max;
    }

    /**
     * The bin of x: below 0 when x is under the range, bin count or more when it is over it;
     * max falls in the last bin.
     */
    public int find (double x) {
        if (x < range[0]) {
            return -1;
        }
        if (x >= range[bin.length]) {
            return x == range[bin.length] ? bin.length - 1 : bin.length;
        }
        int b = (int)((x - range[0])/(range[bin.length] - range[0])*bin.length);
        // rounding may put x one bin off its edges
        if (b > 0 && x < range[b]) --b;
        else if (b < bin.length - 1 && x >= range[b+1]) ++b;
        return b;
    }

    public void increment (double x) {
        increment (x, 1.);
    }

    /**
     * Adds weight to the bin of x; values outside the range are dropped.
     */
    public void increment (double x, double weight) {
        int b = find (x);
        if (b >= 0 && b < bin.length) {
            bin[b] += weight;
        }
    }

    public int getBinCount () { return bin.length; }
    public double getBin (int i) { return bin[i]; }
    public double getMin () { return range[0]; }
    public double getMax () { return range[bin.length]; }
}
