package com.zalrelix.eim.service.room;

/**
 * Lifecycle states of a RoomSession; FAILED, CLOSED and CLOSED_ON_PURPOSE count as terminal.
 */
public enum RoomState {
    INITIALIZING,
    CONNECTING,
    FAILED,
    INROOM,
    CLOSED_ON_PURPOSE, 
    CLOSED;
    /**
     * Returns a fresh array on each call, so callers may change it.
     */
    public static final RoomState[] copyValues() {
        return values().clone();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public static RoomState fromName(String pName) {
        return Enum.valueOf(RoomState.class, pName);
    }
    
    public boolean isTerminal() {
        return this == CLOSED_ON_PURPOSE || this == CLOSED || this == FAILED;
    }
}
