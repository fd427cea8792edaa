/*
 * Converts bytes to Base64 text and back, with either the standard alphabet and '=' padding or an
 * alternate alphabet ending in '.' and '_' with '-' padding. getInstance builds one instance per
 * alphabet on first request and reuses it afterwards. Each instance builds a reverse lookup table
 * once; every encoder and decoder then shares that table and the alphabet. The encoders work on
 * 3-byte groups and can break lines after every 76 output characters. The three decode overloads
 * run the same algorithm over a char array, a byte array or a String.
 */
package com.zalrelix.commonutil.codec.base;

import java.util.Arrays;

public class Base64 {

    public final static int TYPE_BASE64 = 1;
    public final static int TYPE_Y64 = 2;

    private static final char[] STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] Y64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".toCharArray();
    private static final char STANDARD_PADDING = '=';
    private static final char Y64_PADDING = '-';
    private final char[] alphabet;
    /**
     * Indexed directly by char value, so any char can be looked up without a range check; init
     * fills it with alphabet positions 0..63 and -1 for everything else.
     */
    private final int[] decodeTable = new int[Character.MAX_VALUE + 1];
    private final char padding;
    private static Base64 standardInstance = null;
    private static Base64 y64Instance = null;

    /**
     * The case labels 1 and 2 match TYPE_BASE64 and TYPE_Y64; any other value throws
     * IllegalArgumentException rather than returning null.
     */
    public static Base64 getInstance(int type) {
        switch (type) {
            case 1:
                if (standardInstance == null) {
                    standardInstance = new Base64(STANDARD_ALPHABET, STANDARD_PADDING);
                }
                return standardInstance;
            case 2:
                if (y64Instance == null) {
                    y64Instance = new Base64(Y64_ALPHABET, Y64_PADDING);
                }
                return y64Instance;
        }
        throw new IllegalArgumentException("type");
    }

    private Base64(final char[] alphabet, final char padding) {
        this.alphabet = alphabet;
        this.padding = padding;
        init();
    }

    private void init() {
        Arrays.fill(decodeTable, -1);
        final int len = alphabet.length;
        for (int i = 0; i < len; i++) {
            decodeTable[alphabet[i]] = i;
        }
        // Padding decodes as zero bits so the decode loop can treat it as a normal character; the
        // output length is then reduced by the padding count instead.
        decodeTable[padding] = 0;
    }

    public final char[] encodeToChar(byte[] source) {
        return encodeToChar(source, true);
    }

    /**
     * With trail set, a CRLF is inserted after every 19 groups (76 characters), but never after
     * the final group.
     */
    public final char[] encodeToChar(byte[] source, boolean trail) {
        final int len = source != null ? source.length : 0;
        if (len == 0) {
            return new char[0];
        }
        final int len2 = len / 3 * 3;
        // Four output characters per started 3-byte group; for example 4 bytes give ((3 / 3) + 1)
        // << 2 = 8 characters.
        final int len3 = (((len - 1) / 3) + 1) << 2;
        // Adds two characters for each complete 76-character line before the last one; for example
        // 58 bytes give len3 = 80 and (79 / 76) << 1 = 2, so len4 = 82.
        final int len4 = len3 + (trail ? ((((len3 - 1) / 76) << 1) & ~0x00000001) : 0);
        final char[] dest = new char[len4];

        // Encode 3-byte chunks
        int s = 0;
        int d = 0;
        int cc = 0;
        while (s < len2) {
            int i = ((source[s++] & 0xff) << 16)
                    | ((source[s++] & 0xff) << 8)
                    | (source[s++] & 0xff);
            dest[d++] = alphabet[(i >>> 18) & 0x3f];
            dest[d++] = alphabet[(i >>> 12) & 0x3f];
            dest[d++] = alphabet[(i >>> 6) & 0x3f];
            dest[d++] = alphabet[i & 0x3f];
            if (trail) {
                // The d < len4 - 2 check stops a CRLF at the very end; for 57 bytes, d reaches 76
                // while len4 is 76, so no break is written.
                if (++cc == 19 && d < len4 - 2) {
                    dest[d++] = '\r';
                    dest[d++] = '\n';
                    cc = 0;
                }
            }
        }

        // Pad and encode last bits if source isn't even 3.
        final int left = len - len2;
        if (left > 0) {
            // Places the first leftover byte at bits 10..17 and a second one at bits 2..9; for
            // 0xFF, 0xFF this gives 0x3FFFC, which becomes alphabet indices 63, 63 and 60.
            int i = ((source[len2] & 0xff) << 10) |
                    (left == 2 ? ((source[len - 1] & 0xff) << 2) : 0);
            dest[len4 - 4] = alphabet[i >> 12];
            dest[len4 - 3] = alphabet[(i >>> 6) & 0x3f];
            dest[len4 - 2] = left == 2 ? alphabet[i & 0x3f] : padding;
            dest[len4 - 1] = padding;
        }
        return dest;

    }

    /**
     * Returns an empty array for null or empty input, and null when the count of alphabet and
     * padding characters is not a multiple of four.
     */
    public final byte[] decode(char[] source) {
        final int len = source != null ? source.length : 0;
        if (len == 0) {
            return new byte[0];
        }

        // Counts the characters the table does not know (for example CR and LF), which the decode
        // loop skips.
        int len2 = 0;
        for (int i = 0; i < len; i++) {
            if (decodeTable[source[i]] < 0) {
                len2++;
            }
        }

        if (((len - len2) % 4) != 0) {
            return null;
        }

        int pad = 0;
        {
            int i = len;
            // Walks back from the end over every character whose table value is zero or below, but
            // only padding characters add to pad.
            while (i > 1 && decodeTable[source[--i]] <= 0) {
                if (source[i] == padding) {
                    pad++;
                }
            }
        }

        // Every four counted characters yield three bytes minus padding; for "QQ==" this is (4 *
        // 6) >> 3 - 2 = 1 byte.
        final int olen = (((len - len2) * 6) >> 3) - pad;
        final byte[] out = new byte[olen];

        {
            int shift = 18;
            int accum = 0;
            int index = 0;
            for (int ix = 0; ix < olen; ) {
                // A skipped character decrements i, so each group always collects exactly four
                // counted characters into a 24-bit value.
                for (int i = 0; i < 4; i++) {
                    int value = decodeTable[source[index++]];
                    if (value >= 0) {
                        accum |= value << shift;
                        shift -= 6;
                    } else {
                        i--;
                    }
                }
                // The bounds checks drop the bytes that correspond to padding in the last group.
                out[ix++] = (byte) (accum >> 16);
                if (ix < olen) {
                    out[ix++] = (byte) (accum >> 8);
                    if (ix < olen) {
                        out[ix++] = (byte) accum;
                    }
                }
                shift = 18;
                accum = 0;
            }
        }
        return out;
    }

    public final byte[] encodeToByte(byte[] source) {
        return encodeToByte(source, true);
    }

    /**
     * Same layout as encodeToChar; each alphabet and padding character is ASCII, so casting it to
     * a byte keeps its value.
     */
    public final byte[] encodeToByte(byte[] source, boolean trail) {
        final int len = source != null ? source.length : 0;
        if (len == 0) {
            return new byte[0];
        }
        final int len2 = len / 3 * 3;
        final int len3 = (((len - 1) / 3) + 1) << 2;
        final int len4 = len3 + (trail ? ((((len3 - 1) / 76) << 1) & ~0x00000001) : 0);
        final byte[] dest = new byte[len4];

        // Encode 3-byte chunks
        int s = 0;
        int d = 0;
        int cc = 0;
        while (s < len2) {
            int i = ((source[s++] & 0xff) << 16)
                    | ((source[s++] & 0xff) << 8)
                    | (source[s++] & 0xff);
            dest[d++] = (byte) alphabet[(i >>> 18) & 0x3f];
            dest[d++] = (byte) alphabet[(i >>> 12) & 0x3f];
            dest[d++] = (byte) alphabet[(i >>> 6) & 0x3f];
            dest[d++] = (byte) alphabet[i & 0x3f];
            if (trail) {
                if (++cc == 19 && d < len4 - 2) {
                    dest[d++] = '\r';
                    dest[d++] = '\n';
                    cc = 0;
                }
            }
        }

        // Pad and encode last bits if source isn't even 3.
        final int left = len - len2;
        if (left > 0) {
            int i = ((source[len2] & 0xff) << 10) |
                    (left == 2 ? ((source[len - 1] & 0xff) << 2) : 0);
            dest[len4 - 4] = (byte) alphabet[i >> 12];
            dest[len4 - 3] = (byte) alphabet[(i >>> 6) & 0x3f];
            dest[len4 - 2] = left == 2 ? (byte) alphabet[i & 0x3f] : (byte) padding;
            dest[len4 - 1] = (byte) padding;
        }
        return dest;
    }

    /**
     * Masking with 0xff turns negative bytes into table indices 128..255, which always look up -1
     * and are skipped.
     */
    public final byte[] decode(byte[] source) {
        final int len = source != null ? source.length : 0;
        if (len == 0) {
            return new byte[0];
        }

        int len2 = 0;
        for (int i = 0; i < len; i++) {
            if (decodeTable[source[i] & 0xff] < 0) {
                len2++;
            }
        }

        if (((len - len2) % 4) != 0) {
            return null;
        }

        int pad = 0;
        {
            int i = len;
            while (i > 1 && decodeTable[source[--i] & 0xff] <= 0) {
                if (source[i] == padding) {
                    pad++;
                }
            }
        }

        final int olen = (((len - len2) * 6) >> 3) - pad;
        final byte[] out = new byte[olen];

        {
            int shift = 18;
            int accum = 0;
            int index = 0;
            for (int ix = 0; ix < olen; ) {
                for (int i = 0; i < 4; i++) {
                    int value = decodeTable[source[index++] & 0xff];
                    if (value >= 0) {
                        accum |= value << shift;
                        shift -= 6;
                    } else {
                        i--;
                    }
                }
                out[ix++] = (byte) (accum >> 16);
                if (ix < olen) {
                    out[ix++] = (byte) (accum >> 8);
                    if (ix < olen) {
                        out[ix++] = (byte) accum;
                    }
                }
                shift = 18;
                accum = 0;
            }
        }
        return out;
    }

    public final String encodeToString(byte[] source) {
        return encodeToString(source, true);
    }

    public final String encodeToString(byte[] source, boolean trail) {
        return new String(encodeToChar(source, trail));
    }

    /**
     * Same algorithm as the char-array decode, reading through charAt.
     */
    public final byte[] decode(String source) {
        final int len = source != null ? source.length() : 0;
        if (len == 0) {
            return new byte[0];
        }

        int len2 = 0;
        for (int i = 0; i < len; i++) {
            if (decodeTable[source.charAt(i)] < 0) {
                len2++;
            }
        }

        if (((len - len2) % 4) != 0) {
            return null;
        }

        int pad = 0;
        {
            int i = len;
            while (i > 1 && decodeTable[source.charAt(--i)] <= 0) {
                if (source.charAt(i) == padding) {
                    pad++;
                }
            }
        }

        final int olen = (((len - len2) * 6) >> 3) - pad;
        final byte[] out = new byte[olen];

        {
            int shift = 18;
            int accum = 0;
            int index = 0;
            for (int ix = 0; ix < olen; ) {
                for (int i = 0; i < 4; i++) {
                    int value = decodeTable[source.charAt(index++)];
                    if (value >= 0) {
                        accum |= value << shift;
                        shift -= 6;
                    } else {
                        i--;
                    }
                }
                out[ix++] = (byte) (accum >> 16);
                if (ix < olen) {
                    out[ix++] = (byte) (accum >> 8);
                    if (ix < olen) {
                        out[ix++] = (byte) accum;
                    }
                }
                shift = 18;
                accum = 0;
            }
        }
        return out;
    }

}
