package com.zalrelix.eim.service.e.c.a.b.a.screenname;

import com.zalrelix.eim.service.protocol.client.connection.services.framework.ManagedService;

/**
 * The connection-level service that ScreenNameController creates and drives.
 */
public interface ScreenNameService extends ManagedService, ScreenNameRegistry {
}
