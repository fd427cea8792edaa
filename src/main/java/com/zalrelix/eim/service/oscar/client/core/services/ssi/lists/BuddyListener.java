/*
 * Callbacks for buddy-list events: a buddy added to, removed from or updated in a named group,
 * checked or renamed, plus two boolean checks on whether sending to or receiving from a buddy is
 * permitted.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;

public interface BuddyListener {
    public void onBuddyAdded(ScreenName buddy, String groupName);

    public void onBuddyRemoved(ScreenName buddy, String groupName);

    public boolean canSendTo(ScreenName recipient, ContactContext context);

    public boolean canReceiveFrom(ScreenName buddy, ContactContext context);

    public void onBuddyUpdated(ScreenName buddy, String group);

    public void onBuddyChecked(ScreenName name);
    
    public void onBuddyRenamed(ScreenName oldName, String newName);
}
