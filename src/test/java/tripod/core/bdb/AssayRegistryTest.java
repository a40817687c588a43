/*
 * Registers one bioassay file into a new collection, reads it back with its external id and title,
 * finds it by a search that combines the collection and that id, and registers the same file again
 * as a string.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import testutil.Server;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A PubChem bioassay description registered through the server, from a stream and as text.
 */
public class AssayRegistryTest {
    static final String AID = "src/test/resources/pubchem/aid1000.xml";

    @Test
    public void bioassayIsRegisteredOnceFetchedAndFound () throws Exception {
        AssayRegistry reg = Server.registry(AssayRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("pubchem-assays", XRef.Type.Collection);
        try (InputStream is = new FileInputStream (AID)) {
            reg.register(new RegistrationConfig (x), is);
        }
        List<Assay> stored = Registries.read(reg.getEntities(x));
        assertEquals(1, stored.size());
        Assay a = stored.get(0);
        assertEquals("1000", a.getExtId());
        assertEquals("Example dose-response assay for inhibitors of an example enzyme",
                     a.getTitle());
        // The query joins the collection field and the external id with &&, so it matches this
        // assay and not one from another collection.
        assertEquals(a.getId(), Registries.search
                     (reg, "xref:"+x.getId()+" && xid:1000", new Assay[0])[0].getId());

        // the same assay as text is the one stored
        String xml = new String (Files.readAllBytes(Paths.get(AID)), "UTF-8");
        assertEquals(a.getId(), reg.register(new RegistrationConfig (x), xml).getId());
        // The second registration returned the stored assay, and the collection still holds one.
        assertEquals(1, reg.getSize(x));
    }
}
