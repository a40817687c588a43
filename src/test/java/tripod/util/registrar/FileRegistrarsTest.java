/*
 * Integration tests for registrars that load files. Each test prepares inputs with
 * Registrars.input, sometimes a zip or seeded entities, then runs the registrar's main. It does so
 * through Registrars.run, whose directory receives the output files, or under Console.run to
 * capture what is printed. It then checks the output, the written files, and what the test
 * server's registries return. Registrars.web is called once before the tests, and ASPIRIN is also
 * used by DatabaseRegistrarsTest.
 */
package tripod.util.registrar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tripod.util.registrar.Registrars.input;
import static tripod.util.registrar.Registrars.join;
import static tripod.util.registrar.Registrars.login;
import static tripod.util.registrar.Registrars.run;
import static tripod.core.bdb.Registries.search;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Console;
import testutil.Server;
import tripod.core.ClinicalTrial;
import tripod.core.ClinicalTrialRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.DefaultTarget;
import tripod.core.Disease;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.DiseaseRegistry;
import tripod.core.RegistrationConfig;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * The registrars that load files, each run from its main against the test server, and what
 * they loaded read back through the client.
 */
public class FileRegistrarsTest {
    /**
     * Aspirin's structure; the RegistrarClerk test appends " aspirin" to it when registering.
     */
    static final String ASPIRIN = "CC(=O)Oc1ccccc1C(O)=O";

    @BeforeClass
    public static void web () throws Exception {
        Registrars.web();
    }

    /**
     * Writes each file as an entry named by its bare file name into dir/studies.zip, replacing any
     * earlier zip there. Closing the stream in try-with-resources finishes the archive before it
     * is returned.
     */
    static File zip (File dir, File... xml) throws Exception {
        File zip = new File (dir, "studies.zip");
        try (ZipOutputStream zos = new ZipOutputStream (new FileOutputStream (zip))) {
            for (File f : xml) {
                zos.putNextEntry(new ZipEntry (f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zip;
    }

    /**
     * Aspirin in the registry, found by its structure's hash keys.
     */
    static Compound aspirin () throws Exception {
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef x = Server.registry(XRefRegistry.class).createXRef("seed");
        Compound c = (Compound)reg.register(new CompoundRegistrationConfig (x), ASPIRIN);
        // The key is split into two six-character parts for the hash1 and hash2 fields, so a key
        // shorter than 12 characters would throw here. The search's result is not used; the
        // compound returned is the one registered.
        String key = c.get("CompoundHashKey", new String[0])[0];
        search (reg, "hash1:"+key.substring(0, 6)+" AND hash2:"+key.substring(6, 12),
                new Compound[0]);
        return c;
    }

    @Test
    public void parseDrugLabelPrintsEachProductOfXmlAndZip () throws Exception {
        File dir = Files.createTempDirectory("label").toFile();
        File label = input ("label.xml");
        // The same label goes in twice, once as XML and once inside a zip, so each product block
        // must print once per input.
        String out = Console.run(() -> ParseDrugLabel.main
                                 (new String[]{label.getPath(),
                                               zip (dir, label).getPath()}));
        String aspirin = "0000-0000-01;Aspirin ER;tablet;ASPIRIN;500 mg;R16CO5Y76E\n";
        String syrup = "0000-0000-02;Children's Syrup;syrup;ACETAMINOPHEN SODIUM;"
            +"160 mg in 1 teaspoon;362O9ITL9D 362O9ITL9E\n";
        assertTrue(out, out.contains(aspirin+syrup));
        // Splitting on the two-line block with limit -1 keeps trailing empty pieces, so the piece
        // count minus one is the number of occurrences: 2, one per input.
        assertEquals(out, 2, out.split(aspirin+syrup, -1).length - 1);
    }

    @Test
    public void clinicalTrialsOfTheInterventionsAndLoadListAreRegisteredWithDiseases ()
        throws Exception {
        File dir = Files.createTempDirectory("ct").toFile();
        File studies = zip (dir, input ("ct/NCT00000001.xml"), input ("ct/NCT00000002.xml"),
                            new File ("src/test/resources/ct/NCT00000500.xml"));
        // The intervention, disease and load lists are passed as key=path with absolute paths,
        // since relative names resolve against dir, as overlap.tsv does below.
        String out = run (dir, ClinicalTrialRegistrar.class, join
                          (login (), studies.getPath(),
                           "intervention="+input ("interventions.tsv").getAbsolutePath(),
                           "disease="+input ("diseases.tsv").getAbsolutePath(),
                           "load="+input ("load.tsv").getAbsolutePath()));
        assertTrue(out, out.contains("1 out of 3 trial(s) registered!"));
        assertEquals("NCT00000001\n", 
                     new String (Files.readAllBytes(new File (dir, "ct_loaded.txt").toPath())));

        ClinicalTrialRegistry trials = Server.registry(ClinicalTrialRegistry.class);
        // The trial is found by its CtPrimaryId value, then its Disease and Compound links are
        // followed by id into their registries.
        ClinicalTrial ct = trials.getEntities("CtPrimaryId", "NCT00000001",
                                              new ClinicalTrial[0])[0];
        String[] d = trials.getTargetLinks(Disease.class, ct.getId());
        Disease[] diseases = Server.registry(DiseaseRegistry.class)
            .getEntities(new Disease[0], d);
        // Exactly two diseases are read, and sorting their names keeps the check independent of
        // link order.
        String[] names = {diseases[0].getName(), diseases[1].getName()};
        Arrays.sort(names);
        assertArrayEquals(new String[]{"Headache", "Pain"}, names);
        String[] c = trials.getTargetLinks(Compound.class, ct.getId());
        assertEquals(1, c.length);
        Compound aspirin = Server.registry(CompoundRegistry.class)
            .getEntities(new Compound[0], c)[0];
        // The link is checked in the other direction too, from the compound back to the trial.
        assertArrayEquals(new String[]{ct.getId()}, Server.registry(CompoundRegistry.class)
                          .getTargetLinks(ClinicalTrial.class, aspirin.getId()));

        // the overlap of a list of names with structures and the registry
        String key = aspirin.get("CompoundHashKey", new String[0])[0];
        // As in aspirin(), a hash1 search on the first six characters runs before the overlap run,
        // and its result is not used.
        search (Server.registry(CompoundRegistry.class), "hash1:"+key.substring(0, 6),
                new Compound[0]);
        // This second run takes a names list and overlap=overlap.tsv; the file lands in dir and
        // pairs the name with a structure written differently from ASPIRIN.
        out = run (dir, ClinicalTrialRegistrar.class, join
                   (login (), input ("names.tsv").getAbsolutePath(), "overlap=overlap.tsv"));
        assertEquals("aspirin\tO=C(O)c1ccccc1OC(=O)C\n", new String 
                     (Files.readAllBytes(new File (dir, "overlap.tsv").toPath())));
    }

    @Test
    public void dailyMedLabelsGoOntoTheCompoundsOfTheirStructures () throws Exception {
        // Aspirin is seeded so the labels have an existing compound to go onto, and it is reloaded
        // after the run because the held copy predates the update.
        Compound c = aspirin ();
        Console.run(() -> DailyMedRegistrar.main
                                 (join (login (), input ("dailymed.sdf").getPath())));
        c = Server.registry(CompoundRegistry.class).getEntities
            (new Compound[0], c.getId())[0];
        assertArrayEquals(new String[]{"R16CO5Y76E"}, c.get("CompoundUNII", new String[0]));
        assertArrayEquals(new String[]{"Aspirin 325 mg tablet", "Aspirin 81 mg tablet"},
                          c.get("CompoundDrugLabelRx", new String[0]));
        assertArrayEquals(new String[]{"Low dose aspirin"},
                          c.get("CompoundDrugLabelOtc", new String[0]));
    }

    @Test
    public void drugBankCardsAreMatchedToCompoundsAndSorted () throws Exception {
        Compound c = aspirin ();
        File dir = Files.createTempDirectory("drugbank").toFile();
        // Here the cards file comes before the login arguments, and the run writes four
        // drugbank_*.sdf files into dir.
        run (dir, DrugBankRegistrar.class, join
             (new String[]{input ("drugcards.txt").getAbsolutePath()}, login ()));
        Map<String, String> sdf = new HashMap<String, String>();
        // Each file is read whole, so all four must exist even when empty, or readAllBytes throws.
        for (String f : new String[]{"matched", "missing", "conflict", "manual_inspec"}) {
            sdf.put(f, new String (Files.readAllBytes
                                   (new File (dir, "drugbank_"+f+".sdf").toPath())));
        }
        assertTrue(sdf.get("matched"), sdf.get("matched").startsWith("DB00945\n"));
        // The MATCH field must hold the seeded compound's id followed by a space.
        assertTrue(sdf.get("matched"), sdf.get("matched").contains("> <MATCH>\n"+c.getId()+" "));
        assertTrue(sdf.get("missing"), sdf.get("missing").startsWith("DB00201\n"));
        // Concatenating both contents shows that neither file has anything in it.
        assertEquals("", sdf.get("conflict")+sdf.get("manual_inspec"));

        c = Server.registry(CompoundRegistry.class).getEntities
            (new Compound[0], c.getId())[0];
        assertArrayEquals(new String[]{"50-78-2"}, c.get("CompoundCAS", new String[0]));
        assertTrue(Arrays.asList(c.getSynonyms()).contains("Acetylsalicylic acid"));
        // The DrugBank XRef's id names the "_<id>" property that holds the DrugBank accession.
        String xref = Server.registry(XRefRegistry.class)
            .getXRefIds("DrugBank v2.5", XRef.Type.Database)[0];
        assertArrayEquals(new Object[]{"DB00945"}, c.get("_"+xref, new Object[0]));
        // its references and targets, from PubMed and UniProt
        Document doc = Server.registry(DocumentRegistry.class).getEntities
            (new Document[0], Server.registry(CompoundRegistry.class)
             .getTargetLinks(Document.class, c.getId()))[0];
        assertEquals("12345678", doc.getPubMedId());
        Target target = Server.registry(TargetRegistry.class).getEntities
            (new Target[0], Server.registry(CompoundRegistry.class)
             .getTargetLinks(Target.class, c.getId()))[0];
        assertArrayEquals(new String[]{"P23219"}, target.getAccessions());
    }

    @Test
    public void targetWikiAttachesCrystalStructuresToTargets () throws Exception {
        TargetRegistry reg = Server.registry(TargetRegistry.class);
        // A target with accession P00519 is seeded for TargetWikiRegistrar to find, and the acc:
        // search's result is not used.
        DefaultTarget t = new DefaultTarget ("ABL1");
        t.addAccession("P00519");
        XRef x = Server.registry(XRefRegistry.class).createXRef("seed");
        Target target = (Target)reg.register(new RegistrationConfig (x), t);
        search (reg, "acc:P00519", new Target[0]);

        Console.run(() -> TargetWikiRegistrar.main
                                 (join (login (), input ("xtal.txt").getPath())));
        target = reg.getEntities(new Target[0], target.getId())[0];
        // TargetXtal values are raw bytes; the first must read as text starting with a PDB HEADER
        // record.
        byte[][] xtal = target.get("TargetXtal", new byte[0][]);
        assertTrue(new String (xtal[0]).startsWith("HEADER    TRANSFERASE"));
    }

    @Test
    public void registrarClerkNamesTheINNsAndHidesTheCuratedXRefs () throws Exception {
        XRefRegistry reg = Server.registry(XRefRegistry.class);
        // One XRef is named exactly "NPC curated", one has a name starting with it, and one is
        // unrelated; the loop at the end expects the first two Hidden and the third Ok.
        XRef curated = reg.createXRef("NPC curated");
        XRef set = reg.createXRef("NPC curated--set 1");
        XRef other = reg.createXRef("Other");
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        Compound c = (Compound)compounds.register
            (new CompoundRegistrationConfig (other), ASPIRIN+" aspirin");
        // RegistrarClerk takes inn=<csv path> and prints a tab-separated id, name and URL line per
        // named compound, also storing the URL on the compound.
        String out = Console.run(() -> RegistrarClerk.main
                                 (join (login (), "inn="+input ("inn.csv").getPath())));
        assertTrue(out, out.contains(c.getId()+"\taspirin\thttp://inn.example/aspirin\n"));
        c = compounds.getEntities(new Compound[0], c.getId())[0];
        assertTrue(Arrays.asList(c.get("URL", new String[0])).contains("http://inn.example/aspirin"));
        assertTrue(out, out.contains(curated.getId()+": NPC curated Hidden"));
        for (XRef x : new XRef[]{curated, set, other}) {
            // x == other compares references, which holds here because the loop iterates over the
            // very objects created above.
            assertEquals(x == other ? XRef.Status.Ok : XRef.Status.Hidden,
                         reg.getEntities(new XRef[0], x.getId())[0].getStatus());
        }
    }
}
