/*
 * Notification that a checksum of user data changed. It may name a user or not, and hasNoUser
 * tells which form was built. No argument is checked, so the checksum may also be null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * User data Checksum changed (user data was updated)
 */
public final class UserChecksum extends NotifyEvent {

    private final User user;
    private final EIMChecksum checksum;

    public UserChecksum (EIMChecksum checksum) {
        // The one-argument form leaves the user null, so hasNoUser() returns true for it.
        this(null, checksum);
    }

    public UserChecksum (User uidUser, EIMChecksum checksum) {
        this.user = uidUser;
        // Neither argument is checked.
        this.checksum = checksum;
    }

    /**
     * True exactly when the stored user is null; this happens with the one-argument constructor or
     * when null is passed to the two-argument one.
     */
    public boolean hasNoUser () {
        return null == user;
    }

    public User getUser () { // null if created without user
        return user;
    }

    public EIMChecksum getChecksum() { return checksum; }

    public String toString() {
        return "user=" + user + ", checksum=" + checksum;
    }
}
