package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

import java.util.Set;

/**
 * Hears a chat room: its state, members, messages and rejected invitations.
 */
public interface ChatRoomStateListener
{
    void stateChanged(ChatRoom room, ChatRoomState oldState, ChatRoomState newState);

    void usersJoined(ChatRoom room, Set users);

    void usersLeft(ChatRoom room, Set users);

    void messageReceived(ChatRoom room, ChatMember author, ChatMessage message);

    void invitationRejected(ChatRoom room, String invitee);
}
