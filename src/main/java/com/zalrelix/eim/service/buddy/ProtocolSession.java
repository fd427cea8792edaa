package com.zalrelix.eim.service.buddy;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactStore;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.protocol.Message;
import com.zalrelix.eim.service.protocol.Packet;
import com.zalrelix.eim.service.protocol.PacketFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MySpace protocol session: dispatches incoming packets to the command handlers and sends outgoing packets over the
 * connection.
 */
final class ProtocolSession {

    /**
     * When false, logInfo writes nothing. logError always writes.
     */
    static final boolean debug = ConnectionSession.logConnect;

    /**
     * state is only read in handleDisconnect and in debug logs, where it decides whether a logout
     * forces disconnect reason 0.
     */
    private static final int STATE_IDLE = 0;

    private static final int STATE_LOGGED_IN = 1;

    private static final int STATE_DISCONNECTED = 2;

    private static final int STATE_CONNECTING = 3;

    private static final int STATE_LOGGING_OUT = 4;

    private final ProtocolProperties properties;

    private final ContactEventListener host;

    private final ContactStore contactStore;

    private IEIMPropertiesIdent identity = null;

    private Connection connection = null;

    private SessionEventHandler outboundQueue; 

    private PictureDownloader capsTracker;

    /** A map from packet types (command names) to CommandHandlers. */
    private final Map handlers = new HashMap();

    private final PacketFactory packetFactory;

    private boolean initialized = false;

    /**
     * This list's monitor also guards "initialized" in queueWhileInitializing and
     * completeInitialization.
     */
    private final List pendingPackets = new LinkedList();

    /**
     * Maps an int id to its UserAdd. Access is under its own lock, and it is cleared on every
     * disconnect.
     */
    private final Map pendingRequests = new HashMap();

    private volatile int state = STATE_IDLE;

    /** The user id represented by this session. */
    private String userName;

    /** The token of the user represented by this session. */
    private String token;

    private int whoCanSeeMe = 0;

    private int whoCanContactMe = 0;

    /**
     * Set to 1 on login, 0 on logout and 3 on an IOException. It is reported in the ClosedOrLogin
     * event from handleDisconnect.
     */
    private int disconnectReason = ClosedOrLogin.REASON_CLOSED_UNKNOWN;

    private IOException lastError = null;

    /**
     * Constructs a new ProtocolSession
     */
    ProtocolSession(ProtocolProperties pp, ContactEventListener host, ContactStore cs, IEIMCaps sys) {
        this.properties = pp;
        this.host = host;
        this.contactStore = cs;
        this.packetFactory = new PacketFactory(pp);
        this.capsTracker = new PictureDownloader(this, sys);
        this.outboundQueue = new SessionEventHandler(this, packetFactory);

        registerHandlers();
    }

    private void registerHandlers() {
        handlers.put("lc", new LoginHandler(this));

        // Asks for settings at most once per interval. lastMailCheck starts at 0, so the first
        // "ka" packet always sends the request.
        handlers.put("ka", new CommandHandler(this) {

            private long lastMailCheck = 0;

            @Override
            void handle(Message o) throws ServiceException {
                // The property is multiplied by 1000, so it is read as seconds. For example, 300
                // gives 300000 ms.
                long mailCheckInterval = properties.getInt(ProtocolProperties.MAIL_CHECK_INTERVAL_MIN) * 1000;

                long now = System.currentTimeMillis();

                if (now - lastMailCheck > mailCheckInterval) {
                    lastMailCheck = now;
                    final Packet packet = packetFactory.createGetSettings();
                    sendPacket(packet);
                }
            }
        });

        handlers.put("persistr", new BuddyListHandler(this));
        handlers.put("bm", new BuddyHandler(this));
        handlers.put("error", new ResponseErrorHandler(this));
    }

    public int getWhoCanSeeMe() {
        return whoCanSeeMe;
    }

    public int getWhoCanContactMe() {
        return whoCanContactMe;
    }

    /**
     * Sets the privacy policy with which the current user identifies at the server.
     * 
     * @param whoCanSeeMe 0 or 1
     * @param whoCanContactMe 0 or 1
     */
    public void setPrivacy(int whoCanSeeMe, final int whoCanContactMe, boolean send) throws ServiceException {
        // Both values are checked before either field changes, so bad input leaves the current
        // policy as it was.
        if (whoCanContactMe != 0 && whoCanContactMe != 1) {
            throw new IllegalArgumentException("whoCanContactMe");
        }

        if (whoCanSeeMe != 0 && whoCanSeeMe != 1) {
            throw new IllegalArgumentException("whoCanSeeMe");
        }

        this.whoCanContactMe = whoCanContactMe;
        this.whoCanSeeMe = whoCanSeeMe;

        if (send) {
            // The lists are sent first. They carry the permit list only when one of the two new
            // values is 1.
            sendContactLists();

            // Send preference to the server.
            final Packet packet = packetFactory.createSetPrivacyMode(whoCanContactMe, whoCanSeeMe == 1);
            sendPacket(packet);
        }
    }

    public ContactStore getContactStore() {
        return contactStore;
    }

    /**
     * Gets the picture downloader of this session.
     */
    public PictureDownloader getCapsTracker() {
        return capsTracker;
    }

    /**
     * Registers a pending request under the given id.
     */
    public void registerRequest(int id, UserAdd request) {
        // A second registration with the same id replaces the first one.
        synchronized (pendingRequests) {
            pendingRequests.put(id, request);
        }
    }

    /**
     * Removes the request registered under the given id and returns it, or null if there is none.
     */
    public UserAdd removeRequest(int id) {
        UserAdd result;

        synchronized (pendingRequests) {
            result = (UserAdd)pendingRequests.remove(id);
        }

        return result;
    }

    /**
     * Opens a connection to the server with the given connection properties and identification.
     * 
     * @param props the connection properties
     * @param ident the ident of the user to login with
     */
    public void login(IPropertiesConnection props, IEIMPropertiesIdent ident) throws EIMExceptionNet {
        if (null == ident)
            throw new NullPointerException("Identification");

        this.identity = ident;
        // State, reason and last error are reset before the connection opens, so errors raised
        // during open are recorded fresh.
        state = STATE_CONNECTING;
        disconnectReason = ClosedOrLogin.REASON_CLOSED_UNKNOWN;
        lastError = null;

        this.connection = new Connection(props, this);
        connection.open();
    }

    /**
     * Sends a logout packet and closes the connection to the server.
     */
    public void logout() {
        if (debug) {
            logInfo(EIMLogger.Loc.MS, "-> Logouting .... Current State=" + state);
        }

        // These are set before anything is sent, so the disconnect that follows reports reason 0.
        this.state = STATE_LOGGING_OUT;
        this.disconnectReason = ClosedOrLogin.REASON_CLOSED_ON_PURPOSE;

        if (isConnected()) {
            try {
                Packet logoutPacket = packetFactory.createLogout();

                connection.send(logoutPacket);

            } catch (IOException e) {
                logError(EIMLogger.Loc.MS, e);
            }
            disconnect();
        }

        if (debug) {
            logInfo(EIMLogger.Loc.MS, "<- Logout");
        }
    }

    /**
     * Closes the connection underlying this session.
     */
    private void disconnect() {
        if (debug) {
            logInfo(EIMLogger.Loc.MS, "-> Disconnecting ... ");
        }

        if (isConnected()) {
            connection.close();
        }

        // Queued packets and pending requests are dropped even when no connection was open.
        // "initialized" is reset in handleDisconnect, not here.
        synchronized (pendingPackets) {
            pendingPackets.clear();
        }

        synchronized (pendingRequests) {
            pendingRequests.clear();
        }

        if (debug) {
            logInfo(EIMLogger.Loc.MS, "<- Disconnected");
        }
    }

    /**
     * @return true if a Connection object exists and that object is open.
     */
    final boolean isConnected() {
        return null != connection && connection.isOpen();
    }

    public IEIMPropertiesIdent getIdentity() {
        return identity;
    }

    public ProtocolProperties getProperties() {
        return properties;
    }

    /**
     * Gets the uid of the currently logged-in user.
     */
    public String getUserName() {
        return userName;
    }

    public void sendMessage(NotifyEvent event) {
        host.onContactEvent(event);
    }

    /**
     * Gets the packet factory of this session.
     */
    public PacketFactory getPacketFactory() {
        return packetFactory;
    }

    /**
     * Returns whether the contact list has been initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Dispatches a packet to the command handler that should process it, if any. A FIFO queue for packets that occur before
     * initialization.
     */
    public void dispatchPacket(Message o) throws ServiceException {
        // "bm" packets go through queueWhileInitializing and are handled now only when it returns
        // false. Other types are never queued.
        String type = o.getType();

        // Only BM packets are queued until initialization.
        if (!"bm".equals(type) || !queueWhileInitializing(o)) {
            CommandHandler handler = (CommandHandler)handlers.get(type);

            if (handler != null) {
                handler.handle(o);
            }
            else {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, "Unsupported packet type: " + type);
            }
        }
    }

    /**
     * Adds packet to queue of packets iff session is not initialized. FIFO.
     * 
     * @return true if packet added (as in: we are waiting for initialization), false otherwise (as in: we are already
     *         initialized)
     */
    private boolean queueWhileInitializing(Message packet) {
        // The check and the add share one lock with completeInitialization, so no packet can be
        // queued after the queue has been drained.
        synchronized (pendingPackets) {
            if (!initialized) {
                pendingPackets.add(packet);
                return true;
            }
            return false;
        }
    }

    /**
     * Stores the data of the logged-in user, notifies the host of the login and requests the initial data from the server.
     */
    public void authenticate(int sessionKey, String uin, String password) throws ServiceException {
        // The session key goes to the factory before the first packet below is built.
        state = STATE_LOGGED_IN;

        packetFactory.setSessionKey(sessionKey);
        this.userName = uin;
        this.token = password;

        ClosedOrLogin event = new ClosedOrLogin(ClosedOrLogin.STATE_LOGIN, ClosedOrLogin.REASON_LOGIN_OK);
        host.onContactEvent(event);

        sendPacket(packetFactory.createGetServerInfo());
        sendPacket(packetFactory.createSetStatus(1));
        // Get owner's profile.
        sendPacket(packetFactory.createGetProfileInfo());
    }

    /**
     * Marks the session as initialized, dispatches the queued packets and sends the contact lists.
     */
    public void completeInitialization() throws ServiceException {
        // Draining under the lock keeps FIFO order. dispatchPacket re-enters this monitor, which
        // Java allows, and because "initialized" is already true the packets are handled instead
        // of being queued again.
        synchronized (pendingPackets) {
            // A repeated call only warns. It still re-sends the lists and the settings request.
            if (initialized) {
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, "Trying to initialize an already initialized list!");
            }

            initialized = true;

            // dispatch any pending packets...
            while (!pendingPackets.isEmpty()) {
                dispatchPacket((Message)pendingPackets.remove(0));
            }
        }

        sendContactLists();
        sendPacket(packetFactory.createGetSettings());

    }

    /**
     * Sends permit/deny/pending local lists to remote server.
     */
    public void sendContactLists() throws ServiceException {

        java.util.List permitList = null;

        // The permit list is sent only if either privacy value is 1. Otherwise null is passed.
        if (whoCanContactMe == 1 || whoCanSeeMe == 1) {
            Set s = contactStore.getContactsOfType(UidList.PERMIT);

            permitList = new ArrayList(s.size());

            for (Iterator iter = s.iterator(); iter.hasNext();) {
                User elem = (User)iter.next();
                permitList.add(elem.getId());
            }

        }

        // The block list carries the contacts of the deny list.
        java.util.List buddyList;
        Set s = contactStore.getContactsOfType(UidList.DENY);

        buddyList = new ArrayList(s.size());

        for (Iterator iter = s.iterator(); iter.hasNext();) {
            User elem = (User)iter.next();
            buddyList.add(elem.getId());
        }

        Packet p = packetFactory.createBuddyListUpdate(whoCanSeeMe, whoCanContactMe, true, true, permitList, buddyList);
        sendPacket(p);
    }

    /**
     * Does cleanup after a disconnect from the server.
     */
    public void handleDisconnect() {
        if (debug) {
            logInfo(EIMLogger.Loc.MS, "Handle Disconnect on state: " + this.state + ", reason: " + this.disconnectReason);
        }

        // Only the first disconnect notifies the host. Later calls are ignored until login resets
        // the state.
        if (this.state != STATE_DISCONNECTED) {
            // A logout forces reason 0 even if an earlier error had set it to 3.
            if (this.state == STATE_LOGGING_OUT) {
                disconnectReason = ClosedOrLogin.REASON_CLOSED_ON_PURPOSE;
            }

            this.state = STATE_DISCONNECTED;
            // Resetting this makes "bm" packets queue again after the next login.
            synchronized (pendingPackets) {
                pendingPackets.clear();
                this.initialized = false;
            }
            synchronized (pendingRequests) {
                pendingRequests.clear();
            }
            this.connection = null;

            ClosedOrLogin event = new ClosedOrLogin(ClosedOrLogin.STATE_CLOSED, disconnectReason, lastError);
            host.onContactEvent(event);
        }
    }

    public void handleError(Throwable Throwable) {
        // An IOException is only recorded here. It is reported with reason 3 at the next
        // handleDisconnect. A ServiceException notifies the host at once, and anything else is
        // only logged.
        if (Throwable instanceof IOException) {
            lastError = (IOException)Throwable;
            this.disconnectReason = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
        }
        else if (Throwable instanceof ServiceException) {
            FailureEvent event = new FailureEvent(98, IMessage.Reason.PROTOCOL_INVALID_SYNTAX, "MySpace protocol error: " + Throwable.getMessage());

            host.onContactEvent(event);
        }
        else {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.MS, Throwable);
        }
    }

    /**
     * Sets the reason reported on the next disconnect.
     */
    public void setDisconnectReason(int reason) {
        this.disconnectReason = reason;
    }

    void sendPacket(Packet p) throws ServiceException {
        try {
            // An IOException becomes a ServiceException naming the packet.
            connection.send(p);
        } catch (IOException e) {
            throw new ServiceException("Unable to send packet: " + p, e);
        }
    }

    private void logInfo(EIMLogger.Loc logkey, String message) {
        if (debug) {
            EIMLogger.getLogger().traceInfo(logkey, message);
        }
    }

    private void logError(EIMLogger.Loc logkey, Throwable t) {
        EIMLogger.getLogger().traceErr(logkey, t);
    }

    @Override
    public String toString() {
        return "MySpace Session " + DbgEx.toString(this);
    }

    public void sendToNetwork(RequestBase req) throws com.zalrelix.eim.model.exception.EIMExceptionNet {

        try {
            // A ServiceException from the outbound queue reaches callers as EIMExceptionNet.
            this.outboundQueue.dispatch(req);
        } catch (ServiceException e) {
            throw new com.zalrelix.eim.model.exception.EIMExceptionNet(e);
        }

    }

}
