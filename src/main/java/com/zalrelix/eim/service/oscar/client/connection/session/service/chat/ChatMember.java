package com.zalrelix.eim.service.oscar.client.connection.session.service.chat;

import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * A member of a chat room.
 */
public interface ChatMember
{
    ScreenName getScreenName();
}
