/*
 * List event that holds one permit mode. It uses the same numbers as PermitMode and borrows that
 * class's permitModeName to check and print the value.
 */
package com.zalrelix.eim.model.event;

/**
 * Permit mode of a list.
 *
 */
public final class PermitModeEvent extends ListEvent {

    /**
     * Same values as the PermitMode constants; validation and toString go through PermitMode's
     * switch.
     */
    public static final int PERMIT_ALL = 1;
    public static final int PERMIT_SOME = 2;
    public static final int DENY_ALL = 0;
    public static final int DENY_SOME = 3;

    private final int permitMode;

    public PermitModeEvent (int permitMode) {
        // The returned name is discarded; the call only rejects values outside 0 to 3.
        PermitMode.permitModeName(permitMode);

        this.permitMode = permitMode;
    }

    public int getPermitMode () { return permitMode; }

    public String toString() { return "permitMode=" +  PermitMode.permitModeName(this.permitMode); }
}
