/*
 * Connects the account model to a Session for one YIM login. Outgoing requests pass through
 * handleEvent: the TransactionManager sees each one first, contact adds may be rewritten into
 * chained transactions, and sendEvent then picks a session.send overload by the request's runtime
 * type. Incoming packets arrive in onPacket and are routed by EventType to handlers that build
 * model events and pass them to fireEvent. fireEvent may start the next pending transaction step,
 * either at once or after a delay on the per-account task queue. connect must run before any event
 * is handled, because it creates the session, the transaction manager and the task queue.
 * closeSession clears the pending work and the session.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.MessageCodec;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.TextMessageConverter;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.conference.ConferenceConnect2;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.PropertyBag;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.InAuthorizationEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.OwnerDetailsEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.UserChecksumList;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserMoved;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.model.transaction.ChainedTransaction;
import com.zalrelix.eim.model.transaction.Transaction;
import com.zalrelix.eim.model.transaction.TransactionManager;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.IncomingTransferControl;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.filetransfer.ProcessListener;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.model.filetransfer.TransferProgress;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.service.filetransfer.TransferSession;
import com.zalrelix.eim.service.packet.ConferenceDecline;
import com.zalrelix.eim.service.packet.ConferenceInvitePacket;
import com.zalrelix.eim.service.packet.ConferenceMessage2;
import com.zalrelix.eim.service.packet.ConferenceStatePacket;
import com.zalrelix.eim.service.packet.ContactAuthPacket;
import com.zalrelix.eim.service.packet.ContactIgnore;
import com.zalrelix.eim.service.packet.ContactListPacket;
import com.zalrelix.eim.service.packet.ContactListResult;
import com.zalrelix.eim.service.packet.ContactMovePacket;
import com.zalrelix.eim.service.packet.DetailsUpdate;
import com.zalrelix.eim.service.packet.DisconnectEvent;
import com.zalrelix.eim.service.packet.EmailNotification;
import com.zalrelix.eim.service.packet.ErrorPacket;
import com.zalrelix.eim.service.packet.EventType;
import com.zalrelix.eim.service.packet.FileTransferPacket3;
import com.zalrelix.eim.service.packet.GroupRenamePacket;
import com.zalrelix.eim.service.packet.InitSessionPacket;
import com.zalrelix.eim.service.packet.LoginFailedPacket;
import com.zalrelix.eim.service.packet.MessagePacket;
import com.zalrelix.eim.service.packet.NotificationPacket;
import com.zalrelix.eim.service.packet.ParsedPacket;
import com.zalrelix.eim.service.packet.PictureChecksumPacket;
import com.zalrelix.eim.service.packet.StateUpdateOwnerMessage;
import com.zalrelix.eim.service.packet.UserStateMessage;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.PropertySource;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the packet listener and as the contact store that the Session is given in connect.
 */
public class YimService extends AbstractAccount implements YimPacketListener, ContactStore {
	private final static boolean logEvents = Session.DEBUG_EVENTS;
	private final static boolean logSettings = Session.DEBUG_SETTINGS;
	private final static boolean logContactList = logEvents;
	/**
	 * Placed in front of an avatar uid when toChecksum turns that uid into a checksum value.
	 */
	private static final String unknownPrefix = "???";
	/**
	 * Key under which a contact's PictureShare is stored in its UserDetails. storePictureInfo
	 * writes it and getStatus reads it.
	 */
	private static final String pictureKey = "ObjYimPict";
	/**
	 * Passed unchanged to DefaultCaps in createCaps.
	 */
	private static final int[] capsDefaults = new int[] { //
		0, //
		1, //
		2 //
	};

	/**
	 * Null while disconnected. connect sets it and closeSession clears it. getDetails and
	 * disconnect check it for null; most other paths assume a connected session.
	 */
	private Session session = null;
	/**
	 * Created in connect. handleEvent and fireEvent use it without a null check, so events handled
	 * before the first connect fail.
	 */
	private TransactionManager transactions = null;
	/**
	 * Named after the own user id. UidScheduler queues delayed transaction steps under this name,
	 * and closeSession cancels them.
	 */
	private NameBase taskQueue = null;
	/**
	 * Sender and uid of the last incoming message processed; onMessages uses it to drop an immediate
	 * repeat.
	 */
	private String lastMessageId = null;

	private YimService(final IEIMPropertiesIdent service, final MessageCodec codec, final IEIMCaps caps, final PropertySource props) {
		// The uid factory is built from the service id. getYimProvider later casts getFactory back
		// to this type.
		super(service, new YimUidFactory(service.getId()), codec, caps, props);
	}

	/**
	 * Create YIM service by properties and required caps.
	 *
	 * @see YimUidFactory
	 */
	public static final YimService createService(final IEIMPropertiesIdent service, final File config) {
		// The single FileSettings instance read from the config file is used both to derive the
		// caps and as the account's property source.
		final FileSettings props = new FileSettings(config);
		final IEIMCaps caps = createCaps(props);
		final TextMessageConverter codec = new TextMessageConverter(caps);
		return new YimService(service, codec, caps, props);
	}

	public static final IEIMCaps createCaps(final YimSettings props) {
		// Picture sizes go in min, preferred and max order, each read from its own settings key.
		final Dimension[] pictSizes = { props.getDimension("EIMYimCapsPictSizeMin"), props.getDimension("EIMYimCapsPictSizePref"),
			props.getDimension("EIMYimCapsPictSizeMax") };
		final EIMTypePicture[] pictTypes = props.getPictures("EIMYimCapsPictListFormat");
		final Map optional = AddressBookXml.getCapMap();
		return new AbstractAccount.DefaultCaps( //
			PresenceStatus2.AWAY_STATES, //
			pictSizes, pictTypes, //
			props.getInt("EIMYimCapsPictSizeDataMax"), //
			props.getInt("EIMYimCapsTextLengthMax"), //
			1024, //
			capsDefaults, optional, //
			IEIMCaps.Cap.GroupEmpty, //
			IEIMCaps.Cap.PermitList, //
			IEIMCaps.Cap.OfflinePicture, //
			IEIMCaps.Cap.RemoveNonemptyGroup, //
			IEIMCaps.Cap.ConferenceAuth, //
			IEIMCaps.Cap.ConferenceTitle//
		);
	}

	private final YimUidFactory getYimProvider() {
		return (YimUidFactory) getFactory();
	}

	/** {@inheritDoc} */
	@Override
	public void connect(final IPropertiesConnection settings) throws EIMExceptionNet {
		// Reconnecting while a session exists first tears the old one down. Any failure there is
		// only logged, so the new connection still goes ahead.
		if (null != session) {
			try {
				disconnect();
			} catch (final Throwable ex) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_CONN, ex);
			}
		}
		// The session is created and connected before the transaction manager and the task queue
		// exist. The queue name needs the self user, which is only available after
		// session.connect.
		session = new Session((YimSettings) props, (YimUidFactory) getFactory(), getCaps(), this, this);
		session.connect(settings, identification);
		transactions = new TransactionManager();
		taskQueue = new NameBase(session.getSelfUser().getId() + "_TQ");
	}

	/** {@inheritDoc} */
	@Override
	public void disconnect() throws EIMExceptionNet {
		// Keeps a local reference because closeSession sets the field to null before the transport
		// disconnect runs.
		final Session current = session;
		if (null == current) {
			throw new IllegalStateException("Not connected");
		}
		// Local state is cleared first, so the account counts as disconnected even if
		// current.disconnect throws.
		closeSession();
		current.disconnect();
	}

	private void closeSession() {
		// transactions is null only before the first connect; in that case there is nothing to
		// clear or cancel.
		if (null != transactions) {
			transactions.clearAll();
			UidScheduler.cancelSchedule(taskQueue, true);
		}
		session = null;
	}

	/** {@inheritDoc} */
	@Override
	public PropertiesConnection getPropertiesConnection() {
		final String hostMain = props.getString("EIMYimHostMain");
		final int portMain = props.getInt("EIMYimPortMain");
		final int proto = props.getInt("EIMYimVersionProtoHttp");
		final URL urlHttp;
		// Only protocol values 7 and 9 are accepted, and each reads a different URL key. Any other
		// value throws, so a bad setting fails here instead of producing a half-built connection.
		switch (proto) {
		case 7:
			urlHttp = props.getUrl("EIMYimUrlHttpBin");
			break;
		case 9:
			urlHttp = props.getUrl("EIMYimUrlCapacityHttp");
			break;
		default:
			throw new IllegalStateException("Invalid HTTP proto: " + proto);
		}
		final int iport = urlHttp.getPort();
		// URL.getPort returns -1 when the URL names no port. For a URL with no port the proxy port
		// becomes 80; for one that names 8080 it stays 8080.
		final int defaultProxyPort = (iport < 0) ? 80 : iport;
		// Combines the main host and port with the HTTP URL's host and the proxy port derived
		// above.
		final PropertiesConnection news = new ProxySelectingConnection(hostMain, portMain, urlHttp.getHost(), defaultProxyPort);
		if (logSettings) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_CONN, "Create default connection settings: " + news);
		}
		return news;
	}

	@Override
	public String toString() {
		return "YIM Service " + DbgEx.toString(this);
	}

	/**
	 * Send contact add or remove.
	 *
	 * @param action
	 *            to send
	 */
	private void handleContactEvent(final UserAdd action) throws IOException {
		// Adds that need a list change on the server become chained transactions. Adding a user to
		// DENY while the user is in MAIN registers a chain keyed on the contact ids of all the
		// user's groups. Adding to MAIN while the user is in DENY chains on the default group. The
		// request that transactions.add returns is sent in place of the original action. Later
		// steps run from fireEvent when matching notifications arrive.
		final User user = action.getUser().getUid();
		final UidList list = action.getList();
		final RequestBase fixed;
		if (UidList.DENY == list) {
			if (db.hasContactOfType(user, UidList.MAIN)) {
				final Set<Group> groups = db.getGroupsOf(user);
				// A MAIN contact with no groups cannot be chained; the error is logged and the
				// plain action is sent.
				if (groups.size() > 0) {
					final Set<Object> all = new LinkedHashSet<Object>(groups.size());
					for (final Group group : groups) {
						all.add(getFactory().createContactId(group));
					}
					final Transaction scenario = ChainedTransaction.ofEvents(action, all);
					fixed = transactions.add(scenario);
				} else {
					EIMLogger.getLogger().traceErr(Loc.CONTACT_LIST, "No groups for user: " + user);
					fixed = action;
				}
			} else {
				fixed = action;
			}
		} else if ((UidList.MAIN == list) && db.hasContactOfType(user, UidList.DENY)) {
			final Transaction scenario = ChainedTransaction.ofEvent(action, getFactory().createContactId(getFactory().getDefaultGroupName()));
			fixed = transactions.add(scenario);
		} else {
			fixed = action;
		}
		sendEvent(fixed);
	}

	/**
	 * Send event to the server session.
	 *
	 * @param event
	 *            to send
	 */
	private final void sendEvent(final RequestBase event) throws IOException {
		// Tries the instanceof checks in order and uses the first match, so a class that extends
		// two listed types goes to the earlier branch. This is why ConferenceInviteResponse is
		// handled inside the ConferenceRequest branch.
		if (event instanceof MessageSentEvent) {
			session.send((MessageSentEvent) event);
		} else if (event instanceof UserTo) {
			session.send((UserTo) event);
		} else if (event instanceof StatusEvent) {
			session.send(((StatusEvent) event).getStatus());
			// The server confirms no own status change; the model learns it once sent.
			fireEvent(new OwnerStatusEvent(((StatusEvent) event).getStatus()));
		} else if (event instanceof StatusDetails) {
			final StatusDetails details = (StatusDetails) event;
			session.send(details.getDetails(), details.getOperation());
		} else if (event instanceof UserDetailsEvent) {
			final UserDetailsEvent details = (UserDetailsEvent) event;
			final YimUserUid uid = getYimProvider().toYimUid(details.getUser());
			session.send(uid, details.getDetails(), details.getOperation());
		} else if (event instanceof UserAdd) {
			session.send((UserAdd) event);
		} else if (event instanceof UserRemoveEvent) {
			session.send((UserRemoveEvent) event);
		} else if (event instanceof UserMove) {
			session.send((UserMove) event);
		} else if (event instanceof GroupRenameEvent) {
			session.send((GroupRenameEvent) event);
		} else if (event instanceof GroupAddEvent) {
			// Group add and remove throw an unchecked exception. handleEvent catches only
			// IOException, so this exception reaches its caller unchanged.
			throw new IllegalStateException("Unsupported operation addGroup");
		} else if (event instanceof GroupRemoveEvent) {
			throw new IllegalStateException("Unsupported operation removeGroup");
		} else if (event instanceof PermitMode) {
			// Only permit mode 3 is accepted without a log entry; nothing is sent to the server
			// for any mode.
			final int action = ((PermitMode) event).getPermitMode();
			if (3 != action) {
				EIMLogger.getLogger().traceErr(Loc.YIM, "YIM does not support permit mode: " + action);
			}
		} else if (event instanceof RequestEvent) {
			session.send((RequestEvent) event);
		} else if (event instanceof UserChecksumEvent) {
			final UserChecksumEvent details = (UserChecksumEvent) event;
			final YimUserUid uid = getYimProvider().toYimUid(details.getUser());
			session.send(uid);
		} else if (event instanceof PictureEvent) {
			session.send((PictureEvent) event);
		} else if (event instanceof UserChecksumList) {
			session.send((UserChecksumList) event);
		} else if (event instanceof UserRef) {
			// nothing to send
		} else if (event instanceof ConferenceRequest) {
			session.send((ConferenceRequest) event);
			if (event instanceof ConferenceInviteResponse) {
				final ConferenceInviteResponse response = (ConferenceInviteResponse) event;
				// After an accepted invite is sent, a ConferenceConnect2 of type Invited goes back
				// through handleEvent, so the transaction manager and sendEvent see the join as a
				// request of its own.
				if (response.isAccepted()) {
					handleEvent(new ConferenceConnect2(response.getConferenceId(), null, EIMTypeConference.Invited, null));
				}
			}
		} else {
			// Unknown request types are logged and dropped; no exception is thrown.
			EIMLogger.getLogger().traceWarn(Loc.YIM, "Unsupported event for send " + DbgEx.toStringShortest(event.getClass()) + ": " + event);
		}
	}

	/**
	 * Send operation to server.
	 */
	@Override
	public void handleEvent(final RequestBase event) throws EIMExceptionNet {
		// The transaction manager sees every outgoing request before it is sent, including one
		// that UserAdd handling later replaces. IOException from the session is wrapped as
		// EIMExceptionNet.
		transactions.dispatchEvent(event);
		try {
			if (event instanceof UserAdd) {
				handleContactEvent((UserAdd) event);
			} else {
				sendEvent(event);
			}
		} catch (final IOException ex) {
			throw new EIMExceptionNet(ex);
		}
	}

	private void fireStatus(final int transport) {
		// Called with 3 once login completes.
		fireEvent(new PermitModeEvent(transport));
	}

	private void onDisconnect(final DisconnectEvent event) {
		if (logEvents) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "----- Fire Disconnect event: " + event);
		}
		// Passes the reason and cause on as a failure. Unlike onSessionClose, it leaves the
		// session and pending transactions in place.
		notifyFailure(event.getReason(), event.getCause());
	}

	private void onSessionClose(final LoginFailedPacket packet) {
		// Reports the login error code, then clears the pending work and the session. The
		// transport itself is not told to disconnect here.
		final LoginFailedException ex = packet.getError();
		notifyFailure(ex.getErrorCode(), ex);
		closeSession();
	}

	private void onNoticeEvent(final StateUpdateOwnerMessage ev1) {
		fireEvent(new OwnerStatusEvent(ev1.getStatus().toPresence()));
	}

	/**
	 * Process an incoming update for contact details.
	 *
	 * @param update
	 *            detials for contact or owner
	 */
	private void onOwnerUpdate(final DetailsUpdate update) {
		// Owner updates become OwnerDetailsEvent. Updates for anyone else go out as a contact
		// update carrying the packet's flags.
		final UserDetails details = update.getDetails();
		if (update.isOwner()) {
			final OwnerDetailsEvent event = new OwnerDetailsEvent(details, update.getFlags());
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "Fire owner details update event " + event);
			}
			fireEvent(event);
		} else {
			fireContactUpdate(update.getUser(), details, update.getFlags());
		}
	}

	/**
	 * Process system event.
	 *
	 * @param event
	 *            to process
	 */
	private void onAuthorization(final ContactAuthPacket event) {
		final int code;
		// Codes 1, 2 and 3 stand for accept, decline and request. Any other event type is rejected
		// with IllegalArgumentException before anything is fired.
		switch (event.getEventType()) {
		case UserAuthAccept:
			code = 1;
			break;
		case UserAuthDecline:
			code = 2;
			break;
		case UserAuthRequest:
			code = 3;
			break;
		default:
			throw new IllegalArgumentException("Invalid event: " + event.getEventType());
		}
		final YimUserUid sender = event.getSender();
		final InAuthorizationEvent auth = new InAuthorizationEvent(code, sender, event.getText());
		if (logEvents) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "Fire authorization event '" + event.getEventType() + "' " + auth);
		}
		fireEvent(auth);
		// Once a decline has been fired, the sender is removed from each of its MAIN groups
		// through model notifications. A failure is logged, so the authorization event already
		// fired is not affected.
		if (event.getEventType() == EventType.UserAuthDecline) {
			try {
				final Set<Group> groups = db.getGroupsOf(sender);
				if ((null != groups) && (groups.size() > 0)) {
					if (logEvents) {
						EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, DbgEx.toString("Force remove user on DeclineAuth from groups:", groups, 0));
					}
					for (final Group group : groups) {
						sendRemoveUser(UidList.MAIN, sender, group);
					}
				}
			} catch (final Exception ex) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_CL, ex);
			}
		}
	}

	/**
	 * Process an incoming messages.
	 *
	 * @param packet
	 *            of incoming message
	 */
	private void onMessages(final MessagePacket packet) {
		if (logEvents) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, DbgEx.toString("Receive messages: ", packet.getMessages(), 0));
		}

		// Each message is handled in its own try block, so one bad message is logged and the rest
		// of the packet is still delivered.
		for (final YimMessage message : (List<YimMessage>) packet.getMessages()) {
			try {
				final String mid = message.getUid();
				// Each sender counts its own uids, so a double repeats the sender as well as the uid.
				// Only the immediately preceding message is compared, so a repeat separated by
				// another message is delivered again.
				final String seen = message.getFrom().getId() + ' ' + mid;
				// A message without a uid is never skipped. For example, after "u1 5", a second
				// message from u1 with uid 5 is dropped, while uid 5 from u2 produces "u2 5" and
				// is delivered.
				if ((null != lastMessageId) && (null != mid) && (true == seen.equals(lastMessageId))) {
					if (logEvents) {
						EIMLogger.getLogger().traceWarn(Loc.YIM_EVENT, "Skip doubled message " + message);
					}
					continue;
				}

				// INSTANCE becomes a plain-text MessageEvent and BUZZ becomes UserNotice 3. Only
				// these two are acknowledged. SYSTEM becomes failure 98 unless its text is null or
				// contains the upgrade phrase. GAME and any other type are ignored.
				final YimMessage.MessageType type = message.getType();
				boolean confirmed = false;
				switch (type) {
				case INSTANCE:
					final Message plain = new Message(message.getText(), message.getTimestamp(), "plain");
					final MessageEvent event = new MessageEvent(plain, message.getFrom());
					fireEvent(event);
					confirmed = true;
					break;
				case BUZZ:
					fireEvent(new UserNotice(3, message.getFrom(), message.getTimestamp()));
					confirmed = true;
					break;
				case SYSTEM:
					final String text = message.getText();
					if ((null != text) && (-1 == text.indexOf("Please upgrade to our latest version"))) {
						fireEvent(new FailureEvent(98, Reason.UNKNOWN, text));
					} else {
						EIMLogger.getLogger().traceWarn(Loc.YIM_EVENT, "Skip system message: " + message);
					}
					break;
				default:
					break;
				}
				// Updated for every message that was not skipped, including ignored types, so an
				// immediate repeat of a system message is also suppressed.
				lastMessageId = seen;
				if ((true == confirmed) && (null != mid)) {
					// Only delivered INSTANCE and BUZZ messages with a uid are acknowledged, and
					// the message's attempt value is passed back.
					session.acknowledgeMessage(message.getFrom(), mid, message.getAttempt());
				}
			} catch (final Exception ex) {
				EIMLogger.getLogger().traceErr(Loc.YIM_EVENT, ex);
			}
		}
	}

	private void fireContactUpdate(final User contact, final UserDetails details, final int operation) {
		final UserOperation event = new UserOperation(contact, details, operation);
		if (logEvents) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "Fire contact details update event " + event);
		}
		fireEvent(event);
	}

	/**
	 * Update details by update state of contact.
	 *
	 * @param contacts
	 *            ->status map
	 */
	private void onContactUpdates(final UserStateMessage contacts) {
		// Each contact gets a status event and, when its presence carries a picture descriptor, a
		// picture update. A failure on one contact is logged and the loop moves on.
		for (final YimPresence contact : (Set<YimPresence>) contacts.getUsers()) {
			try {
				final User user = contact.getUid();
				final PresenceStatus details = contact.getStateDetails();
				final UserStatus event = new UserStatus(user, details);
				if (logEvents) {
					EIMLogger.getLogger().traceInfo(Loc.YIM, "Fire update for contact: " + user + ": " + details + '[' + contact.getState() + ']');
				}
				fireEvent(event);

				final PictureShare picture = contact.getPicture();
				if (null != picture) {
					firePictureUpdate(user, picture);
				}
			} catch (final Exception ex) {
				EIMLogger.getLogger().traceErr(Loc.YIM_EVENT, ex);
			}
		}
	}

	private void onContactUpdates(final NotificationPacket state) {
		if (state.isTypingNotification()) {
			// Typing start maps to notice 1 and typing stop to 2. Non-typing notifications are
			// only logged.
			final int action = state.isNotifyTyping() ? 1 : 2;
			final UserNotice event = new UserNotice(action, state.getUidUserFrom());
			fireEvent(event);
		} else {
			EIMLogger.getLogger().traceWarn(Loc.YIM_EVENT, "Invalid notification event: " + state);
		}
	}

	private void onPictureUpdate(final com.zalrelix.eim.service.packet.PictureEvent packet) {
		final PictureShare picture = packet.getDescriptor();
		// Picture data is delivered only when the descriptor names an avatar or picture and data
		// is present. If no checksum can be derived, nothing is fired and nothing is stored.
		// Descriptors without data go through the checksum-only path.
		if (picture.isAvatarOrPicture() && (null != packet.getData())) {
			final EIMChecksum checksum = toChecksum(picture);
			if (null != checksum) {
				final PictureData data = new PictureData(EIMTypePicture.UNKNOWN, packet.getData(), checksum, getCaps());
				if (logEvents) {
					EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "Fire update of picture for '" + packet.getSender() + "': " + data);
				}
				final PictureSet event;
				// The own picture is announced without a user and a contact's picture with its
				// sender; the same split is used in firePictureUpdate.
				if (true == packet.getSender().equals(session.getSelfUser())) {
					event = new PictureSet(data);
				} else {
					event = new PictureSet(packet.getSender(), data);
				}
				fireEvent(event);
				storePictureInfo(packet.getSender(), picture);
			}
		} else {
			firePictureUpdate(packet.getSender(), picture);
		}
	}

	/**
	 * Share type 0 means no checksum. Type 1 builds a checksum with value 0 from the prefix plus
	 * the avatar uid, so uid "ab12" becomes "???ab12". Type 2 returns the descriptor's checksum,
	 * which may be null. Any other type throws.
	 */
	private static final EIMChecksum toChecksum(final PictureShare picture) {
		switch (picture.getShareType()) {
		case 0:
			return null;

		case 1: {// only UID of avatar part is set, convert to checksum
			final String avatarUid = picture.getUid();
			if (null == avatarUid) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_PROTO, "Invalid string for avatar uid: " + picture);
				return null;
			} else {
				return new EIMChecksum(0, unknownPrefix + avatarUid);
			}
		}
		case 2: {// only CHECKSUM set
			final EIMChecksum checksum = picture.getChecksum();
			if (null == checksum) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_PICT, "Not defined checksum: " + picture);
			}
			return checksum;
		}
		default:
			break;
		}
		throw new IllegalArgumentException("Invalid picture share type: " + picture);
	}

	/** Process notification about avatar or checksum update. */
	private void firePictureUpdate(final User sender, final PictureShare picture) {
		if (PictureManager.pictureLogEnabled) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_PICT, "Fire update for '" + sender + "': " + picture);
		}
		final EIMChecksum checksum;
		// Type 0 fires a UserChecksum with a null checksum. For types 1 and 2 a null checksum
		// aborts, with no event and no stored info. Other types throw.
		switch (picture.getShareType()) {
		case 0:
			checksum = null;
			break;
		case 1:
		case 2:
			checksum = toChecksum(picture);
			if (null == checksum) {
				return;
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid share type=" + picture);
		}

		final UserChecksum event;
		if (true == sender.equals(session.getSelfUser())) {
			event = new UserChecksum(checksum);
		} else {
			event = new UserChecksum(sender, checksum);
		}
		fireEvent(event);
		storePictureInfo(sender, picture);
	}

	private void storePictureInfo(final User sender, final PictureShare picture) {
		// The own picture is never stored as contact details.
		if (true == sender.equals(session.getSelfUser())) {// skip picture
															// received from
															// itself
			return;
		}
		// The details carry only the picture descriptor under pictureKey. getStatus reads it back.
		final UserDetails details = UserDetails.of(pictureKey, picture);
		if (PictureManager.pictureLogEnabled) {
			if (null == picture.getChecksum()) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_PICT, "No checksum " + sender + ": " + picture);
			}
			if (null == picture.getUid()) {
				EIMLogger.getLogger().traceWarn(Loc.YIM_PICT, "No avatar uid " + sender + ": " + picture);
			}
		}
		fireContactUpdate(sender, details, 2);
	}

	private void onFileTransferRequest(final FileTransferPacket3 transfer) {
		final Set current = transfer.getEntries();
		int i = 0;
		long totalSize = 0;
		// Sizes are summed and names collected in set iteration order. For example, files of 100
		// and 250 bytes give totalSize 350 and two names.
		final String[] names = new String[current.size()];
		for (final FileInfo entry : (Set<FileInfo>) current) {
			totalSize += entry.getSize();
			names[i] = entry.getName();
			i++;
		}
		final TransferEndpoint endpoint = transfer.getTransferDetails();
		final InFileTransfer control = new InFileTransfer(session, endpoint);
		// The listener is registered before the event is fired, so state changes that arrive while
		// the model handles the offer already reach the control.
		session.registerTransfer(endpoint, new FileTransferListener(control));

		final FileTransferEvent2 event = new FileTransferEvent2(transfer.getSender(), names.length, totalSize, names, control);
		fireEvent(event);
	}

	private void onStateUpdateOwner(final ErrorPacket packet) {
		final Reason reason;
		// FailedLogin produces no event here. Picture upload errors and general errors, as well as
		// unknown types, are fired as failure 99; unknown types are also logged.
		switch (packet.getErrorType()) {
		case FailedUploadPicture:
			reason = Reason.PIC_CANNOT_UPLOAD;
			break;
		case FailedLogin:
			return;
		case General:
			reason = Reason.UNKNOWN;
			break;
		default:
			EIMLogger.getLogger().traceErr(Loc.YIM_EVENT, "Unknown error from server: " + packet.getErrorType());
			reason = Reason.UNKNOWN;
			break;
		}
		final FailureEvent failure = new FailureEvent(99, reason, packet.getErrorMessage());
		fireEvent(failure);
	}

	private void onConferenceEvent(final ParsedPacket source) {
		final ConferenceEvent event;
		switch (source.getEventType()) {
		case ConferenceInvite: {
			final ConferenceInvitePacket inv = (ConferenceInvitePacket) source;
			final PropertyBag props = new PropertyBag();
			// The inviter is always recorded; the conference hash is added only when the packet
			// has one.
			props.put("UserInviter", inv.getInviter());
			if (null != inv.getHash()) {
				props.put("YimConfHash", inv.getHash());
			}
			// An invite sent by the own user is treated as a create request. Other invites are
			// dropped unless the own user is among the participants.
			if (inv.getInviter().equals(session.getSelfUser())) {
				event = new ConferenceConnect2(inv.getUid(), props, EIMTypeConference.RequestCreate, null);
			} else {
				if (false == inv.getParticipants().contains(session.getSelfUser())) {
					EIMLogger.getLogger().traceWarn(Loc.YIM_CONF, "Receive invitation, but owner is not in the list " + source);
					return;
				}
				event = new ConferenceInviteEvent(inv.getUid(), props, inv.getInviter(), inv.getInvited(), getYimProvider().createPlainCredential(inv.getText()), true);
			}
			break;
		}
		// Invitations addressed to other users are logged at info level and produce no event.
		case ConferenceInviteOther: {
			if (EIMLogger.getLogger().canLogInfo(Loc.YIM_CONF)) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_CONF, "Receive invitation for not owner: " + source);
			}
			return;
		}
		case ConferenceMessage: {
			final ConferenceMessage2 text = (ConferenceMessage2) source;
			event = new ConferenceMessageEvent(text.getUid(), getYimProvider().createPlainCredential(text.getText()), text.getSender());
		}
			break;
		case ConferenceDecline: {
			final ConferenceDecline decline = (ConferenceDecline) source;
			event = new ConferenceStatus(decline.getUid(), decline.getUser(), EIMStatusConference.Rejected, getYimProvider().createPlainCredential(decline.getText()));
		}
			break;
		case ConferenceLogin: {
			final ConferenceStatePacket state = (ConferenceStatePacket) source;
			// The own login confirms the conference as created. Another user's login marks that
			// member as connected.
			if (state.getUser().equals(session.getSelfUser())) {
				event = new ConferenceConnect2(state.getConferenceId(), null, EIMTypeConference.RequestCreate, null);
			} else {
				event = new ConferenceStatus(state.getConferenceId(), state.getUser(), EIMStatusConference.Connected, null);
			}
		}
			break;
		case ConferenceLogout: {
			final ConferenceStatePacket state = (ConferenceStatePacket) source;
			final User user = state.getUser();
			// The own logout closes the conference as a deliberate disconnect. Another user's
			// logout only changes that member's status.
			if (user.equals(session.getSelfUser())) {
				event = new ConferenceDisconnectEvent(state.getConferenceId(), EIMReasonConference.DISCONNECT_ON_PURPOSE);
			} else {
				event = new ConferenceStatus(state.getConferenceId(), user, EIMStatusConference.Disconnected, null);
			}
		}
			break;
		default:
			throw new IllegalArgumentException("Invalid event: " + source.getEventType());
		}
		fireEvent(event);
	}

	private void onEmailNotice(final EmailNotification packet) {
		// Zero or negative counts produce no event.
		if (packet.getCount() <= 0) {
			return;
		}
		final EmailInEvent event = new EmailInEvent(packet.getCount());
		final String addr = packet.getAddressSender();
		if (null != addr) {
			final String addr1 = addr.trim();
			// Sender details are attached only when the address is not blank after trimming;
			// otherwise the event carries just the count.
			if (addr1.length() > 0) {
				event.addEmail(new EIMEmailInfo(addr1, packet.getNameSender(), packet.getSubject(), null));
			}
		}
		fireEvent(event);
	}

	/**
	 * Receive event from low level protocol. Dispatch event to upper level model.
	 *
	 * @param event
	 *            from protocol stream
	 */
	@Override
	public void onPacket(final ParsedPacket event) {
		final EventType code = event.getEventType();
		// Each case casts the packet to the class expected for its event type. A packet whose
		// class does not match throws ClassCastException out of onPacket.
		switch (code) {
		case StateUpdateOwner: {
			onNoticeEvent((StateUpdateOwnerMessage) event);
		}
			break;
		case StateUpdateUser: {
			onContactUpdates((UserStateMessage) event);
		}
			break;
		case Notification: {
			onContactUpdates((NotificationPacket) event);
		}
			break;
		case DetailsUpdate: {
			onOwnerUpdate((DetailsUpdate) event);
		}
			break;
		case Login: {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_EVENT, "+++++ Fire Connect event");
			}
			// Login first reports the state change, then fires permit mode 3.
			notifyStateChanged();
			fireStatus(3);
			break;
		}
		case InitSession: {
			final InitSessionPacket init = (InitSessionPacket) event;
			// Only descriptors that do not name an avatar or picture are fired from here, as
			// checksum updates for the own user.
			if (false == init.getPicture().isAvatarOrPicture()) {
				firePictureUpdate(session.getSelfUser(), init.getPicture());
			}
		}
			break;
		case Disconnect: {
			onDisconnect((DisconnectEvent) event);
			break;
		}
		case LoginFailed: {
			onSessionClose((LoginFailedPacket) event);
			break;
		}
		case Message: {
			onMessages((MessagePacket) event);
			break;
		}
		case UserAuthAccept:
		case UserAuthDecline:
		case UserAuthRequest:
			onAuthorization((ContactAuthPacket) event);
			break;
		case ContactList: {
			onContactList((ContactListPacket) event);
			break;
		}
		case ContactAdd:
		case ContactRemove:
			onContactAction((ContactListResult) event);
			break;
		case ContactMove: {
			onContactMove((ContactMovePacket) event);
			break;
		}
		case GroupRename: {
			onGroupRename((GroupRenamePacket) event);
			break;
		}
		case ContactIgnore: {
			onContactIgnore((ContactIgnore) event);
			break;
		}
		case PictureOwnerUpdate:
		case PictureUserUpdate:
		case PictureStatusUpdate:
			onPictureUpdate((com.zalrelix.eim.service.packet.PictureEvent) event);
			break;
		case PictureChecksum: {
			final PictureChecksumPacket picture = (PictureChecksumPacket) event;
			firePictureUpdate(picture.getSender(), picture.getDescriptor());
			break;
		}

		case ConferenceInvite:
		case ConferenceInviteOther:
		case ConferenceLogin:
		case ConferenceLogout:
		case ConferenceMessage:
		case ConferenceDecline:
			onConferenceEvent(event);
			break;

		case FTSessionReceive:
			onFileTransferRequest((FileTransferPacket3) event);
			break;

		case NewEmail:
			onEmailNotice((EmailNotification) event);
			break;

		case Error:
			onStateUpdateOwner((ErrorPacket) event);
			break;
		default:
			EIMLogger.getLogger().traceWarn(Loc.YIM_EVENT, "Unhandled event " + event);
			break;
		}
	}

	/**
	 * Fire event after transaction processing.
	 *
	 * @see TransactionManager
	 * @param event
	 *            for contacts
	 */
	private final void fireEvent(final NotifyEvent event) {
		// The event is delivered first; only then is the transaction manager asked whether a
		// chained step is waiting on it.
		handleEvent(event);

		if (true == transactions.hasPending(event)) {
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					// nextAction is read when the task runs, so a delayed step reflects the
					// transaction state at that moment. A null action sends nothing.
					final RequestBase action = transactions.nextAction(event);
					if (null != action) {
						try {
							sendEvent(action);
						} catch (final IOException ex) {
							EIMLogger.getLogger().traceWarn(Loc.YIM_IO_LOW, ex);
						}
					}
				}
			};
			// A timeout of 0 or less runs the step synchronously, before fireEvent returns.
			// Otherwise it runs on the account's task queue after that many milliseconds.
			final long timeout = props.getLong("EIMYimDelayTransaction");
			if (timeout > 0) {
				UidScheduler.schedule(taskQueue, task, timeout, TimeUnit.MILLISECONDS);
			} else {
				task.run();
			}
		}
	}

	private void sendAddGroup(final UidList list, final Group group) {
		if (logContactList) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "<- addGroup '" + group + "' in list " + list);
		}
		final GroupAdded event = new GroupAdded(list, getFactory().createContactId(group));
		fireEvent(event);
	}

	private void onGroupRename(final GroupRenamePacket packet) {
		if (logContactList) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "<- renameGroup '" + packet.getGroupOld() + "' -> '" + packet.getGroupNew() + '\'');
		}
		// Fires a rename only when the packet carries both the old and the new name; otherwise the
		// error is only logged.
		if (packet.hasBothGroups()) {
			final GroupRenamedEvent event = new GroupRenamedEvent(UidList.MAIN, packet.getGroupOld(), packet.getGroupNew());
			fireEvent(event);
		} else {
			EIMLogger.getLogger().traceErr(Loc.YIM_CL, "Cannot remove group: '" + packet.getGroupOld() + "' to '" + packet.getGroupNew() + '\'');
		}
	}

	/** Notify the model about a user added to the list. */
	private void sendAddUser(final UidList list, final YimUserUid user, final Group group) {
		if (logContactList) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "<- addUser '" + user + "' in group '" + group + "' and list " + list);
		}
		final UserAdded event = new UserAdded(list, getFactory().createContactEntry(user), group);
		fireEvent(event);
	}

	private void sendRemoveUser(final UidList list, final User user, final Group group) {
		if (logContactList) {
			EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "<- removeUser '" + user + "' in group '" + group + "' and list " + list);
		}
		final UserRemovedEvent remove = new UserRemovedEvent(list, user, group);
		fireEvent(remove);
	}

	private void onContactList(final ContactListPacket packet) {
		// Each group is announced before its members, so the model knows the group when the users
		// arrive. Ignored users follow, in DENY under the default group.
		for (final ContactGroup contactGroup : (Set<ContactGroup>) packet.getMainList()) {
			sendAddGroup(UidList.MAIN, contactGroup.getOwner());
			for (final YimUserUid uid : (Set<YimUserUid>) contactGroup.getUsers()) {
				sendAddUser(UidList.MAIN, uid, contactGroup.getOwner());
			}
		}
		final Set<YimUserUid> ignore = packet.getIgnoreList();
		final Group defaultGroup = getFactory().getDefaultGroupName();
		for (final YimUserUid uid : ignore) {
			sendAddUser(UidList.DENY, uid, defaultGroup);
		}
	}

	private void onContactAction(final ContactListResult packet) {
		final EventType action = packet.getEventType();
		// A success becomes an add or remove in MAIN, and any other event type throws. Failures
		// are logged and fired as failure 99 with the packet's reason.
		if (packet.isSuccess()) {
			switch (action) {
			case ContactAdd:
				sendAddUser(UidList.MAIN, packet.getUser(), packet.getGroup());
				break;
			case ContactRemove:
				sendRemoveUser(UidList.MAIN, packet.getUser(), packet.getGroup());
				break;
			default:
				throw new IllegalArgumentException("Invalid action " + action);
			}
		} else {
			final String text = packet.describeError();
			EIMLogger.getLogger().traceWarn(Loc.YIM_CL, text);
			final FailureEvent failure = new FailureEvent(99, packet.getReason(), text);
			fireEvent(failure);
		}
	}

	private void onContactMove(final ContactMovePacket packet) {
		final YimUserUid user = packet.getUser();
		final Group groupFrom = packet.getOldGroup();
		final Group groupTo = packet.getNewGroup();
		// A successful move fires UserMoved in MAIN. A failure is logged and fired as failure 99
		// with the server's reason.
		if (packet.isSuccess()) {
			if (logContactList) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "<- moveUser '" + user + "' from '" + groupFrom + "' to '" + groupTo + '\'');
			}
			final UserMoved moved = new UserMoved(UidList.MAIN, user, groupFrom, groupTo);
			fireEvent(moved);
		} else {
			final String text = packet.describeError();
			EIMLogger.getLogger().traceWarn(Loc.YIM_CL, text);
			final FailureEvent failure = new FailureEvent(99, packet.getServerReason(), text);
			fireEvent(failure);
		}
	}

	private void onContactIgnore(final ContactIgnore packet) {
		final YimUserUid user = packet.getUid();
		// A success adds the user to DENY or removes it, always under the default group. Result 12
		// is reported as a user that cannot be denied because it is in MAIN; other failures are
		// only logged.
		if (packet.isSuccess()) {
			final Group group = getFactory().getDefaultGroupName();
			if (packet.isIgnoreAction()) {
				sendAddUser(UidList.DENY, user, group);
			} else {
				final User remote = user;
				sendRemoveUser(UidList.DENY, remote, group);
			}
		} else if (packet.getResult() == 12) {
			EIMLogger.getLogger().traceErr(Loc.YIM_CL, Reason.CL_CANNOT_DENY_BECAUSE_IN_MAIN + " User: '" + user + '\'');
			fireEvent(new FailureEvent(99, Reason.CL_CANNOT_DENY_BECAUSE_IN_MAIN, "User: '" + user + '\''));
		} else {
			EIMLogger.getLogger().traceErr(Loc.YIM_CL, "Cannot change ignore status of '" + user + "'. Server response: " + packet);
		}
	}

	/** {@inheritDoc} */
	@Override
	public PictureShare getStatus(final User contact) {
		// Returns null for unknown contacts. Known contacts with no stored picture get a share of
		// type 0, which toChecksum maps to no checksum.
		final UserDetails details = db.getContactSettings(contact);
		if (null == details) {
			return null;
		}
		PictureShare news = (PictureShare) details.get(pictureKey);
		if (null == news) {
			news = new PictureShare(0, (EIMChecksum) null, null);
		}
		return news;
	}

	@Override
	public UserDetails getDetails(final User contact) {
		// The own user resolves to the account settings. Unknown contacts yield null, which is
		// logged when contact-list logging is on.
		if (null == session) {
			throw new IllegalStateException("Session is not connected");
		}
		UserDetails details = null;
		if (contact.equals(session.getSelfUser())) {
			details = db.getSettings();
		} else {
			if (db.hasContact(contact)) {
				details = db.getContactSettings(contact);
			}
			if (null == details) {
				if (logContactList) {
					EIMLogger.getLogger().traceInfo(Loc.YIM_CL, "Cannot find user: " + contact);
				}
			}
		}
		return details;
	}

	/** {@inheritDoc} */
	@Override
	public OutgoingTransferControl create(final ContactEntry contact, final Set files) {
		// The OutFileTransfer constructor rejects contacts whose protocol is not YIM.
		final YimUserUid sendTo = getYimProvider().toYimUid(contact.getUid());
		return new OutFileTransfer(session, sendTo, files);
	}

	/**
	 * Incoming file transfer.
	 *
	 */
	private static final class InFileTransfer extends AbstractProcess implements ProcessListener, IncomingTransferControl {
		private final static boolean logEvents = YimDebug.FILE_TRANSFER;

		private final Session session;
		private final TransferEndpoint transferSession;

		InFileTransfer(final Session session, final TransferEndpoint transferSession) {
			this.session = session;
			this.transferSession = transferSession;
		}

		@Override
		public void fail(final String reason) throws EIMExceptionNet {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Request cancel: " + this);
			}
			session.cancelTransfer(transferSession, reason);
		}

		@Override
		public void accept() throws EIMExceptionNet {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Request accept: " + this);
			}
			// Accept and reject share respondTransfer. Accept passes no reason and false; reject
			// passes the reason and true.
			session.respondTransfer(transferSession, null, false);
		}

		@Override
		public void reject(final String reason) throws EIMExceptionNet {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Request reject: " + this);
			}
			session.respondTransfer(transferSession, reason, true);
		}

		@Override
		public void setSaveDirectory(final File directory) {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Set destination: " + this + ": " + directory);
			}
			session.setTransferPath(transferSession, directory);
		}

		@Override
		public void onStateChanged(final TransferStatus event) {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Fire In event: " + this + ": " + event);
			}
			super.notifyState(event);
		}

		@Override
		public String toString() {
			return "<- In FT sessionFT=" + transferSession;
		}
	}

	/**
	 * Outgoing file transfer.
	 *
	 */
	private static final class OutFileTransfer extends AbstractProcess implements ProcessListener, OutgoingTransferControl {
		private final static boolean logEvents = YimDebug.FILE_TRANSFER;

		private final Session session;
		private final YimUserUid userTo;
		private final Set files;

		/**
		 * Stays null until invite. fail before invite sends nothing.
		 */
		private TransferEndpoint transferSession;

		/**
		 * Construct the transfer for {@link EIMUidService#YIM} contacts.
		 *
		 * @param session
		 *            connected session
		 * @param userTo
		 *            target contact
		 * @param files
		 *            to send
		 */
		public OutFileTransfer(final Session session, final YimUserUid userTo, final Set files) {
			this.userTo = userTo;
			// Rejects non-YIM contacts at construction, so invite never runs for them.
			if (userTo.getProtocol() != EIMUidService.YIM) {
				throw new IllegalArgumentException("FT is not supported for " + userTo);
			}
			this.session = session;
			this.files = files;
		}

		/**
		 * Invite to the transfer.
		 */
		@Override
		public void invite() throws EIMExceptionNet {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Request invite: " + this);
			}
			// The listener wraps this object, so session state changes come back through
			// onStateChanged.
			transferSession = session.createTransfer(userTo, null, files, new FileTransferListener(this));
		}

		@Override
		public void fail(final String reason) throws EIMExceptionNet {
			if (logEvents) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Request cancel: " + this);
			}
			if (null != transferSession) {
				session.cancelTransfer(transferSession, reason);
			}
		}

		protected void forwardInEvent(final TransferStatus event) {
			super.notifyState(event);
		}

		@Override
		public String toString() {
			if (null != transferSession) {
				return "-> Out FT " + transferSession + DbgEx.toString(", files:", files, 0);
			} else {
				return "-> Out FT userTo=" + userTo + DbgEx.toString(", files:", files, 0);
			}
		}

		@Override
		public void onStateChanged(final TransferStatus event) {
			super.notifyState(event);
		}
	}

	/**
	 * Listener which forward all FT events to model.
	 *
	 */
	private static final class FileTransferListener implements YimTransferListener {
		private final ProcessListener target;

		FileTransferListener(final ProcessListener target) {
			this.target = target;
		}

		@Override
		public void onSuccess(final TransferEndpoint session, final TransferSession.SessionState code) {
			final TransferState state;
			// Created is not forwarded. Both Failed and Cancelled session states reach the model
			// as TransferState.Cancelled. Unknown states throw.
			switch (code) {
			case Created:
				return;
			case Negotiate:
				state = TransferState.Negotiate;
				break;
			case Accepted:
				state = TransferState.Accepted;
				break;
			case Cancelling:
				state = TransferState.Cancelling;
				break;
			case Failed:
				state = TransferState.Cancelled;
				break;
			case Finished:
				state = TransferState.Finished;
				break;
			case Rejected:
				state = TransferState.Rejected;
				break;
			case Cancelled:
				state = TransferState.Cancelled;
				break;
			default:
				throw new IllegalArgumentException("Unknown session state: " + code);
			}
			final TransferStatus event = new TransferStatus(state);
			fireOut(event);
		}

		private void fireOut(final TransferStatus event) {
			if (YimDebug.FILE_TRANSFER) {
				EIMLogger.getLogger().traceInfo(Loc.YIM_FT, "Fire Out event: " + event);
			}
			target.onStateChanged(event);
		}

		@Override
		public void onProgress(final TransferState state, final FileInfo info, final EventTransferProgress progress) {
			// InProgress reports the file and the total count from the progress event. Failed and
			// Cancelled become status events, and any other state is ignored.
			switch (state) {
			case InProgress: {
				final TransferProgress event = new TransferProgress(info, progress.getCountTotal());
				fireOut(event);
			}
				break;
			case Failed:
				fireOut(new TransferStatus(TransferState.Failed));
				break;
			case Cancelled:
				fireOut(new TransferStatus(TransferState.Cancelled));
				break;
			default:
				break;
			}
		}

		/**
		 * Failure in the transport session.
		 *
		 * @param endpoint
		 *            transfer session
		 * @param ex
		 *            failure cause
		 */
		@Override
		public void onError(final TransferEndpoint endpoint, final Throwable ex) {
			// Transport errors reach the model as a status event carrying the endpoint description
			// and the cause.
			final TransferStatus event = new TransferStatus("FT Session error: " + endpoint, ex);
			fireOut(event);
		}
	}
}
