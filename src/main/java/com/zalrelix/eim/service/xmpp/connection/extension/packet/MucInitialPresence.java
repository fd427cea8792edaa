package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

/**
 * The muc element of the presence that joins a room (XEP-0045): room password and history wanted.
 */
public class MucInitialPresence implements Element2 {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc";

    private String password;
    private Extension history;

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setHistory(final Extension history) {
        this.history = history;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXml() {
        Extension x = new Extension("x", NAMESPACE);
        if (password != null) {
            x.addTextChild("password", password);
        }
        if (history != null) {
            x.addChild(history);
        }
        return x.toXml();
    }
}
