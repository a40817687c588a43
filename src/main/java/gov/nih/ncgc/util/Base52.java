package gov.nih.ncgc.util;

import java.math.BigInteger;

/**
 * Writes digests with the 52 upper- and lower-case letters.
 */
public class Base52 {
    static final char[] ALPHABET = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private Base52 () {}

    /**
     * A SHA-1 digest (or any bytes) as one unsigned number in base 52.
     */
    public static String encode119 (byte[] bytes) {
        return Base26T.encode(new BigInteger (1, bytes), ALPHABET);
    }

    /**
     * A SHA-256 digest (or any bytes) as one unsigned number in base 52.
     */
    public static String encode153 (byte[] bytes) {
        return Base26T.encode(new BigInteger (1, bytes), ALPHABET);
    }
}
