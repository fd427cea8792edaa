/*
 * Builds a XEP-0085 chat state element whose name is the ChatState constant's name, so composing
 * becomes an empty composing element in the chatstates namespace.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.extension.ChatState;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

/**
 * The chat state element sent with a message (XEP-0085).
 */
public class ChatStateExtension extends Extension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    public ChatStateExtension(final ChatState state) {
        super(state.name(), NAMESPACE);
    }
}
