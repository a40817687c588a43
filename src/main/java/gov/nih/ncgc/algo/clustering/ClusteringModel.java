package gov.nih.ncgc.algo.clustering;

/**
 * Clusters the instances added to it; search() returns the root of the cluster tree.
 */
public interface ClusteringModel<E> {
    void add (E instance);
    ClusterNode<E> search ();
}
