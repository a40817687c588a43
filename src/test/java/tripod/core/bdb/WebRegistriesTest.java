/*
 * Starts a local HTTP server on a free port that answers from the response files under
 * src/test/resources/web/registries, and points the JVM's HTTP proxy at it, so the registries' web
 * requests reach those files. Each test calls a web-backed registration method of one registry
 * from the shared server, then checks the parsed fields, links to other registries, and that
 * registering again returns the ids already stored. The last test checks how ids with no response
 * file are handled.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.WebServices;
import testutil.Console;
import testutil.Server;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultDocument;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.RegistryException;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * The registries' web jobs through the server, against the web-service stand-in serving the
 * response files of src/test/resources/web/registries.
 */
public class WebRegistriesTest {
    @BeforeClass
    public static void startStandIn () throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back below.
        HttpServer web = WebServices.start(new File ("src/test/resources/web/registries"), 0);
        // http.proxyHost and http.proxyPort are the standard Java properties for plain http URLs;
        // they are set before any test runs.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
    }

    /**
     * Creates a new collection and returns its id in a one-element array, the form the
     * registration methods take.
     */
    static String[] collection (String name) throws Exception {
        return new String[]{Server.registry(XRefRegistry.class)
                            .createXRef(name, XRef.Type.Collection).getId()};
    }

    @Test
    public void pubChemCompoundsByCidAssayAndSource () throws Exception {
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef col = Server.registry(XRefRegistry.class)
            .createXRef("pubchem-compounds", XRef.Type.Collection);
        String[] x = {col.getId()};
        // The two CIDs come back in argument order, and each compound is named by its CID.
        Compound[] c = reg.registerPubChemCompounds(x, 2244L, 3672L);
        assertEquals("2244", c[0].getName());
        assertEquals("2-acetyloxybenzoic acid", c[0].getSynonyms()[0]);
        assertEquals("3672", c[1].getName());

        Assay[] a = Server.registry(AssayRegistry.class).registerPubChemAssays(x, 2001);
        // Registering by assay reports two compounds, and the first compound gains a link to that
        // assay.
        assertEquals(2, reg.registerPubChemCompounds(x, a[0]));
        assertArrayEquals(new String[]{a[0].getId()},
                          reg.getTargetLinks(Assay.class, c[0].getId()));
        assertEquals(2, reg.registerPubChemCompounds(x, "MLSMR"));
        // The collection holds three compounds, fewer than the six results of the three calls, so
        // compounds met again are not stored twice.
        assertEquals(3, reg.getSize(col));
    }

    @Test
    public void pubChemAssaysByAidAndSource () throws Exception {
        AssayRegistry reg = Server.registry(AssayRegistry.class);
        String[] x = collection ("pubchem-assays");
        Assay[] a = reg.registerPubChemAssays(x, 2001);
        assertEquals(1, a.length);
        assertEquals("Example primary screen for inhibitors of an example kinase",
                     a[0].getTitle());
        // The result is not used: the call waits until the assay is searchable in this collection
        // before the source registration below, which must return the same id.
        Registries.search(reg, "xref:"+x[0]+" && xid:2001", new Assay[0]);
        Assay[] b = reg.registerPubChemAssays(x, "NCGC");
        assertEquals(2, b.length);
        // The source listing begins with the assay already registered by AID; its second assay is
        // 2002.
        assertEquals(a[0].getId(), b[0].getId());
        assertEquals("2002", b[1].getExtId());
    }

    @Test
    public void pubMedDocumentsByPmidAndFields () throws Exception {
        DocumentRegistry reg = Server.registry(DocumentRegistry.class);
        String[] x = collection ("pubmed");
        Document[] d = reg.registerPubMedDocuments(x, 20000001L, 20000002L);
        assertEquals(2, d.length);
        assertEquals("Aspirin inhibits an example kinase.", d[0].getTitle());
        assertEquals("10.1000/ex.1", d[0].getDOI());
        Document[] s = reg.registerPubMedDocuments
            (x, Collections.singletonMap("auth", "smith"));
        assertEquals(d[0].getId(), s[0].getId());
        assertEquals(d[1].getId(), s[1].getId());
    }

    @Test
    public void documentsByDoiFromPubMedOrItsMetadata () throws Exception {
        DocumentRegistry reg = Server.registry(DocumentRegistry.class);
        RegistrationConfig config = new RegistrationConfig (collection ("doi"));
        DefaultDocument inPubMed = new DefaultDocument ();
        inPubMed.setDOI("10.1000/ex.2");
        // The DOI is found in PubMed, so the PubMed id and title are filled in.
        Document d = (Document)reg.register(config, inPubMed);
        assertEquals("20000002", d.getPubMedId());
        assertEquals("Caffeine in an example stroke model.", d.getTitle());

        DefaultDocument notInPubMed = new DefaultDocument ();
        notInPubMed.setDOI("10.1000/ex.9");
        // A DOI that PubMed lacks still gets its title and volume, and its PubMed id stays null.
        d = (Document)reg.register(config, notInPubMed);
        assertNull(d.getPubMedId());
        assertEquals("An example paper that PubMed does not hold.", d.getTitle());
        assertEquals(7, d.getVolume());
    }

    @Test
    public void uniProtTargetsByPdbAccessionAndQueryWithLigands () throws Exception {
        TargetRegistry reg = Server.registry(TargetRegistry.class);
        String[] x = collection ("uniprot");
        // A PDB id gives one UniProt target, which is linked to two compounds and one document.
        Target[] t = reg.registerUniProtTargetsByPDB(x, "1TS3");
        assertEquals(1, t.length);
        assertEquals("Test serine kinase 3 (TSK3_HUMAN)", t[0].getName());
        assertEquals(2, reg.getTargetLinks(Compound.class, t[0].getId()).length);
        assertEquals(1, reg.getTargetLinks(Document.class, t[0].getId()).length);

        Target[] u = reg.registerUniProtTargets(x, "Q9XTS3", "Q9XTS4");
        // Accession Q9XTS3 returns the target already found by PDB id.
        assertEquals(t[0].getId(), u[0].getId());
        assertEquals("TSK4", u[1].getGenes()[0]);
        // A query by gene returns the same target as its accession.
        assertEquals(u[1].getId(), reg.registerUniProtTargets
                     (x, Collections.singletonMap("gene", "TSK4"))[0].getId());
        // Repeating the PDB lookup returns the stored target.
        assertEquals(t[0].getId(), reg.registerUniProtTargetsByPDB(x, "1TS3")[0].getId());
    }

    @Test
    public void entrezGenesByIdAndEnsemblId () throws Exception {
        GeneRegistry reg = Server.registry(GeneRegistry.class);
        // One Entrez id and one Ensembl id; the results follow argument order.
        Gene[] g = reg.registerEntrezGenes(collection ("entrez"), "100322865", "ENSG00000999104");
        assertEquals(2, g.length);
        assertEquals("GTST3", g[0].getSymbol());
        assertEquals("9000304", g[1].getGeneid());
        assertEquals("ENSG00000999104", g[1].getEnsemble());

        // main with no arguments is expected to print the symbol line shown below.
        String out = Console.run(() -> BDbGeneRegistry.main(new String[0]));
        assertTrue(out.contains("gene.getSymbol() = GTST3\n"));
    }

    @Test
    public void clinicalTrialByNctIdWithResolvedInterventions () throws Exception {
        ClinicalTrialRegistry reg = Server.registry(ClinicalTrialRegistry.class);
        // One trial is registered from its NCT id.
        ClinicalTrial[] ct = reg.registerClinicalTrialGov(collection ("ct-gov"), "NCT00000500");
        assertEquals(1, ct.length);
        assertEquals("NCT00000500", ct[0].getCtPrimaryId());
        // aspirin, caffeine and "mefenamic acid", a name with a space
        assertEquals(3, reg.getTargetLinks(Compound.class, ct[0].getId()).length);
        // The trial's linked document ids are resolved to documents in the document registry.
        Document[] d = Server.registry(DocumentRegistry.class).getEntities
            (new Document[0], reg.getTargetLinks(Document.class, ct[0].getId()));
        assertEquals("20000002", d[0].getPubMedId());
    }

    @Test
    public void recordsTheServicesDontHaveAreLeftOut () throws Exception {
        // Ids with no response file give empty arrays from these four calls; an unknown CID
        // instead throws.
        String[] x = collection ("missing");
        assertEquals(0, Server.registry(TargetRegistry.class)
                     .registerUniProtTargets(x, "Q0XXX0").length);
        assertEquals(0, Server.registry(AssayRegistry.class).registerPubChemAssays(x, 1).length);
        assertEquals(0, Server.registry(GeneRegistry.class).registerEntrezGenes(x, "1").length);
        assertEquals(0, Server.registry(DocumentRegistry.class)
                     .registerPubMedDocuments(x, 1L).length);
        try {
            Server.registry(CompoundRegistry.class).registerPubChemCompounds(x, 1L);
            // Reached only when no exception is thrown, which fails the test.
            fail ("an unknown CID is an error");
        }
        catch (RegistryException ex) {
            // as PubChem's 404 for it
        }
    }
}
