package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatInvitationListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatManager;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat rooms of a session and the listeners of invitations.
 */
public final class ChatRooms implements ChatManager
{
    private final List<ChatInvitationListener> invitationListeners = new CopyOnWriteArrayList<ChatInvitationListener>();
    private final Map<String, ChatRoom> rooms = new ConcurrentHashMap<String, ChatRoom>();

    public void addInvitationListener(ChatInvitationListener listener)
    {
        invitationListeners.add(listener);
    }

    public void removeInvitationListener(ChatInvitationListener listener)
    {
        invitationListeners.remove(listener);
    }

    public ChatRoom joinRoom(String name)
    {
        throw new UnsupportedOperationException("chat rooms come with the chat services (families 0x0D, 0x0E)");
    }

    public ChatRoom findRoom(String name)
    {
        return rooms.get(name);
    }
}
