/*
 * Chooses and builds a Message subclass for a complete raw payload from its Content-Type header.
 * parse decodes the bytes as UTF-8, extracts the header value, tries the invite and P2P parsers
 * first, and otherwise instantiates a class from the content-type table, then lets each non-P2P
 * message parse its headers from the raw bytes. Exceptions from any step reach the caller.
 */
package com.zalrelix.eim.service.message;

import com.zalrelix.eim.service.invitation.InvitationParser;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SlpMessageParser;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the body of a network message. Requires complete data
 * (all the data contained within a payload).
 */
class PayloadParser {

    /**
     * Captures the rest of the first Content-Type line up to its CRLF, parameters included, such
     * as "text/plain; charset=UTF-8".
     */
    private static Pattern contentTypePattern = Pattern.compile("Content-Type:\\s*(.*)\r\n");
    /**
     * Insertion order matters: findParserClass scans keys in this order for a prefix match, and
     * the empty key, which every value starts with, must stay last as the catch-all.
     */
    private static Map parserTypes = new LinkedHashMap();

    static {
        parserTypes.put("text/plain", Event.class);
        parserTypes.put("text/x-msmsgscontrol", Update.class);
        parserTypes.put("text/x-msnmsgr-datacast", Announcement.class);
        parserTypes.put("text/x-msmsgsprofile", ProfileMessage.class);
        parserTypes.put("text/x-msmsgsinitialmdatanotification", Ping.class);
        parserTypes.put("text/x-msmsgsinitialemailnotification", InitialEmailNotification.class);
        parserTypes.put("text/x-msmsgsemailnotification", ActiveMailNotification.class);
        parserTypes.put("text/x-msmsgsactivemailnotification", Reply.class);
        parserTypes.put("application/x-msmsgssystemmessage", ProfileMessage.class);
        parserTypes.put("text/x-msmsgsoimnotification", ProfileMessage.class);
        // Used when there is no Content-Type header, since extractContentType then returns an
        // empty string that matches this key exactly.
        parserTypes.put("", Command.class);
    }

    /**
     * Prevent instantiation of PayloadParser class
     */
    private PayloadParser() {
    }

    /**
     * Parses a network message.
     *
     * @param data raw data
     * @return parsed message
     */
    public static Message parse(byte[] data) throws Exception {

        String dataToDecode = Utf8Util.decode(data);

        String contentTypeValue = extractContentType(dataToDecode);
        Message message = createSpecialParser(contentTypeValue, data, dataToDecode);
        if (message == null) {
            // The chosen class needs an accessible no-argument constructor; failures from
            // newInstance propagate to the caller.
            message = (Message) findParserClass(contentTypeValue).newInstance();
        }
        if (!(message instanceof P2PMessage)) {
            message.parseHeaders(data);
        }
        return message;
    }

    private static String extractContentType(String dataToDecode) {
        // Parse the content type to identify and create a message object
        Matcher matcher = contentTypePattern.matcher(dataToDecode);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private static Message createSpecialParser(String contentTypeValue, byte[] data, String dataToDecode) {
        // Invitations are parsed from the decoded text, while P2P payloads go to SlpMessageParser
        // as raw bytes; both checks use prefixes, so parameters after the type are ignored.
        if (contentTypeValue.startsWith("text/x-msmsgsinvite")) {
            return InvitationParser.parse(dataToDecode);
        } else if (contentTypeValue.startsWith("application/x-msnmsgrp2p")) {
            return SlpMessageParser.parse(data);
        }
        return null;
    }

    private static Class findParserClass(String controlType) {
        // Exact match first; for "text/plain; charset=UTF-8" that fails and the prefix scan below
        // returns Event through the "text/plain" key.
        Class parserClass = (Class) parserTypes.get(controlType);
        if (parserClass == null) {
            for (Iterator i = parserTypes.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (controlType.startsWith((String) entry.getKey())) {
                    parserClass = ((Class) entry.getValue());
                    break;
                }
            }
        }
        return parserClass;
    }
}
