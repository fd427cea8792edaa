package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * The own buddy icon.
 */
public final class IconService
{
    /** Uploads the own icon to the icon server (family 0x10). */
    public void setIcon(ByteBlock icon)
    {
        throw new UnsupportedOperationException("the own icon comes with the icon service (family 0x10)");
    }

    /** Removes the own icon. */
    public void clearIcon()
    {
        throw new UnsupportedOperationException("the own icon comes with the icon service (family 0x10)");
    }
}
