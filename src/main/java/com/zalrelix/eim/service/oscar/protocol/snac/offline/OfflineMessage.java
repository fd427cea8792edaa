package com.zalrelix.eim.service.oscar.protocol.snac.offline;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * A message stored while the account was offline, sent as an ICBM 04/07.
 */
public final class OfflineMessage extends SnacCommand
{
    private final SnacPacket packet;

    public OfflineMessage(SnacPacket packet)
    {
        super(0x04, 0x07);
        this.packet = packet;
    }

    public SnacPacket getPacket()
    {
        return packet;
    }
}
