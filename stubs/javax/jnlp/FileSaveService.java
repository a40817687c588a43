// Stand-in for the Java Web Start (JNLP) API, which JDK 17 lacks: asks the user for a file to
// write. Only the members the project calls.
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;

public interface FileSaveService {
    /**
     * Writes the stream to the file picked in a dialog (null if none) and returns that file.
     */
    FileContents saveFileDialog (String pathHint, String[] extensions,
                                 InputStream stream, String name) throws IOException;
}
