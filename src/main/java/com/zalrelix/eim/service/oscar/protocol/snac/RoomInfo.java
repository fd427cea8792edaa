package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.nio.charset.StandardCharsets;

/**
 * The identity of a chat room: exchange, cookie ("!aol://2719:10-4-name") and instance.
 */
public final class RoomInfo
{
    private final ByteBlock block;

    /** The room of the block's start (exchange, cookie length and cookie, instance). */
    public RoomInfo(ByteBlock block)
    {
        this.block = block.slice(0, 5 + block.get(2));
    }

    public String getCookie()
    {
        return new String(block.slice(3, block.get(2)).toByteArray(), StandardCharsets.US_ASCII);
    }

    /** The room as written in SNACs and rendezvous. */
    public ByteBlock toBlock()
    {
        return block;
    }
}
