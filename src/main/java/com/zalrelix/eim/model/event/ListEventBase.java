/*
 * Base for list events that carry one UidList. The constructor rejects a null list, and toString
 * gives a fragment that subclasses append after their own name.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidList;

/**
 * Events related to presence list only (base class)
 */
public abstract class ListEventBase extends ListEvent {

    private final UidList list;

    protected ListEventBase (UidList list) {
        if (null == list) throw new NullPointerException("uidList");

        this.list = list;
    }

    public UidList getList () {
        return list;
    }

    public String toString() {
        // The leading space lets subclasses write "GroupAdded" + super.toString() and get
        // "GroupAdded list=...".
        return " list=" + list;
    }
}
