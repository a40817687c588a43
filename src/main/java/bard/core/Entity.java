package bard.core;

/**
 * Properties are keyed by field name, and callers choose the Value type parameter when reading
 * one.
 */
public interface Entity {
    // underlying service that manages this entity
    EntityService service ();
    // local identification 
    String id (); 
    // local name as in human readable
    String name ();
    // retrieve a property value
    <T> Value<T> get (String field);
    // add a property value with a set of references
    <T> Value<T> put (String field, Value<T> value, Reference... refs);
    <T> void add (String field, Value<T> value, Reference... refs);
    // represent this entity in a particular format
    Object toFormat (String format);
}
