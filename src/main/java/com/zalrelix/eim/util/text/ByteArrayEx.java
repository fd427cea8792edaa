package com.zalrelix.eim.util.text;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Byte block helpers for log text and for URLs that a server sends as bytes.
 */
public final class ByteArrayEx
{
    private ByteArrayEx()
    {
    }

    public static String toHexString(ByteBlock block)
    {
        StringBuilder text = new StringBuilder(block.getLength() * 2);
        for (int i = 0; i < block.getLength(); i++) text.append(String.format("%02x", block.get(i)));
        return text.toString();
    }

    /** The URL the bytes spell in ASCII, or null when they spell none. */
    public static URL toUrl(ByteBlock block)
    {
        try
        {
            return new URL(new String(block.toByteArray(), StandardCharsets.US_ASCII));
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
