/*
 * Registers a target for symbol GTST1, then loads an NCBI gene_info file into the same collection
 * through the shared test server. It checks the parsed fields of one gene, the links made in both
 * directions between that gene and the target of its symbol, and text search by symbol.
 * Registering the gene again must update it without adding a record.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import testutil.Server;
import tripod.core.DefaultTarget;
import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Genes loaded from NCBI gene_info lines through the server, linked to the targets of their
 * symbol.
 */
public class GeneRegistryTest {
    @Test
    public void geneInfoLinesAreRegisteredLinkedAndFound () throws Exception {
        GeneRegistry genes = Server.registry(GeneRegistry.class);
        TargetRegistry targets = Server.registry(TargetRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("gene-info", XRef.Type.Collection);
        RegistrationConfig config = new RegistrationConfig (x);
        DefaultTarget t = new DefaultTarget ("Gene test protein one");
        // The target carries the gene symbol used in the file, so the gene can be linked to it.
        t.addGene("GTST1");
        // Registered before the genes, so the target already exists when the file is loaded.
        Target target = (Target)targets.register(config, t);

        try (InputStream is = new FileInputStream ("src/test/resources/gene/gene_info.txt")) {
            genes.register(config, is);
        }
        // The file holds two genes.
        assertEquals(2, genes.getSize(x));
        // Looked up by the "geneid" field, which gives exactly one match.
        Gene[] g = genes.getEntities("geneid", "9000001", new Gene[0]);
        assertEquals(1, g.length);
        Gene gene = g[0];
        assertEquals("GTST1", gene.getSymbol());
        assertEquals("9606", gene.getTaxid());
        assertEquals("7", gene.getChromosome());
        assertEquals("gene test one", gene.getDescription());
        assertEquals("gene test protein one", gene.getFullName());
        assertEquals("protein-coding", gene.getGeneType());
        // Synonyms are expected in file order.
        assertArrayEquals(new String[]{"GT1", "GENTEST1"}, gene.getSynonyms());
        assertEquals("999001", gene.getMim());
        assertEquals("99901", gene.getHgnc());
        assertEquals("ENSG00000999101", gene.getEnsemble());

        // The link exists from the gene to the target and, below, from the target to the gene.
        assertArrayEquals(new String[]{target.getId()},
                          genes.getTargetLinks(Target.class, gene.getId()));
        assertArrayEquals(new String[]{gene.getId()},
                          targets.getTargetLinks(Gene.class, target.getId()));
        assertEquals(gene.getId(), Registries.search
                     (genes, "symbol:GTST1", new Gene[0])[0].getId());

        // a gene registered again by its gene id updates the record it has
        Gene again = (Gene)genes.register(config, gene);
        // The same id and an unchanged size of 2 show the existing record was updated.
        assertEquals(gene.getId(), again.getId());
        assertEquals(2, genes.getSize(x));
    }
}
