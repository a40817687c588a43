/*
 * Clusters six numbers with Jarvis-Patrick on absolute distance and with spectral bisection on
 * exp(-distance) similarity, then checks the groups under the root that search returns. The
 * clusters helper makes each check independent of the order in which a method lists its groups or
 * their members.
 */
package gov.nih.ncgc.algo.clustering;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;

/**
 * The clustering library on points of a line: two groups far apart.
 */
public class ClusteringTest {
    /**
     * Two triples whose members lie at most 0.2 apart, with about 10 between the triples.
     */
    static final Double[] POINTS = {0., .1, .2, 10., 10.1, 10.2};

    static List<TreeSet<Double>> clusters (ClusterNode<Double> root) {
        List<TreeSet<Double>> groups = new ArrayList<TreeSet<Double>>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            groups.add(new TreeSet<Double>(((ClusterNode<Double>)root.getChildAt(i)).getData()));
        }
        Collections.sort(groups, (a, b) -> Double.compare(a.first(), b.first()));
        return groups;
    }

    @Test
    public void jarvisPatrickFindsTheTwoGroups () {
        JarvisPatrickClustering<Double> jp = new JarvisPatrickClustering<Double>
            ((x, y) -> Math.abs(x - y), 2, 1);
        for (Double x : POINTS) {
            jp.add(x);
        }
        List<TreeSet<Double>> groups = clusters(jp.search());
        assertEquals("[[0.0, 0.1, 0.2], [10.0, 10.1, 10.2]]", groups.toString());
    }

    @Test
    public void spectralBisectionFindsTheTwoGroupsWithEveryCut () {
        for (int cut : new int[]{SpectralClustering.CUT_ZERO, SpectralClustering.CUT_GAP,
                                 SpectralClustering.CUT_MEDIAN}) {
            // A fresh instance per cut, so no state from the previous cut carries over.
            SpectralClustering<Double> sc = new SpectralClustering<Double>
                ((x, y) -> Math.exp(-Math.abs(x - y)));
            sc.setMinClusterScore(.5);
            sc.setCut(cut);
            for (Double x : POINTS) {
                sc.add(x);
            }
            List<TreeSet<Double>> groups = clusters(sc.search());
            assertEquals("cut "+cut, "[[0.0, 0.1, 0.2], [10.0, 10.1, 10.2]]", groups.toString());
        }
    }

    @Test
    public void jarvisPatrickKeepsTheNearestNeighborsWhateverTheOrder () {
        JarvisPatrickClustering<Double> jp = new JarvisPatrickClustering<Double>
            ((x, y) -> Math.abs(x - y), 2, 1);
        // Added out of order: 0.1 lies 0.1 from 0, while 0.3 lies 0.2 from both 0.1 and 0.5.
        for (Double x : new Double[]{0., .3, .5, .1}) {
            jp.add(x);
        }
        ClusterNode<Double> root = jp.search();
        assertEquals("[[0.0, 0.1], [0.3, 0.5]]", clusters(root).toString());
        // getAllClusters walks the tree from the root; with two child groups it counts three.
        assertEquals(3, ClusterNode.getAllClusters(root).size());
    }

    @Test
    public void spectralSplitsDownToClustersOfOne () {
        SpectralClustering<Double> sc = new SpectralClustering<Double>
            ((x, y) -> Math.exp(-Math.abs(x - y)));
        sc.setMinClusterSize(1);
        for (Double x : POINTS) {
            sc.add(x);
        }
        ClusterNode<Double> root = sc.search();
        // With a minimum cluster size of 1 the splitting can go further, and the tree from search
        // and the instance's own list must agree in size.
        assertEquals(ClusterNode.getAllClusters(root).size(), sc.getAllClusters().size());
        assertEquals(true, sc.getAllClusters().size() > 1);
    }
}
