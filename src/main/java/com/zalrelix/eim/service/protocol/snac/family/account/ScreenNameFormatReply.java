package com.zalrelix.eim.service.protocol.snac.family.account;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * The answer to a screen-name format change (account admin 07/05): the name as stored, or an error TLV 8.
 */
public final class ScreenNameFormatReply extends SnacCommand
{
    private final int status;
    private final String screenName;

    public ScreenNameFormatReply(SnacPacket packet)
    {
        super(0x07, 0x05);
        TlvBlock tlvs = TlvParser.parse(packet.getBody().sliceFrom(4));
        this.screenName = tlvs.getString(0x01);
        this.status = tlvs.has(0x08) ? (int) tlvs.getNumber(0x08) : 1;
    }

    /** 1 when the server took the new format, else its error code. */
    public int getStatus()
    {
        return status;
    }

    public String getScreenName()
    {
        return screenName;
    }
}
