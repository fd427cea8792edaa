/*
 * Reads the whole login answer from a TLV block in the constructor, and the getters only return
 * what was kept. The address TLV is split into a host and a port at its last colon, the cookie is
 * taken as raw bytes, and the other strings and numbers come straight from their TLVs. The error
 * constants name values getErrorCode may return.
 */
package com.zalrelix.eim.service.oscar.protocol.snac.auth;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

/**
 * The auth server's answer to a login (SNAC 17/03, or the TLVs of the channel-4 frame after an
 * ICQ channel-1 login): the screen name, the BOS address and cookie, or an error code and URL.
 */
public final class LoginResponse extends SnacCommand
{
    public static final int ERROR_INVALID_SN_OR_PASS_A = 0x01;
    public static final int ERROR_SERVICE_DOWN_A = 0x02;
    public static final int ERROR_INVALID_SN_OR_PASS_B = 0x04;
    public static final int ERROR_MISMATCHED_SN_OR_PASS = 0x05;
    public static final int ERROR_INVALID_ACCOUNT = 0x07;
    public static final int ERROR_DELETED_ACCOUNT = 0x08;
    public static final int ERROR_SERVICE_DOWN_B = 0x10;
    public static final int ERROR_SUSPENDED = 0x11;
    public static final int ERROR_CONNECTING_TOO_MUCH_A = 0x18;
    public static final int ERROR_CLIENT_TOO_OLD = 0x1b;
    public static final int ERROR_CONNECTING_TOO_MUCH_B = 0x1d;

    private final String screenName;
    private final String server;
    private final int port;
    private final ByteBlock cookie;
    private final String regEmail;
    private final int regStatus;
    private final int errorCode;
    private final String errorUrl;

    public LoginResponse(TlvBlock tlvs)
    {
        super(0x17, 0x03);
        screenName = tlvs.getString(0x01);
        String address = tlvs.getString(0x05);
        if (address != null && address.indexOf(':') >= 0)
        {
            server = address.substring(0, address.lastIndexOf(':'));
            port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        }
        else
        {
            // With no colon, or no TLV 5 at all, the whole address, possibly null, becomes the
            // server and the port is -1.
            server = address;
            port = -1;
        }
        // The cookie stays null when TLV 6 is missing, so callers must check it for null.
        cookie = tlvs.has(0x06) ? tlvs.getTlv(0x06).getData() : null;
        regEmail = tlvs.getString(0x11);
        regStatus = (int) tlvs.getNumber(0x13);
        errorCode = (int) tlvs.getNumber(0x08);
        errorUrl = tlvs.getString(0x04);
    }

    public String getScreenName()
    {
        return screenName;
    }

    public String getServer()
    {
        return server;
    }

    /** The BOS port, or -1 when the address named none. */
    public int getPort()
    {
        return port;
    }

    public ByteBlock getCookie()
    {
        return cookie;
    }

    public String getRegEmail()
    {
        return regEmail;
    }

    public int getRegStatus()
    {
        return regStatus;
    }

    /** The error code, or -1 on success. */
    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorUrl()
    {
        return errorUrl;
    }
}
