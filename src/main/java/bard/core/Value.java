package bard.core;

/**
 * A typed field value of an Entity.
 */
public interface Value<T> {
}
