package com.zalrelix.eim.service.oscar.protocol.snac.chat;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.List;

/**
 * Members left the room (0E/04: their user info blocks, one after the other).
 */
public final class UsersLeftCmd extends SnacCommand
{
    private final List users;

    public UsersLeftCmd(SnacPacket packet)
    {
        super(0x0e, 0x04);
        users = UsersJoinedCmd.readUsers(packet.getBody());
    }

    public List getUsers()
    {
        return users;
    }
}
