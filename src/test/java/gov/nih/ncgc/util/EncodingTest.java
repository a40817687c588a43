/*
 * Checks that the Base26T and Base52 encoders write numbers and byte arrays as letters, and that
 * QuickLZ.decompress restores exactly what QuickLZ.compress packed, for repetitive text, random
 * bytes and an empty array.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.Test;

public class EncodingTest {
    @Test
    public void base26WritesUnsignedValuesInLetters () {
        // Each letter is a base-26 digit, A for 0 through Z for 25, so 26 = 1·26 + 0 is written
        // "BA".
        assertEquals("A", Base26T.encode(0));
        assertEquals("BA", Base26T.encode(26));
        // -1L is read as an unsigned value, so the result is letters only, with no sign.
        assertTrue(Base26T.encode(-1L).matches("[A-Z]+"));
        // The bytes are read as one number with the first byte highest: 0·256 + 26 = 26, which
        // gives "BA" again.
        assertEquals("BA", Base26T.encode64(new byte[]{0, 26}));
        assertTrue(Base52.encode153(new byte[32]).equals("A"));
    }

    @Test
    public void quickLZDecompressInvertsCompress () {
        // The 60-odd-character phrase is repeated 50 times, so back-references must shrink it
        // below a quarter of its length.
        byte[] text = "abcabcabcabcabcabc the quick brown fox; the quick brown fox!"
            .repeat(50).getBytes(StandardCharsets.UTF_8);
        byte[] packed = QuickLZ.compress(text);
        assertTrue(packed.length < text.length / 4);
        assertArrayEquals(text, QuickLZ.decompress(packed));

        // 70000 bytes from a generator seeded with 1 are the same on every run and hardly
        // compress, which tests the incompressible path; the empty array checks the zero-length
        // case.
        byte[] noise = new byte[70000];
        new Random (1).nextBytes(noise);
        assertArrayEquals(noise, QuickLZ.decompress(QuickLZ.compress(noise)));
        assertArrayEquals(new byte[0], QuickLZ.decompress(QuickLZ.compress(new byte[0])));
    }
}
