package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.login.failure.FailureInfo;

/**
 * The login did not complete; the failure tells at which step and why.
 */
public final class LoginError extends ConnectionError
{
    private final FailureInfo reason;

    public LoginError(FailureInfo reason)
    {
        this.reason = reason;
    }

    public FailureInfo getReason()
    {
        return reason;
    }

    public String toString()
    {
        return "LoginError[" + reason + "]";
    }
}
