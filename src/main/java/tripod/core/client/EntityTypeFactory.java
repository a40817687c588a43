package tripod.core.client;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;

import java.io.IOException;
import java.io.InputStream;

import tripod.core.Entity;

/**
 * Lets an array of an entity interface (Compound[], XRef[], ...) keep its type across the
 * wire, as the registries' callers expect: Hessian reads the elements of such an array by
 * their own types, but makes the array of the type it expects, unless it knows the interface.
 * It also writes streams (a batch to register, a registry's answer) so that Hessian 2 reads
 * them to the end: Hessian writes a last chunk of under 16 bytes in a short form that its
 * stream reader refuses after the first chunk, so the last chunk here keeps at least 16.
 */
public class EntityTypeFactory extends AbstractSerializerFactory {
    public Serializer getSerializer (Class cl) {
        if (InputStream.class.isAssignableFrom(cl)) {
            return new AbstractSerializer () {
                public void writeObject (Object obj, AbstractHessianOutput out)
                    throws IOException {
                    InputStream is = (InputStream)obj;
                    byte[] buf = new byte[8192];
                    int len = 0;
                    for (int n; (n = is.read(buf, len, buf.length-len)) > 0; ) {
                        len += n;
                        if (len == buf.length) {
                            out.writeByteBufferPart(buf, 0, len-16);
                            System.arraycopy(buf, len-16, buf, 0, 16);
                            len = 16;
                        }
                    }
                    out.writeByteBufferEnd(buf, 0, len);
                }
            };
        }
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
