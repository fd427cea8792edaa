/*
 * Base for list events that carry a UidList and a Group, both required. toString gives a fragment
 * that subclasses append after their own name.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;

/**
 * Events related to presence list and group (base class)
 */
public abstract class UserListGroup extends ListEvent {

    private final UidList list;
    private final Group group;

    protected UserListGroup (UidList list, Group group) {
        // The list is checked first, so when both are null the exception names "uidList".
        if (null == list) throw  new NullPointerException("uidList");
        if (null == group) throw  new NullPointerException("uidGroup");

        this.list = list;
        this.group = group;
    }

    public UidList getList() { return list; }
    public Group getGroup() { return group; }

    /**
     * The leading space lets "UserMoved" + super.toString() read as "UserMoved list=...,
     * group=...".
     */
    public String toString() { return " list=" + list + ", group=" + group; }
}
