/*
 * Group-add event that passes the list and group id straight to ListGroupBase and prefixes the
 * base text with GroupAdd.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * The <CODE>GroupAddEvent</CODE> class represents group add event.
 */
public final class GroupAddEvent extends ListGroupBase {
    public GroupAddEvent(final UidList uidList, final ContactId contactId) {
        super(uidList, contactId);
    }

    @Override
    public String toString() {
        return "GroupAdd" + super.toString();
    }
}
