package com.zalrelix.eim.service.oscar.protocol.flap;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;

/**
 * A FLAP channel-4 frame from the server: the connection closes, with the reason code of TLV 9
 * (1 = the account logged in elsewhere) and a URL of TLV 0x0B.
 */
public final class ClosedConnectionEvent
{
    private final int closedCode;
    private final String closedUrl;

    public ClosedConnectionEvent(ByteBlock payload)
    {
        TlvBlock tlvs = TlvParser.parse(payload);
        this.closedCode = (int) tlvs.getNumber(0x09);
        this.closedUrl = tlvs.getString(0x0b);
    }

    public int getClosedCode()
    {
        return closedCode;
    }

    public String getClosedUrl()
    {
        return closedUrl;
    }
}
