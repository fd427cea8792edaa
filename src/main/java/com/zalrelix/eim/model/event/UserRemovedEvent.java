/*
 * Notification of a user's removal from a group. The list and group go to UserListGroup, and the
 * event also holds the required user.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;

/**
 * The <CODE>UserRemovedEvent</CODE> class represents notification
 * of user removal from the group.
 */
public final class UserRemovedEvent extends UserListGroup {
    private final User user;

    public UserRemovedEvent(final UidList uidList, final User user,
                            final Group group) {
        // The base constructor runs first, so its own checks on the list and group apply before
        // the user check.
        super(uidList, group);
        if (null == user)
            throw new NullPointerException("uidUser");
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "UserRemoved" + super.toString() + ", user=" + user;
    }
}
