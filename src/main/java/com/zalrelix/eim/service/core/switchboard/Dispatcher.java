package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.service.listener.ActivityListener;
import com.zalrelix.eim.service.listener.CompositeListener;
import com.zalrelix.eim.service.listener.ErrorListener;
import com.zalrelix.eim.service.listener.MessageListener;
import com.zalrelix.eim.service.listener.SessionListener;
import com.zalrelix.eim.service.listener.StatusListener;
import com.zalrelix.eim.service.listener.TransferListener;
import com.zalrelix.eim.service.message.ActiveMailNotification;
import com.zalrelix.eim.service.message.Announcement;
import com.zalrelix.eim.service.message.Command;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.InitialEmailNotification;
import com.zalrelix.eim.service.message.Message;
import com.zalrelix.eim.service.message.Ping;
import com.zalrelix.eim.service.message.ProfileMessage;
import com.zalrelix.eim.service.message.Reply;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.msn.ConnectionInfo;
import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.ConnectionTarget;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.ContactGroup;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactRoster;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.FileTransferListener;
import com.zalrelix.eim.service.msn.ListType;
import com.zalrelix.eim.service.msn.ServiceProtocol;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionEndpoint;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.UserSettings;
import com.zalrelix.eim.service.msn.error.MessageException;
import com.zalrelix.eim.service.msn.error.ProtocolException;
import com.zalrelix.eim.service.d.f.command.SocketConnect;
import com.zalrelix.eim.service.msn.switchboard.SwitchboardContact;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.msnslp.session.SessionManager;
import com.zalrelix.eim.service.msnslp.session.SlpTextMessage;
import com.zalrelix.eim.service.protocol.command.AddGroupCommand;
import com.zalrelix.eim.service.protocol.command.AddToListCommand;
import com.zalrelix.eim.service.protocol.command.OutgoingRequest;
import com.zalrelix.eim.service.protocol.command.PingCommand;
import com.zalrelix.eim.service.protocol.command.RegisterCommand;
import com.zalrelix.eim.service.protocol.command.RemoveContactCommand;
import com.zalrelix.eim.service.protocol.command.SetBuddyPropertyCommand;
import com.zalrelix.eim.service.protocol.command.SyncCommand;
import com.zalrelix.eim.service.protocol.command.TransferCommand;
import com.zalrelix.eim.service.protocol.command.ValueCommand;
import com.zalrelix.eim.service.protocol.command.VersionCommand;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.MsnConnection;
import com.zalrelix.eim.service.session.MsnHttpSession;
import com.zalrelix.eim.service.session.RequestCommand;
import com.zalrelix.eim.service.session.SessionListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messenger: the notification-server session of one account. It opens the NS connection and
 * walks the login (VER, CVR, USR, SYN), keeps the roster and the owner, opens and tracks the
 * switchboards, sends the list, group and property changes, and hands what the server reports to
 * the registered listeners.
 */
public abstract class Dispatcher implements SessionHandler {

    private final ForwardListStore channel;
    private final ContactGroupStore roster;
    private final SwitchboardContact connectionInfo = new SwitchboardContact();
    private final SessionManager sessionManager = new SessionManager();
    private final ConnectionSettings settings;
    private Object userData;
    private Endpoint[] roles = Endpoint.SUPPORTED;
    private Endpoint role = Endpoint.SUPPORTED[0];
    private Connection transport;
    private volatile boolean signedIn;
    private volatile boolean loggingOut;

    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
    private final List<ActivityListener> activityListeners = new CopyOnWriteArrayList<ActivityListener>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<TransferListener>();

    protected final List<BaseSwitchboard> switchboards = new CopyOnWriteArrayList<BaseSwitchboard>();
    /** The contact each requested switchboard is for, by the id given to its XFR, until the contact joins. */
    protected final Map<ConferenceId, EmailAddress> pendingCalls = new HashMap<ConferenceId, EmailAddress>();
    /** Messages waiting for their contact to join a switchboard. */
    private final Map<EmailAddress, List<Message>> queued = new HashMap<EmailAddress, List<Message>>();
    /** P2P sessions (pictures, files) waiting for their contact to join a switchboard. */
    private final Map<EmailAddress, List<java.util.function.Consumer<BaseSwitchboard>>> starts =
            new HashMap<EmailAddress, List<java.util.function.Consumer<BaseSwitchboard>>>();

    protected Dispatcher(String account, String password, ConnectionSettings settings) {
        this.settings = settings;
        this.channel = new ForwardListStore(this, EmailAddress.parse(account), password);
        this.roster = new ContactGroupStore(this);
    }

    /** The service settings (hosts, login URL). */
    public ConnectionSettings getSettings() {
        return settings;
    }

    public String getPassword() {
        return channel.getPassword();
    }

    boolean isSignedIn() {
        return signedIn;
    }

    // ----------------------------------------------------------------- SessionHandler

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object opaque) {
        userData = opaque;
    }

    public Endpoint[] getRoles() {
        return roles;
    }

    public void setRoles(Endpoint[] roles) {
        this.roles = roles;
    }

    /** The version the server chose in its VER reply (until then the newest offered). */
    public Endpoint getRole() {
        return role;
    }

    public void setRole(Endpoint role) {
        this.role = role;
    }

    public UserSettings getChannel() {
        return channel;
    }

    public ContactRoster getGroup() {
        return roster;
    }

    public ConnectionInfo getContactList() {
        return connectionInfo;
    }

    public ConnectionProvider getConnector() {
        return transport.getLoginState();
    }

    public ConnectionProvider getSecondaryConnector() {
        return transport.getStatus();
    }

    /**
     * Opens the notification-server connection; through an HTTP proxy it goes by the HTTP gateway.
     */
    public void connect(IPropertiesConnection connection, ConnectionSettings settings) {
        signedIn = false;
        loggingOut = false;
        connectionInfo.setConnection(connection);
        if (connection.getProxy() == null || !connection.getProxy().isHttp()) {
            transport = new MsnConnection(this, connection, settings);
        } else {
            transport = new MsnHttpSession(this, connection, settings);
        }
        transport.addHandler(new NotificationListener());
        transport.connect();
    }

    /** Logs out: OUT, then the server closes. */
    public void logout() {
        loggingOut = true;
        for (BaseSwitchboard switchboard : switchboards) {
            switchboard.sync();
        }
        if (transport != null && transport.isConnected()) {
            transport.sendAsync(new OutgoingRequest(role));
        }
    }

    public boolean sendRequest(RequestCommand command, boolean wait) {
        if (wait) {
            return transport.sendSync(command);
        }
        transport.sendAsync(command);
        return false;
    }

    public void sendNotice(RequestCommand command) {
        transport.sendAsync(command);
    }

    /**
     * Asks for a new switchboard for the conversation channel; with wait the switchboard is a
     * conference from the start.
     */
    public void sendMessage(ConferenceId channel, boolean wait) {
        TransferCommand command = new TransferCommand(role);
        command.setAccount(channel);
        command.setRedirected(wait);
        transport.sendAsync(command);
    }

    public Session[] getParticipants() {
        return switchboards.toArray(new Session[0]);
    }

    public Session findParticipant(ConferenceId channel) {
        for (BaseSwitchboard switchboard : switchboards) {
            if (channel != null && channel.equals(switchboard.getRoster())) {
                return switchboard;
            }
        }
        return null;
    }

    public void handleEvent(CompositeListener listener) {
        addNotification(listener);
        addAlert(listener);
        addAction(listener);
        addRequest(listener);
        addResponse(listener);
        addStatus(listener);
    }

    public void removeEvent(CompositeListener listener) {
        removeNotification(listener);
        removeAlert(listener);
        removeAction(listener);
        removeRequest(listener);
        removeResponse(listener);
        removeStatus(listener);
    }

    public void removeNotification(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addNotification(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAlert(ActivityListener listener) {
        activityListeners.remove(listener);
    }

    public void addAlert(ActivityListener listener) {
        activityListeners.add(listener);
    }

    public void addAction(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void removeAction(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addRequest(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeRequest(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public void removeResponse(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addResponse(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void addStatus(TransferListener listener) {
        transferListeners.add(listener);
    }

    public void removeStatus(TransferListener listener) {
        transferListeners.remove(listener);
    }

    /** Sends plain text to a contact. */
    public void sendText(EmailAddress contact, String text) {
        Event event = new Event();
        event.setText(text);
        sendEvent(contact, event);
    }

    /**
     * Sends a message to a contact: on a switchboard the contact is in, else on a new one once
     * the contact has joined it.
     */
    public void sendEvent(EmailAddress contact, Event message) {
        for (BaseSwitchboard switchboard : switchboards) {
            if (switchboard.containsContact(contact) && switchboard.getSessionState() == 1) {
                switchboard.sendEvent(message);
                return;
            }
        }
        synchronized (queued) {
            List<Message> waiting = queued.get(contact);
            if (waiting != null) {
                waiting.add(message);
                return;
            }
            waiting = new LinkedList<Message>();
            waiting.add(message);
            queued.put(contact, waiting);
        }
        call(contact);
    }

    /** Asks for a switchboard and calls the contact into it. */
    private void call(EmailAddress contact) {
        ConferenceId id = ServiceProtocol.getInstance().createRandomConferenceId();
        synchronized (pendingCalls) {
            pendingCalls.put(id, contact);
        }
        sendMessage(id, false);
    }

    /** Sets a property (the alias) of a contact: SBP. */
    public void setContactProperty(EmailAddress contact, ListType list, String value) {
        ContactEntry entry = roster.getContact(contact);
        if (entry == null) {
            return;
        }
        SetBuddyPropertyCommand command = new SetBuddyPropertyCommand(role);
        command.setKey(entry.getUid());
        command.setProperty(list);
        command.setEncodedValue(value);
        sendNotice(command);
    }

    /** Adds a group: ADG. */
    public void addGroup(String name) {
        AddGroupCommand command = new AddGroupCommand(role);
        command.setGroupName(name);
        sendNotice(command);
    }

    /** Removes a group by its id: RMG. */
    public void removeGroup(String groupId) {
        ValueCommand command = new ValueCommand(role);
        command.setText(groupId);
        sendNotice(command);
    }

    /** Renames a group: REG id name. */
    public void renameGroup(String groupId, String name) {
        RegisterCommand command = new RegisterCommand(role);
        command.setName(groupId);
        command.setEncodedName(name);
        sendNotice(command);
    }

    /** Adds a contact to a list: ADC list N=address F=nick. */
    public void addToList(ContactListType list, EmailAddress contact, String nickname, String state) {
        AddToListCommand command = new AddToListCommand(role);
        command.setList(list);
        command.setNetworkName(contact);
        if (list == ContactListType.FORWARD) {
            command.setFriendlyName(nickname != null ? nickname : contact.getAddress());
        }
        sendNotice(command);
    }

    /** Puts a contact of the forward list into a group: ADC FL C=id group. */
    public void addToGroup(EmailAddress contact, String uid, String groupId) {
        AddToListCommand command = new AddToListCommand(role);
        command.setList(ContactListType.FORWARD);
        command.setContactCode(uid);
        command.setFriendlyNameRaw(groupId);
        sendNotice(command);
    }

    /**
     * Removes a contact from a list: REM FL id [group] for the forward list, REM list address for
     * the others.
     */
    public void removeFromList(ContactListType list, EmailAddress contact, String uid, String groupId) {
        RemoveContactCommand command = new RemoveContactCommand(role);
        command.setGroup(list);
        if (list == ContactListType.FORWARD) {
            ContactEntry entry = roster.getContact(contact);
            command.setHandle(uid != null ? uid : entry == null ? contact.getAddress() : entry.getUid());
            command.setDisplayName(groupId);
        } else {
            command.setContact(contact);
        }
        sendNotice(command);
    }

    /**
     * Fetches a contact's picture (the creator of the MSN object) over a switchboard with the
     * contact, a new one if needed.
     */
    public void fetchPicture(SessionEndpoint picture, FileTransferListener listener) throws ProtocolException {
        EmailAddress contact = EmailAddress.parse(picture.getCreator());
        startWith(contact, switchboard -> new DisplayPictureTransfer(switchboard, roster.getContact(contact), picture, listener).invite());
    }

    /** Runs a start on a switchboard the contact is alone in with the user, a new one if needed. */
    public void startWith(EmailAddress contact, java.util.function.Consumer<BaseSwitchboard> start) {
        for (BaseSwitchboard switchboard : switchboards) {
            if (switchboard.containsContact(contact) && switchboard.getSessionState() == 1) {
                start.accept(switchboard);
                return;
            }
        }
        synchronized (queued) {
            starts.computeIfAbsent(contact, c -> new LinkedList<java.util.function.Consumer<BaseSwitchboard>>()).add(start);
        }
        call(contact);
    }

    public SessionManager getMessageSink() {
        return sessionManager;
    }

    /** The contact list is complete. */
    public void startSession() {
        log("Contact list synchronized: " + roster.getReceivedMemberCount() + " contacts");
    }

    /** Serves the own picture to the contacts that ask for it. */
    public void setPicture(PictureData image) {
        sessionManager.setDefaultEndpoint(channel.getServer());
    }

    // ----------------------------------------------------------------- switchboards

    /**
     * A switchboard is ready: on a switchboard of our own, the contact it was asked for is
     * called; listeners learn it began.
     */
    public void switchboardReady(BaseSwitchboard switchboard) {
        EmailAddress callee;
        synchronized (pendingCalls) {
            callee = pendingCalls.get(switchboard.getRoster());
        }
        if (callee != null) {
            switchboard.removeContact(callee);
        }
        handlePresence(switchboard);
    }

    /** A contact joined a switchboard: messages waiting for it go out there. */
    public void addParticipant(BaseSwitchboard switchboard, ContactEntry contact, boolean announce) {
        switchboard.addParticipant(contact);
        if (announce) {
            fire(messageListeners, l -> l.onBeginWith(switchboard, contact));
        }
        List<Message> waiting;
        List<java.util.function.Consumer<BaseSwitchboard>> started;
        synchronized (queued) {
            waiting = queued.remove(contact.getContact());
            started = starts.remove(contact.getContact());
        }
        synchronized (pendingCalls) {
            pendingCalls.remove(switchboard.getRoster(), contact.getContact());
        }
        if (waiting != null) {
            for (Message message : waiting) {
                switchboard.sendEvent(message);
            }
        }
        if (started != null) {
            for (java.util.function.Consumer<BaseSwitchboard> start : started) {
                start.accept(switchboard);
            }
        }
    }

    /** A contact left a switchboard. */
    public void removeParticipant(BaseSwitchboard switchboard, ContactEntry contact) {
        switchboard.removeParticipant(contact);
        fire(messageListeners, l -> l.onEndWith(switchboard, contact));
    }

    /**
     * A switchboard closed. If the contact it was asked for never joined (the call was refused),
     * what waited for the contact is not sent, and the next send asks for a new switchboard.
     */
    public void removeSwitchboard(BaseSwitchboard switchboard) {
        EmailAddress callee;
        List<Message> waiting = null;
        synchronized (pendingCalls) {
            callee = pendingCalls.remove(switchboard.getRoster());
        }
        if (callee != null) {
            synchronized (queued) {
                waiting = queued.remove(callee);
                starts.remove(callee);
            }
        }
        if (waiting != null) {
            handleError(new MessageException(waiting.size() + " message(s) to " + callee + " not sent: the call failed"));
        }
        if (switchboards.remove(switchboard)) {
            fire(messageListeners, l -> l.onEnd(switchboard));
        }
    }

    /** The switchboard this client answered or opened has begun. */
    public void handlePresence(Session session) {
        fire(messageListeners, l -> l.onBegin(session));
    }

    // ----------------------------------------------------------------- notifications

    public void handleError(Throwable error) {
        log("Error: " + error);
        fire(errorListeners, l -> l.onError(this, error));
    }

    public void notifyError(Exception error) {
        handleError(error);
    }

    /** Logged in (USR OK): the contact list and the keep-alive interval are asked for. */
    public void notifyLoggedIn() {
        signedIn = true;
        fire(errorListeners, l -> l.onConnect(this));
        SyncCommand sync = new SyncCommand(role);
        sync.setVersion(null);
        sendNotice(sync);
        // the first ping asks the server for the keep-alive interval (QNG), later ones go when idle
        sendNotice(new PingCommand(role));
    }

    public void handleMessage(Session session, Event message, ContactEntry contact) {
        fire(activityListeners, l -> l.onEventE(session, message, contact));
    }

    public void handleMessage(Session session, Update message, ContactEntry contact) {
        fire(activityListeners, l -> l.onUpdate(session, message, contact));
    }

    public void handleMessage(Session session, Announcement message, ContactEntry contact) {
        fire(activityListeners, l -> l.onAnnouncement(session, message, contact));
    }

    public void handleMessage(Session session, Command message, ContactEntry contact) {
        fire(activityListeners, l -> l.onCommand(session, message, contact));
    }

    public void handleMessage(ProfileMessage message) {
        fire(activityListeners, l -> l.onMessage(this, message));
    }

    public void handleMessage(Ping message, ContactEntry contact) {
        fire(transferListeners, l -> l.onPing(this, message, contact));
    }

    public void handleMessage(Reply message, ContactEntry contact) {
        fire(transferListeners, l -> l.onReply(this, message, contact));
    }

    public void handleMessage(ActiveMailNotification message, ContactEntry contact) {
        fire(transferListeners, l -> l.onLeave(this, message, contact));
    }

    public void handleMessage(InitialEmailNotification message, ContactEntry contact) {
        fire(transferListeners, l -> l.onJoin(this, message, contact));
    }

    /** A P2P message goes to the file transfer of its session, else to the listeners. */
    public void handleP2PMessage(Session session, P2PMessage message, ContactEntry contact) {
        int sessionId = message.getSessionId();
        if (sessionId == 0 && message instanceof SlpTextMessage) {
            sessionId = ((SlpTextMessage) message).getMessage().getBodyBuffer().getIntOrDefault("SessionID", 0);
        }
        for (com.zalrelix.eim.service.msn.SessionContext context : session.getGroups()) {
            if (context instanceof FileTransfer && ((FileTransfer) context).getSessionId() == sessionId) {
                ((FileTransfer) context).dispatch(session, message, contact);
                return;
            }
        }
        fire(activityListeners, l -> l.onNotification(session, message, contact));
    }

    public void notifyContactChanged(ContactEntry contact) {
        fire(sessionListeners, l -> l.onMessageSent(this, contact));
    }

    public void notifyPresenceChanged(ContactEntry contact) {
        fire(sessionListeners, l -> l.onMessage(this, contact));
    }

    /** A contact was put on a list (and into a group of the forward list). */
    public void notifyContactListChange(ContactEntry contact, ContactGroup group, ContactListType type) {
        fire(sessionListeners, l -> l.onSendData(this, contact, group, type));
    }

    /** Someone put the user on their list: the reverse list. */
    public void notifyContactListChange(ContactEntry contact, ContactGroup group) {
        fire(sessionListeners, l -> l.onText(this, contact, null));
    }

    public void updateContact(MsnContact contact, ContactGroup group, ContactListType type) {
        notifyContactListChange(contact, group, type);
    }

    public void updatePendingContact(MsnContact contact, ContactGroup group) {
        notifyContactListChange(contact, group);
    }

    /** A contact left a list (or a group of the forward list). */
    public void moveContact(MsnContact contact, ContactGroup group, ContactListType type) {
        fire(sessionListeners, l -> l.onData(this, contact, group, type));
    }

    /** Someone took the user off their list. */
    public void notifyUpdate(MsnContact contact) {
        moveContact(contact, null, ContactListType.REVERSE);
    }

    /** The own personal message was stored (UUX reply); the owner's status is reported. */
    public void notifyContactsCleared() {
        notifyOwnerStatus();
    }

    public void notifyOwnerStatus() {
        fire(sessionListeners, l -> l.onTimeout(this));
    }

    public void notifyGroupAdded(MsnGroup group) {
        fire(sessionListeners, l -> l.onStatus(this, group));
    }

    public void notifyGroupRemoved(ContactGroup group) {
        fire(sessionListeners, l -> l.onStatusUpdate(this, group));
    }

    /** A group was renamed; the group has its new name. */
    public void notifyGroupRenamed(ContactGroup group, String oldName) {
        fire(sessionListeners, l -> l.onStatusText(this, group, oldName));
    }

    public void notifyGroupsLoaded() {
        fire(sessionListeners, l -> l.onOpen(this));
    }

    /** Every contact of the list has arrived. */
    public void save() {
        notifyGroupsLoaded();
    }

    /** The owner's properties changed. */
    public void flush() {
        fire(sessionListeners, l -> l.onStart(this));
    }

    public void notifyNicknameChanged() {
        flush();
    }

    /** The privacy mode: true when only the allow list may reach the user. */
    public void notifyPrivacy(boolean allowListMode) {
        fire(sessionListeners, l -> l.onFlag(this, allowListMode));
    }

    public void addTransfer(MsnFileTransfer transfer) {
        fire(statusListeners, l -> l.onIf(transfer));
    }

    public void notifyProgress(MsnFileTransfer transfer) {
        fire(statusListeners, l -> l.onAlert(transfer));
    }

    public void notifyFinished(MsnFileTransfer transfer) {
        fire(statusListeners, l -> l.onFor(transfer));
    }

    /** The server answered PNG; the next one goes when the connection is idle again. */
    public void scheduleNextPing() {
        log("QNG received");
    }

    // ----------------------------------------------------------------- internals

    private interface Call<T> {
        void on(T listener) throws Exception;
    }

    private <T> void fire(List<T> listeners, Call<T> call) {
        for (T listener : listeners) {
            try {
                call.on(listener);
            } catch (Exception e) {
                EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN, "Exception in MSN listener", e);
            }
        }
    }

    protected void log(String text) {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, channel.getContact() + ": " + text);
    }

    /** The notification-server connection: VER on connect, PNG when idle, the end of the session. */
    private class NotificationListener extends SessionListenerAdapter {
        @Override
        public void onConnected(Connection connection) {
            connectionInfo.setLocalAddress(connection.getLocalHost());
            connectionInfo.setLocalPort(connection.getLocalPort());
            VersionCommand command = new VersionCommand(role);
            command.setVersions(roles);
            connection.sendAsync(command);
        }

        @Override
        public void onReady(Connection connection) {
            if (signedIn) {
                connection.sendAsync(new PingCommand(role));
            }
        }

        @Override
        public void onDisconnected(Connection connection, int state) {
            // XFR NS: the connection closes to reconnect to the other server; the session goes on
            ConnectionTarget last = connection.getStatus().getConnection();
            if (last.isReady()) {
                com.zalrelix.eim.service.session.Message reply = last.getEndpoint();
                if (reply instanceof SocketConnect && !((SocketConnect) reply).isSb()) {
                    return;
                }
            }
            signedIn = false;
            for (Iterator<BaseSwitchboard> i = new ArrayList<BaseSwitchboard>(switchboards).iterator(); i.hasNext();) {
                i.next().sync();
            }
            int code = loggingOut ? 0 : 1;
            fire(errorListeners, l -> l.onCode(Dispatcher.this, code));
        }
    }
}
