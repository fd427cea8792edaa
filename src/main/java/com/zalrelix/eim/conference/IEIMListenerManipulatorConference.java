package com.zalrelix.eim.conference;

/**
 * The Chat Conference Manipulator Listener.
 *
 */
public interface IEIMListenerManipulatorConference {

    /**
     * Invoked on manipulator event.
     *
     * @param event - container of event.
     * @see EIMEventManipulatorConference
     */
    void onReceiveEvent(final EIMEventManipulatorConference event);
}
