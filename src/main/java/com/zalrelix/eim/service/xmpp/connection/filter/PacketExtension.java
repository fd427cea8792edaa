package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

/**
 * Accepts packets that carry an extension with the given element name and namespace.
 */
public class PacketExtension implements PacketFilter {

    private final String elementName;
    private final String namespace;

    public PacketExtension(final String elementName, final String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public boolean accept(final Packet packet) {
        return packet.getExtension(elementName, namespace) != null;
    }
}
