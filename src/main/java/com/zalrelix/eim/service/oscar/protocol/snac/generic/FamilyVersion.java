package com.zalrelix.eim.service.oscar.protocol.snac.generic;

/**
 * A SNAC family with its version and tool numbers, as announced in 01/02 and 01/17.
 */
public final class FamilyVersion
{
    private final int family;
    private final int version;
    private final int toolId;
    private final int toolVersion;

    private FamilyVersion(int family, int version, int toolId, int toolVersion)
    {
        this.family = family;
        this.version = version;
        this.toolId = toolId;
        this.toolVersion = toolVersion;
    }

    public static FamilyVersion create(int family, int version, int toolId, int toolVersion)
    {
        return new FamilyVersion(family, version, toolId, toolVersion);
    }

    public int getFamily()
    {
        return family;
    }

    public int getVersion()
    {
        return version;
    }

    public int getToolId()
    {
        return toolId;
    }

    public int getToolVersion()
    {
        return toolVersion;
    }
}
