/*
 * Group-rename event that keeps the old group id in ListGroupBase and adds the required new id.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupRenameEvent</CODE> class represents group rename event.
 */
public final class GroupRenameEvent extends ListGroupBase {
    private final ContactId groupNew;

    public GroupRenameEvent(final UidList uidList,
                            final ContactId group, final ContactId groupNew) {
        super(uidList, group);
        if (null == groupNew)
            throw new NullPointerException("groupNew");
        this.groupNew = groupNew;
    }

    public ContactId getGroupNew() {
        return groupNew;
    }

    @Override
    public String toString() {
        // toString dereferences groupNew, which the constructor guarantees is non-null.
        return "GroupRename" + super.toString() + " groupNew=" + groupNew.getUid();
    }
}
