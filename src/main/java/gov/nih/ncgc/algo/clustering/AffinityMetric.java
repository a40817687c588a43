package gov.nih.ncgc.algo.clustering;

/**
 * Similarity between two instances; higher is more alike.
 */
public interface AffinityMetric<E> {
    double compute (E x, E y);
}
