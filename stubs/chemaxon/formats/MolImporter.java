// Stand-in for the commercial chemistry toolkit's MolImporter class, backed by CDK; only the members this project calls.
package chemaxon.formats;

import chemaxon.cdk.Formats;
import chemaxon.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Reads structures one by one from a file or stream (gzip recognised): SDF / molfile records, or
 * lines of "SMILES name rest" where rest is split on tabs into properties field_0, field_1, ...
 */
public class MolImporter {
    private final BufferedReader in;
    private Boolean sdf;

    public MolImporter(String file) throws IOException {
        this(new FileInputStream(file));
    }

    public MolImporter(InputStream is) throws IOException {
        BufferedInputStream b = new BufferedInputStream(is);
        b.mark(2);
        int b1 = b.read(), b2 = b.read();
        b.reset();
        InputStream s = b1 == 0x1f && b2 == 0x8b ? new GZIPInputStream(b) : b;
        in = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8));
    }

    public void setGrabbingEnabled(boolean enabled) {
        // nothing is grabbed from other sources
    }

    public static Molecule importMol(String text) throws MolFormatException {
        return Formats.parse(text, false);
    }

    /** The next structure, or null at the end. */
    public Molecule read() throws IOException {
        Molecule m = new Molecule();
        return read(m) ? m : null;
    }

    /** Refills m with the next structure; false at the end. A bad record throws, and the next
     *  call goes on with the record after it. */
    public boolean read(Molecule m) throws IOException {
        if (sdf == null) sdf = detectSdf();
        Molecule r = sdf ? readSdf() : readLine();
        if (r == null) return false;
        m.cdkReplace(r.cdk(), r.getName(), r.cdkProperties());
        return true;
    }

    private boolean detectSdf() throws IOException {
        in.mark(1 << 22);
        try {
            String line;
            for (int i = 0; i < 200 && (line = in.readLine()) != null; ++i)
                if (line.contains("V2000") || line.contains("V3000")
                    || line.startsWith("M  END") || line.startsWith("$$$$")) return true;
            return false;
        }
        finally {
            in.reset();
        }
    }

    private Molecule readSdf() throws IOException {
        for (;;) {
            StringBuilder rec = new StringBuilder();
            boolean content = false, eof = true;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("$$$$")) {
                    eof = false;
                    break;
                }
                rec.append(line).append('\n');
                content |= !line.trim().isEmpty();
            }
            if (content) return Formats.readRecord(rec.toString());
            if (eof) return null;
        }
    }

    private Molecule readLine() throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) return null;
        } while (line.trim().isEmpty());

        String s = line.trim(), smiles, name, rest;
        int ws = firstWhitespace(s);
        smiles = ws < 0 ? s : s.substring(0, ws);
        String after = ws < 0 ? "" : s.substring(ws).replaceFirst("^[ \t]+", "");
        if (after.startsWith("|")) { // CXSMILES layer
            int close = after.indexOf('|', 1);
            if (close > 0) {
                smiles += " " + after.substring(0, close + 1);
                after = after.substring(close + 1).replaceFirst("^[ \t]+", "");
            }
        }
        int sep = after.indexOf('\t') >= 0 ? after.indexOf('\t') : firstWhitespace(after);
        name = sep < 0 ? after : after.substring(0, sep);
        rest = sep < 0 ? null : after.substring(sep + 1);

        Molecule m = Formats.parse(smiles, false);
        m.setName(name.trim());
        if (rest != null) {
            String[] fields = rest.split("\t", -1);
            for (int i = 0; i < fields.length; ++i) m.setProperty("field_" + i, fields[i].trim());
        }
        return m;
    }

    private static int firstWhitespace(String s) {
        for (int i = 0; i < s.length(); ++i)
            if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
