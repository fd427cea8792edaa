/*
 * Holds a user's state and message plus sign-on, status and idle times, and derives those times
 * when a state change is applied. Equality and hash code use only state and message. updateStatus
 * skips any update whose state and message match the current ones, so an update that carries only
 * new times is ignored. A new instance defaults to OFFLINE with every other field null.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

/**
 * Container for user status.
 */
public final class PresenceStatus implements Cloneable {
    private final static boolean DEBUG = false;

    private EIMState state = EIMState.OFFLINE;
    private Message message = null;
    private Date signOnTime = null;
    private Date statusTime = null;
    private Date idleTime = null;

    public PresenceStatus() {
        this(EIMState.OFFLINE);
    }

    public PresenceStatus(final EIMState state) {
        this(state, null);
    }

    public PresenceStatus(final EIMState state, final Message msg) {
        this(state, msg, null, null, null);
    }

    /**
     * Maps the integer status through EIMState.fromMainStatus before storing it.
     */
    public PresenceStatus(final int imStatus, final Message message, final Date signOnTime, final Date statusTime, final Date idleTime) {
        this(EIMState.fromMainStatus(imStatus), message, signOnTime, statusTime, idleTime);
    }

    public PresenceStatus(final EIMState state, final Message message, final Date signOnTime, final Date statusTime, final Date idleTime) {
        this.state = state;
        this.message = message;
        this.signOnTime = signOnTime;
        this.statusTime = statusTime;
        this.idleTime = idleTime;
    }

    /**
     * Copies field references, not the Date or Message objects themselves; used by clone.
     */
    private PresenceStatus(PresenceStatus other) {
        this(other.state, other.message, other.signOnTime, other.statusTime, other.idleTime);
    }

    public EIMState getState() {
        return state;
    }

    public Message getMessage() {
        return message;
    }

    public Date getSignOnTime() {
        return signOnTime;
    }

    public Date getStatusTime() {
        return statusTime;
    }

    public Date getIdleTime() {
        return idleTime;
    }

    public boolean isAway() {
        return state.isAway();
    }

    /**
     * Returns false and changes nothing when state and message are unchanged; otherwise it sets
     * both and derives the three times from the transition.
     */
    private boolean updateStatus(final EIMState newState, Message newMessage, final Date newSignOnTime, final Date newStatusTime, final Date newIdleTime) {
        if (isSameStatus(newState, newMessage))
            return false;

        final EIMState oldState = state;
        state = newState;
        message = newMessage;

        // Going online means entering exactly ONLINE from a non-online state, and going offline
        // means dropping to exactly OFFLINE from an online state; moves between other states are
        // neither.
        final boolean wentOnline = (false == oldState.isOnline())
                && (EIMState.ONLINE == newState);
        final boolean wentOffline = (oldState.isOnline())
                && (EIMState.OFFLINE == newState);

        // Sign-on time is cleared on going offline, otherwise taken from the argument, otherwise
        // stamped now on going online, and left as it is in any other case. Example: OFFLINE to
        // ONLINE with no time given sets it to now.
        if (wentOffline) {
            signOnTime = null;
        } else if (null != newSignOnTime) {
            signOnTime = newSignOnTime;
        } else if (true == wentOnline) {
            signOnTime = EIMManagerDate.getInstance().getNow();
        }

        // Status time is cleared on either transition. For a presence state it is set, from the
        // argument or now, only when the old state was not idle, so staying idle keeps the earlier
        // time.
        if (wentOnline || wentOffline) {
            statusTime = null;
        } else if (newState.isPresence()) {
            if (false == oldState.isIdle()) {
                if (null != newStatusTime)
                    statusTime = newStatusTime;
                else
                    statusTime = EIMManagerDate.getInstance().getNow();
            }
        }

        // Idle time is cleared for any non-away state, taken from the argument when given, or
        // stamped now when entering idle from a non-idle state.
        if (false == newState.isAway()) {
            idleTime = null;
        } else if (null != newIdleTime) {
            idleTime = newIdleTime;
        } else if ((false == oldState.isIdle()) && (true == newState.isIdle())) {
            idleTime = EIMManagerDate.getInstance().getNow();
        }

        return true;
    }

    final boolean setStatus(final EIMState newState, final Message newMessage) {
        return updateStatus(newState, newMessage, null, null, null);
    }

    final boolean applyStatus(PresenceStatus other) {
        return updateStatus(other.state, other.message, other.signOnTime, other.statusTime, other.idleTime);
    }

    /**
     * super.clone is called only for its CloneNotSupportedException check, and its result is
     * discarded; the private copy constructor builds the copy.
     */
    protected final PresenceStatus clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return new PresenceStatus(this);
    }

    /**
     * Compares the state by identity and the message with equals, with two null messages counting
     * as equal.
     */
    private boolean isSameStatus(EIMState newState, Message newMsg) {
        if (newState != state)
            return false;
        else if (newMsg != null) {
            return newMsg.equals(message);
        } else {
            return (null == message);
        }
    }

    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof PresenceStatus))
            return false;
        PresenceStatus otherStatus = (PresenceStatus) other;

        EIMState otherState = otherStatus.getState();
        Message otherMsg = otherStatus.getMessage();

        return isSameStatus(otherState, otherMsg);
    }

    /**
     * Built from state and message only, matching equals, so the times never affect it.
     */
    public int hashCode() {
        int result = (state == null) ? 0 : state.hashCode();
        return 31 * result + ((message == null) ? 0 : message.hashCode());
    }

    public boolean isOnline() {
        return state.isOnline();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("state=").append(state).append(", bodyMessage=\'");
        sb.append(message).append("\', TimeSignOn=").append(signOnTime);
        sb.append(", TimeStatus=").append(statusTime);
        sb.append(", TimeIdle=").append(idleTime);
        return sb.toString();
    }
}
