/*
 * Parses an incoming message command's bytes with PayloadParser, resolves the sender to a contact
 * and dispatches the resulting Message; parse errors go to the session's Dispatcher and stop the
 * message there. Unlike the fallback handler, a sender missing from the group gets a new contact
 * named with the command's decoded text.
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
public class IncomingMessageHandler extends MessageCommand {

    /**
     * Read once at class load from the shared MsnLogMsgIncoming tag, so later changes to the tag
     * are not seen.
     */
    private static final boolean traceEnabled = EIMLogger.getLogger().getTag("MsnLogMsgIncoming", false);
    public IncomingMessageHandler(Endpoint parser) {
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

        // The message stays null after a failed parse, which is what keeps a bad payload from
        // being dispatched.
        if (message != null) {
            MsnContact contact = (MsnContact) user.getGroup().findContact(getAccount());
            if (contact == null) {
                contact = new MsnContact(user.getGroup());
                contact.setContact(getAccount());
                // The new contact takes the command's decoded text as its display name; it is not
                // added to the group here.
                contact.setName(getDecodedText());
            }
            if (IncomingMessageHandler.traceEnabled) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN,
                        "{ Address: " + session.getLocalHost() + ":" + session.getLocalPort() + " Session:" + session.hashCode() + "} "
                                + user.getChannel().getContact() + " " + "SB" + " <<< " + message.describe());
            }

            message.dispatch(session, contact);
        }
    }
}
