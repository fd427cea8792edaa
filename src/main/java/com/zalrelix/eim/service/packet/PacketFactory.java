package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.PresenceStatus2;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimMessage;
import com.zalrelix.eim.service.yim.YimSettings;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;
import com.zalrelix.eim.util.EIMChecksum;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Factory class for creating YIM packets.
 */
public final class PacketFactory {

    /**
     * Debug flag.
     */
    static final boolean traceEnabled = EIMLogger.getLogger().getTag("YimLogConnect",false);

    /**
     * The factory holds this value until setProtocol succeeds, and requireProtocol rejects any
     * codec use while it does.
     */
    private static final int PROTO_NONE = 0;

    /**
     * Binary yahoo protocol
     */
    public static final int PROTO_BIN = 1;

    /**
     * Plain text XML protocol
     */
    public static final int PROTO_XML = 2;

    private final YimSettings props;
    private final YimUidFactory factoryObject;
    /**
     * This stays zero until setUidSession or parsePacket supplies a session, so packets created
     * earlier carry zero.
     */
    private long uidSession = 0L;
    private final int yimVersionProto;
    private ProtocolHandler protocol = null;
    private int protocolType = PROTO_NONE;

    /**
     * The counter is incremented before use, so the first request id is 1.
     */
    private long requestCounter = 0L;

    /**
     * Initializes a PacketFactory instance.
     * 
     * @param props
     *        The configuration for the connection.
     * @param factoryObject
     *        Factory for YIM user ids.
     */
    public PacketFactory(final YimSettings props, final YimUidFactory factoryObject) {
        if (null == props) {
            throw new NullPointerException("props");
        }
        if (null == factoryObject) {
            throw new NullPointerException("factoryObject");
        }
        this.props = props;
        this.factoryObject = factoryObject;

        // This setting is read once, here, so later changes to it do not affect this factory.
        this.yimVersionProto = props.getInt("EIMYimVersionProto");
    }

    /**
     * This guard protects every method that needs the codec: sendRawText, encode, readPacket and
     * readPackets.
     */
    private final void requireProtocol() {
        if (this.protocolType == PROTO_NONE) {
            throw new IllegalStateException("Undefined Protocol type");
        }
    }

    /**
     * Set the protocol type. This MUST be called before any encode/decode/send ..
     * 
     * @param styp
     *        PROTO_BIN or PROTO_XML
     */
    public final void setProtocol(final int styp) {
        // The protocol can be chosen only once per factory. A second call throws even when it
        // names the same type.
        if (this.protocolType != PROTO_NONE) {
            throw new IllegalStateException("Proto already defined " + styp);
        }
        switch (styp) {
        case PROTO_BIN:
            this.protocol = new PacketCodec(this.props);
            break;
        default:
            throw new IllegalArgumentException("Invalid protocol: " + styp);
        }

        if (traceEnabled) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM_PROTO, "Set protocol: " + (styp == PROTO_XML ? "XML" : "BIN"));
        }
        // The type is set last, so if a codec constructor throws, the factory stays at PROTO_NONE
        // and setProtocol can be called again.
        this.protocolType = styp;
    }

    /** Return current protocol type */
    public int getProtocolType() {
        return this.protocolType;
    }

    /**
     * Sets the session of this packet.
     * 
     * @param uidSession
     *        The session id; zero is rejected.
     */
    public final void setUidSession(final long uidSession) {
        // Zero is the initial "no session" value and is never stored. A session once set is only
        // replaced by another non-zero id.
        if (0L != uidSession) {
            this.uidSession = uidSession;
        } else {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_PROTO, "Try to set invalid uidSession " + uidSession);
        }
    }

    /**
     * Passes the session string to the protocol handler.
     * 
     * @param session
     *        The session string
     */
    public void sendRawText(final String session) {
        requireProtocol();
        this.protocol.setSession(session);
    }

    /**
     * The packet carries only the session, the action and the status.
     */
    private final OutgoingPacket createPacket(final ServiceCode serviceCode, final PresenceStatus status) {
        return new ActionPacket(this.uidSession, serviceCode, status);
    }

    /**
     * Unlike createPacket, this packet also carries the own user id from the uid factory.
     */
    private final OutgoingPacket createPacketWithFlags(final ServiceCode serviceCode,
                                                       final PresenceStatus status) {
        return new UserIdPacket(this.uidSession, serviceCode, status, this.factoryObject.getUid());
    }

    // ----------------------------------------------------------------------

    /**
     * Creates an AUTH_GETKEY packet.
     * 
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createAuthGetKey() {
        return new AuthGetKeyPacket(this.uidSession, this.factoryObject.getUid());
    }

    /**
     * Creates a login packet from authorization key.
     * 
     * @param loginMode
     *        normal or invisible login
     * @param authSession
     *        authorization key
     * @return login packet
     */
    public final OutgoingPacket createWebLogin(final LoginMode loginMode, final String authSession) {

        // Unlike the protocol version, both app version settings are read again on every call.
        final long appVersion = this.props.getLong("EIMYimVersionApp");
        final String appVersionStr = this.props.getString("EIMYimVersionAppStr");
        return new WebLoginRequest(this.uidSession, appVersion, appVersionStr, this.factoryObject.getUid(), loginMode,
                                   authSession);
    }

    /**
     * Creates a logoff packet.
     * 
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createLogoffRequest() {
        return new LogoffRequest(this.uidSession, this.factoryObject.getUid());
    }

    /**
     * Creates a packet with action set to <code>ServiceCode.USERSTAT</code> and status set to
     * <code>PresenceStatus.AVAILABLE</code>.
     * 
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createUserState() {
        return createPacket(ServiceCode.USERSTAT, PresenceStatus.AVAILABLE);
    }

    /**
     * Creates a packet with action set to <code>ServiceCode.PING</code> and status set to
     * <code>PresenceStatus.AVAILABLE</code>.
     * 
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createPing() {
        return createPacket(ServiceCode.PING, PresenceStatus.AVAILABLE);
    }

    /**
     * Creates a keep alive packet; with no protocol session set, its action is <code>ServiceCode.KEEP_ALIVE</code>.
     * 
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createKeepAlive() {
        // setProtocol must have been called first, because this method does not go through
        // requireProtocol. The session checked is the one a LOGON passed through sendRawText.
        // Until then the keep alive goes out as KEEP_ALIVE carrying the own user id.
        if (null == this.protocol.getSession()) {
            return createPacketWithFlags(ServiceCode.KEEP_ALIVE, PresenceStatus.AVAILABLE);
        } else {
            return new IdlePresencePacket(this.uidSession, this.factoryObject.getUid());
        }

    }

    /**
     * Creates a status update packet.
     * 
     * @param status
     *        The status to send.
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createStatusUpdate(final PresenceStatus2 status) {
        return new StatusUpdate(this.uidSession, status);
    }

    /**
     * Create visible toggle packet.
     * 
     * @param visible
     *        true makes current session visible to other users.
     */
    public final OutgoingPacket createVisibleToggle(final boolean visible) {
        return new VisibleTogglePacket(this.uidSession, visible);
    }

    /**
     * Creates a typing notification packet.
     * 
     * @param contact
     *        The contact who you want to send the notification to.
     * @param typingOn
     *        A boolean to indicate whether we are typing.
     * @return The resulting <code>OutgoingPacket</code>.
     */
    public final OutgoingPacket createTypingNotification(final User contact, final boolean typingOn) {
        // The contact is converted into a YIM uid before it goes into the packet, as in the other
        // contact-based creators below.
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new TypingNotification(this.uidSession, this.factoryObject.getUid(), remoteUid, typingOn);
    }

    /**
     * Create offline message packet.
     * 
     * @param to
     *        contact receiving the message.
     * @param message
     *        message text.
     * @param sendTime
     *        Time of send.
     * @param ttl
     *        Time-To-Live.
     */
    public final OutgoingPacket createOfflineMessage(final User to, final String message, final Date sendTime, final int ttl) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(to);
        // Each offline message takes a fresh request id, which advances the counter.
        final YimMessage im = new YimMessage(this.factoryObject.getUid(), // from
                                             remoteUid, // to
                                             message, // msgBody
                                             sendTime, // sendTime
                                             YimMessage.MessageType.INSTANCE, // type
                                             false,
                                             this.nextRequestId(),
                                             0);
        return new OfflineMessagePacket(this.uidSession, im, ttl);
    }

    /**
     * Create a buzz packet.
     * 
     * @param to
     *        contact receiving the message.
     * @param sendTime
     *        Time of send.
     * @param ttl
     *        Time-To-Live.
     */
    public final OutgoingPacket createBuzz(final User to, final Date sendTime, final int ttl) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(to);
        // A buzz is sent as an offline message of type BUZZ with an empty body, and it also takes
        // a request id.
        final YimMessage im = new YimMessage(this.factoryObject.getUid(), remoteUid, "", sendTime, YimMessage.MessageType.BUZZ,
                                             false, this.nextRequestId(), 0);
        return new OfflineMessagePacket(this.uidSession, im, ttl);
    }

    /**
     * Builds a confirmation to the contact "from". The requestId and status are passed through
     * unchanged.
     */
    public final OutgoingPacket createConfirmation(final User from, final String requestId,
                                                   final int status) {
        final YimUserUid yimUid = this.factoryObject.toYimUid(from);
        return new ConfirmationMessage(this.uidSession, this.factoryObject.getUid(), yimUid, requestId, status);
    }

    /**
     * Create ignore contact packet.
     * 
     * @param ignoredContact
     *        Contact to be ignored/un-ignored
     * @param ignore
     *        true = ignore, false means un-ignore.
     */
    public final OutgoingPacket createIgnoreContact(final User ignoredContact, final boolean ignore) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(ignoredContact);
        return new IgnoreContactPacket(this.uidSession, this.factoryObject.getUid(), remoteUid, ignore);
    }

    /**
     * Create a packet to add e new contact.
     * 
     * @param newUser
     *        The new <code>User</code> to add.
     * @param group
     *        The <code>Group</code> into which you to add the <code>User</code>.
     * @return An OutgoingPacket ready to be sent.
     */
    public final OutgoingPacket createAddBuddy(final User newUser, final Group group, final String remoteYId, final String myYId,
                                               final String introMsg) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(newUser);
        return AddBuddyPacket.create(this.uidSession, this.yimVersionProto, this.factoryObject.getUid(), remoteUid, group,
                                     remoteYId, myYId, introMsg);
    }

    /**
     * Add contact to local Yahoo list.
     * 
     * @param newUser
     *        The User object representing the person you want to add.
     * @param group
     *        The group you want to add them to.
     * @return An <code>OutgoingPacket</code>, ready to be sent
     */
    public final OutgoingPacket createAddContact(final User newUser, final Group group) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(newUser);
        return new AddContactPacket(this.uidSession, this.factoryObject.getUid(), remoteUid, group);
    }

    /**
     * Create "Change Group" packet.
     * 
     * @param contact
     *        recipient of packet - contact who's group we want to change
     * @param newGroup
     *        new group member
     * @param oldGroup
     *        current group member
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createChangeGroup(final User contact, final Group newGroup, final Group oldGroup) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new ChangeGroupPacket(this.uidSession, this.factoryObject.getUid(), remoteUid, oldGroup, newGroup);
    }

    /**
     * Builds a group rename. Both ids are passed as given, with no uid conversion.
     */
    public final OutgoingPacket createRenameGroup(final ContactId oldId, final ContactId newId) {
        return new RenameGroupPacket(this.uidSession, this.factoryObject.getUid(), oldId, newId);
    }

    /**
     * Create "Authorize" packet.
     * 
     * @param contact
     *        auth. recipient.
     * @param msg
     *        auth. message.
     * @param allow
     *        if true, allow the contact to contact us.
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createAuthorization(final User contact, final String msg, final boolean allow) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new AuthorizationRequest(this.uidSession, this.factoryObject.getUid(), remoteUid, msg, allow);
    }

    /**
     * Create picture sharing request packet.
     * 
     * @param contact
     *        picture sharing request recipient.
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createPictureShare(final User contact) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new PictureShareRequest(this.uidSession, this.factoryObject.getUid(), remoteUid);
    }

    /**
     * Create picture upload request packet.
     * 
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createPictureUpload() {
        return new PictureUpload(this.uidSession, this.factoryObject.getUid());
    }

    /**
     * Create picture sharing on/off packet.
     * 
     * @param contact
     *        contact to on/off.
     * @param shareOn
     *        state (on/off)
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createPictureUpdate(final User contact, final boolean shareOn) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new PictureUpdatePacket(this.uidSession, this.factoryObject.getUid(), remoteUid, shareOn);
    }

    /**
     * Create picture packet.
     * 
     * @param contact
     *        contact to send the picture packet to.
     * @param sequenceNumber
     *        picture packet number.
     * @param url
     *        url to profile picture.
     * @param originalChecksum
     *        checksum of the picture.
     */
    public final OutgoingPacket createPicture(final User contact, final int sequenceNumber, final URL url,
                                              final EIMChecksum originalChecksum) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new PicturePacket(this.uidSession, this.factoryObject.getUid(), remoteUid, sequenceNumber, url, originalChecksum);
    }

    /**
     * Create avatar upload packet.
     * 
     * @param sessionToken
     * @param avatarData
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createPictureUploadRequest(final String sessionToken, final byte[] avatarData) {
        return new PictureUploadRequest(this.uidSession, this.factoryObject.getUid(), sessionToken, avatarData);
    }

    /**
     * Create picture checksum packet.
     * 
     * @param avatarData
     *        picture data.
     */
    public final OutgoingPacket createPictureChecksumRequest(final String avatarData) {
        return new PictureChecksumPacket2(this.uidSession, this.factoryObject.getUid(), avatarData);
    }

    /**
     * Creates a picture status request packet.
     * 
     * @param sequenceNumber
     *        picture packet number.
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createPictureStatus(final int sequenceNumber) {
        return PictureStatusMessage.create(this.uidSession, this.factoryObject.getUid(), sequenceNumber);
    }

    /**
     * Create file list packet.
     * 
     * @param contact
     *        contact
     * @param description
     *        text shown with the offer, or null.
     * @param transferId
     *        id of the transfer.
     * @param files
     *        FileInfo of each file; the packet carries their count
     * @return Outgoing packet to transport
     */
    public final OutgoingPacket createFileList(final User contact, final String description, final String transferId,
                                               final Set files) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket.createFileList(this.uidSession, this.factoryObject.getUid(), remoteUid, description,
                                                 transferId, files);
    }

    /**
     * Create file transfer action packet.
     * 
     * @return OutgoingPacket to send to transport
     */
    public final OutgoingPacket createFileAction(final int fileTransferAction, final User contact,
                                                 final String transferId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket.createAction(this.uidSession, fileTransferAction, this.factoryObject.getUid(), remoteUid,
                                               transferId);
    }

    /**
     * Create file transfer request packet
     * 
     * @param contact
     *        contact
     * @param requestId
     *        request id - transaction id per file
     * @param fileNames
     *        file names
     * @param fileSizes
     *        file sizes
     * @return OutgoingPacket to send
     */
    public final OutgoingPacket createFileRequest(final User contact, final String requestId, final String fileNames,
                                                  final String fileSizes) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket2.newFileTransfer(this.uidSession, this.factoryObject.getUid(), remoteUid, requestId, fileNames,
                                                   fileSizes);
    }

    /**
     * Create file transfer cancel packet.
     * 
     * @param contact
     *        contact
     * @param requestId
     *        request id
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createFileTransferCancel(final User contact, final String requestId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket2.newAction(this.uidSession, -1, this.factoryObject.getUid(),
                                             remoteUid, requestId);
    }

    /**
     * Create file transfer decline packet.
     * 
     * @param contact
     *        contact
     * @param requestId
     *        request id
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createFileTransferDecline(final User contact, final String requestId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket2.newAction(this.uidSession, -3, this.factoryObject.getUid(),
                                             remoteUid, requestId);
    }

    /**
     * Create file transfer packet for a single request id.
     * 
     * @param contact
     *        contact
     * @param requestId
     *        request id
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createFileTransferRequest(final User contact, final String requestId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferPacket2.newTransferRequest(this.uidSession, this.factoryObject.getUid(), remoteUid, requestId);
    }

    /**
     * Create file transfer info
     * 
     * @param contact
     *        contact
     * @param status
     *        status
     * @param requestId
     *        request id
     * @param proxy
     *        proxy
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createFileTransferInfo(final User contact, final String status, final String requestId,
                                                       final String proxy) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferInfoPacket.createFileTransfer(this.uidSession, this.factoryObject.getUid(), remoteUid, status,
                                                         requestId, proxy);
    }

    /**
     * Create file transfer error.
     * 
     * @param contact
     *        contact
     * @param requestId
     *        request id.
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createFileTransferError(final User contact, final String requestId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return FileTransferInfoPacket.createFileTransferError(this.uidSession, this.factoryObject.getUid(), remoteUid,
                                                              requestId);
    }

    /**
     * Create packet for contact details request.
     * 
     * @param contact
     *        contact
     * @return OutgoingPacket to send
     */
    public final OutgoingPacket createContactDetails(final User contact, final String requestId) {
        final YimUserUid remoteUid = this.factoryObject.toYimUid(contact);
        return new ContactDetailsPacket(this.uidSession, this.factoryObject.getUid(), remoteUid, requestId);
    }

    /**
     * Creates an outgoing packet to initialize the contact list.
     * 
     * @return a List packet
     */
    public final OutgoingPacket createContactList() {
        // this sends a list request for US
        return createPacketWithFlags(ServiceCode.LIST, PresenceStatus.AVAILABLE);
    }

    /**
     * Create conference invite packet.
     * 
     * @param id
     *        conference id
     * @param addInvite
     *        add invite
     * @param room
     *        room
     * @param buddies
     *        buddies
     * @param allowedBuddies
     *        allowed buddies
     * @param msg
     *        message
     * @return OutgoingPacket to send
     */
    public final OutgoingPacket createConferenceInvite(final ConferenceId id, final boolean addInvite, final String room,
                                                       final Set buddies, final Set allowedBuddies, final String msg) {
        return ConferenceMessage.invite(this.uidSession, this.factoryObject.getUid(), id, addInvite, room, buddies,
                                        allowedBuddies, msg);
    }

    /**
     * Create conference message packet.
     * 
     * @param id
     *        conference id
     * @param msgBody
     *        message body
     * @param invited
     *        invited buddies
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createConferenceMessage(final ConferenceId id, final String msgBody, final Set invited) {
        return ConferenceMessage.message(this.uidSession, this.factoryObject.getUid(), id, invited, msgBody);
    }

    /**
     * Create conference logoff packet.
     * 
     * @param id
     *        conference id
     * @param invited
     *        invited buddies
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createConferenceLogoff(final ConferenceId id, final Set invited) {
        return ConferenceMessage.logoff(this.uidSession, this.factoryObject.getUid(), id, invited);
    }

    /**
     * Create conference logon packet.
     * 
     * @param id
     *        conference id
     * @param invited
     *        invited buddies
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createConferenceLogon(final ConferenceId id, final Set invited) {
        return ConferenceMessage.logon(this.uidSession, this.factoryObject.getUid(), id, invited);
    }

    /**
     * Create conference decline packet.
     * 
     * @param id
     *        conference id
     * @param invited
     *        invited buddies
     * @param msg
     *        msg
     * @return OutgoingPacket to send.
     */
    public final OutgoingPacket createConferenceDecline(final ConferenceId id, final Set invited, final String msg) {
        return ConferenceMessage.decline(this.uidSession, this.factoryObject.getUid(), id, invited, msg);
    }

    /**
     * Converts an <code>IncomingPacket</code> into parsed packets.
     * 
     * @param inpkt
     *        The <code>IncomingPacket</code> to be translated.
     * @return The list of parsed packets.
     * @throws ProtocolException2
     *         if there was an error in the <code>IncomingPacket</code>
     */
    public final List parsePacket(final IncomingPacket inpkt) throws ProtocolException2 {
        // Every incoming packet refreshes the session id used by later outgoing packets. A zero
        // session in the packet is ignored with a warning, so the previous id stays in effect.
        this.setUidSession(inpkt.getSession());

        final ServiceCode serviceCode = inpkt.getAction();
        final LinkedList result = new LinkedList();
        // The status is consulted only by the NEWCONTACT case.
        final PresenceStatus status = inpkt.getStatus();

        ParsedPacket pkt;
        switch (serviceCode) {
        case LOGIN_FAILED:
            pkt = new LoginFailedPacket(inpkt, this.factoryObject);
            break;
        case AUTH_GETKEY:
            pkt = new AuthKeyResponse(inpkt, this.factoryObject);
            break;
        case AUTH_LOGIN:
            // A missing key 66 reads as -1 and so becomes a LoginFailedPacket. Only an explicit 0
            // is rejected, because this branch can only produce a failure packet.
            if (inpkt.getIntOr(66, -1) == 0) {
                throw new ProtocolException2("Receive AUTH_LOGIN with success result: " + inpkt);
            }
            pkt = new LoginFailedPacket(inpkt, this.factoryObject);
            break;
        case LOGON: {
            final String ssl;
            // When a LOGON carries key 24, its string becomes the protocol session. setProtocol
            // must have run first, or sendRawText throws IllegalStateException. From then on
            // createKeepAlive builds the idle presence packet.
            if (null != (ssl = inpkt.getString(24))) {
                this.sendRawText(ssl);
            }
        }
            pkt = new UserStateMessage(inpkt, this.factoryObject);
            break;
        case LOGOFF:
            // Without key 7 the packet is turned into a disconnect event, or into an ErrorPacket
            // when the status is ERROR. With key 7 it is parsed as a user state message.
            if (false == inpkt.hasKey(7)) {
                if (inpkt.getStatus() != PresenceStatus.ERROR) {
                    pkt = new DisconnectEvent(0, null);
                } else {
                    pkt = new ErrorPacket(inpkt);
                }
            } else {
                pkt = new UserStateMessage(inpkt, this.factoryObject);
            }
            break;
        case PING:
            pkt = PingPacket.parse(inpkt);
            break;
        case NEWMAIL:
            pkt = new EmailNotification(inpkt);
            break;
        case SKINNAME:
            pkt = SkinPacket.parse(inpkt);
            break;
        case USERSTAT:
        case Y8_STATUS:
        case Y6_STATUS_UPDATE:
        case ISAWAY:
        case ISBACK:
            pkt = new UserStateMessage(inpkt, this.factoryObject);
            break;
        case NOTIFY:
            pkt = new NotificationPacket(inpkt, this.factoryObject);
            break;
        case MESSAGE:
        case SYSMESSAGE:
            pkt = new MessagePacket(inpkt, this.factoryObject);
            break;
        case LIST:
            // LIST yields three packets, in this order: StateUpdateOwnerMessage (put at the head
            // at the end of the method), then InitSessionPacket, then ContactListPacket.
            pkt = new StateUpdateOwnerMessage(inpkt);
            result.add(InitSessionPacket.parse(inpkt, this.factoryObject));
            result.add(ContactListPacket.parse(inpkt, this.factoryObject));
            break;
        case Y8_LIST:
            pkt = ContactListPacket.parse(inpkt, this.factoryObject);
            break;
        case ADDBUDDY:
        case REMBUDDY:
            pkt = ContactListResult.parse(inpkt, this.factoryObject);
            break;
        case NEWCONTACT:
            // Every inner branch returns or throws, so control never falls through into the
            // IGNORECONTACT case. BRB gives a user state packet, NOTATHOME and ONVACATION give an
            // auth packet, and any other status is a protocol error.
            switch (status) {
            case BRB:
                pkt = new UserStateMessage(inpkt, this.factoryObject);
                result.addFirst(pkt);
                return result;
            case NOTATHOME:
            case ONVACATION:
                pkt = ContactAuthPacket.parse(inpkt, this.factoryObject);
                result.addFirst(pkt);
                return result;
            default:
                throw new ProtocolException2("Unknown new contact result: " + status);
            }
        case IGNORECONTACT:
            pkt = new ContactIgnore(inpkt, this.factoryObject);
            break;
        case Y7_CHANGE_GROUP:
            pkt = new ContactMovePacket(inpkt, this.factoryObject);
            break;
        case ADDIGNORE:
            // This is a known action with no handler, so it throws UnusedActionException instead
            // of producing a packet.
            throw new UnusedActionException(serviceCode);
        case REJECTCONTACT:
            pkt = ContactAuthPacket.parse(inpkt, this.factoryObject);
            break;
        case Y7_AUTHORIZATION:
            pkt = ContactAuthPacket.parse(inpkt, this.factoryObject);
            break;
        case GROUPRENAME:
            pkt = new GroupRenamePacket(inpkt, this.factoryObject);
            break;
        case GOTGROUPRENAME:
            throw new UnusedActionException(serviceCode);
        case AVATAR:
        case PICTURE:
        case PICTURE_UPDATE:
        case PICTURE_STATUS:
            pkt = PictureEvent.parse(inpkt, this.factoryObject, this.props);
            break;
        case PICTURE_UPLOAD:
            // An upload that reports an error status becomes an ErrorPacket, and PictureShare
            // parsing is not attempted.
            if (inpkt.getStatus().isError()) {
                pkt = new ErrorPacket(inpkt);
            } else {
                pkt = PictureEvent.parse(inpkt, this.factoryObject, this.props);
            }
            break;
        case PICTURE_CHECKSUM:
            pkt = new PictureChecksumPacket(inpkt, this.factoryObject);
            break;
        case YAB_UPDATE:
            pkt = AbOwnerUpdate.parse(inpkt, this.factoryObject);
            break;
        case Y7_CONTACT_DETAILS: // get contact details
            pkt = ContactDetailsPacket2.parse(inpkt, this.factoryObject);
            break;
        case A_239:
        case PEERTOPEER:
            throw new UnusedActionException(serviceCode);
        case FILETRANSFER:
        case Y7_FILETRANSFER:
            pkt = FileTransferPacket3.parse(inpkt, this.factoryObject);
            break;
        case Y7_FILETRANSFERINFO:
            pkt = FileTransferInfoPacket2.parse(inpkt, this.factoryObject, this.props);
            break;
        case Y7_FILETRANSFERACCEPT:
            pkt = FileTransferAccept.parse(inpkt, this.factoryObject);
            break;
        case CONFINVITE:
        case CONFADDINVITE:
            pkt = ConferenceInvitePacket.parse(inpkt, this.factoryObject);
            break;
        case CONFDECLINE:
            pkt = ConferenceDecline.parse(inpkt, this.factoryObject);
            break;
        case CONFMSG:
            pkt = ConferenceMessage2.parse(inpkt, this.factoryObject);
            break;
        case CONFLOGON:
        case CONFLOGOFF:
            pkt = ConferenceStatePacket.parse(inpkt, this.factoryObject);
            break;
        case ERRORSERVER:
            pkt = new ErrorPacket(inpkt);
            break;
        default:
            // Actions not listed above are rejected, so the returned list is never empty.
            throw new ProtocolException2("Unsupported action: " + serviceCode);
        }

        // The main packet always goes to the head of the list, ahead of any packets a case added
        // itself.
        result.addFirst(pkt);
        return result;
    }

    

    /**
     * Serializes an outgoing packet with the current protocol.
     * 
     * @param opkt
     * @return byte[]
     */
    public byte[] encode(final OutgoingPacket opkt) {
        requireProtocol();
        return this.protocol.serialize(opkt);
    }

    /**
     * Read one or more packets from the listed input stream.
     * 
     * @return read one or more packets from stream
     * @throws IOException
     * @throws ProtocolException2
     */
    public List readPackets(final InputStream in) throws IOException, ProtocolException2 {
        requireProtocol();
        return this.protocol.readList(in);
    }

    /**
     * Issue a single packet read.
     * 
     * @throws IOException
     * @throws ProtocolException2
     */
    public IncomingPacket readPacket(final InputStream in) throws IOException, ProtocolException2 {
        requireProtocol();
        return this.protocol.parse(in);
    }

    /**
     * Ids are counted per factory and start at 1. They are formatted as 16 upper-case hex digits
     * with zero padding: the first is "0000000000000001" and the 255th is "00000000000000FF". A
     * long never needs more than 16 hex digits, so the length is fixed.
     */
    private final String nextRequestId() {
        ++this.requestCounter;
        return String.format("%1$016X", this.requestCounter);
    }

}
