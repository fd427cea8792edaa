package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;

public abstract class BaseCmd extends SnacCommand {
    
    /**
     * CmdFactory only builds commands for packets whose family equals this value and whose subtype
     * is 0x0003, the same value as OP_WRITE.
     */
    public static final int TYPE_ID = 0x0015;
    public static final FamilyVersion VERSION_INFO =
        FamilyVersion.create (TYPE_ID, 1, 0x110, 0x8e4);
    
    public static final int OP_READ = 0x0002;
    public static final int OP_WRITE = 0x0003;
    
    public BaseCmd (int subType, int reqID) {
        super (TYPE_ID, subType);
    }
}
