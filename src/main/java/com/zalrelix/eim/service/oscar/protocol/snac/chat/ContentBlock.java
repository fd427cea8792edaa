package com.zalrelix.eim.service.oscar.protocol.snac.chat;

/**
 * The text of a chat message in the charset named with it ("us-ascii", "unicode-2-0", ...).
 */
public final class ContentBlock
{
    private final String encoding;
    private final byte[] bytes;

    public ContentBlock(String encoding, byte[] bytes)
    {
        this.encoding = encoding;
        this.bytes = bytes;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
