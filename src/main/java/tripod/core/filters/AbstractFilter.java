/*
 * Serializes a filter's name by field name alone, through writeObject and readObject, so
 * subclasses keep their own fields apart.
 */
package tripod.core.filters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import tripod.core.XRef;

/**
 * Base of the named filters stored with a filter xref.
 */
public abstract class AbstractFilter implements XRef.Evaluator {
    private static final long serialVersionUID = 0x1L;

    private String name;

    protected AbstractFilter () {
    }

    protected AbstractFilter (String name) {
        this.name = name;
    }

    public String getName () { return name; }

    /**
     * Only this class's one field is written; when reading, a stream without the name field gives
     * a null name.
     */
    private void writeObject (ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("name", name);
        out.writeFields();
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField members = in.readFields();
        name = (String)members.get("name", null);
    }
}
