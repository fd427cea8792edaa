/*
 * Notification carrying the owner's presence status, which must be non-null and is shown in
 * toString.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.PresenceStatus;

/**
 * A notification of the owner's status.
 */
public final class OwnerStatusEvent extends NotifyEvent {
    private final PresenceStatus status;

    public OwnerStatusEvent(final PresenceStatus status) {
        super();
        if (null == status)
            throw new NullPointerException("status");
        this.status = status;
    }

    public PresenceStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "Owner's status=" + status;
    }
}
