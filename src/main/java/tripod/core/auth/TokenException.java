/*
 * A checked exception that carries only a message, never a cause.
 */
package tripod.core.auth;

/**
 * Thrown by an AuthTokenManager.
 */
public class TokenException extends Exception {
    private static final long serialVersionUID = 0x1L;

    public TokenException (String message) {
        super (message);
    }
}
