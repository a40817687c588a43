package tripod.util.registrar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tripod.util.registrar.Registrars.input;
import static tripod.util.registrar.Registrars.join;
import static tripod.util.registrar.Registrars.login;
import static tripod.util.registrar.Registrars.pass;
import static tripod.core.bdb.Registries.search;
import static tripod.util.registrar.Registrars.url;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Console;
import testutil.Server;
import tripod.core.Activity;
import tripod.core.ActivityRegistry;
import tripod.core.Assay;
import tripod.core.AssayRegistry;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Gene;
import tripod.core.GeneRegistry;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * The registrars that fetch from web services (the web stand-in), each run from its main against
 * the test server, and what they loaded read back through the client.
 */
public class WebRegistrarsTest {
    @BeforeClass
    public static void web () throws Exception {
        Registrars.web();
    }

    /**
     * Aspirin in the registry as PubChem CID 2244, found by it.
     */
    static Compound aspirin () throws Exception {
        // Seeds aspirin so a registrar meets a compound that already exists. The pubChem test
        // shows the substance merged into this entity by its CID rather than registered anew.
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        XRef x = Server.registry(XRefRegistry.class).createXRef("seed");
        Compound c = (Compound)reg.register
            (new CompoundRegistrationConfig (x), FileRegistrarsTest.ASPIRIN);
        // The CID is added after registration and saved with update, so the stored compound can be
        // found under cid:2244.
        c.add("CompoundCID", "2244");
        reg.update(c);
        search (reg, "cid:2244", new Compound[0]);
        return c;
    }

    /**
     * Each call makes a new temporary directory. Tests never share a gzipped input or a working
     * directory.
     */
    static File substances () throws Exception {
        File gz = new File (Files.createTempDirectory("substances").toFile(), 
                            "substances.sdf.gz");
        // The try-with-resources closes the GZIP stream, which writes the gzip trailer before any
        // registrar reads the file.
        try (OutputStream os = new GZIPOutputStream (new FileOutputStream (gz))) {
            os.write(Files.readAllBytes(input ("substances.sdf").toPath()));
        }
        return gz;
    }

    static Compound[] cid (String cid) throws Exception {
        return search (Server.registry(CompoundRegistry.class), "cid:"+cid, new Compound[0]);
    }

    @Test
    public void pubChemSubstancesBringTheirCompoundsByCid () throws Exception {
        Compound aspirin = aspirin ();
        File gz = substances ();
        Console.run(() -> PubChemSubstanceRegistrar.main
                    (new String[]{url (), gz.getPath(), "tripod", pass ()}));
        Compound c = Server.registry(CompoundRegistry.class)
            .getEntities(new Compound[0], aspirin.getId())[0];
        assertArrayEquals(new String[]{"12345"}, c.get("CompoundSID", new String[0]));
        // fetched from PubChem
        Compound[] ibuprofen = cid ("3672");
        assertEquals(1, ibuprofen.length);
        assertArrayEquals(new String[]{"67890"}, ibuprofen[0].get("CompoundSID", new String[0]));
        assertArrayEquals(new String[]{"15687-27-1"},
                          ibuprofen[0].get("CompoundCAS", new String[0]));
        assertEquals(1, Server.registry(XRefRegistry.class).getXRefs
                     ("PubChem substance registration", XRef.Type.Collection).length);
    }

    @Test
    public void meshSubstancesAreRegisteredWithTheirSynonyms () throws Exception {
        Compound aspirin = aspirin ();
        File gz = substances (), dir = gz.getParentFile();
        // Registrars.run starts a new JVM with dir as its working directory and returns its
        // combined stdout and stderr. That is why MeSH_syndb is looked for inside dir.
        String out = Registrars.run
            (dir, MeSHSubstanceRegistrar.class, url (), input ("mesh.tsv").getAbsolutePath(),
             gz.getPath(), "tripod", pass ());
        assertTrue(out, out.contains("** 3 molecules registered!"));
        assertTrue(new File (dir, "MeSH_syndb").isDirectory());
        CompoundRegistry reg = Server.registry(CompoundRegistry.class);
        Compound c = reg.getEntities(new Compound[0], aspirin.getId())[0];
        assertTrue(Arrays.asList(c.getSynonyms()).contains("Acetylsalicylic acid"));
        // Ibuprofen is matched by its CID, not duplicated.
        assertEquals(1, cid ("3672").length);
        // no CID: registered from its structure, with its synonyms
        Compound[] caffeine = search (reg, "syn:Guaranine", new Compound[0]);
        assertArrayEquals(new String[]{"11111"}, caffeine[0].get("CompoundSID", new String[0]));
    }

    @Test
    public void entrezGenesOfAGeneInfoFileAreRegistered () throws Exception {
        // This registrar takes key=value login options after the gene_info path. The other
        // registrars take url, input, user and password as positional arguments.
        Console.run(() -> EntrezGeneRegistrar.main
                    (join (new String[]{input ("gene_info.txt").getPath()}, login ())));
        Gene gene = Server.registry(GeneRegistry.class)
            .getEntities("geneid", "5742", new Gene[0])[0];
        // from Entrez
        assertEquals("PTGS1", gene.getSymbol());
        assertArrayEquals(new String[]{"COX1"}, gene.getSynonyms());
        // from the file, where Entrez has none
        assertEquals("prostaglandin-endoperoxide synthase 1", gene.getDescription());
        assertEquals("9", gene.getChromosome());
    }

    @Test
    public void pubChemCompoundsOfASourceAreRegistered () throws Exception {
        Console.run(() -> PubChemCompoundRegistrar.main
                    (new String[]{url (), "ChEMBL", "tripod", pass ()}));
        XRef[] chembl = Server.registry(XRefRegistry.class)
            .getXRefs("ChEMBL", XRef.Type.Database);
        assertEquals(1, chembl.length);
        assertArrayEquals(new String[]{"European Bioinformatics Institute"},
                          chembl[0].get("XRefOrg", new String[0]));
        Compound[] c = cid ("3672");
        assertTrue(Arrays.asList(c[0].getXRefs()).contains(chembl[0].getId()));
    }

    @Test
    public void bindingDbCompoundsGetTheActivitiesOfItsPages () throws Exception {
        // Console.run returns what main printed. The two counts checked below come from that text.
        String out = Console.run(() -> BindingDBRegistrar.main
                                 (new String[]{url (), input ("bindingdb.sdf").getPath(),
                                               "tripod", pass ()}));
        assertTrue(out, out.contains("** 2 molecules registered!"));
        assertTrue(out, out.contains("** 1 pubmed records processed!"));
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        // Aspirin is found by its two structure hash fields, because the BindingDB input gives
        // structures and no CID.
        Compound aspirin = search
            (compounds, "hash1:GDQHOT AND hash2:YYJPYH", new Compound[0])[0];
        assertEquals(2, compounds.getTargetLinks(Activity.class, aspirin.getId()).length);
        String[] assays = compounds.getTargetLinks(Assay.class, aspirin.getId());
        assertEquals(2, assays.length);
        // Each of the two assays linked to aspirin carries exactly one activity. Sorting by type
        // fixes the order as IC50 then Ki, whatever order the links come back in.
        Activity[] a = new Activity[2];
        for (int i = 0; i < a.length; ++i) {
            Activity[] acts = Server.registry(ActivityRegistry.class).getActivities(assays[i]);
            assertEquals(1, acts.length);
            a[i] = acts[0];
        }
        Arrays.sort(a, (x, y) -> x.getType().compareTo(y.getType()));
        assertEquals("IC50 1700.0 nM", a[0].getType()+" "+a[0].getValue()+" "+a[0].getUnit());
        // The qualifier is expected in its HTML-escaped form, exactly as stored.
        assertEquals("Ki &gt; 10000.0", a[1].getType()+" "+a[1].getQualifier()+" "+a[1].getValue());
        Target target = Server.registry(TargetRegistry.class).getEntities
            (new Target[0], compounds.getTargetLinks(Target.class, aspirin.getId()))[0];
        assertTrue(target.getName(), target.getName().startsWith("Prostaglandin G/H synthase 1"));
        Document doc = Server.registry(DocumentRegistry.class).getEntities
            (new Document[0], compounds.getTargetLinks(Document.class, aspirin.getId()))[0];
        assertEquals("Cyclooxygenase inhibition by salicylates.", doc.getTitle());
        assertArrayEquals(new String[]{"P23219"}, target.getAccessions());
        Assay[] assay = Server.registry(AssayRegistry.class).getEntities(new Assay[0], assays);
        // An assay's title is its target's name followed by " [".
        assertTrue(assay[0].getTitle(), assay[0].getTitle().startsWith(target.getName()+" ["));
    }
}
