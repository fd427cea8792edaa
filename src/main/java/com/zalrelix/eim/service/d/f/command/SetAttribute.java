/*
 * Gives a switchboard its session id: processing takes the switchboard from the originating
 * request and sets the id parsed from argument 1.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.protocol.command.CallCommand;
import com.zalrelix.eim.service.core.switchboard.BaseSwitchboard;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

public class SetAttribute extends ReplyCommand {

    public SetAttribute(Endpoint context) {
        super(context);
    }

    public int getValue() {
        return NumberUtil.parseInt(getArgument(1));
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        // The request must be a CallCommand or the cast throws; a request with no switchboard
        // attached leaves nothing to update.
        final BaseSwitchboard switchboard = ((CallCommand) getRequest()).getSession();
        if (switchboard != null) {
            switchboard.setSessionId(getValue());
        }
    }

}
