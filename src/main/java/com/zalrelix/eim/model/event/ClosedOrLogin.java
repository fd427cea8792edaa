/*
 * Notification that a login finished or that the connection closed. It is built from a state
 * constant, a reason code and an optional throwable. The constructor checks the state first, then
 * calls validate to check that the reason fits that state, so every instance holds a reason that
 * getReasonText can name.
 */
package com.zalrelix.eim.model.event;

/**
 * Closed or Login event.
 */
public final class ClosedOrLogin extends NotifyEvent {
    // states
    public static final int STATE_LOGIN = 1;
    /**
     * The two states are 1 and 2; the constructor rejects any other value.
     */
    public static final int STATE_CLOSED = 2;

    // reasons
    public static final int REASON_CLOSED_ON_PURPOSE = 0;
    /**
     * Closed reasons are 0 to 3. Login reasons start at 100, so the two groups of codes never
     * overlap.
     */
    public static final int REASON_CLOSED_UNKNOWN = 1;
    public static final int REASON_CLOSED_LOGGED_IN_ELSEWHERE = 2;
    public static final int REASON_CLOSED_IO_EXCEPTION = 3;
    /**
     * REASON_LOGIN_OK (100) is the only reason accepted with STATE_LOGIN. The error codes 101 to
     * 108 are accepted only with STATE_CLOSED.
     */
    public static final int REASON_LOGIN_OK = 100;
    public static final int REASON_LOGIN_ERR_UNKNOWN = 101;
    public static final int REASON_LOGIN_ERR_USERNAME  = 102;
    public static final int REASON_LOGIN_ERR_PASSWORD  = 103;
    public static final int REASON_LOGIN_ERR_LOCKED = 104;
    public static final int REASON_LOGIN_ERR_ALREADY = 105;
    public static final int REASON_LOGIN_ERR_TEMP_UNAVAILABLE = 106;
    public static final int REASON_LOGIN_ERR_CONNECTING_TOO_MUCH = 107;
    public static final int REASON_LOGIN_ERR_CLIENT_TOO_OLD = 108;

    private final int state;
    private final int reason;
    private final Throwable cause;

    /**
     * Create  new instance.
     */
    public ClosedOrLogin(int state, int reason) {
        // Delegates with a null cause, so getCause returns null for instances built this way.
        this(state, reason, null);
    }


    /**
     * Create  new instance with cause of disconnect.
     */
    public ClosedOrLogin(int state, int reason, Throwable exceptionCause) {
        // Any state other than 1 or 2 fails here with the message "state" before the state and
        // reason pairing is checked.
        if (state != STATE_LOGIN && state != STATE_CLOSED) throw new IllegalArgumentException("state");

        // The state alone is not enough; for example (STATE_LOGIN, REASON_LOGIN_ERR_PASSWORD)
        // passes the line above but fails in validate.
        validate(state, reason);

        this.state = state;
        this.reason = reason;
        this.cause = exceptionCause;
    }

    /**
     * Returns normally only for pairs it lists and throws for everything else. Traced cases: (1,
     * 100) returns; (2, 103) returns, because a failed login is reported as closed; (2, 100) and
     * (1, 0) both fall through to the throw.
     */
    private static void validate(int state, int reason) throws IllegalArgumentException {
        switch (state) {
            case STATE_LOGIN:
                switch (reason) {
                    case REASON_LOGIN_OK: return;
                }
                // Any reason other than 100 with STATE_LOGIN breaks out of the switch and reaches
                // the throw below.
                break;

            case STATE_CLOSED:
                switch (reason) {
                    case REASON_CLOSED_ON_PURPOSE:
                    case REASON_CLOSED_UNKNOWN:
                    case REASON_CLOSED_LOGGED_IN_ELSEWHERE:
                    case REASON_CLOSED_IO_EXCEPTION:
                    case REASON_LOGIN_ERR_UNKNOWN:
                    case REASON_LOGIN_ERR_USERNAME:
                    case REASON_LOGIN_ERR_PASSWORD:
                    case REASON_LOGIN_ERR_LOCKED:
                    case REASON_LOGIN_ERR_ALREADY:
                    case REASON_LOGIN_ERR_TEMP_UNAVAILABLE:
                    case REASON_LOGIN_ERR_CONNECTING_TOO_MUCH:
                    case REASON_LOGIN_ERR_CLIENT_TOO_OLD:
                        return;
                }
                // A reason that is not listed for STATE_CLOSED, such as 100 or 4, breaks out of
                // the switch and reaches the throw.
                break;
        }

        // Shared failure path for both states, with reason and state in the message, for example
        // "Invalid reason: 100 for state 2".
        throw new IllegalArgumentException("Invalid reason: " + reason + " for state " + state);
    }

    /**
     * Get state
     * @return "STATE_XXX" constant
     */
    public int getState() { return state; }

    /**
     * Get reason when closed.
     * @return reason
     */
    public int getReason() { return reason; }

    /** Get description of reason code */
    public String getReasonText() {
        // Covers every reason that validate accepts, 0 to 3 and 100 to 108. For a constructed
        // instance one of these cases always returns, and the throw after the switch is not
        // reached.
        switch (reason) {
            case REASON_CLOSED_ON_PURPOSE:  return "CLOSED_REASON_ON_PURPOSE";
            case REASON_CLOSED_UNKNOWN:     return "CLOSED_REASON_UNKNOWN";
            case REASON_CLOSED_LOGGED_IN_ELSEWHERE: return "CLOSED_REASON_LOGGED_IN_ELSWHERE";
            case REASON_CLOSED_IO_EXCEPTION: return "CLOSED_REASON_IO_EXCEPTION";

            case REASON_LOGIN_OK:  return "LOGIN_OK";
            case REASON_LOGIN_ERR_UNKNOWN:     return "LOGIN_ERR_UNKNOWN";
            case REASON_LOGIN_ERR_USERNAME: return "LOGIN_ERR_USERNAME";
            case REASON_LOGIN_ERR_PASSWORD: return "LOGIN_ERR_PASSWORD";
            case REASON_LOGIN_ERR_LOCKED:   return "LOGIN_ERR_LOCKED";
            case REASON_LOGIN_ERR_ALREADY:  return "LOGIN_ERR_ALREADY";
            case REASON_LOGIN_ERR_TEMP_UNAVAILABLE:  return "LOGIN_ERR_TEMP_UNAVAILABLE";
            case REASON_LOGIN_ERR_CONNECTING_TOO_MUCH:  return "LOGIN_ERR_CONNECTING_TOO_MUCH";
            case REASON_LOGIN_ERR_CLIENT_TOO_OLD:  return "LOGIN_ERR_CLIENT_TOO_OLD";
        }
        throw new IllegalArgumentException("Invalid reason: " + reason);
    }

    /**
     * Get cause of disconnect.
     *
     * @return  exception that caused disconnect. (Can be null)
     */
    public Throwable getCause () {
        // Null unless the three-argument constructor was given a throwable.
        return cause;
    }

}
