/*
 * Reads the mail-count notification sent after login. The body is parsed as a header block. From
 * its Mail-Data value, the number in the first IU element and the number in the first OU element
 * are taken by regular expression. Each count stays 0 when Mail-Data or its element is missing.
 * The message goes to the dispatcher without the owner.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mail counts sent after login (text/x-msmsgsinitialmdatanotification): the Mail-Data XML
 * holds the unread mails of the inbox (IU) and of the other folders (OU).
 */
public class Ping extends Message {
    private Integer inboxUnread = Integer.valueOf(0);
    private Integer foldersUnread = Integer.valueOf(0);

    @Override
    protected void parseBody(ByteBuffer buffer) {
        Headers body = new Headers();
        body.parse(Utf8Util.decode(buffer));
        String data = body.getValue("Mail-Data");
        if (data != null) {
            inboxUnread = count(data, "IU");
            foldersUnread = count(data, "OU");
        }
    }

    private static Integer count(String xml, String tag) {
        // Only plain digits between the tags match, so "<IU>-1</IU>" or a value with spaces gives
        // 0. A number above Integer.MAX_VALUE throws NumberFormatException.
        Matcher m = Pattern.compile("<" + tag + ">(\\d+)</" + tag + ">").matcher(xml);
        return Integer.valueOf(m.find() ? Integer.parseInt(m.group(1)) : 0);
    }

    public Integer getInboxUnread() {
        return inboxUnread;
    }

    public Integer getFoldersUnread() {
        return foldersUnread;
    }

    @Override
    protected void dispatch(Connection connection, ContactEntry contact) {
        ((Dispatcher) connection.getConfig()).handleMessage(this, contact);
    }
}
