package com.zalrelix.eim.service.xmpp.connection.extension;

import com.zalrelix.eim.service.xmpp.XmppServiceBridge;

/**
 * Keeps, for one connection, the listener that receives the peers' chat states.
 */
public class RosterManager {

    private final XmppServiceBridge connection;
    private ChatEventListener listener;

    public RosterManager(final XmppServiceBridge connection) {
        this.connection = connection;
    }

    public void setListener(final ChatEventListener listener) {
        this.listener = listener;
    }

    /**
     * Forgets the listener; it is set again when the roster is rebuilt.
     */
    public void reset() {
        listener = null;
    }
}
