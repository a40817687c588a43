// Stand-in for the Java Web Start (JNLP) API, which JDK 17 lacks: asks the user for a file to
// read. Only the members the project calls.
package javax.jnlp;

import java.io.IOException;

public interface FileOpenService {
    /** The file picked in a dialog opened at pathHint that shows the extensions; null if none. */
    FileContents openFileDialog (String pathHint, String[] extensions) throws IOException;
}
