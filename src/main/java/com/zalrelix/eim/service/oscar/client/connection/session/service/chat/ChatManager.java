package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

/**
 * The chat rooms of a session (chat navigation family 0x0D and chat family 0x0E).
 */
public interface ChatManager
{
    void addInvitationListener(ChatInvitationListener listener);

    void removeInvitationListener(ChatInvitationListener listener);

    /** Creates the room if need be and joins it; the room's listeners hear how it goes. */
    ChatRoom joinRoom(String name);

    /** The joined room of the name, or null. */
    ChatRoom findRoom(String name);
}
