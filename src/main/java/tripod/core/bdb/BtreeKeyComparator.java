package tripod.core.bdb;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders keys largest first: bytes compare unsigned, as the bindings write them, and the order
 * is reversed. Cursors over the hit databases, keyed by hit size, thus return the largest hits
 * first.
 */
class BtreeKeyComparator implements Comparator<byte[]>, Serializable {
    private static final long serialVersionUID = 0x1L;

    public int compare (byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; ++i) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return -d;
            }
        }
        return b.length - a.length;
    }
}
