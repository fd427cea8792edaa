/*
 * Passes message stanzas of one type only. Other packet classes are rejected, and a null type
 * matches nothing, because each message has a type that defaults to normal.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts messages of the given type.
 */
public class MessageFilter implements PacketFilter {

    private final ChatMessage.Type type;

    public MessageFilter(final ChatMessage.Type type) {
        this.type = type;
    }

    public boolean accept(final Packet packet) {
        return packet instanceof ChatMessage && ((ChatMessage) packet).getType() == type;
    }
}
