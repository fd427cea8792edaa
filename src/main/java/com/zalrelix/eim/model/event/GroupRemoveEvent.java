/*
 * Group-removal request event that hands the list and group id to ListGroupBase and prefixes the
 * base text with GroupRemove.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupRemoveEvent</CODE> class represents group removal event.
 */
public final class GroupRemoveEvent extends ListGroupBase {
    public GroupRemoveEvent(final UidList uidList, final ContactId group) {
        super(uidList, group);
    }

    @Override
    public String toString() {
        return "GroupRemove" + super.toString();
    }
}
