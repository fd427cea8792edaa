/*
 * Internal disconnect event, built through UnknownEvent with the Disconnect type and OFFLINE
 * state. It carries a reason code limited to 0, 1 or 3 and an optional exception.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.PresenceStatus;

/**
 * Disconnect event with its reason code (0, 1 or 3) and cause.
 */
public final class DisconnectEvent extends UnknownEvent {

    private final Exception cause;
    private final int reason;

    public DisconnectEvent(int reason, Exception cause) {
        super(EventType.Disconnect, PresenceStatus.OFFLINE);
        // The cause is stored before validation, but any reason outside 0, 1 and 3 throws
        // IllegalArgumentException, so no instance is returned.
        this.cause = cause;
        
        switch (reason) {
            case 0:
            case 1:
            case 3:
                break;
                
            default:
                throw new IllegalArgumentException("Invalid reason: " + reason);
        }
        this.reason = reason;
    }

    public Exception getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return super.toString() + " reason=" +
                                  reason + ", exception=\n" +
                                  cause;
    }

    public int getReason() {
        return reason;
    }

}
