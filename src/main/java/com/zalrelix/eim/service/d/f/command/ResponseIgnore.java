/*
 * Reply whose processing always disconnects after base handling, whatever argument it carries;
 * isOther and isSdh only let callers test argument 0 for "OTH" or "SDH", and process does not use
 * them.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class ResponseIgnore extends ReplyCommand {

    public ResponseIgnore(Endpoint context) {
        super(context);
    }

    @Override
    protected boolean allowsLength() {
        return false;
    }

    public boolean isOther() {
        return "OTH".equals(getArgument(0));
    }

    public boolean isSdh() {
        return "SDH".equals(getArgument(0));
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        connection.disconnect();
    }

}
