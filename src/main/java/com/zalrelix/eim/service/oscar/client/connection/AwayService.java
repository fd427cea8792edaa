/*
 * Sets the account's away message. It builds a location-family 02/04 command from two TLVs and
 * sends it through the session's request sender, with null as the second argument.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The away message of the account (location family 2).
 */
public final class AwayService
{
    private final OscarConnection connection;

    AwayService(OscarConnection connection)
    {
        this.connection = connection;
    }

    /** Sets the away message of the location info (02/04 TLVs 3-4); null clears it. */
    public void setAwayMessage(String message)
    {
        final TlvBlock tlvs = new TlvBlock();
        // TLV 3 declares the text as UTF-8 AOL RTF and TLV 4 carries its UTF-8 bytes; a null
        // message sends an empty TLV 4.
        tlvs.add(Tlv.fromString(0x03, "text/aolrtf; charset=\"utf-8\""));
        tlvs.add(new Tlv(0x04, message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8)));
        connection.getSnacProcessor().getRequestSender().send(new SnacCommand(0x02, 0x04)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                // The block built above is captured by the anonymous command and written as its
                // entire body.
                tlvs.write(out);
            }
        }, null);
    }
}
