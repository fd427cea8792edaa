/*
 * Abstract base for events that tie one contact entry to one group within a UID list. Subclasses
 * pass all three values to the constructor, which requires each to be non-null, and prefix their
 * own name to the text from toString.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupUserEvent</CODE> class represents user-group events.
 */
public abstract class GroupUserEvent extends GroupEvent {
    private final UidList list;
    private final ContactEntry user;
    private final ContactId group;

    protected GroupUserEvent(final UidList uidList,
                             final ContactEntry user, final ContactId group) {
        super();
        if (null == uidList)
            throw new NullPointerException("uidList");
        if (null == user)
            throw new NullPointerException("user");
        if (null == group)
            throw new NullPointerException("group");
        this.list = uidList;
        this.user = user;
        this.group = group;
    }

    public UidList getList() {
        return list;
    }

    public ContactEntry getUser() {
        return user;
    }

    public ContactId getGroup() {
        return group;
    }

    @Override
    public String toString() {
        // Prints only the uids of the group and user. The getUid calls rely on the constructor's
        // null checks.
        return " list=" + list +
                ", group=" + group.getUid() +
                ", user=" + user.getUid();
    }
}
