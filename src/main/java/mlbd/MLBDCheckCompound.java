/*
 * Reports which compound ids listed in text files are absent from the compound table. main opens
 * one connection and runs check on each named file in turn, using a single prepared count query.
 * It calls shutdown after the last file.
 */
package mlbd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLBDCheckCompound {
    private static final Logger logger = Logger.getLogger
        (MLBDCheckCompound.class.getName());
    
    static {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }

    static final String SQLCheckCompound = "select count(1) from compound where cid = ?";
            
    Connection con;
    PreparedStatement pstmCheckCompound;

    /**
     * Auto-commit is off, and the statement is prepared once here and reused for every line, so
     * shutdown must be called to release both.
     */
    MLBDCheckCompound (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        
        pstmCheckCompound = con.prepareStatement(SQLCheckCompound);
    }

    // prints every input line whose cid is not in the compound table
    void check (PrintStream ps, InputStream is) throws Exception {
        BufferedReader br = new BufferedReader (new InputStreamReader (is));
        String line;
        int count = 0;
        while ((line = br.readLine()) != null) {
            // Each line is used exactly as read, so surrounding spaces or blank lines are queried
            // literally and are reported if no row matches them exactly.
            pstmCheckCompound.setString(1, line);
            ResultSet rset = pstmCheckCompound.executeQuery();
            int cnt = 0;
            // cnt stays 0 if the count query returns no row, which is treated the same as not
            // found.
            if (rset.next()) {
                cnt = rset.getInt(1);
            }
            rset.close();
            
            if (cnt == 0) {
                ++count;
                ps.println(line);
            }
        }

        // count is local to each call, so one log line appears per input file.
        logger.info(count+" compounds not found!");
    }

    void shutdown () {
        try {
            pstmCheckCompound.close();
            con.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDLoadData FILES...");
            System.exit(1);
        }

        String url = "jdbc:oracle:thin:USERNAME/PASSWORD@dbhost.example:1521:SID";
        MLBDCheckCompound loader = new MLBDCheckCompound (url);
        // A failure on one file is printed and the loop moves on to the next. try-with-resources
        // closes each stream either way.
        for (String arg : argv) {
            try (FileInputStream fis = new FileInputStream (arg)) {
                loader.check(System.out, fis);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loader.shutdown();
    }
}
