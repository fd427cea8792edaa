/*
 * Body-less command for the META_OFFLINE_SYNC key; both constructors just pass their arguments, or
 * the packet, to IcqCmd.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

public class OfflineSyncCmd extends IcqCmd {
    
    /** request */
    public OfflineSyncCmd (long uin, int subType) {
        super (uin, IcqConfig.META_OFFLINE_SYNC, subType);
    }
    
    /** response */
    protected OfflineSyncCmd (SnacPacket packet) {
        super (packet);
    }
}
