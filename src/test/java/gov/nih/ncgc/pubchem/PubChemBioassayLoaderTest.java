/*
 * Points HTTP at a local web server through proxy settings and the database at a temporary folder,
 * runs the loader's main twice, and queries the tables it filled between the runs. The second run
 * reports 0 for the same source, since nothing new is found.
 */
package gov.nih.ncgc.pubchem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WebServices;
import testutil.Console;

/**
 * The loader's main, with PubChem's answers from the web stand-in, into an Oracle stand-in
 * database in a temporary folder.
 */
public class PubChemBioassayLoaderTest {
    /**
     * A rule, not a class rule: each test gets a fresh, empty folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder ();

    /**
     * Each row becomes one line of its columns joined by single spaces; a SQL NULL appears as the
     * text null.
     */
    static String rows (Connection con, String sql) throws Exception {
        StringBuilder sb = new StringBuilder ();
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i)
                    sb.append(i > 1 ? " " : "").append(rs.getString(i));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void loadsTheNewAssaysOfEachSource () throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the address.
        int port = WebServices.start(new File ("src/test/resources/web/mlbd"), 0)
            .getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());

        String out = Console.run(() -> PubChemBioassayLoader.main(new String[0]));
        assertTrue(out, out.contains("loading Example Screening Center 1..."));
        // The loader's own URL constant, so the test reads the database the loader wrote.
        try (Connection con = DriverManager.getConnection(PubChemBioassayLoader.URL)) {
            assertEquals("1001 2 EX-1001 Example Screening Center\n", rows 
                         (con, "select aid, type, source_id, source_name from bioassay"));
            assertEquals("1 Potency 0 4\n2 Efficacy 0 14\n", rows 
                         (con, "select tid, name, type, unit from bioassay_meta order by tid"));
            assertEquals("1001 101 996 1 0\n1001 103 2879 1 0\n1001 106 6115 2 85\n", rows
                         (con, "select aid, sid, cid, outcome, rank from bioassay_data order by sid"));
            // Joins the extended values to their data rows: one float per result type for
            // substance 106.
            assertEquals("106 1 3.2\n106 2 -88.0\n", rows
                         (con, "select sid, tid, fltval from bioassay_data a, bioassay_data_ext b"
                          +" where a.data_id = b.data_id and sid = 106 order by tid"));
        }

        // a second run finds nothing new
        out = Console.run(() -> PubChemBioassayLoader.main(new String[0]));
        assertTrue(out, out.contains("loading Example Screening Center 0..."));
    }
}
