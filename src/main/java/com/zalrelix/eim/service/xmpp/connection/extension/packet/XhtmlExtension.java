package com.zalrelix.eim.service.xmpp.connection.extension.packet;

import com.zalrelix.eim.service.xmpp.connection.packet.Element2;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The XHTML-IM element of a message (XEP-0071): one or more XHTML body elements, kept as XML text.
 */
public class XhtmlExtension implements Element2 {

    public static final String NAMESPACE = "http://jabber.org/protocol/xhtml-im";
    private static final String BODY_START = "<body xmlns=\"http://www.w3.org/1999/xhtml\">";

    private final List<String> bodies = new ArrayList<String>();

    /**
     * Reads the bodies of a received html element.
     */
    public static XhtmlExtension from(final Extension html) {
        XhtmlExtension ext = new XhtmlExtension();
        for (Extension child : html.getChildren()) {
            if ("body".equals(child.getElementName())) {
                ext.bodies.add(child.toXml());
            }
        }
        return ext;
    }

    /**
     * Adds a body; markup that is not a body element yet is put into one.
     */
    public void setBody(final String body) {
        bodies.add(body.trim().startsWith("<body") ? body : BODY_START + body + "</body>");
    }

    public Iterator getBodies() {
        return bodies.iterator();
    }

    public String getElementName() {
        return "html";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<html xmlns=\"" + NAMESPACE + "\">");
        for (String body : bodies) {
            xml.append(body);
        }
        return xml.append("</html>").toString();
    }
}
