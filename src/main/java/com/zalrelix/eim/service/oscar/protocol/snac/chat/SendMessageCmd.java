/*
 * Writes a room message as the SNAC body: a random 8-byte cookie, channel 3, an empty TLV 1 and a
 * TLV 5 that wraps the text and charset TLVs. The body is built anew on each write, so two writes
 * of one command carry different cookies.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.chat;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Says a message in the room (0E/05: cookie, channel 3, TLV 1 to everyone, TLV 5 the message: TLV 1
 * the text, TLV 2 its charset).
 */
public final class SendMessageCmd extends SnacCommand
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ContentBlock content;

    public SendMessageCmd(ContentBlock content)
    {
        super(0x0e, 0x05);
        this.content = content;
    }

    public void writeBody(OutputStream out) throws IOException
    {
        byte[] cookie = new byte[8];
        RANDOM.nextBytes(cookie);
        out.write(cookie);
        out.write(new byte[] { 0, 3 });
        TlvBlock message = new TlvBlock();
        message.add(new Tlv(0x01, content.getBytes()));
        message.add(Tlv.fromString(0x02, content.getEncoding()));
        // The inner TLVs go to a buffer first, because TLV 5 must know their total length before
        // its data can be written.
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        message.write(info);
        new Tlv(0x01, new byte[0]).write(out);
        new Tlv(0x05, info.toByteArray()).write(out);
    }
}
