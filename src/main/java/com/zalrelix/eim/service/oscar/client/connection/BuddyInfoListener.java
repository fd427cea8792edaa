package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.beans.PropertyChangeEvent;

/**
 * Hears changes of what the session knows of buddies.
 */
public interface BuddyInfoListener
{
    void buddyInfoChanged(BuddyInfoManager manager, ScreenName buddy, BuddyInfo info, PropertyChangeEvent event);

    void buddyStatusUpdated(BuddyInfoManager manager, ScreenName buddy, BuddyInfo info);
}
