/*
 * Passes presence to the dispatcher: after base reply handling, the connection's owning session
 * goes to handlePresence on the Dispatcher that the config is cast to, and a connection with no
 * owner is skipped.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;

import java.io.IOException;

public class PresenceNotify extends ReplyCommand {

    public PresenceNotify(Endpoint context) {
        super(context);
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        final Session session = connection.getOwner();
        if (session != null) {
            ((Dispatcher) connection.getConfig()).handlePresence(session);
        }
    }

}
