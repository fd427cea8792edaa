/*
 * Pairs a required user with a profile checksum and prints both in toString.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * The <CODE>UserChecksumEvent</CODE> class represents a checksum of the user's profile data.
 */
public final class UserChecksumEvent extends RequestBase {
    private final User user;
    private final EIMChecksum checksum;

    public UserChecksumEvent(final User user, final EIMChecksum checksum) {
        super();
        if (null == user)
            throw new NullPointerException("uidUser");
        this.user = user;
        // Only the user is checked, so the checksum may be null.
        this.checksum = checksum;
    }

    public User getUser() {
        return user;
    }

    public EIMChecksum getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return "user=" + user + ", checksum=" + checksum;
    }
}
