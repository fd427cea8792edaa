/*
 * Wraps a SIP-style text payload inside a binary frame. readBody first tries to parse the body as
 * a text payload and, if that reports failure, parses it again as a binary payload. getBody
 * serializes whichever payload is set back to UTF-8, or returns null when none is set.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.service.sip.message.SipMessage;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;
import com.zalrelix.eim.service.sip.message.SlpTextPayload;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;

public class SlpTextMessage extends P2PMessage {

    private SipMessage message;

    public SipMessage getMessage() {
        return message;
    }

    public void setMessage(SipMessage message) {
        this.message = message;
    }

    @Override
    protected void readBody(ByteBuffer bb) {
        message = new SlpTextPayload();
        boolean ok = message.parse(bb);

        if (!ok) {
            message = new SlpBinaryPayload();
            message.parse(bb);
        }
    }

    @Override
    protected byte[] getBody() {
        if (message == null) {
            return null;
        } else {
            return Utf8Util.toBytes(message.toString());
        }
    }
}
