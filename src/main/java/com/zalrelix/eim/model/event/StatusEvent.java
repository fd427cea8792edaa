/*
 * Request event that carries one required presence status. Its getter is final and returns the
 * status unchanged.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.PresenceStatus;

/**
 * The <CODE>StatusEvent</CODE> class represents a status event.
 */
public final class StatusEvent extends RequestBase {
    private final PresenceStatus status;

    public StatusEvent(final PresenceStatus status) {
        super();
        if (null == status)
            throw new NullPointerException("status");
        this.status = status;
    }

    public final PresenceStatus getStatus() {
        return status;
    }
}
