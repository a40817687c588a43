package gov.nih.ncgc.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Writes numbers and byte strings with the 26 upper-case letters, so that the result can be a
 * database key, an index term or a file name as it is.
 */
public class Base26T {
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    static final SecureRandom RAND = new SecureRandom ();

    private Base26T () {}

    /**
     * The value, read as unsigned, in base 26.
     */
    public static String encode (long x) {
        return encode (new BigInteger (Long.toUnsignedString(x)), ALPHABET);
    }

    /**
     * The bytes, read as one unsigned big-endian number, in base 26.
     */
    public static String encode64 (byte[] bytes) {
        return encode (new BigInteger (1, bytes), ALPHABET);
    }

    /**
     * 64 random bits in base 26.
     */
    public static String random64 () {
        return encode (RAND.nextLong());
    }

    static String encode (BigInteger x, char[] alphabet) {
        BigInteger radix = BigInteger.valueOf(alphabet.length);
        StringBuilder sb = new StringBuilder ();
        do {
            BigInteger[] qr = x.divideAndRemainder(radix);
            sb.append(alphabet[qr[1].intValue()]);
            x = qr[0];
        } while (x.signum() > 0);
        return sb.reverse().toString();
    }
}
