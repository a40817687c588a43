// Stand-in for the Oracle JDBC driver's statement type (oracle.jdbc.OracleStatement): the
// statements of the Oracle stand-in (oracle.jdbc.driver.OracleDriver) implement it.
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {
    /**
     * How many rows each round trip fetches: the stand-in sets the JDBC fetch size.
     */
    void setRowPrefetch (int rows) throws SQLException;
}
