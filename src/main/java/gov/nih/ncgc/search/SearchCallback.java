/*
 * Receives each match found by a search and returns a boolean to the searcher.
 */
package gov.nih.ncgc.search;

public interface SearchCallback<T> {
    boolean matched (T match);
}
