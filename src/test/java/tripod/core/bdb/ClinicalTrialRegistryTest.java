/*
 * Prepares what the study needs first: a collection, the study's paper already registered, and a
 * compound map from intervention names to SMILES. Registering the study file then creates the
 * trial, registers a compound for each mapped intervention and links trial, compounds and paper in
 * both directions. A second registration of the same file must return the stored trial.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import testutil.Server;
import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultDocument;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * A ClinicalTrials.gov study registered from its XML through the server, with its drug
 * interventions resolved by the compound map and its paper linked.
 */
public class ClinicalTrialRegistryTest {
    @Test
    public void studyIsRegisteredWithItsCompoundsAndPaper () throws Exception {
        ClinicalTrialRegistry trials = Server.registry(ClinicalTrialRegistry.class);
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        DocumentRegistry docs = Server.registry(DocumentRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("ct-gov", XRef.Type.Collection);
        // the study's paper, known already, so that no PubMed request is made
        DefaultDocument paper = new DefaultDocument ();
        paper.setPubMedId("12345678");
        paper.setTitle("A paper.");
        String docId = docs.register(new RegistrationConfig (x), paper).getId();

        // Keys are intervention names, each mapped to one or more SMILES; the map is set before
        // registering, so the study's drugs resolve through it.
        Map<String, String[]> map = new HashMap<String, String[]>();
        map.put("aspirin", new String[]{"CC(=O)Oc1ccccc1C(=O)O"});
        map.put("caffeine", new String[]{"Cn1cnc2c1c(=O)n(C)c(=O)n2C"});
        trials.setCompoundMap(map);
        ClinicalTrial ct;
        try (InputStream is = new FileInputStream ("src/test/resources/ct/NCT00000500.xml")) {
            ct = trials.registerClinicalTrialGov(new String[]{x.getId()}, is);
        }
        // Fetched again by id, so the assertions check what was stored rather than the returned
        // object.
        ct = trials.getEntities(new ClinicalTrial[0], ct.getId())[0];
        assertEquals("NCT00000500", ct.getCtPrimaryId());
        assertEquals("A Trial of Aspirin and Caffeine in Stroke Prevention",
                     ct.getCtStudyTitle());
        // A single word of the title finds the trial through the text index.
        assertEquals(ct.getId(), Registries.search
                     (trials, "stroke", new ClinicalTrial[0])[0].getId());

        String[] c = trials.getTargetLinks(Compound.class, ct.getId());
        // One compound per map entry: aspirin and caffeine.
        assertEquals(2, c.length);
        Compound[] mols = compounds.getEntities(new Compound[0], c);
        // The first synonym of each compound is its intervention name; sets are compared since the
        // link order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("aspirin", "caffeine")),
                     new HashSet<String>(Arrays.asList
                                         (mols[0].getSynonyms()[0], mols[1].getSynonyms()[0])));
        // Each compound links back to this trial and to no other.
        for (String id : c) {
            assertArrayEquals(new String[]{ct.getId()},
                              compounds.getTargetLinks(ClinicalTrial.class, id));
        }
        // The paper registered above is linked from the trial and back.
        assertArrayEquals(new String[]{docId}, trials.getTargetLinks(Document.class, ct.getId()));
        assertArrayEquals(new String[]{ct.getId()},
                          docs.getTargetLinks(ClinicalTrial.class, docId));

        // the study again is the trial stored
        try (InputStream is = new FileInputStream ("src/test/resources/ct/NCT00000500.xml")) {
            assertEquals(ct.getId(), trials.registerClinicalTrialGov
                         (new String[]{x.getId()}, is).getId());
        }
        // Registering again added nothing to the collection.
        assertEquals(1, trials.getSize(x));
    }
}
