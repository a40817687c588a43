package tripod.core;

/**
 * Thrown by the registries; it crosses the wire as a fault.
 */
public class RegistryException extends Exception {
    private static final long serialVersionUID = 0x1L;

    public RegistryException (String message) {
        super (message);
    }

    public RegistryException (Throwable cause) {
        super (cause);
    }

    public RegistryException (String message, Throwable cause) {
        super (message, cause);
    }
}
