package com.zalrelix.eim.service.oscar.protocol.snac.offline;

import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * Asks for the messages stored while the account was offline (ICBM 04/10).
 */
public final class OfflineMessagesRequest extends SnacCommand
{
    public OfflineMessagesRequest()
    {
        super(0x04, 0x10);
    }
}
