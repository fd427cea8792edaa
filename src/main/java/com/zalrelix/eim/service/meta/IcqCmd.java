package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.command.CommandInfo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Generic ICQ command with an empty body.
 */
public class IcqCmd extends AbstractCmd  {

    /**
     * Both constructors pass the same 3 to the base class, so every subclass shares it.
     */
    protected IcqCmd(CommandInfo commandInfo) {
        super(3, commandInfo);
    }

    protected IcqCmd(long requestId, CmdKey commandId, int requestNumber) {
        super(3, requestId, commandId, requestNumber);
    }

    // ============================================================================================

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {

    }
}
