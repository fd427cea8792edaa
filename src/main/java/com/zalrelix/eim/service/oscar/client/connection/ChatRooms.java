/*
 * Manages the session's chat rooms, which are entered in two ways. joinRoom sends a navigation
 * create request, and a 0x09 reply connects the room from the info in its TLV 4. An accepted
 * invitation connects straight from the room info it carried. Either way, Room.connect asks the
 * session for a family 0x0E service, and the session then calls the room's createService and
 * serviceReady or serviceFailed, which drive its state. The rooms map holds live rooms by name,
 * and the invited map ties each sent invitation's cookie to its room so a cancel can be routed
 * back.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatEncodeException;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatInvitation;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatInvitationListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatManager;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoom;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoomState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoomStateListener;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.Capabilities;
import com.zalrelix.eim.service.oscar.protocol.snac.RoomInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.chat.ChatCommands;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.room.Participant;
import com.zalrelix.eim.service.room.RoomConnector;
import com.zalrelix.eim.service.room.RoomException;
import com.zalrelix.eim.service.room.RoomListener;
import com.zalrelix.eim.service.room.RoomMessage;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.util.tools.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat rooms of a session: the chat navigation service (family 0x0D on the session's server)
 * creates a room, a service redirect (01/04 with the room in TLV 1) names the chat server, and a
 * connection of the room's own runs the chat family 0x0E there. Invitations go to buddies as
 * ICBM channel-2 rendezvous with the chat capability; a rejected one comes back as a cancel.
 */
public final class ChatRooms extends AbstractService implements ChatManager
{
    /** The exchange rooms are created on. */
    private static final int EXCHANGE = 4;

    /**
     * Listeners told of each incoming room proposal; the copy-on-write list lets onRendezvous
     * iterate while listeners are added or removed.
     */
    private final List<ChatInvitationListener> invitationListeners = new CopyOnWriteArrayList<ChatInvitationListener>();
    /**
     * Live rooms by name. A room removes itself on reaching FAILED, CLOSED or CLOSED_ON_PURPOSE,
     * and a later join or accept under the same name replaces the entry.
     */
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    /** The rooms by the cookie of the invitations sent for them. */
    private final Map<ByteBlock, Room> invited = new ConcurrentHashMap<ByteBlock, Room>();
    /**
     * Source of the random 8-byte cookies that invite stores in invited.
     */
    private final SecureRandom random = new SecureRandom();

    ChatRooms(OscarConnection connection)
    {
        // Family 0x0D is the chat navigation service that joinRoom's create request is sent
        // through.
        super(connection, new ServiceConfig(1), 0x0d);
        // The rooms' connections end with the session.
        connection.addStateListener(new StateListener()
        {
            public void stateChanged(StateEvent event)
            {
                // Only the two terminal session states trigger the cleanup. Each leave sets the
                // room's leaving flag and either disconnects its connection or, when it has none
                // yet, closes the room directly.
                if (event.getNewState() != State.DISCONNECTED && event.getNewState() != State.FAILED) return;
                // The values view of a ConcurrentHashMap tolerates rooms removing themselves from
                // the map while this loop runs.
                for (ChatRoom room : rooms.values()) room.leave();
            }
        });
    }

    public void addInvitationListener(ChatInvitationListener listener)
    {
        invitationListeners.add(listener);
    }

    public void removeInvitationListener(ChatInvitationListener listener)
    {
        invitationListeners.remove(listener);
    }

    /** Creates the room (0D/08, answered by 0D/09 with the room's info in TLV 4) and joins it. */
    public ChatRoom joinRoom(String name)
    {
        // The room is registered and marked CONNECTING before the request goes out, so findRoom
        // returns it while the reply is pending. An earlier room of the same name is replaced in
        // the map but not left.
        final Room room = new Room(name, null);
        rooms.put(name, room);
        room.setState(ChatRoomState.CONNECTING);
        sendRequest(new NavCommand(name), new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                SnacPacket packet = event.getSnacPacket();
                // A reply of any subtype other than 0x09, or a 0x09 without TLV 4, fails the room,
                // which also removes it from rooms.
                Tlv info = packet.getSubtype() == 0x09 ? TlvParser.parse(packet.getBody()).getTlv(0x04) : null;
                if (info == null) room.setState(ChatRoomState.FAILED);
                else room.connect(new RoomInfo(info.getData()));
            }
        });
        // Returned before the server answers; callers follow progress through the room's state
        // listeners.
        return room;
    }

    public ChatRoom findRoom(String name)
    {
        return rooms.get(name);
    }

    /**
     * A chat rendezvous from a buddy (ICBM channel 2): type 0 proposes a room (TLV 0x2711: exchange,
     * cookie, instance; TLV 0x0C the message), type 1 cancels, here the rejection of our invitation.
     */
    public void onRendezvous(ScreenName from, int type, ByteBlock cookie, TlvBlock tlvs)
    {
        // A cancel is matched by cookie to an invitation this side sent. The remove drops the
        // cookie, so a repeated cancel does nothing, and an unknown cookie is ignored.
        if (type == 1)
        {
            Room room = invited.remove(cookie);
            if (room != null) room.invitationRejected(from.getName());
            return;
        }
        // Other types, and proposals lacking the 0x2711 room TLV, are dropped; the message TLV is
        // optional and becomes null when absent.
        if (type != 0 || !tlvs.has(0x2711)) return;
        Invitation invitation = new Invitation(from, cookie, new RoomInfo(tlvs.getTlv(0x2711).getData()), tlvs.has(0x0c) ? tlvs.getString(0x0c) : null);
        for (ChatInvitationListener listener : invitationListeners) listener.invitationReceived(this, invitation);
    }

    /** A channel-2 chat rendezvous of the type to the buddy. */
    void sendRendezvous(ScreenName buddy, ByteBlock cookie, int type, TlvBlock tlvs)
    {
        // Delegates to the session's IM service and tags the rendezvous with the chat capability.
        getConnection().getImService().sendRendezvous(buddy, cookie, type, Capabilities.CAP_CHAT, tlvs);
    }

    /**
     * A received proposal. It keeps the sender's cookie so that reject can cancel with the same
     * one.
     */
    private final class Invitation implements ChatInvitation
    {
        private final ScreenName inviter;
        private final ByteBlock cookie;
        private final RoomInfo roomInfo;
        private final String message;

        Invitation(ScreenName inviter, ByteBlock cookie, RoomInfo roomInfo, String message)
        {
            this.inviter = inviter;
            this.cookie = cookie;
            this.roomInfo = roomInfo;
            this.message = message;
        }

        public ScreenName getInviter()
        {
            return inviter;
        }

        public String getRoomName()
        {
            return StringUtil.toRoomName(roomInfo.getCookie());
        }

        public String getMessage()
        {
            return message;
        }

        public ChatRoom accept()
        {
            // Accepting skips the navigation request, because the proposal already holds the room
            // info; the room keeps this invitation for getInvitation.
            Room room = new Room(getRoomName(), this);
            rooms.put(room.name, room);
            room.setState(ChatRoomState.CONNECTING);
            room.connect(roomInfo);
            return room;
        }

        public void reject()
        {
            // Rejects with a type-1 cancel carrying the proposal's cookie and no TLVs; no room is
            // created.
            sendRendezvous(inviter, cookie, 1, new TlvBlock());
        }

        public String toString()
        {
            return "invitation from " + inviter + " to " + getRoomName();
        }
    }

    /** A room: its state and listeners, and the chat service (room.ChatRoom) of its connection once there. */
    private final class Room implements ChatRoom, OscarConnection.ServiceHandler, ChatRoom.Info, RoomListener
    {
        private final String name;
        private final Invitation invitation;
        private final List<ChatRoomStateListener> listeners = new CopyOnWriteArrayList<ChatRoomStateListener>();
        /**
         * Starts INITIALIZING. setState ignores a change to the current state, so listeners hear
         * only real transitions.
         */
        private volatile ChatRoomState state = ChatRoomState.INITIALIZING;
        /**
         * Set by connect and read by createService and invite, so both of those rely on connect
         * having run first.
         */
        private volatile RoomInfo roomInfo;
        /**
         * Set in createService; sendMessage and leave test it for null to tell whether the room's
         * connection exists yet.
         */
        private volatile com.zalrelix.eim.service.room.ChatRoom service;
        /**
         * Set by leave, so that serviceFailed reports CLOSED_ON_PURPOSE instead of CLOSED or
         * FAILED.
         */
        private volatile boolean leaving;

        Room(String name, Invitation invitation)
        {
            this.name = name;
            this.invitation = invitation;
        }

        void connect(RoomInfo info)
        {
            roomInfo = info;
            // The room info is wrapped as TLV 1 in memory; an IOException from that write is
            // rethrown unchecked.
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            try
            {
                new Tlv(0x01, info.toBlock()).write(tlv);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            // The session is asked for a family 0x0E service with that TLV. This room, as the
            // ServiceHandler, receives createService and then serviceReady or serviceFailed.
            getConnection().requestService(0x0e, tlv.toByteArray(), this);
        }

        void setState(ChatRoomState newState)
        {
            ChatRoomState old = state;
            if (old == newState) return;
            state = newState;
            // Terminal states unregister the room. The two-argument remove only drops an entry
            // that still maps to this room, so a newer room of the same name stays.
            if (newState == ChatRoomState.FAILED || newState == ChatRoomState.CLOSED || newState == ChatRoomState.CLOSED_ON_PURPOSE) rooms.remove(name, this);
            // Listeners run after the field is updated, so a listener reading the state sees the
            // new one.
            for (ChatRoomStateListener listener : listeners) listener.stateChanged(this, old, newState);
        }

        public Service createService(OscarConnection connection)
        {
            // The chat command factory is registered on the room's own connection before the chat
            // service is built.
            connection.registerFactory(new ChatCommands());
            com.zalrelix.eim.service.room.ChatRoom chat = new com.zalrelix.eim.service.room.ChatRoom(connection, new ServiceConfig(1), roomInfo);
            chat.setOwner(new RoomConnector(connection, chat, null));
            // The room listens to its chat service and relays joins, leaves and messages to its
            // own state listeners.
            chat.addListener(this);
            service = chat;
            return chat;
        }

        public void serviceReady(Service ready)
        {
            setState(ChatRoomState.INROOM);
        }

        public void serviceFailed()
        {
            // Leaving gives CLOSED_ON_PURPOSE. Otherwise a room that had reached INROOM gives
            // CLOSED, and one still CONNECTING gives FAILED, which also removes it from rooms.
            setState(leaving ? ChatRoomState.CLOSED_ON_PURPOSE : state == ChatRoomState.INROOM ? ChatRoomState.CLOSED : ChatRoomState.FAILED);
        }

        public void membersJoined(com.zalrelix.eim.service.room.ChatRoom room, Set joiners)
        {
            for (ChatRoomStateListener listener : listeners) listener.usersJoined(this, joiners);
        }

        public void membersLeft(com.zalrelix.eim.service.room.ChatRoom room, Set leavers)
        {
            for (ChatRoomStateListener listener : listeners) listener.usersLeft(this, leavers);
        }

        public void messageReceived(com.zalrelix.eim.service.room.ChatRoom room, Participant sender, RoomMessage message)
        {
            for (ChatRoomStateListener listener : listeners) listener.messageReceived(this, sender, message);
        }

        void invitationRejected(String invitee)
        {
            for (ChatRoomStateListener listener : listeners) listener.invitationRejected(this, invitee);
        }

        public void addListener(ChatRoomStateListener listener)
        {
            listeners.add(listener);
        }

        public void removeListener(ChatRoomStateListener listener)
        {
            listeners.remove(listener);
        }

        public ChatInvitation getInvitation()
        {
            return invitation;
        }

        public void invite(ScreenName buddy, String message)
        {
            // Each invitation gets a fresh random cookie, stored in invited so a cancel from the
            // buddy finds this room. In this class, entries leave the map only when such a cancel
            // arrives.
            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            ByteBlock cookie = ByteBlock.wrap(bytes);
            invited.put(cookie, this);
            // Proposal TLVs are 0x0A holding the word 1, an empty 0x0F, the optional message in
            // 0x0C, and the room info in 0x2711, which onRendezvous reads on the receiving side.
            TlvBlock tlvs = new TlvBlock();
            tlvs.add(Tlv.fromWord(0x0a, 1));
            tlvs.add(new Tlv(0x0f, new byte[0]));
            if (message != null) tlvs.add(Tlv.fromString(0x0c, message));
            tlvs.add(new Tlv(0x2711, roomInfo.toBlock()));
            sendRendezvous(buddy, cookie, 0, tlvs);
        }

        public void sendMessage(String text) throws ChatEncodeException
        {
            com.zalrelix.eim.service.room.ChatRoom chat = service;
            // Before createService has run there is no chat service to carry the text.
            if (chat == null) throw new ChatEncodeException("not in room " + name, null);
            try
            {
                // The text goes to chat.join; a RoomException from it is wrapped with the room
                // name.
                chat.join(text);
            }
            catch (RoomException e)
            {
                throw new ChatEncodeException("could not say it in room " + name, e);
            }
        }

        public void leave()
        {
            leaving = true;
            com.zalrelix.eim.service.room.ChatRoom chat = service;
            // With a connection, the room only disconnects it and leaves the state to the service
            // callbacks; without one, it closes at once as CLOSED_ON_PURPOSE.
            if (chat != null) chat.getConnection().disconnect();
            else setState(ChatRoomState.CLOSED_ON_PURPOSE);
        }

        public Info getRoomInfo()
        {
            // The room serves as its own Info, so getName and getFullName return the same string.
            return this;
        }

        public String getName()
        {
            return name;
        }

        public String getFullName()
        {
            return name;
        }

        public String toString()
        {
            return "room " + name + " " + state;
        }
    }

    /** Creates a room on the exchange (0D/08: exchange, cookie "create", instance, detail, TLV 0xD3 the name). */
    private static final class NavCommand extends SnacCommand
    {
        private final String name;

        NavCommand(String name)
        {
            super(0x0d, 0x08);
            this.name = name;
        }

        public void writeBody(OutputStream out) throws IOException
        {
            // Writes the fields in the order the class comment lists, ending with the room name as
            // TLV 0xD3.
            out.write(new byte[] { 0, EXCHANGE, 6 });
            out.write("create".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[] { (byte) 0xff, (byte) 0xff, 1, 0, 1 });
            Tlv.fromString(0xd3, name).write(out);
        }
    }
}
