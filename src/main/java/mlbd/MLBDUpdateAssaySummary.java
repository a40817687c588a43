/*
 * Reads text files of summary-to-assay lines and writes each summary into the assay table through
 * one prepared update. The constructor opens the connection with auto-commit off, load commits
 * after each input line, and shutdown closes the statement and connection. main runs load once per
 * file argument and continues with the next file when one fails.
 */
package mlbd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLBDUpdateAssaySummary {
    private static final Logger logger = 
        Logger.getLogger(MLBDUpdateAssaySummary.class.getName());

    static {
        try {
            // A missing driver is only logged, so the class still loads.
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }
    
    static final String SQLUpdateAssay =
        "update assay set summary = ? where aid = ?";

    Connection con;
    PreparedStatement pstmUpdateAssay;

    MLBDUpdateAssaySummary (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        pstmUpdateAssay = con.prepareStatement(SQLUpdateAssay);
    }

    void load (InputStream is) throws Exception {
        BufferedReader br = new BufferedReader (new InputStreamReader (is));

        String line;
        int cnt = 0;
        try {
            while ((line = br.readLine()) != null) {
                // A line must look like summary:ids, e.g. "Kinase screen:1234 5678" updates assays
                // 1234 and 5678; a line with no colon or with more than one is skipped.
                String[] toks = line.split(":");
                if (toks.length != 2)
                    continue;
                
                String[] aids = toks[1].split("\\s");
                for (String aid : aids) {
                    pstmUpdateAssay.setString(1, toks[0]);
                    pstmUpdateAssay.setString(2, aid);
                    // cnt grows only for updates that changed at least one row, so ids with no
                    // matching assay are not counted.
                    if (pstmUpdateAssay.executeUpdate() > 0)
                        ++cnt;
                }
                // Because each line is committed on its own, an exception on a later line leaves
                // out of load with the earlier lines already saved.
                con.commit();
            }
        }
        finally {
            br.close();
        }
        logger.info(cnt+" assays updated!");
    }

    void shutdown () {
        try {
            pstmUpdateAssay.close();
            con.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDUpdateAssaySummary FILES...");
            System.exit(1);
        }

        MLBDUpdateAssaySummary loader = new MLBDUpdateAssaySummary
            ("jdbc:oracle:thin:user/password@db.example:1521:biodw");
        for (String file : argv) {
            try {
                loader.load(new FileInputStream (file));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        loader.shutdown();
    }

}
