/*
 * Service discovery info. As an outgoing request, getChildXml writes an empty disco#info query.
 * from reads an answer's query element and keeps the category and type of each identity child, in
 * document order. Other children, such as features, are skipped. The identities are exposed
 * through getIdentities.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service discovery information (XEP-0030 disco#info): what an entity is.
 */
public class DiscoInfo extends Query {

    public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

    private final List<Identity> identities = new ArrayList<Identity>();

    /**
     * This is the only place identities are added, so a DiscoInfo built for sending carries none.
     */
    public static DiscoInfo from(final Extension query) {
        DiscoInfo disco = new DiscoInfo();
        for (Extension child : query.getChildren()) {
            if ("identity".equals(child.getElementName())) {
                disco.identities.add(new Identity(child.getAttribute("category"), child.getAttribute("type")));
            }
        }
        return disco;
    }

    public Iterator getIdentities() {
        return identities.iterator();
    }

    @Override
    public String getChildXml() {
        return "<query xmlns=\"" + NAMESPACE + "\"/>";
    }

    /**
     * Keeps only category and type; any other identity attributes in the answer are not read.
     */
    public static class Identity {

        private final String category;
        private final String type;

        Identity(final String category, final String type) {
            this.category = category;
            this.type = type;
        }

        public String getCategory() {
            return category;
        }

        public String getType() {
            return type;
        }
    }
}
