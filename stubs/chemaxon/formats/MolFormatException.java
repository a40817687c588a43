// Stand-in for the commercial chemistry toolkit's MolFormatException class; only what this project uses.
package chemaxon.formats;

import java.io.IOException;

/** Structure text that can't be read. */
public class MolFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
