package com.zalrelix.eim.service.msn;

/**
 * BaseSwitchboard.sync closes every registered context before the transport disconnects.
 */
public interface SessionContext {
    /**
     * Get the session of this context.
     *
     * @return session
     */
    Session getParticipant();

    /**
     * The handler that owns the session this context belongs to.
     */
    SessionHandler getCallbacks();

    ContactEntry getContactEntry();

    /**
     * Get the store of this context.
     *
     * @return store
     */
    CallState getStore();

    /**
     * Get the time that this context was created.
     *
     * @return creation time
     */
    long getStartTime();

    /**
     * Get the time of last activity.
     *
     * @return the time of the last activity
     */
    long getLastActivityTime();

    /**
     * Closes this context.
     */
    void close();

    /**
     * Test if this context is connected.
     *
     * @return true if connected
     */
    boolean isConnected();

    /**
     * Test if this context is closed.
     *
     * @return true if closed
     */
    boolean isClosed();
}
