/*
 * List event saying that a group was added; ListEventBase requires the list and this class also
 * requires the group's ContactId.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * Group added to a list.
 */
public final class GroupAdded extends ListEventBase {

    private final ContactId group;

    public GroupAdded (UidList list, ContactId group) {
        super (list);

        // Checked after super(), so a null list is reported before a null group.
        if (null == group) throw new NullPointerException("group");

        this.group = group;
    }

    /**
     * Never null, since the constructor rejects null.
     */
    public ContactId getGroup() { return group; }

    public String toString() { return "GroupAdded" + super.toString() + ", group=" + group; }
}
