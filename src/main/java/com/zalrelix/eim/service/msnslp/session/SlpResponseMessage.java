/*
 * Builds a status reply to a received SIP-style message, such as the 200 sent when a display
 * picture session starts. Addresses are swapped; Via, Call-ID, Max-Forwards and content type are
 * copied; and CSeq is raised by one. The body carries only the request's SessionID, or -1 when it
 * is absent. Frame sizes come from the UTF-8 text of the binary payload, and the package-private
 * no-argument form lets the parser create an empty instance.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.service.sip.message.SipMessage;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

public class SlpResponseMessage extends SlpTextMessage {

    SlpResponseMessage() {
    }

    public SlpResponseMessage(int status, int identifier, String dest, SipMessage msg) {
        SlpBinaryPayload p = new SlpBinaryPayload();
        p.setStatusCode(status);

        p.setTo(msg.getFrom());
        p.setFrom(msg.getTo());
        p.setVia(msg.getVia());
        p.setCseqHeader(msg.getCseqHeader() + 1);
        p.setCallId(msg.getCallId());
        p.setMaxForwards(msg.getMaxForwards());
        p.setContentType(msg.getContentType());

        int sessionId = msg.getBodyBuffer().getIntOrDefault("SessionID", -1);
        Headers bb = new Headers();
        bb.putInt("SessionID", sessionId);

        p.setBody(bb.toString() + "\r\n" + "\0");


        byte[] body = Utf8Util.toBytes(p.toString());

        setMessage(p);
        setIdentifier(identifier);
        setDataTotalSize(body.length);
        setMessageLength(body.length);
        setAckIdentifier(NumberUtil.randomPositiveInt());
        setDest(dest);
    }
}
