/*
 * Builds outgoing invites and handles incoming ones. The constructor fills the SLP headers, puts
 * EUF-GUID, SessionID, AppID and Context in the body, and sizes the frame from its UTF-8 text.
 * dispatch passes on to the parent anything that is not an INVITE with CSeq 0 carrying both
 * EUF-GUID and Context. Otherwise it Base64-decodes Context and acts on the EUF-GUID. One value
 * starts a DisplayPictureSession for the endpoint named by the context. The other reads a file
 * header and registers an MsnFileTransfer with the dispatcher.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.core.switchboard.MsnFileTransfer;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.sip.message.SlpTextPayload;
import com.zalrelix.eim.util.bytes.Headers;
import com.zalrelix.eim.util.bytes.NumberUtil;
import com.zalrelix.eim.util.bytes.Utf8Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SlpInviteMessage extends SlpTextMessage {

    public static final String INVITE_METHOD = "INVITE";

    public SlpInviteMessage() {
    }

    public SlpInviteMessage(int identifier, String dest, String from, String callID,
            int sessionId, String euf, int appId, String data) {
        super();

        SlpTextPayload msg = new SlpTextPayload();
        setMessage(msg);

        setDest(dest);
        // The sessionId argument goes in the body header, while the frame's own session field
        // stays 0.
        setSessionId(0);
        setIdentifier(identifier);
        setFlag(0);
        setAckIdentifier(NumberUtil.randomPositiveInt());
        setAckUniqueId(0);
        setAckDataSize(0);

        msg.setMethod(INVITE_METHOD);
        msg.setRouting("MSNMSGR:" + dest);
        msg.setTo("<msnmsgr:" + dest + ">");
        msg.setFrom("<msnmsgr:" + from + ">");
        msg.setVia("MSNSLP/1.0/TLP ;branch=" + callID);
        msg.setCseqHeader(0);
        msg.setCallId(callID);
        msg.setMaxForwards(0);
        msg.setContentType("application/x-msnmsgr-sessionreqbody");

        Headers bb = new Headers();
        bb.put("EUF-GUID", euf);
        bb.putInt("SessionID", sessionId);
        bb.putInt("AppID", appId);
        bb.put("Context", data);

        // The body ends with a blank line and a NUL character, and both are counted in the sizes
        // below.
        msg.setBody(bb.toString() + "\r\n" + "\0");

        byte[] body = Utf8Util.toBytes(msg.toString());

        setDataTotalSize(body.length);
        setMessageLength(body.length);
        setAppId(0);

    }

    @Override
    protected void dispatch(Connection conn, ContactEntry contact) {
        SlpTextPayload msg = (SlpTextPayload) getMessage();
        String method = msg.getMethod();
        String euf = msg.getBodyBuffer().getValue("EUF-GUID");
        String data = msg.getBodyBuffer().getValue("Context");

        // Only CSeq 0 is handled as a new request. Other INVITEs, and those missing EUF-GUID or
        // Context, fall through to the parent.
        if (method == null || !method.equals(SlpInviteMessage.INVITE_METHOD) || msg.getCseqHeader() != 0 || euf == null || data == null) {
            super.dispatch(conn, contact);
            return;
        }

        // one byte a char: the file context is binary (sizes in little-endian, a UTF-16LE name)
        String buf = new String(Base64.getInstance(1).decode(data), java.nio.charset.StandardCharsets.ISO_8859_1);

        if (euf.equalsIgnoreCase("{A4268EEC-FEC5-49E5-95C3-F126696BDBF6}")) {
            // Drops the last character of the decoded context and uses the rest as the address to
            // look up.
            String deviceid = buf.substring(0, buf.length() - 1);
            SessionEndpoint endpoint = conn.getConfig().getSessionManager().lookup(deviceid);
            // With no endpoint registered for the address and no default set, the invite gets no
            // reply here.
            if (endpoint != null) {
                DisplayPictureSession session = new DisplayPictureSession(conn, endpoint, conn.getConfig().getSessionManager());
                conn.getConfig().getSessionManager().addSession(session);
                session.start(this, contact);
            }

        } else if (euf.equalsIgnoreCase("{5D3E02AB-6190-11D3-BBBB-00C04F795683}")) {
            byte[] bytes = null;
            try {
                // Turns the ISO-8859-1 string back into the same bytes it was built from, one byte
                // per char.
                bytes = buf.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

            try {
                // Each field is stored little-endian, so the big-endian reads of DataInputStream
                // are byte-reversed. For example, bytes 01 00 00 00 read as 0x01000000 and reverse
                // to 1.
                int headerLength = Integer.reverseBytes(in.readInt());
                int version = Integer.reverseBytes(in.readInt());
                long fileSize = Long.reverseBytes(in.readLong());
                int platform = Integer.reverseBytes(in.readInt());

                // the file name follows the 20-byte header as a null-terminated UTF-16LE string
                String wcharBuf = new String(buf.substring(20).getBytes("ISO-8859-1"), "UTF-16LE");
                // The name must contain a NUL. Without one, indexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException, which the IOException handler does not catch.
                int nameLength = wcharBuf.indexOf((char) 0);
                String fileName = wcharBuf.substring(0, nameLength);

                String sid = msg.getBodyBuffer().getValue("SessionID");
                // A missing SessionID header gives 0, and a non-numeric one makes parseInt throw
                // NumberFormatException. The cast below requires the connection's config to be a
                // Dispatcher.
                MsnFileTransfer t = new MsnFileTransfer(conn.getOwner(), contact, fileName,
                        fileSize,
                        sid == null ? 0 : Integer.parseInt(sid), this);
                ((Dispatcher) conn.getConfig()).addTransfer(t);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
