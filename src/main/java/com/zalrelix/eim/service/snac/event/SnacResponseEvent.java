package com.zalrelix.eim.service.snac.event;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * A reply of the server to a request: the packet and the command built from it (null when no
 * factory knows the packet).
 */
public class SnacResponseEvent
{
    private final SnacPacket packet;
    private final SnacCommand command;

    public SnacResponseEvent(SnacPacket packet, SnacCommand command)
    {
        this.packet = packet;
        this.command = command;
    }

    public SnacPacket getSnacPacket()
    {
        return packet;
    }

    public SnacCommand getSnacCommand()
    {
        return command;
    }
}
