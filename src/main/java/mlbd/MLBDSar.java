/*
 * Relates assays to scaffolds. getSummaryAIDs groups assay ids by their summary value, and the
 * prepared scaffold query ranks the scaffolds found among one assay's compounds. Both use one
 * connection with autocommit off. shutdown closes the statement first and then the connection.
 */
package mlbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLBDSar {
    private static final Logger logger =
        Logger.getLogger(MLBDSar.class.getName());

    static final int FP_SIZE = 16;
    static final int FP_DENS = 2;
    static final int FP_DEPTH = 6;
    

    /**
     * For one aid, counts the distinct compounds with outcome 2 or 5 under each scaffold, joined
     * through scaffold_instance. Results are sorted by that count and then by atom count, both
     * descending.
     */
    static final String SQLGetScaffolds =
        "select d.scaffold,d.scaffold_id,d.acount,count(distinct b.cid) "
        +"as cnt\n"
        +"from assay_data b, scaffold_instance c, scaffold d\n"
        +"where b.aid =? and b.outcome in (2,5)\n"
        +"and b.cid = c.cid \n"
        +"and c.scaffold_id =d.scaffold_id \n"
        +"group by d.scaffold, d.scaffold_id,d.acount\n"
        +"order by cnt desc, acount desc";

    static final String SQLGetSummaryAIDs =
        "select aid,summary from assay where summary is not null"
        +" order by summary,aid";
    
    Connection con;
    PreparedStatement pstmGetScaffolds;
    
    MLBDSar (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        pstmGetScaffolds = con.prepareStatement(SQLGetScaffolds);
    }

    /**
     * Maps each summary to the list of aids that carry it. The query drops null summaries, which
     * keeps null keys out of the TreeMap. Keys come out in String order, and each list holds its
     * aids in the query's order.
     */
    Map<String, List<String>> getSummaryAIDs () throws SQLException {
        Map<String, List<String>> aids = new TreeMap<String, List<String>>();
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery(SQLGetSummaryAIDs);
        while (rset.next()) {
            String aid = rset.getString("aid");
            String summary = rset.getString("summary");

            List<String> list = aids.get(summary);
            if (list == null) {
                aids.put(summary, list = new ArrayList<String>());
            }
            list.add(aid);
        }
        rset.close();
        stm.close();
        return aids;
    }
        
    void shutdown () throws SQLException {
        pstmGetScaffolds.close();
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
}
