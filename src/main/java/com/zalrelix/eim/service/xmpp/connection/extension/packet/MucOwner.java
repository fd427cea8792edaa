package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

/**
 * The room owner IQ (XEP-0045 muc#owner); its extensions (the configuration form) go inside the
 * query.
 */
public class MucOwner extends Query {

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#owner";

    @Override
    public String getChildXml() {
        StringBuilder xml = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        for (Element2 ext : getExtensions()) {
            xml.append(ext.toXml());
        }
        return xml.append("</query>").toString();
    }
}
