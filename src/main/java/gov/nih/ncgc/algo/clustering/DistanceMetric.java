package gov.nih.ncgc.algo.clustering;

/**
 * Distance between two instances; lower is nearer.
 */
public interface DistanceMetric<E> {
    double compute (E x, E y);
}
