/*
 * Writes a presence stanza from its type, show, status and priority, followed by the extensions
 * and error kept by Packet. Unset parts are left out: available gets no type attribute,
 * Show.available gets no show element, and the priority is skipped while it still holds
 * Integer.MIN_VALUE. setPhotoHash keeps the avatar update as one of those extensions.
 */
package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

/**
 * A presence stanza.
 */
public class PacketWrapper extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

        public String getValue() {
            return name();
        }
    }

    /**
     * The show element; available means none is sent.
     */
    public enum Show {
        chat, available, away, xa, dnd;

        public String getValue() {
            return name();
        }
    }

    private static final String VCARD_UPDATE_NS = "vcard-temp:x:update";

    private final Type type;
    private Show mode;
    private String status;
    /**
     * Integer.MIN_VALUE marks the priority as unset, so that exact value can never be sent.
     */
    private int priority = Integer.MIN_VALUE;

    public PacketWrapper(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The show value, null when the presence has none.
     */
    public Show getMode() {
        return mode;
    }

    public void setShow(final Show show) {
        this.mode = show;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * Advertises the avatar hash (vcard-temp:x:update), replacing an earlier one.
     */
    public void setPhotoHash(final String hash) {
        // Removing the earlier x element first leaves a single avatar hash in the stanza, however
        // often this is called.
        getExtensions().remove(getExtension("x", VCARD_UPDATE_NS));
        Extension update = new Extension("x", VCARD_UPDATE_NS);
        update.addTextChild("photo", hash);
        addExtension(update);
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<presence");
        // Available is the default presence, so its type attribute is omitted; e.g. a subscribe
        // presence gets type="subscribe".
        xml.append(attributesXml(type == Type.available ? null : type.name())).append('>');
        // A null mode and Show.available both mean no show element is written.
        if (mode != null && mode != Show.available) {
            xml.append("<show>").append(mode.name()).append("</show>");
        }
        if (status != null) {
            xml.append("<status>").append(StringCodecUtil.escapeXml(status)).append("</status>");
        }
        if (priority != Integer.MIN_VALUE) {
            xml.append("<priority>").append(priority).append("</priority>");
        }
        // Extensions such as the avatar update, then any error, come after the standard children.
        xml.append(extensionsXml());
        return xml.append("</presence>").toString();
    }
}
