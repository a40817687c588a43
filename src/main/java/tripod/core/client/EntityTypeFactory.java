package tripod.core.client;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;

import tripod.core.Entity;

/**
 * Lets an array of an entity interface (Compound[], XRef[], ...) keep its type across the
 * wire, as the registries' callers expect: Hessian reads the elements of such an array by
 * their own types, but makes the array of the type it expects, unless it knows the interface.
 */
public class EntityTypeFactory extends AbstractSerializerFactory {
    public Serializer getSerializer (Class cl) {
        return null;
    }

    public Deserializer getDeserializer (final Class cl) {
        if (cl.isInterface() && Entity.class.isAssignableFrom(cl)) {
            return new AbstractDeserializer () {
                public Class getType () { return cl; }
            };
        }
        return null;
    }
}
