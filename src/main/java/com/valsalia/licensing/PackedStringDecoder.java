package com.valsalia.licensing;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Decodes a packed String literal.
 *
 * The packed String is reconstructed by creating a {@link Random} using
 * {@code seeds[0]} as a seed, generating subsequent longs from that {@code Random},
 * and XORing them with the remaining packed values. The resulting bytes are then
 * decoded to a String using {@code UTF8}. If a NULL byte exists in the decoded bytes,
 * the final String is truncated at that point.
 */
public final class PackedStringDecoder {

    /**
     * Charset name built from chars, matching the UTF8 decoding the class comment describes.
     */
    private static final String CHARSET_NAME = new String(new char[]{85, 84, 70, 56});

    // Random seed followed by the packed values
    private final long[] seeds;

    /**
     * Writes value little-endian, lowest byte first, into out starting at dstPos. Bytes that would
     * fall past the array end are dropped.
     */
    private static void writeLongBytes(long value, final byte[] out, final int dstPos) {
        int rem = Math.min(out.length, dstPos + 8);
        for (int pos = dstPos; pos < rem; pos++) {
            out[pos] = (byte)value;
            value = value >> 8;
        }
    }

    public PackedStringDecoder(final long[] seeds) {
        // Cloned so that later changes to the caller's array do not alter the decoded result.
        this.seeds = seeds.clone();
        this.seeds[0] = seeds[0];
    }

    /**
     * Deterministic: the same seeds always give the same string. One value decodes to an empty
     * string, and an empty array fails on the negative array size.
     */
    public String toString() {
        final int len = seeds.length;
        // Eight output bytes per packed value. For example, 3 values (a seed and two packed longs)
        // give 16 bytes.
        byte[] out = new byte[(len - 1) * 8];
        final long seed = seeds[0];
        final Random rng = new Random(seed);
        for (int inPos = 1; inPos < len; inPos++) {
            final long nextLong = rng.nextLong();
            final long nextMaskedLong = seeds[inPos] ^ nextLong;
            writeLongBytes(nextMaskedLong, out, 8 * (inPos - 1));
        }

        final String result;
        try {
            result = new String(out, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        // Cuts the result at the first NUL, which strips the zero padding that fills the last
        // 8-byte block.
        final int sentinel = result.indexOf('\0'); // "NULL"
        if (-1 == sentinel) return result;

        final String earlyResult = result.substring(0, sentinel);
        return earlyResult;
    }

}
