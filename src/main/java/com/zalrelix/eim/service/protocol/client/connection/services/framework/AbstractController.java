package com.zalrelix.eim.service.protocol.client.connection.services.framework;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands of one service family that the server hands out on a connection of its own (service redirect): asks for the service on the first command, queues the commands until it is up, and runs them on it.
 */
public abstract class AbstractController
{
    private final ControllerConfig config;
    private final List<ServiceCommand> pending = new ArrayList<ServiceCommand>();
    private Service service;
    private boolean requested;

    protected AbstractController(ControllerConfig config)
    {
        this.config = config;
    }

    /** The order in which controllers are started; lower runs first. */
    public abstract int getPriority();

    /** Creates the service on the connection the server redirected the family to. */
    protected abstract Service createService(OscarConnection connection, ServiceConfig context);

    /** Runs a queued command on the service. */
    protected abstract void handleResult(Service service, ServiceCommand command);

    /** The service is up; called once, before the queued commands run. */
    protected abstract void handleDetach(Service service);

    /** Queues the command; the service is asked for (service redirect 01/04) when it is missing. */
    protected void submit(ServiceCommand command)
    {
        Service ready;
        synchronized (this)
        {
            pending.add(command);
            ready = service != null && service.isReady() ? service : null;
            if (ready == null && !requested)
            {
                requested = true;
                config.getConnection().requestService(config.getFamily(), new OscarConnection.ServiceHandler()
                {
                    public Service createService(OscarConnection connection)
                    {
                        return AbstractController.this.createService(connection, new ServiceConfig(1));
                    }

                    public void serviceReady(Service started)
                    {
                        onServiceReady(started);
                    }

                    public void serviceFailed()
                    {
                        synchronized (AbstractController.this)
                        {
                            requested = false;
                        }
                    }
                });
            }
        }
        if (ready != null) handleResult(ready, command);
    }

    /** The command is done and leaves the queue. */
    protected void complete(ServiceCommand command)
    {
        synchronized (this)
        {
            pending.remove(command);
        }
    }

    private void onServiceReady(Service started)
    {
        List<ServiceCommand> queued;
        synchronized (this)
        {
            service = started;
            queued = new ArrayList<ServiceCommand>(pending);
        }
        handleDetach(started);
        for (ServiceCommand command : queued) handleResult(started, command);
    }
}
