package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An IQ stanza with the privacy-list query (jabber:iq:privacy). An IQ that carries no child the
 * library knows (an empty result, for instance) is read as an IqPacket without query.
 */
public class IqPacket extends Query {

    public static final String NAMESPACE = "jabber:iq:privacy";

    private boolean privacyQuery;
    private String activeName;
    private boolean noActive;
    private String defaultName;
    private boolean none;
    private final Map<String, List<PrivacyItem>> lists = new LinkedHashMap<String, List<PrivacyItem>>();
    private Extension child;

    public IqPacket() {
    }

    /**
     * An IQ whose child element, if any, is kept as read.
     */
    public IqPacket(final Extension child) {
        this.child = child;
    }

    /**
     * The child element of a received IQ without privacy query, null if it had none.
     */
    public Extension getChildElement() {
        return child;
    }

    /**
     * Adds a list with its items; a null name asks for the names of all lists.
     */
    public void setList(final String name, final List items) {
        privacyQuery = true;
        if (name != null) {
            lists.put(name, items);
        }
    }

    public void setActiveList(final String name) {
        privacyQuery = true;
        activeName = name;
    }

    public void setNoActive(final boolean noActive) {
        privacyQuery = true;
        this.noActive = noActive;
    }

    public void setDefaultList(final String name) {
        privacyQuery = true;
        defaultName = name;
    }

    public void setNone(final boolean none) {
        privacyQuery = true;
        this.none = none;
    }

    /**
     * The active list's name, else the default list's, null if neither is named.
     */
    public String getPrivacyList() {
        return activeName != null ? activeName : defaultName;
    }

    /**
     * The items of the named list; an empty list if the stanza does not carry it.
     */
    public List getListItems(final String name) {
        List<PrivacyItem> items = lists.get(name);
        return items != null ? items : new ArrayList<PrivacyItem>();
    }

    @Override
    public String getChildXml() {
        if (!privacyQuery) {
            return child != null ? child.toXml() : "";
        }
        StringBuilder xml = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        if (activeName != null) {
            xml.append("<active name=\"").append(StringCodecUtil.escapeXml(activeName)).append("\"/>");
        } else if (noActive) {
            xml.append("<active/>");
        }
        if (defaultName != null) {
            xml.append("<default name=\"").append(StringCodecUtil.escapeXml(defaultName)).append("\"/>");
        } else if (none) {
            xml.append("<default/>");
        }
        for (Map.Entry<String, List<PrivacyItem>> list : lists.entrySet()) {
            xml.append("<list name=\"").append(StringCodecUtil.escapeXml(list.getKey())).append("\">");
            if (list.getValue() != null) {
                for (PrivacyItem item : list.getValue()) {
                    xml.append(item.toXml());
                }
            }
            xml.append("</list>");
        }
        return xml.append("</query>").toString();
    }
}
