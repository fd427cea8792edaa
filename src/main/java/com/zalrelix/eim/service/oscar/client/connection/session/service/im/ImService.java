package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer.RvConnectionManager;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging service (ICBM, family 4): conversations with buddies, messages and typing notices.
 */
public class ImService extends AbstractService
{
    private final List<ImServiceListener> listeners = new CopyOnWriteArrayList<ImServiceListener>();
    private final RvConnectionManager rvConnectionManager = new RvConnectionManager();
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
            Conversation earlier = conversations.putIfAbsent(buddy, conversation);
            if (earlier != null) return earlier;
            for (ImServiceListener listener : listeners) listener.newConversation(this, conversation);
        }
        return conversation;
    }

    /** Sends the message on ICBM channel 1 (04/06). */
    public void sendMessage(ScreenName buddy, OutgoingImMessage message)
    {
        send(new IcbmCommand(0x06, buddy, message));
    }

    /** Sends a typing notice (04/14). */
    public void sendTypingState(ScreenName buddy, TypingState state)
    {
        send(new IcbmCommand(0x14, buddy, state));
    }

    /** An ICBM command to one buddy: a channel-1 message or a typing notice. */
    private static final class IcbmCommand extends SnacCommand
    {
        private final ScreenName buddy;
        private final Object content;

        IcbmCommand(int subtype, ScreenName buddy, Object content)
        {
            super(0x04, subtype);
            this.buddy = buddy;
            this.content = content;
        }

        public void writeBody(OutputStream out) throws IOException
        {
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
                out.write(state > 2 ? 0 : state);
                return;
            }
            OutgoingImMessage message = (OutgoingImMessage) content;
            byte[] text = message.getText().getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(new byte[] { 5, 1, 0, 1, 1 });
            data.write(new byte[] { 1, 1, (byte) ((text.length + 4) >> 8), (byte) (text.length + 4), 0, 2, 0, (byte) message.getFormat() });
            data.write(text);
            TlvBlock tlvs = new TlvBlock();
            tlvs.add(new Tlv(0x02, data.toByteArray()));
            if (message.isRequestAck()) tlvs.add(new Tlv(0x03, new byte[0]));
            if (message.isAutoResponse()) tlvs.add(new Tlv(0x04, new byte[0]));
            tlvs.write(out);
        }
    }
}
