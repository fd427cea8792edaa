/*
 * Holds a roster IQ whose child is a query in jabber:iq:roster with one item element per contact.
 * Items are written by getChildXml in the order they were added. Each Item writes its jid, an
 * optional name and subscription, then one group element per group. An item keeps its subscription
 * and its pending request separately; getItemType reports none when no subscription was set.
 */
package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The roster IQ (jabber:iq:roster): a get without items asks for the roster, a set changes
 * items, results and pushes carry them.
 */
public class RosterPacket extends Query {

    public static final String NAMESPACE = "jabber:iq:roster";

    /**
     * The subscription state of an item; remove deletes the item in a set.
     */
    public enum Subscription {
        /**
         * Each value is written by name(), so remove appears as subscription="remove" just like
         * the other states.
         */
        none, to, from, both, remove
    }

    /**
     * A pending request, read from the item's ask attribute.
     */
    public enum ItemStatus {
        /**
         * Item.toXml never writes these; they only hold what was read.
         */
        SUBSCRIPTION_PENDING, UNSUBSCRIPTION_PENDING
    }

    /**
     * getItems returns this same list, so changes made through it show up in the XML.
     */
    private final List<Item> items = new ArrayList<Item>();

    public void addItem(final Item item) {
        items.add(item);
    }

    /**
     * Raw collection of Item objects; callers must cast the elements.
     */
    public Collection getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public String getChildXml() {
        StringBuilder xml = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
        for (Element2 ext : getExtensions()) {
            xml.append(' ').append(ext.getNamespace()).append("=\"")
                    .append(StringCodecUtil.escapeXml(ext.getElementName())).append('"');
        }
        xml.append('>');
        for (Item item : items) {
            xml.append(item.toXml());
        }
        return xml.append("</query>").toString();
    }

    /**
     * One contact of the roster.
     */
    public static class Item {

        private final String jid;
        private final String name;
        /**
         * LinkedHashSet drops duplicate group names and keeps them in the order added, which is
         * the order of the group elements.
         */
        private final Set<String> groupNames = new LinkedHashSet<String>();
        private Subscription subscription;
        private ItemStatus itemStatus;
        private final List<Extension> extensions = new ArrayList<Extension>();

        public Item(final String jid, final String name) {
            this.jid = jid;
            this.name = name;
        }

        public String getUser() {
            return jid;
        }

        public String getName() {
            return name;
        }

        public void addGroup(final String group) {
            groupNames.add(group);
        }

        public Set getGroupNames() {
            return groupNames;
        }

        public void setSubscription(final Subscription subscription) {
            this.subscription = subscription;
        }

        /**
         * The subscription state; none when the item names none.
         */
        public Subscription getItemType() {
            // An unset subscription reads as none, but toXml still leaves the attribute out, so
            // the item is written back without one.
            return subscription != null ? subscription : Subscription.none;
        }

        public void setItemStatus(final ItemStatus itemStatus) {
            this.itemStatus = itemStatus;
        }

        /**
         * The pending request, null when there is none.
         */
        public ItemStatus getItemStatus() {
            return itemStatus;
        }

        public void addExtension(final Extension extension) {
            extensions.add(extension);
        }

        /**
         * First extension in this namespace, null if none.
         */
        public Element2 getExtension(final String namespace) {
            // namespace must not be null because equals is called on it; the first match in
            // insertion order wins.
            for (Extension ext : extensions) {
                if (namespace.equals(ext.getNamespace())) {
                    return ext;
                }
            }
            return null;
        }

        String toXml() {
            // jid is always written first; name and subscription follow only when they are set.
            StringBuilder xml = new StringBuilder("<item jid=\"").append(StringCodecUtil.escapeXml(jid)).append('"');
            if (name != null) {
                xml.append(" name=\"").append(StringCodecUtil.escapeXml(name)).append('"');
            }
            if (subscription != null) {
                xml.append(" subscription=\"").append(subscription.name()).append('"');
            }
            for (Extension ext : extensions) {
                for (java.util.Map.Entry<String, String> attr : ext.getAttributes().entrySet()) {
                    xml.append(' ').append(ext.getNamespace()).append(attr.getKey()).append("=\"")
                            .append(StringCodecUtil.escapeXml(attr.getValue())).append('"');
                }
            }
            xml.append('>');
            // Example: with no extensions, an item with jid a@b, name Ann, subscription both and
            // group Friends yields <item jid="a@b" name="Ann"
            // subscription="both"><group>Friends</group></item>.
            for (String group : groupNames) {
                xml.append("<group>").append(StringCodecUtil.escapeXml(group)).append("</group>");
            }
            return xml.append("</item>").toString();
        }
    }
}
