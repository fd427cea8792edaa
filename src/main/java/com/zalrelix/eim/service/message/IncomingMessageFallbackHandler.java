/*
 * Handles an incoming switchboard message command: process parses the command's bytes with
 * PayloadParser into a Message, finds the sending contact in the session's group or builds a
 * placeholder for the account, optionally traces the message, and dispatches it. A parse failure
 * is reported to the session's Dispatcher and nothing is dispatched.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.d.f.command.MessageCommand;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnContact;

import java.io.IOException;

/**
 * Parses an incoming network message and passes it to the appropriate
 * {@link Dispatcher} method.
 */
public class IncomingMessageFallbackHandler extends MessageCommand {

    /**
     * Read once when the class loads, so changing the trace tag later has no effect on this
     * handler.
     */
    private static final boolean traceEnabled = EIMLogger.getLogger().getTag("MsnLogMsgIncoming", false);
    public IncomingMessageFallbackHandler(Endpoint parser) {
        super(parser);
    }

    @Override
    protected void process(Connection session) throws IOException {
        super.process(session);

        SessionHandler user = session.getConfig();
        Message message = null;
        try {
            message = PayloadParser.parse(this.getBytes());
        } catch (Exception e) {
            ((Dispatcher) user).handleError(e);
        }

        if (message != null) {
            MsnContact contact = (MsnContact) user.getGroup().findContact(getAccount());
            // An unknown sender still gets a contact carrying only the account, so dispatch always
            // receives a non-null contact; the new contact is not added to the group here.
            if (contact == null) {
                contact = new MsnContact(user.getGroup());
                contact.setContact(getAccount());
            }
            if (IncomingMessageFallbackHandler.traceEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN,
                        "{ Address: " + session.getLocalHost() + ":" + session.getLocalPort() + " Session:" + session.hashCode() + "} "
                                + user.getChannel().getContact() + " " + "SB" + " <<< " + message.describe());
            }

            message.dispatch(session, contact);
        }
    }
}
