/*
 * Loads one UniProt XML entry as a stream into a collection through the shared test server. It
 * finds the target by a secondary accession, then checks its name, accessions, gene, organism,
 * keywords and Ensembl cross-reference.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import testutil.Server;
import tripod.core.RegistrationConfig;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Targets loaded from a UniProt XML stream through the server.
 */
public class TargetRegistryTest {
    @Test
    public void uniProtEntryIsRegisteredFetchedAndFound () throws Exception {
        TargetRegistry reg = Server.registry(TargetRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("uniprot-targets", XRef.Type.Collection);
        try (InputStream is = new FileInputStream
             ("src/test/resources/uniprot/Q9XTS1.xml")) {
            // Stream registration returns nothing that is used here, so the target is reached
            // through search below.
            reg.register(new RegistrationConfig (x), is);
        }

        // Searched by the second accession, not the first; the helper retries until the index is
        // committed.
        Target[] found = Registries.search(reg, "acc:Q9XTS2", new Target[0]);
        assertEquals(1, found.length);
        Target t = reg.getEntities(new Target[0], found[0].getId())[0];
        assertEquals("Test serine kinase 1 (TSK1_HUMAN)", t.getName());
        // Accessions are expected with the first accession of the entry listed first.
        assertArrayEquals(new String[]{"Q9XTS1", "Q9XTS2"}, t.getAccessions());
        assertArrayEquals(new String[]{"TSK1"}, t.getGenes());
        assertEquals("Homo sapiens", t.getOrganism());
        assertArrayEquals(new String[]{"Kinase", "Transferase"}, t.getKeywords());
        // Values under the "TargetEnsembl" key are read into a typed array.
        assertArrayEquals(new String[]{"ENSG00000999001"}, t.get("TargetEnsembl", new String[0]));
        // One entry gives one target in the collection.
        assertEquals(1, reg.getSize(x));
    }
}
