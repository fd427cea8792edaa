/*
 * Group-removal event built on ListEventBase that also carries the removed Group. The group is
 * required, and toString appends it after the base text.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupRemovedEvent</CODE> class represents unsolicited
 * group removal event.
 */
public final class GroupRemovedEvent extends ListEventBase {
    private final Group group;

    public GroupRemovedEvent(final UidList uidList, final Group group) {
        super(uidList);
        // The exception text says uidGroup, matching the wording used by the other events.
        if (null == group)
            throw new NullPointerException("uidGroup");
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "GroupRemoved" + super.toString() + ", group=" + group;
    }
}
