package com.zalrelix.eim.service.xmpp.connection.util;

/**
 * Escaping of text and attribute values written into the XML stream.
 */
public final class XmlStringUtils {

    private XmlStringUtils() {
    }

    /**
     * Replaces the five XML special characters by their entities; null gives null.
     */
    public static String escape(final String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
