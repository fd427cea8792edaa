/*
 * Runs one XMPP account for the model layer. handleEvent takes the model's requests and passes
 * conference requests to eventSender and all others to stanzaHandler. connect starts an
 * XmppServiceBridge and authenticates. login registers the packet listeners. setupSession then
 * sends the discovery, roster, own-vCard and privacy-list requests. vCard answers come back
 * through queryCompleted and are turned into picture and detail events through the Str* key
 * mapping. A non-null session means connected, and the disconnecting and loginPending flags decide
 * which close reason finishDisconnect reports before resetConnection clears the state.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.ContactStore;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceInviteList;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceMessage;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.ListGroupBase;
import com.zalrelix.eim.model.event.OwnerDetailsEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.ResultMapEvent;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.model.ModelSession;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.xmpp.connection.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.FilterWrapper;
import com.zalrelix.eim.service.xmpp.connection.filter.IqTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.MessageFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.OrFilter;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketExtension;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.ChatMessage;
import com.zalrelix.eim.service.xmpp.connection.packet.IqPacket;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.PrivacyItem;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.connection.extension.ChatEventListener;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.VCard;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.TransferManager;
import com.zalrelix.eim.service.xmpp.filetransfer.FileTransferService;
import com.zalrelix.eim.service.xmpp.filetransfer.IncomingFileListener;
import com.zalrelix.eim.service.xmpp.handler.GroupChatMessageHandler;
import com.zalrelix.eim.service.xmpp.handler.MucPresenceHandler;
import com.zalrelix.eim.service.xmpp.handler.RosterListener;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyRequest;
import com.zalrelix.eim.service.xmpp.connection.ClientSettings;
import com.zalrelix.eim.service.xmpp.connection.LoginException;
import com.zalrelix.eim.service.xmpp.connection.PacketListener;
import com.zalrelix.eim.service.xmpp.connection.PrivacyManager;
import com.zalrelix.eim.service.xmpp.connection.XmppConnectionConfig;
import com.zalrelix.eim.util.EIMChecksum;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmppClient
	extends AbstractAccount
{
	private static final EIMLogger logger = EIMLogger.getLogger();

	/**
	 * These flags are read once when the class loads, so later changes to the logger's tags are
	 * not seen. logConnTag asks canLogInfo, while the others read a tag that defaults to false.
	 */
	public static final boolean logChatTag = logger.getTag(EIMLogger.Loc.XMPP_CHAT.getDescription(), false);
	public static final boolean logConnTag = logger.canLogInfo(EIMLogger.Loc.XMPP_CONN);
	public static final boolean logPrivacyTag = logger.getTag(EIMLogger.Loc.XMPP_CL.getDescription(), false);
	public static final boolean logRegisterTag = logger.getTag(EIMLogger.Loc.XMPP_REGISTER.getDescription(), false);
	public static final boolean logNotifyTag = logger.getTag(EIMLogger.Loc.XMPP_NTF.getDescription(), false);
	public static final boolean logPacketTag = logger.getTag(EIMLogger.Loc.XMPP_PACKET.getDescription(), false);

	/**
	 * This key and gtalkFtKey are the detail keys that setResource writes for a contact's resource
	 * and its isGoogle flag.
	 */
	public static final String resourceKey = "StrXMPPResource";
	public static final String gtalkFtKey = "IsXMPPGTalkFT";

	/**
	 * Set only through setGtalkEnabled; resetConnection puts it back to false.
	 */
	private boolean gtalkEnabled = false;

	/**
	 * Set by disconnect and cleared at the end of resetConnection. While it is true, authenticate
	 * sends no login and reports no failure, and finishDisconnect reports a close on purpose.
	 */
	private boolean disconnecting = false;
	/**
	 * True from login until a login failure or resetConnection. finishDisconnect reads it to tell
	 * a password failure from other closes.
	 */
	private boolean loginPending = false;

	/**
	 * Fixed at construction from whether the identity id contains "@". updateOwnVCard uses it to
	 * choose between the bare JID and the part before "@".
	 */
	private boolean jidHasDomain;

	/**
	 * Only connect reads this, so a value given to setKeepAliveInterval takes effect from the next
	 * connect on.
	 */
	private int keepAliveInterval = ClientSettings.getKeepAliveInterval();

	/**
	 * Since when (ms) the owner is idle, -1 while not; contacts ask for it with jabber:iq:last.
	 */
	private long idleSince = -1;

	/**
	 * Created lazily by handleEvent or setupSession, and dropped by resetConnection.
	 * getStanzaHandler returns a new handler without storing it while this is null.
	 */
	private ContactListHandler stanzaHandler;
	private ChatStateListener infoHandler;
	/**
	 * Created in login and kept after resetConnection until the next login replaces it.
	 */
	private RosterListener presenceListener;
	/**
	 * FileTransferService built on first use by create or getPermissionCacheOrCreate.
	 * resetConnection shuts it down, and clearPermissionCache drops the reference so the next use
	 * builds another.
	 */
	private FileTransferService permissionCache;

	/**
	 * Null until initPrivacyLists runs, and the create*List methods dereference it, so they need
	 * setupSession to have run.
	 */
	private PrivacyManager privacyManager;
	/**
	 * Built once in setupSession and kept across reconnects. handleEvent's conference branch calls
	 * it without a null check.
	 */
	private MucEventHandler eventSender;
	/**
	 * Available presence built in setupSession. updateOwnVCard stamps the owner's photo hash on
	 * this same object and sends it.
	 */
	private PacketWrapper presence;

	/**
	 * Non-null from connect until resetConnection. isConnected is exactly this test, so it stays
	 * true while a disconnect is still in progress.
	 */
	protected XmppServiceBridge session = null;

	public IEIMPropertiesIdent getIdentity() {
		return identification;
	}


	/**
	 * The factory passed up is a ConferenceService, and login relies on that when it casts
	 * getFactory() to set the service domain.
	 */
	protected XmppClient(IEIMPropertiesIdent ident, IEIMCaps caps, XmppConfig config) {
		super(ident, new ConferenceService(), new XhtmlBodyWriter(caps), caps, config);
		jidHasDomain = ident.getId().indexOf("@") != -1;
	}
	/**
	 * The first matching instanceof test wins, so reordering the tests changes which handler gets
	 * an event that is an instance of several of the tested types.
	 */
	public void handleEvent(RequestBase event) throws EIMExceptionNet
	// posting events into the connection
	{
		if (XmppClient.logNotifyTag)
			logTrace(EIMLogger.Loc.XMPP_NTF, " Send event " + event);
		// Created here too, so events posted before login still find a handler.
		if (stanzaHandler == null)
			stanzaHandler = createStanzaHandler();

		if (event instanceof ConferenceRequest) {
			if (event instanceof ConferenceInviteResponse)
				eventSender.handleInvite(identification, (ConferenceInviteResponse) event);
			else if (event instanceof ConferenceStatusEvent)
				eventSender.sendUnavailablePresence(identification,
						(ConferenceStatusEvent) event);
			else if (event instanceof ConferenceMessage)
				eventSender.sendGroupChatMessage((ConferenceMessage) event);
			else if (event instanceof ConferenceConnect)
				eventSender.handleInvitationWithPassword(identification, (ConferenceConnect) event);
			else if (event instanceof ConferenceCreate)
				eventSender.joinRoom(identification, (ConferenceCreate) event);
			else if (event instanceof ConferenceInviteList)
				eventSender.queryAffiliations(identification, (ConferenceInviteList) event);
			else
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP,
						"Unhandled Conference event " + event); //NLD

		} else {
			// Only this branch catches IllegalArgumentException, and it only logs it. From the
			// conference branch, for example joinRoom's blank nickname, the exception reaches the caller.
			try {
				if (event instanceof MessageSentEvent)
					stanzaHandler.sendChatMessage((MessageSentEvent) event);
				else if (event instanceof StatusDetails)
					stanzaHandler.sendPresenceProbe((StatusDetails)event);
				else if (event instanceof StatusEvent) {
					StatusEvent statusEvent = (StatusEvent) event;
					stanzaHandler.onStatusChange(statusEvent);
				} else if (event instanceof UserTo) {
					UserTo action = (UserTo) event;
					stanzaHandler.sendChatStateNotification(action);
				} else if (event instanceof UserChecksumEvent) {
					stanzaHandler.sendPresenceToJid((UserChecksumEvent) event);
				} else if (event instanceof PictureEvent) {
					stanzaHandler.sendStatusUpdate((PictureEvent)event);
				} else if (event instanceof RequestEvent) {
					stanzaHandler.handleSubscriptionRequest((RequestEvent)event);
				} else if (event instanceof UserRef) {
					stanzaHandler.forwardPresence((UserRef)event);
				} else if (event instanceof UserDetailsEvent) {
					stanzaHandler.sendRosterUpdate((UserDetailsEvent)event);
				} else if (event instanceof GroupEvent) {
					// A UserList whose user is none of the three kinds, a ResultMapEvent with
					// another status, or any other GroupEvent is dropped without the unhandled
					// warning.
					if (event instanceof UserList) {
						UserList action = (UserList) event;
						if (action.getUser() instanceof UserAdd)
							stanzaHandler.processAddContact(action);
						else if (action.getUser() instanceof UserRemoveEvent)
							stanzaHandler.handleContactListPush(action);
						else if (action.getUser() instanceof UserMove)
							stanzaHandler.addContactsToRoster(action);
					}
					else if (event instanceof ResultMapEvent) {
						ListGroupBase listGroup = ((ResultMapEvent) event).getStatus();
						if (listGroup instanceof GroupRemoveEvent)
							stanzaHandler.removeGroupContacts((ResultMapEvent) event);
						else if (listGroup instanceof GroupRenameEvent)
							stanzaHandler.updateContactPermissions((ResultMapEvent) event);
					}
					else if (event instanceof PermitMode)
						stanzaHandler.onGroupEvent((PermitMode) event);
					else if (event instanceof GroupAddEvent) {
						// Roster groups exist only on their contacts, so a new group is there at once.
						GroupAddEvent add = (GroupAddEvent) event;
						stanzaHandler.addGroup(add.getList(), add.getGroup());
					}
				} else EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP, "Unhandled EVENT " + event);
			} catch (IllegalArgumentException exc) {
				// The failed call has already been made, and the event is not retried.
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP, exc);
			}
		}
	}
	/**
	 * Steps run in order: build the config, create the bridge, start it, then authenticate on the
	 * same thread.
	 */
	public void connect(IPropertiesConnection conn) throws EIMExceptionNet {
		// A second connect while a session exists tears the current one down and still throws.
		// Because disconnect leaves session set until resetConnection, connecting again before
		// the disconnect finishes also lands here.
		if (null != session) {
			disconnect();
			throw new IllegalStateException("Already connected");
		}

		// Throws IllegalArgumentException when the address has no host. This happens before
		// session is set, so a failed call leaves the client unconnected.
		XmppConnectionConfig config = buildSessionConfig(conn, null);
		config.setKeepAliveInterval(keepAliveInterval);

		// Assigned before start, so isConnected is already true during start and the disconnect in
		// the failure path really closes the bridge.
		session = new XmppServiceBridge(config, this);
		if (logConnTag)
			logTrace(EIMLogger.Loc.XMPP_CONN, "-> Connecting with " + conn); //NLD
		try {
			session.start();
		} catch (EIMExceptionNet exc) {
			// The bridge records the failure first, then the session is closed and the original
			// exception is rethrown to the caller.
			session.handleFailure(exc);
			disconnect();
			throw exc;
		}
		if (logConnTag)
			logTrace(EIMLogger.Loc.XMPP_CONN, "<- Connected with " + conn); //NLD
		// authenticate catches its own failures, so login problems reach the caller only as
		// failure notifications and never as an exception from connect.
		authenticate();
	}
	/**
	 * Registers the incoming-packet routing, then starts session setup. It needs a started session
	 * from connect.
	 */
	public void login() {
		loginPending = true;
		presenceListener = new RosterListener(this);
		PacketExtension whiteboardCommand = new PacketExtension("x", "http://jabber.org/protocol/muc#user"); //NLD
		PacketExtension roomOwnerCommand = new PacketExtension("x", "http://jabber.org/protocol/muc"); //NLD
		MessageFilter groupChatFilter = new MessageFilter(ChatMessage.Type.groupchat);

		OrFilter extFilter = new OrFilter();
		extFilter.addFilter(whiteboardCommand);
		extFilter.addFilter(roomOwnerCommand);
		// MucPresenceHandler is registered while extFilter holds only the two muc extension
		// filters.
		session.addPacketListener(new MucPresenceHandler(this), extFilter);

		// The same OrFilter instance now also gets the group chat filter, for the presenceListener
		// registration below.
		extFilter.addFilter(groupChatFilter);
		FilterWrapper packetFilter = new FilterWrapper(extFilter);
		session.addPacketListener(presenceListener, packetFilter);
		// Group chat messages also go to their own handler, independent of the OR filter.
		session.addPacketListener(new GroupChatMessageHandler(this), groupChatFilter);
		if(logConnTag)
			logTrace(EIMLogger.Loc.XMPP_CONN, "<- Login with "+identification);
		((ConferenceService)getFactory()).setDomain(session.getServiceName());
		// The login completes once the privacy lists are loaded (PrivacyListHandler.onSessionReady).
		setupSession();
	}
	/**
	 * Runs once per login, in this order: discovery, presence object, chat-state and file-offer
	 * listeners, idle-time replies, handlers, roster request, own vCard request, and finally the
	 * privacy lists that complete the login.
	 */
	private void setupSession()
	{

		//post discover presence
		DiscoveryListener discoHandler = new DiscoveryListener(this);
		discoHandler.sendDiscoveryQuery();

		// Built before the own vCard request goes out, because updateOwnVCard sends this object
		// when the owner has a photo.
		presence = new PacketWrapper(PacketWrapper.Type.available);
		infoHandler = new ChatStateListener(this);
		// Incoming file transfer offers on this session go to IncomingFileListener.
		new TransferManager(session).setOfferListener(new IncomingFileListener(this));

		// Contacts ask this resource how long the owner has been idle (XEP-0012).
		final XmppServiceBridge bridge = session;
		bridge.addPacketListener(new PacketListener() {
			public void onPacket(Packet request) {
				DelayedPresence answer = new DelayedPresence();
				// The reply copies the request id and is addressed back to the sender, so the
				// asker can match it to its query.
				answer.setPacketId(request.getPacketId());
				answer.setTo(request.getFrom());
				answer.setType(Query.Type.RESULT);
				// With idleSince at -1 the reply carries the current time, so an owner who is not
				// idle reports no idle period.
				answer.setTimestamp(idleSince < 0 ? System.currentTimeMillis() : idleSince);
				bridge.sendPacket(answer);
			}
		}, new AndFilter(new PacketTypeFilter(DelayedPresence.class), new IqTypeFilter(Query.Type.GET)));

		// Kept when it already exists; resetConnection never clears it.
		if (null == eventSender)
			eventSender = new MucEventHandler(this);

		if (null == stanzaHandler)
			stanzaHandler = createStanzaHandler();

		//the roster is the list with user entries
		RosterPacket roster = new RosterPacket();
		// An empty roster packet asks the server for the contact list.
		session.sendPacket(roster);
		// A null request marks this query as the owner's own, which queryCompleted routes to
		// updateOwnVCard.
		new VCard().sendTo(session, (RequestBase) null);
		initPrivacyLists();
	}

	/**
	 * Replaces any earlier PrivacyManager. It sends one request with a null list name, then one
	 * request per list name, in this order: deny all, deny some, permit all, permit some.
	 */
	protected void initPrivacyLists() {
		privacyManager = new PrivacyManager(this);
			if (logPrivacyTag)
				logTrace(EIMLogger.Loc.XMPP_CL, " Checking for privacy lists"); //NLD
			privacyManager.sendRequest(new PrivacyRequest(4, null));
			privacyManager.sendRequest(new PrivacyRequest(16384, denyAllListName));
			privacyManager.sendRequest(new PrivacyRequest(16384, denySomeListName));
			privacyManager.sendRequest(new PrivacyRequest(16384, permitAllListName));
			privacyManager.sendRequest(new PrivacyRequest(16384, permitSomeListName));
	}

	/**
	 * Each create*List method saves a single-item list under its name and overwrites whatever the
	 * server holds under that name.
	 */
	public void createPermitSomeList()
	{
		if (logPrivacyTag)
			logTrace(EIMLogger.Loc.XMPP_CL, " Creating list PERMIT SOME"); //NLD

		List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		PrivacyItem presenceItem = new PrivacyItem(null, false, 5223);
		items.add(presenceItem);
		privacyManager.saveList(permitSomeListName, items);
	}
	public void createPermitAllList()
	{
		if (logPrivacyTag)
			logTrace(EIMLogger.Loc.XMPP_CL, " Creating list PERMIT ALL"); //NLD

		List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		PrivacyItem presenceItem = new PrivacyItem(null, true, 4222);
		items.add(presenceItem);
		privacyManager.saveList(permitAllListName, items);
	}
	public void createDenySomeList()
	{
		if (logPrivacyTag)
			logTrace(EIMLogger.Loc.XMPP_CL, " Creating list DENY SOME"); //NLD

		List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		PrivacyItem presenceItem = new PrivacyItem(null, true, 3222);
		items.add(presenceItem);
		privacyManager.saveList(denySomeListName, items);
	}
	public void createDenyAllList()
	{
		if (logPrivacyTag)
			logTrace(EIMLogger.Loc.XMPP_CL, " Creating list DENY ALL"); //NLD

		List<PrivacyItem> items = new ArrayList<PrivacyItem>();
		PrivacyItem presenceItem = new PrivacyItem(null, false, 2222);
		items.add(presenceItem);
		privacyManager.saveList(denyAllListName, items);
	}

	/**
	 * Synchronized so two callers cannot both start a close. A repeated call, or a call without a
	 * session, only logs. The state is not reset here; session stays set until finishDisconnect
	 * runs resetConnection.
	 */
	public synchronized void disconnect() throws EIMExceptionNet
	{
		if (disconnecting || !isConnected()) {
			logWarn("Client is disconnected or currently disconnecting. Won't execute disconnect()");
			return;
		}

		if (logConnTag)
			logTrace(EIMLogger.Loc.XMPP_CONN, "-> Disconnecting ... "); //NLD

		// Set before close, so anything that runs during or after the close sees a deliberate
		// disconnect.
		disconnecting = true;
		session.close();

	}
	/**
	 * Reports why the session closed, then clears the state. Checks are made in order. With
	 * loginPending false and a disconnected session it is a password failure, even during a
	 * deliberate disconnect. Otherwise a pending disconnect is a close on purpose. Anything else
	 * is an I/O close carrying the session's error. It dereferences session, so it must run before
	 * resetConnection.
	 */
	public void finishDisconnect()
	{
		int code;
		Exception ex = null;
		if (!loginPending && session.isDisconnected()) {
			code = ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
		} else if (disconnecting) {
			code = ClosedOrLogin.REASON_CLOSED_ON_PURPOSE;
		} else {
			code = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
			ex = session.getError();
		}
		notifyFailure(code, ex);
		// Passes true so the reset goes ahead even though disconnecting is still set.
		resetConnection(true);
	}
	private void resetConnection(boolean stateChange)
	{
		// Operator precedence makes this (!stateChange && disconnecting) || !isConnected(). With
		// stateChange true the reset runs even while disconnecting, which finishDisconnect relies
		// on to complete what disconnect began. With false, a disconnect already in progress is
		// left for finishDisconnect to finish. With no session it always returns.
		if (!stateChange && disconnecting || !isConnected()) {
			logWarn("Client is disconnected or currently disconnecting. Won't execute disconnect()");
			return;
		}

		// From here on isConnected is false. privacyManager, eventSender, presence, infoHandler
		// and presenceListener are kept.
		session = null;
		gtalkEnabled = false;
		loginPending = false;
		stanzaHandler = null;
		if (null != permissionCache)
			permissionCache.shutdown();
		disconnecting = false;
		if (logConnTag)
			logTrace(EIMLogger.Loc.XMPP_CONN, "<- Disconnected"); //NLD
	}


	/**
	 * Always accepts and returns true. A live session keeps the interval it was built with.
	 */
	@Override
	public boolean setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
		return true;
	}

	public PropertiesConnection getPropertiesConnection()
	{
		return new EIMXmppPropertiesConnection(true, true, true);
	}
	/**
	 * The file transfer host is passed through to the config unchanged; connect always passes
	 * null.
	 */
	private static XmppConnectionConfig buildSessionConfig(IPropertiesConnection propcon, String fileTransfersHost) {
		if (null == propcon.getHostName()) {
			throw new IllegalArgumentException("No host in connection address "); //NLD
		}
		return new XmppConnectionConfig(propcon, fileTransfersHost);
	}

	/**
	 * Checks that a name carries a domain exactly when domain is true. For example ("user", true)
	 * throws "No domain in name user", and ("user@host", false) throws "Extra domain in name
	 * user@host".
	 */
	static void checkDomain(String name, boolean domain) {
		boolean hasDom = -1 != name.indexOf("@");
		if (domain != hasDom) {
			throw new IllegalArgumentException(domain
					? "No domain in name " + name //NLD
					: "Extra domain in name " + name); //NLD
		}
	}

	/**
	 * Checks the level for each location and prefixes the message with this client's identity, so
	 * lines from several accounts can be told apart.
	 */
	protected void logTrace(EIMLogger.Loc loc, String message) {
		if (EIMLogger.getLogger().canLogInfo(loc))
			EIMLogger.getLogger().traceInfo(loc, DbgEx.toString(this) + message);
	}
	/**
	 * Warnings always go to the XMPP_CONN location.
	 */
	private void logWarn(String message) {
		if (EIMLogger.getLogger().canLogWarn(EIMLogger.Loc.XMPP_CONN))
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_CONN, message);
	}
	public XmppServiceBridge getSession() {
		return session;
	}

	public boolean isConnected() {
		return session != null;
	}
	public void setGtalkEnabled(boolean gtalkEnabled) {
		this.gtalkEnabled = gtalkEnabled;
	}

	public boolean isGtalkEnabled() {
		return gtalkEnabled;
	}

	/**
	 * Handles a vCard answer in three ways, chosen by the request that needed it. With no request,
	 * a contact's vCard becomes a picture event or checksum event plus a details update. A
	 * StatusDetails request builds a new vCard and sends it. A PictureEvent request changes the
	 * photo in the passed vCard itself and sends it. Requests of any other type do nothing.
	 */
	public void updateContact(VCard vcard, RequestBase statusEvent) {
		if (statusEvent == null)
		{
			// Drops the resource, so "u@h/r" becomes "u@h".
			String removedSlashes = vcard.getJid().split("/")[0];
			// Also true for a JID without "@", such as a bare server name. This needs a live
			// session.
			boolean isOwnerVCard = removedSlashes.equals(session.getJid().split("/")[0]) || removedSlashes.indexOf("@") == -1;
			User user = getFactory().createUsername(vcard.getJid().split("/")[0]);

			byte[] vcardPicture = vcard.getPhoto();
			if (vcardPicture != null) {
				// A contact's picture carries a checksum of its bytes; the owner's picture in
				// updateOwnVCard carries none.
				PictureData pData = new PictureData(EIMTypePicture.UNKNOWN, vcardPicture,
						EIMChecksum.createFromData(vcardPicture, 2), getCaps());
				PictureSet stPic;
				if (isOwnerVCard)
					stPic = new PictureSet(pData);
				else
					stPic = new PictureSet(user, pData);
				handleEvent(stPic);
			} else {
				// No photo is reported as a checksum event with a null checksum.
				handleEvent(new UserChecksum(user, null));
				if (XmppClient.logPrivacyTag)
					logTrace(EIMLogger.Loc.XMPP_CL, " Add picture to " + vcard.getJid());
			}
			Map setUserDetails = buildVCardMap(vcard);
			UserDetails details = new UserDetails(setUserDetails);
			handleEvent(new UserOperation(user, details, 2));
			if (XmppClient.logPrivacyTag)
				logTrace(EIMLogger.Loc.XMPP_CL, " Change details for " + vcard.getJid() + " to " + details);
		}
		else if (statusEvent instanceof StatusDetails)
		{
			StatusDetails event = (StatusDetails)statusEvent;
			// An update (operation 2) keeps the stored fields the details leave out; a replace
			// keeps only the photo.
			VCard updatedVCard = new VCard();
			if (event.getOperation() == 2)
				updatedVCard.copyFrom(vcard);
			else
				updatedVCard.setPhoto(vcard.getPhoto());
			copyVCardFields(updatedVCard, event);
			// Only the rebuilt vCard is sent; the stored vcard passed in is not changed.
			updatedVCard.sendTo(session);
		} else if (statusEvent instanceof PictureEvent) {
			PictureEvent event = (PictureEvent)statusEvent;
			// Without a picture, the vCard is sent again as it is.
			if (event.getPicture() != null)
				vcard.setPhoto(event.getPicture().getData());
			vcard.sendTo(session);
		}
	}
	/**
	 * Copies each known Str* key onto its vCard field and ignores unknown keys. Each value is cast
	 * to String, so a value of another type throws ClassCastException. A null value is handed to
	 * the setter as it is.
	 */
	private void copyVCardFields(VCard vcard, StatusDetails event) {
		UserDetails details = event.getDetails();
		Map details2 = details.asMap();
		Iterator ik = details2.keySet().iterator();
		while (ik.hasNext()) {
			String key = (String)ik.next();
			String value = (String)details2.get(key);
			if (key.equals("StrNameFirst")) {
				vcard.setFirstName(value);
			} else if (key.equals("StrNameLast")) {
				vcard.setLastName(value);
			} else if (key.equals("StrNameMiddle")) {
				vcard.setMiddleName(value);
			} else if (key.equals("StrNameFull")) {
				vcard.setField("FN", value); //NLD
			} else if (key.equals("StrCompany")) {
				vcard.setCompany(value);
			} else if (key.equals("StrEmail")) {
				vcard.setEmail(value);
			} else if (key.equals("StrEmail2")) {
				vcard.setEmail2(value);
			} else if (key.equals("StrUrl")) {
				vcard.setField("URL", value); //NLD
			} else if (key.equals("StrComment")) {
				vcard.setField("DESC", value); //NLD
			} else if (key.equals("StrTitle")) {
				vcard.setField("TITLE", value); //NLD
			} else if (key.equals("StrBirthday")) {
				vcard.setField("BDAY", value); //NLD
			} else if (key.equals("StrZipHome")) {
				vcard.setHomeField("PCODE", value); //NLD
			} else if (key.equals("StrStateHome")) {
				vcard.setHomeField("REGION", value); //NLD
			} else if (key.equals("StrAddressHome")) {
				vcard.setHomeField("STREET", value); //NLD
			} else if (key.equals("StrCountryHome")) {
				vcard.setHomeField("CTRY", value); //NLD
			} else if (key.equals("StrCityHome")) {
				vcard.setHomeField("LOCALITY", value); //NLD
			} else if (key.equals("StrZipWork")) {
				vcard.setWorkField("PCODE", value); //NLD
			} else if (key.equals("StrStateWork")) {
				vcard.setWorkField("REGION", value); //NLD
			} else if (key.equals("StrAddressWork")) {
				vcard.setWorkField("STREET", value); //NLD
			} else if (key.equals("StrCountryWork")) {
				vcard.setWorkField("CTRY", value); //NLD
			} else if (key.equals("StrCityWork")) {
				vcard.setWorkField("LOCALITY", value); //NLD
			} else if (key.equals("StrPhoneHome")) {
				vcard.setHomePhone("VOICE", value); //NLD
			} else if (key.equals("StrPhoneWork")) {
				vcard.setWorkPhone("VOICE", value); //NLD
			}
		}
		// The nickname is written only when the details carry one.
		if (details.getNick() != null)
			vcard.setNickname(details.getNick());
	}
	/**
	 * Reverses copyVCardFields. StrNameNick is always put, even when it is null. StrNameFull is
	 * put only when it is not blank. Every other key is put only when its field is non-null.
	 */
	private Map buildVCardMap(VCard vcard) {
		Map setUserDetails = new HashMap();
		setUserDetails.put("StrNameNick", vcard.getNickname());
		if(vcard.getFirstName() != null)
			setUserDetails.put("StrNameFirst", vcard.getFirstName());
		if(vcard.getLastName() != null)
			setUserDetails.put("StrNameLast", vcard.getLastName());
		if(vcard.getMiddleName() != null)
			setUserDetails.put("StrNameMiddle", vcard.getMiddleName());
		if(vcard.getCompany() != null)
			setUserDetails.put("StrCompany", vcard.getCompany());
		if (vcard.getEmail() != null)
			setUserDetails.put("StrEmail", vcard.getEmail());
		if (vcard.getEmail2() != null)
			setUserDetails.put("StrEmail2", vcard.getEmail2());
		// A full name of only spaces, such as "  ", is left out.
		if (vcard.getField("FN") != null && !vcard.getField("FN").trim().equals("")){ //NLD
			setUserDetails.put("StrNameFull", vcard.getField("FN")); //NLD
		}
		if (vcard.getField("URL") != null)
			setUserDetails.put("StrUrl", vcard.getField("URL")); //NLD
		if (vcard.getField("DESC") != null)
			setUserDetails.put("StrComment", vcard.getField("DESC")); //NLD
		if (vcard.getField("TITLE") != null)
			setUserDetails.put("StrTitle", vcard.getField("TITLE")); //NLD
		if (vcard.getField("BDAY") != null)
			setUserDetails.put("StrBirthday", vcard.getField("BDAY")); //NLD
		if (vcard.getHomeField("PCODE") != null)
			setUserDetails.put("StrZipHome", vcard.getHomeField("PCODE")); //NLD
		if (vcard.getHomeField("REGION") != null)
			setUserDetails.put("StrStateHome", vcard.getHomeField("REGION")); //NLD
		if (vcard.getHomeField("STREET") != null)
			setUserDetails.put("StrAddressHome", vcard.getHomeField("STREET")); //NLD
		if (vcard.getHomeField("CTRY") != null)
			setUserDetails.put("StrCountryHome", vcard.getHomeField("CTRY")); //NLD
		if (vcard.getHomeField("LOCALITY") != null)
			setUserDetails.put("StrCityHome", vcard.getHomeField("LOCALITY")); //NLD
		if (vcard.getWorkField("PCODE") != null)
			setUserDetails.put("StrZipWork", vcard.getWorkField("PCODE")); //NLD
		if (vcard.getWorkField("REGION") != null)
			setUserDetails.put("StrStateWork", vcard.getWorkField("REGION")); //NLD
		if (vcard.getWorkField("STREET") != null)
			setUserDetails.put("StrAddressWork", vcard.getWorkField("STREET")); //NLD
		if (vcard.getWorkField("CTRY") != null)
			setUserDetails.put("StrCountryWork", vcard.getWorkField("CTRY")); //NLD
		if (vcard.getWorkField("LOCALITY") != null)
			setUserDetails.put("StrCityWork", vcard.getWorkField("LOCALITY")); //NLD
		if (vcard.getHomePhone("VOICE") != null)
			setUserDetails.put("StrPhoneHome", vcard.getHomePhone("VOICE")); //NLD
		if (vcard.getWorkPhone("VOICE") != null)
			setUserDetails.put("StrPhoneWork", vcard.getWorkPhone("VOICE")); //NLD
		return setUserDetails;
	}
	/**
	 * A vCard query was answered. The own vCard asked for at login or by requestProperties updates
	 * the owner; any other goes to updateContact with the request that needed it.
	 */
	public void queryCompleted(VCard vcard, RequestBase payload) {
		// Routes to updateOwnVCard only when there is no request, a live session exists, and the
		// vCard's bare JID equals the session's. Anything else goes to updateContact.
		if (payload == null && session != null && session.getJid().split("/")[0].equals(vcard.getJid().split("/")[0]))
			updateOwnVCard(vcard);
		else
			updateContact(vcard, payload);
	}
	/**
	 * Only logged; nothing is retried and no event is posted.
	 */
	public void queryFailed(VCard vcard) {
		logWarn("vCard query failed for " + vcard.getJid());
	}
	public ChatEventListener getInfoHandler()
	{
		return infoHandler;
	}
	public RosterListener getPresenceListener()
	{
		return presenceListener;
	}
	/**
	 * When the field is null, each call returns a new handler that is not stored.
	 */
	public ContactListHandler getStanzaHandler() {
		return stanzaHandler == null ? createStanzaHandler() : stanzaHandler;
	}

	/**
	 * Reports the owner's vCard to the model and announces the photo hash in presence. With
	 * jidHasDomain, "u@h/r" gives "u@h". Otherwise it gives "u", which has no "@" and so always
	 * counts as the owner.
	 */
	public void updateOwnVCard(VCard vcard) {
		User user;
		byte[] vcardPicture = vcard.getPhoto();
		String shortId = null;
		if (jidHasDomain)
			shortId = vcard.getJid().split("/")[0];
		else
			shortId = vcard.getJid().split("@")[0];
		user = getFactory().createUsername(shortId);
		boolean isOwnerVCard = shortId.equals(session.getJid().split("/")[0]) || shortId.indexOf("@") == -1;
		if (vcardPicture != null)
		{
			// No checksum is attached here; the hash goes out in presence instead.
			PictureData pData = new PictureData(EIMTypePicture.UNKNOWN, vcardPicture, null, getCaps());
			PictureSet stPic;
			if (isOwnerVCard)
				stPic = new PictureSet(pData);
			else
				stPic = new PictureSet(user, pData);
			handleEvent(stPic);
			EIMChecksum checksum = EIMChecksum.createFromData(vcardPicture, 2);
			// Same object as the presence field, so the hash stays on it for later presence sends
			// until setPresence replaces it.
			PacketWrapper packet = presence;
			packet.setPhotoHash(checksum.getChecksum());
			EIMLogger.getLogger().traceInfo(EIMLogger.Loc.XMPP_NTF, packet.toXml());
			session.sendPacket((Packet) packet);
			if (logPrivacyTag)
				logTrace(EIMLogger.Loc.XMPP_CL, " Add picture to owner");
		} else {
			UserChecksum stCheckum;
			if (isOwnerVCard)
				stCheckum = new UserChecksum(null);
			else
				stCheckum = new UserChecksum(user, null);

			handleEvent(stCheckum);
		}
		Map details = buildVCardMap(vcard);
		UserDetails userDetails = new UserDetails(details);
		// The details event is posted only when the details are not empty.
		if (userDetails.size() > 0)
		{
			handleEvent(new OwnerDetailsEvent(userDetails, 1));
			if (XmppClient.logPrivacyTag)
				logTrace(EIMLogger.Loc.XMPP_CL, " Owner changed details to " + userDetails);
		}
	}

	/**
	 * Builds the transfer service on first use and reuses it for later transfers.
	 */
	@Override
	public OutgoingTransferControl create(ContactEntry contact, Set groups) {
		if (permissionCache == null) {
			permissionCache = new FileTransferService(this);
		}
		return permissionCache.create(contact, groups);
	}

	/**
	 * Drops the reference without shutting the service down; the next create builds a new one.
	 */
	public void clearPermissionCache() {
		permissionCache = null;
	}

	/**
	 * Each call reads its own settings file, but the caps come from the first call, as buildCaps
	 * keeps them.
	 */
	public static ModelSession createAccount(IEIMPropertiesIdent identification, File config) {
		XmppConfig cfg = new XmppSettings(config);
		IEIMCaps caps = buildCaps(cfg);
		return new XmppClient(identification, caps, cfg);
	}

	/**
	 * Built once from the first config seen and shared by all accounts. Synchronized so only one
	 * is built.
	 */
	private static AbstractAccount.DefaultCaps sharedCaps;
	private static synchronized IEIMCaps buildCaps(XmppConfig cfg) {
		IEIMCaps result;
		if (null == sharedCaps) {
			Dimension sizeMax = cfg.getDimension("EIMXmppCapsPictSizeMax");
			Dimension[] sizes = new Dimension[] {cfg.getDimension("EIMXmppCapsPictSizeMin"),
					sizeMax, sizeMax};
			sharedCaps = new AbstractAccount.DefaultCaps(
					cfg.getSupportedFeatures(), sizes,
					cfg.getPictureTypes(), cfg.getInt("EIMXmppCapsPictSizeDataMax"),
					cfg.getInt("EIMXmppCapsTextLengthMax"),
					cfg.getInt("EIMXmppFileTransferMax"),
					cfg.getSizeLimits(),
					cfg.getProperties(),

					IEIMCaps.Cap.UserComplexRemove,
					IEIMCaps.Cap.GroupEmpty,
					IEIMCaps.Cap.RemoveNonemptyGroup,
					IEIMCaps.Cap.UserAlwaysInGroup,
					IEIMCaps.Cap.SingleListManipulation,
					IEIMCaps.Cap.Nudge,
					IEIMCaps.Cap.PictureChecksum,
					IEIMCaps.Cap.EmailBox,
					IEIMCaps.Cap.EmailBoxNewNotify);
		}
		result = sharedCaps;
		return result;
	}

	/**
	 * Maps a list name to a permit mode number: deny all 0, permit all 1, permit some 2, deny some
	 * 3. An unknown name throws IllegalArgumentException, and a null name throws
	 * NullPointerException.
	 */
	public void setPrivacyMode(String cmd)
	{
		PermitModeEvent event;
		if (cmd.equals(denyAllListName))
			event = new PermitModeEvent(0);
		else if (cmd.equals(denySomeListName))
			event = new PermitModeEvent(3);
		else if (cmd.equals(permitAllListName))
			event = new PermitModeEvent(1);
		else if(cmd.equals(permitSomeListName))
			event = new PermitModeEvent(2);
		else
			throw new IllegalArgumentException("Illegal permit mode: " + cmd);

		if (logPrivacyTag)
			logTrace(EIMLogger.Loc.XMPP_CL, " Active privacy list changed to " + cmd);
		handleEvent(event);
	}

	/**
	 * These names are both the privacy list names on the server and the commands setPrivacyMode
	 * accepts.
	 */
	public static final String denySomeListName = "Qnext Deny Some";
	public static final String denyAllListName = "Qnext Deny All";
	public static final String permitSomeListName = "Qnext Permit Some";
	public static final String permitAllListName = "Qnext Permit All";

	public PrivacyManager getPrivacyManager() {
		return privacyManager;
	}

	/**
	 * Each item with a value in the deny-some list becomes a contact in the default group on the
	 * DENY list. Items without a value are skipped. It uses the stanzaHandler field directly, so
	 * that handler must already exist.
	 */
	public void fillDenyList(IqPacket packet) {
		logTrace(EIMLogger.Loc.XMPP_CL, " Filling the DENY list");
		List items = packet.getListItems(XmppClient.denySomeListName);
		Iterator it = items.iterator();
		while (it.hasNext()) {
			PrivacyItem item = (PrivacyItem)it.next();
			if (item.getValue() == null)
				continue;
			User user = getFactory().createUsername(item.getValue());
			ContactEntry contact = getFactory().createContactEntry(user);
			Group defaultGropu = getFactory().getDefaultGroupName();
			Set gr = new HashSet();
			gr.add(defaultGropu);
			stanzaHandler.addContactToList(UidList.DENY, contact, gr);
		}
	}

	/**
	 * Same as fillDenyList, but reads the permit-some list and fills the PERMIT list.
	 */
	public void fillPermitList(IqPacket packet) {
		logTrace(EIMLogger.Loc.XMPP_CL, " Filling the PERMIT list");
		List items = packet.getListItems(XmppClient.permitSomeListName);
		Iterator it = items.iterator();
		while (it.hasNext()) {
			PrivacyItem item = (PrivacyItem)it.next();
			if (item.getValue() == null)
				continue;
			User user = getFactory().createUsername(item.getValue());
			Group defaultGropu = getFactory().getDefaultGroupName();
			ContactEntry contact = getFactory().createContactEntry(user);
			Set gr = new HashSet();
			gr.add(defaultGropu);
			stanzaHandler.addContactToList(UidList.PERMIT, contact, gr);
		}
	}

	/**
	 * Takes milliseconds, or -1 for not idle. The idle-time listener reads it when each request
	 * arrives.
	 */
	public void setIdleSince(long idleSince) {
		this.idleSince = idleSince;
	}

	public PacketWrapper getPresence() {
		return presence;
	}

	public void setPresence(PacketWrapper presence) {
		this.presence = presence;
	}

	/**
	 * Unlike isConnected, this is already true once a disconnect has begun.
	 */
	public boolean isOffline() {
		return disconnecting || !isConnected();
	}

	/**
	 * Same lazy creation as create, returning the shared service.
	 */
	public FileTransferService getPermissionCacheOrCreate() {

		if (permissionCache == null)  {
			permissionCache = new FileTransferService(this);
		}
		return permissionCache;
	}

	public ContactStore getModelStore() {
		return db;
	}

	/**
	 * Hook for subclasses. Every lazy creation in this class goes through it.
	 */
	protected ContactListHandler createStanzaHandler()
	{
		return new PrivacyListHandler(this);
	}
	public void setResource(String jabberId, boolean isGoogle) {
		// Only a JID with a resource is handled. "u@h/r" gives user "u@h" and resource "r", and
		// "u@h/a/b" gives resource "a/b".
		String[] firstSlash = jabberId.split("/", 2);
		if (firstSlash.length > 1) {
			Map details = new HashMap(2);
			details.put(gtalkFtKey, isGoogle);
			details.put(resourceKey, firstSlash[1]);
			UserDetails userDetails =
					new UserDetails(details);
			User user = getFactory().createUsername(firstSlash[0]);
			// Sent as a details update, so the user's other stored details are kept.
			handleEvent(new UserOperation(user, userDetails, 2));
			if (logPrivacyTag)
				logTrace(EIMLogger.Loc.XMPP_CL, " Resource for user " + jabberId + " is " + firstSlash[1]);
		}
	}

	/**
	 * Sends the login unless a disconnect has begun. A LoginException is reported as a password
	 * failure with its cause, unless the user is disconnecting. Any other exception is reported
	 * the same way with no cause, and only while still connected and not disconnecting. Both paths
	 * clear loginPending and call resetConnection(false), which leaves a running disconnect to
	 * finishDisconnect.
	 */
	public void authenticate() {
		try {
			if (logConnTag) {
				// Only the part before "@" is logged; "u@h" logs as "u".
				logTrace(EIMLogger.Loc.XMPP_CONN, "<- Logging with " + identification.getId().split("@")[0]);
			}
			if (!disconnecting) session.authenticateWith(
					identification.getId(), identification.getPassword(), identification.getApplicationIdentify()
				);
		} catch (LoginException e) {
			loginPending = false;
			if (!disconnecting) notifyFailure(ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD, e);
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_CONN, e);
			resetConnection(false);
		} catch (Exception ex) {
			//avoid failure notification if the exception was cause by a manual offline
			EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_CONN, ex);
			loginPending = false;
			if (!disconnecting && isConnected()) {
				//the session could be already disconnected by a xmpp exception
				notifyFailure(ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD, null);
			}
			resetConnection(false);
		}
	}
}
