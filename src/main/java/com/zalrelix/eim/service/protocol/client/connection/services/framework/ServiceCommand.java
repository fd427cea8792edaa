package com.zalrelix.eim.service.protocol.client.connection.services.framework;

/**
 * A request a controller queues until its service is there to run it.
 */
public interface ServiceCommand
{
}
