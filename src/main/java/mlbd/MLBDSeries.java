/*
 * Holds a connection with autocommit off and the SQL text for assay series work. That covers
 * inserting an assay_series row (aid, scaffold_id, probes, actives, count, minact, maxact,
 * synthesized and purchased, in that parameter order) and summarizing assay data for one scaffold.
 * shutdown closes the connection.
 */
package mlbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLBDSeries {
    private static final Logger logger =
        Logger.getLogger(MLBDSeries.class.getName());

    final static String SQLInsertSeries =
        "insert into assay_series (aid,scaffold_id,probes,actives,count"
        +",minact,maxact,synthesized,purchased) values(?,?,?,?,?,?,?,?,?)";
    final static String SQLCountProbes =
        "select distinct a.cid, probe_id) \n"
        +"from compound a, scaffold_instance b\n"
        +"where scaffold_id=?\n"
        +"and b.cid=a.cid\n"
        +"and a.probe_id is not null";
    /**
     * Parameter 1 is aid and parameter 2 is scaffold_id. For that assay and that scaffold's
     * compounds, gives each outcome's lowest and highest potency and its number of distinct sids.
     */
    final static String SQLSummary = 
        "select b.outcome,min(b.potency),max(b.potency),count(distinct b.sid)"
        +" as cnt\n"
        +"from assay_data b, scaffold_instance c\n"
        +"where b.aid = ?\n"
        +"and c.scaffold_id=?\n"
        +"and b.cid = c.cid \n"
        +"group by b.outcome";

    Connection con;

    PreparedStatement pstmGetScaffolds;
    
    MLBDSeries (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
    }

    void shutdown () throws SQLException {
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
