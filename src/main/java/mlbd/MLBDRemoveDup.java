/*
 * Removes duplicate (aid, sid) rows from assay_data. One query lists each pair that occurs more
 * than once, with its row count, and a delete then trims each pair to a single row. run walks that
 * list and deletes through the same non-autocommit connection, committing along the way and once
 * at the end. main runs it once and then calls shutdown.
 */
package mlbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLBDRemoveDup  {
    private static final Logger logger =
        Logger.getLogger(MLBDRemoveDup.class.getName());

    /**
     * The inner query counts rows for each (aid, sid); the outer filter keeps pairs with more than
     * one row, largest groups first.
     */
    static final String SQLCheckDup =
        "select * from (select aid,sid,count(1) as cnt\n"
        +"from assay_data\n"
        +"group by aid, sid\n"
        +"order by cnt desc) a\n"
        +"where cnt > 1";
    // deletes all but one row of each duplicated (aid, sid) pair
    static final String SQLRemoveDup =
        "delete assay_data"
        +" where rowid in (select rowid"
        +" from assay_data"
        +" where aid=? and sid=?"
        +" and rownum < ?)";

    Connection con;
    PreparedStatement pstmCheckDup, pstmRemoveDup;
    
    MLBDRemoveDup (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        pstmCheckDup = con.prepareStatement(SQLCheckDup);
        pstmRemoveDup = con.prepareStatement(SQLRemoveDup);
    }

    void run () throws Exception {
        ResultSet rset = pstmCheckDup.executeQuery();
        int count = 0;
        while (rset.next()) {
            String aid = rset.getString("aid");
            String sid = rset.getString("sid");
            int cnt = rset.getInt("cnt");

            pstmRemoveDup.setString(1, aid);
            pstmRemoveDup.setString(2, sid);
            // The group size is bound as the rownum limit, so cnt-1 rows are deleted. For cnt = 3,
            // rownum takes 1 and 2, so two rows are removed and one stays. No order is given, so
            // the code does not choose which row stays.
            pstmRemoveDup.setInt(3, cnt);
            int nr = pstmRemoveDup.executeUpdate();
            if (nr > 0) {
                count += nr;
                // count adds up deleted rows, so this commit runs only when that total is an exact
                // multiple of 1000. The commit after the loop saves the rest.
                if (count % 1000 == 0) {
                    con.commit();
                    logger.info(count+" rows removed; aid="+aid+" sid="+sid);
                }
            }
        }
        rset.close();
        con.commit();
    }
    
    void shutdown () throws Exception {
        pstmCheckDup.close();
        pstmRemoveDup.close();
        con.close();
    }

    static {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }
    
    public static void main (String[] argv) throws Exception {
        MLBDRemoveDup loader = new MLBDRemoveDup
            ("jdbc:oracle:thin:USER/PASSWORD@db.example:1521:biodw");
        loader.run();
        loader.shutdown();
    }
}
