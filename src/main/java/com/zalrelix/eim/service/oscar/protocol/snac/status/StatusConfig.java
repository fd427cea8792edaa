package com.zalrelix.eim.service.oscar.protocol.snac.status;

/**
 * How the own status is reported to the server.
 */
public final class StatusConfig
{
    private static volatile int mode;

    private StatusConfig()
    {
    }

    /** 1 sends the ICQ status TLV with each own status change; 0 leaves it out. */
    public static void setMode(int value)
    {
        mode = value;
    }

    public static int getMode()
    {
        return mode;
    }
}
