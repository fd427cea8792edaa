package com.zalrelix.eim.service.oscar.protocol.snac.offline;

import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * All stored offline messages were sent (ICBM 04/17).
 */
public final class OfflineMessagesDone extends SnacCommand
{
    public OfflineMessagesDone()
    {
        super(0x04, 0x17);
    }
}
