/*
 * Reply that declares a binary payload; its process override adds nothing to the base reply
 * handling.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class Ping extends ReplyCommand {

    public Ping(Endpoint context) {
        super(context);
    }

    @Override
    protected boolean hasBinaryPayload() {
        return true;
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
    }

}
