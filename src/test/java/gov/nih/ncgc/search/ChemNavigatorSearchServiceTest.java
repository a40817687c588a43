/*
 * Checks that ChemNavigatorSearchService, built with the argument 2, loads its fingerprints from a
 * JDBC database filled by an SQL script, runs a substructure search that hands each hit to a
 * callback, and rebuilds stored structures by row key. The script runs and its connection closes
 * before load is called, so load reads the rows the script inserted.
 */
package gov.nih.ncgc.search;

import static org.junit.Assert.assertEquals;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ChemNavigator search on an Oracle stand-in database in a temporary folder, filled with
 * src/test/resources/mlbd/chemnav.sql.
 */
public class ChemNavigatorSearchServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder ();

    @Test
    public void loadsThePrintsThenFindsTheStructuresByRowId () throws Exception {
        // The property is set before the first connection so that the database files for this URL
        // are created in the test's temporary folder and start empty on each run.
        System.setProperty("oracle.standin.dir", tmp.getRoot().getPath());
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String url = "jdbc:oracle:thin:user/password@chemnav.example:1521:chemnav";
        try (Connection con = DriverManager.getConnection(url);
             Reader r = new FileReader ("src/test/resources/mlbd/chemnav.sql")) {
            // RunScript executes each statement of the script on the open connection, creating and
            // filling the tables that load reads next.
            RunScript.execute(con, r);
        }

        ChemNavigatorSearchService service = new ChemNavigatorSearchService (2);
        service.load(url);
        final List<String> hits = new ArrayList<String>();
        // hits.add returns true and the lambda passes that on, so the search never stops early;
        // phenol and p-cresol both contain the phenol query, giving 2.
        assertEquals(2, service.search
                     (new MolHandler ("Oc1ccccc1").getMolecule(), m -> hits.add(m.getName())));
        // A TreeSet sorts the names so the check does not depend on the order in which hits
        // arrive.
        assertEquals("[p-cresol, phenol]", new TreeSet<String>(hits).toString());
        // getMolDb takes the row key as a string; key "3" is aniline's row, and key "9" matches no
        // row, so null comes back.
        assertEquals("aniline", service.getMolDb("3").getName());
        assertEquals(null, service.getMolDb("9"));
    }
}
