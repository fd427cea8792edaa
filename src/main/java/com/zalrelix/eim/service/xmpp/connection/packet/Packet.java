/*
 * Holds what message, presence and IQ stanzas share: from and to addresses, an id, an optional
 * error and a list of extension elements. Subclasses implement toXml and can build on
 * attributesXml for the opening tag's attributes and extensionsXml for the body. PacketWrapper
 * uses both, while Query writes its child and the error itself. Each new packet gets its id from a
 * per-run prefix plus a counter shared by all packets. The nested Error writes the stanza error
 * element with its condition and text in the stanza-errors namespace.
 */
package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the three stanza kinds (message, presence, IQ): addresses, id, error and the extension
 * elements they carry.
 */
public abstract class Packet {

    /**
     * Built once when the class loads, from the low 24 bits of System.nanoTime in base 36, so it
     * varies between runs. The largest value, 0xffffff, gives "9zldr", so the prefix is "x", at
     * most five digits and a dash.
     */
    private static final String ID_PREFIX = "x" + Long.toString(System.nanoTime() & 0xffffff, 36) + "-";
    /**
     * Shared by every packet; incrementAndGet gives each new packet a distinct number, starting at
     * 1, even across threads.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private String from;
    private String to;
    /**
     * Assigned at construction, e.g. x9zldr-1 and then x9zldr-2. setPacketId can replace it, as
     * MailQuery does when it adds its prefix.
     */
    private String packetId = ID_PREFIX + ID_COUNTER.incrementAndGet();
    private Error error;
    /**
     * Kept in insertion order, and that is the order extensionsXml writes them. getExtensions
     * returns this live list, so callers such as setPhotoHash change it directly.
     */
    private final List<Element2> extensions = new ArrayList<Element2>();

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(final String packetId) {
        this.packetId = packetId;
    }

    /**
     * The error the stanza carries, null unless its type is error.
     */
    public Error getError() {
        return error;
    }

    public void setError(final Error error) {
        this.error = error;
    }

    public Collection<Element2> getExtensions() {
        return extensions;
    }

    public void addExtension(final Element2 extension) {
        extensions.add(extension);
    }

    /**
     * First extension with this element name and namespace, null if none.
     */
    public Element2 getExtension(final String elementName, final String namespace) {
        // Both the name and the namespace must match exactly. namespace must not be null because
        // equals is called on it; an extension whose own namespace is null just does not match.
        for (Element2 ext : extensions) {
            if (ext.getElementName().equals(elementName) && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    /**
     * First extension in this namespace, null if none.
     */
    public Element2 getExtension(final String namespace) {
        for (Element2 ext : extensions) {
            if (namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public abstract String toXml();

    /**
     * Opening tag attributes shared by all stanzas: id, to, from and, if given, the type.
     */
    protected String attributesXml(final String type) {
        StringBuilder xml = new StringBuilder();
        // Each attribute is written only when it is set, so a packet whose id was set to null
        // carries no id. Values are escaped, but type is appended as given, and the callers shown
        // pass it from their enums.
        if (packetId != null) {
            xml.append(" id=\"").append(StringCodecUtil.escapeXml(packetId)).append('"');
        }
        if (to != null) {
            xml.append(" to=\"").append(StringCodecUtil.escapeXml(to)).append('"');
        }
        if (from != null) {
            xml.append(" from=\"").append(StringCodecUtil.escapeXml(from)).append('"');
        }
        if (type != null) {
            xml.append(" type=\"").append(type).append('"');
        }
        return xml.toString();
    }

    /**
     * The extensions followed by the error, as they are written inside the stanza.
     */
    protected String extensionsXml() {
        StringBuilder xml = new StringBuilder();
        for (Element2 ext : extensions) {
            xml.append(ext.toXml());
        }
        // The error always follows all the extensions.
        if (error != null) {
            xml.append(error.toXml());
        }
        return xml.toString();
    }

    @Override
    public String toString() {
        // Printing a packet gives its full stanza XML.
        return toXml();
    }

    /**
     * A stanza error: its type, the defined condition, an optional text and the legacy code.
     */
    public static class Error {

        private final String type;
        private final String condition;
        private final String text;
        private final int code;

        /**
         * code is the legacy numeric code; zero or below means no code attribute is written.
         */
        public Error(final String type, final String condition, final String text, final int code) {
            this.type = type;
            this.condition = condition;
            this.text = text;
            this.code = code;
        }

        public String getCondition() {
            return condition;
        }

        public String getText() {
            return text;
        }

        /**
         * For type cancel, condition item-not-found, no text and code 404, this yields <error
         * code="404" type="cancel"><item-not-found
         * xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error>.
         */
        String toXml() {
            StringBuilder xml = new StringBuilder("<error");
            if (code > 0) {
                xml.append(" code=\"").append(code).append('"');
            }
            if (type != null) {
                xml.append(" type=\"").append(type).append('"');
            }
            xml.append('>');
            if (condition != null) {
                // The condition string becomes the name of an empty child element in the
                // stanza-errors namespace.
                xml.append('<').append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
            }
            if (text != null) {
                xml.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
                        .append(StringCodecUtil.escapeXml(text)).append("</text>");
            }
            return xml.append("</error>").toString();
        }

        @Override
        public String toString() {
            // Short form for logs, e.g. conflict(409) followed by the text, or "error" when no
            // condition is set.
            return (condition != null ? condition : "error") + (code > 0 ? "(" + code + ")" : "")
                    + (text != null ? " " + text : "");
        }
    }
}
