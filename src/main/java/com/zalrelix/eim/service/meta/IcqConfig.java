/*
 * Holds the keys of the ICQ meta commands and the helpers that read a meta packet. Request keys
 * pair type 0x07D0 with a subtype, reply keys pair 0x07DA with one, and the offline-message keys
 * have a type alone. metaData returns the value of TLV 1 from the SNAC body. getKey reads the meta
 * header inside it to build a key, and AbstractCmd uses that key to decide whether the body starts
 * at offset 10 or 12.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.util.binary.BinaryIO;

/**
 * The keys of the ICQ meta commands and replies, and the key of a reply packet.
 */
public final class IcqConfig
{
    public static final int TYPE_META_REQUEST = 0x07d0;
    public static final int TYPE_META_REPLY = 0x07da;

    public static final CmdKey META_OFFLINE_MSG = new CmdKey(0x0041);
    public static final CmdKey META_OFFLINE_MSG_DONE = new CmdKey(0x0042);
    public static final CmdKey META_OFFLINE_SYNC = new CmdKey(0x003e);
    public static final CmdKey META_TIMESTAMP = new CmdKey(TYPE_META_REQUEST, 0x04b2);
    public static final CmdKey META_SET_TAGGED_INFO = new CmdKey(TYPE_META_REQUEST, 0x0c3a);
    public static final CmdKey META_MAIN_INFO = new CmdKey(TYPE_META_REPLY, 0x00c8);
    public static final CmdKey META_WORK_INFO = new CmdKey(TYPE_META_REPLY, 0x00d2);
    public static final CmdKey META_MORE_INFO = new CmdKey(TYPE_META_REPLY, 0x00dc);
    public static final CmdKey META_NOTES_INFO = new CmdKey(TYPE_META_REPLY, 0x00e6);
    public static final CmdKey META_EMAIL_INFO = new CmdKey(TYPE_META_REPLY, 0x00eb);
    public static final CmdKey META_INTERESTS_INFO = new CmdKey(TYPE_META_REPLY, 0x00f0);
    public static final CmdKey META_AFFILIATIONS_INFO = new CmdKey(TYPE_META_REPLY, 0x00fa);
    public static final CmdKey META_HOMEPAGE_INFO = new CmdKey(TYPE_META_REPLY, 0x010e);
    public static final CmdKey META_SEARCH_RESULT = new CmdKey(TYPE_META_REPLY, 0x01a4);
    public static final CmdKey META_ENABLED = new CmdKey(TYPE_META_REPLY, 0x00a0);
    public static final CmdKey META_FLAGGED = new CmdKey(TYPE_META_REPLY, 0x0c3f);
    public static final CmdKey META_SHORT_INFO = new CmdKey(TYPE_META_REPLY, 0x0fb4);

    private IcqConfig()
    {
    }

    /** The value of TLV 1 of a meta packet. */
    static ByteBlock metaData(SnacPacket packet)
    {
        return TlvParser.parse(packet.getBody()).getTlv(0x0001).getData();
    }

    /** The key of a meta reply: its type, and for a meta reply (0x07DA) its subtype. */
    public static CmdKey getKey(SnacPacket packet)
    {
        ByteBlock data = metaData(packet);
        // The header layout is: length at offset 0, uin at 2 (four bytes), type at 6, sequence
        // number at 8 and subtype at 10.
        int type = BinaryIO.readWord(data, 6);
        // Only a reply packet (0x07DA) gets a subtype, read from offset 10. Any other type, such
        // as an offline message 0x0041, becomes a key built from its type alone.
        return type == TYPE_META_REPLY ? new CmdKey(type, BinaryIO.readWord(data, 10)) : new CmdKey(type);
    }
}
