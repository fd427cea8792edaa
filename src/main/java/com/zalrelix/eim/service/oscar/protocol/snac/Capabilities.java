/*
 * Holds the capability ids as constants, each built once at class load from a 32-digit hex string
 * into a 16-byte block that can be compared or written as it is.
 */
package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * The 16-byte capability ids a client announces (TLV 0x0D of its user info).
 */
public final class Capabilities
{
    public static final ByteBlock CAP_CHAT = cap("748f2420628711d18222444553540000");
    public static final ByteBlock CAP_ICQ = cap("094613494c7f11d18222444553540000");
    public static final ByteBlock CAP_UNICODE = cap("0946134e4c7f11d18222444553540000");
    public static final ByteBlock CAP_RTF = cap("97b12751243c4334ad22d6abf73f1492");
    public static final ByteBlock CAP_PLAIN_TEXT = cap("094613604c7f11d18222444553540000");
    public static final ByteBlock CAP_RICH_TEXT = cap("094613614c7f11d18222444553540000");
    public static final ByteBlock CAP_HTML = cap("094613624c7f11d18222444553540000");
    public static final ByteBlock CAP_HTML_MESSAGES = cap("094613634c7f11d18222444553540000");
    public static final ByteBlock CAP_AIM_HTML = cap("094613644c7f11d18222444553540000");
    public static final ByteBlock CAP_SMILEYS = cap("094613654c7f11d18222444553540000");

    /**
     * Private, since the class only holds constants.
     */
    private Capabilities()
    {
    }

    private static ByteBlock cap(String hex)
    {
        // Reads two hex digits per byte, 16 times; "74" becomes 0x74, and "d1" parses to 209 and
        // is cast to the byte -47. A string shorter than 32 digits throws from substring, and any
        // digits past 32 are ignored.
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return ByteBlock.wrap(bytes);
    }
}
