/*
 * Matches IQ packets by the serialized text of their child element. The element must begin exactly
 * with the name followed by its xmlns attribute, for example the query name then xmlns="ns", with
 * the name and namespace compared in full.
 */
package com.zalrelix.eim.service.xmpp.connection.filter;

import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * Accepts IQ packets whose child element has the given name and namespace.
 */
public class ElementFilter implements PacketFilter {

    private final String elementName;
    private final String namespace;

    public ElementFilter(final String elementName, final String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public boolean accept(final Packet packet) {
        if (!(packet instanceof Query)) {
            return false;
        }
        String child = ((Query) packet).getChildXml();
        // A child with no XML, or one whose first attribute is not xmlns, is rejected.
        return child != null && child.startsWith("<" + elementName + " xmlns=\"" + namespace + "\"");
    }
}
