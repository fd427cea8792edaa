package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

public class OfflineMsgDoneCmd extends IcqCmd {
    
    /** Called when response packet is read from a server */
    protected OfflineMsgDoneCmd (SnacPacket packet) {
        super(packet);
    }
    
    /** Called when request packet is created and sent to a server */
    public OfflineMsgDoneCmd (long uin, int subType) {
        // Keyed by META_OFFLINE_MSG_DONE, the same key CmdFactory matches to build this class from
        // a response packet.
        super(uin, IcqConfig.META_OFFLINE_MSG_DONE, subType);
    }
    
    /**
     * @see Object#toString
     */
    public String toString () {
        return "OfflineMsgDoneCmd in: "+super.toString ();
    }
}
