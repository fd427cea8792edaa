/*
 * A message stanza with a type, a body and a thread id. toXml writes the shared attributes, then
 * the escaped body and thread, then any extensions, in that order.
 */
package com.zalrelix.eim.service.xmpp.connection.packet;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;

/**
 * A message stanza.
 */
public class ChatMessage extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error
    }

    /**
     * Normal is the default, and for it toXml passes null instead of a type name.
     */
    private Type type = Type.normal;
    private String body;
    private String threadId;

    public ChatMessage() {
    }

    public ChatMessage(final String to) {
        setTo(to);
    }

    public ChatMessage(final String to, final Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public void setThreadId(final String threadId) {
        this.threadId = threadId;
    }

    @Override
    public String toXml() {
        StringBuilder xml = new StringBuilder("<message");
        xml.append(attributesXml(type == Type.normal ? null : type.name())).append('>');
        if (body != null) {
            // Body and thread text are XML-escaped here. Extensions come after them, each
            // serialized as it is.
            xml.append("<body>").append(StringCodecUtil.escapeXml(body)).append("</body>");
        }
        if (threadId != null) {
            xml.append("<thread>").append(StringCodecUtil.escapeXml(threadId)).append("</thread>");
        }
        xml.append(extensionsXml());
        return xml.append("</message>").toString();
    }
}
