/*
 * Integration tests for registrars that read a relational database. Each test gets a JDBC URL from
 * Registrars.oracle for a name and SQL script, then runs a registrar's main. It does so directly,
 * through Registrars.run with a working directory, or under Console.run to capture output. It then
 * reads the results back from the test server's registries. Registrars.web is called once before
 * any test, and several tests seed aspirin first so the registrar has an existing compound to
 * match.
 */
package tripod.util.registrar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Gui.button;
import static testutil.Gui.click;
import static testutil.Gui.edt;
import static testutil.Gui.waitFind;
import static testutil.Gui.waitFor;
import static tripod.util.registrar.Registrars.input;
import static tripod.util.registrar.Registrars.join;
import static tripod.util.registrar.Registrars.login;
import static tripod.util.registrar.Registrars.oracle;
import static tripod.util.registrar.Registrars.url;
import static tripod.util.registrar.Registrars.pass;
import static tripod.core.bdb.Registries.search;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Console;
import testutil.Server;
import tripod.core.Compound;
import tripod.core.CompoundRegistrationConfig;
import tripod.core.CompoundRegistry;
import tripod.core.Curation;
import tripod.core.CurationRegistry;
import tripod.core.DefaultCuration;
import tripod.core.Document;
import tripod.core.DocumentRegistry;
import tripod.core.Target;
import tripod.core.TargetRegistry;
import tripod.core.XRef;
import tripod.core.XRefRegistry;

/**
 * The registrars that read relational databases (the Oracle stand-in), each run from its main
 * against the test server, and what they loaded read back through the client.
 */
public class DatabaseRegistrarsTest {
    @BeforeClass
    public static void web () throws Exception {
        Registrars.web();
    }

    /**
     * Registers aspirin's structure under a fresh seed XRef; the ChEMBL and curation tests then
     * check that loaded data lands on this same compound id.
     */
    static Compound aspirin () throws Exception {
        XRef x = Server.registry(XRefRegistry.class).createXRef("seed");
        return (Compound)Server.registry(CompoundRegistry.class).register
            (new CompoundRegistrationConfig (x), FileRegistrarsTest.ASPIRIN);
    }

    @Test
    public void chemblReportsMatchesAndLoadsKinasesAndCompounds () throws Exception {
        // The returned URL is one DriverManager accepts, as the curation test shows by connecting
        // with it.
        String db = oracle ("chembl", "chembl.sql");
        Compound aspirin = aspirin ();
        // the key chembl.sql gives aspirin in compound_structures.hash3
        assertEquals("GDQHOTYYJPYHYYJPYH", aspirin.get("CompoundHashKey", new String[0])[0]);
        // The database URL, the server URL, a user name and the password; the same array and dir
        // serve all three ChEMBL steps.
        String[] args = {db, url (), "tripod", pass ()};
        File dir = Files.createTempDirectory("chembl").toFile();
        String out = Registrars.run(dir, ChEMBLRegistrar.class, args);
        // The summary line gives the counts of what the run matched; out is the assertion message
        // so a failure shows the whole console output.
        assertTrue(out, out.contains("** compounds = 1; activities = 2; assays = 2; docs = 1"));

        Registrars.run(dir, ChEMBLRegistrar.LoadTargets.class, args);
        // The ChEMBL database XRef's id forms the "_<id>:<key>" search field used below for both
        // targets and compounds.
        String chembl = Server.registry(XRefRegistry.class)
            .getXRefIds("ChEMBL", XRef.Type.Database)[0];
        TargetRegistry targets = Server.registry(TargetRegistry.class);
        Target[] kinase = search (targets, "_"+chembl+":1", new Target[0]);
        assertEquals(1, kinase.length);
        assertEquals("Tyrosine-protein kinase ABL1", kinase[0].getName());
        assertArrayEquals(new String[]{"P00519"}, kinase[0].getAccessions());
        assertEquals(0, targets.getEntities(new Target[0], chembl, 2l).length);

        Registrars.run(dir, ChEMBLRegistrar.LoadCompounds.class, args);
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        // Key 15365 must resolve to the aspirin seeded above, not a new record, and carry the
        // synonym loaded from the database.
        Compound[] c = search (compounds, "_"+chembl+":15365", new Compound[0]);
        assertEquals(aspirin.getId(), c[0].getId());
        assertTrue(Arrays.asList(c[0].getSynonyms()).contains("Acetylsalicylic acid"));
        // A second compound key is checked through the InChI hash key stored on its record.
        c = search (compounds, "_"+chembl+":27732", new Compound[0]);
        assertArrayEquals(new String[]{"RYYVLZVUVIJVGH-UHFFFAOYSA-N"},
                          c[0].get("CompoundInChIHashKey", new String[0]));
    }

    @Test
    public void wpRegistersTheDocumentsOfChemblsPapers () throws Exception {
        // WPRegistrar takes the JDBC URL without its "jdbc:oracle:thin:" prefix, hence the
        // substring, and the ChEMBL XRef is created beforehand so its id can form the document
        // search key.
        String db = oracle ("wp", "chembl.sql");
        XRef chembl = Server.registry(XRefRegistry.class)
            .createXRef("ChEMBL", XRef.Type.Database);
        String out = Console.run(() -> WPRegistrar.main
                                 (new String[]{db.substring("jdbc:oracle:thin:".length()),
                                               url (), "tripod", pass ()}));
        assertTrue(out, out.contains("Registering assay 10 for doc 100"));
        Document[] docs = search (Server.registry(DocumentRegistry.class),
                                  "_"+chembl.getId()+":100", new Document[0]);
        assertEquals("12345678", docs[0].getPubMedId());
        assertEquals(1, Server.registry(XRefRegistry.class).getXRefs
                     ("Direct protein target assigned", XRef.Type.ClassToClass).length);
    }

    @Test
    public void npcRegistryLooksUpTheAnnotationsOfSamples () throws Exception {
        // NPCRegistry takes the login arguments, db=<URL> and a samples file, and prints a
        // tab-separated table with a header row.
        String db = oracle ("npc", "npc.sql");
        String out = Console.run(() -> NPCRegistry.main
                                 (join (login (), "db="+db, input ("samples.txt").getPath())));
        assertTrue(out, out.contains
                   ("COMPOUND\tTARGET\tINDICATION\tMOA\n"
                    +"NCGC00015-03\tProstaglandin G/H synthase 1; Prostaglandin G/H synthase 2"
                    +"\tpain\tcyclooxygenase inhibitor\n"));
        // The trailing tab separates a data row for this sample from any other mention of its id,
        // so the sample must produce no row.
        assertTrue(out, !out.contains("NCGC00099-01\t"));
    }

    @Test
    public void applyCurationListsNewCurationsAndApplyStoresThem () throws Exception {
        Compound aspirin = aspirin ();
        String db = oracle ("curation", "curation.sql");
        // Tying curation record 1 to the seeded aspirin's id is only possible at run time, since
        // that id is assigned by the registry.
        try (Connection con = DriverManager.getConnection(db);
             PreparedStatement pstm = con.prepareStatement
             ("update curation_record set entity_id = ? where record_id = 1")) {
            pstm.setString(1, aspirin.getId());
            pstm.executeUpdate();
        }
        // a curation stored under "1", the number the console gives its first curation
        CurationRegistry curations = Server.registry(CurationRegistry.class);
        // The final assertions show applying gave the new curation a different id and left this
        // one's Name value at Old.
        DefaultCuration old = new DefaultCuration ("1");
        old.addCuration("Name").setNewValue("Old");
        curations.register(null, old);

        ApplyCuration.main(join (login (), db));
        // ApplyCuration opens a window; the test waits for an editor pane whose text contains
        // "Curation for" and reads that text on the EDT.
        JEditorPane area = waitFind (JEditorPane.class, a -> a.getText().contains("Curation for"));
        String text = edt (() -> area.getText());
        assertTrue(text, text.contains("Curation for "+aspirin.getId()));
        assertTrue(text, text.contains("Curator: A. Curator"));
        // The Apply button is taken from the pane's own window, and its effect is polled for,
        // since the name changes only some time after the click.
        JButton apply = (JButton)button (SwingUtilities.getWindowAncestor(area), "Apply");
        click (apply);
        CompoundRegistry compounds = Server.registry(CompoundRegistry.class);
        waitFor ("the curated compound", () -> "Aspirin".equals
                 (compounds.getEntities(new Compound[0], aspirin.getId())[0].getName()));

        // Reloading the compound after the wait gives its stored state: the indication, one
        // Curation id other than "1", and membership in the Community curation collection.
        Compound c = compounds.getEntities(new Compound[0], aspirin.getId())[0];
        assertArrayEquals(new String[]{"Pain and fever"},
                          c.get("CompoundIndication", new String[0]));
        String[] cur = c.get("Curation", new String[0]);
        assertEquals(1, cur.length);
        assertTrue(!cur[0].equals("1"));
        Curation applied = curations.getEntities(new Curation[0], cur[0])[0];
        assertEquals("Aspirin", applied.getEntry("Name").getNewValue());
        assertEquals("Old", curations.getEntities(new Curation[0], "1")[0]
                     .getEntry("Name").getNewValue());
        String community = Server.registry(XRefRegistry.class)
            .getXRefIds("Community curation", XRef.Type.Collection)[0];
        assertTrue(Arrays.asList(c.getXRefs()).contains(community));
        // Disposing the window on the EDT keeps it from staying open into later tests.
        edt (() -> SwingUtilities.getWindowAncestor(area).dispose());
    }
}
