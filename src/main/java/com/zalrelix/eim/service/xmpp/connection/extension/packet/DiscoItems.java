/*
 * Service discovery items. As an outgoing request, getChildXml writes an empty disco#items query.
 * from reads an answer and keeps one Item per item child, in document order, exposed through
 * getItems.
 */
package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service discovery items (XEP-0030 disco#items): the entities an entity offers.
 */
public class DiscoItems extends Query {

    public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";

    private final List<Item> items = new ArrayList<Item>();

    /**
     * Only the jid attribute of each item is kept; other attributes and non-item children are
     * dropped.
     */
    public static DiscoItems from(final Extension query) {
        DiscoItems disco = new DiscoItems();
        for (Extension child : query.getChildren()) {
            if ("item".equals(child.getElementName())) {
                disco.items.add(new Item(child.getAttribute("jid")));
            }
        }
        return disco;
    }

    public Iterator getItems() {
        return items.iterator();
    }

    @Override
    public String getChildXml() {
        return "<query xmlns=\"" + NAMESPACE + "\"/>";
    }

    public static class Item {

        private final String entityId;

        Item(final String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }
    }
}
