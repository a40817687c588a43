/*
 * Registers a raw text file twice as a stream into a collection, reads the stored documents back
 * as serialized objects and checks that only one document holds the file's bytes. It also runs the
 * document class's main on a serialized document and compares its printed digest line.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import testutil.Console;
import testutil.Server;
import tripod.core.DefaultDocument;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A raw document registered from a stream through the server; and the program that prints the
 * content digest of serialized documents.
 */
public class DocumentRegistryTest {
    /**
     * Shared path for the file registered and compared below.
     */
    static final String NOTE = "src/test/resources/doc/note.txt";

    @Test
    public void rawDocumentIsRegisteredOnceFetchedAndFound () throws Exception {
        DocumentRegistry docs = Server.registry(DocumentRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("raw-documents", XRef.Type.Collection);
        for (int i = 0; i < 2; ++i) {
            // A new stream is opened on each pass, because the registration consumes the previous
            // one.
            try (InputStream is = new FileInputStream (NOTE)) {
                docs.register(new RegistrationConfig (x), is);
            }
        }
        List<Document> stored = Registries.read(docs.getEntities(x));
        // Identical content registered twice gives one stored document.
        assertEquals(1, stored.size());
        // The stored content must equal the file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(NOTE)), stored.get(0).getContent());
        assertEquals(stored.get(0).getId(), Registries.search
                     (docs, "xref:"+x.getId(), new Document[0])[0].getId());
    }

    @Test
    public void serializedDocumentDigestIsPrinted () throws Exception {
        // Console.run captures what main prints; the expected text is a single line ending in a
        // newline.
        String out = Console.run(() -> DefaultDocument.main
                                 (new String[]{"src/test/resources/doc/note.ser"}));
        assertEquals("IwwPuEXWyxiVCWbFCuaqUcLlbcKPbbFxkcmdSLELTAoCt\n", out);
    }
}
