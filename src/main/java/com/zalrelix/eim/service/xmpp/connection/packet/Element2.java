package com.zalrelix.eim.service.xmpp.connection.packet;

/**
 * An XML element carried inside a stanza (an extension of a message, presence or IQ).
 */
public interface Element2 {

    String getElementName();

    String getNamespace();

    String toXml();
}
