/*
 * Carries the login inputs, the screen name, the password and the connection properties, unchanged
 * from construction. The session reads the properties for the auth server's host and port, and
 * falls back on their port when a server address names none.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * What a login needs: the screen name, the password and the auth server (host, port, proxy).
 */
public final class LoginParams
{
    private final ScreenName screenName;
    private final String password;
    private final IPropertiesConnection connectionProperties;

    public LoginParams(ScreenName screenName, String password, IPropertiesConnection connectionProperties)
    {
        this.screenName = screenName;
        this.password = password;
        this.connectionProperties = connectionProperties;
    }

    public ScreenName getScreenName()
    {
        return screenName;
    }

    public String getPassword()
    {
        return password;
    }

    public IPropertiesConnection getConnectionProperties()
    {
        return connectionProperties;
    }
}
