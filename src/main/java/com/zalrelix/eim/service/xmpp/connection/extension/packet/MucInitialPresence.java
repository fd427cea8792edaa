package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

/**
 * The muc element of the presence that joins a room (XEP-0045): room password and history wanted.
 */
public class MucInitialPresence extends Extension {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc";

    public MucInitialPresence() {
        super("x", NAMESPACE);
    }

    public void setPassword(final String password) {
        addTextChild("password", password);
    }

    public void setHistory(final Extension history) {
        addChild(history);
    }
}
