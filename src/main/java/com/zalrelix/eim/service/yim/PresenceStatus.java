/*
 * Enumerates presence states, each with a numeric protocol code and a display label. It maps codes
 * back to constants by linear search and groups the states through predicates such as isOnline and
 * isAway.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;

public enum PresenceStatus {
    ERROR(-1, "Error"),
    AVAILABLE(0, "Available"),
    BRB(1, "Be Right Back"),
    BUSY(2, "Busy"),
    NOTATHOME(3, "Not at home"),
    NOTATDESK(4, "Not at desk"),
    NOTINOFFICE(5, "Not in Office"),
    ONPHONE(6, "On Phone"),
    ONVACATION(7, "On Vacation"),
    OUTTOLUNCH(8, "Out to Lunch"),
    STEPPEDOUT(9, "Stepped out"),
    AUTOAWAY(0xb, "Auto Away"),
    INVISIBLE(0xc, "Invisible"),
    TYPING(0x16, "Typing"),
    CUSTOM(0x63, "Custom"),
    IDLE(999, "Idle"),
    WEBLOGIN(1515563605, "WebLogin"),
    OFFLINE(1515563606, "Offline");

    /**
     * Compile-time copies of the AVAILABLE, BRB and BUSY codes, usable as case labels in a switch
     * on a raw int code.
     */
    public final static int codeAvailable = 0;
    public final static int codeBrb = 1;
    public final static int codeBusy = 2;

    public final static PresenceStatus[] copyValues() {
        return values().clone();
    }

    /**
     * Matches the constant name exactly, not the label: "BUSY" works, while "Busy" throws
     * IllegalArgumentException.
     */
    public static PresenceStatus fromName(final String szStatus) {
        return Enum.valueOf(PresenceStatus.class, szStatus);
    }

    private PresenceStatus(final int value, final String szLabel) {
        this.value = value;
        this.label = szLabel;
    }

    public int getValue() { return value; }
    public String getValueString() { return String.valueOf(value); }
    public String getLabel() { return label; }
    @Override
    public String toString() { return getLabel() + " [" + getValue() + ']'; }

     /**
      * True for every state except ERROR and OFFLINE, so INVISIBLE, IDLE and WEBLOGIN all count as
      * online.
      */
     public final boolean isOnline() {
        return ERROR != this && OFFLINE != this;
     }

    public final boolean isError() { return ERROR == this; }

    /**
     * True for every state but AVAILABLE, including BUSY and the away states.
     */
    public final boolean isNotAvailable() { return false == isAvailable(); }

    /**
     * Nine states count as away; BUSY, IDLE, INVISIBLE and CUSTOM do not.
     */
    public final boolean isAway() {
        return BRB == this || NOTATHOME == this || NOTATDESK == this || NOTINOFFICE == this
                || ONPHONE == this || ONVACATION == this || OUTTOLUNCH == this || STEPPEDOUT == this
                || AUTOAWAY == this;
    }

    public final boolean isBusy() { return BUSY == this; }

    public final boolean isIdle() { return IDLE == this; }

    public final boolean isAvailable() { return AVAILABLE == this; }

    public final boolean isCustom() { return CUSTOM == this; }

    public final boolean isInvisible() { return INVISIBLE == this; }

    private final int value;
    private final String label;

    /**
     * Scans the constants in declaration order: 0x16 returns TYPING, while 10, which no constant
     * holds, throws ProtocolException2.
     */
    public final static PresenceStatus fromValue(final int nStatusCode) throws ProtocolException2 {
        final PresenceStatus[] values = copyValues();
        for (int i = 0; i < values.length; i++) {
            final PresenceStatus status = values[i];
            if (status.getValue() == nStatusCode)
                return status;
        }
        throw new ProtocolException2("Unknown status uid: " + nStatusCode);
    }

    /**
     * On an unknown code, logs the lookup failure and returns statusDef unchanged, which may be
     * null.
     */
    public final static PresenceStatus fromValueOrDefault(final int value, PresenceStatus statusDef) {
        PresenceStatus status = statusDef;
        try {
            status = fromValue(value);
        } catch (ProtocolException2 pe) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, pe);
        }
        return status;
    }
}
