/*
 * Keeps items in insertion order in a Vector. get(int) looks up an item by position, and get(T)
 * finds a position by an equals-based search, returning the first match or −1 when the item is
 * absent.
 */
package gov.nih.ncgc.model;

import java.util.Vector;

/**
 * A default implementation of a data sequence
 */
public class DefaultDataSeq <T> implements DataSeq<T> {
    private Vector<T> seq = new Vector<T>();
    
    public void add (T datum) {
        seq.add(datum);
    }
    
    public int size () { return seq.size(); }
    public T get (int index) {
        return seq.get(index);
    }
    
    public int get (T datum) {
        return seq.indexOf(datum);
    }

    public T[] toArray (T[] a) {
        return seq.toArray(a);
    }
}
