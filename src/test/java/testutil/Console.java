/*
 * Captures what a program prints by pointing System.out and System.err at one autoflushing UTF-8
 * buffer while it runs, then returning the buffer as text.
 */
package testutil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a program's main and returns what it printed to stdout and stderr.
 */
public final class Console {
    public interface Main {
        void run () throws Exception;
    }

    private Console () {}

    public static String run (Main main) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        PrintStream ps = new PrintStream (buf, true, "UTF-8");
        System.setOut(ps);
        System.setErr(ps);
        try {
            main.run();
        }
        finally {
            // Restoring in finally keeps later tests printing normally even when main throws; the
            // exception then propagates and the captured text is lost.
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString("UTF-8");
    }
}
