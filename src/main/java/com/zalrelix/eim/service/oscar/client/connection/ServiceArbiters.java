package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.e.c.a.b.a.screenname.ScreenNameController;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.ControllerConfig;

/**
 * The controllers of the services a session reaches through a service redirect.
 */
public final class ServiceArbiters
{
    private final ScreenNameController screenNameController;

    ServiceArbiters(OscarConnection connection)
    {
        this.screenNameController = new ScreenNameController(new ControllerConfig(connection, 0x07));
    }

    /** The account admin service (family 7): the format of the own screen name. */
    public ScreenNameController getScreenNameController()
    {
        return screenNameController;
    }
}
