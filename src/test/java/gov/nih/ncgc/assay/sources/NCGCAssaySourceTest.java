/*
 * Fills a database from an SQL script once for the class, runs the source's main to write its
 * selection model to a file, reads the model back, and asks the source for one path's results
 * through a listener. The listener only records events; the assertions then check each result's
 * outcome, rank, curve and substance in the order they arrived.
 */
package gov.nih.ncgc.assay.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayData;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.AssayResultsEvent;
import gov.nih.ncgc.assay.AssayResultsListener;
import gov.nih.ncgc.assay.AssaySelectionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NCGCAssaySourceInt on the Oracle stand-in filled with two assays: its main writes the selection
 * model of the tables, and the source streams a channel's results with their fits and scores.
 */
public class NCGCAssaySourceTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder ();

    @BeforeClass
    public static void fill () throws Exception {
        // The database folder is set before the driver loads and the first connection opens.
        System.setProperty("oracle.standin.dir", tmp.newFolder("ora").getPath());
        Class.forName("oracle.jdbc.driver.OracleDriver");
        try (Connection con = DriverManager.getConnection
             ("jdbc:oracle:thin:@localhost:1521:probedb");
             FileReader sql = new FileReader ("src/test/resources/assay/ncgc.sql")) {
            RunScript.execute(con, sql);
        }
    }

    @Test
    public void mainWritesTheTreeAndTheSourceStreamsResults () throws Exception {
        File out = new File (tmp.getRoot(), "int.ser");
        // The one argument is the file the model is serialized to.
        NCGCAssaySourceInt.main(new String[]{out.getPath()});
        AssaySelectionModel model;
        try (ObjectInputStream ois = new ObjectInputStream (new FileInputStream (out))) {
            model = (AssaySelectionModel) ois.readObject();
        }
        Assay[][] paths = model.getAssays();
        assertEquals(2, paths.length);
        assertEquals("/12hLO/12hLO-f1/ratio", Assay.getAssayPathName(paths[0]));
        assertEquals("/tpo/tpo-v2/gdnorm3", Assay.getAssayPathName(paths[1]));
        // The first path's count is 3, the same as the number of events expected below.
        assertEquals(3, model.getAssayPaths()[0].getCount());

        NCGCAssaySourceInt source = new NCGCAssaySourceInt ();
        source.setSelectionModel(model);
        // A synchronized list, so adds from whatever thread delivers the events and the reads
        // below do not race.
        List<AssayResultsEvent> events = Collections.synchronizedList(new ArrayList<>());
        source.addAssayResultsListener(paths[0], new AssayResultsListener () {
                public void update (AssayResultsEvent e) { events.add(e); }
                public boolean isCanceled () { return false; }
            });
        // The events are read right after this call returns, so all three must have been delivered
        // by then.
        source.getAssayResults(paths[0]);

        assertEquals(3, events.size());
        AssayResults active = events.get(0).getAssayResults();
        assertEquals("NCGC00000001-01", active.getSID());
        assertEquals(AssayResults.Outcome.Active, active.getOutcome());
        // Worked: log10 0.5 is about -0.301, plus 4.5 gives 4.199, times 4.5 gives about 18.9, and
        // 80 plus that truncates to 98.
        assertEquals(98, active.getRank()); // 80 + |(log10 0.5 + 4.5) * 90/20|
        AssayData curve = active.getData().nextElement();
        assertEquals(1, curve.getTID());
        assertEquals("ac50=5.0E-7 hill=1.2 zero=0.0 inf=-90.0 n=4", curve.getValue().toString());
        assertEquals("phenol", events.get(0).getSubstance().getProperty("NAME"));

        AssayResults inactive = events.get(1).getAssayResults();
        assertEquals(AssayResults.Outcome.Inactive, inactive.getOutcome());
        assertEquals(1, inactive.getRank());
        // class 2.1 below 60% response: inconclusive; no registry sample, no substance
        AssayResults other = events.get(2).getAssayResults();
        assertEquals(AssayResults.Outcome.Inconclusive, other.getOutcome());
        assertEquals(20, other.getRank());
        assertNull(events.get(2).getSubstance());
    }

    @Test
    public void aModelWithNoAssaysYetListsNone () {
        // A new model answers an empty array, not null.
        assertEquals(0, new AssaySelectionModel().getAssays().length);
    }
}
