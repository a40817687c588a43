/*
 * An entity that also exposes a source and a url string.
 */
package bard.core;

public interface Reference extends Entity {
    String source ();
    String url ();
}
