package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.Set;

/**
 * Hears the messaging service: new conversations, buddy info, failed automatic sends.
 */
public interface ImServiceListener
{
    void newConversation(ImService service, Conversation conversation);

    void buddyInfoUpdated(ImService service, ScreenName screenName, ImBuddyInfo info);

    void sendAutomaticallyFailed(ImService service, ImMessage message, Set evicted);
}
