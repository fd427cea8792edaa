/*
 * Exposes screen-name changes as queued commands. changeScreenName wraps the name in a
 * ChangeRequest and submits it. When the framework later hands the command back through
 * handleResult with a live ScreenNameService, the service performs the change and the command is
 * marked complete. createService builds that service and registers listenerProxy on it. The proxy
 * is built over the same list that addListener and removeListener edit.
 */
package com.zalrelix.eim.service.e.c.a.b.a.screenname;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.AbstractController;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.ControllerConfig;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.ServiceCommand;
import com.zalrelix.eim.util.exception.Proxies;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenNameController extends AbstractController
        implements ScreenNameRegistry {
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is iterating;
     * addIfAbsent keeps each listener in the list at most once.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    private ScreenNameListener listenerProxy = 
        (ScreenNameListener) Proxies.create(this.listeners, ScreenNameListener.class);

    public ScreenNameController(ControllerConfig config) {
        super(config);
    }

    @Override
    public int getPriority() {
        return 7;
    }

    public void addListener(ScreenNameListener l) {
        this.listeners.addIfAbsent(l);
    }

    public void removeListener(ScreenNameListener l) {
        this.listeners.remove(l);
    }

    public void changeScreenName(String screenName) {
        // Nothing reaches the service here; the change itself runs only when the command comes
        // back through handleResult.
        submit(new ChangeRequest(screenName));
    }

    protected void onStarted(ScreenNameService svc) {}
    
    protected void handleResult(ScreenNameService svc, ServiceCommand cmd) {
            // Commands of any other type are neither executed nor completed here.
            if (cmd instanceof ChangeRequest) {
            svc.changeScreenName(((ChangeRequest) cmd).screenName);
            complete(cmd);
        }
    }
    
    @Override
    protected ScreenNameService createService(OscarConnection conn,
            ServiceConfig context) {
        ScreenNameService svc = new ScreenNameServiceImpl(conn, context);
        svc.addListener(this.listenerProxy);
        return svc;
    }

    /**
     * Two requests for the same name are equal and hash alike; a null name would throw in equals
     * and hashCode.
     */
    private class ChangeRequest implements ServiceCommand {
        private final String screenName;

        private ChangeRequest(String screenName) {
            this.screenName = screenName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if ((obj == null) || (getClass() != obj.getClass()))
                return false;

            ChangeRequest other = (ChangeRequest) obj;
            if (false == this.screenName.equals(other.screenName))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return this.screenName.hashCode();
        }
    }
    
    @Override
    protected void handleResult(Service service, ServiceCommand command) {
        // Bridges the framework's generic signature to the typed overload by casting, so a service
        // that is not a ScreenNameService would throw ClassCastException.
        handleResult((ScreenNameService) service, command);
    }

    @Override
    protected void handleDetach(Service service) {
        onStarted((ScreenNameService) service);
    } 
}
