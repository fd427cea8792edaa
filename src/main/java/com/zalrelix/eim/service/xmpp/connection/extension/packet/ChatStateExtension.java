package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.extension.ChatState;
import com.zalrelix.eim.service.xmpp.connection.packet.Element2;

/**
 * The chat state element sent with a message (XEP-0085).
 */
public class ChatStateExtension implements Element2 {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    private final ChatState state;

    public ChatStateExtension(final ChatState state) {
        this.state = state;
    }

    public String getElementName() {
        return state.name();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXml() {
        return "<" + state.name() + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
