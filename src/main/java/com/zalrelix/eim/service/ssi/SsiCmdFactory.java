/*
 * Tells the command registry which stored-list subtypes this factory handles, and builds the
 * matching command object from each packet the server sends with one of those subtypes.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandFactory;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandId;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the stored-list commands the server sends: the list (13/06) and an authorization
 * request of another user (13/19).
 */
public final class SsiCmdFactory implements CommandFactory
{
    public List getSupportedCmds()
    {
        return Arrays.asList(new CommandId(SsiCmd.SNAC_TYPE_19, SsiCmd.CMD_6), new CommandId(SsiCmd.SNAC_TYPE_19, SsiCmd.CMD_25));
    }

    public SnacCommand createCmd(SnacPacket packet)
    {
        // Only CMD_6 gives SsiDataCmd; every other subtype that reaches this method is built as
        // SsiAuthRequestCmd.
        return packet.getSubtype() == SsiCmd.CMD_6 ? new SsiDataCmd(packet) : new SsiAuthRequestCmd(packet);
    }
}
