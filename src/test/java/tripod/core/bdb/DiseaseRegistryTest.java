/*
 * Registers diseases from a Wikipedia infobox file and then from an OMIM file into one collection,
 * and checks that the OMIM record with the same OMIM id merges into the existing disease. It then
 * registers a disease the way the clinical trial registrar does and links it to a trial in both
 * directions. All registries come from the shared test server, and getSize on the collection
 * counts the diseases in it.
 */
package tripod.core.bdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import testutil.Server;
import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.DefaultClinicalTrial;
import tripod.core.DefaultDisease;
import tripod.core.Disease;
import tripod.core.DiseaseRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * Diseases from a Wikipedia infobox, from OMIM records and as the clinical trial registrar
 * gives them, registered through the server and linked to a trial.
 */
public class DiseaseRegistryTest {
    @Test
    public void diseasesAreRegisteredMergedFoundAndLinked () throws Exception {
        DiseaseRegistry reg = Server.registry(DiseaseRegistry.class);
        XRef x = Server.registry(XRefRegistry.class)
            .createXRef("diseases", XRef.Type.Collection);
        // The collection's id is passed to each stream registration, which files every disease
        // under it.
        String[] xrefs = {x.getId()};
        Disease[] wiki;
        try (InputStream is = new FileInputStream
             ("src/test/resources/disease/test_fever.wiki")) {
            wiki = reg.registerWikipediaDiseases(xrefs, is);
        }
        assertEquals(1, wiki.length);
        DefaultDisease d = (DefaultDisease)wiki[0];
        assertEquals("Test fever", d.getPrimaryName());
        assertEquals("A99.9", d.getIcd10());
        assertEquals("999001", d.getOmimId());
        assertEquals("D999001", d.getMesh());
        assertEquals("99901", d.getDiseasesDb());
        // Synonyms are expected in the order the infobox lists them.
        assertArrayEquals(new String[]{"Sample fever", "trial ague"}, d.getSynonyms());
        assertEquals("http://en.wikipedia.org/wiki/Test_fever", d.getExternalLink());

        Disease[] omim;
        try (InputStream is = new FileInputStream
             ("src/test/resources/disease/test_fever.omim")) {
            omim = reg.registerOmimDiseases(xrefs, is);
        }
        assertEquals(2, omim.length);
        // The first OMIM record shares OMIM id 999001 with the infobox disease, so it updates that
        // record and gets no new id.
        assertEquals(d.getId(), omim[0].getId()); // one record per OMIM id
        // Two diseases: the merged test fever and the second OMIM record.
        assertEquals(2, reg.getSize(x));
        // Read back from the store, so the OMIM description and the synonyms of both sources are
        // checked on the merged record.
        d = (DefaultDisease)reg.getEntities(new Disease[0], d.getId())[0];
        assertEquals("Test fever is a made-up illness used by tests.", d.getDescription());
        List<String> syns = Arrays.asList(d.getSynonyms());
        // containsAll and not equality, because the merged list also holds the other synonyms.
        assertTrue(syns.toString(), syns.containsAll(Arrays.asList("trial ague", "EXAMPLE FEVER")));
        DefaultDisease s = (DefaultDisease)omim[1];
        assertEquals("SAMPLE SYNDROME", s.getPrimaryName());
        assertEquals("http://omim.org/entry/999002", s.getExternalLink());
        // Found by its MeSH id; the helper retries until the index is committed.
        assertEquals(d.getId(), Registries.search(reg, "D999001", new Disease[0])[0].getId());

        // as the clinical trial registrar registers and links them
        RegistrationConfig config = new RegistrationConfig (x);
        DefaultClinicalTrial t = new DefaultClinicalTrial ();
        t.setCtPrimaryId("NCT99999901");
        t.setCtStudyTitle("A trial of nothing in a rare test syndrome");
        ClinicalTrialRegistry trials = Server.registry(ClinicalTrialRegistry.class);
        String ct = trials.register(config, t).getId();
        DefaultDisease dd = new DefaultDisease ();
        dd.setPrimaryName("Rare test syndrome");
        dd.setDiseasesDb("ClinicalTrials.gov");
        // Only a name and this source are set, as the registrar gives a disease.
        String rd = reg.register(config, dd).getId();
        // Registering the same disease again returns the first id, so no duplicate is stored.
        assertEquals(rd, reg.register(config, dd).getId());
        // The link is added on both sides, from the trial registry and from the disease registry.
        trials.addLink(xrefs, Disease.class, ct, rd);
        reg.addLink(xrefs, ClinicalTrial.class, rd, ct);
        assertArrayEquals(new String[]{ct}, reg.getTargetLinks(ClinicalTrial.class, rd));
        // getSourceLinks, looked up by the trial id, returns the disease that points to that
        // trial.
        assertArrayEquals(new String[]{rd}, reg.getSourceLinks(ClinicalTrial.class, ct));
        assertArrayEquals(new String[]{rd}, trials.getTargetLinks(Disease.class, ct));
        // Three diseases: two from the files and the registrar's disease. The trial is held in its
        // own registry.
        assertEquals(3, reg.getSize(x));
    }
}
