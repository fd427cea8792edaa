/*
 * Runs one switchboard conversation over its own transport, chosen at construction: a direct
 * MsnConnection, or an MsnHttpSession behind an HTTP proxy. Outgoing messages become
 * SendMessageCommand objects and go through addMember, either waiting for the result or queued. An
 * inner listener reacts to transport events. On connect it sends a UserCommand or an AnswerCommand
 * built from the session name and id; on ready it drops a switchboard with no participants; on
 * disconnect it removes this switchboard from the Dispatcher that owns it. setSessionName and
 * setSessionId should therefore be set before connect.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ConnectionInfo;
import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.SessionContext;
import com.zalrelix.eim.service.message.Message;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.MsnConnection;
import com.zalrelix.eim.service.session.MsnHttpSession;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.session.SessionListener;
import com.zalrelix.eim.service.session.SessionListenerAdapter;
import com.zalrelix.eim.service.protocol.command.AnswerCommand;
import com.zalrelix.eim.service.protocol.command.SendMessageCommand;
import com.zalrelix.eim.service.protocol.command.UserCommand;

public abstract class BaseSwitchboard extends BaseSession {
    private final Connection transport;
    private final SwitchboardConnectionInfo contactList = new SwitchboardConnectionInfo();
    private final boolean invitation;
    private String sessionName;
    private int sessionId;

    /**
     * The handler must be a ContactStoreAdapter, because its contact list supplies the connection
     * type copied into contactList. The connection must not be null, since getProxy is called on
     * it. The answer flag is kept as invitation and decides which command onConnected sends.
     */
    public BaseSwitchboard(ContactStoreAdapter handler, boolean answer,
                           IPropertiesConnection connection, ConnectionSettings settings) {
        super(handler);
        this.invitation = answer;

        this.contactList.setConnection(connection);
        this.contactList.setConnectionType(handler.getContactList().getConnectionType());

        // The HTTP transport is used only when a proxy exists and reports itself as HTTP; no
        // proxy, or any other proxy, gives the direct connection.
        if (connection.getProxy() == null || !connection.getProxy().isHttp()) {
            transport = new MsnConnection(this, connection, settings);
        }
        else {
            transport = new MsnHttpSession(this, connection, settings);
        }

        // Registered before any connect call, so the listener sees the first onConnected.
        transport.addHandler(new SwitchboardListener());

        transport.setIdleTime(300000);
    }

    public ConnectionInfo getConnectionInfo() {
        return contactList;
    }

    /**
     * Closes each attached session context from a snapshot array, so contexts that remove
     * themselves while closing do not disturb the loop, then disconnects the transport. It holds
     * the same instance lock as connect.
     */
    public synchronized void sync() {
        for (SessionContext context : getGroups()) {
            context.close();
        }

        transport.disconnect();
    }

    public ConnectionProvider getProfile() {
        if (transport ==null) {
            return null;
        }

        return transport.getStatus();
    }

    public ConnectionProvider getSettings() {
        if (transport ==null) {
            return null;
        }

        return transport.getLoginState();
    }

    /**
     * Returns false for a null message or when toCommands yields null. With sync false every
     * command is queued and the result is always false. With sync true it stops at the first
     * command that fails and returns true only if all succeed. Example: with three commands where
     * the second fails, waiting sends two and returns false, while not waiting queues all three.
     */
    public boolean addToList(Message event, boolean sync) {
        if (event == null) {
            return false;
        }

        SendMessageCommand[] commands= event.toCommands(getConnection().getRole());
        if (commands==null) {
            return false;
        }

        for (SendMessageCommand command : commands) {
            if (!addMember(command, sync)) {
                if (sync) {
                    return false;
                }
            }
        }

        return sync;
    }

    /**
     * Waiting sends return the transport's result; queued sends always return false, so false here
     * does not mean failure when sync is false.
     */
    public boolean addMember(RequestCommand command, boolean sync) {
        if (sync) {
            return transport.sendSync(command);
        }

        transport.sendAsync(command);

        return false;
    }

    @Override
    public String toString() {
        return "IMsnSwitchboard: " + getConnection().getChannel().getAccount();
    }


    public void setSessionName(String name) {
        this.sessionName = name;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Zero means unset. The id can go from 0 to a value once; setting the same value again is
     * silent, and any other change is logged and ignored. Example: 0 to 5 stores 5, then 7 warns
     * and keeps 5.
     */
    public void setSessionId(int sessionId) {
        if (this.sessionId == sessionId) {
            return;
        }

        if (this.sessionId != 0) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, "Trying to change already set SB session ID");
            return;
        }

        this.sessionId = sessionId;
    }


    /**
     * Makes this conversation a conference: from now on its events are conference events. The
     * connection stays; sync() leaves it.
     */
    public void disconnect() {
        markDone();
    }

    public synchronized void connect() {
        transport.connect();
    }

    /**
     * Adds the listener to the transport's handlers; sendCommand below removes it again.
     */
    public void queueCommand(SessionListener listener) {
        transport.addHandler(listener);
    }

    public void sendCommand(SessionListener listener) {
        transport.removeHandler(listener);
    }


    /**
     * Passes transport events back to this switchboard and reads the outer fields, so sessionName
     * and sessionId must be set by the time the transport connects.
     */
    private class SwitchboardListener extends SessionListenerAdapter {
        /**
         * When invitation is true it queues a UserCommand carrying the account, with sessionName
         * as display name. Otherwise it queues an AnswerCommand carrying sessionName as session id
         * and sessionId as sequence. Afterwards the transport's local host and port are recorded
         * in contactList.
         */
        @Override
        public void onConnected(Connection session) {
            if (invitation) {
                UserCommand command = new UserCommand(getConnection().getRole());
                command.setContact(getConnection().getChannel().getAccount());
                command.setDisplayName(sessionName);
                addMember(command, false);
            }
            else {
                AnswerCommand command = new AnswerCommand(getConnection().getRole());
                command.setContact(getConnection().getChannel().getAccount());
                command.setSessionId(sessionName);
                command.setSequence(sessionId);
                addMember(command, false);
            }

            contactList.setLocalAddress(transport.getLocalHost());
            contactList.setLocalPort(transport.getLocalPort());
        }

        /**
         * A switchboard that is ready but has no participants, per getSessionState, disconnects
         * itself.
         */
        @Override
        public void onReady(Connection session) {
             if (getSessionState() == 0) {
                session.disconnect();
            }
        }

        /**
         * Casts the owning handler to Dispatcher, so a handler of any other type throws
         * ClassCastException here.
         */
        @Override
        public void onDisconnected(Connection session, int reason) {
            ((Dispatcher)getConnection()).removeSwitchboard(BaseSwitchboard.this);
        }
    }
}
