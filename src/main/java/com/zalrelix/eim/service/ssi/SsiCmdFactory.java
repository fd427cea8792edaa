package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandFactory;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandId;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.Collections;
import java.util.List;

/**
 * Builds the stored-list commands the server sends: the list (13/06).
 */
public final class SsiCmdFactory implements CommandFactory
{
    public List getSupportedCmds()
    {
        return Collections.singletonList(new CommandId(SsiCmd.SNAC_TYPE_19, SsiCmd.CMD_6));
    }

    public SnacCommand createCmd(SnacPacket packet)
    {
        return new SsiDataCmd(packet);
    }
}
