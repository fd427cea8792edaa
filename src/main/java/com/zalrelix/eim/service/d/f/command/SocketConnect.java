/*
 * Reacts to a reply that gives a "host:port" address. For an "SB" target it opens a switchboard
 * through the ContactStoreAdapter config, passing the session key and the account and redirect
 * state of the originating TransferCommand. For any other target it records the address on the
 * connection and disconnects.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.service.protocol.command.TransferCommand;
import com.zalrelix.eim.service.core.switchboard.ContactStoreAdapter;
import com.zalrelix.eim.util.bytes.NumberUtil;

import java.io.IOException;

/**
 * Reply carrying a "host:port" address and, for switchboard targets, a session key.
 */
public class SocketConnect extends ReplyCommand {

    public SocketConnect(Endpoint context) {
        super(context);
    }

    public boolean isSb() {
        return "SB".equals(getArgument(0));
    }

    /**
     * Splits argument 1 at its first colon: "h:1863" gives host "h" and, in getPort, port 1863;
     * with no colon getHost's substring throws, while getPort parses the whole argument.
     */
    public String getHost() {
        String arg = getArgument(1);
        return arg.substring(0, arg.indexOf(":"));
    }

    public int getPort() {
        String arg = getArgument(1);
        return NumberUtil.parseInt(arg.substring(arg.indexOf(":") + 1));
    }

    /**
     * The key is argument 3; argument 2 is not read here.
     */
    public String getSessionKey() {
        return getArgument(3);
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        if (isSb()) {
            final ConferenceId account = ((TransferCommand) getRequest()).getAccount();
            final boolean redirected = ((TransferCommand) getRequest()).isRedirected();
            ((ContactStoreAdapter) connection.getConfig()).openSwitchboard(getHost(), getPort(), true,
                    getSessionKey(), 0, account, redirected);
        } else {
            connection.setAttribute(getHost(), getPort());
            connection.disconnect();
        }
    }

}
