package com.zalrelix.eim.service.oscar.protocol.factory;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

import java.util.List;

/**
 * Builds the command of an incoming SNAC packet for the families and subtypes it supports.
 */
public interface CommandFactory
{
    /** The CommandId of each packet kind this factory builds. */
    List getSupportedCmds();

    /** The command of the packet, or null when the packet is not one this factory knows. */
    SnacCommand createCmd(SnacPacket packet);
}
