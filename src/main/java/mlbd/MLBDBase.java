package mlbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the connection of a loader to the MLBD database; autocommit is off, so subclasses
 * commit their own work.
 */
public class MLBDBase {
    private static final Logger logger =
        Logger.getLogger(MLBDBase.class.getName());

    protected Connection con;

    public MLBDBase (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
    }

    public Connection getConnection () { return con; }

    public void shutdown () throws SQLException {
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
