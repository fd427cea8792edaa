package com.zalrelix.eim.service.snac.event;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * A packet the server sent unasked, handed to the service of its family.
 */
public class SnacPacketEvent extends SnacResponseEvent
{
    public SnacPacketEvent(SnacPacket packet, SnacCommand command)
    {
        super(packet, command);
    }
}
