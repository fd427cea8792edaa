/*
 * Drives one login of an account. It wires up the HTTP helper, the socket connection and the
 * picture and address book sub-sessions, then reacts in onPacket to the packets the connection
 * delivers. The service's requests arrive through the overloaded send methods, which turn them
 * into packets from the shared PacketFactory or hand picture and address book work to the
 * managers. Login runs as a chain: connect sends the key request, the challenge triggers the HTTP
 * token login, and the Login packet starts the keep-alive timer. File transfers are tracked in the
 * SessionManager, each file moving through the HTTP relay on its own thread.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.Identifiable;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteList;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.model.conference.PropertyBag;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserChecksumList;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.FileTransferException;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.service.filetransfer.SessionManager;
import com.zalrelix.eim.service.filetransfer.TransferSession;
import com.zalrelix.eim.service.filetransfer.UrlTransfer;
import com.zalrelix.eim.service.packet.AuthKeyResponse;
import com.zalrelix.eim.service.packet.ContactDetailsPacket2;
import com.zalrelix.eim.service.packet.DisconnectEvent;
import com.zalrelix.eim.service.packet.EventType;
import com.zalrelix.eim.service.packet.FileTransferAccept;
import com.zalrelix.eim.service.packet.FileTransferInfoPacket2;
import com.zalrelix.eim.service.packet.FileTransferPacket3;
import com.zalrelix.eim.service.packet.InitSessionPacket;
import com.zalrelix.eim.service.packet.LoginFailedPacket;
import com.zalrelix.eim.service.packet.LoginMode;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;
import com.zalrelix.eim.service.packet.ParsedPacket;
import com.zalrelix.eim.service.packet.PictureChecksumPacket;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One login of a YIM account: the YMSG connection, the HTTP token login, the keep-alive timer and
 * the requests of the service turned into packets. Packets it does not handle itself go to the
 * service.
 */
final class Session implements YimEventListener, PictureEventListener, RequestQueue {

    /**
     * Both flags are read once, when the class loads, from the logger's tags.
     */
    static final boolean DEBUG_EVENTS = EIMLogger.getLogger().getTag("YimLogEvents", false);
    static final boolean DEBUG_SETTINGS = EIMLogger.getLogger().getTag("YimLogSettings", false);

    /** Keep-alive and ping periods used when the settings hold none in range, in ms. */
    private static final long KEEP_ALIVE_MS = 60000L;
    private static final long PING_MS = 3600000L;

    private final YimSettings settings;
    private final YimUidFactory factory;
    private final IEIMCaps caps;
    private final YimPacketListener service;
    private final ContactStore store;
    private final PacketFactory packets;

    /**
     * Null until connect creates them, so connect must run before any send or packet handling.
     * keepAlive stays null until the Login packet arrives.
     */
    private SocketConnection connection = null;
    private HttpConnection http = null;
    private KeepAliveTimer keepAlive = null;
    private PictureManager pictures = null;
    private AddressBookSession addressBook = null;
    private final SessionManager transfers;
    /**
     * Source of the hex ids of outgoing transfers.
     */
    private final SecureRandom random = new SecureRandom();
    private IEIMPropertiesIdent identification = null;
    /**
     * Remembers that the owner went invisible, so the next online state first sends a visible
     * toggle.
     */
    private boolean invisible = false;
    /**
     * onError reads it to tell a requested close from a lost connection. volatile, so a write made
     * on one thread is seen by the others.
     */
    private volatile boolean closing = false;
    /**
     * Lets only the first Disconnect packet reach the service; onPacket drops any later ones.
     */
    private volatile boolean closeReported = false;

    Session(final YimSettings settings, final YimUidFactory factory, final IEIMCaps caps, final YimPacketListener service,
            final ContactStore store) {
        this.settings = settings;
        this.factory = factory;
        this.caps = caps;
        this.service = service;
        this.store = store;
        // Both are made once per session. connect hands packets to every connection and
        // sub-session it creates.
        this.packets = new PacketFactory(settings, factory);
        this.transfers = new SessionManager(settings);
    }

    /**
     * Opens the connection and asks for the login challenge; the login goes on as the server
     * answers and ends with the service's Login or LoginFailed event.
     */
    void connect(final IPropertiesConnection props, final IEIMPropertiesIdent ident) throws EIMExceptionNet {
        // The identity is kept so that login can read the password when the challenge arrives.
        this.identification = ident;
        // The binary protocol is set before any object that uses the factory is created.
        packets.setProtocol(PacketFactory.PROTO_BIN);
        // Only a ProxyEx in props reaches the HTTP connection as its proxy; any other type gives
        // it none. The socket connection still receives props itself.
        http = new HttpConnection(settings, (props instanceof ProxyEx) ? (ProxyEx) props : null, packets);
        connection = new SocketConnection(settings, props, packets, this);
        // Each sub-session gets this session twice, as listener and as request queue, and they
        // share one connection, factory and store.
        pictures = new PictureManager(factory, settings, this, this, service, connection, packets, store, caps);
        addressBook = new AddressBookSession(factory, settings, this, this, service, connection, packets, store);
        // The connection must be open before the key request goes out. If that send fails, the
        // connection is dropped and the error is wrapped in EIMExceptionNet.
        connection.connect();
        try {
            connection.send(packets.createAuthGetKey());
        } catch (final IOException ex) {
            connection.disconnect();
            throw new EIMExceptionNet(ex);
        }
    }

    /**
     * Logs off; the server's answer, or the end of the connection, reports the close.
     */
    void disconnect() {
        // Set first, so the error or disconnect that follows the logoff is reported through
        // onError as a plain close with code 0 and no error.
        closing = true;
        if (null != keepAlive) {
            // The timer stops before the logoff, so it schedules no further keep-alives.
            keepAlive.cancel();
        }
        try {
            connection.send(packets.createLogoffRequest());
        } catch (final IOException ex) {
            EIMLogger.getLogger().traceWarn(Loc.YIM_CONN, ex);
            // If the logoff cannot be sent, the connection is dropped at once instead of waiting
            // for the server's answer.
            connection.disconnect();
        }
    }

    YimUserUid getSelfUser() {
        return factory.getUid();
    }

    /**
     * Returns the same uid as getSelfUser, typed as NameBase.
     */
    NameBase getOwnerUid() {
        return factory.getUid();
    }

    /**
     * true sends a ping packet and false a keep-alive. Both go out on the socket connection.
     */
    void sendKeepAlive(final boolean ping) throws IOException {
        send(ping ? packets.createPing() : packets.createKeepAlive());
    }

    private void send(final OutgoingPacket packet) throws IOException {
        connection.send(packet);
    }

    // ---- requests of the service

    void send(final MessageSentEvent event) throws IOException {
        // Every chat message is sent with createOfflineMessage, carrying the event's own time.
        send(packets.createOfflineMessage(event.getUserTo(), event.getBody().getText(), event.getTime(), 0));
    }

    /**
     * Type 1 starts typing, 2 stops it, 3 is a buzz.
     */
    void send(final UserTo event) throws IOException {
        switch (event.getType()) {
        case UserTo.TYPE_ONE:
        case UserTo.TYPE_TWO:
            // One builder serves both types; its flag is true only for TYPE_ONE.
            send(packets.createTypingNotification(event.getUser(), UserTo.TYPE_ONE == event.getType()));
            break;
        case UserTo.TYPE_THREE:
            // A buzz that has no timestamp is stamped with the current time.
            send(packets.createBuzz(event.getUser(), (null != event.getTimestamp()) ? event.getTimestamp() : new Date(), 0));
            break;
        default:
            // An unknown type throws IllegalArgumentException, not IOException, and nothing is
            // sent.
            throw new IllegalArgumentException("Unknown notice: " + event);
        }
    }

    /**
     * Invisible hides the owner; any other state first shows an invisible owner again.
     */
    void send(final com.zalrelix.eim.model.PresenceStatus status) throws IOException {
        // Converted once. A state that is neither invisible nor online sends nothing and leaves
        // the invisible flag unchanged.
        final PresenceStatus2 state = PresenceStatus2.fromPresence(status);
        if (PresenceStatus.INVISIBLE == state.getState()) {
            invisible = true;
            // Going invisible sends only the toggle, with no status update.
            send(packets.createVisibleToggle(false));
        } else if (state.getState().isOnline()) {
            if (invisible) {
                invisible = false;
                // The visible toggle is sent before the status update, and only when the flag was
                // set.
                send(packets.createVisibleToggle(true));
            }
            send(packets.createStatusUpdate(state));
        }
    }

    /**
     * An add to the main list is a buddy with the request text; an add to the deny list ignores
     * the user.
     */
    void send(final UserAdd event) throws IOException {
        // The deny list only ignores the user. The request text, the group and the two null
        // arguments apply only when adding a buddy.
        if (event.getList().isDeny()) {
            send(packets.createIgnoreContact(event.getUser().getUid(), true));
        } else {
            send(packets.createAddBuddy(event.getUser().getUid(), event.getGroup().getUid(), event.getMessage(), null, null));
        }
    }

    void send(final UserRemoveEvent event) throws IOException {
        // Removing from the deny list un-ignores the user (false). Any other list goes through
        // createAddContact with the user and the group.
        if (event.getList().isDeny()) {
            send(packets.createIgnoreContact(event.getUser().getUid(), false));
        } else {
            send(packets.createAddContact(event.getUser().getUid(), event.getGroup().getUid()));
        }
    }

    void send(final UserMove event) throws IOException {
        // The arguments are the user, the target group and then the current group.
        send(packets.createChangeGroup(event.getUser().getUid(), event.getGroupTo().getUid(), event.getGroup().getUid()));
    }

    void send(final GroupRenameEvent event) throws IOException {
        send(packets.createRenameGroup(event.getGroup(), event.getGroupNew()));
    }

    /**
     * Answers a contact's authorization request: type 1 grants, 2 declines.
     */
    void send(final RequestEvent event) throws IOException {
        switch (event.getType()) {
        case RequestEvent.TYPE_ACCEPT:
        case RequestEvent.TYPE_DECLINE:
            // The flag is true only for TYPE_ACCEPT, so accept and decline share one packet.
            send(packets.createAuthorization(event.getUser(), event.getMessage(), RequestEvent.TYPE_ACCEPT == event.getType()));
            break;
        default:
            // Other types are logged and dropped, not thrown, unlike unknown notices in
            // send(UserTo).
            EIMLogger.getLogger().traceWarn(Loc.YIM_CL, "Authorization is asked by adding the buddy, not by " + event);
            break;
        }
    }

    /**
     * A bare uid asks for that contact's picture.
     */
    void send(final YimUserUid contact) throws IOException {
        pictures.requestPicture(contact);
    }

    void send(final PictureEvent event) throws IOException {
        pictures.uploadPicture(event.getPicture());
    }

    void send(final UserChecksumList event) throws IOException {
        pictures.notifyPictureUpdate(event.getUser().getUid(), event.getChecksum());
    }

    /**
     * A new conference is a logon of the owner alone; the first invitation to it starts it on the
     * server (CONFINVITE), later ones add to it (CONFADDINVITE). Accepting an invitation is a
     * logon, declining goes to the inviter, leaving is a logoff.
     */
    void send(final ConferenceRequest event) throws IOException {
        final ConferenceId id = event.getConferenceId();
        // Participants are converted before the request type is checked, so every branch works
        // with the same member set.
        final Set members = factory.toYimUids(event.getParticipants());
        if (event instanceof ConferenceCreate) {
            // Creating a conference logs on with an empty set, whatever participants the event
            // holds.
            send(packets.createConferenceLogon(id, Collections.EMPTY_SET));
        } else if (event instanceof ConferenceInviteList) {
            final ConferenceInviteList invite = (ConferenceInviteList) event;
            // The room is the YimConfHash property, or null when there are no properties or no
            // such key. An empty member set marks this as the first invitation, and the members
            // are copied into a LinkedHashSet in their current order.
            final Object room = (null != event.getProperties()) ? event.getProperties().get("YimConfHash") : null;
            send(packets.createConferenceInvite(id, members.isEmpty(), (String) room, factory.toYimUids(invite.getInvitees()),
                                                new LinkedHashSet(members), textOf(invite.getMessage())));
        } else if (event instanceof ConferenceInviteResponse) {
            final ConferenceInviteResponse response = (ConferenceInviteResponse) event;
            if (response.isAccepted()) {
                send(packets.createConferenceLogon(id, members));
            } else {
                // A decline goes only to the inviter stored in the event's properties, as a
                // one-element set.
                final Object inviter = event.getProperties().get(PropertyBag.USER_INVITER);
                send(packets.createConferenceDecline(id, Collections.singleton(inviter), textOf(response.getMessage())));
            }
        } else if (event instanceof com.zalrelix.eim.model.conference.ConferenceMessage) {
            final Message text = ((com.zalrelix.eim.model.conference.ConferenceMessage) event).getMessage();
            send(packets.createConferenceMessage(id, textOf(text), members));
        } else if (event instanceof ConferenceStatusEvent) {
            // Any ConferenceStatusEvent is treated as leaving the conference.
            send(packets.createConferenceLogoff(id, members));
        } else {
            // Unknown request types are logged and nothing is sent; the caller sees no exception.
            EIMLogger.getLogger().traceWarn(Loc.YIM_CONF, "Unsupported conference request " + event);
        }
    }

    private static String textOf(final Message message) {
        // A null message gives null text, which is passed on to the packet builders.
        return (null != message) ? message.getText() : null;
    }

    /**
     * The owner's details, kept in the address book.
     */
    void send(final UserDetails details, final int operation) throws IOException {
        // The owner's details take the same address book path as a contact's, keyed by the owner's
        // uid.
        addressBook.setDetails(factory.getUid(), details, operation);
    }

    void send(final YimUserUid contact, final UserDetails details, final int operation) throws IOException {
        addressBook.setDetails(contact, details, operation);
    }

    void acknowledgeMessage(final YimUserUid from, final String messageId, final int attempt) throws IOException {
        // Confirms a message to its sender, quoting its id and the attempt number.
        send(packets.createConfirmation(from, messageId, attempt));
    }

    // ---- file transfer: an offer (Y7_FILETRANSFER), the answer, then for each file the relay
    // (Y7_FILETRANSFERINFO) that gives both sides a token for the HTTP relay

    void registerTransfer(final TransferEndpoint endpoint, final YimTransferListener listener) {
        try {
            // The session must already exist. If it does not, the checked exception becomes an
            // IllegalStateException.
            transfers.getSession(endpoint).addListener(listener);
        } catch (final FileTransferException ex) {
            throw new IllegalStateException(ex);
        }
    }

    TransferEndpoint createTransfer(final YimUserUid to, final String text, final Set files,
                                    final YimTransferListener listener) throws EIMExceptionNet {
        // Masking with Long.MAX_VALUE clears the sign bit, so the hex id is never negative.
        // Example: -1 masks to 7fffffffffffffff.
        final String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        // false marks the endpoint as outgoing. The same id serves as both the endpoint token and
        // the session id.
        final TransferEndpoint endpoint = new TransferEndpoint(to, id, false);
        final TransferSession session = transfers.createSession(endpoint, id, files, listener);
        try {
            send(packets.createFileList(to, text, id, session.getFileNames()));
        } catch (final Exception ex) {
            // If the file list cannot be sent, the session is marked failed before the error goes
            // up, so no session is left waiting for an answer.
            transfers.failSession(endpoint, ex);
            throw new EIMExceptionNet(ex);
        }
        return endpoint;
    }

    void cancelTransfer(final TransferEndpoint endpoint, final String reason) throws EIMExceptionNet {
        // The cancel packet is sent before the local cancel. If sending fails, the exception
        // leaves the session as it was.
        sendTransferAnswer(packets.createFileTransferCancel(endpoint.getUser(), endpoint.getToken()));
        transfers.cancelSession(endpoint);
    }

    void respondTransfer(final TransferEndpoint endpoint, final String reason, final boolean reject) throws EIMExceptionNet {
        if (reject) {
            // The decline is sent first and the session is rejected locally afterwards. A send
            // failure skips the local reject.
            sendTransferAnswer(packets.createFileTransferDecline(endpoint.getUser(), endpoint.getToken()));
            transfers.rejectSession(endpoint);
        } else {
            try {
                // The local accept comes first; if it fails, no answer is sent to the peer.
                transfers.acceptSession(endpoint);
            } catch (final FileTransferException ex) {
                throw new EIMExceptionNet(ex);
            }
            sendTransferAnswer(packets.createFileAction(3, endpoint.getUser(), endpoint.getToken()));
        }
    }

    /**
     * Wraps send failures in EIMExceptionNet for the public transfer methods.
     */
    private void sendTransferAnswer(final OutgoingPacket packet) throws EIMExceptionNet {
        try {
            send(packet);
        } catch (final IOException ex) {
            throw new EIMExceptionNet(ex);
        }
    }

    void setTransferPath(final TransferEndpoint endpoint, final File directory) {
        try {
            // A missing session becomes an IllegalStateException, as in registerTransfer.
            transfers.getSession(endpoint).setDestination(directory);
        } catch (final FileTransferException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Asks the server for a relay for the next file of an accepted outgoing transfer, or ends the
     * transfer when every file is done.
     */
    private void relayNextFile(final TransferEndpoint endpoint) throws FileTransferException, IOException {
        // Null means no file of this transfer is left waiting to start, so the session is checked
        // for completion instead.
        final UrlTransfer next = transfers.getCreatedTransfer(endpoint);
        if (null == next) {
            transfers.finishSessionIfDone(endpoint);
            return;
        }
        // The file is marked as negotiated before the relay request goes out. The relay host comes
        // from FT_RELAY_HOST.
        transfers.negotiateTransfer(endpoint, next.getFileName());
        send(packets.createFileTransferInfo(endpoint.getUser(), "3", endpoint.getToken(),
                                            settings.getString(YimSettings.FT_RELAY_HOST)));
    }

    /**
     * Moves one file through the HTTP relay on a thread of its own (the receiver waits for the
     * sender's bytes): the sender posts it, the receiver gets it into the path set by
     * setTransferPath; progress goes to the transfer's listeners.
     */
    private void relayFile(final TransferEndpoint endpoint, final String fileName, final URL url) {
        // Runs apart from the packet handler, so every failure inside is caught and reported
        // through failSession instead of being thrown.
        final Thread relay = new Thread(new Runnable() {
            public void run() {
                try {
                    // Accepting the file yields its UrlTransfer. The size comes from the offer for
                    // incoming files and from the local file length for outgoing ones.
                    final UrlTransfer transfer = transfers.acceptTransfer(endpoint, fileName);
                    final File path = transfer.getFile().getPath();
                    final long size = endpoint.isIncoming() ? transfer.getFile().getSize() : path.length();
                    // Forwards each progress event to the session manager. If the lookup fails, it
                    // returns true instead of throwing.
                    final IListenerTransfer progress = new IListenerTransfer() {
                        public boolean transferProgress(final EventTransferProgress event) {
                            try {
                                return transfers.updateProgress(endpoint, fileName, event);
                            } catch (final FileTransferException ex) {
                                return true;
                            }
                        }
                    };
                    // Started is reported with 0 done before the request. Finished is reported
                    // with size of size after a 200 answer.
                    progress.transferProgress(new EventTransferProgress(FileTransferState.Started, 0, size));
                    // An incoming file is fetched with a GET straight into the file from offset 0.
                    // An outgoing file is posted from its path.
                    final HttpRequestBuilder request = endpoint.isIncoming()
                        ? HttpRequestBuilder.getToFile(url, null, path, 0L, progress)
                        : HttpRequestBuilder.postFile(url, null, path, progress);
                    final int status = http.sendRequest(request).getStatusCode();
                    // Any status other than 200 fails the whole session, not just this file.
                    if (200 != status) {
                        throw new IOException("Relay answered " + status + ": " + url);
                    }
                    progress.transferProgress(new EventTransferProgress(FileTransferState.Finished, size, size));
                    // An incoming session is only checked for completion. An outgoing one goes on
                    // with the next file, so the files of one outgoing transfer move one after
                    // another.
                    if (endpoint.isIncoming()) {
                        transfers.finishSessionIfDone(endpoint);
                    } else {
                        relayNextFile(endpoint);
                    }
                } catch (final Exception ex) {
                    transfers.failSession(endpoint, ex);
                }
            }

        }, "YimRelay-" + fileName);
        // A daemon thread, so an unfinished relay does not keep the JVM running.
        relay.setDaemon(true);
        relay.start();
    }

    private void onTransferPacket(final ParsedPacket packet) {
        try {
            switch (packet.getEventType()) {
            // The peer accepted our offer. The endpoint is rebuilt as outgoing (false), the relay
            // host is stored, the session is accepted and the first file is started.
            case FTSessionAccepted: {
                final TransferEndpoint endpoint = ((FileTransferPacket3) packet).getTransferDetails();
                final TransferEndpoint out = new TransferEndpoint(endpoint.getUser(), endpoint.getToken(), false);
                transfers.setRelayIp(out, settings.getString(YimSettings.FT_RELAY_HOST));
                transfers.acceptSession(out);
                relayNextFile(out);
                break;
            }
            case FTSessionRejected:
            case FTSessionCancelled: {
                final FileTransferAccept answer = (FileTransferAccept) packet;
                final boolean rejected = EventType.FTSessionRejected == packet.getEventType();
                // No endpoint is built here. Every session is scanned, and each one whose token
                // and user both match is rejected or cancelled.
                for (final Object uid : transfers.getSessionUids()) {
                    final TransferEndpoint endpoint = (TransferEndpoint) uid;
                    if (endpoint.getToken().equals(answer.getIdToken()) && endpoint.getUser().equals(answer.getSender())) {
                        if (rejected) {
                            transfers.rejectSession(endpoint);
                        } else {
                            transfers.cancelSession(endpoint);
                        }
                    }
                }
                break;
            }
            case FTFileAccepted: {
                final FileTransferAccept accept = (FileTransferAccept) packet;
                // The outgoing endpoint of this file. Its session's relay ip, set when the session
                // was accepted, fills {0}; the URL-encoded relay token fills {1}; the owner's
                // username fills {2} and the receiver's fills {3}.
                final TransferEndpoint endpoint = new TransferEndpoint(accept.getSender(), accept.getIdToken(), false);
                final URL url = new URL(MessageFormat.format(settings.getString(YimSettings.FT13_SEND_URL),
                    transfers.getSession(endpoint).getRelayIp(), URLEncoder.encode(accept.getRelayToken(), StandardCharsets.UTF_8),
                    factory.getUid().getUsername(), accept.getSender().getUsername()));
                relayFile(endpoint, accept.getFileName(), url);
                break;
            }
            case FTFileReceive: {
                final FileTransferInfoPacket2 info = (FileTransferInfoPacket2) packet;
                // Incoming side: the server's info names the file and gives the relay URL, which
                // is used as given.
                final TransferEndpoint endpoint = new TransferEndpoint(info.getSender(), info.getSessionToken(), true);
                transfers.negotiateTransfer(endpoint, info.getFileName());
                relayFile(endpoint, info.getFileName(), info.getUrl());
                break;
            }
            // FTFileAcceptedNext, FTSessionError and FileInfoP2P are routed here by onPacket but
            // only logged.
            default:
                EIMLogger.getLogger().traceWarn(Loc.YIM_FT, "Unhandled transfer packet " + packet);
                break;
            }
        } catch (final Exception ex) {
            // Errors are only logged, so onTransferPacket never throws back into onPacket.
            EIMLogger.getLogger().traceWarn(Loc.YIM_FT, ex);
        }
    }

    // ---- packets from the connection

    public void onPacket(final ParsedPacket packet) {
        final EventType type = packet.getEventType();
        // Cases that return are handled here alone. Cases that break go on to the service and then
        // to the close handling after the switch.
        switch (type) {
        case AuthStage1:
            // The challenge starts the HTTP token login; the service never sees this packet.
            login((AuthKeyResponse) packet);
            return;
        case Ping:
        case Settings:
            return;
        case InitSession:
            final InitSessionPacket init = (InitSessionPacket) packet;
            // The cookies from the session start go to the connection and to both sub-sessions, so
            // their HTTP requests carry them.
            connection.setCookies(init.getCookies());
            pictures.setCookies(init.getCookies());
            pictures.setOwnerShare(init.getPicture());
            addressBook.setCookies(init.getCookies());
            break;
        case ABUserUpdate:
            addressBook.applyResponse(((ContactDetailsPacket2) packet).getData());
            return;
        case ABUserRequest:
            addressBook.sendOwnerDetails(((ContactDetailsPacket2) packet).getSender());
            return;
        case ABOwnerUpdate:
            addressBook.loadFullAddressBook();
            return;
        case Login:
            // The keep-alive timer starts only once the login has succeeded, with the two fixed
            // periods.
            keepAlive = new KeepAliveTimer(settings, this);
            keepAlive.schedule(KEEP_ALIVE_MS, PING_MS);
            break;
        case PictureOwnerRequest:
            pictures.sendPictureInfo((com.zalrelix.eim.service.packet.PictureEvent) packet);
            return;
        case PictureUserUpdate:
            final com.zalrelix.eim.service.packet.PictureEvent picture = (com.zalrelix.eim.service.packet.PictureEvent) packet;
            // An update with a URL is a picture to download; one without a URL is passed on as a
            // share notice.
            if (null != picture.getUrl()) {
                pictures.handleDownloadEvent(picture);
            } else {
                pictures.dispatchShareEvent(picture);
            }
            return;
        case PictureOwnerUpdate:
            pictures.handleOwnerPictureUpdate((com.zalrelix.eim.service.packet.PictureEvent) packet);
            return;
        case PictureChecksum:
            pictures.forwardEvent((PictureChecksumPacket) packet);
            return;
        case FTSessionReceive:
            final FileTransferPacket3 offer = (FileTransferPacket3) packet;
            // An offer creates the incoming session under the offer's token and is still passed on
            // to the service.
            transfers.createSession(offer.getTransferDetails(), offer.getTransferDetails().getToken(), offer.getEntries());
            break;
        case FTSessionAccepted:
        case FTSessionRejected:
        case FTSessionCancelled:
        case FTFileAccepted:
        case FTFileReceive:
        case FTFileAcceptedNext:
        case FTSessionError:
        case FileInfoP2P:
            onTransferPacket(packet);
            return;
        case Disconnect:
            // Only the first Disconnect reaches the service. Later ones, from onError or the
            // connection, stop here.
            if (closeReported) {
                return;
            }
            closeReported = true;
            break;
        default:
            break;
        }
        service.onPacket(packet);
        // Once the service has the contact list, the full address book is fetched.
        if (EventType.ContactList == type) {
            addressBook.loadFullAddressBook();
        }
        // After the service has been told of a failed login or a disconnect, later errors count as
        // a close, the timer stops and the socket is dropped.
        if (EventType.LoginFailed == type || EventType.Disconnect == type) {
            closing = true;
            if (null != keepAlive) {
                keepAlive.cancel();
            }
            connection.disconnect();
        }
    }

    /**
     * The HTTP token login: the password gives a token, the token a crumb and the cookies, and
     * the crumb with the server's challenge the hash of AUTH_LOGIN.
     */
    private void login(final AuthKeyResponse challenge) {
        try {
            // Each query value is URL-encoded as UTF-8, so characters such as & or = in the
            // password do not split the query.
            final String user = factory.getUid().getId();
            final Map token = httpLogin(settings.getUrl(YimSettings.AUTH_GET_KEY_URL), "login=" + encode(user)
                + "&passwd=" + encode(identification.getPassword()) + "&chal=" + encode(challenge.getChallenge()));
            final Map crumb = httpLogin(settings.getUrl(YimSettings.LOGIN2_URL), "token=" + encode((String) token.get("ymsgr")));
            final String hash = HashUtil.md5Salted((String) crumb.get("crumb"), challenge.getChallenge());
            send(packets.createWebLogin(LoginMode.NORMAL, hash));
        } catch (final LoginFailedException ex) {
            // An HTTP refusal goes back through onPacket as a LoginFailedPacket, so the service is
            // told and the connection is closed as for a server refusal.
            onPacket(new LoginFailedPacket(ex));
        } catch (final IOException ex) {
            // A network error during login is reported through onError, like a lost connection.
            onError(3, ex);
        }
    }

    /**
     * One step of the token login: the first line of the answer is 0 or an error code, the
     * others are name=value pairs. Code 1212 is a wrong password, 1235 an unknown user.
     */
    private Map httpLogin(final URL base, final String query) throws IOException, LoginFailedException {
        // The query is joined to the base URL with '?', so the configured URL must not carry a
        // query of its own.
        final String answer = http.get(new URL(base.toExternalForm() + '?' + query), null);
        final String[] lines = answer.split("\r?\n");
        // A first line that is not a number throws NumberFormatException. Example:
        // "0\r\nymsgr=abc\r\na=b" gives {ymsgr=abc, a=b}, while "1212" alone gives a
        // wrong-password failure.
        final int code = Integer.parseInt(lines[0].trim());
        if (0 != code) {
            final int reason;
            switch (code) {
            case LoginFailedException.ERROR_CODE_1212:
                reason = ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
                break;
            case LoginFailedException.ERROR_CODE_1235:
                reason = ClosedOrLogin.REASON_LOGIN_ERR_USERNAME;
                break;
            default:
                reason = ClosedOrLogin.REASON_LOGIN_ERR_UNKNOWN;
                break;
            }
            throw new LoginFailedException(reason, "HTTP login answered " + code, factory.getUid());
        }
        final Map result = new HashMap();
        for (int i = 1; i < lines.length; i++) {
            final int eq = lines[i].indexOf('=');
            // Lines without '=', or starting with it, are skipped. Only the first '=' splits a
            // line, so a value may contain more of them.
            if (eq > 0) {
                result.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
            }
        }
        return result;
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public void onEvent(final ProtocolException2 error) {
        EIMLogger.getLogger().traceWarn(Loc.YIM_PROTO, error);
    }

    /**
     * The connection failed or ended: a close the owner asked for, or a lost connection.
     */
    public void onError(final int code, final IOException error) {
        // During a requested close any error becomes a plain disconnect with code 0 and no error.
        // Otherwise the code and the error are passed on.
        if (closing) {
            onPacket(new DisconnectEvent(0, null));
        } else {
            onPacket(new DisconnectEvent(code, error));
        }
    }

    // ---- tasks of the sub-sessions

    /**
     * Runs the task on the shared scheduler, keyed by its id: a task queued again under the same
     * id replaces the one still waiting.
     */
    public void onEvent(final YimEventTask event) {
        // The id, wrapped in a NameBase, is the scheduler key, and the task is queued with no
        // delay.
        UidScheduler.schedule(new NameBase(event.getId()), event, 0L, TimeUnit.MILLISECONDS);
    }

    public void onMessage(final Identifiable message) {
        EIMLogger.getLogger().traceWarn(Loc.YIM, "Unhandled message " + message);
    }

    /**
     * Both accessors return the same HTTP connection, which is null before connect.
     */
    public AbstractYimConnection getConnection() {
        return http;
    }

    public AbstractYimConnection getHttpClient() {
        return http;
    }
}
