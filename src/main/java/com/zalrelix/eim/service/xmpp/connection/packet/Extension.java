package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A generic XML element: name, namespace, attributes, child elements and text. Incoming elements
 * the library has no own class for are kept in this form; the stream reader builds every stanza
 * from it.
 */
public class Extension implements Element2 {

    private final String elementName;
    private final String namespace;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Extension> children = new ArrayList<Extension>();
    private String text;

    public Extension(final String elementName, final String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getAttribute(final String name) {
        return attributes.get(name);
    }

    public void setAttribute(final String name, final String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<Extension> getChildren() {
        return children;
    }

    /**
     * Adds the child element and returns it.
     */
    public Extension addChild(final Extension child) {
        children.add(child);
        return child;
    }

    /**
     * First child with this element name, whatever its namespace; null if none.
     */
    public Extension getChild(final String name) {
        for (Extension child : children) {
            if (child.getElementName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Text of the first child with this name, null if there is no such child.
     */
    public String getChildText(final String name) {
        Extension child = getChild(name);
        return child == null ? null : child.getText();
    }

    /**
     * Character data directly inside this element, null if none. Text that follows a child
     * element is kept as a child without name, so mixed content keeps its order.
     */
    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    /**
     * Adds a child element holding only text and returns it.
     */
    public Extension addTextChild(final String name, final String value) {
        Extension child = new Extension(name, null);
        child.setText(value);
        addChild(child);
        return child;
    }

    /**
     * The namespace is written only where it differs from the parent's.
     */
    public String toXml() {
        return toXml(null);
    }

    String toXml(final String parentNamespace) {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(elementName);
        if (namespace != null && !namespace.equals(parentNamespace)) {
            xml.append(" xmlns=\"").append(StringCodecUtil.escapeXml(namespace)).append('"');
        }
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
            if (attr.getValue() != null) {
                xml.append(' ').append(attr.getKey()).append("=\"")
                        .append(StringCodecUtil.escapeXml(attr.getValue())).append('"');
            }
        }
        if (children.isEmpty() && text == null) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        if (text != null) {
            xml.append(StringCodecUtil.escapeXml(text));
        }
        String ns = namespace != null ? namespace : parentNamespace;
        for (Extension child : children) {
            xml.append(child.elementName.length() == 0 ? StringCodecUtil.escapeXml(child.text) : child.toXml(ns));
        }
        return xml.append("</").append(elementName).append('>').toString();
    }

    @Override
    public String toString() {
        return toXml();
    }
}
