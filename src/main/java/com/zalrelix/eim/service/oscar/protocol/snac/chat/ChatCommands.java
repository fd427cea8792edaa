/*
 * Registers three chat subtypes under their CommandIds and builds a packet's command from its
 * subtype alone. The family is never checked, so a packet must already have been routed here by
 * its CommandId.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.chat;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandFactory;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandId;
import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.Arrays;
import java.util.List;

/**
 * The chat family 0x0E: builds the commands a chat server sends (0E/03 members joined, 0E/04 left,
 * 0E/06 a message).
 */
public final class ChatCommands implements CommandFactory
{
    public static final FamilyVersion FAMILY_INFO = FamilyVersion.create(0x0e, 1, 0x0010, 0x0629);

    public List getSupportedCmds()
    {
        return Arrays.asList(new CommandId(0x0e, 0x03), new CommandId(0x0e, 0x04), new CommandId(0x0e, 0x06));
    }

    public SnacCommand createCmd(SnacPacket packet)
    {
        switch (packet.getSubtype())
        {
            case 0x03:
                return new UsersJoinedCmd(packet);
            case 0x04:
                return new UsersLeftCmd(packet);
            // Any subtype other than 3 or 4 is read as a message, so an unlisted subtype would be
            // parsed as 0E/06 instead of giving null.
            default:
                return new ChatMessageCmd(packet);
        }
    }
}
