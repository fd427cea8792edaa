package com.zalrelix.eim.conference;

/**
 * The conference permission exception.
 *
 */
public class EIMExceptionConferencePermission extends EIMExceptionConference {

    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public EIMExceptionConferencePermission(String message) {
        // Declared by IEIMConference.invite for a missing permission. As a subclass, it is also
        // caught by handlers of EIMExceptionConference.
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause the cause.
     */
    public EIMExceptionConferencePermission(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of
     * (cause==null ? null : cause.toString())
     *
     * @param cause the cause.
     */
    public EIMExceptionConferencePermission(Throwable cause) {
        super(cause);
    }
}
