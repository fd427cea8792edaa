package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

/**
 * One rule of a privacy list (XEP-0016). A rule without type is the fall-through rule that
 * matches every stanza.
 */
public class PrivacyItem {

    public enum Type {
        jid;

        public String getValue() {
            return name();
        }
    }

    private final String type;
    private final boolean allow;
    private final int order;
    private String value;

    public PrivacyItem(final String type, final boolean allow, final int order) {
        this.type = type;
        this.allow = allow;
        this.order = order;
    }

    /**
     * The jid, group name or subscription the rule matches, null for the fall-through rule.
     */
    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<item");
        if (type != null) {
            xml.append(" type=\"").append(type).append('"');
        }
        if (value != null) {
            xml.append(" value=\"").append(StringCodecUtil.escapeXml(value)).append('"');
        }
        xml.append(" action=\"").append(allow ? "allow" : "deny").append('"');
        return xml.append(" order=\"").append(order).append("\"/>").toString();
    }
}
