package tripod.core;

/**
 * Groups values under keys.
 */
public interface DataGrouping<K, V> {
    void add (K key, V value);
}
