package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;

/**
 * User add completed
 *
 * @see    UserAdd
 */
public final class UserAdded extends UserListGroup {

    private final ContactEntry user;

    /**
     * The superclass checks list and group before user. toString calls user.getUid, which depends
     * on user being non-null.
     */
    public UserAdded (UidList list, ContactEntry user, Group group) {
        super (list, group);

        if (null == user) throw new NullPointerException("user");

        this.user = user;
    }

    /**
     * Get user for whom this is the result
     * @return user
     */
    public ContactEntry getUser() {
        return user;
    }

    public String toString() {
        return "UserAdded" + super.toString() + ", user=" + user.getUid();
    }
}
