package tripod.core;

/**
 * Thrown when a data source can't be reached, registered or synced.
 */
public class DataSourceException extends Exception {
    private static final long serialVersionUID = 0x1L;

    public DataSourceException (String message) {
        super (message);
    }

    public DataSourceException (Throwable cause) {
        super (cause);
    }

    public DataSourceException (String message, Throwable cause) {
        super (message, cause);
    }
}
