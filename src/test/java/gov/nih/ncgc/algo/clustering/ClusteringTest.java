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
}
