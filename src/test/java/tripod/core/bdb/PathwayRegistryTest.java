/*
 * Prepares two targets, their genes (registered from inline gene_info lines) and the pathway's
 * paper, then registers a WikiPathways GPML file through the shared test server. It checks the
 * pathway's name, description and nodes, and its links to genes, targets and the paper in both
 * directions. Registering the same file again must return the same pathway. A second test runs the
 * pathway registry's main on the file and checks the printed summary.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import testutil.Console;
import testutil.Server;
import tripod.core.DefaultDocument;
import tripod.core.DefaultTarget;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.Pathway;
import tripod.core.PathwayRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A WikiPathways GPML stream registered through the server, with its genes, their targets and
 * its paper linked both ways; and the program that parses a GPML file.
 */
public class PathwayRegistryTest {
    static final String GPML = "src/test/resources/gpml/WP0000.gpml";

    /**
     * Sorts in place and returns the same array, so link lists can be compared without regard to
     * order.
     */
    static String[] sorted (String... ids) {
        Arrays.sort(ids);
        return ids;
    }

    @Test
    public void gpmlPathwayIsRegisteredWithItsGenesAndTargets () throws Exception {
        PathwayRegistry pathways = Server.registry(PathwayRegistry.class);
        GeneRegistry genes = Server.registry(GeneRegistry.class);
        TargetRegistry targets = Server.registry(TargetRegistry.class);
        DocumentRegistry docs = Server.registry(DocumentRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("wikipathways", XRef.Type.Collection);
        RegistrationConfig config = new RegistrationConfig (x);
        String[] t = new String[2];
        for (int i = 0; i < 2; ++i) {
            DefaultTarget target = new DefaultTarget ("Pathway test protein "+i);
            // Symbols PWTA and PWTB, taken from "AB" by index, so each target matches one gene
            // below.
            target.addGene("PWT"+"AB".charAt(i));
            t[i] = targets.register(config, target).getId();
        }
        // Two tab-separated gene_info lines in the same column layout as the gene file; the third
        // column is the symbol that matches a target.
        String info = "9606\t9000101\tPWTA\t-\t-\t-\t1\t1p1\tpathway gene a\tprotein-coding"
            +"\t-\t-\n9606\t9000102\tPWTB\t-\t-\t-\t2\t2p1\tpathway gene b\tprotein-coding\t-\t-\n";
        genes.register(config, new ByteArrayInputStream (info.getBytes(StandardCharsets.UTF_8)));
        // Gene ids are looked up by geneid, in the same order as the targets in t.
        String[] g = {
            genes.getEntities("geneid", "9000101", new Gene[0])[0].getId(),
            genes.getEntities("geneid", "9000102", new Gene[0])[0].getId()
        };
        // the pathway's paper, known already, so that no PubMed request is made
        DefaultDocument paper = new DefaultDocument ();
        paper.setPubMedId("12345679");
        // Registered before the pathway, so the pathway links to this document and makes no
        // request.
        String d = docs.register(config, paper).getId();
        // the pathway finds the targets of its genes by text search
        for (String s : new String[]{"PWTA", "PWTB"}) {
            // Waits until each target is searchable, because the pathway looks up targets by text
            // search and would miss any target not yet indexed.
            assertEquals(1, Registries.search(targets, s, new Target[0]).length);
        }

        Pathway p;
        try (InputStream is = new FileInputStream (GPML)) {
            p = pathways.registerWikiPathway(new String[]{x.getId()}, is);
        }
        assertEquals("Test glycolysis pathway", p.getPathwayName());
        // The description keeps its trailing newline.
        assertEquals("A small pathway for tests.\n", p.getDescription());
        // Three nodes, though only two genes and two targets are linked.
        assertEquals(3, p.getNodes().length);
        assertArrayEquals(sorted (g), sorted (pathways.getTargetLinks(Gene.class, p.getId())));
        assertArrayEquals(sorted (t), sorted (pathways.getTargetLinks(Target.class, p.getId())));
        // The paper is linked from the pathway and, on the next line, back from the paper.
        assertArrayEquals(new String[]{d}, pathways.getTargetLinks(Document.class, p.getId()));
        assertArrayEquals(new String[]{p.getId()}, docs.getTargetLinks(Pathway.class, d));
        for (int i = 0; i < 2; ++i) {
            assertArrayEquals(new String[]{p.getId()},
                              genes.getTargetLinks(Pathway.class, g[i]));
            assertArrayEquals(new String[]{p.getId()},
                              targets.getTargetLinks(Pathway.class, t[i]));
        }
        assertEquals(p.getId(), Registries.search
                     (pathways, "glycolysis", new Pathway[0])[0].getId());

        // the same nodes again give the same pathway
        try (InputStream is = new FileInputStream (GPML)) {
            // Registering the file again returns the first pathway's id, and the collection still
            // holds one pathway.
            assertEquals(p.getId(), pathways.registerWikiPathway
                         (new String[]{x.getId()}, is).getId());
        }
        assertEquals(1, pathways.getSize(x));
    }

    @Test
    public void gpmlFileIsParsedAndPrinted () throws Exception {
        // main only parses the file, so the printed pathway has no id and no pid.
        String out = Console.run(() -> BDbPathwayRegistry.main(new String[]{GPML}));
        assertTrue(out, out.contains("p = Pathway(null)[pid=null, "
                                     +"name=Test glycolysis pathway, 3 nodes]"));
    }
}
