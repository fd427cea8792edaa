package com.zalrelix.eim.service.xmpp.connection.packet;

/**
 * An IQ stanza. Subclasses write the child element that carries the request or answer.
 */
public abstract class Query extends Packet {

    public enum Type {
        GET("get"), SET("set"), RESULT("result"), ERROR("error");

        private final String value;

        private Type(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The type for an iq type attribute; an unknown or missing one is GET.
         */
        public static Type fromValue(final String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return GET;
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    /**
     * The child element of the IQ, empty if it has none.
     */
    public abstract String getChildXml();

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<iq");
        xml.append(attributesXml(type.getValue())).append('>');
        String child = getChildXml();
        if (child != null) {
            xml.append(child);
        }
        if (getError() != null) {
            xml.append(getError().toXml());
        }
        return xml.append("</iq>").toString();
    }
}
