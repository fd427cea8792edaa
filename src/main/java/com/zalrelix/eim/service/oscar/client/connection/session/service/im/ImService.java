/*
 * Serves family 0x04 of a connection. onSnacPacket parses incoming messages, typing notices and
 * rendezvous, while sendMessage, sendRendezvous and sendTypingState build the outgoing 04/06 and
 * 04/14 bodies. Incoming messages and notices go through getConversation, which keeps one
 * Conversation per screen name, and are fired on that conversation. Channel-2 rendezvous go either
 * to the connection's chat manager or to the file transfer manager held here. Listener lists are
 * copy-on-write and conversations sit in a concurrent map, so registration and lookups can run
 * while events are being handled.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.ChatRooms;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.RvConnectionManager;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.Capabilities;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging service (ICBM, family 4): conversations with buddies, messages and typing notices.
 */
public class ImService extends AbstractService
{
    /**
     * Copy-on-write, so the loops in getConversation and in the send failure handler iterate a
     * snapshot while listeners change.
     */
    private final List<ImServiceListener> listeners = new CopyOnWriteArrayList<ImServiceListener>();
    /**
     * Built with this service, and called with this service as first argument for each rendezvous
     * that is not a chat invitation.
     */
    private final RvConnectionManager rvConnectionManager = new RvConnectionManager(this);
    /**
     * Keyed by ScreenName, so lookups rely on its equals and hashCode. Entries are only ever
     * added, never removed.
     */
    private final Map<ScreenName, Conversation> conversations = new ConcurrentHashMap<ScreenName, Conversation>();

    public ImService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(1), 0x04);
    }

    /** The rendezvous sessions (file transfers) of the messaging service. */
    public RvConnectionManager getRvConnectionManager()
    {
        return rvConnectionManager;
    }

    public void addImServiceListener(ImServiceListener listener)
    {
        listeners.add(listener);
    }

    public void removeImServiceListener(ImServiceListener listener)
    {
        listeners.remove(listener);
    }

    /** The conversation with the buddy; the listeners hear of it when it is new. */
    public Conversation getConversation(ScreenName buddy)
    {
        Conversation conversation = conversations.get(buddy);
        if (conversation == null)
        {
            conversation = new Conversation(buddy);
            // putIfAbsent settles a race. If another thread stored a conversation first, that one
            // is returned and only the storing thread tells the listeners, so newConversation
            // fires once per buddy.
            Conversation earlier = conversations.putIfAbsent(buddy, conversation);
            if (earlier != null) return earlier;
            for (ImServiceListener listener : listeners) listener.newConversation(this, conversation);
        }
        return conversation;
    }

    /**
     * A message from a buddy (04/07, channel 1: the sender's user info, then TLV 2 with the text
     * fragment: charset and format, then the text; TLV 4 marks an automatic response) or a typing
     * notice (04/14), handed to the conversation with the buddy.
     */
    public void onSnacPacket(SnacPacketEvent event)
    {
        SnacPacket packet = event.getSnacPacket();
        ByteBlock body = packet.getBody();
        if (packet.getSubtype() == 0x14)
        {
            // Typing notice body: 8-byte cookie, 2-byte channel, the name length at byte 10 and
            // the name from byte 11, then a 2-byte state. For the name "bob" the length is 3 and
            // the state is read at byte 14.
            ScreenName from = new ScreenName(new String(body.slice(11, body.get(10)).toByteArray(), StandardCharsets.US_ASCII));
            int state = body.getUShort(11 + body.get(10));
            // Wire value 2 is TYPING, 1 is PAUSED, and any other value is NO_TEXT, so
            // WINDOW_CLOSED never comes from here.
            TypingState typing = state == 2 ? TypingState.TYPING : state == 1 ? TypingState.PAUSED : TypingState.NO_TEXT;
            getConversation(from).fire(new TypingInfo(from, new Date(), typing));
            return;
        }
        // Only 04/07 goes on, and only on channels 0 to 2, where the channel is the 2-byte value
        // right after the 8-byte cookie.
        if (packet.getSubtype() != 0x07 || body.getUShort(8) > 2) return;
        // The sender's user info starts at byte 10, and its total size gives where the TLVs begin.
        UserInfo sender = UserInfo.read(body.sliceFrom(10));
        TlvBlock tlvs = TlvParser.parse(body.sliceFrom(10 + sender.getTotalSize()));
        if (body.getUShort(8) == 2)
        {
            // A rendezvous (TLV 5: type, cookie, capability, TLVs) for the chat rooms or the file transfers.
            ByteBlock rv = tlvs.getTlv(0x05).getData();
            ScreenName from = new ScreenName(sender.getScreenName());
            // Inside TLV 5 the type is at bytes 0-1, the cookie at 2-9, the capability at 10-25
            // and the rendezvous TLVs from 26.
            TlvBlock rvTlvs = TlvParser.parse(rv.sliceFrom(26));
            // The 16-byte capability picks the handler: CAP_CHAT goes to the connection's chat
            // manager, and anything else goes to the file transfer manager.
            if (rv.slice(10, 16).equals(Capabilities.CAP_CHAT)) ((ChatRooms) getConnection().getChatManager()).onRendezvous(from, rv.getUShort(0), rv.slice(2, 8), rvTlvs);
            else rvConnectionManager.onRendezvous(this, from, rv.getUShort(0), rv.slice(2, 8), rvTlvs);
            return;
        }
        ByteBlock data = tlvs.getTlv(0x02).getData();
        // Walks the fragments of TLV 2. Each has an id byte, a version byte and a 2-byte length,
        // and the next one starts 4 + length bytes later. The loop stops when fewer than 4 bytes
        // remain.
        for (int at = 0; at + 4 <= data.getLength(); at += 4 + data.getUShort(at + 2))
        {
            // Only fragment id 1 carries text; others, such as the id-5 fragment sendMessage
            // writes first, are skipped.
            if (data.get(at) != 0x01) continue;
            // The length counts 2 charset bytes and 2 format bytes ahead of the text, hence minus
            // 4. For 05 01 00 01 01 01 01 00 08 00 02 00 01 plus 4 text bytes, the first fragment
            // moves at to 5, the length there is 8, and 4 text bytes start at 13 with charset 2.
            int length = data.getUShort(at + 2) - 4;
            // Charset 2 decodes as UTF-16BE; any other charset decodes as ISO-8859-1.
            String text = new String(data.slice(at + 8, length).toByteArray(), data.getUShort(at + 4) == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
            ScreenName from = new ScreenName(sender.getScreenName());
            // The format is the single byte just before the text.
            ImMessage message = new ImMessage(text, data.get(at + 7), tlvs.has(0x04));
            getConversation(from).fire(new MessageReceivedEvent(from, new Date(), message));
            // Only the first text fragment becomes a message.
            return;
        }
    }

    /**
     * Sends the message on ICBM channel 1 (04/06); an ICQ account asks the server to store it
     * while the buddy is offline (TLV 6). A refusal (04/01, e.g. the buddy is not logged in)
     * goes to the listeners as a failed send.
     */
    public void sendMessage(ScreenName buddy, final OutgoingImMessage message)
    {
        // storeOffline is true when getOwnUin() is zero or more, and then TLV 6 is added to the
        // body.
        sendRequest(new IcbmCommand(0x06, buddy, message, getConnection().getOwnUin() >= 0), new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                // Only a subtype-01 reply is acted on, and any other reply is ignored. The
                // listeners get an empty evicted set.
                if (event.getSnacPacket().getSubtype() != 0x01) return;
                for (ImServiceListener listener : listeners) listener.sendAutomaticallyFailed(ImService.this, message, Collections.emptySet());
            }
        });
    }

    /**
     * Sends a rendezvous to the buddy on ICBM channel 2 (04/06, TLV 5: the type (0 propose, 1 cancel,
     * 2 accept), the cookie, the capability it is for, then its TLVs).
     */
    public void sendRendezvous(final ScreenName buddy, final ByteBlock cookie, final int type, final ByteBlock capability, final TlvBlock tlvs)
    {
        send(new SnacCommand(0x04, 0x06)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                // The rendezvous cookie doubles as the ICBM cookie, followed by channel 2 and the
                // normalized name behind a one-byte length.
                cookie.writeTo(out);
                out.write(new byte[] { 0, 2 });
                byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
                out.write(name.length);
                out.write(name);
                ByteArrayOutputStream rv = new ByteArrayOutputStream();
                // The type goes out as two big-endian bytes, so 2 is written as 00 02.
                rv.write(new byte[] { (byte) (type >> 8), (byte) type });
                cookie.writeTo(rv);
                capability.writeTo(rv);
                tlvs.write(rv);
                // TLV 5 holds type, cookie, capability and TLVs in the layout onSnacPacket reads
                // back.
                new Tlv(0x05, rv.toByteArray()).write(out);
            }
        });
    }

    /** Sends a typing notice (04/14). */
    public void sendTypingState(ScreenName buddy, TypingState state)
    {
        // storeOffline is false, and the typing body ends after the state without reaching the TLV
        // part.
        send(new IcbmCommand(0x14, buddy, state, false));
    }

    /** An ICBM command to one buddy: a channel-1 message or a typing notice. */
    private static final class IcbmCommand extends SnacCommand
    {
        private final ScreenName buddy;
        /**
         * Either a TypingState or an OutgoingImMessage; writeBody checks for TypingState and casts
         * anything else to OutgoingImMessage.
         */
        private final Object content;
        private final boolean storeOffline;

        IcbmCommand(int subtype, ScreenName buddy, Object content, boolean storeOffline)
        {
            super(0x04, subtype);
            this.buddy = buddy;
            this.content = content;
            this.storeOffline = storeOffline;
        }

        public void writeBody(OutputStream out) throws IOException
        {
            // Eight zero bytes as the cookie, then channel 1 as two bytes. Typing notices use the
            // same prefix.
            out.write(new byte[8]);
            out.write(0);
            out.write(1);
            byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
            out.write(name.length);
            out.write(name);
            if (content instanceof TypingState)
            {
                int state = ((TypingState) content).ordinal();
                out.write(0);
                // The ordinal is the wire value, so TYPING goes out as 2; WINDOW_CLOSED (ordinal
                // 3) goes out as 0, the same as NO_TEXT.
                out.write(state > 2 ? 0 : state);
                return;
            }
            OutgoingImMessage message = (OutgoingImMessage) content;
            // Text always goes out as UTF-16BE with charset 2, which onSnacPacket decodes the same
            // way.
            byte[] text = message.getText().getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Fragment id 5, version 1, length 1 and one capability byte 1, ahead of the text
            // fragment.
            data.write(new byte[] { 5, 1, 0, 1, 1 });
            // The length is the text bytes plus 4 for charset and format, written high byte first.
            // A 2-character text is 4 bytes, so the length is 8.
            data.write(new byte[] { 1, 1, (byte) ((text.length + 4) >> 8), (byte) (text.length + 4), 0, 2, 0, (byte) message.getFormat() });
            data.write(text);
            TlvBlock tlvs = new TlvBlock();
            tlvs.add(new Tlv(0x02, data.toByteArray()));
            // Empty TLVs 3, 4 and 6 act as flags and follow TLV 2 in that order when set.
            if (message.isRequestAck()) tlvs.add(new Tlv(0x03, new byte[0]));
            if (message.isAutoResponse()) tlvs.add(new Tlv(0x04, new byte[0]));
            if (storeOffline) tlvs.add(new Tlv(0x06, new byte[0]));
            tlvs.write(out);
        }
    }
}
