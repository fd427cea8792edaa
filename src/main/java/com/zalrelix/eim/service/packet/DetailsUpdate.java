/*
 * Event carrying a user's updated details, whether that user is the account owner, and an integer
 * field mask; it is built in code rather than parsed from a packet. It extends UnknownEvent with
 * AVAILABLE presence, so it accepts only the UNKNOWN service code. toString leaves the flags out.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.service.yim.PresenceStatus;

public final class DetailsUpdate extends UnknownEvent {
    // EVENT: DetailsUpdate

    private final User user;

    private final boolean owner;

    private final UserDetails details;

    private final int flags;

    /**
     * fieldMask is stored unchanged and is read back only through getFlags.
     */
    public DetailsUpdate(User user, boolean isOwner, UserDetails details, int fieldMask) {
        super(EventType.DetailsUpdate, PresenceStatus.AVAILABLE);

        this.user = user;
        this.owner = isOwner;
        this.details = details;
        this.flags = fieldMask;
    }

    public User getUser() {
        return user;
    }

    public boolean isOwner() {
        return owner;
    }

    public final UserDetails getDetails() {
        return details;
    }

    /* From class Object */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());

        buf.append("\n\tuidUser=");
        buf.append(user);
        buf.append(", isOwner=");
        buf.append(owner);
        buf.append(", details=");
        buf.append(details);

        return buf.toString();
    }

    public int getFlags() {
        return flags;
    }
}
