/*
 * Parses a room message in the constructor: past the fixed prefix it reads the outer TLVs, the
 * sender's user info from TLV 3, and from TLV 5 the text and its charset.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.chat;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * A message said in the room (0E/06: cookie, channel, TLV 3 the sender's info, TLV 5 the message:
 * TLV 1 the text, TLV 2 its charset).
 */
public final class ChatMessageCmd extends SnacCommand
{
    private final UserInfo senderInfo;
    private final ContentBlock contentBlock;

    public ChatMessageCmd(SnacPacket packet)
    {
        super(0x0e, 0x06);
        // Skips the 8-byte cookie and the 2-byte channel, 10 bytes in all, before the TLV chain
        // starts.
        TlvBlock tlvs = TlvParser.parse(packet.getBody().sliceFrom(10));
        senderInfo = UserInfo.read(tlvs.getTlv(0x03).getData());
        TlvBlock message = TlvParser.parse(tlvs.getTlv(0x05).getData());
        // Without TLV 2 the charset falls back to "us-ascii"; the text stays as raw bytes for the
        // reader to decode in that charset.
        contentBlock = new ContentBlock(message.has(0x02) ? message.getString(0x02) : "us-ascii", message.getTlv(0x01).getData().toByteArray());
    }

    public UserInfo getSenderInfo()
    {
        return senderInfo;
    }

    public ContentBlock getContentBlock()
    {
        return contentBlock;
    }
}
