package gov.nih.ncgc.util;

import java.io.ByteArrayOutputStream;

/**
 * A small LZ77 compressor: repeats of three or more bytes within the last 64 KB are replaced by
 * (length, offset) pairs. The output starts with the input length (4 bytes, big-endian), then
 * holds tokens: a byte t below 0x80 is followed by t+1 literal bytes; a byte t from 0x80 up is a
 * match of (t &amp; 0x7f)+3 bytes at the 2-byte offset that follows.
 */
public class QuickLZ {
    static final int MIN_MATCH = 3;
    static final int MAX_MATCH = 0x7f + MIN_MATCH;
    static final int MAX_LITERALS = 0x80;
    static final int WINDOW = 0xffff;
    static final int HASH_BITS = 14;

    private QuickLZ () {}

    public static byte[] compress (byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream (in.length/2+16);
        writeInt (out, in.length);

        int[] last = new int[1 << HASH_BITS];
        java.util.Arrays.fill(last, -1);
        int pos = 0, literal = 0; // start of pending literals
        while (pos + MIN_MATCH <= in.length) {
            int h = hash (in, pos);
            int cand = last[h];
            last[h] = pos;
            int len = 0;
            if (cand >= 0 && pos - cand <= WINDOW) {
                int max = Math.min(MAX_MATCH, in.length - pos);
                while (len < max && in[cand+len] == in[pos+len]) {
                    ++len;
                }
            }
            if (len >= MIN_MATCH) {
                writeLiterals (out, in, literal, pos);
                out.write(0x80 | (len - MIN_MATCH));
                int offset = pos - cand;
                out.write(offset >> 8);
                out.write(offset & 0xff);
                pos += len;
                literal = pos;
            }
            else {
                ++pos;
            }
        }
        writeLiterals (out, in, literal, in.length);
        return out.toByteArray();
    }

    public static byte[] decompress (byte[] in) {
        int size = ((in[0] & 0xff) << 24) | ((in[1] & 0xff) << 16)
            | ((in[2] & 0xff) << 8) | (in[3] & 0xff);
        byte[] out = new byte[size];
        int ip = 4, op = 0;
        while (op < size) {
            int t = in[ip++] & 0xff;
            if (t < 0x80) {
                System.arraycopy(in, ip, out, op, t + 1);
                ip += t + 1;
                op += t + 1;
            }
            else {
                int len = (t & 0x7f) + MIN_MATCH;
                int offset = ((in[ip] & 0xff) << 8) | (in[ip+1] & 0xff);
                ip += 2;
                // byte by byte: a match may overlap the bytes it writes
                for (int i = 0; i < len; ++i, ++op) {
                    out[op] = out[op - offset];
                }
            }
        }
        return out;
    }

    static int hash (byte[] b, int i) {
        int x = (b[i] & 0xff) | ((b[i+1] & 0xff) << 8) | ((b[i+2] & 0xff) << 16);
        return (x * 0x9E3779B1) >>> (32 - HASH_BITS);
    }

    static void writeLiterals (ByteArrayOutputStream out, 
                               byte[] in, int from, int to) {
        while (from < to) {
            int n = Math.min(MAX_LITERALS, to - from);
            out.write(n - 1);
            out.write(in, from, n);
            from += n;
        }
    }

    static void writeInt (ByteArrayOutputStream out, int x) {
        out.write(x >>> 24);
        out.write((x >> 16) & 0xff);
        out.write((x >> 8) & 0xff);
        out.write(x & 0xff);
    }
}
