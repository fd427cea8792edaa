/*
 * Group event that holds one permit mode, one of four int constants. permitModeName both turns a
 * mode into text and serves as the range check used by this constructor and by PermitModeEvent.
 */
package com.zalrelix.eim.model.event;

/**
 * Permit mode of a group in a list.
 *
 */
public final class PermitMode extends GroupEvent {

    // permit mode (also change permitModeName method if you change this)
    public static final int PERMIT_ALL = 1;
    public static final int PERMIT_SOME = 2;
    /**
     * The four modes are 0 to 3: DENY_ALL 0, PERMIT_ALL 1, PERMIT_SOME 2, DENY_SOME 3.
     */
    public static final int DENY_ALL = 0;
    public static final int DENY_SOME = 3;

    private final int permitMode;

    public PermitMode (int permitMode) {
        // Called only for its check, and the returned name is discarded. Any value outside 0 to 3,
        // such as 4 or -1, throws IllegalArgumentException before the field is set.
        permitModeName(permitMode);

        this.permitMode = permitMode;
    }

    /**
     * Returns the constant's name for each of 0 to 3 and throws
     * IllegalArgumentException("permitMode") otherwise, so adding a mode needs a case here or it
     * cannot be constructed.
     */
    public static String permitModeName (int permitMode) {
        switch (permitMode) {
            case DENY_ALL:
                return "DENY_ALL";
            case PERMIT_ALL:
                return "PERMIT_ALL";
            case PERMIT_SOME:
                return "PERMIT_SOME";
            case DENY_SOME:
                return "DENY_SOME";
            default:
                throw new IllegalArgumentException("permitMode");
        }
    }

    public int getPermitMode () { return permitMode; }

    public String toString() { return "permitMode=" + permitModeName(this.permitMode); }
}
