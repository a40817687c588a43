/*
 * Clusters instances by shared nearest neighbours. add collects instances; search then finds, for
 * each one, up to m_k nearest others under the metric. It places instances one at a time into the
 * first existing cluster holding a mutual neighbour with at least m_kmin neighbours in common,
 * else starts a new cluster. The result is a root holding all instances with one child node per
 * cluster, largest first. Changing k or kmin only affects the next search.
 */
package gov.nih.ncgc.algo.clustering;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class JarvisPatrickClustering<E> implements ClusteringModel<E> {
    private Vector<E> m_instances = new Vector<E>();
    private DistanceMetric<E> m_metric;
    /**
     * Replaced by each search; before any search it is an empty node with id 0.
     */
    private ClusterNode<E> m_cluster = new ClusterNode<E>(0);

    /**
     * m_k caps each neighbour list; m_kmin is the shared-neighbour count needed to join a cluster.
     */
    private int m_k = 10, m_kmin = 5;


    public JarvisPatrickClustering(DistanceMetric<E> metric) {
        m_metric = metric;
    }


    public JarvisPatrickClustering(DistanceMetric<E> metric, int k, int kmin) {
        m_metric = metric;
        m_k = k;
        m_kmin = kmin;
    }

    public void setKnn(int k) {
        m_k = k;
    }


    public int getKnn() {
        return m_k;
    }


    public void setKmin(int kmin) {
        m_kmin = kmin;
    }


    public int getKmin() {
        return m_kmin;
    }

    public void add(E instance) {
        m_instances.add(instance);
    }



    public ClusterNode<E> search() {
        // Row i maps neighbour index to distance; setSize fills the rows with nulls, which are
        // created lazily below.
        Vector<Map<Integer, Double>> knnmat = new Vector<Map<Integer, Double>>();
        knnmat.setSize(m_instances.size());
        
        for (int i = 0; i < m_instances.size(); ++i) {
            E x = m_instances.get(i);

            Map<Integer, Double> knn = knnmat.get(i);
            if (knn == null) {
                knnmat.setElementAt(knn = new HashMap<Integer, Double>(), i);
            }
            
            for (int j = 0; j < m_instances.size(); ++j) {
                if (i != j) {
                    E y = m_instances.get(j);
                    
                    double d = m_metric.compute(x, y);
                    // Smaller metric values count as nearer. Once the list is full, the entry with
                    // the largest distance above d is swapped for j; if none exceeds d, ties
                    // included, j is skipped. With m_k of 0 or less every list stays empty.
                    if (knn.size() >= m_k) {
                        // replace the farthest neighbor if it is farther than y
                        int del = -1;
                        double max = d;
                        for (Map.Entry<Integer, Double> e : knn.entrySet()) {
                            if (e.getValue() > max) {
                                max = e.getValue();
                                del = e.getKey();
                            }
                        }

                        if (del < 0) continue;
                        knn.remove(del);
                        knn.put(j, d);
                    }
                    else {
                        knn.put(j, d);
                    }
                }
            }
        }

        // now look for clusters
        Map<Integer, Vector<Integer>> clusters = new HashMap<Integer, Vector<Integer>>();
        int clusterID = 0;
        for (int i = 0; i < m_instances.size(); ++i) {
            Map<Integer, Double> knn = knnmat.get(i);
            int cluster = -1;

            // now look for a cluster this i-th molecule belongs to
            for (Map.Entry<Integer, Vector<Integer>> e : clusters.entrySet()) {
                // Clusters are scanned in HashMap order and i joins the first match, so the
                // outcome depends on that order and on the order of instances.
                for (Integer nb : e.getValue()) {
                    int kc = 0;
                    Map<Integer, Double> nbr = knnmat.get(nb);
                    // Neighbours count only when i and nb list each other. For example, with
                    // m_kmin 2, i's list {a, b, nb} and nb's list {i, a, b} give kc 2, so i joins.
                    if (nbr.containsKey(i) && knn.containsKey(nb)) {
                        for (Map.Entry<Integer, Double> kb : nbr.entrySet()) {
                            if (knn.containsKey(kb.getKey())) ++kc;
                        }
                    }
                    
                    // With m_kmin of 0 or less this holds for any member, so every instance after
                    // the first joins cluster 1.
                    if (kc >= m_kmin) {
                        cluster = e.getKey();
                        break;
                    }
                }
                if (cluster >= 0) break;
            }

            if (cluster < 0) {
                Vector<Integer> c = new Vector<Integer>();
                c.add(i);
                // IDs start at 1 and serve only as map keys; children get new IDs after sorting.
                clusters.put(++clusterID, c);
            }
            else {
                clusters.get(cluster).add(i);
            }            
        }

        int c = 0;
        Object[][] C = new Object[clusters.size()][];
        Vector<Vector<Integer>> sortedClusters =
                new Vector<Vector<Integer>>(clusters.values());

        // largest clusters first
        Collections.sort
                (sortedClusters,
                        new Comparator<Vector<Integer>>() {
                            // Collections.sort is stable, so equal-sized clusters keep their
                            // HashMap iteration order.
                            public int compare (Vector<Integer> c1, Vector<Integer> c2) {
                                if (c1.size() > c2.size()) return -1;
                                if (c1.size() < c2.size()) return 1;
                                return 0;
                            }
                        });

        // The root holds the instance Vector itself with id 0; children get ids 1, 2 and so on by
        // size rank, and their scores stay at the defaults.
        m_cluster = new ClusterNode<E>(m_instances, 0);
        clusterID = 0;
        for (Vector<Integer> e : sortedClusters) {
            Vector<E> data = new Vector<E>();
            for (Integer i : e) {
                data.add(m_instances.get(i));
            }
            m_cluster.add(new ClusterNode<E>(data, ++clusterID));
        }

        return m_cluster;
    }

}
