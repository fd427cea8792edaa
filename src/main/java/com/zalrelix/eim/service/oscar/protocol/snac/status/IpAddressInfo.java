package com.zalrelix.eim.service.oscar.protocol.snac.status;

import java.net.Inet4Address;

/**
 * The client's own IPv4 address, published for direct connections (TLV 0x0C of 01/1E).
 */
public final class IpAddressInfo
{
    private final byte[] address;

    private IpAddressInfo(byte[] address)
    {
        this.address = address;
    }

    public static IpAddressInfo fromAddress(Inet4Address address)
    {
        return new IpAddressInfo(address.getAddress());
    }

    public byte[] getAddress()
    {
        return address.clone();
    }
}
