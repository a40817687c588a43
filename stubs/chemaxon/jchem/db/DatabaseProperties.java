// Stand-in for the commercial chemistry toolkit's DatabaseProperties class; only the members this project calls.
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The property table (prop_name, prop_value) that records the structure tables' settings. */
public class DatabaseProperties {
    static final String TABLE = "JCHEMPROPERTIES";

    public static void createPropertyTable(ConnectionHandler ch) {
        try (Statement stm = ch.connection().createStatement()) {
            stm.executeUpdate("CREATE TABLE " + TABLE + " (prop_name VARCHAR(200) NOT NULL PRIMARY KEY, "
                              + "prop_value VARCHAR(4000))");
        }
        catch (SQLException ex) {
            throw new IllegalStateException("Can't create " + TABLE + ": " + ex.getMessage(), ex);
        }
    }

    static boolean exists(Connection con) throws SQLException {
        for (String name : new String[] {TABLE, TABLE.toLowerCase()})
            try (ResultSet rs = con.getMetaData().getTables(null, null, name, null)) {
                if (rs.next()) return true;
            }
        return false;
    }
}
