package com.zalrelix.eim.service.oscar.protocol.snac.generic;

/**
 * A SNAC family with its version, as announced in 01/02 and 01/17.
 */
public final class FamilyVersion
{
    private final int family;
    private final int version;

    private FamilyVersion(int family, int version)
    {
        this.family = family;
        this.version = version;
    }

    /**
     * The tool numbers are not kept: OscarConnection's 01/02 sends its own.
     */
    public static FamilyVersion create(int family, int version, int toolId, int toolVersion)
    {
        return new FamilyVersion(family, version);
    }

    public int getFamily()
    {
        return family;
    }

    public int getVersion()
    {
        return version;
    }
}
