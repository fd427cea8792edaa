package com.zalrelix.eim.conference;

/**
 * The Chat Conference listener.
 *
 */
public interface IEIMListenerConference {
    /**
     * Invoked on conference event, message, status change.
     */
    void onReceiveEvent(final EIMEventConference event);
}
