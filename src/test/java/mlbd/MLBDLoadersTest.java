/*
 * Runs each mlbd loader through its main against a database that starts empty in every test, then
 * checks the resulting rows with plain SQL through rows. Web requests go through a local server of
 * fixture files via proxy properties, which are set once per class. loadData and loadAll chain the
 * loaders in the order later steps depend on: assays first, then summaries, then data, then
 * compounds and scaffolds, the MLSMR source, and finally the biodw.sql script.
 * MLBDProjectFactoryTest reuses loadAll and web.
 */
package mlbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.nih.ncgc.assay.AssayResults;

import java.io.File;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WebServices;
import testutil.Console;

/**
 * The mlbd loaders, each through its main, on the inputs of src/test/resources/mlbd, into an
 * Oracle stand-in database in a temporary folder, with the web stand-in for NCBI.
 */
public class MLBDLoadersTest {
    /**
     * Path prefix for every input file the loaders read.
     */
    static final String R = "src/test/resources/mlbd/";
    /**
     * Every check reads back through this URL.
     */
    static final String BIODW = "jdbc:oracle:thin:@db.example:1521:biodw";

    /**
     * A new folder for each test, which db points the database at before each test so that tables
     * start empty.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder ();

    @BeforeClass
    public static void web () throws Exception {
        // Same local-server and proxy setup as in the persistence tests; it is public so another
        // test class can call it directly.
        int port = WebServices.start(new File ("src/test/resources/web/mlbd"), 0)
            .getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Loading the driver class registers it with DriverManager before any connection is
        // requested.
        Class.forName("oracle.jdbc.driver.OracleDriver");
    }

    @Before
    public void db () {
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());
    }

    /** The rows of a query, a line each, its values apart by spaces. */
    static String rows (String url, String sql) throws Exception {
        // Each row becomes one line of values separated by spaces; a SQL null is appended as the
        // text "null", so a row (2437, null) reads "2437 null".
        StringBuilder sb = new StringBuilder ();
        try (Connection con = DriverManager.getConnection(url);
             Statement stm = con.createStatement();
             ResultSet rs = stm.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i)
                    sb.append(i > 1 ? " " : "").append(rs.getString(i));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Runs a literal SQL string through RunScript, for setting up or altering rows before a loader
     * runs.
     */
    static void sql (String url, String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(url);
             Reader r = new java.io.StringReader (sql)) {
            RunScript.execute(con, r);
        }
    }

    /** The assays, their summary and their data, as loaded in the README's order. */
    static void loadData () throws Exception {
        // Assays are loaded first because the summary update and the data load work on the assay
        // rows these create.
        MLBDLoadAssay.main(new String[]{R+"assays/1_2999.zip", R+"2437.xml.gz"});
        MLBDUpdateAssaySummary.main(new String[]{R+"summary.txt"});
        MLBDLoadData.main(new String[]{"aid="+R+"aids.txt", "path="+R+"data"});
    }

    /** All of biodw: data, compounds and scaffolds, the MLSMR source and biodw.sql. */
    static void loadAll () throws Exception {
        loadData ();
        MLBDLoadScaffold.main(new String[]{R+"compounds.sdf.gz"});
        MLBDSource.main(new String[]{"MLSMR"});
        // biodw.sql runs last, on top of the tables the loaders filled.
        try (Connection con = DriverManager.getConnection(BIODW);
             Reader r = new FileReader (R+"biodw.sql")) {
            RunScript.execute(con, r);
        }
    }

    @Test
    public void sourceLinksTheSubstancesItsNameFinds () throws Exception {
        MLBDSource.main(new String[]{"MLSMR"});
        assertEquals("MLSMR\n", rows (BIODW, "select name from source"));
        // The source name MLSMR links exactly substances 101, 102 and 103.
        assertEquals("101\n102\n103\n",
                     rows (BIODW, "select sid from source_substance order by sid"));
    }

    @Test
    public void loadAssayReadsAZipAGzAndTheAidPathForm () throws Exception {
        // Each expected line is aid, type, then the assays column: the zip holds 1000 to 1002 and
        // the gz holds 2437.
        String assays = "1000 2 1\n1001 2 0\n1002 2 0\n2437 3 0\n";
        String sql = "select aid, type, assays from assay order by aid";
        MLBDLoadAssay.main(new String[]{R+"assays/1_2999.zip", R+"2437.xml.gz"});
        assertEquals(assays, rows (BIODW, sql));
        assertEquals("1000 12345678\n2437 12345678\n", 
                     rows (BIODW, "select * from assay_pub order by aid"));
        assertEquals("1000 4321\n1000 5742\n2437 5742\n", 
                     rows (BIODW, "select * from assay_target order by aid, gene_id"));

        // A new folder gives an empty database, so the aid-list and path form must rebuild the
        // same four assay rows on its own.
        System.setProperty("oracle.standin.dir", tmp.newFolder().getPath());
        MLBDLoadAssay.main(new String[]{"aid="+R+"members.txt", "path="+R+"assays",
                                        R+"2437.xml.gz"});
        assertEquals(assays, rows (BIODW, sql));
    }

    @Test
    public void updateAssaySummaryNamesTheSummaryOfEachAid () throws Exception {
        MLBDLoadAssay.main(new String[]{R+"assays/1_2999.zip", R+"2437.xml.gz"});
        MLBDUpdateAssaySummary.main(new String[]{R+"summary.txt"});
        // Assays 1000 to 1002 point to summary 2437, which has no summary of its own.
        assertEquals("1000 2437\n1001 2437\n1002 2437\n2437 null\n",
                     rows (BIODW, "select aid, summary from assay order by aid"));
    }

    @Test
    public void loadDataAddsTheRowsThenTheirResults () throws Exception {
        loadData ();
        // All 21 loaded rows carry a data value.
        assertEquals("21 21\n", rows (BIODW, "select count(*), count(data) from assay_data"));
        assertEquals("2 98 0.5\n", rows 
                     (BIODW, "select outcome, score, potency from assay_data"
                      +" where aid = 1000 and sid = 103"));
        try (Connection con = DriverManager.getConnection(BIODW);
             ResultSet rs = con.createStatement().executeQuery
             ("select data from assay_data where aid = 1000 and sid = 103")) {
            rs.next();
            // The data column holds a serialized AssayResults, which ObjectInputStream turns back
            // into the object with outcome and SID.
            AssayResults ar = (AssayResults)new ObjectInputStream 
                (rs.getBinaryStream(1)).readObject();
            assertEquals(AssayResults.Outcome.Active, ar.getOutcome());
            assertEquals("103", ar.getSID());
        }

        // the FILES form stores the results of rows already there
        sql (BIODW, "update assay_data set data = null where aid = 1000");
        // Given a single CSV path, the loader fills data again for the 8 rows of aid 1000.
        MLBDLoadData.main(new String[]{R+"1000.csv"});
        assertEquals("8\n", rows (BIODW, "select count(data) from assay_data where aid = 1000"));
    }

    @Test
    public void loadScaffoldStoresCompoundsPrintsAndScaffolds () throws Exception {
        MLBDLoadScaffold.main(new String[]{R+"compounds.sdf.gz"});
        // Each of the 10 compounds gets one fingerprint row.
        assertEquals("10 10\n", rows 
                     (BIODW, "select count(*), (select count(*) from compound_fp) from compound"));
        // Benzene is the single scaffold, with 6 atoms and 6 bonds, and 7 compounds are instances
        // of it.
        assertEquals("1 c1ccccc1 6 6 7\n", rows 
                     (BIODW, "select a.scaffold_id, scaffold, acount, bcount, count(*)"
                      +" from scaffold a, scaffold_instance b where a.scaffold_id = b.scaffold_id"
                      +" group by a.scaffold_id, scaffold, acount, bcount"));

        // the screens on those prints: the SQL range screen and the full scan agree
        MLBDSubSearch search = new MLBDSubSearch (BIODW);
        // The SQL range screen, with null as its second argument, and the debug full scan must
        // agree on 5 hits; shutdown then releases the searcher.
        assertEquals(5, search.search("c1ccccc1O", null));
        assertEquals(5, search.searchDebug("c1ccccc1O"));
        search.shutdown();
    }

    @Test
    public void fingerprintJChemAndCheckCompoundReadTheSIDDatabase () throws Exception {
        MLBDLoadScaffold.main(new String[]{R+"compounds.sdf.gz"});
        // The database file is copied under the name SID so that FingerprintJChem and
        // MLBDCheckCompound find the compounds just loaded.
        Files.copy(new File (tmp.getRoot(), "biodw.mv.db").toPath(),
                   new File (tmp.getRoot(), "SID.mv.db").toPath());

        String out = Console.run(() -> FingerprintJChem.main(new String[0]));
        // (?s) lets .* cross newlines; the output must contain the benzene query line and later a
        // linear screen reporting 7 found, one for each scaffold instance.
        assertTrue(out, out.matches("(?s).*## query: c1ccccc1\n.*?Linear screen took \\S+; 7 found!.*"));

        File cids = tmp.newFile();
        // Of the ids 996 and 999999, only 999999 is printed, which is the one not found.
        Files.write(cids.toPath(), "996\n999999\n".getBytes());
        assertEquals("999999\n", Console.run
                     (() -> MLBDCheckCompound.main(new String[]{cids.getPath()})));
    }

    @Test
    public void removeDupKeepsOneRowOfEachPair () throws Exception {
        // Three rows share aid 1 and sid 7, and one row has sid 8; after the removal one row per
        // pair is left, with outcome 3 kept for sid 7.
        sql (BIODW, "insert into assay_data (aid, sid, outcome) values"
             +" (1, 7, 1), (1, 7, 2), (1, 7, 3), (1, 8, 2)");
        MLBDRemoveDup.main(new String[0]);
        assertEquals("1 7 3\n1 8 2\n", 
                     rows (BIODW, "select aid, sid, outcome from assay_data order by sid"));
    }

    @Test
    public void classifySortsTheAssaysOfASummaryAndTheSamplesLeft () throws Exception {
        loadAll ();
        // Classifies the assays that point to summary 2437, along with their samples.
        MLBDClassify.main(new String[]{"2437"});
        // CONFIRMATION 2, COUNTERSCREEN 1; 1002 tested no probe, so its samples are sorted
        assertEquals("1000 2\n1001 1\n1002 null\n",
                     rows (BIODW, "select aid, classification from assay where summary = 2437"
                           +" order by aid"));
        // MLSMR 0, PURCHASED 1 (a vendor sells it), SYNTHESIZED 2 (an MLSMR compound; no vendor)
        assertEquals("101 0\n201 2\n202 1\n204 2\n",
                     rows (BIODW, "select sid, classification from assay_data where aid = 1002"
                           +" order by sid"));
    }

    @Test
    public void aidListsWithBlankLinesAndIndentsLoadEveryAid () throws Exception {
        File aids = tmp.newFile();
        // The list has leading spaces and a blank line; its three aids plus the 2437 gz make 4
        // assays.
        Files.write(aids.toPath(), " 1000 1001\n\n 1002\n".getBytes());
        MLBDLoadAssay.main(new String[]{"aid="+aids.getPath(), "path="+R+"assays",
                                        R+"2437.xml.gz"});
        assertEquals("4\n", rows (BIODW, "select count(*) from assay"));
        Files.write(aids.toPath(), " 1000 1001\n\n 1002 2437\n".getBytes());
        // With 2437 added to the list, the data load reaches the same 21 rows that loadData
        // produces.
        MLBDLoadData.main(new String[]{"aid="+aids.getPath(), "path="+R+"data"});
        assertEquals("21\n", rows (BIODW, "select count(*) from assay_data"));
    }
}
