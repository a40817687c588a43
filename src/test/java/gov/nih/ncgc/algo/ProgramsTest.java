/*
 * Runs three command-line mains through Console.run, which returns what they print as one string,
 * and compares that text.
 */
package gov.nih.ncgc.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.nih.ncgc.algo.clustering.CategoricalClustering;
import gov.nih.ncgc.math.Primes;
import org.junit.Test;
import testutil.Console;

/**
 * The command-line algorithm programs, run as their users run them.
 */
public class ProgramsTest {
    @Test
    public void permutationListsTheOrdersAfterTheGivenOne () throws Exception {
        String out = Console.run(() -> Permutation.main(new String[]{"b", "a", "c"}));
        // The given order b a c comes first, then the three orders after it in sorted order, then
        // a separator line.
        assertTrue(out, out.startsWith("b a c\nb c a\nc a b\nc b a\n----\n1 2 4\n"));
        // Four permutation lines, one separator and six more lines make eleven.
        assertEquals(4 + 1 + 6, out.split("\n").length);
    }

    @Test
    public void primesUpToN () throws Exception {
        String out = Console.run(() -> Primes.main(new String[]{"30"}));
        assertEquals("10 primes <= 30: 2 3 5 7 11 13 17 19 23 29", out.trim());
    }

    @Test
    public void categoricalClusteringGroupsEqualKeys () throws Exception {
        String out = Console.run(() -> CategoricalClustering.main(new String[0]));
        assertEquals("Cluster 0: 1\nCluster 1: 2\nCluster 2: 6\nCluster 3: 3 5 7\n"
                     + "Cluster 4: 4\ncluster of 2 is 4", out.trim());
    }
}
