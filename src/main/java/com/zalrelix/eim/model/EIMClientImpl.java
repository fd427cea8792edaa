/*
 * Acts as the client object behind IClient. It turns API calls into RequestBase events for the
 * ModelSession, and turns NotifyEvents coming back from the session into updates of the
 * ContactListFacade and callbacks to the registered IClientListeners. Outgoing requests pass
 * through sendEvent, which drops them silently unless the client is online. Incoming events arrive
 * through the ModelObserver registered in the constructor, then go through dispatchEvent and
 * handleEvent to one handler per event type. The facade (clientState) holds the shared state:
 * connection state, owner, contacts and settings. The session moves the state from CONNECTING to
 * ONLINE only when it delivers a login event after connect().
 */
package com.zalrelix.eim.model;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import com.zalrelix.eim.email.IEIMManipulatorEmailBox;
import com.zalrelix.eim.model.conference.ConferenceEvent;
import com.zalrelix.eim.model.conference.ConferenceManipulator;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.CompositeEvent;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.InAuthorizationEvent;
import com.zalrelix.eim.model.event.ListEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.OwnerDetailsEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.filetransfer.FileTransferManager;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.EIMManagerDate;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.Icon;

/**
 * Plays three roles at once. It is the public IClient, it is the PictureUpdater, and it is the
 * ChangeListener that the facade calls back to push picture and owner-detail changes to the
 * service.
 */
final class EIMClientImpl implements IClient, PictureUpdater, ChangeListener {

	private static final EIMLogger logger = EIMLogger.getLogger();

	/**
	 * Each flag is read once, when the class loads, from the logger's tags and defaults to false.
	 * Changing a tag later has no effect on a running instance.
	 */
	private static final boolean logListenerEnabled = logger.getTag("LogClientListener", false);
	private static final boolean logCallsEnabled = logger.getTag("LogClientCalls", false);
  /**
   * Package-visible, unlike the other two flags, so other classes in the model package can test
   * the same event-logging switch.
   */
  static final boolean logEventsEnabled = logger.getTag("LogEvent", false);

	/**
	 * Format tag for presence messages built in setStatus. Chat messages in sendMessage use "html"
	 * instead.
	 */
	static final String PLAIN_TAG = "plain";
	
	/**
	 * Single registry behind every listener callback in this class. The connection handlers, the
	 * message handlers and ContactEventRelay all notify through it.
	 */
	private final ListenerNotifier listeners = new ListenerNotifier();
	
	private final int protocol;
	
	private final String protocolName;
	private final IEIMPropertiesIdent identification;
	private final IdFactory userRegistry;
	private final MessageCodec codec;
	
	private final ContactListFacade clientState;
	private final FileTransferManager serviceBridge;
	private final ConferenceManipulator conferenceManipulator;
	private final EmailBoxManipulator emailBoxManipulator;
	private final IContactPermissionChecker messageSender;
	private final UserStatusHandler propertiesRequester;

	/**
	 * Only a record of the last value passed to setKeepAliveInterval. It reads 0 until that is
	 * called, and the service is never asked for its own value.
	 */
	private int keepAliveInterval;
	
	private final ModelSession service;
	
	
	/**
	 * Throws NullPointerException naming the first null among nameService, identification and
	 * service. The wiring order matters. The owner User must exist before the facade, the file
	 * transfer manager and the conference manipulator, which all receive it. The facade must exist
	 * before the permission checker that wraps it.
	 */
	protected EIMClientImpl(int protocol, final String nameService, final IEIMPropertiesIdent identification, ModelSession service) {
		if (null == nameService) {
			throw new NullPointerException("nameService");
		}
		if (null == identification) {
			throw new NullPointerException("identification");
		}
		if (null == service) {
			throw new NullPointerException("service");
		}

		this.protocol = protocol;
		this.protocolName = nameService;
		this.identification = identification;
		this.service = service;
		
		// Every notification from the session enters the client here. dispatchEvent is the only
		// inbound entry point, so a new event type needs a branch in handleEvent to be handled.
		service.addListener(new ModelObserver() {
			
			@Override
			public void onContactListChanged(NotifyEvent event) {
				dispatchEvent(event);
			}
			
		});
		
		this.userRegistry = service.getFactory();
		this.codec = service.getSettings();
		
		// The owner identity is built once from the identification id. The same User instance goes
		// to the facade, the file transfer manager and the conference manipulator.
		User owner = userRegistry.createUsername(identification.getId());
		 
		// Tracks whose details are known and refreshes them. hasUser tells whether details are
		// present. addUser drops the stored details and asks the service for fresh ones with a
		// UserRef request.
		this.propertiesRequester = new UserStatusHandler() {
			@Override
			public boolean hasUser(User user) {
				// isSelf is used throughout this class to recognise the owner. The owner's
				// details count as present only while connected; a contact's count as present only
				// when its entry exists and is dirty.
				if (clientState.isSelf(user)) {
					return clientState.isConnected();
				}
				
				ContactEntry contact = clientState.getEntry(user);
				
				return null != contact && contact.isDirty();
			}

			@Override
			public void addUser(User user) throws EIMExceptionNet {
				// While not online addUser does nothing at all, so no details are cleared and none
				// are requested.
				if (false == EIMClientImpl.this.isOnline()) {
					return;
				}

				// The owner and the contacts are invalidated in different ways. For the owner the
				// whole facade state is reset. For a contact only that contact is removed, so
				// other entries stay untouched.
				if (clientState.isSelf(user)) {
					// Owner properties are just cleared
					clientState.reset();
				} else {
					// Invalidate current value of details
					clientState.removeContact(user);
				}
				
				// The request goes through sendEvent, so it obeys the same online gate as every
				// other outgoing event.
				UserRef e = new UserRef(user);
				EIMClientImpl.this.sendEvent(e);
			}
		};
		
		// Bridges contact-list changes inside the facade to client listeners. See
		// ContactEventRelay for which lists and kinds are forwarded.
		ContactEventRelay contactEvents = new ContactEventRelay();
		// This object is passed twice, once as PictureUpdater and once as ChangeListener. The
		// session then reads the contact store through the facade.
		this.clientState = new ContactListFacade(protocol, owner, userRegistry, this, this, propertiesRequester, contactEvents, service.getCaps());
		this.service.onContactEvent(this.clientState);
		
		this.serviceBridge = new FileTransferManager(this, owner, service);
		// Permission codes used with this checker in this class: 0 before sending a chat or notice
		// message, 1 for an incoming message, 2 for an outgoing file transfer, and 3 for an
		// incoming file invitation.
		this.messageSender = new ContactListPermissionChecker(clientState);
		
		// Conference requests are sent through sendEvent as well, so they are dropped silently
		// while the client is not online.
		ContactListEventHandler eventHandler = new ContactListEventHandler() {
			
			@Override
			public void handleEvent(RequestBase event) throws EIMExceptionNet {
				EIMClientImpl.this.sendEvent(event);
			}
		};
		
		this.conferenceManipulator = new ConferenceManipulator(owner, userRegistry, codec, eventHandler, service.getCaps());
		
		// Built only when the service reports Cap.EmailBox. Otherwise the field stays null and
		// getManipulatorEmailBox throws IllegalArgumentException.
		this.emailBoxManipulator = service.getCaps().isSupported(Cap.EmailBox) ? new EmailBoxManipulator() : null;
	}
	
	// ************************************
	// Own fields
	
	@Override
	public int getProtocol() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getProtocol()");
		}
		return protocol;
	}
	
	

	// ************************************
	// Implementation of functions to obtain state (immutable)
	
	@Override
	public String toString() {
		// Goes through the public getters, so each toString call also emits their trace lines when
		// call logging is on.
		return getProtocol() + " '" + getName() +  "' status: " + getStatus();
	}
	
	
	@Override
	public String getName() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getName()");
		}
		return clientState.getOwnContact().getName();
	}

	@Override
	public int getStatus() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getStatus()");
		}
		// The facade keeps an EIMState. toMainStatus converts it to the integer status the IClient
		// API uses, the same integers that setStatus accepts.
		return clientState.getContactListInfo().getState().toMainStatus();
	}

	@Override
	public Date getStatusTimeStamp() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getStatusTimeStamp()");
		}
		return clientState.getContactListInfo().getStatusTime();
	}

	@Override
	public Date getSignOnTimeStamp() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getSignOnTimeStamp()");
		}
		return clientState.getContactListInfo().getSignOnTime();
	}

	@Override
	public final Date getIdleTimeStamp() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getIdleTimeStamp()");
		}
		return clientState.getContactListInfo().getIdleTime();
	}

	// ************************************
	// Implementation of nick name

	@Override
	public final boolean setNickName(String nickName) throws IllegalArgumentException, EIMExceptionNet {
		// A change is detected by comparing with the current nickname, where two nulls count as
		// equal. For example, with the current nickname "Ann", setNickName("Ann") logs a warning
		// and returns false without sending anything. A null nickname skips validation and is sent
		// as the new value.
		String old = getNickName();
		if ((null != nickName && true == nickName.equals(old))
			|| (null == nickName && null == old)) {
			
			logger.traceWarn(Loc.GLOBAL, "Nickname is not changed: " + nickName);
			return false;
		}
		
		if (null != nickName) {
			// The registry checks the string before any event is built, so a rejected value never
			// reaches the service.
			userRegistry.validateString(nickName, 2);
		}

		// EIMExceptionNet and IllegalArgumentException are rethrown to the caller. Any other
		// failure is logged and the method returns false. True only means sendEvent returned;
		// sendEvent itself drops the request silently when the client is not online.
		try {
			sendEvent(new StatusDetails(UserDetails.nick(nickName), 2));
			return true;
		} catch (Throwable e) {
			if (e instanceof EIMExceptionNet) {
				throw (EIMExceptionNet)e;
			} else if (e instanceof IllegalArgumentException) {
				throw (IllegalArgumentException)e;
			}
			logger.traceErr(Loc.GLOBAL, "Nickname is not changed", e);
		}
		return false;
	}

	@Override
	public String getNickName() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getNickName()");
		}
		return clientState.getNickname();
	}

	// ************************************
	// Service details
	
	@Override
	public final String getPassword() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getPassword()");
		}
		return identification.getPassword();
	}

	@Override
	public final String getProtocolName() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getProtocolName()");
		}
		return protocolName;
	}

	// ************************************
	// Contact list

	@Override
	public final IManipulatorContact getManipulatorContact(int listType) {
		if (logCallsEnabled) {
			logger.traceInfo(Loc.API, "Calling: getManipulatorContact(" + listType + ')');
		}
		
		// The integer list type is mapped to a UidList before the facade hands out the manipulator
		// for that list.
		return clientState.getManipulatorContact(UidList.fromId(listType));
	}

	@Override
	public IEIMManipulatorConference getManipulatorConference() throws IllegalStateException {
		// The capability is checked on every call. The conference manipulator itself is always
		// built, whatever the capabilities.
		if (false == this.getCaps().isSupported(Cap.Conference)) {
			throw new IllegalStateException("Conference is not supported");
		}
		return this.conferenceManipulator;
	}

	@Override
	public IEIMManipulatorEmailBox getManipulatorEmailBox() throws IllegalArgumentException {
		if (null == emailBoxManipulator) {
			throw new IllegalArgumentException("Service does not support mailbox: " + this);
		}
		return emailBoxManipulator;
	}

	@Override
	public IContact getContact(int type, String nameUser) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
		if (logCallsEnabled) {
			logger.traceInfo(Loc.API, "Calling: getUidUserParticipant(" + type + ", " + nameUser + ')');
		}
		
		// The name is first turned into a User key by the registry. The contact is then looked up
		// in the list chosen by type.
		User key = this.userRegistry.createUsername(nameUser);
		return clientState.getContactInfo(key, UidList.fromId(type));
	}
	
	
	@Override
	public final IContactList getContactList() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getContactList()");
		}
		return clientState.getContactList(UidList.MAIN);
	}

	@Override
	public IContactList getPermitList() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getPermitList()");
		}
		return clientState.getContactList(UidList.PERMIT);
	}

	@Override
	public IContactList getDenyList() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getDenyList()");
		}
		return clientState.getContactList(UidList.DENY);
	}

	/**
	 * No call trace is logged here. Validation and any state or network errors come from the
	 * facade.
	 */
	@Override
	public boolean setPermitMode(int mode) throws EIMExceptionNet, IllegalArgumentException, IllegalStateException {
		return clientState.setPermitMode(mode);
	}

	@Override
	public int getPermitMode() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getPermitMode()");
		}
		return clientState.getPermitMode();
	}
	

	// ************************************
	// Implementation of IClient::IListenerBroadcaster

	@Override
	public void addListener(IClientListener listener) {
	  // Registration and removal are delegated to the shared ListenerRegistry, which every later
	  // notification walks.
	  listeners.register(listener);
	}

	@Override
	public void removeListener(IClientListener listener) {
	  listeners.unregister(listener);
	}


	// ************************************
	// IService connection maintenance

	@Override
	public final boolean connect(final IPropertiesConnection connectProperties) throws NullPointerException, IllegalArgumentException, EIMExceptionNet {
		// A second connect while online returns false instead of throwing. Only the online state
		// is tested here, so this guard does not react to the other states.
		if (isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Client is already connected: " + this);
			return false;
		}
		
		String host = connectProperties.getHostName();
		int port = connectProperties.getPort();
		// A null or empty host falls through to the exception at the end of the method. The port
		// is checked only once a host is present, and 0 is accepted because only negative values
		// are rejected.
		if (null != host && host.length() > 0) {
      if (port < 0) {
        throw new IllegalArgumentException("port must not be negative " + connectProperties);
      }
			
			if (logger.canLogInfo(Loc.API)) {			
				logger.traceInfo(Loc.API, "Connect with: " + connectProperties);
			}
			// Lists from any earlier session are cleared and the conference is marked available
			// before the state becomes CONNECTING and the service is started.
			clientState.clearLists();
			conferenceManipulator.setAvailable();
			
			clientState.setState(EIMState.CONNECTING);
			// If the service fails to connect, the state goes back to OFFLINE and the original
			// exception is rethrown. A failure while resetting the state is only logged, so it
			// cannot hide the network error. Returning true means the attempt has started; ONLINE
			// is set later by the login event.
			try {
				service.connect(connectProperties);
			} catch (EIMExceptionNet e) {
				try {
					clientState.setState(EIMState.OFFLINE);
				} catch (Exception se) {
		      logger.traceErr(Loc.GLOBAL, se);
        }
        throw e;
			}
			
			return true;
		}
		throw new IllegalArgumentException("host must not be null " + connectProperties);
	}
	
	@Override
	public PropertiesConnection getPropertiesConnectDefault() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getPropertiesConnectDefault()");
		}
		return this.service.getPropertiesConnection();
	}
	
	@Override
	public final void disconnect() {
		// Returns early in any state whose isDisconnect is true, which the log text ties to both
		// disconnected and disconnecting.
		if (clientState.getContactListInfo().getState().isDisconnect()) {
			logger.traceErr(Loc.GLOBAL, "Client is already disconnected (or currently disconnecting) : " + this);
			return;
		}
	
		// Teardown order: the cached pictures are dropped and the conference is closed first, then
		// the state becomes DISCONNECTING, and only then is the service told. A failure from the
		// service is logged, so this method never throws EIMExceptionNet.
		clientState.getPictureManager().clearCache();
		
		conferenceManipulator.disconnect();
		
		clientState.setState(EIMState.DISCONNECTING);

		try {
			this.service.disconnect();
		} catch (EIMExceptionNet e) {
      logger.traceErr(Loc.GLOBAL, "Could not disconnect", e);
		}
	}


	// ************************************
	// IService properties
	
	@Override
	public final boolean setKeepAliveInterval(int keepAliveInterval) {
    // The value is stored without validation and handed to the service's keep-alive.
    this.keepAliveInterval = keepAliveInterval;
    // The result of the service call is returned as given. The local field is updated even when
    // the service rejects the value.
    return service.setKeepAliveInterval(keepAliveInterval);
	}
	
	/**
	 * Returns only the stored value, not one read from the service.
	 */
	protected final int getKeepAliveInterval2() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getKeepAliveInterval()");
		}
		return this.keepAliveInterval;
	}

	@Override
	public final boolean isOnline() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: isOnline()");
		}
		// Every online gate in this class goes through this check of the facade's presence info.
		return clientState.getContactListInfo().isOnline();
	}

	// ************************************
	// Messaging and group manipulations

	@Override
	public final boolean sendMessage(IMessage message) throws NullPointerException, EIMExceptionNet {
    if (logCallsEnabled) {			
      logger.traceInfo(Loc.API, "Calling: sendMessage(" + message + ')');
    }
		// The checks run in this order: null message, sender must be the owner, client must be
		// online, and recipient must not be the owner. A sender other than the owner throws even
		// while offline, because that check comes before the online test.
		if (null == message) {
			throw new NullPointerException("message");
		}

		User sender = this.userRegistry.createUsername(message.getSender());
		if (false == clientState.isSelf(sender)) {
			throw new IllegalArgumentException("Message sender can be only owner "
				+ clientState.getOwnContact()
				+ ", not by " + message.getSender()
				+ " [" + sender + ']');
		}
		
		if (false == isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Cannot send message on not online state: " + clientState.getContactListInfo());
			return false;
		}
		
		User receiver = this.userRegistry.createUsername(message.getRecipient());
		
		if (true == clientState.isSelf(receiver)) {
			// Sending a message to yourself is not allowed
			throw new IllegalArgumentException("Message cannot be send to yourself: " + message);
		}

		int type = message.getType();
		
		// Types 5, 6 and 7 skip the permission check before the switch. Every other type,
		// including 20 and unsupported ones, is checked with code 0 first, so an unsupported type
		// can fail on permission before reaching the default branch.
		if (type != 5 && type != 6 && type != 7) {
			messageSender.checkPermission(0, receiver);
		}
		
		RequestBase e = null;
		switch (type) {
		// Type 1 only adds a warning. It then falls through and is sent exactly like types 0 and
		// 2.
		case 1:
			logger.traceWarn(Loc.GLOBAL, "This message type cannot be send out");
			// falls through
			
		case 0:
		case 2: {
			// The text is wrapped as html and passed through the codec, and the encoded copy is
			// what gets sent. Only type 2 sets the final boolean of MessageSentEvent.
			Message msg = new Message(message.getMessage(), "html");
			Message msg2 = codec.encode(msg);
			
			e = new MessageSentEvent(msg2, receiver, message.getTimeStamp(), 2 == type);
			break;
		}
			
		// With Cap.Auth, type 5 becomes RequestEvent 1. Without it, the recipient is added to list
		// 2 under the default group and the method returns true without any request event. Type 6
		// below does the same with RequestEvent 2 and list 3.
		case 5:
			if (service.getCaps().isSupported(Cap.Auth)) {
				e = new RequestEvent(1, receiver, message.getMessage());
			} else {
				getManipulatorContact(2).addContactToList(receiver.getName(),
          this.userRegistry.getDefaultGroupName().getName(), null);
				return true;
			}
			break;

		case 6:
			if (service.getCaps().isSupported(Cap.Auth)) {
				e = new RequestEvent(2, receiver, message.getMessage());
			} else {
				getManipulatorContact(3).addContactToList(receiver.getName(),
          this.userRegistry.getDefaultGroupName().getName(), null);
				return true;
			}
			break;
			
		// Type 7 has no fallback without Cap.Auth and returns false.
		case 7:
			if (service.getCaps().isSupported(Cap.Auth)) {
				e = new RequestEvent(3, receiver, message.getMessage());
			} else {
				logger.traceWarn(Loc.GLOBAL, "Service does not support authorization");
				return false;				
			}
			break;
			
		// Types 10, 11 and 12 become UserTo codes 1, 2 and 3. handleNotification maps incoming
		// notices back the other way, 1, 2 and 3 to 10, 11 and 12. Type 12 also needs Cap.Nudge on
		// both paths.
		case 10:
			e = new UserTo(1, receiver, message.getTimeStamp());
			break;
			
		case 11:
			e = new UserTo(2, receiver, message.getTimeStamp());
			break;
			
		case 12:
			if (service.getCaps().isSupported(Cap.Nudge)) {
				e = new UserTo(3, receiver, message.getTimeStamp());
			} else {
				logger.traceWarn(Loc.GLOBAL, "Nudge is not supported: " + this);
				return false;
			}
			break;

		// Type 20 does not send a message. Its text is applied as the owner's status 13 through
		// setStatus, and a null text returns false.
		case 20:
			String text = message.getMessage();
			if (null != text) {
				setStatus(13, text);
				return true;
			}
			return false;
		// Any other type throws, though only after the permission check above has passed.
		default:
			throw new IllegalArgumentException("Message type is not supported : " + type);
		}
		
		if (null != e) {
			if (logEventsEnabled) {			
				logger.traceInfo(Loc.GLOBAL, "Request send message event: " + e);
			}

			// Unlike setStatus, an IllegalArgumentException raised while sending is logged and
			// turned into false here. Only EIMExceptionNet is rethrown.
			try {				
				sendEvent(e);
			} catch (Throwable e1) {
				if (e1 instanceof EIMExceptionNet) {
					throw (EIMExceptionNet)e1;
				}
				logger.traceErr(Loc.GLOBAL, "Message is not sent", e1);
				return false;
			}
			return true;
		}
		return false;
	}


	// ************************************
	// Plain text mode ("no codes" mode)

	@Override
	public final boolean isPlainTextMode() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: isPlainTextMode()");
		}
		// Plain text mode lives in the shared codec, so it affects both the encoding of outgoing
		// messages and the decoding of incoming ones.
		return codec.isTextMode();
	}

	@Override
	public final boolean setPlainTextMode(boolean mode) {
		return codec.setTextMode(mode);
	}
	
	// ************************************
	// Presence

	@Override
	public final boolean setStatus(int status, String message) throws IllegalArgumentException, EIMExceptionNet {
		// The requested integer is mapped to an EIMState first. Asking for an intermediate state
		// throws. If the current state is intermediate, the call returns false instead, for
		// example while CONNECTING.
		EIMState p = EIMState.fromMainStatus(status);
		
		if (p.isIntermediate()) {
			throw new IllegalArgumentException("Cannot presence state to intermedite: " + p);
		}

		PresenceStatus current = clientState.getContactListInfo();
		EIMState s = current.getState();
		if (s.isIntermediate()) {
			// Cannot change presence while in intermediate state
			logger.traceWarn(Loc.GLOBAL, "Cannot change presence during intermediate state: " + s);
			return false;
		}

		
		// Owner's sign off
		if (p == EIMState.OFFLINE) {
			logger.traceWarn(Loc.GLOBAL, "Disconnect via setStatus(OFFLINE)");
			disconnect();
			return true;
		}
		else if (status == 1 && false == s.isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Cannot connect via setStatus(ONLINE). Use connect() instead.");
			return false;
		}

		// A null message stays null. Otherwise it is tagged plain and system-encoded with channel
		// 0, the same channel handleOwnerStatus and handleContactStatus decode with.
		Message msg = (null == message)
        ? null
        : codec.encodeSystem(0, new Message(message, PLAIN_TAG));

    PresenceStatus newStatus = new PresenceStatus(p, msg);
		
		if (logEventsEnabled) {			
			logger.traceInfo(Loc.GLOBAL, "Request change owner's status to: " + newStatus);
		}

		// EIMExceptionNet and IllegalArgumentException are rethrown; other failures are logged and
		// the method returns false.
		try {
			sendEvent(new StatusEvent(newStatus));
      return true;
    } catch (Throwable e) {
			if (e instanceof EIMExceptionNet) {
				throw (EIMExceptionNet)e;
			} else if (e instanceof IllegalArgumentException) {
				throw (IllegalArgumentException)e;
			}
			logger.traceErr(Loc.GLOBAL, "Status is not changed", e);
		}
		return false;
	}

	@Override
	public final String getCustomAwayMessage() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getCustomAwayMessage()");
		}

    Message msg = clientState.getContactListInfo().getMessage();
		
		// The text comes from the presence already stored in the facade. When that presence has no
		// message the result is null.
		return msg == null ? null : msg.getText();
	}

	// ************************************
	// Picture

	@Override
	public IEIMPictureData getPictureData(boolean force) throws EIMExceptionNet {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getPictureData(" + force + ')');
		}
		// The owner's picture comes from the facade's picture manager, and force is passed on
		// unchanged.
		return clientState.getPictureManager().getPictureData(clientState.getOwnContact(), force);
	}

	@Override
	public boolean isValidPictureChecksum(String checksum) throws EIMExceptionNet {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: isValidPictureChecksum(" + checksum + ')');
		}
		return clientState.getPictureManager().isPictureCached(clientState.getOwnContact(), checksum);
	}

	@Override
	public boolean setAvatar(Icon pictureIcon) throws EIMExceptionNet {
		// An unsupported capability throws UnsupportedOperationException. Once the capability
		// check passes, every failure from the picture manager is caught, including
		// EIMExceptionNet because it is a Throwable, and is logged before returning false.
		if (false == getCaps().isSupported(Cap.SetPicture)) {
			throw new UnsupportedOperationException("Set avatar is not supported" + this);
		}

		try {
			clientState.getPictureManager().setOwnerPicture(pictureIcon);
			return true;
		}
		catch (IOException e) {
			logger.traceErr(Loc.PICT, e);
		}
		catch (Throwable e) {
			logger.traceErr(Loc.PICT, e);
		}
		return false;
	}

	// ************************************
	// Client capabilities

	@Override
	public IEIMCaps getCaps() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getCaps()");
		}
		return service.getCaps();
	}

	// ************************************
	// Implementation of file transfer

	@Override
	public void addFileTransferInvitationListener(IFileTransferInvitationListener listener) {
		// When the service lacks Cap.FTMain, adding or removing listeners is silently ignored.
		if (getCaps().isSupported(Cap.FTMain)) {			
			serviceBridge.addInvitationListener(listener);
		}
	}

	@Override
	public void removeFileTransferInvitationListener(IFileTransferInvitationListener listener) {
		if (getCaps().isSupported(Cap.FTMain)) {			
			serviceBridge.removeInvitationListener(listener);
		}
	}

	@Override
	public IFileTransferOutgoing createFileTransferOutgoing(String nameUserTo, String[] names) throws IllegalStateException {
		// The checks run in this order: capability, permission code 2, recipient must be an
		// authorized contact in the main list, and recipient must not be the owner. An owner who
		// is not an authorized main-list contact is therefore reported as a user that does not
		// exist.
		if (false == getCaps().isSupported(Cap.FTMain)) {
			throw new IllegalStateException("FileTransfer is not supported " + this);
		}

		User u = userRegistry.createUsername(nameUserTo);
		
		messageSender.checkPermission(2, u);
		ContactEntry entry = clientState.getAuthorizedContact(u, UidList.MAIN);
		if (entry == null) {
			throw new IllegalArgumentException("User does not exist: " + nameUserTo);
		}

		if (true == clientState.isSelf(u)) {
			throw new IllegalArgumentException("File(s) cannot be sent to yourself: " + nameUserTo);
		}
		
		return serviceBridge.sendFiles(entry, names);
	}

	// ************************************
	// Owner properties

	@Override
	public String getProperty(String key) throws NullPointerException {
		if (logCallsEnabled) {
			logger.traceInfo(Loc.API, "Calling: getProperty(" + key + ')');
		}
		// Reads one owner setting from the facade by key.
		return clientState.getSettings().getString(key);
	}

	@Override
	public Map getProperties() {
		if (logCallsEnabled) {
			logger.traceInfo(Loc.API, "Calling: getProperties()");
		}
    // When not connected, the settings are reset and a refresh is requested before reading.
    // requestProperties goes through addUser, which returns at once unless online. So while
    // offline only the reset happens before the known values are read.
    boolean disconnected = false == clientState.isConnected();

    if (disconnected) {
			// If disconnected then request properties immediately
			clientState.reset();
			try {
				requestProperties();
			} catch (EIMExceptionNet e1) {
        logger.traceErr(Loc.GLOBAL, e1);
      }
		}
		
		return clientState.getSettings().getKnownValues();
	}

	@Override
	public void requestProperties() throws EIMExceptionNet {
		// Let the UserStatusHandler refresh the owner's properties
		if (null != propertiesRequester) {			
			// Delegates to addUser for the owner. When online, this resets the owner state and
			// sends a UserRef request; when offline it does nothing.
			propertiesRequester.addUser(clientState.getOwnContact());
		}
	}

	@Override
	public boolean changePropertiesOwner(Map props, int operationType) throws NullPointerException, EIMExceptionNet {
		if (null == props) {
			throw new NullPointerException("props");
		}
		// The operation type is validated before the online check, so an invalid type throws even
		// while offline.
		UserDetails.checkOperation(operationType);
		
		if (false == isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Cannot change properties in status: " + clientState.getContactListInfo());
			return false;
		}

    if (logEventsEnabled) {
      logger.traceInfo(Loc.GLOBAL,
          DbgEx.toString("Request change owner details: operation=" + operationType, props, 0));
    }
		
		// The map is wrapped in UserDetails and sent with the operation. Returning true means the
		// request was handed to sendEvent.
		UserDetails details = new UserDetails(props);
		sendEvent(new StatusDetails(details, operationType));
		return true;
	}

	@Override
	public boolean changePropertiesUser(String nameUser, Map props, int operationType) throws NullPointerException, EIMExceptionNet {
		if (null == props) {
			throw new NullPointerException("props");
		}
		if (null == nameUser) {
			throw new NullPointerException("nameUser");
		}
		UserDetails.checkOperation(operationType);
		
		if (false == isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Cannot change properties in status: " + clientState.getContactListInfo());
			return false;
		}


    if (logEventsEnabled) {
      logger.traceInfo(Loc.GLOBAL,
          DbgEx.toString("Request change user '" + nameUser + "' details: operation=" + operationType, props, 0));
    }

    UserDetails newProps = new UserDetails(props);
    // The name becomes a User through the registry. Nothing here checks that this user is in the
    // contact list.
    User id = userRegistry.createUsername(nameUser);
    
		sendEvent(new UserDetailsEvent(id, newProps, operationType));
		return true;
	}


	// ************************************
	// Private functions
	
	MessageCodec getCodec() {
		if (logCallsEnabled) {			
			logger.traceInfo(Loc.API, "Calling: getCodecMessage()");
		}
		return codec;
	}

	/**
	 * The single gate for outgoing requests. When not online it logs and returns normally, so
	 * callers cannot tell a dropped request from a sent one.
	 */
	private void sendEvent(final RequestBase event) throws EIMExceptionNet {
		if (false == isOnline()) {
			logger.traceErr(Loc.GLOBAL, "Cannot send event to the service on not online state: " + clientState.getContactListInfo());
			return;
		}
		service.handleEvent(event);
	}
	
	/**
	 * Flattens one level of CompositeEvent and hands each element to handleEvent in order. Null
	 * elements are logged and skipped. A composite nested inside a composite reaches handleEvent
	 * and throws IllegalArgumentException.
	 */
	private void dispatchEvent(NotifyEvent event) {
		if (event instanceof CompositeEvent) {
			Enumeration es = ((CompositeEvent) event).elements();
			while (es.hasMoreElements()) {
				//check each element against null to avoid NPE
				NotifyEvent ee = (NotifyEvent) es.nextElement();
				if (null != ee) {					
					handleEvent(ee);
				} else {
					logger.traceWarn(Loc.GLOBAL, "Null element event in composite event" + event);
				}
			}
		} else {
			handleEvent(event);
		}
	}

	private void handleEvent(NotifyEvent event) {
		if (event instanceof CompositeEvent) {
			throw new IllegalArgumentException("Use onReceiveEvent instead");
		}
		
    if (logEventsEnabled) {
      logger.traceInfo(Loc.GLOBAL, "Received event: " + event);
    }

    // --- Dispatch event to handler by its type ---
    if (event instanceof ClosedOrLogin) {
      handleSessionEvent((ClosedOrLogin) event);
    } else if (event instanceof MessageEvent) {
			handleIncomingMessage((MessageEvent) event);
		} else if (event instanceof OwnerStatusEvent) {
			handleOwnerStatus((OwnerStatusEvent) event);
		} else if (event instanceof OwnerDetailsEvent) {
			handleOwnerDetails((OwnerDetailsEvent) event);
		} else if (event instanceof UserStatus) {
			handleContactStatus((UserStatus) event);
		} else if (event instanceof UserOperation) {
			handleContactDetails((UserOperation) event);
		} else if (event instanceof UserNotice) {
			handleNotification((UserNotice) event);
		} else if (event instanceof FailureEvent) {
			handleSystemMessage((FailureEvent) event);

    } else if (event instanceof InAuthorizationEvent) {
			handleAuthorization((InAuthorizationEvent) event);
		} else if (event instanceof PictureSet) {
			handleAvatar((PictureSet) event);
		} else if (event instanceof UserChecksum) {
			handlePictureChecksum((UserChecksum) event);
		} else if (event instanceof ListEvent) {
			forwardStateEvent((ListEvent) event);
		} else if (event instanceof FileTransferEvent2) {
			handleFileTransferInvitation((FileTransferEvent2) event);
    } else if (event instanceof ConferenceEvent) {
      handleConferenceEvent((ConferenceEvent)event);
		} else if (event instanceof EmailInEvent) {
			handleEmailNotification((EmailInEvent)event);
		} else {
			logger.traceWarn(Loc.GLOBAL, "Unknown event " + event);
		}
	}
	
	/**
	 * Only the closed and login states are handled; any other state value is ignored.
	 */
	private void handleSessionEvent(ClosedOrLogin event) {
    switch (event.getState()) {
      case ClosedOrLogin.STATE_CLOSED:
        // --- Get reason of session closing ---
        int reason = event.getReason();

        if (reason != ClosedOrLogin.REASON_CLOSED_ON_PURPOSE) {
          logger.traceWarn(Loc.GLOBAL,
              "Received disconnected event with reason " + reason + " - "
              + event.getReasonText(), event.getCause());
        }

        IMessage.Reason rs = null;
        IClientListener.ReasonClose rc;
                
				// Maps the session reason to a ReasonClose for connectionLost. Some reasons also
				// get an IMessage.Reason: login elsewhere and every login error except the unknown
				// one. Those produce an admin message first. An unmapped reason throws before the
				// state changes, so the client stays in its current state.
				switch(reason) {
          case ClosedOrLogin.REASON_CLOSED_ON_PURPOSE:
            rc = IClientListener.ReasonClose.ON_PURPOSE;
            break;

          case ClosedOrLogin.REASON_CLOSED_UNKNOWN:
            rc = IClientListener.ReasonClose.UNKNOWN;
            break;

          case ClosedOrLogin.REASON_CLOSED_LOGGED_IN_ELSEWHERE:
            rc = IClientListener.ReasonClose.LOGGED_IN_ELSWHERE;
            rs = IMessage.Reason.LOGIN_ELSWHERE;
            break;

          case ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION:
            rc = IClientListener.ReasonClose.IO_EXCEPTION;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_UNKNOWN:
            rc = IClientListener.ReasonClose.LOGIN_ERR_UNKNOWN;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_USERNAME:
            rc = IClientListener.ReasonClose.LOGIN_ERR_USERNAME;
            rs = IMessage.Reason.LOGIN_USERNAME;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD:
            rc = IClientListener.ReasonClose.LOGIN_ERR_PASSWORD;
            rs = IMessage.Reason.LOGIN_PASSWORD;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_LOCKED:
            rc = IClientListener.ReasonClose.LOGIN_ERR_LOCKED;
            rs = IMessage.Reason.LOGIN_LOCKED;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_ALREADY:
            rc = IClientListener.ReasonClose.LOGIN_ERR_ALREADY;
            rs = IMessage.Reason.LOGIN_ALREADY;
            break;            

          case ClosedOrLogin.REASON_LOGIN_ERR_TEMP_UNAVAILABLE:
            rc = IClientListener.ReasonClose.LOGIN_ERR_TEMP_UNAVAILABLE;
            rs = IMessage.Reason.LOGIN_TEMP_UNAVAILABLE;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_CONNECTING_TOO_MUCH:
            rc = IClientListener.ReasonClose.LOGIN_ERR_CONNECTING_TOO_MUCH;
            rs = IMessage.Reason.LOGIN_CONNECTING_TOO_MUCH;
            break;

          case ClosedOrLogin.REASON_LOGIN_ERR_CLIENT_TOO_OLD:
            rc = IClientListener.ReasonClose.LOGIN_CLIENT_TOO_OLD;
            rs = IMessage.Reason.LOGIN_CLIENT_TOO_OLD;
            break;

					default:
						throw new IllegalArgumentException("Unknown close reason: " + reason);
				}

        // For example, REASON_LOGIN_ERR_PASSWORD first delivers a message with reason
        // LOGIN_PASSWORD. The state then becomes OFFLINE, and connectionLost reports
        // LOGIN_ERR_PASSWORD. A failure while delivering the message is logged and does not stop
        // the disconnect.
        if (null != rs) {
          try {
            EIMMessage msg = new EIMMessage(
                false, getName(),
                rs.toString(),
                EIMManagerDate.getInstance().getNow(), rs);

            listeners.notifyIncomingMessage(this, msg);
          } catch (Throwable e) {
            logger.traceErr(Loc.GLOBAL, e);
          }
        }

        // The state is set before connectionLost is sent, so listeners that query the client in
        // the callback already see it offline.
        clientState.setState(EIMState.OFFLINE);
				listeners.notifyConnectionLost(this, rc);
				break;

      case ClosedOrLogin.STATE_LOGIN:
				// ONLINE is set before listeners hear owner notification 1. The default groups are
				// added after that notification.
				clientState.setState(EIMState.ONLINE);
				listeners.notifyOwnerNotification(this, 1);

				clientState.addDefaultGroups();
				break;
    }
	}


	private void handleIncomingMessage(MessageEvent event) {
		// Messages received while not online are dropped. The permission check with code 1 uses
		// the raw sender id, before resolveUser runs.
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't receive message when offline");
			return;
		}
		messageSender.checkPermission(1, event.getUserFrom());		

		Message msg = event.getBody();
		// Only the text is taken from the decoded message. The timestamp is read from the original
		// body.
		msg = codec.decode(msg);
		String text = msg.getText();
		
		User sender = resolveUser(event.getUserFrom());
		
		// Encrypted messages get 1 as the first argument and plain ones 0. The sender name comes
		// from the contact-list entry when one exists.
		EIMMessage m = new EIMMessage((event.isEncrypted()
			? 1
			: 0)
			, sender.getName(),
			clientState.getOwnContact().getName(),
			text, event.getBody().getTimestamp());
		
		listeners.notifyIncomingMessage(this, m);
	}
	
	/**
	 * If the id belongs to a known contact with an entry, that entry's own User object is
	 * returned. Otherwise the incoming id comes back unchanged. handleFileTransferInvitation
	 * depends on this and compares the result by reference.
	 */
	private User resolveUser(User id) {
		if (clientState.hasContact(id)) {
			ContactEntry contact = clientState.getEntry(id);
			if (null != contact) {
				id = contact.getUid();
			}
		}
		return id;
	}

	
	private void handleOwnerStatus(OwnerStatusEvent event) {
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change status when offline");
			return;
		}

		// Decoding message
		PresenceStatus e = event.getStatus();
		
		Message msg = e.getMessage();
		// The counterpart of setStatus's encodeSystem on channel 0. The decoded message replaces
		// the original inside the same PresenceStatus before the facade stores it.
		Message d1 =  codec.decodeSystem(0, msg);

		e.setStatus(e.getState(), d1);
		// Set up new state
		clientState.setPresence(e);

		// Dispatch to user
		listeners.notifyOwnerNotification(this, 1);
	}

	private void handleOwnerDetails(OwnerDetailsEvent event) {
		// Details read during the login (CONNECTING) are kept; listeners hear of changes once
		// online.
		if (clientState.getContactListInfo().getState().isDisconnect()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change owner details when offline");
			return;
		}

		// The facade applies the owner details with the operation carried by the event.
		clientState.updateGroup(event.getDetails(), event.getOperation());

		if (isOnline()) {
			listeners.notifyOwnerNotification(this, 0);
		}
	}
	
	private void handleContactStatus(UserStatus event) {
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change contact status when offline");
			return;
		}
		
		PresenceStatus e = event.getStatus();

		// Decoding message
		Message msg = e.getMessage();

		// Contact presence messages are decoded on the same channel as the owner's, then the
		// facade updates the contact.
		Message d1 = codec.decodeSystem(0, msg);

    e.setStatus(e.getState(), d1);

		// Set up new state
		clientState.handleContactListEvent(event);
	}
	
	private void handleContactDetails(UserOperation event) {
		// Details read during the login (CONNECTING) are kept.
		if (clientState.getContactListInfo().getState().isDisconnect()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change contact details when offline");
			return;
		}

		// Applied during CONNECTING too, unlike the contact status handler, which needs the client
		// online.
		clientState.handleContactGroupEvent(event);
	}

	private void handleNotification(UserNotice event) {
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't receive notification when offline");
			return;
		}
		
		// Incoming notice types 1, 2 and 3 become message types 10, 11 and 12. For example, a
		// notice of type 2 from a known contact reaches listeners as a type 11 message with null
		// text. Type 3 is dropped when the service lacks Cap.Nudge.
		int type = 0;
		if (1 == event.getType()) {
			type = 10;
		} else if (2 == event.getType()) {
      type = 11;
    } else if (3 == event.getType()) {
			if (false == getCaps().isSupported(Cap.Nudge)) {
				logger.traceWarn(Loc.GLOBAL, "Nudge is not supported: " + this);
				return;
			}
			type = 12;
		} else {
			logger.traceWarn(Loc.GLOBAL, "Invalid notification type: " + event.getType());
			return;
		}
		
		User sender = resolveUser(event.getUserFrom());
		
		EIMMessage m = new EIMMessage(type,
			sender.getName(),
			clientState.getOwnContact().getName(),
			null,
			event.getTimestamp());
		
		listeners.notifyIncomingMessage(this, m);
	}

	
	private void handleAvatar(PictureSet event) {
		// Pictures read during the login (CONNECTING) are kept; listeners hear of changes once
		// online.
		if (clientState.getContactListInfo().getState().isDisconnect()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change contact avatar when offline");
			return;
		}
		
		// Listeners are notified only when the own picture actually changed.
		if (clientState.handlePictureEvent(event) && isOnline()) {
			listeners.notifyOwnerNotification(this, 2);
		}
	}

	private void handlePictureChecksum(UserChecksum event) {
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't change contact picture checksum when offline");
			return;
		}

		// A checksum change that the facade reports as handled is announced with the same owner
		// notification type 2 as a picture change.
		if (clientState.handleContactPictureEvent(event)) {
			listeners.notifyOwnerNotification(this, 2);
		}
	}
	
	private void forwardStateEvent(ListEvent event) {
		// List events are handled in every connection state, with no online check.
		clientState.handleEvent(event);
	}

	private void handleFileTransferInvitation(FileTransferEvent2 event) {
		if (false == getCaps().isSupported(Cap.FTMain)) {
			logger.traceErr(Loc.FT, "Service reports that FT is not supported");
			return;
		}

		// A new event is built only when resolveUser returned a different User object, so the
		// invitation carries the contact-list identity. Permission code 3 is then checked on that
		// resolved sender.
		User sender = resolveUser(event.getUser());
		if (sender != event.getUser()) {
			event = new FileTransferEvent2(
				sender,
				event.getType(),
				event.getTime(),
				event.getMessage(),
				event.getFiles(),
				event.getProcessor());
		}
		
		messageSender.checkPermission(3, sender);
		serviceBridge.onInvitation(event);
	}

	private void handleAuthorization(InAuthorizationEvent event) {
		// Incoming authorization types 1, 2 and 3 become message types 5, 6 and 7, the reverse of
		// the RequestEvent codes sendMessage uses. Other types stay at -1 and are only logged. No
		// online check is made, and the timestamp is the current time.
		int type = -1;
		switch (event.getType()) {
		case 1:
			type = 5;
			break;

		case 2:
			type = 6;
			break;

		case 3:
			type = 7;
			break;

		default:
			break;
		}
		
		if (type > 0) {
			User sender = resolveUser(event.getUser());
			EIMMessage msg = new EIMMessage(type,
				sender.getName(),
				clientState.getOwnContact().getName(),
				event.getMessage(),
				EIMManagerDate.getInstance().getNow());

			listeners.notifyIncomingMessage(this, msg);
		} else {
			logger.traceWarn(Loc.GLOBAL, "Invalid authorization event type" + event.getType());
		}
	}

	
	
	// =============== Handling Conference Events =============================
	private void handleConferenceEvent(ConferenceEvent event) {
		// Conference events are dropped when the service lacks the capability, even though the
		// manipulator always exists.
		if (false == this.getCaps().isSupported(Cap.Conference)) {
			logger.traceErr(Loc.CONF, "Service reports that not support Conference " + this);
			return;
		}

		conferenceManipulator.handleEvent(event);
	}
	//========================================================================================
	
	private void handleEmailNotification(EmailInEvent event) {
		if (false == isOnline()) {
			logger.traceWarn(Loc.GLOBAL, "Can't receive email notification on state " + 
        clientState.getContactListInfo());
			return;
		}
		
		// The event is forwarded only while online. The manipulator turns it into counts for the
		// mailbox listeners.
		emailBoxManipulator.handleEvent(event);
	}
	/**
	 * Failures are delivered in any connection state. A failure without a reason is reported with
	 * reason UNKNOWN. If delivery to listeners fails, the error is only logged.
	 */
	private void handleSystemMessage(FailureEvent event) {
		logger.traceWarn(Loc.GLOBAL, event.getMessage(), event.getCause());

		try {
			// A failure code of 98 sets the boolean first argument of the message. The reason
			// falls back to UNKNOWN as the comment above describes.
			EIMMessage m = new EIMMessage(
				event.getCode() == 98, getName(),
				event.getMessage(), EIMManagerDate.getInstance().getNow(),
				null != event.getReason() ? event.getReason() : IMessage.Reason.UNKNOWN);

			listeners.notifyIncomingMessage(this, m);
		} catch (Throwable e) {
			logger.traceErr(Loc.GLOBAL, e);
		}
	}


	// ************************************************
	// Implementation of Picture Updater interface
	@Override
	public void updateAvatarChecksum(User user, EIMChecksum checksum) throws EIMExceptionNet {
		// The owner's online state comes from the presence info. A contact must have an entry in
		// the list or the call throws IllegalArgumentException. For example, an offline contact on
		// a service without Cap.OfflinePicture throws IllegalStateException and nothing is sent.
		boolean online;
		
		if (clientState.isSelf(user)) {
			online = clientState.getContactListInfo().isOnline();
		} else {
			// Check if user is online
			ContactEntry contact = clientState.getEntry(user);
			if (null == contact) {
				throw new IllegalArgumentException("Cannot get picture for user which is not in CL: " + user);
			}
			online = contact.getStates().isOnline();
		}
		if (false == this.service.getCaps().isSupported(Cap.OfflinePicture) && false == online) {
			throw new IllegalStateException("Cannot request picture for offline user " + user);
		}
		
		sendEvent(new UserChecksumEvent(user, checksum));
	}

	@Override
	public void updatePicture(PictureData pictureData) throws EIMExceptionNet {
		// The owner picture is sent through sendEvent, so it is dropped silently when the client
		// is not online.
		sendEvent(new PictureEvent(pictureData));
	}
	
	
	@Override
	public void onDetailsChanged(GroupEvent event) throws EIMExceptionNet {
		// Unlike sendEvent, which drops silently, this throws IllegalStateException when the
		// client is not online, so the facade learns that the change was not sent.
		if (false == isOnline()) {
			throw new IllegalStateException("Client is not connected yet)");
		}
		sendEvent(event);
	}

	// ************************************************
	// Data helpers
	private static final class ListenerNotifier extends ListenerRegistry {
		
		/**
		 * Each notify method wraps its callback in a ListenerAction whose invoke casts to
		 * IClientListener. The shared registry then calls it once per registered listener.
		 * Messages that EIMMessage.isMessageAdmin accepts go to adminMessage and are always logged
		 * as warnings. Other messages go to incomingMessage and are logged only when listener
		 * logging is on.
		 */
		public void notifyIncomingMessage(final IClient client, final IMessage message) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (EIMMessage.isMessageAdmin(message)) {
						logger.traceWarn(Loc.API, "Notify adminMessage: " +
            			DbgEx.toString(listener, 1) + ": " + message);

						listener.adminMessage(client, message);
					} else {
						if (logListenerEnabled) {
							logger.traceInfo(Loc.API, "Notify incomingMessage: " + 
                    DbgEx.toString(listener, 1) + ": " + message);
						}
						listener.incomingMessage(client, message);
					}
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}
		
		/**
		 * Reports the mapped close reason to each listener.
		 */
		public void notifyConnectionLost(final IClient client, final IClientListener.ReasonClose reason) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (logListenerEnabled) {
						logger.traceInfo(Loc.API, "Notify connectionLost to " + 
                DbgEx.toString(listener, 1) + ": " + reason);
					}
					listener.connectionLost(client, reason);
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}
		
		/**
		 * Used for contacts that were added or updated in the main list; the relay calls it in
		 * both cases.
		 */
		public void notifyIncomingContact(final IClient client, final IContact contact) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (logListenerEnabled) {
						logger.traceInfo(Loc.API, "Notify incomingContact to " + 
                DbgEx.toString(listener, 1) + ": " + contact);
					}
					listener.incomingContact(client, contact);
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}
		
		public void notifyRemovedContact(final IClient client, final IContact contact) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (logListenerEnabled) {
						logger.traceInfo(Loc.API, "Notify removedContact to " + 
                DbgEx.toString(listener, 1) + ": " + contact);
					}
					listener.removedContact(client, contact);
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}
		
		/**
		 * The type is one of the IClientListener group constants supplied by ContactEventRelay.
		 */
		public void notifyGroupNotification(final IClient client, final int type, final IGroup group) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (logListenerEnabled) {
						logger.traceInfo(Loc.API, "Notify group with type: " + type + ", to " + 
                DbgEx.toString(listener, 1) + ": " + group);
					}
					listener.incomingGroupNotification(client, type, group);
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}

		/**
		 * The owner notification types used in this class are 0 after owner details change, 1
		 * after login or a status change, and 2 after a picture or checksum change.
		 */
		public void notifyOwnerNotification(final IClient client, final int type) {
			notifyListeners(new ListenerAction() {
				public void notifyListener(IClientListener listener) {
					if (logListenerEnabled) {
						logger.traceInfo(Loc.API, "Notify owner change of type: " + type + ", to " + 
                DbgEx.toString(listener, 1) + ": " + client);
					}
					listener.incomingOwnerNotification(client, type);
				}

				@Override
				public void invoke(Object listener) {
					notifyListener((IClientListener) listener);
				}
			});
		}
	}


	/**
	 * Only events for the main contact list reach client listeners; other lists are not forwarded.
	 * Added and updated contacts are reported as incomingContact, removed ones as removedContact.
	 * Group add, rename (update) and remove are reported as 10, 11 and 12.
	 */
	private class ContactEventRelay implements LockedContactList.ContactListListener {

		@Override
		public void onContactUpdated(UidList list, ContactImpl cont) {
			notifyContactChange(list, cont);
		}

		@Override
		public void onContactAdded(UidList list, ContactImpl cont) {
			notifyContactChange(list, cont);
		}

		@Override
		public void onContactRemoved(UidList list, ContactImpl cont) {
			// Removal checks the main list directly instead of going through notifyContactChange,
			// because it needs a different callback.
			if (list.isMain()) {					
				listeners.notifyRemovedContact(EIMClientImpl.this, cont);
			}
		}

		@Override
		public void onGroupAdded(UidList list, IGroup group) {
			notifyGroupChange(list, IClientListener.GROUP_ADDED, group);
		}

		@Override
		public void onGroupRemoved(UidList list, IGroup group) {
			notifyGroupChange(list, IClientListener.GROUP_REMOVED, group);
		}
		
		@Override
		public void onGroupUpdated(UidList list, IGroup group) {
			notifyGroupChange(list, IClientListener.GROUP_RENAMED, group);
		}
		
		private void notifyContactChange(UidList list, ContactImpl cont) {
			if (list.isMain()) {					
				listeners.notifyIncomingContact(EIMClientImpl.this, cont);
			}
		}
		
		private void notifyGroupChange(UidList list, int type, IGroup group) {
			if (list.isMain()) {					
				listeners.notifyGroupNotification(EIMClientImpl.this, type, group);
			}
		}

	}

	/**
	 * Hands the mailbox notices of the service to the mailbox listeners as e-mail counts. Exists
	 * only when the service has Cap.EmailBox.
	 */
	private static final class EmailBoxManipulator extends ListenerRegistry implements IEIMManipulatorEmailBox {

		@Override
		public void addListener(IEIMListenerEmailBox listener) throws NullPointerException {
			register(listener);
		}

		@Override
		public void removeListener(IEIMListenerEmailBox listener) throws NullPointerException {
			unregister(listener);
		}

		void handleEvent(EmailInEvent event) {
			// The counts object is built once per event, and the same instance is passed to every
			// mailbox listener.
			final EIMEventEmailCounts counts = new EIMEventEmailCounts(event.getCountNew(),
				event.getCountUnread(), event.getEmails());
			notifyListeners(new ListenerAction() {
				@Override
				public void invoke(Object listener) {
					((IEIMListenerEmailBox) listener).onReceiveEvent(counts);
				}
			});
		}
	}
}
