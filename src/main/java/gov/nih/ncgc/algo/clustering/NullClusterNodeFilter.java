/*
 * Accepts every node; getAllClusters uses it over a preorder walk to list all nodes.
 */
package gov.nih.ncgc.algo.clustering;

public class NullClusterNodeFilter implements ClusterNodeFilter {
    public <T> boolean accept(ClusterNode<T> c) {
        return true;
    }
}
