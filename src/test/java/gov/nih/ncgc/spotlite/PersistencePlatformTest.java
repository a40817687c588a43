/*
 * Runs PersistencePlatform end to end in three tests that share one temporary home and run in name
 * order. Test a runs main, which caches the PubChemLocal assays and searches them. Test b uses the
 * library API on that cache: it queries results, fragments and structures, imports an assay into
 * the workspace and drops one assay. Test c shuts the platform down and starts a second JVM that
 * must read the sources back from the cache and fetch the dropped assay again. setUp sends HTTP
 * through a local server of fixture files and fills the database once for all three tests.
 */
package gov.nih.ncgc.spotlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayFragment;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssayResultsEvent;
import gov.nih.ncgc.assay.AssayResultsListener;
import gov.nih.ncgc.assay.AssaySource;
import gov.nih.ncgc.assay.sources.LocalSpotliteAssaySource;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import standin.WebServices;
import testutil.Console;

/**
 * The spotlite workspace on a new home, with PubChemLocalAssaySource listing two PubChem assays
 * through the web stand-in and reading their compounds and data from the Oracle stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistencePlatformTest {
    /**
     * This class name goes into spotlite.sources and reappears in main's output as the source that
     * found the hit.
     */
    static final String SOURCE = "gov.nih.ncgc.assay.sources.PubChemLocalAssaySource";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder ();
    /**
     * home and ora are shared by all three tests; ora2 holds the copy of the database file that
     * the child process in test c opens.
     */
    static File home, ora, ora2;

    @BeforeClass
    public static void setUp () throws Exception {
        home = tmp.newFolder("home");
        ora = tmp.newFolder("ora");
        // These properties are set once before any test creates the platform, so main,
        // createInstance and the child process all work on the same home.
        System.setProperty("oracle.standin.dir", ora.getPath());
        System.setProperty("spotlite.home", home.getPath());
        System.setProperty("spotlite.sources", SOURCE);
        // The port the server actually bound is read back from its returned address and used as
        // the proxy port below.
        int port = WebServices.start(new File ("src/test/resources/web/assay"), 0)
            .getAddress().getPort();
        // The standard http.proxyHost and http.proxyPort properties send this JVM's HTTP requests
        // to that local server, so the PubChem listing comes from fixture files.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Class.forName("oracle.jdbc.driver.OracleDriver");
        try (Connection con = DriverManager.getConnection
             ("jdbc:oracle:thin:@localhost:1521:probedb");
             FileReader sql = new FileReader ("src/test/resources/assay/pubchem-local.sql")) {
            RunScript.execute(con, sql);
        }
        // the second start's own copy: this JVM's source keeps its embedded database open
        Files.copy(new File (ora, "probedb.mv.db").toPath(),
                   new File (ora2 = tmp.newFolder("ora2"), "probedb.mv.db").toPath());
    }

    @Test
    public void a_mainCachesTheConfirmatoryAssaysAndSearches () throws Exception {
        // Console.run captures what main prints for the query "peroxidase", which the assertions
        // below match line by line.
        String out = Console.run(() -> PersistencePlatform.main(new String[]{"peroxidase"}));
        assertTrue(out, out.contains("PubChemLocal\n1 assay source(s) available!"));
        assertTrue(out, out.contains("PubChemLocal: /NCGC/997 3 row(s)"));
        assertTrue(out, out.contains("PubChemLocal: /NCGC/998 2 row(s)"));
        // The output must end with the search line, which names only assay 997 as the hit.
        assertTrue(out, out.endsWith("found 1 in "+SOURCE+"\n/NCGC/997\n\n"));
    }

    @Test
    public void b_libraryOnTheWorkspace () throws Exception {
        PersistencePlatform plf = PersistencePlatform.createInstance();
        AssaySource source = plf.getAssaySource("PubChemLocal");
        // cacheAssays must run before getAssays; the source lists two assays, 997 and 998.
        plf.cacheAssays(source);
        assertEquals(2, plf.getAssays(source).length);

        Assay[] aid997 = source.getSelectionModel().getAssay("/NCGC/997");
        AssayResultsTableModel results = plf.getAssayResults(source, aid997);
        assertEquals(3, results.getRowCount());
        // Row 0 is the highest-ranked result: rank 80, Active, substance 5.
        AssayResults top = results.getAssayResults(0); // by rank
        assertEquals(80, top.getRank());
        assertEquals(AssayResults.Outcome.Active, top.getOutcome());
        assertEquals("5", top.getSubstance().getSID());

        // getAssay maps the assay path to the integer id that getActiveCompounds and
        // getAssayFragments take; after dropAssay it returns -1.
        int uaid = plf.getAssay(source, aid997);
        assertEquals(2, plf.getActiveCompounds(uaid).length); // phenol, 4-phenylphenol
        // With the argument 0 this returns three fragment groups; group 1 holds a single fragment
        // whose Active ratio is 1.0.
        AssayFragment[][] frags = plf.getAssayFragments(uaid, 0);
        assertEquals(3, frags.length);
        assertEquals(1, frags[1].length); // the Murcko framework biphenyl, of an active
        assertEquals(1.0, frags[1][0].getRatio(AssayResults.Outcome.Active), 1e-9);

        // hits sets a 0.9 similarity threshold on every call: an exact phenol query finds 1,
        // benzene as a substructure finds 4, phenol as a substructure finds 2, and the similarity
        // query finds 1.
        assertEquals(1, hits(plf, SpotSearchParams.Type.Exact, "Oc1ccccc1"));
        assertEquals(4, hits(plf, SpotSearchParams.Type.Substructure, "c1ccccc1"));
        assertEquals(2, hits(plf, SpotSearchParams.Type.Substructure, "Oc1ccccc1"));
        assertEquals(1, hits(plf, SpotSearchParams.Type.Similarity, "OC(=O)c1ccc2ccccc2c1"));

        LocalSpotliteAssaySource ws = plf.getLocalWorkspace();
        List<TreeModelEvent> shown = new ArrayList<>();
        // The listener records every kind of tree event, and only the presence of some event after
        // the import is checked.
        ws.getSelectionModel().addTreeModelListener(new TreeModelListener () {
                public void treeNodesChanged (TreeModelEvent e) { shown.add(e); }
                public void treeNodesInserted (TreeModelEvent e) { shown.add(e); }
                public void treeNodesRemoved (TreeModelEvent e) { shown.add(e); }
                public void treeStructureChanged (TreeModelEvent e) { shown.add(e); }
            });
        // importAssay returns the path from the root group "My Assays" down to the new assay
        // "series".
        Assay[] mine = ws.importAssay(new Assay ("series"), "src/test/resources/chem/series.smi");
        assertEquals(Arrays.asList("My Assays", "series"), names(mine));
        Assay[][] tree = ws.getSelectionModel().getAssays();
        // The selection tree lists the cached PubChemLocal paths before the workspace's own
        // assays.
        assertEquals("[/Cache/PubChemLocal/NCGC/997, /Cache/PubChemLocal/NCGC/998, "
                     +"/My Assays/series]", pathNames(tree));
        // The third path, the imported series, counts 12.
        assertEquals(12, ws.getSelectionModel().getAssayPaths()[2].getCount());
        assertTrue(!shown.isEmpty());
        List<AssayResults> streamed = new ArrayList<>();
        // isCanceled returns false so the stream is never cut short; every result arrives through
        // update.
        ws.addAssayResultsListener(new AssayResultsListener () {
                public void update (AssayResultsEvent e) { streamed.add(e.getAssayResults()); }
                public boolean isCanceled () { return false; }
            });
        // tree[1] is assay 998, whose two rows are streamed to the listener, the first with rank
        // 90.
        ws.getAssayResults(tree[1]);
        assertEquals(2, streamed.size());
        assertEquals(90, streamed.get(0).getRank());

        Assay[] aid998 = source.getSelectionModel().getAssay("/NCGC/998");
        // After the drop, getAssay gives -1 and one assay is left; test c expects 998 to be cached
        // again on the next start.
        plf.dropAssay(source, aid998);
        assertEquals(-1, plf.getAssay(source, aid998));
        assertEquals(1, plf.getAssays(source).length);
    }

    @Test
    public void c_shutdownAndSecondStartReadTheSourcesBack () throws Exception {
        // The child process gets only the database copy, the home and the query: it receives
        // neither spotlite.sources nor the proxy, so its source has to come from the cache under
        // home.
        PersistencePlatform.shutdown();
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File (System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Doracle.standin.dir="+ora2);
        cmd.add("-Dspotlite.home="+home);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(PersistencePlatform.class.getName());
        cmd.add("lipoxygenase");
        File log = new File (home, "second.txt");
        // redirectErrorStream merges stderr into the log file, so any failure text shows up in the
        // assertion messages below.
        Process p = new ProcessBuilder (cmd).redirectErrorStream(true).redirectOutput(log).start();
        // waitFor blocks until the child exits; a status of 0 is required before the output is
        // checked.
        int status = p.waitFor();
        String out = new String (Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("** 1 source(s) loaded from cache!"));
        assertTrue(out, out.contains("PubChemLocal: /NCGC/998 2 row(s)")); // dropped, cached again
        assertTrue(out, out.contains("found 1 in "+SOURCE+"\n/NCGC/998\n"));
    }

    /**
     * Reads the query as SMILES, applies a 0.9 similarity threshold, and returns how many results
     * searchSubstance reports.
     */
    static int hits (PersistencePlatform plf, SpotSearchParams.Type type, String query)
        throws Exception {
        SpotSearchParams params = new SpotSearchParams (type, query, "smiles");
        params.setSimilarityThreshold(0.9);
        return plf.searchSubstance(params).getResultCount();
    }

    static List<String> names (Assay[] path) {
        List<String> names = new ArrayList<String>();
        for (Assay a : path) names.add(a.getName());
        return names;
    }

    /**
     * Turns each path into a name such as /My Assays/series and returns the list as one string,
     * for a single comparison.
     */
    static String pathNames (Assay[][] paths) {
        List<String> names = new ArrayList<String>();
        for (Assay[] p : paths) names.add(Assay.getAssayPathName(p));
        return names.toString();
    }
}
