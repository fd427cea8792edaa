/*
 * Request to move a user from one group to another within a list. The list, user and source group
 * go to GroupUserEvent, and this class adds a required target group.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * Move user from group to another group in a list.
 */
public final class UserMove extends GroupUserEvent {

    /**
     * Not declared final, but it is assigned only in the constructor shown.
     */
    private ContactId groupTo;

    public UserMove (UidList list, ContactEntry user, ContactId group, ContactId groupTo) {
        super (list, user, group);

        // The target group is checked after super(), so errors in list, user or source group are
        // reported first.
        if (null == groupTo) throw new NullPointerException("groupTo");

        this.groupTo = groupTo;
    }

    public ContactId getGroupTo () { return groupTo; }

    public String toString() {
        // Prints only the target group's uid, not the whole ContactId; this is safe to call
        // because groupTo was checked for null.
        return "UserMove" + super.toString() + " groupTo=" + groupTo.getUid();
    }
}
