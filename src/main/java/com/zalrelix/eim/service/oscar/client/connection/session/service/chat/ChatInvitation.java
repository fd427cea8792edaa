package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * An invitation of a buddy into a chat room.
 */
public interface ChatInvitation
{
    ScreenName getInviter();

    String getRoomName();

    String getMessage();

    /** Joins the room. */
    ChatRoom accept();

    void reject();
}
