/*
 * Declares the operations a session connection offers. These cover connecting and disconnecting,
 * checking state, and sending commands with or without waiting. They also cover registering
 * SessionListener handlers, setting the idle time, and reaching the local address and the
 * associated session, configuration and service objects.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.transport.support.ConnectInfo;
import com.zalrelix.eim.service.msn.transport.support.HttpHandler;
import com.zalrelix.eim.service.msn.transport.support.SwitchboardHandler;

public interface Connection {
    public abstract void disconnect();
    public abstract SessionHandler getConfig();
    public abstract Session getOwner();
    public abstract IPropertiesConnection getProperties();
    public abstract String getLocalHost();
    public abstract int getLocalPort();
    public abstract boolean isConnected();

    public abstract void addHandler(SessionListener handler);
    public abstract void removeHandler(SessionListener handler);
    public abstract void connect();
    public abstract void sendAsync(RequestCommand message);
    /**
     * In MsnConnection the result is false when there is no session or when the write did not
     * finish within three seconds.
     */
    public abstract boolean sendSync(RequestCommand message);
    /**
     * Takes milliseconds; MsnConnection passes whole seconds to its I/O session.
     */
    public abstract void setIdleTime(int millis);
    public abstract ConnectionProvider getLoginState();
    public abstract ConnectionProvider getStatus();
    public abstract void setAttribute(String attr,int val);
    
    public abstract ConnectInfo getContactList();
    public abstract ConnectInfo createContact(String user, String username, String nickname, String annotation);
    public abstract HttpHandler getContacts();
    public abstract SwitchboardHandler getProfile();
}
