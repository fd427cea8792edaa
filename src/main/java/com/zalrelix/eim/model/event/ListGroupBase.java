/*
 * Base for GroupEvent subclasses tied to a list and a group. Both are required by the constructor,
 * and toString gives a fragment that subclasses append after their own name.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * Events related to presence list and group (base class)
 */
public abstract class ListGroupBase extends GroupEvent {

    private final UidList list;
    private final ContactId group;

    protected ListGroupBase (UidList list, ContactId group) {
        // The list is checked before the group, so when both are null the exception names
        // "uidList".
        if (null == list) throw  new NullPointerException("uidList");
        if (null == group) throw  new NullPointerException("group");

        this.list = list;
        this.group = group;
    }

    public UidList getList () {
        return list;
    }
    public ContactId getGroup () {
        return group;
    }

    public String toString() {
        // Begins with a space so that it can follow a subclass name directly, as in ListEventBase.
        return " list=" + list + ", group=" + group;
    }
}
