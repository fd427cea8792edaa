package com.zalrelix.eim.service.ssi;

import java.util.Collections;

/**
 * Adds an item to the stored list (SSI 13/08).
 */
public class RuleAddPacket extends SsiItemListCmd
{
    public RuleAddPacket(ProtocolEvent item)
    {
        super(SsiCmd.CMD_8, Collections.singletonList(item));
    }
}
