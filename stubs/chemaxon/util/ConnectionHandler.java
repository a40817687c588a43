// Stand-in for the commercial chemistry toolkit's ConnectionHandler class; only the members this project calls.
package chemaxon.util;

import java.sql.Connection;

/** Holds the JDBC connection that the structure tables live in. */
public class ConnectionHandler {
    private Connection connection;

    public ConnectionHandler() {
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** The connection (internal to the stand-in). */
    public Connection connection() {
        return connection;
    }
}
