package tripod.core.bdb;

import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import tripod.core.Entity;
import tripod.core.EntityQuery;
import tripod.core.EntityRegistry;

/**
 * What the registry tests share: reading entity streams, and text search, which sees an entity
 * only once the registry's index has been committed (every few seconds).
 */
public final class Registries {
    private Registries () {}

    public static <T extends Entity> T[] search (EntityRegistry reg, String query, T[] out)
        throws Exception {
        T[] found = out;
        for (int i = 0; i < 60 && found.length == 0; ++i) {
            if (i > 0) Thread.sleep(500);
            found = reg.search(new EntityQuery (query), out);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> read (InputStream is) throws Exception {
        List<T> list = new ArrayList<T>();
        try (ObjectInputStream ois = new ObjectInputStream (is)) {
            while (true) {
                list.add((T)ois.readObject());
            }
        }
        catch (EOFException ex) {
            // end of stream
        }
        return list;
    }
}
