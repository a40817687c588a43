/*
 * Checks the continuous estimator's program output and where its smoothed density peaks, then the
 * plain estimator's bin lookup and histogram probabilities over [0, 1].
 */
package gov.nih.ncgc.math.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import testutil.Console;

public class DensityTest {
    @Test
    public void programPrintsTheDensityOfItsSamples () throws Exception {
        String out = Console.run(() -> ContinuousDensityEstimator.main(new String[]{"20", "0.5"}));
        int pairs = 0;
        for (String line : out.split("\n")) {
            // Counts lines that start with a number and hold a second number after whitespace; 5 ×
            // 20 such pairs are expected for a first argument of 20.
            if (line.matches("-?\\d.*\\s\\d.*")) {
                ++pairs;
            }
        }
        assertEquals(5 * 20, pairs);
        assertTrue(out, out.contains("pdf(0) = "));
    }

    @Test
    public void densityPeaksWhereTheValuesAre () {
        ContinuousDensityEstimator pdf = new ContinuousDensityEstimator (10, 0, 1);
        pdf.setSigma(.05);
        for (int i = 0; i < 3; ++i) {
            pdf.increment(.25);
        }
        pdf.increment(2.); // out of range: dropped
        pdf.estimate();
        assertTrue(pdf.probability(.25) > 2 * pdf.probability(.75));
        assertTrue(pdf.probability(.25) > pdf.probability(.05));
    }

    @Test
    public void binsCoverTheRangeWithItsEnds () {
        DensityEstimator d = new DensityEstimator (4, 0, 1);
        // Four bins of width 0.25: 0 is in bin 0, 0.25 starts bin 1, and the top end 1.0 falls in
        // the last bin, 3, not 4.
        assertEquals(0, d.find(0.));
        assertEquals(1, d.find(.25));
        assertEquals(3, d.find(1.));
        assertTrue(d.find(-.1) < 0);
        assertTrue(d.find(1.1) >= 4);
        d.increment(.3);
        d.increment(.35);
        d.increment(.9);
        d.estimate();
        // 0.3 and 0.35 both fall in bin 1 and 0.9 in bin 3, so two of three values give 2/3.
        assertEquals(2./3, d.probability(.3), 1e-12);
        assertEquals(0., d.probability(5), 0.);
    }
}
