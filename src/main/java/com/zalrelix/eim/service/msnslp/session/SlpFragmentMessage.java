/*
 * Holds a text message that arrives split across frames. The parser keeps the first fragment and
 * feeds later ones to append, which copies each payload at the current length and grows the array
 * up to the declared total. Once the length equals the total, dispatch rebuilds the whole as a
 * text, BYE or INVITE message according to its method and dispatches that. An incomplete message
 * goes to the parent's handling.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.sip.message.SipMessage;
import com.zalrelix.eim.service.sip.message.SlpTextPayload;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SlpFragmentMessage extends P2PMessage {

    public static final int MAX_CHUNK_SIZE = 1202;
    private byte[] payload;

    @Override
    protected byte[] getBody() {
        return payload;
    }

    @Override
    protected void readBody(ByteBuffer bb) {
        payload = new byte[getMessageLength()];
        bb.get(payload, 0, getMessageLength());
    }

    protected void append(SlpFragmentMessage msg) {
        int length = msg.getMessageLength();
        int offset = getMessageLength();
        // Rejects fragments whose length is negative or larger than their own payload, and any
        // that would run past the declared total. The long cast keeps offset plus length from
        // overflowing.
        if (length < 0 || msg.payload == null || length > msg.payload.length
                || offset < 0 || (long) offset + length > getDataTotalSize()) {
            throw new IllegalArgumentException("fragment exceeds declared message size");
        }
        int needed = offset + length;
        if (needed > this.payload.length) {
            // Grows to what is needed or double the current size, whichever is larger, but never
            // past the total. Example: 2404 bytes held, a 596-byte fragment and a 3000 total give
            // min(max(3000, 4808), 3000) = 3000.
            long grown = Math.min(Math.max((long) needed, (long) this.payload.length * 2), getDataTotalSize());
            this.payload = Arrays.copyOf(this.payload, (int) grown);
        }
        System.arraycopy(msg.payload, 0, this.payload, offset, length);
        // Fragments are placed one after another in arrival order; each fragment's own data offset
        // is not read here.
        setMessageLength(needed);
    }

    @Override
    protected String getBodyText() {
        return DbgEx.toString(payload, true);
    }

    @Override
    protected void dispatch(Connection conn, ContactEntry contact) {
        if (getMessageLength() == getDataTotalSize()) {
            SlpTextMessage p = new SlpTextMessage();
            p.copyFrom(this);

            SipMessage sipmsg = p.getMessage();
            // A body that parsed as a binary payload stays a plain SlpTextMessage.
            if (sipmsg instanceof SlpTextPayload) {
                SlpTextPayload pp = (SlpTextPayload) sipmsg;
                if (pp.getMethod() != null && pp.getMethod().equals(SlpByeMessage.BYE_METHOD)) {
                    p = new SlpByeMessage();
                    p.copyFrom(this);
                } else if (pp.getMethod() != null && pp.getMethod().equals(SlpInviteMessage.INVITE_METHOD)) {
                    p = new SlpInviteMessage();
                    p.copyFrom(this);
                }
            }

            p.dispatch(conn, contact);
        } else {

            super.dispatch(conn, contact);
        }
    }
}
