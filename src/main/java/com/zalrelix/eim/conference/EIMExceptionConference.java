package com.zalrelix.eim.conference;

import com.zalrelix.eim.model.exception.EIMException;

/**
 * The base class of exception for exceptions thrown during operation with the Conference.
 *
 */
public class EIMExceptionConference extends EIMException {

    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public EIMExceptionConference(final String message) {
        // Base type for conference failures. Catching it also catches
        // EIMExceptionConferencePermission.
        super(message);
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause   the cause.
     */
    public EIMExceptionConference(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString())
     *
     * @param cause the cause.
     */
    public EIMExceptionConference(final Throwable cause) {
        super(cause);
    }
}
