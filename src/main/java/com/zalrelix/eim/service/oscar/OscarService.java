/*
 * Adapts one OSCAR connection to the account model, in both directions. Outgoing requests arrive
 * at handleEvent(RequestBase), which sends each one to the matching service on the connection: IM,
 * buddy info, SSI, chat, icon or status. The private listener classes turn protocol callbacks into
 * model events and pass them to the inherited handleEvent. connect builds the connection, the
 * buddy-list sync and the file-transfer manager, then starts it. The state listener registers the
 * service listeners on ONLINE, and on FAILED or DISCONNECTED it removes them and clears the shared
 * connection field.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceConnect2;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceFailureEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteList;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceMessage;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.model.conference.PropertyBag;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.ListEvent;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.InAuthorizationEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.OwnerDetailsEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.AbortedError;
import com.zalrelix.eim.service.oscar.client.connection.BuddyInfo;
import com.zalrelix.eim.service.oscar.client.connection.BuddyInfoListener;
import com.zalrelix.eim.service.oscar.client.connection.BuddyInfoManager;
import com.zalrelix.eim.service.oscar.client.connection.ConnectionError;
import com.zalrelix.eim.service.oscar.client.connection.DisconnectInfo;
import com.zalrelix.eim.service.oscar.client.connection.IconListener;
import com.zalrelix.eim.service.oscar.client.connection.IconSource;
import com.zalrelix.eim.service.oscar.client.connection.LoginError;
import com.zalrelix.eim.service.oscar.client.connection.LoginParams;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.ServiceListener;
import com.zalrelix.eim.service.oscar.client.connection.State;
import com.zalrelix.eim.service.oscar.client.connection.StateEvent;
import com.zalrelix.eim.service.oscar.client.connection.StateListener;
import com.zalrelix.eim.service.login.failure.AuthFailureInfo;
import com.zalrelix.eim.service.login.failure.IoFailureInfo;
import com.zalrelix.eim.service.login.failure.FailureInfo;
import com.zalrelix.eim.service.login.failure.ClosedEarlyFailureInfo;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.oscar.client.connection.session.service.buddy.BuddyService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.buddy.BuddyServiceListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatEncodeException;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatInvitation;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatInvitationListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatManager;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatMember;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatMessage;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoom;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoomState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.chat.ChatRoomStateListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.Conversation;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ConversationAdapter;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ConversationEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImBuddyInfo;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImMessage;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.ImServiceListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.MessageReceivedEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.OutgoingImMessage;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.TypingInfo;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.TypingListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.im.TypingState;
import com.zalrelix.eim.service.oscar.client.connection.session.service.location.LocationService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.location.LocationServiceListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckSource;
import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckUpdate;
import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckUpdateListener;
import com.zalrelix.eim.service.oscar.client.connection.session.service.ssi.AuthorizationListener;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.oscar.client.connection.session.service.ssi.SsiService;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.oscar.protocol.snac.Capabilities;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import com.zalrelix.eim.service.oscar.snac.family.login.ClientVersionInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.offline.OfflineMessage;
import com.zalrelix.eim.service.oscar.protocol.snac.offline.OfflineMessagesDone;
import com.zalrelix.eim.service.oscar.protocol.snac.offline.OfflineMessagesRequest;
import com.zalrelix.eim.service.oscar.protocol.snac.status.IpAddressInfo;
import com.zalrelix.eim.service.oscar.protocol.snac.status.StatusConfig;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.text.ByteArrayEx;
import com.zalrelix.eim.util.text.ScreenNameUtil;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the server host and port, the client version info and the buddy-list sync.
 * They may also override the state mapping and the empty hooks that receive unknown states, buddy
 * changes and unhandled events.
 */
abstract class OscarService extends AbstractAccount
{
    /**
     * Each of these flags is read once, when the class loads, from an EIMLogger tag that defaults
     * to false. Each one gates the info-level logging of one area. Warnings and errors are written
     * whether or not the flag is set.
     */
    private static final boolean logConnection = EIMLogger.getLogger().getTag("OscarLogEventConnection", false);

    private static final boolean logBuddy = EIMLogger.getLogger().getTag("OscarLogEventBuddy", false);

    private static final boolean logInfo = EIMLogger.getLogger().getTag("OscarLogEventInfo", false);

    private static final boolean logMessage = EIMLogger.getLogger().getTag("OscarLogEventMessage", false);

    private static final boolean logChatRoom = EIMLogger.getLogger().getTag("OscarLogEventChatRoom", false);

    private static final boolean logAuthorization = EIMLogger.getLogger().getTag("OscarLogEventAuthorization", false);

    private static final boolean logIcon = EIMLogger.getLogger().getTag("OscarLogEventIcon", false);

    private static final boolean logMailCheck = EIMLogger.getLogger().getTag("OscarLogEventMailCheck", false);

    /**
     * Passed to DefaultCaps as the feature list in createCaps.
     */
    protected static final int[] noFeatures = null;

    protected static final int noValue = -1;

    protected static final int valueZero = 0;

    protected static final int valueOne = 1;

    /**
     * A readable true, passed wherever a boolean argument means yes: visible, accept, animated,
     * typing and authorization required.
     */
    protected static final boolean enabled = true;

    /**
     * Built in connect by the subclass's create method. It receives buddy-detail and group
     * requests from handleEvent. Its listeners are registered when the SSI service is added and
     * unregistered when that service is removed.
     */
    private BuddyListSync internalDatabase;

    /**
     * Created in connect before the connection starts. It is attached to the IM service when that
     * service is added, detached when it is removed or on disconnect, and it creates outgoing
     * transfers.
     */
    private FileTransferManager conversationService;

    /**
     * Created lazily by initAvatarService from the proxy of the connection that is current at that
     * moment. Nothing in this class clears it afterwards.
     */
    private AvatarService avatarService;

    /**
     * Non-null from login until a FAILED or DISCONNECTED state arrives, or until connect or
     * disconnect throws. connect refuses to run while it is set, and every request path reads it.
     */
    protected OscarConnection connection;

    /**
     * Each listener field is non-null only while its listener is registered. unregisterListeners
     * removes every set listener and clears its field.
     */
    private BuddyStatusListener buddyStatusListener;

    private ConversationManagerListener conversationManagerListener;

    private OscarService.ChatRoomInvitationListener invitationListener;

    private BuddyAuthListener buddyAuthListener;

    private BuddyIconListener buddyIconListener;

    private MailCheckListener mailCheckListener;

    /**
     * Key under which onChatInvitation stores the ChatInvitation in the conference properties, and
     * under which handleChatRoomEvent reads it back.
     */
    private static final String chatInvitationKey = "ChatInvitation";

    private static final int defaultIndex = 0;

    /**
     * The settings object is a new IcqHtmlMessage built from caps. Many methods below cast
     * getSettings() back to IcqHtmlMessage for encoding and format detection, so the settings must
     * keep that type.
     */
    protected OscarService(IEIMPropertiesIdent ident, IdFactory factory, IEIMCaps caps, OscarConfigKeys props)
    {
        super(ident, factory, new IcqHtmlMessage(caps), caps, props);
    }

    /**
     * Reads the minimum, preferred and maximum picture sizes in that order, then the allowed
     * picture formats, the largest picture data size and the longest status message from props.
     * The status availability is fixed at -1.
     */
    protected static IEIMCaps createCaps(OscarConfigKeys props, EnumSet supportedPhotoRights, Map optCapsInfo, IEIMCaps.Cap[] restrictionCaps)
    {
        Dimension photoSizeMin = props.getDimension("EIMOscarCapsPictSizeMin");
        Dimension photoSizeRec = props.getDimension("EIMOscarCapsPictSizePref");
        Dimension photoSizeMax = props.getDimension("EIMOscarCapsPictSizeMax");
        Dimension[] photoSizes = new Dimension[] { photoSizeMin, photoSizeRec, photoSizeMax };

        EIMTypePicture[] formats = props.getPictures("EIMOscarCapsPictListFormat");

        int photoMaxDataSize = props.getInt("EIMOscarCapsPictSizeDataMax");
        int statusMessageMaxLength = props.getInt("EIMOscarCapsTextLengthMax");
        int statusAvailability = -1;

        return new AbstractAccount.DefaultCaps(supportedPhotoRights,photoSizes,formats, photoMaxDataSize, statusMessageMaxLength, statusAvailability, noFeatures, optCapsInfo,restrictionCaps);
    }

    /**
     * Returns a new object on each call, built from the host and port the subclass supplies.
     */
    public PropertiesConnection getPropertiesConnection()
    {
        return new PropertiesConnection(getHost(), getPort());
    }

    protected abstract String getHost();

    protected abstract int getPort();

    protected abstract ClientVersionInfo createFactory();

    /**
     * Passed to OscarConnection by login. Override it to use a different locale.
     */
    protected Locale getLocale()
    {
        return Locale.US;
    }

    /**
     * Synchronized together with disconnect, so the two never run at the same time on one account.
     * The order of steps matters. login creates the connection and attaches its listeners, and the
     * icon listener is added next. The buddy-list sync and the file-transfer manager are built
     * before connection.connect() starts, because the servicesAdded callback from login calls into
     * both of them.
     */
    public final synchronized void connect(IPropertiesConnection connection) throws EIMExceptionNet
    {
        // The field stays set while a disconnect is in progress and until the DISCONNECTED state
        // clears it, so connecting again in that window also throws here.
        if (null != this.connection)
        {
            throw new IllegalStateException("Connection is already available");
        }

        ScreenName screenName = new ScreenName(identification.getId());
        String password = identification.getPassword();
        // Only builds the connection and its listeners. Nothing is sent until connection.connect()
        // below.
        login(screenName, password, connection);

        registerIconListener();

        // The receiver passes buddy-list changes, contact events and attribute events, from the
        // sync back into this account's event handling.
        this.internalDatabase = create(new BuddyListSync.EventReceiver()
        {
            public void onContactEvent(ListEvent event)
            {
                OscarService.this.handleEvent(event);
            }

            public void onAttributeEvent(UserOperation event)
            {
                OscarService.this.handleEvent(event);
            }
        });

        this.conversationService = new FileTransferManager(getFactory(), new FileTransferManager.TransferRequestListener()
        {
            public void onTransferRequest(FileTransferEvent2 event)
            {
                OscarService.this.handleEvent(event);
            }
        });


        // If starting fails, the field is cleared so that a later connect call is not refused, and
        // the exception is rethrown to the caller.
        try
        {
            this.connection.connect();
        }
        catch (RuntimeException e)
        {
            OscarUtil.logError("OSCAR could not connect.", e);
            this.connection = null;
            throw e;
        }
    }

    protected abstract BuddyListSync create(BuddyListSync.EventReceiver eventReceiver);

    /**
     * Needs an open connection that is not already disconnecting. Listener removal and clearing
     * the field are left to the state listener.
     */
    public final synchronized void disconnect() throws EIMExceptionNet
    {
        OscarUtil.checkConnected(this.connection);

        if (this.connection.isDisconnecting())
        {
            throw new IllegalStateException("Connection is already wanted to disconnect");
        }

        // File transfers are detached and the pending ones cancelled before the socket goes down.
        // Listener removal and clearing the field happen later, when the DISCONNECTED state arrives.
        this.conversationService.detach();
        this.conversationService.forceCancelAll();

        // If the disconnect call throws, the field is cleared at once instead of waiting for a
        // DISCONNECTED state, and the exception is rethrown.
        try
        {
            this.connection.disconnect();
        }
        catch (RuntimeException e)
        {
            OscarUtil.logError("OSCAR could not disconnect.", e);
            this.connection = null;
            throw e;
        }
    }

    /**
     * Sends each request to its handler by type. The checks run in order and the first match wins,
     * so a type that extends two of the checked classes goes to the earlier handler.
     * UserDetailsEvent and GroupEvent go to the buddy-list sync. Any other UserRef goes to the
     * onEventUnhandled hook, and every remaining type is ignored without a message.
     */
    public final void handleEvent(RequestBase event) throws EIMExceptionNet
    {
        OscarUtil.checkConnected(this.connection);

        if (event instanceof MessageSentEvent)
        {
            sendTextMessage((MessageSentEvent)event);
        }
        else if (event instanceof UserTo)
        {
            sendTypingStatus((UserTo)event);
        }
        else if (event instanceof StatusDetails)
        {
            handleBuddyInfo((StatusDetails)event);
        }
        else if (event instanceof StatusEvent)
        {
            handleStatusChange((StatusEvent)event);
        }
        else if (event instanceof RequestEvent)
        {
            handleAuthorizationRequest((RequestEvent)event);
        }
        else if (event instanceof ConferenceRequest)
        {
            handleChatRoomEvent((ConferenceRequest)event);
        }
        else if (event instanceof PictureEvent)
        {
            setAvatar((PictureEvent)event);
        }
        else if (event instanceof UserChecksumEvent)
        {
            handleIconUpdate((UserChecksumEvent)event);
        }
        else if (!(event instanceof UserDetailsEvent) && !(event instanceof GroupEvent))
        {
            if (event instanceof UserRef)
            {
                onEventUnhandled((UserRef)event);
            }
        }
        else
        {
            // A container exception from the buddy-list sync is logged and not rethrown, so the
            // caller sees the request as handled.
            try
            {
                if (event instanceof UserDetailsEvent)
                {
                    this.internalDatabase.updateBuddyDetails((UserDetailsEvent)event);
                }
                else
                {
                    this.internalDatabase.handleEvent((GroupEvent)event);
                }
            }
            catch (EIMExceptionContainer e)
            {
                OscarUtil.logError("OSCAR exception in internal database.", e);
            }
        }
    }

    private void login(ScreenName screenName, String password, IPropertiesConnection connectionProperties)
    {
        // Sets a static mode on StatusConfig before the connection exists. The setting is held by
        // StatusConfig, not by this account.
        StatusConfig.setMode(1);

        LoginParams params = new LoginParams(screenName, password, connectionProperties);

        // The client version info comes from the subclass's createFactory, and the locale from
        // getLocale.
        this.connection = new OscarConnection(params, createFactory(), getLocale());

        this.connection.addStateListener(new ConnectionStateListener());

        // Each added service goes to handleRoomEvent and each removed service goes to
        // handleRoomAlert, one at a time in the order the collection gives.
        this.connection.addServiceListener(new ServiceListener() {

            public void servicesAdded(OscarConnection c,Collection events) {
                for (Iterator i = events.iterator(); i.hasNext(); )
                    handleRoomEvent((Service)i.next());

            }

            public void servicesRemoved(OscarConnection c, Collection events) {
                for (Iterator i = events.iterator(); i.hasNext(); )
                    handleRoomAlert((Service)i.next());

            }
        });
    }

    /**
     * Wires up each service as it becomes available. SSI starts the buddy-list sync's listeners.
     * The location service gets a listener that, once the service is ready, sends the local
     * address and asks for offline messages. The IM service gets the file-transfer manager. Any
     * other service is ignored here.
     */
    protected void handleRoomEvent(Service event)
    {
        if (event instanceof SsiService)
        {
            this.internalDatabase.registerListeners();
        }
        else if (event instanceof LocationService)
        {
            ((LocationService)event).addListener(new LocationServiceListener()
            {
                public void onServiceReady(LocationService service)
                {
                    sendLocalAddress();
                    requestOfflineMessages();
                }

                public void onUserInfo(LocationService service, UserInfo info)
                {

                }

                public void onUserInfoList(List infos)
                {

                }
            });
        }
        else if(event instanceof ImService) {
            conversationService.attach((ImService)event);
        }
    }

    /**
     * Undoes the SSI and IM steps of handleRoomEvent when those services go away. Other services
     * are ignored.
     */
    protected void handleRoomAlert(Service event)
    {
        if (event instanceof SsiService)
        {
            this.internalDatabase.unregisterListeners();
        } else if(event instanceof ImService) {
            conversationService.detach();
        }
    }

    /**
     * Called from connect before the connection starts, so icon hashes that arrive during sign-on
     * are already caught. unregisterListeners removes this listener together with the others.
     */
    private void registerIconListener()
    {
        this.buddyIconListener = new BuddyIconListener();
        connection.getIconManager().addIconListener(this.buddyIconListener);
    }

    /**
     * Runs on the ONLINE state, after onConnected. The buddy service and the buddy info manager
     * both get the same BuddyStatusListener object. The listeners are attached before the services
     * are started, and offline messages are requested last.
     */
    protected void registerListeners()
    {
        this.conversationManagerListener = new ConversationManagerListener();
        this.connection.getImService().addImServiceListener(this.conversationManagerListener);

        this.buddyStatusListener = new BuddyStatusListener();
        this.connection.getBuddyService().addBuddyListener(this.buddyStatusListener);
        this.connection.getBuddyInfoManager().addBuddyInfoListener(this.buddyStatusListener);

        this.invitationListener = new ChatRoomInvitationListener();
        this.connection.getChatManager().addInvitationListener(this.invitationListener);

        this.buddyAuthListener = new BuddyAuthListener();
        this.connection.getSsiService().addAuthorizationListener(this.buddyAuthListener);

        // The services are initialized first and then started, in this order.
        this.connection.getServices().initServices();
        this.connection.getServices().startServices();

        MailCheckService mailCheckService = this.connection.getServices().getMailCheckService();

        // The mail-check service may be absent. In that case a warning is logged and
        // mailCheckListener stays null, which unregisterListeners allows for.
        if (null != mailCheckService)
        {
            this.mailCheckListener = new MailCheckListener();
            mailCheckService.addListener(this.mailCheckListener);
        }
        else
        {
            OscarUtil.logWarn("MailCheckServiceArbiter is null, e.g. service is not available");
        }

        requestOfflineMessages();
    }

    /**
     * Also runs on FAILED, where registerListeners may never have run. Only the listeners whose
     * fields are set are removed, and each field is cleared afterwards, so a second call removes
     * nothing. It reads the connection field, so it must run before that field is cleared.
     */
    protected void unregisterListeners()
    {
        if (null != this.conversationManagerListener)
        {
            this.connection.getImService().removeImServiceListener(this.conversationManagerListener);
            this.conversationManagerListener = null;
        }

        if (null != this.buddyStatusListener)
        {
            this.connection.getBuddyService().removeBuddyListener(this.buddyStatusListener);
            this.connection.getBuddyInfoManager().removeBuddyInfoListener(this.buddyStatusListener);
            this.buddyStatusListener = null;
        }

        if (null != this.invitationListener)
        {
            this.connection.getChatManager().removeInvitationListener(this.invitationListener);
            this.invitationListener = null;
        }

        if (null != this.buddyAuthListener)
        {
            this.connection.getSsiService().removeAuthorizationListener(this.buddyAuthListener);
            this.buddyAuthListener = null;
        }

        if (null != this.buddyIconListener)
        {
            this.connection.getIconManager().removeIconListener(this.buddyIconListener);
            this.buddyIconListener = null;
        }

        if (null != this.mailCheckListener)
        {
            // The mail-check service is looked up again here. If it is gone by now, only the field
            // is cleared.
            MailCheckService mailCheckService = this.connection.getServices().getMailCheckService();

            if (null != mailCheckService)
            {
                mailCheckService.removeListener(this.mailCheckListener);
            }
            this.mailCheckListener = null;
        }
    }

    /**
     * Sends the local host address to the server as the own address. A lookup failure is logged
     * and rethrown as IllegalStateException.
     */
    private void sendLocalAddress()
    {
        try
        {
            IpAddressInfo address = IpAddressInfo.fromAddress((Inet4Address)InetAddress.getLocalHost());
            this.connection.getMyInfoService().setLocalAddress(address);
        }
        catch (UnknownHostException e)
        {
            OscarUtil.logError("OSCAR exception that SHOULD NOT happen.", e);
            throw new IllegalStateException(e);
        }
    }

    private void requestOfflineMessages()
    {
        // Each stored message goes to the messaging service as it arrives, so it reaches the user
        // like a message received online.
        this.connection.getSnacProcessor().getRequestSender().send(new OfflineMessagesRequest(), new SnacEventAdapter()
        {
            @Override
            public void onResponse(SnacResponseEvent response)
            {
                // One request can bring many responses, and this handler runs once for each of
                // them.
                SnacCommand command = response.getSnacCommand();

                if (command instanceof OfflineMessage)
                {
                    if (logMessage)
                    {
                        OscarUtil.logInfo("AIM offline message received : " + command);
                    }
                    // The stored packet is wrapped in a SnacPacketEvent and fed to the IM service,
                    // the same entry point that online packets use.
                    connection.getImService().onSnacPacket(new SnacPacketEvent(((OfflineMessage) command).getPacket(), command));
                }
                else if (command instanceof OfflineMessagesDone)
                {
                    if (logMessage)
                    {
                        OscarUtil.logInfo("AIM offline messages received all");
                    }
                }
            }
        });
    }

    /**
     * Picks the wire encoding from the recipient's known capabilities. Smiley support gives 2, and
     * when the EIMOscarHtmlConvertSmileys property is set it also turns on smiley encoding. ICQ
     * gives 1 when plain text is supported, 3 when RTF or rich text is, and 1 otherwise. HTML
     * support gives 2. With none of these, Unicode support keeps 2, and without it the form of the
     * screen name decides.
     */
    private void sendTextMessage(MessageSentEvent event)
    {
        ScreenName screenName = new ScreenName(event.getUserTo().getName());

        BuddyInfo buddyInfo = this.connection.getBuddyInfoManager().getBuddyInfo(screenName);

        // encoding: 1 plain text, 2 HTML, 3 RTF
        int encoding = 2;
        boolean usesSmileys = false;

        if (buddyInfo.hasCapability(Capabilities.CAP_SMILEYS))
        {
            encoding = 2;

            if (props.getBoolean("EIMOscarHtmlConvertSmileys"))
            {
                usesSmileys = true;
            }
        }
        else if (buddyInfo.hasCapability(Capabilities.CAP_ICQ))
        {
            if (buddyInfo.hasCapability(Capabilities.CAP_PLAIN_TEXT))
            {
                encoding = 1;
            }
            else if (buddyInfo.hasCapability(Capabilities.CAP_RTF) || buddyInfo.hasCapability(Capabilities.CAP_RICH_TEXT))
            {
                encoding = 3;
            }
            else
            {
                encoding = 1;
            }
        }
        else if (buddyInfo.hasCapability(Capabilities.CAP_HTML) || buddyInfo.hasCapability(Capabilities.CAP_HTML_MESSAGES))
        {
            encoding = 2;
        }
        else
        {
            if (false == buddyInfo.hasCapability(Capabilities.CAP_UNICODE))
            {
                // A screen name made only of digits, such as "123456", parses and gives plain
                // text. A name with letters, such as "alice", throws and gives HTML. A run of
                // digits too long for a long also throws and gives HTML.
                try
                {
                    Long.parseLong(screenName.getNormalized());
                    encoding = 1;
                }
                catch (NumberFormatException e)
                {
                    encoding = 2;
                }
            }
        }

        // Converts the body to match the encoding. An HTML body becomes text for 1 and converted
        // HTML for 3. For 2 it is ICQ HTML when smileys are on, and is otherwise sent unchanged. A
        // plain body is sent as is, with the encoding forced to 1 whatever the capabilities were.
        try
        {
            Message message = event.getBody();
            String content = message.getText();
            if (message.getFormat().equals("html"))
            {
                if (encoding == 1)
                {
                    content = ((IcqHtmlMessage) getSettings()).encodeText(message);

                } else if (encoding == 3)
                {
                    content = ((IcqHtmlMessage) getSettings()).encodeHtml(message);

                } else if (encoding == 2)
                {
                    if (usesSmileys)
                    {
                        content = ((IcqHtmlMessage) getSettings()).encodeIcqHtml(message);
                    }
                }
            } else if (message.getFormat().equals("plain"))
            {
                encoding = 1;
            } else if (message.getFormat().equals("rtf"))
            {
                throw new IllegalStateException("RTF codec not implemented yet");
            }
            // Other body formats are sent with their text unchanged and the encoding chosen above.
            // The auto-response flag is taken from the request.
            OutgoingImMessage textMessage = new OutgoingImMessage(content, encoding, event.isAutoResponse(), true);
            this.connection.getImService().sendMessage(screenName, textMessage);
        }
        catch (EIMExceptionGeneric e)
        {
            OscarUtil.logError("OSCAR exception in converting HTML to PLAIN/RTF/SMILEYS text.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Request type 1 sends TYPING and type 2 sends NO_TEXT. Any other type sends nothing.
     * onBuddyTyping uses the same numbers in the other direction.
     */
    private void sendTypingStatus(UserTo event)
    {
        TypingState typingState = null;

        if (event.getType() == 1)
        {
            typingState = TypingState.TYPING;
        }
        else if (event.getType() == 2)
        {
            typingState = TypingState.NO_TEXT;
        }

        if (null != typingState)
        {
            String name = event.getUser().getName();
            this.connection.getImService().sendTypingState(new ScreenName(name), typingState);
        }
    }

    private void handleBuddyInfo(StatusDetails event)
    {
        onBuddyChange(event.getDetails(), event.getOperation());
    }

    /**
     * Each requested state passes through the mapState hook first. ONLINE and AWAY set status
     * texts, INVISIBLE only hides the account, and IDLE only sets the idle time. Every other state
     * goes to onUnknownState together with the status text, which is null when the status has no
     * message.
     */
    private void handleStatusChange(StatusEvent event)
    {
        Message statusText = event.getStatus().getMessage();
        String statusMsg = statusText == null ? null : statusText.getText();

        EIMState status = event.getStatus().getState();

        status = mapState(status);

        if (status == EIMState.ONLINE)
        {
            setOnline(statusMsg, 0);
        }
        else if (status == EIMState.AWAY)
        {
            setAway(statusMsg, 1);
        }
        else if (status == EIMState.INVISIBLE)
        {
            setVisible(false);
        }
        else if (status == EIMState.IDLE)
        {
            setIdleState(true);
        }
        else
        {
            onUnknownState(status, statusMsg);
        }
    }

    private void setVisible(boolean visible)
    {
        this.connection.getMyInfoService().setVisible(visible);
    }

    /**
     * Going online undoes away and idle: the account becomes visible, the idle time is cleared,
     * the away message is removed and the status message is set.
     */
    protected void setOnline(String statusText, long statusMask)
    {
        setVisible(enabled);
        setIdleState(!enabled);
        this.connection.getAwayService().setAwayMessage((String) null);
        this.connection.getMyInfoService().setStatusMessage(statusText);
    }

    /**
     * Marks the account idle from now and clears the status message when the text is null or
     * empty. In that case the away message is set to a single space, so setAwayMessage never
     * receives null or an empty string from here.
     */
    protected void setAway(String statusText, long statusMask)
    {
        setIdleState(enabled);

        this.connection.getMyInfoService().setStatusMessage((null == statusText || statusText.length() == 0) ? null : statusText);

        if (null == statusText || statusText.length() == 0)
        {
            statusText = " ";
        }
        this.connection.getAwayService().setAwayMessage(statusText);
    }

    /**
     * The idle start is the current time from EIMManagerDate. A false argument clears the idle
     * time.
     */
    protected void setIdleState(boolean isIdle)
    {
        if (isIdle)
        {
            this.connection.getMyInfoService().setIdleSince(EIMManagerDate.getInstance().getNow());
        }
        else
        {
            this.connection.getMyInfoService().clearIdle();
        }
    }

    /**
     * Returns the state unchanged. Subclasses can override it to change a state before
     * handleStatusChange selects its branch.
     */
    protected EIMState mapState(EIMState state)
    {
        return state;
    }

    protected void onUnknownState(EIMState status, String statusText)
    {

    }

    protected void onBuddyChange(UserDetails details, int bitMask)
    {

    }

    protected void onEventUnhandled(UserRef event)
    {

    }

    /**
     * Request type 3 asks the contact for authorization, type 1 accepts the contact's request and
     * type 2 declines it. Any other type does nothing. onAuthorizationRequest and
     * onAuthorizationResult produce the same numbers for incoming events.
     */
    private void handleAuthorizationRequest(RequestEvent event)
    {
        ScreenName contact = new ScreenName(event.getUser().getName());
        String message = event.getMessage();

        int type = event.getType();

        if (3 == type)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("requestBuddyAuthorization from - " + contact + "; message - " + message);
            }
            this.connection.getSsiService().requestAuthorization(contact, message);
        }
        else if (1 == type)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("replyBuddyAuthorization with ACCEPT to - " + contact + "; message - " + message);
            }
            this.connection.getSsiService().replyAuthorization(contact, enabled, message);
        }
        else if (2 == type)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("replyBuddyAuthorization with DECLINE to - " + contact + "; message - " + message);
            }
            this.connection.getSsiService().replyAuthorization(contact, false, message);
        }
    }

    /**
     * Works on a room by its name from the conference id. An invite response uses the
     * ChatInvitation that onChatInvitation stored in the properties. Accepting it joins the room
     * and adds a room listener, so the join and later changes come back through ChatRoomListener.
     */
    private void handleChatRoomEvent(ConferenceRequest event)
    {
        ConferenceId conf = event.getConferenceId();
        PropertyBag conferenceProperties = event.getProperties();
        String roomId = conf.getName();

        if (event instanceof ConferenceInviteResponse)
        {
            ChatInvitation invitation = (ChatInvitation)conferenceProperties.get(chatInvitationKey);

            if (((ConferenceInviteResponse)event).isAccepted())
            {
                if (logChatRoom)
                {
                    OscarUtil.logInfo("Chat-room invitation accept : " + invitation);
                }

                ChatRoom room = invitation.accept();
                room.addListener(new ChatRoomListener());
            }
            else
            {
                if (logChatRoom)
                {
                    OscarUtil.logInfo("Chat-room invitation reject : " + invitation);
                }

                invitation.reject();
            }
        }
        else if (event instanceof ConferenceMessage)
        {
            ConferenceMessage sendMessageEvent = (ConferenceMessage)event;
            // The text is sent as it stands, without the format conversion used for invitations.
            String messageText = sendMessageEvent.getMessage().getText();

            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + roomId + " : send message " + messageText);
            }

            ChatRoom room = this.connection.getChatManager().findRoom(roomId);

            if (null != room)
            {
                try
                {
                    room.sendMessage(messageText);
                }
                catch (ChatEncodeException e)
                {
                    OscarUtil.logWarn("Could not encode chat-message, cause is " + e);
                    onMessageFailed(IMessage.Reason.MESSAGE_CANNOT_SEND, "Could not encode chat-message : " + messageText, e);
                }
            }
            else
            {
                OscarUtil.logWarn("Chat-room : no chat-room found with that name " + roomId);
            }
        }
        else if (event instanceof ConferenceInviteList)
        {
            ConferenceInviteList sendMessageEvent = (ConferenceInviteList) event;

            Set usersIdentities = sendMessageEvent.getInvitees();
            Message invitationText = sendMessageEvent.getMessage();

            String messageText = invitationText.getText();
            // An HTML invitation is converted to plain text. If the conversion fails, the error is
            // logged and the unconverted text is used instead.
            if (invitationText.getFormat().equals("html"))
            {
                try
                {
                    messageText = ((IcqHtmlMessage) getSettings()).encodeText(invitationText);
                } catch (EIMExceptionGeneric e)
                {
                    OscarUtil.logError("OSCAR exception in converting HTML to PLAIN text.", e);
                }
            }

            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + roomId + " : invitate users " + DbgEx.toString(null, usersIdentities, 0));
            }

            ChatRoom room = this.connection.getChatManager().findRoom(roomId);
            if (null != room)
            {
                for (Iterator i = usersIdentities.iterator(); i.hasNext(); )
                {
                    User userIdentity = (User)i.next();
                    ScreenName screenName = new ScreenName(userIdentity.getName());

                    // Only a known buddy that lacks chat support is skipped, with a warning. A
                    // buddy with no known info is invited anyway.
                    BuddyInfo info = this.connection.getBuddyInfoManager().getKnownBuddyInfo(screenName);
                    if (null != info && false == info.hasCapability(Capabilities.CAP_CHAT))
                    {
                        OscarUtil.logWarn("Chat-room " + roomId + " : user " + screenName + " doesn't support ChatRooms");
                    }
                    else
                    {
                        room.invite(screenName, messageText);
                    }
                }
            }
            else
            {
                OscarUtil.logWarn("Chat-room : no chat-room found with that name " + roomId);
            }

        }
        else if (event instanceof ConferenceCreate)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + roomId + " : create/connect");
            }

            // Creating a room and connecting to an existing one both go through joinRoom. The
            // listener reports the outcome later.
            ChatRoom room = this.connection.getChatManager().joinRoom(roomId);
            room.addListener(new ChatRoomListener());
        }
        else if (event instanceof ConferenceStatusEvent)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + roomId + " : disconnect");
            }

            ChatRoom room = this.connection.getChatManager().findRoom(roomId);
            if (null != room)
            {
                room.leave();
            }
            else
            {
                OscarUtil.logWarn("Chat-room : no chat-room found with that name " + roomId);
            }
        }
    }

    /**
     * The bytes come from the picture's getData(). When the picture or its data is missing, the
     * own icon is cleared instead.
     */
    protected void setAvatar(PictureEvent event)
    {
        byte[] md5 = null;

        if (event.getPicture() != null)
        {
            md5 = event.getPicture().getData();
        }

        if (null != md5)
        {
            // The limit is the EIMOscarCapsPictSizeDataMax property, the same value createCaps
            // gives as the largest picture data size. Data over the limit throws before anything
            // is sent.
            if (md5.length > this.props.getInt("EIMOscarCapsPictSizeDataMax"))
            {
                throw new IllegalArgumentException("The avatar data must not be more than 7KB!");
            }

            if (logIcon)
            {
                OscarUtil.logInfo("Requesting changing owner's avatar - " + event.getPicture().getChecksum());
            }

            this.connection.getIconService().setIcon(ByteBlock.wrap(md5));
        }
        else
        {
            if (logIcon)
            {
                OscarUtil.logInfo("Requesting clearing owner's avatar");
            }

            this.connection.getIconService().clearIcon();
        }
    }

    /**
     * A FlaggedChecksum marked animated fetches the picture through the avatar service, using the
     * hash bytes from the buddy's icon info. Nothing is done when those bytes are absent or empty.
     * Every other case, including a null checksum or a checksum of another class, asks the icon
     * manager for the buddy's icon.
     */
    private void handleIconUpdate(UserChecksumEvent event)
    {
        EIMChecksum  checksum = event.getChecksum();

        ScreenName screenName = new ScreenName(event.getUser().getName());
        boolean isDevil = checksum instanceof FlaggedChecksum && ((FlaggedChecksum) checksum).animated;

        BuddyInfo buddyInfo = this.connection.getBuddyInfoManager().getBuddyInfo(screenName);

        if (isDevil)
        {

            if (null != buddyInfo.getIconInfo()
                    && buddyInfo.getIconInfo().getData().getLength() > 0)
            {
                initAvatarService();
                this.avatarService.requestAvatar(screenName, buddyInfo.getIconInfo().getData().toByteArray());
            }
        }
        else
        {
            this . connection.getIconManager().requestIcon(screenName);
        }
    }

    /**
     * Created on first use with the proxy from the current connection's login parameters, then
     * reused.
     */
    private void initAvatarService()
    {
        if (null == this.avatarService)
        {
            ProxyEx proxy = this.connection.getLoginParams().getConnectionProperties().getProxy();
            HttpFetcher httpFetcher = new HttpFetcher(proxy);
            this.avatarService = new AvatarService(httpFetcher, new AvatarListener());
        }
    }

    private void onAuthorizationRequest(ScreenName screenName, String reason)
    {
        // Produces request type 3, the same number handleAuthorizationRequest uses for an outgoing
        // authorization request.
        User contact = OscarUtil.toUser(getFactory(), screenName);
        handleEvent(new InAuthorizationEvent(3, contact, reason));
    }

    private void onAuthorizationResult(ScreenName contact, String reason, boolean result)
    {
        User user = OscarUtil.toUser(this.getFactory(), contact);
        // An accepted result becomes 1 and a denied one becomes 2, matching the reply types in
        // handleAuthorizationRequest.
        handleEvent(new InAuthorizationEvent(result ? 1 : 2, user, reason));
    }

    private void onMailCount(int newMailCount)
    {
        // A count update is sent with a first argument of -1 and the count. A single mail is sent
        // with 1 and a one-element list.
        handleEvent(new EmailInEvent(-1, newMailCount));
    }

    private void onMailReceived(String from, String subject)
    {
        // Only the sender and subject are known. The other two fields are left null.
        EIMEmailInfo emailInfo = new EIMEmailInfo(from, null, subject, null);
        handleEvent(new EmailInEvent(1, Collections.singletonList(emailInfo)));
    }

    /**
     * Turns an incoming invitation into a conference invite event. The room name becomes a
     * conference id through the factory, and the inviter becomes a model user. The message format
     * is detected from its text, and a missing message stays null.
     */
    private void onChatInvitation(ChatInvitation invitation)
    {
        ScreenName admin = invitation.getInviter();
        String roomName = invitation.getRoomName();
        String invitationMsg = invitation.getMessage();

        ConferenceId conf = getFactory().createConferenceId(roomName);

        // The invitation is kept in the conference properties so that a later ConferenceInviteResponse
        // can accept or reject it.
        PropertyBag conferenceProperties = new PropertyBag(chatInvitationKey, invitation);

        User contact = OscarUtil.toUser(getFactory(), admin);

        Message invitationText = invitationMsg == null ? null : new Message(invitationMsg,((IcqHtmlMessage) getSettings()).detectFormat(invitationMsg));
        handleEvent(new ConferenceInviteEvent(conf, conferenceProperties, contact, null, invitationText));
    }

    private void onChatRoomJoined(String roomName, boolean invited)
    {
        ConferenceId conference = new ConferenceId(roomName);
        // A join that came from an accepted invitation is reported as Invited. Every other join is
        // reported as RequestCreate.
        handleEvent(new ConferenceConnect2(conference,null , invited ? EIMTypeConference.Invited : EIMTypeConference.RequestCreate, null));
    }

    private void onChatRoomConnectFailed(String roomName)
    {
        ConferenceId conf = new ConferenceId(roomName);
        handleEvent(new ConferenceFailureEvent(conf, EIMReasonConference.CONNECT_ERR_FAILED));
    }

    private void onChatRoomLeft(String roomName, boolean onPurpose)
    {
        ConferenceId conf = new ConferenceId(roomName);
        // A room closed on purpose gives DISCONNECT_ON_PURPOSE. Any other close gives
        // DISCONNECT_UNKNOWN.
        handleEvent(new ConferenceDisconnectEvent(conf, onPurpose ? EIMReasonConference.DISCONNECT_ON_PURPOSE : EIMReasonConference.DISCONNECT_UNKNOWN));
    }

    private void onChatRoomUsersJoined(String roomName, Set users)
    {
        ConferenceId conf = new ConferenceId(roomName);

        Iterator i = users.iterator();
        while (i.hasNext())
        {
            ChatMember user = (ChatMember)i.next();

            ScreenName screenName = user.getScreenName();

            // The account's own screen name is skipped, so it is never reported as a participant
            // that joined.
            if (this.connection.getScreenName().equals(screenName))
            {
                continue;
            }

            User contact = OscarUtil.toUser(getFactory(), screenName);

            handleEvent(new ConferenceStatus(conf, contact, EIMStatusConference.Connected,null));
        }
    }

    private void onChatRoomUsersLeft(String roomName, Set users)
    {
        ConferenceId conf = new ConferenceId(roomName);

        Iterator i = users.iterator();
        while (i.hasNext())
        {
            ChatMember user = (ChatMember)i.next();

            ScreenName screenName = user.getScreenName();

            // The account's own screen name is skipped here too. Every other member who left is
            // reported as Disconnected.
            if (this.connection.getScreenName().equals(screenName))
            {
                continue;
            }

            User contact = OscarUtil.toUser(getFactory(), screenName);

            handleEvent(new ConferenceStatus(conf, contact, EIMStatusConference.Disconnected, null));
        }
    }

    private void onChatRoomMessage(String roomName, ChatMember author, ChatMessage messageEvent)
    {
        ConferenceId conf = new ConferenceId(roomName);

        User contact = OscarUtil.toUser(getFactory(), author.getScreenName());

        String messageText = messageEvent.getText();
        // The format is detected from the text itself. A null text gives a null message.
        Message messageToSend = messageText == null ? null : new Message(messageText, ((IcqHtmlMessage)getSettings()).detectFormat(messageText));

        handleEvent(new ConferenceMessageEvent(conf, messageToSend, contact));
    }

    private void onChatRoomInviteRejected(String roomName, String admin)
    {
        // The screen name arrives as a string and is wrapped before it becomes a model user.
        ConferenceId conf = new ConferenceId(roomName);

        User contact = OscarUtil.toUser(getFactory(), new ScreenName(admin));
        handleEvent(new ConferenceStatus(conf, contact, EIMStatusConference.Rejected,null));
    }

    private void onBuddyIcon(ScreenName buddyId, byte[] md5, boolean isDevil)
    {
        // A null hash produces a null checksum, which reports the icon as cleared. The hash bytes
        // become their hex digits.
        FlaggedChecksum  checksum = md5 == null ? null :  new FlaggedChecksum(0, ByteArrayEx.toHexString(ByteBlock.wrap(md5)), isDevil);
        User contact = OscarUtil.toUser(getFactory(), buddyId);

        UserChecksum e;
        // When there is no connection, the icon is treated as a buddy's. The own icon gives a
        // checksum event with no user.
        boolean isOwn = null != this.connection && this.connection.getScreenName().equals(buddyId);
        if (isOwn)
        {
            e = new UserChecksum(checksum);
        }
        else
        {
            e = new UserChecksum(contact, checksum);
        }
        onBuddyUpdate(buddyId, e);
    }

    /**
     * By default the event is passed straight on. Subclasses can override this to change or drop
     * checksum updates.
     */
    protected void onBuddyUpdate(ScreenName buddyId, UserChecksum e)
    {
        handleEvent(e);
    }

    /**
     * Carries fetched picture bytes to the model. The checksum value is made from the hex digits
     * of the url bytes, and the event is marked as the own picture when the buddy is the logged-in
     * screen name.
     */
    private void onBuddyAnimatedDevil(ScreenName buddyId, byte[] url, byte[] data, boolean isDevil)
    {
        FlaggedChecksum  checksum = new FlaggedChecksum(0, ByteArrayEx.toHexString(ByteBlock.wrap(url)), isDevil);

        // The picture type is left UNKNOWN, and the hex digits of the hash bytes serve as the
        // checksum value, as in onBuddyIcon.
        PictureData pictureData = new PictureData(EIMTypePicture.UNKNOWN, data, checksum, getCaps());
        User contact = OscarUtil.toUser(getFactory(), buddyId);

        boolean isOwn = null != this.connection && this.connection.getScreenName().equals(buddyId);
        handleEvent(new PictureSet(isOwn, contact, pictureData));

    }

    /**
     * The map becomes buddy details, sent as a user operation with code 2. onBuddyAttributesText
     * uses the same code.
     */
    protected final void onBuddyProperties(ScreenName buddyId, Map properties)
    {
        User contact = OscarUtil.toUser(getFactory(), buddyId);

        UserDetails details = new UserDetails(properties);
        UserOperation event = new UserOperation(contact, details, 2);
        handleEvent(event);
    }

    /**
     * Sends details about the own account. The default variant uses flags 1. The string variant
     * uses nickname-only details with flags 2.
     */
    protected final void sendPropertyMap(Map attributeMap, int attributeFlags)
    {
        UserDetails details = new UserDetails(attributeMap);
        OwnerDetailsEvent attributeEvent = new OwnerDetailsEvent(details, attributeFlags);
        handleEvent(attributeEvent);

    }

    protected final void sendPropertyMapDefault(Map propertyMap)
    {
        sendPropertyMap(propertyMap, 1);
    }

    protected final void sendPropertiesFromString(String statusLabel)
    {
        UserDetails details = UserDetails.nick(statusLabel);
        OwnerDetailsEvent attributeEvent = new OwnerDetailsEvent(details, 2);
        handleEvent(attributeEvent);
    }

    private void onBuddyStatus(ScreenName buddyId, boolean away, String statusText, Date onlineSince, Date idleSince, long icqStatusCodes)
    {
        int statusCode = mapStatusCode(away, idleSince, icqStatusCodes);

        // The format of the status text is detected from the text itself. The presence stores the
        // online time, the current time and the idle time.
        Message statusMessage = statusText == null ? null : new Message(statusText,((IcqHtmlMessage) getSettings()).detectFormat(statusText));

        PresenceStatus status = new PresenceStatus(statusCode, statusMessage, onlineSince, EIMManagerDate.getInstance().getNow(), idleSince);

        // The own screen name produces an OwnerStatusEvent. Every other buddy produces a
        // UserStatus.
        if (null != this.connection && this.connection.getScreenName().equals(buddyId))
        {
            handleEvent(new OwnerStatusEvent(status));
        }
        else
        {
            User contact = OscarUtil.toUser(getFactory(), buddyId);

            handleEvent(new UserStatus(contact, status));
        }
    }

    // Maps the ICQ status flags (or the away/idle state when none are known) to a model status code
    private int mapStatusCode(boolean away, Date idleSince, long icqStatusCodes)
    {
        // A value of -1 means no ICQ status flags are known, and the result then comes from the
        // away and idle state alone. Otherwise the flag tests run in a fixed order and the first
        // match wins. For example, 0x11 gives 17 because 0x10 is tested before 1, and 0x101 gives
        // 2 because 1 is tested before 0x100. Reordering these tests changes the status reported
        // for combined flags.
        // A status word of 0 (online) carries no ICQ state, so away and idle decide as below.
        if (-1 != icqStatusCodes && 0 != (icqStatusCodes & 0xffff))
        {
            if ((icqStatusCodes & 2) > 0)
            {
                return 14;
            }

            if ((icqStatusCodes & 4) > 0)
            {
                return 16;
            }

            if ((icqStatusCodes & 0x10) > 0)
            {
                return 17;
            }

            if ((icqStatusCodes & 1) > 0)
            {
                return 2;
            }

            if ((icqStatusCodes & 0x20) > 0)
            {
                return 18;
            }

            if ((icqStatusCodes & 0x100) > 0)
            {
                return 15;
            }

            // None of the tested bits is set, for example 0x200. Here the idle time alone picks 3
            // or 1, and the away argument is not looked at on this path.
            if (null != idleSince)
            {
                return 3;
            }
            else
            {
                return 1;
            }

        }

        // Reached for -1 or when the low 16 bits are 0, for example 0x10000. Away comes before
        // idle, so a buddy who is both gets 2.
        if (away)
        {
            return 2;
        }

        if (null != idleSince)
        {
            return 3;
        }

        return 1;
    }

    private void onBuddyOffline(ScreenName buddyId)
    {
        User contact = OscarUtil.toUser(this.getFactory(), buddyId);
        // The presence carries only the OFFLINE state, with no text or times.
        handleEvent(new UserStatus(contact, new PresenceStatus(EIMState.OFFLINE)));
    }

    private void onBuddyTyping(ScreenName buddyId, boolean isTyping)
    {
        // Typing becomes 1 and anything else becomes 2, the same numbers sendTypingStatus reads.
        int typingStatus = isTyping ? 1 : 2;
        User contact = OscarUtil.toUser(this.getFactory(), buddyId);
        handleEvent(new UserNotice(typingStatus, contact));
    }

    /**
     * Builds a model message from an incoming IM and passes it on. A message with null text is
     * dropped. Formats 1, 2 and 3 map directly to plain, HTML and RTF, the same numbering as the
     * outgoing encoding. Format 0 is resolved from the sender, and any other value throws.
     */
    protected final void onIncomingMessage(ScreenName sender, ImMessage message, Date messageTime)
    {
        String content = message.getText();

        if (null != content)
        {

            User contact = OscarUtil.toUser(getFactory(), sender);

            String messageContentType;
            switch (message.getFormat())
            {
                case 0:
                    BuddyInfo buddyInfo = this.connection.getBuddyInfoManager().getBuddyInfo(sender);

                    // When the capabilities are known, a sender without AIM HTML but with ICQ,
                    // smiley or Unicode support has its format detected from the text. A
                    // plain-text-only screen name gives plain, and everything else gives HTML.
                    // When the capabilities are unknown, the format is detected from the text.
                    if (buddyInfo.isCapsKnown())
                    {

                        if (!buddyInfo.hasCapability(Capabilities.CAP_AIM_HTML)
                                && (buddyInfo.hasCapability(Capabilities.CAP_ICQ) || buddyInfo.hasCapability(Capabilities.CAP_SMILEYS) || buddyInfo.hasCapability(Capabilities.CAP_UNICODE)))
                        {
                            messageContentType = ((IcqHtmlMessage) getSettings()).detectFormat(content);
                            break;
                        }

                        if (ScreenNameUtil.isPlainTextOnly(sender.getNormalized()))
                        {
                            messageContentType = "plain";
                            break;
                        }

                        messageContentType = "html";
                        break;
                    }
                    messageContentType = ((IcqHtmlMessage) getSettings()).detectFormat(content);
                    break;

                case 1:
                    messageContentType = "plain";
                    break;

                case 2:
                    messageContentType = "html";
                    break;

                case 3:
                    messageContentType = "rtf";
                    break;
                default:
                    throw new IllegalArgumentException("Invalid message format");
            }
            Message messageToSend = new Message(content, messageTime, messageContentType);
            handleEvent(new MessageEvent(messageToSend, contact, message.isAutoResponse()));
        }
    }


    /**
     * The buddy's formatted screen name is sent as nickname-only details with operation code 2.
     */
    private void onBuddyAttributesText(ScreenName identity, String attributesAsString)
    {
        User contact = OscarUtil.toUser(getFactory(), identity);
        UserDetails details = UserDetails.nick(attributesAsString);
        UserOperation attributeEvent = new UserOperation(contact, details, 2);
        handleEvent(attributeEvent);
    }

    /**
     * Runs on the ONLINE state, before registerListeners. By default it only reports the state
     * change.
     */
    protected void onConnected()
    {
        notifyStateChanged();
    }

    /**
     * The result starts as unknown and stays unknown for an aborted error or any error that is not
     * a login error. An I/O failure maps to the I/O reason and passes on its exception. Auth error
     * codes map to fixed reasons: 0x1b and 0x1c mean too old, 1, 4 and 5 mean password, 8 means
     * username, 0x11 and 0x22 mean locked, 0x18 and 0x1d mean too many connections, and 2 and 0x10
     * mean temporarily unavailable. For example, code 5 gives REASON_LOGIN_ERR_PASSWORD, and an
     * unlisted code stays unknown.
     */
    private void handleConnectionError(ConnectionError event)
    {
        int reason = ClosedOrLogin.REASON_LOGIN_ERR_UNKNOWN;
        IOException e = null;

        if (!(event instanceof AbortedError) && event instanceof LoginError)
        {
            FailureInfo cr = ((LoginError)event).getReason();

            if (cr instanceof IoFailureInfo)
            {
                reason = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
                e = ((IoFailureInfo)cr).getReason();
            }
            else if (cr instanceof AuthFailureInfo)
            {
                int code = ((AuthFailureInfo)cr).getErrorCode();
                if (code == 0x1b || code == 0x1c)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_CLIENT_TOO_OLD;
                }
                else if (code == 1 || code == 4 || code == 5)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
                }
                else if (code == 8)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_USERNAME;
                }
                else if (code == 0x11 || code == 0x22)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_LOCKED;
                }
                else if (code == 0x18 || code == 0x1d)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_CONNECTING_TOO_MUCH;
                }
                else if (code == 2 || code == 0x10)
                {
                    reason = ClosedOrLogin.REASON_LOGIN_ERR_TEMP_UNAVAILABLE;
                }
            }
            else if (cr instanceof ClosedEarlyFailureInfo)
            {
                if (((ClosedEarlyFailureInfo)cr).getClosedCode() == 1 && logConnection)
                {
                    OscarUtil.logInfo("Login failed because someone logged in from elsewhere!!!");
                }
            }
        }

        notifyFailure(reason, e);
    }

    /**
     * The checks run in a fixed order: an IOException cause first, then reason code 1, then on
     * purpose, and otherwise unknown. For example, a disconnect on purpose whose cause is an
     * IOException is reported as an I/O close. A cause that is not an Exception is not passed on.
     */
    private void onDisconnect(DisconnectInfo event)
    {
        boolean onPurpose = event.isOnPurpose();
        int reason = event.getReasonCode();

        Serializable obj = event.getCause();
        int reasonCode = ClosedOrLogin.REASON_CLOSED_UNKNOWN;
        Exception cause = null;
        if (obj instanceof Exception)
        {
            cause = (Exception)obj;
        }

        if (obj instanceof IOException)
        {
            if (logConnection)
            {
                OscarUtil.logInfo("Disconnected because of IOException.");
            }
            reasonCode = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
        }
        else if (reason == 1)
        {
            if (logConnection)
            {
                OscarUtil.logInfo("Disconnected because someone logged in elsewhere.");
            }
            reasonCode = ClosedOrLogin.REASON_CLOSED_LOGGED_IN_ELSEWHERE;
        }
        else if (onPurpose)
        {
            if (logConnection)
            {
                OscarUtil.logInfo("Disconnected on purpose.");
            }
            reasonCode = ClosedOrLogin.REASON_CLOSED_ON_PURPOSE;
        }

        notifyFailure(reasonCode, cause);
    }

    protected void onMessageFailed(IMessage.Reason reason, String description, Throwable cause)
    {
        // Wraps the reason, description and cause in a FailureEvent with code 99.
        FailureEvent event = new FailureEvent(99, reason, description, cause);
        handleEvent(event);
    }

    /**
     * Hands the work to the file-transfer manager, which exists only after connect has run.
     */
    public OutgoingTransferControl create(ContactEntry contact, Set listeners) {
        return this . conversationService.create(contact,listeners);
    }

    /**
     * Passes each received invitation on to onChatInvitation.
     */
    private class ChatRoomInvitationListener implements ChatInvitationListener
    {
        public void invitationReceived(ChatManager inbox, ChatInvitation invitation)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room invitation received :" + invitation);
            }

            onChatInvitation(invitation);
        }
    }

    /**
     * A single mail is reported only when its sender is known, and its subject may be null. An
     * update that is not a single mail reports the unread count only when that count is above
     * zero. Updates of either kind that miss these conditions are dropped.
     */
    private class MailCheckListener implements MailCheckUpdateListener
    {
        public void onMailCheckUpdate(MailCheckSource service, MailCheckUpdate newMailCheckEvent)
        {
            if (logMailCheck)
            {
                OscarUtil.logInfo("got mail-check update : " + newMailCheckEvent);
            }

            if (newMailCheckEvent.isSingleMail())
            {
                String from = newMailCheckEvent.getSender();
                String subject = newMailCheckEvent.getSubject();
                if (null != from)
                {
                    onMailReceived(from, subject);
                }
            }
            else
            {
                int newMailCount = newMailCheckEvent.getUnreadCount();
                if (newMailCount > 0)
                {
                    onMailCount(newMailCount);
                }
            }
        }
    }

    /**
     * Incoming requests and their results become model events. authorizationRequired and
     * addedWithAuthorizationRequired both answer true. A future grant and being added by someone
     * are only logged.
     */
    private class BuddyAuthListener implements AuthorizationListener
    {
        public void authorizationRequestReceived(ScreenName buddyO, String reason)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("authorizationRequestReceived - " + buddyO + "; reason - " + reason);
            }

            onAuthorizationRequest(buddyO, reason);
        }

        public void authorizationAccepted(ScreenName buddyO, String reason)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("authorizationAccepted - " + buddyO + "; reason - " + reason);
            }

            onAuthorizationResult(buddyO, reason, enabled);
        }

        public void authorizationDenied(ScreenName buddyO, String reason)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("authorizationDenied - " + buddyO + "; reason - " + reason);
            }

            onAuthorizationResult(buddyO, reason, false);
        }

        public boolean authorizationRequired(ScreenName buddyO, ProtocolEvent contactContext)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("authorizationRequired - " + buddyO);
            }

            return enabled;
        }

        public boolean addedWithAuthorizationRequired(ScreenName buddyO, ProtocolEvent contactContext)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("addedWihAuthorizationRequired - " + buddyO);
            }

            return true;
        }

        public void futureAuthorizationGranted(ScreenName buddyO, String reason)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("futureAuthorizationGranted - " + buddyO + "; reason - " + reason);
            }
        }

        public void youWereAdded(ScreenName buddyO)
        {
            if (logAuthorization)
            {
                OscarUtil.logInfo("youWereAdded - " + buddyO);
            }

        }
    }

    /**
     * A checksum that also records whether the icon is animated. handleIconUpdate reads this flag
     * to choose between the avatar service and the icon manager.
     */
    private class FlaggedChecksum extends EIMChecksum
    {
        private final boolean animated;

        private FlaggedChecksum(int alg, String value, boolean isDevil)
        {
            super(alg, value);
            this.animated = isDevil;
        }
    }

    /**
     * A fetched picture is passed on as an animated picture. A failed fetch, with a null picture,
     * reports the icon as cleared. A pending URL asks the icon manager for the animated URL.
     */
    private class AvatarListener implements AvatarService.Listener
    {
        public void avatarReceived(ScreenName screenName, byte[] md5, byte[] picture)
        {
            if (logIcon)
            {
                OscarUtil.logInfo("Buddy animatedDevil receivied for " + screenName + " : " + ByteArrayEx.toHexString(ByteBlock.wrap(md5)));
            }

            if (null != picture)
            {
                OscarService.this.onBuddyAnimatedDevil(screenName, md5, picture, OscarService.enabled);
            }
            else
            {
                OscarUtil.logWarn("Received NULL buddy animatedDevil (could not get it) for " + screenName);
                OscarService.this.onBuddyIcon(screenName, (byte[])null, OscarService.enabled);
            }
        }

        public void avatarUrlPending(ScreenName screenName, byte[] url)
        {
            if (logIcon)
            {
                OscarUtil.logInfo("Buddy animatedDevilUrl request pending for " + screenName + " : " + ByteArrayEx.toHexString(ByteBlock.wrap(url)));
            }

            OscarService.this.connection.getIconManager().requestAnimatedDevilUrl(screenName);
        }
    }

    private class BuddyIconListener implements IconListener
    {

        /**
         * Hashes with non-zero flags and bit 1 clear are ignored. Flags 0, 1 and 3 pass, and flag
         * 2 is dropped. An empty hash reports the icon as cleared. Any other hash is passed to
         * onBuddyIcon as a checksum, and handleIconUpdate is where this class turns checksums into
         * icon requests.
         */
        public void iconHashReceived(IconSource feed, ScreenName bo, IconHashInfo iconHash, boolean isAnimatedDevil)
        {
            if (logIcon)
            {
                OscarUtil.logInfo("Buddy " + (isAnimatedDevil ? "animatedDevilHash" : "iconHash") + " receivied for " + bo  + " : " + iconHash);
            }

            int flags = iconHash.getFlags();
            if (flags != 0 && (flags & 1) == 0)
            {
                return;
            }

            ByteBlock photoMD5 = iconHash.getData();

            if (IconHashInfo.EMPTY.equals(photoMD5) || photoMD5.getLength() == 0)
            {
                OscarService.this.onBuddyIcon(bo, (byte[])null, isAnimatedDevil);
                return;
            }

            byte[] md5 = iconHash.getData().toByteArray();
            OscarService.this.onBuddyIcon(bo, md5, isAnimatedDevil);
        }

        public void iconRequestPending(IconSource feed, ScreenName bo, IconHashInfo iconHash, boolean isAnimatedDevil)
        {
            if (logIcon)
            {
                OscarUtil.logInfo("Buddy " + (isAnimatedDevil ? "animatedDevilUrl" : "icon") + " request pending for " + bo  + " : " + iconHash);
            }
        }

        /**
         * A failed download is logged and goes no further. For an animated icon, the hash bytes
         * and the URL go to the avatar service, with a null URL when none came. For a plain icon,
         * the bytes of the iconUrl block are passed as the picture data, and a null block reports
         * the icon as cleared.
         */
        public void iconReceived(IconSource feed, ScreenName bo, IconHashInfo iconHash, ByteBlock iconUrl, boolean succeded, boolean isAnimatedDevil)
        {
            if (succeded)
            {
                if (logIcon)
                {
                    OscarUtil.logInfo("Buddy " + (isAnimatedDevil ? "animatedDevilUrl" : "icon") + " successfully receivied for " + bo  + " : " + iconHash);
                }
            }
            else
            {
                OscarUtil.logWarn("Buddy " + (isAnimatedDevil ? "animatedDevilUrl" : "icon") + " failed receivied for " + bo  + " : " + iconHash);
            }

            if(!succeded) {
                return;
            }

            if(isAnimatedDevil) {
                OscarService.this.initAvatarService();
                OscarService.this.avatarService.fetchAvatar(bo,iconHash.getData().toByteArray(), iconUrl != null ? ByteArrayEx.toUrl(iconUrl) : null);
                return;
            }

            if(iconUrl != null) {
                OscarService.this.onBuddyAnimatedDevil(bo,iconHash.getData().toByteArray(), iconUrl.toByteArray(), false);
            }
            else {
                OscarUtil.logWarn("Received NULL buddy icon (someone cleared his own) for " + bo);
                OscarService.this.onBuddyIcon(bo, (byte[])null, false);
            }

        }

    }

    /**
     * buddyOnline only logs, because status changes are taken from the buddy-info property
     * changes. Going offline is reported through buddyOffline.
     */
    private class BuddyStatusListener implements BuddyServiceListener, BuddyInfoListener
    {
        public void buddyOnline(BuddyService feed, ScreenName bo, UserInfo info)
        {
            if (logBuddy)
            {
                OscarUtil.logInfo("Buddy status online (new or changed current) for " + bo);
            }
        }

        public void buddyOffline(BuddyService feed, ScreenName bo)
        {
            if (logBuddy)
            {
                OscarUtil.logInfo("Buddy status offline for " + bo);
            }
            OscarService.this.onBuddyOffline(bo);
        }

        public void buddyInfoChanged(BuddyInfoManager feed, ScreenName buddy, BuddyInfo buddyStatus, PropertyChangeEvent evt)
        {
            if (logInfo)
            {
                OscarUtil.logInfo("Buddy info property changed for " + buddy + " : property=" + evt.getPropertyName());
            }

            String property = evt.getPropertyName();

            // The online property gives a status update only when the buddy is now online. Going
            // offline is left to buddyOffline.
            if ("online".equals(property))
            {
                if (buddyStatus.isOnline())
                {
                    buddyStatusUpdated(feed, buddy, buddyStatus);
                }
            }
            else if ("awayMessage".equals(property))
            {

                buddyStatusUpdated(feed, buddy, buddyStatus);
            }
            else if ("realScreennameFormat".equals(property))
            {
                String statusLabel = (String)evt.getNewValue();
                OscarService.this.onBuddyAttributesText(buddy, statusLabel);
            }
        }

        /**
         * Uses the away message when the buddy is away and the status message otherwise. When the
         * buddy is away and no idle time is known, the away time is used in its place. For
         * example, a buddy away with no idle time gets the away time as lastActivity.
         * mapStatusCode still returns 2 on its away and idle path, because away is checked before
         * idle.
         */
        public void buddyStatusUpdated(BuddyInfoManager feed, ScreenName buddy, BuddyInfo buddyStatus)
        {
            boolean away = buddyStatus.isAway();
            String statusText;
            if (away)
            {
                statusText = buddyStatus.getAwayMessage();
            }
            else
            {
                statusText = buddyStatus.getStatusMessage();
            }
            Date onlineSince = buddyStatus.getOnlineSince();
            long icqStatusCodes = buddyStatus.getIcqStatus();

            Date lastActivity = buddyStatus.getIdleSince();
            if (away && null == lastActivity)
            {
                lastActivity = buddyStatus.getAwaySince();
            }

            if (logInfo)
            {
                OscarUtil.logInfo("Buddy status update for " + buddy + " : isAway=" + away + "; statusText=" + statusText + "; icqStatus=" + icqStatusCodes);
            }

            OscarService.this.onBuddyStatus(buddy, away, statusText, onlineSince, lastActivity, icqStatusCodes);
        }

    }

    /**
     * Reports room state changes and member changes. Joining is reported as invited when the room
     * came from an invitation. Failure and both close states remove this listener and report the
     * room by its full name, while the other events report it by its short name.
     */
    private class ChatRoomListener implements ChatRoomStateListener
    {
        public void stateChanged(ChatRoom room, ChatRoomState oldState, ChatRoomState newState)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + room  + " : state changed from " + oldState + " to " + newState);
            }
            if (newState == ChatRoomState.INROOM)
            {
                OscarService.this.onChatRoomJoined(room.getRoomInfo().getName(), null != room.getInvitation() ? enabled : false);
            }
            else if (newState == ChatRoomState.FAILED)
            {
                room.removeListener(this);
                OscarService.this.onChatRoomConnectFailed(room.getRoomInfo().getFullName());
            }
            else if (newState == ChatRoomState.CLOSED_ON_PURPOSE || newState == ChatRoomState.CLOSED)
            {
                room.removeListener(this);
                boolean onPurpose = newState == ChatRoomState.CLOSED_ON_PURPOSE;
                OscarService.this.onChatRoomLeft(room.getRoomInfo().getFullName(), onPurpose);
            }
        }

        public void usersJoined(ChatRoom room, Set users)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + room  + DbgEx.toString(" : users joined ", users,0));
            }
            OscarService.this.onChatRoomUsersJoined(room.getRoomInfo().getName(), users);
        }

        public void usersLeft(ChatRoom room, Set users)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + room  + DbgEx.toString(" : users left ", users,0));
            }
            OscarService.this.onChatRoomUsersLeft(room.getRoomInfo().getName(), users);
        }

        public void messageReceived(ChatRoom room, ChatMember author, ChatMessage message)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + room  + " : incomming message from " + author + " : " + message);
            }
            OscarService.this.onChatRoomMessage(room.getRoomInfo().getName(), author, message);
        }

        public void invitationRejected(ChatRoom room, String admin)
        {
            if (logChatRoom)
            {
                OscarUtil.logInfo("Chat-room " + room  + " : our invitation was rejected by " + admin);
            }
            OscarService.this.onChatRoomInviteRejected(room.getRoomInfo().getName(), admin);
        }
    }

    /**
     * One instance serves one conversation and removes itself when that conversation closes.
     * Received messages go to onIncomingMessage. TYPING reports typing, PAUSED, NO_TEXT and
     * WINDOW_CLOSED report not typing, and any other state is ignored.
     */
    private class ConversationListener extends ConversationAdapter implements TypingListener
    {
        @Override
        public void conversationClosed(Conversation conversation)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("Conversation closed with : " + conversation.getBuddy());
            }

            conversation.removeListener(ConversationListener.this);
        }

        @Override
        public void messageReceived(Conversation conversation, MessageReceivedEvent message)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("Received a message from : " + message.getFrom());
            }
            OscarService.this.onIncomingMessage(message.getFrom(), message.getMessage(), message.getDate());
        }

        @Override
        public void otherEventReceived(Conversation conversation, ConversationEvent event)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("Received other event from : " + event.getFrom() + "; event : " + event);
            }
        }

        public void typingStateChanged(Conversation conversation, TypingInfo typing)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("Typing notification from : " + typing.getFrom());
            }

            TypingState typingState = typing.getTypingState();
            if (typingState == TypingState.TYPING)
            {
                OscarService.this.onBuddyTyping(typing.getFrom(), enabled);
            }
            else if (typingState == TypingState.PAUSED || typingState == TypingState.NO_TEXT || typingState == TypingState.WINDOW_CLOSED)
            {
                OscarService.this.onBuddyTyping(typing.getFrom(), false);
            }
        }
    }

    /**
     * Gives each new conversation its own ConversationListener. A message that fails to send
     * automatically is reported through onMessageFailed.
     */
    private class ConversationManagerListener implements ImServiceListener
    {
        public void newConversation(ImService manager, Conversation conversation)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("New conversation started with : " + conversation.getBuddy());
            }

            conversation.addListener(new ConversationListener());
        }

        public void buddyInfoUpdated(ImService manager, ScreenName screenName, ImBuddyInfo info)
        {
            if (logMessage)
            {
                OscarUtil.logInfo("Buddy Info Updated : " + screenName + " - " + info);
            }
        }

        public void sendAutomaticallyFailed(ImService manager, ImMessage message, Set evicted)
        {
            OscarUtil.logWarn("Automatically Failed message");
            OscarService.this.onMessageFailed(IMessage.Reason.MESSAGE_CANNOT_SEND, "Failed to send message : " + message, null);
        }
    }

    private class ConnectionStateListener implements StateListener
    {
        public void stateChanged(StateEvent state)
        {
            OscarConnection connection = state.getConnection();

            // Events from any connection other than the current one are ignored. This drops late
            // events from a connection that was already cleared or replaced.
            if (connection != OscarService.this.connection)
            {

                if (OscarService.logConnection)
                {
                    OscarUtil.logInfo("Ignoring event for " + connection + " : " + state);
                }

                return;
            }

            State connectionState = state.getNewState();

            // FAILED is always logged, as a warning. Other states are logged only when connection
            // logging is turned on.
            if (logConnection || connectionState == State.FAILED)
            {
                String status;

                if (connectionState == State.CONNECTING_AUTH)
                {
                    status = "Connecting to authorization server";
                }
                else if (connectionState == State.AUTHORIZING)
                {
                    status = "Sending username and password";
                }
                else if (connectionState == State.CONNECTING)
                {
                    status = "Connecting to AIM server";
                }
                else if (connectionState == State.SIGNING_ON)
                {
                    status = "Signing on";
                }
                else if (connectionState == State.ONLINE)
                {
                    status = "Online";
                }
                else if (connectionState == State.FAILED)
                {
                    ConnectionError error = state.getError();
                    status = "Failed : " + error;
                }
                else
                {
                    status = "State: " + connectionState;
                }

                String message = "Connection state changed to : " + status;
                if (connectionState == State.FAILED)
                {
                    OscarUtil.logWarn(message);
                }
                else
                {
                    OscarUtil.logInfo(message);
                }
            }

            // On ONLINE the model is told first, and then the service listeners are attached.
            if (connectionState == State.ONLINE)
            {
                OscarService.this.onConnected();
                OscarService.this.registerListeners();

            }
            else if (connectionState == State.FAILED)
            {
                // On both FAILED and DISCONNECTED the listeners are removed before the field is
                // cleared, because unregisterListeners reads the connection. Clearing the field
                // lets connect run again.
                OscarService.this.handleConnectionError(state.getError());
                OscarService.this.unregisterListeners();
                OscarService.this.connection = null;

            }
            else if (connectionState == State.DISCONNECTED)
            {
                // On DISCONNECTED the error object is read as DisconnectInfo to get the close
                // reason.
                OscarService.this.onDisconnect((DisconnectInfo)state.getError());
                OscarService.this.unregisterListeners();
                OscarService.this.connection = null;
            }
        }
    }
}
