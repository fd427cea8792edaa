/*
 * Group event pairing a contact entry with a checksum; the entry is required and the checksum is
 * stored unchecked.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * User data Checksum changed (user data was updated)
 */
public final class UserChecksumList extends GroupEvent {

    private final ContactEntry user;
    private final EIMChecksum checksum;

    public UserChecksumList (ContactEntry user, EIMChecksum checksum) {
        // Only the user is checked; a null checksum is accepted and returned by getChecksum.
        if (null == user) throw new NullPointerException("user");

        this.user = user;
        this.checksum = checksum;
    }

    public ContactEntry getUser () {
        return user;
    }
    public EIMChecksum getChecksum() { return checksum; }

    public String toString() {
        return "user=" + user + ", checksum=" + checksum;
    }
}
