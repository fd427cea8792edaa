/*
 * Error notification made of a numeric code plus an optional reason, message and cause, all fixed
 * at construction. The three-argument constructor leaves the cause null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.IMessage;

/**
 * Notification event reporting error condition.
 */
public final class FailureEvent extends NotifyEvent {
    private final int code;
    private final IMessage.Reason reason;
    private final String message;
    private final Throwable cause;

    public FailureEvent(final int code, final IMessage.Reason reason, final String message) {
        this(code, reason, message, null);
    }

    public FailureEvent(final int code, final IMessage.Reason reason,
                        final String message, final Throwable cause) {
        super();
        this.code = code;
        this.reason = reason;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public IMessage.Reason getReason() {
        return reason;
    }

    /**
     * Falls back to the reason's text when no message was given, and returns null only when both
     * are null.
     */
    public String getMessage() {
        if (message == null)
            return reason != null ? reason.toString() : null;
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
