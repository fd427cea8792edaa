/*
 * Builds and handles the text message that closes a session. The full constructor fills the SLP
 * headers with the session-close content type and sizes the frame from the UTF-8 text. dispatch
 * answers a received BYE with an OK and then passes the message to the parent's handling.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.sip.message.SlpTextPayload;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

public class SlpByeMessage extends SlpTextMessage {

    public static final String BYE_METHOD = "BYE";

    public SlpByeMessage() {
        setFlag(0x00);
    }

    public SlpByeMessage(int identifier, String dest, String from, String callID, int sessionId) {
        setDest(dest);
        setFlag(0x00);
        setIdentifier(identifier);
        setAckIdentifier(NumberUtil.randomPositiveInt());
        setSessionId(0);
        setAckUniqueId(0);
        setAckDataSize(0);

        SlpTextPayload msg = new SlpTextPayload();
        setMessage(msg);

        // Routing, To and From use the msnmsgr prefix, and Via's branch repeats the call id, which
        // the peer uses to match the session.
        msg.setMethod(BYE_METHOD);
        msg.setRouting("MSNMSGR:" + dest);
        msg.setTo("<msnmsgr:" + dest + ">");
        msg.setFrom("<msnmsgr:" + from + ">");
        msg.setVia("MSNSLP/1.0/TLP ;branch=" + callID);
        msg.setCseqHeader(0);
        msg.setCallId(callID);
        msg.setMaxForwards(0);
        msg.setContentType("application/x-msnmsgr-sessionclosebody");

        msg.setBody("\r\n\0");
        byte[] data = Utf8Util.toBytes(msg.toString());


        // Total size and message length both come from the encoded text, so the message goes out
        // as one unfragmented frame.
        setDataTotalSize(data.length);
        setMessageLength(data.length);
        setAppId(0);
    }

    @Override
    protected void dispatch(Connection conn, ContactEntry contact) {
        SlpTextPayload msg = (SlpTextPayload) getMessage();

        if (msg.getMethod() != null && msg.getMethod().equals(BYE_METHOD)) {
            // The OK takes a fresh number and echoes this message's identifier, ack identifier and
            // total size, so the peer can match it to its BYE.
            SlpOkMessage ok = new SlpOkMessage(SequenceGenerator.getInstance().next(), contact.getAccount().getAddress(), this);
            conn.getOwner().send(ok, true);
        }

        super.dispatch(conn, contact);
    }
}
