package gov.nih.ncgc.algo.clustering;

/**
 * Chooses the cluster nodes a search returns.
 */
public interface ClusterNodeFilter {
    <T> boolean accept (ClusterNode<T> c);
}
