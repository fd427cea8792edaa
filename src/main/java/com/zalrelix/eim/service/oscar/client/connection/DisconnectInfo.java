package com.zalrelix.eim.service.oscar.client.connection;

import java.io.Serializable;

/**
 * An online session closed: on purpose by the client, by the server with a reason code (1 = the
 * account logged in elsewhere), or by a failure of the link (the cause).
 */
public final class DisconnectInfo extends ConnectionError
{
    private final boolean onPurpose;
    private final int reasonCode;
    private final Serializable cause;

    public DisconnectInfo(boolean onPurpose, int reasonCode, Serializable cause)
    {
        this.onPurpose = onPurpose;
        this.reasonCode = reasonCode;
        this.cause = cause;
    }

    public boolean isOnPurpose()
    {
        return onPurpose;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }

    public Serializable getCause()
    {
        return cause;
    }

    public String toString()
    {
        return "DisconnectInfo[onPurpose=" + onPurpose + ", reason=" + reasonCode + ", cause=" + cause + "]";
    }
}
