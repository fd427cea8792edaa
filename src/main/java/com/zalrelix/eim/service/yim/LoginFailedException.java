/*
 * Exception for a failed login that keeps the numeric error code. Its message is built from a
 * fixed phrase chosen by the code, the code in brackets, an optional quoted detail and an optional
 * user.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.exception.EIMException;

public final class LoginFailedException extends EIMException {
    static final int ERROR_CODE_1212 = 1212;
    static final int ERROR_CODE_1235 = 1235;
    private final int errorCode;

    public LoginFailedException(int errorCode, String detail, YimUserUid user) {
        this(errorCode, detail, user, null);
    }

    public LoginFailedException(int errorCode, String detail, YimUserUid user, Throwable cause) {
        super(buildMessage(errorCode, detail, user), cause);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Builds the message by appending pieces in order. For code 103, detail "bad" and a user u,
     * the result is "Invalid user name or password [103]: 'bad' for user u". Unlisted codes get
     * the generic phrase. Code 100 throws IllegalStateException instead, so neither constructor
     * can be called with it.
     */
    private static final String buildMessage(int errorCode, String detail, YimUserUid user) {
        // The capacity is only a sizing hint. It is larger when a detail string will be appended.
        StringBuilder builder = new StringBuilder(null != detail?128:32);
        switch(errorCode) {
            case 2:
                builder.append("User name login is dublicated");
                break;
            case 100:
                throw new IllegalStateException("Login was successful");
            case 102:
                builder.append("Unknown user name");
                break;
            case 103:
                builder.append("Invalid user name or password");
                break;
            case 104:
                builder.append("User name is locked");
                break;
            case 105:
                builder.append("User name login is dublicated");
                break;
            default:
                builder.append("Unknown error on login");
        }

        builder.append(" [").append(errorCode).append(']');
        if(null != detail) {
            builder.append(": \'").append(detail).append('\'');
        }

        if(null != user) {
            builder.append(" for user ").append(user);
        }

        return builder.toString();
    }
}
