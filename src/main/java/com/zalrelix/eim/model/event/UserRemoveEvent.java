/*
 * User-removal event that adds a required group count to the list, user and group held by
 * GroupUserEvent.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>UserRemoveEvent</CODE> class represents user remove event.
 */
public final class UserRemoveEvent extends GroupUserEvent {
    private final Integer numGroups;

    public UserRemoveEvent(final UidList uidList, final ContactEntry user,
                           final ContactId group, final Integer countGroups) {
        super(uidList, user, group);
        if (null == countGroups)
            throw new NullPointerException("numGroups");
        this.numGroups = countGroups;
    }

    /**
     * Unboxing here cannot fail, because the constructor rejects a null count.
     */
    public int getNumGroups() {
        return numGroups;
    }

    @Override
    public String toString() {
        return "UserRemove" + super.toString() + " countGroups=" + numGroups;
    }
}
