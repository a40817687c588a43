/*
 * Writes three serialized compounds to a byte stream and reads them back through a pager of two
 * per page, recording the start index of each new page from its event.
 */
package tripod.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A stream of entities read in pages, each announced with the index of its first element.
 */
public class EntityStreamPagerTest {
    @Test
    public void eachNewPageStartsWhereTheLastOneEnded () throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        try (ObjectOutputStream oos = new ObjectOutputStream (bytes)) {
            for (String id : new String[]{"A", "B", "C"})
                oos.writeObject(new DefaultCompound (id));
        }
        EntityStreamPager<Compound> pager = new EntityStreamPager<Compound>
            (2, new ByteArrayInputStream (bytes.toByteArray()));
        // Synchronized, since the pager may fire its events on a thread other than the test's.
        List<Object> starts = Collections.synchronizedList(new ArrayList<Object>());
        pager.addPropertyChangeListener("NewPage", e -> starts.add(e.getOldValue()));
        pager.start();
        assertEquals("C", pager.getElement(2).getId()); // waits for the last page
        // Pages of two over three elements start at indexes 0 and 2.
        assertEquals(Arrays.asList(0, 2), starts);
    }
}
