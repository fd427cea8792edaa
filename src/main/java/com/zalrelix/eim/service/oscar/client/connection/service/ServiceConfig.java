package com.zalrelix.eim.service.oscar.client.connection.service;

/**
 * The SNAC family version and tool numbers a service announces to the server in the client-ready
 * and version commands (01/17, 01/02).
 */
public final class ServiceConfig
{
    public static final int TOOL_ID = 0x0110;
    public static final int TOOL_VERSION = 0x164f;

    private final int version;

    public ServiceConfig(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }
}
