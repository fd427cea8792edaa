package com.zalrelix.eim.service.oscar.snac.family.service;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * The own user info (SNAC 01/0F), with the screen name in the format the server stores.
 */
public final class SelfInfoResponse extends SnacCommand
{
    private final UserInfo userInfo;

    public SelfInfoResponse(SnacPacket packet)
    {
        super(0x01, 0x0f);
        this.userInfo = UserInfo.read(packet.getBody());
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }
}
