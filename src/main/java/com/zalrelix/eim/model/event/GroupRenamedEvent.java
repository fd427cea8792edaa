/*
 * Rename event built on ListEventBase that pairs the old Group with the new group id. Both must be
 * non-null, and toString prints the two after the base text.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupRenamedEvent</CODE> class represents unsolicited
 * group rename event.
 */
public final class GroupRenamedEvent extends ListEventBase {
    private final Group groupOld;
    private final ContactId groupNew;

    public GroupRenamedEvent(final UidList uidList,
                             final Group groupOld, final ContactId groupNew) {
        super(uidList);
        // Both groups are checked before either field is set, so a failing call leaves no partly
        // built event.
        if (null == groupOld)
            throw new NullPointerException("uidGroup");
        if (null == groupNew)
            throw new NullPointerException("groupNew");
        this.groupOld = groupOld;
        this.groupNew = groupNew;
    }

    public Group getGroupOld() {
        return groupOld;
    }

    public ContactId getGroupNew() {
        return groupNew;
    }

    @Override
    public String toString() {
        return "GroupRenamed" + super.toString() +
                ", groupOld=" + groupOld + ", groupNew=" + groupNew;
    }
}
