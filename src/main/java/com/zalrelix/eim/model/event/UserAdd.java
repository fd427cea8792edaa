package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.UidList;

/**
 * Add user which doesn't exist yet
 */
public final class UserAdd extends GroupUserEvent {

    private final String message;

    /**
     * Same as the four-argument form, with no invitation message.
     */
    public UserAdd(UidList list, ContactEntry user, ContactId group) {
        this(list, user, group, null);
    }

    /**
     * message is optional and not checked. A null message is kept, and toString prints it as
     * 'null'.
     */
    public UserAdd(UidList list, ContactEntry user, ContactId group, String message) {
        super(list, user, group);

        this.message = message;
    }

    /**
     * Get an optional invitation message.
     * @return text or null
     */
    public String getMessage() { return message; }

    public String toString() { return "UserAdd" + super.toString() + ", message='" + message + '\''; }
}
