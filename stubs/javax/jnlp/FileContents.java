// Stand-in for the Java Web Start (JNLP) API, which JDK 17 lacks: a file the user picked in a
// FileOpenService or FileSaveService dialog. Only the members the project calls.
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileContents {
    String getName () throws IOException;
    boolean canRead () throws IOException;
    boolean canWrite () throws IOException;
    InputStream getInputStream () throws IOException;
    /** overwrite: start the file empty instead of appending to it */
    OutputStream getOutputStream (boolean overwrite) throws IOException;
    long getMaxLength () throws IOException;
    long setMaxLength (long max) throws IOException;
}
