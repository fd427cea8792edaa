/*
 * Reads the room members as user info blocks laid end to end in the SNAC body; UsersLeftCmd reuses
 * the same reader.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.chat;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Members joined the room (0E/03: their user info blocks, one after the other).
 */
public final class UsersJoinedCmd extends SnacCommand
{
    private final List users;

    public UsersJoinedCmd(SnacPacket packet)
    {
        super(0x0e, 0x03);
        users = readUsers(packet.getBody());
    }

    static List readUsers(ByteBlock body)
    {
        List users = new ArrayList();
        // Each block's total size moves the offset on to the next block: a 20-byte block and then
        // a 25-byte one leave the offset at 45. An empty body gives an empty list.
        for (int at = 0; at < body.getLength();)
        {
            UserInfo user = UserInfo.read(body.sliceFrom(at));
            users.add(user);
            at += user.getTotalSize();
        }
        return users;
    }

    public List getUsers()
    {
        return users;
    }
}
