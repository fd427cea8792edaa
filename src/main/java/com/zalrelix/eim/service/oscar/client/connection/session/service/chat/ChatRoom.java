package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * A chat room the session is in or joining.
 */
public interface ChatRoom
{
    void addListener(ChatRoomStateListener listener);

    void removeListener(ChatRoomStateListener listener);

    /** The invitation the room was joined through, or null. */
    ChatInvitation getInvitation();

    void invite(ScreenName buddy, String message);

    void sendMessage(String text) throws ChatEncodeException;

    void leave();

    /** The room's short name and full name. */
    Info getRoomInfo();

    interface Info
    {
        String getName();

        String getFullName();
    }
}
