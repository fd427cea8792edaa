/*
 * Turns a received frame into the matching message type and joins split text messages.
 * parseMessage skips past the first blank line and reads the identifier, sizes and flag from the
 * 48-byte little-endian binary header after it. It then picks a class from the flag bits in a
 * fixed order, and parse lets that object read the whole frame. Fragments wait in a shared map
 * keyed by session and identifier until the last piece completes them.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.service.sip.message.SipMessage;
import com.zalrelix.eim.service.sip.message.SlpBinaryPayload;
import com.zalrelix.eim.service.sip.message.SlpTextPayload;
import com.zalrelix.eim.util.bytes.ByteBufferUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SlpMessageParser {

    /**
     * Shared by all callers and synchronized per call; it holds the first fragment of each message
     * not yet complete.
     */
    private static Map sessions = Collections.synchronizedMap(new HashMap());

    public static P2PMessage parse(byte[] data) {
        P2PMessage msg = parseMessage(data);
        msg.parse(data);

        if (msg instanceof SlpFragmentMessage) {
            // the fragments of one message share its session and identifier
            Long key = Long.valueOf(((long) msg.getSessionId() << 32) | (msg.getIdentifier() & 0xFFFFFFFFL));
            if (msg.getDataOffset() != 0) {
                SlpFragmentMessage master = (SlpFragmentMessage) sessions.get(key);
                if (master == null) {
                    // A later fragment with no stored first piece is returned alone, still
                    // incomplete.
                    return msg;
                }
                master.append((SlpFragmentMessage) msg);
                if (master.getDataTotalSize() == master.getMessageLength()) {
                    // Once the message is complete the entry is dropped, so the key can be reused.
                    sessions.remove(key);
                }
                return master;
            } else {
                // A first fragment replaces any earlier entry under the same key.
                sessions.put(key, (SlpFragmentMessage) msg);
            }
        }

        return msg;

    }

    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    private static P2PMessage parseMessage(byte[] data) {
        ByteBuffer seperator = Utf8Util.encode("\r\n\r\n");
        // This is the offset just past the first CRLF CRLF, where the binary header begins.
        int headerOffset = ByteBufferUtil.indexOf(ByteBuffer.wrap(data), seperator) + seperator.remaining();

        ByteBuffer bb1 = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        // Throws IndexOutOfBoundsException if fewer than 48 bytes follow the blank line.
        bb1.put(data, headerOffset, 48);
        bb1.flip();
        // Header offsets: identifier at 0, total size at 16, message length at 24, flag at 28.
        int identifier = bb1.getInt(0);
        int flag = bb1.getInt(28);
        int messageLength = bb1.getInt(24);
        long dataTotalSize = bb1.getLong(16);

        headerOffset += 48;

        ByteBuffer bb2 = ByteBuffer.allocate(4);
        bb2.put(data, data.length - 4, 4);
        bb2.flip();
        int footer = bb2.getInt(0);

        P2PMessage ret = null;
        // Order matters, because a flag with several of these bits set takes the first match; 2
        // wins over 128, 64 and 32.
        if (hasFlag(flag, 2)) {
            ret = new SlpOkMessage();
        } else if (hasFlag(flag, 128)) {
            ret = new SlpAckMessage(flag);
        } else if (hasFlag(flag, 64)) {
            ret = new SlpAckMessage(flag);
        } else if (hasFlag(flag, 32)) {
            ret = new SlpDataMessage();
        } else if (hasFlag(flag, 0) && dataTotalSize == 4 && messageLength == 4 && identifier != 0) {
            ret = new P2PEmptyMessage();
        } else if (hasFlag(flag, 0) && identifier == 0) {
            // A text message that fits in one frame is parsed once here only to read its method
            // and choose the subclass. The chosen object is parsed again in parse.
            if (dataTotalSize == messageLength) {
                SlpTextMessage r = new SlpTextMessage();
                r.parse(data);
                SipMessage sm = r.getMessage();
                ret = r;
                if (sm instanceof SlpTextPayload) {
                    String method = ((SlpTextPayload) r.getMessage()).getMethod();
                    if (method != null && method.equals(SlpByeMessage.BYE_METHOD)) {
                        ret = new SlpByeMessage();
                    } else if (method != null && method.equals(SlpInviteMessage.INVITE_METHOD)) {
                        ret = new SlpInviteMessage();
                    }
                } else if (sm instanceof SlpBinaryPayload) {
                    // A body that did not parse as text is handled as a response.
                    ret = new SlpResponseMessage();
                }

            } else {
                ret = new SlpFragmentMessage();
            }

        } else {
            // Any other frame, which here has a nonzero identifier, is read as data.
            ret = new SlpDataMessage();
        }

        return ret;
    }
}
