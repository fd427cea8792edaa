/*
 * Notification that a user moved between groups in a list. UserListGroup holds the list and the
 * source group, and this class adds the user and the target group, all of them required.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;

/**
 * User moves from group to another group in a list.
 */
public final class UserMoved extends UserListGroup {

    private final User user;
    private final Group groupTo;

    public UserMoved (UidList list, User user, Group group, Group groupTo) {
        // super() checks list and group before the user and target group below are checked.
        super (list, group);

        // The exception texts "uidUser" and "uidGroupTo" name the user and the target group.
        if (null == user) throw new NullPointerException("uidUser");
        if (null == groupTo) throw new NullPointerException("uidGroupTo");

        this.user = user;
        this.groupTo = groupTo;
    }

    public User getUser () { return user; }
    public Group getGroupTo () { return groupTo; }

    public String toString() {
        return "UserMoved" + super.toString() + ", user=" + user + ", groupTo=" + groupTo;
    }
}
