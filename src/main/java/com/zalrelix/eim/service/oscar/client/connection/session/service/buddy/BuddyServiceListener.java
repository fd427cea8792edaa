package com.zalrelix.eim.service.oscar.client.connection.session.service.buddy;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;

/**
 * Hears buddies come online (03/0B) and go offline (03/0C).
 */
public interface BuddyServiceListener
{
    void buddyOnline(BuddyService service, ScreenName buddy, UserInfo info);

    void buddyOffline(BuddyService service, ScreenName buddy);
}
