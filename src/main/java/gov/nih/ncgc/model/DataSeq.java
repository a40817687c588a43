package gov.nih.ncgc.model;

/**
 * A read-only sequence of data, by index.
 */
public interface DataSeq<T> {
    int size ();
    T get (int index);
}
