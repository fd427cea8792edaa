package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Generic ICQ command with an empty body.
 */
public class IcqCmd extends AbstractCmd  {

    /**
     * A reply arrives as SNAC 15/03 (OP_WRITE); a request goes out as 15/02 (OP_READ).
     */
    protected IcqCmd(SnacPacket commandInfo) {
        super(BaseCmd.OP_WRITE, commandInfo);
    }

    protected IcqCmd(long requestId, CmdKey commandId, int requestNumber) {
        super(BaseCmd.OP_READ, requestId, commandId, requestNumber);
    }

    // ============================================================================================

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {

    }
}
