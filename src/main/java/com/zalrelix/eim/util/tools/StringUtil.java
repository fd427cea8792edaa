package com.zalrelix.eim.util.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the chat rooms.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /** The room's name in its cookie ("!aol://2719:10-4-name": after the exchange). */
    public static String toRoomName(String cookie)
    {
        int exchange = cookie.indexOf('-');
        return exchange < 0 ? cookie : cookie.substring(cookie.indexOf('-', exchange + 1) + 1);
    }

    /** The text of the bytes in the chat charset named ("unicode-2-0" is UTF-16BE, "utf-8"; else ISO-8859-1). */
    public static String decode(String encoding, byte[] bytes)
    {
        String name = String.valueOf(encoding).toLowerCase();
        Charset charset = name.startsWith("unicode") ? StandardCharsets.UTF_16BE
            : name.equals("utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        return new String(bytes, charset);
    }
}
