/*
 * Turns callbacks from the protocol layer into application events and hands each one to the
 * MsnService that owns the connection, roster or transfer it came from. Message, presence, list,
 * group, conference, file and e-mail callbacks each build a user id and a model event, then call
 * handleEvent. Close reasons are held in two fields: onError records the reason and the last I/O
 * cause, onCode folds them into one closed event, resets them and releases the service, and
 * onConnect clears them too. A reason only shows in the closed event if onError runs before
 * onCode. The private helpers at the end map contact types, lists, presence states, numeric error
 * codes and store keys.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.ContactId;
import com.zalrelix.eim.model.ContactStore;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.conference.ConferenceConnect2;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.InAuthorizationEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.NotifyEvent;
import com.zalrelix.eim.model.event.OwnerDetailsEvent;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserNotice;
import com.zalrelix.eim.model.event.UserOperation;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.service.core.switchboard.ContactListStore;
import com.zalrelix.eim.service.core.switchboard.MsnFileTransfer;
import com.zalrelix.eim.service.msn.error.DisconnectException;
import com.zalrelix.eim.service.msn.error.InvalidSyntaxException;
import com.zalrelix.eim.service.msn.error.MessageException;
import com.zalrelix.eim.service.msn.error.ProtocolException;
import com.zalrelix.eim.service.msn.error.SwitchboardException;
import com.zalrelix.eim.service.msn.error.TransportException;
import com.zalrelix.eim.service.listener.CompositeListener;
import com.zalrelix.eim.service.message.ActiveMailNotification;
import com.zalrelix.eim.service.message.Announcement;
import com.zalrelix.eim.service.message.Command;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.InitialEmailNotification;
import com.zalrelix.eim.service.message.Ping;
import com.zalrelix.eim.service.message.ProfileMessage;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.msnslp.session.P2PMessage;
import com.zalrelix.eim.service.d.f.command.ResponseIgnore;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.executor.UidScheduler;
import com.zalrelix.eim.util.text.EIMHtmlUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.text.AttributeSet;

/**
 * The close state lives in instance fields, so events from two connections sharing one instance
 * would mix their reasons.
 */
public class MsnEventHandler extends CompositeListener {
  /**
   * Cause of the last TransportException that wrapped an IOException. onError sets it, onCode
   * hands it to the closed event and then clears it, and onConnect clears it as well.
   */
  private IOException lastIoError = null;
  /**
   * Close reason collected before the close callback. REASON_CLOSED_UNKNOWN means nothing has been
   * recorded, which lets onCode fall back to the code it receives.
   */
  private int statusCode = ClosedOrLogin.REASON_CLOSED_UNKNOWN;

  /*************************** Message Handlers ***************************/

  @Override
  public void onAnnouncement(
      Session session, Announcement announcement, ContactEntry sender) {
    // Acts only when there is no connected session. A null or disconnected session gets the
    // notice, while a connected session drops the announcement.
    if (session != null && session.isConnected())
      return;

    final MsnService service = (MsnService) sender.getRoster()
                                                  .getConnectionInfo()
                                                  .getUserData();
    // The user id pairs the account name with the service mapped from the account type. An
    // unmapped type gives a null service, as contactTypeToService shows.
    final User user = ServiceProtocol.getInstance()
                                     .createUid(sender.getAccount().getName(),
                                          contactTypeToService(sender.getAccountType()));
    service.handleEvent(new UserNotice(3, user));
  }

  @Override
  public void onEventE(Session session, Event message, ContactEntry sender) {
    final MsnService service = (MsnService) sender.getRoster()
                                                  .getConnectionInfo()
                                                  .getUserData();

    // java.awt.Color(int) reads the value as packed RGB and ignores the top byte, so 0xFF0000
    // gives opaque pure red.
    final Color color = new Color(message.getColorValue());
    // Builds a CSS style set from the color, font name and the bold, italic and underline flags.
    final AttributeSet attributes = EIMHtmlUtil.createAttributeCSS(color, null,
        message.getFontName(), 0, message.isBold(), message.isItalic(), message.isUnderlined());

    final StyledMessage text = new StyledMessage(message.getText(), null, null, attributes);
    final User user = ServiceProtocol.getInstance()
                                     .createUid(sender.getAccount().getName(),
                                           contactTypeToService(sender.getAccountType()));

    // With a connected session the text belongs to a conference and is tagged with the session
    // roster. Otherwise it is posted as a one-to-one MessageEvent.
    NotifyEvent event = null;
    if (session != null && session.isConnected())
      event = new ConferenceMessageEvent(session.getRoster(), text, user);
    else
      event = new MessageEvent(text, user);
    service.handleEvent(event);
  }

  @Override
  public void onStringEvent(String message, String mime,
      String contentType, ContactEntry sender) {
    final MsnService service = (MsnService) sender.getRoster()
                                                  .getConnectionInfo()
                                                  .getUserData();
    // The string is always wrapped as plain text with the extra true flag. The mime and
    // contentType arguments are not read.
    final MessageEvent event = new MessageEvent(new Message(
        message, "plain"),
        ServiceProtocol.getInstance().createUid(sender.getAccount().getName(),
            contactTypeToService(sender.getAccountType())),
            true);
    service.handleEvent(event);
  }

  @Override
  public void onMessage(SessionHandler connection, ProfileMessage message) {
    final String type = message.getContentType();
    // Only content types that start with this prefix start a session, and any other profile
    // message is ignored. A null content type would throw here.
    if (type.startsWith("text/x-msmsgsoimnotification"))
      connection.startSession();
  }

  @Override
  public void onUpdate(
      Session session, Update message, ContactEntry sender) {
    // Like onAnnouncement, an update within a connected session is dropped.
    if (session != null && session.isConnected())
      return;

    final User user = ServiceProtocol.getInstance()
                                     .createUid(message.getAddress(),
                                         contactTypeToService(sender.getAccountType()));
    final MsnService service = (MsnService) sender.getRoster()
                                                  .getConnectionInfo()
                                                  .getUserData();
    // Notice 1 is posted at once and notice 2 is scheduled ten seconds later through UidScheduler,
    // with the user passed as the key.
    service.handleEvent(new UserNotice(1, user));
    UidScheduler.schedule(user, new Runnable() {
      public void run() {
        // Runs later from the scheduler and uses the final locals service and user that the
        // anonymous class captured.
        service.handleEvent(new UserNotice(2, user));
      }
    }, 10, TimeUnit.SECONDS);
  }

  /**
   * Command and P2P notification callbacks have empty bodies, so they post no event.
   */
  @Override
  public void onCommand(Session session, Command command, ContactEntry sender) {
  }

  @Override
  public void onNotification(Session session, P2PMessage message, ContactEntry sender) {
  }

  /*************************** Session Handlers ***************************/

  @Override
  public void onBegin(Session session) {
    // A connected session reports a conference creation request. A disconnected session in a state
    // above 1 is torn down, and its contacts are reported as invited. A disconnected session in
    // state 1 or below posts nothing.
    if (session.isConnected()) {
      final MsnService service = (MsnService) session.getConnection().getUserData();
      service.handleEvent(new ConferenceConnect2(session.getRoster(), null,
          EIMTypeConference.RequestCreate, null));
    } else if (session.getSessionState() > 1)
      notifyInvitedParticipants(session);
  }

  @Override
  public void onEnd(Session session) {
    // Only connected sessions report the end, always with DISCONNECT_ON_PURPOSE whatever caused
    // it. Ending a disconnected session posts nothing.
    if (session.isConnected()) {
      final MsnService service = (MsnService) session.getConnection().getUserData();
      service.handleEvent(new ConferenceDisconnectEvent(session.getRoster(),
          EIMReasonConference.DISCONNECT_ON_PURPOSE));
    }
  }

  @Override
  public void onBeginWith(Session session, ContactEntry contact) {
    if (session.isConnected()) {
      final MsnService service = (MsnService) session.getConnection().getUserData();
      // Unlike the message handlers, this builds the participant with createUsername from the
      // account name alone, with no contact type mapping.
      final User user = ServiceProtocol.getInstance()
                                       .createUsername(contact.getAccount()
                                           .getName());
      service.handleEvent(new ConferenceStatus(session.getRoster(), user,
          EIMStatusConference.Connected, null));
    } else if (session.getSessionState() > 1)
      notifyInvitedParticipants(session);
  }

  @Override
  public void onEndWith(Session session, ContactEntry contact) {
    // Mirrors onBeginWith, with the participant marked Disconnected. A disconnected session posts
    // nothing here.
    if (session.isConnected()) {
      final MsnService service = (MsnService) session.getConnection().getUserData();
      final User user = ServiceProtocol.getInstance()
                                       .createUsername(contact.getAccount()
                                           .getName());
      service.handleEvent(new ConferenceStatus(session.getRoster(), user,
          EIMStatusConference.Disconnected, null));
    }
  }

  /**
   * Disconnects the session, then collects one User per contact the session still lists and posts
   * a single Invited conference event. The service is read from the connection before disconnect
   * is called. An empty contact array gives an empty set, and the event is still posted.
   */
  private void notifyInvitedParticipants(Session session) {
    final MsnService service = (MsnService) session.getConnection()
                                                   .getUserData();
    session.disconnect();
    final ContactEntry[] contacts = session.getContacts();
    // The initial capacity is the contact count. Users that compare equal collapse into one set
    // entry.
    final Set<Object> users = new HashSet<Object>(contacts.length);
    for (int i = 0; i < contacts.length; i++) {
      final ContactEntry contact = contacts[i];
      final User user = ServiceProtocol.getInstance()
          .createUsername(contact.getAccount()
              .getName());
      users.add(user);
    }
    service.handleEvent(new ConferenceConnect2(session.getRoster(), null,
        EIMTypeConference.Invited, users));
  }

  /*************************** Channel Handlers ***************************/

  @Override
  public void onError(final SessionHandler connection, Throwable error) {
    MsnService service = (MsnService) connection.getUserData();
    FailureEvent event = null;

    // The branches are tested in order and the first instanceof match wins.
    if (error instanceof ProtocolException) {
      ProtocolException exception = (ProtocolException) error;
      final Reason reason = toReason(exception.getCode());

      // Codes 911 and 917 only record a password close reason for the later close callback and
      // post no failure. Every other code becomes a FailureEvent with the mapped reason: 201 gives
      // PROTOCOL_INVALID_PARAMETER and 999 gives UNKNOWN.
      switch (exception.getCode()) {
      case 911:
      case 917:
        statusCode = ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
        break;
      default:
        event = new FailureEvent(98, reason, "MSN protocol error: "
            + error.getMessage());
      }
    } else if (error instanceof InvalidSyntaxException) {
      event = new FailureEvent(98, Reason.PROTOCOL_INVALID_SYNTAX,
          "MSN protocol error: " + error.getMessage());
    } else if (error instanceof MessageException) {
      event = new FailureEvent(98, Reason.MESSAGE_CANNOT_SEND,
          "MSN message error: " + error.getMessage());
    }

    else if (error instanceof SwitchboardException) {
      // Switchboard errors record the same password reason as codes 911 and 917, and post no
      // event.
      statusCode = ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
    } else if (error instanceof DisconnectException) {
      // Disconnect and I/O transport errors only record a close reason. Listeners learn of the
      // failure later, through the closed event in onCode.
      statusCode = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
    } else if (error instanceof TransportException &&
        error.getCause() instanceof IOException) {
      statusCode = ClosedOrLogin.REASON_CLOSED_IO_EXCEPTION;
      // Kept so the closed event can carry the I/O cause. A later I/O error overwrites an earlier
      // one.
      lastIoError = (IOException) error.getCause();
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN,
          "IOException in MSN Session: " + error.getMessage() + "" + lastIoError.toString());
    } else
      EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN, "Unknown error in MSN", error);

    // event stays null in every branch that only records state, so those branches post nothing
    // now.
    if (event != null)
      service.handleEvent(event);
  }

  @Override
  public void onConnect(SessionHandler connection) {
    // A fresh connection clears any state left from a previous one before login is reported.
    lastIoError = null;
    statusCode = ClosedOrLogin.REASON_CLOSED_UNKNOWN;
    MsnService service = (MsnService) connection.getUserData();
    service.handleEvent(new ClosedOrLogin(ClosedOrLogin.STATE_LOGIN, ClosedOrLogin.REASON_LOGIN_OK));
  }

  @Override
  public void onCode(SessionHandler connection, int code) {
    // Looks at the secondary connector's connection. When it is ready and its endpoint is a
    // ResponseIgnore flagged isOther, LOGGED_IN_ELSEWHERE replaces any reason onError recorded.
    ConnectionTarget target = connection.getSecondaryConnector()
                                        .getConnection();
    if (target.isReady()) {
      final com.zalrelix.eim.service.session.Message response = target.getEndpoint();
      if (response instanceof ResponseIgnore &&
          ((ResponseIgnore) response).isOther())
        statusCode = ClosedOrLogin.REASON_CLOSED_LOGGED_IN_ELSEWHERE;
    }

    // The passed code is used only when nothing was recorded. After an I/O error, for example,
    // statusCode stays REASON_CLOSED_IO_EXCEPTION whatever code arrives.
    if (statusCode == ClosedOrLogin.REASON_CLOSED_UNKNOWN)
      statusCode = code;

    MsnService service = (MsnService) connection.getUserData();
    ClosedOrLogin event = new ClosedOrLogin(ClosedOrLogin.STATE_CLOSED, statusCode, lastIoError);
    // Both fields are reset before handleEvent and release run, so the next connection starts from
    // the unknown state even if either call throws.
    lastIoError = null;
    statusCode = ClosedOrLogin.REASON_CLOSED_UNKNOWN;
    service.handleEvent(event);
    // release is called only after the closed event has been handled.
    service.release();
  }

  @Override
  public void onFlag(SessionHandler connection, boolean enableUsedBlockedLists) {
    MsnService service = (MsnService) connection.getUserData();
    // true maps to permit mode 2 and false to 3.
    service.handleEvent(new PermitModeEvent(enableUsedBlockedLists ? 2 : 3));
  }

  /*************************** Contact Handlers ***************************/

  @Override
  public void onOpen(SessionHandler connection) {
    connection.startSession();
  }

  @Override
  public void onText(SessionHandler connection, ContactEntry contact, String clientId) {
    final User user = ServiceProtocol.getInstance()
                                     .createUid(contact.getAccount().getName(),
                                            contactTypeToService(contact.getAccountType()));
    // The clientId given by the contact is forwarded unchanged with the requesting user.
    final InAuthorizationEvent event = new InAuthorizationEvent(
        3, user, clientId);
    MsnService service = (MsnService) connection.getUserData();
    service.handleEvent(event);
  }

  @Override
  public void onMessage(SessionHandler connection, ContactEntry contact) {
    final MsnService service = (MsnService) connection.getUserData();
    final User user = ServiceProtocol.getInstance()
                                     .createUid(contact.getAccount().getName(),
                                            contactTypeToService(contact.getAccountType()));
    // The contact's group name fills the status message slot. buildStatus throws for a status it
    // does not list, and that exception escapes this handler.
    service.handleEvent(new UserStatus(user, buildStatus(contact.getStatus(),
            contact.getGroupName())));
  }

  @Override
  public void onMessageSent(SessionHandler connection, ContactEntry contact) {
    final MsnService service = (MsnService) connection.getUserData();
    final User user = ServiceProtocol.getInstance()
                                     .createUid(contact.getAccount().getName(),
                                          contactTypeToService(contact.getAccountType()));
    // Only store keys that toPhoneKey maps are copied, and the rest are dropped. StrNameNick is
    // always put afterwards, so the map is never empty and the details are always posted.
    final Map pairs = new HashMap();
    final ContactListStore store = (ContactListStore) contact.getStore();
    // Each key is cast to ListType, so a key of any other type would throw ClassCastException.
    for (Object key : store.getKeys()) {
      final String property = toPhoneKey((ListType) key);
      if (property != null)
        pairs.put(property, store.getValue((ListType) key));
    }
    pairs.put("StrNameNick", contact.getDisplayName());
    if (!pairs.isEmpty()) {
      final UserDetails details = new UserDetails(pairs);
      service.handleEvent(new UserOperation(user, details, 2));
    }

    final UserSettings channel = connection.getChannel();
    // The checksum is reported only for contacts other than the signed-in account. A contact with
    // no object gets a null checksum, and that is still posted.
    if (!channel.getAccount().equals(contact.getAccount())) {
      final SessionEndpoint status = contact.getMsnObject();

      final EIMChecksum cs = status == null ? null : new EIMChecksum(2,
          status.getChecksum());
      service.handleEvent(new UserChecksum(user, cs));
    }
  }

  @Override
  public void onTimeout(SessionHandler connection) {
    final MsnService service = (MsnService) connection.getUserData();
    final UserSettings channel = connection.getChannel();
    // The owner's display name text fills the status message slot.
    service.handleEvent(new OwnerStatusEvent(buildStatus(channel.getStatus(), channel.getDisplayNameText())));
  }

  @Override
  public void onStart(SessionHandler connection) {
    final MsnService service = (MsnService) connection.getUserData();
    final UserSettings channel = connection.getChannel();
    final Map pairs = new HashMap();
    final ContactListStore store = (ContactListStore) channel.getStore();
    for (Object key : store.getKeys()) {
      final String property = toPhoneKey((ListType) key);
      // Same copy as for contacts, except the alias key is skipped for the owner and the nickname,
      // not the display name, becomes StrNameNick.
      if (property != null && !"StrNameAlias".equals(property))
        pairs.put(property, store.getValue((ListType) key));
    }
    pairs.put("StrNameNick", channel.getNickname());
    if (!pairs.isEmpty()) {
      final UserDetails details = new UserDetails(pairs);
      service.handleEvent(new OwnerDetailsEvent(details, 2));
    }
  }

  @Override
  public void onSendData(SessionHandler connection, ContactEntry contact,
      ContactGroup group, ContactListType list) {
    // Handles a contact added to a list. It builds details, posts UserAdded, and keeps the allow
    // and block lists apart.
    final ServiceProtocol factory = ServiceProtocol.getInstance();

    final Map pairs = new HashMap();
    final String external = contact.getAccount().getName();
    final String uid = contact.getUid();
    // The details always hold the nick and StrEmail, which is the account name. The alias is added
    // only when the attributes carry one.
    pairs.put("StrNameNick", contact.getDisplayName());
    if (contact.getAttributes().getValue(ListType.ALIAS) != null)
      pairs.put("StrNameAlias", contact.getAttributes().getValue(ListType.ALIAS));
    pairs.put("StrEmail", external);

    final com.zalrelix.eim.model.ContactEntry updated = factory.createContactInGroup(
        factory.createUid(external,
            contactTypeToService(contact.getAccountType())),
        new UserDetails(pairs));
    // A null or empty group maps to the default group. Any other group is addressed by its label
    // and nickname.
    final Group groupId = (group == null || group.isEmpty()) ? factory.getDefaultGroupName()
        : factory.createAddress(group.getLabel(), group.getNickname());
    final UidList listId = toListType(list);

    // Lists other than FORWARD, ALLOW and BLOCK give null, and the handler ends with nothing
    // posted.
    if (listId != null) {
      final MsnService service = (MsnService) connection.getUserData();
      final UserAdded added = new UserAdded(listId, updated, groupId);
      service.handleEvent(added);
      // Keep the MSN UID when it differs from the e-mail address
      if (uid != null && !uid.equals(external))
        service.handleEvent(new UserOperation(updated.getUid(),
              UserDetails.of("StrMsnUid", uid), 2));
      // The removal requests below use the name from the added user's uid, which is built from the
      // account name, not from the MSN UID.
      final ContactStore roster = service.getRoster();

      // A contact put on the block list leaves the allow list, and one put on the allow list
      // leaves the block list, when there is no roster or the roster lists it on the other list.
      if (listId.isDeny() && (roster == null || roster.hasContactOfType(updated.getUid(),
              UidList.PERMIT)))
        connection.removeFromList(ContactListType.ALLOW, contact.getAccount(),
            added.getUser().getUid().getName(), null);
      if (listId.isPermit() && (roster == null || roster.hasContactOfType(updated.getUid(),
              UidList.DENY)))
        connection.removeFromList(ContactListType.BLOCK, contact.getAccount(),
            added.getUser().getUid().getName(), null);
    }
  }

  @Override
  public void onData(SessionHandler connection, ContactEntry contact,
      ContactGroup group, ContactListType list) {
    // Handles a contact removed from a list. It posts UserRemovedEvent and, on a connection with
    // the list role, may send a follow-up add request.
    final ServiceProtocol factory = ServiceProtocol.getInstance();

    final User user = factory.createUid(contact.getAccount().getName(),
        contactTypeToService(contact.getAccountType()));
    Group groupId = (group == null || group.isEmpty()) ? factory.getDefaultGroupName()
        : factory.createAddress(group.getLabel(), group.getNickname());
    UidList listId = toListType(list);

    if (listId != null) {
      final MsnService service = (MsnService) connection.getUserData();
      service.handleEvent(new UserRemovedEvent(listId, user, groupId));

      // Follow-up requests are sent only when the connection holds ROLE_LIST. Otherwise only the
      // event is posted.
      if (connection.getRole().hasRole(Endpoint.ROLE_LIST)) {
        final ContactStore roster = service.getRoster();
        // Removal from the permit list sends an ALLOW add when the roster is null, or when the
        // contact is on MAIN but not on PERMIT. For example, a contact on MAIN with no PERMIT
        // entry gets an ALLOW request with its nickname. Removal from the deny list does the same
        // with BLOCK and DENY.
        if (listId.isPermit() && (roster == null ||
            (roster.hasContactOfType(user, UidList.MAIN) && !roster.hasContactOfType(user, UidList.PERMIT))))
          connection.addToList(ContactListType.ALLOW,
              contact.getAccount(), contact.getNickname(), null);
        if (listId.isDeny() && (roster == null ||
            (roster.hasContactOfType(user, UidList.MAIN) && !roster.hasContactOfType(user, UidList.DENY))))
          connection.addToList(ContactListType.BLOCK,
              contact.getAccount(), contact.getNickname(), null);
      }
    }
  }

  @Override
  public void onStatus(SessionHandler connection, ContactGroup group) {
    final ServiceProtocol factory = ServiceProtocol.getInstance();
    // Added groups always go to the MAIN list and are identified by label and nickname.
    final ContactId contact = factory.createContactId(factory.createAddress(
          group.getLabel(), group.getNickname()));
    final MsnService service = (MsnService) connection.getUserData();
    service.handleEvent(new GroupAdded(UidList.MAIN, contact));
  }

  @Override
  public void onStatusUpdate(SessionHandler connection, ContactGroup group) {
    final Group groupId = ServiceProtocol.getInstance().createAddress(group.getLabel(),
        group.getNickname());
    final MsnService service = (MsnService) connection.getUserData();
    // Removed groups are addressed the same way, by label and nickname on MAIN.
    service.handleEvent(new GroupRemovedEvent(UidList.MAIN, groupId));
  }

  @Override
  public void onStatusText(SessionHandler connection, ContactGroup group,
      String newName) {
    final ServiceProtocol factory = ServiceProtocol.getInstance();
    // The old id keeps the current label, and the new one takes newName with the same nickname, so
    // only the label changes.
    final ContactId old = factory.createContactId(factory.createAddress(
          group.getLabel(), group.getNickname()));
    final Group updated = factory.createAddress(newName, group.getNickname());
    final MsnService service = (MsnService) connection.getUserData();
    service.handleEvent(new GroupRenamedEvent(UidList.MAIN, updated, old));
  }

  @Override
  public void onIf(SessionContext context) {
    // Only MsnFileTransfer contexts become requests. Any other context is logged as a warning and
    // dropped.
    if (context instanceof MsnFileTransfer) {
      final MsnFileTransfer transfer = (MsnFileTransfer) context;
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN,
          "File transfer request: " + context.getStartTime());
      final ServiceProtocol factory = ServiceProtocol.getInstance();
      final ContactEntry sender = context.getContactEntry();
      final User user = factory.createUid(sender.getAccount().getName(),
          contactTypeToService(sender.getAccountType()));
      // The request lists one file name with its size, and the transfer object is passed along
      // with the event.
      final FileTransferEvent2 request = new FileTransferEvent2(
          user,
          1,
          transfer.getFileSize(),
          new String[] { transfer.getFileName() },
          transfer);
      // Here the service comes from the context's callbacks rather than from a connection
      // argument.
      final MsnService service = (MsnService) context.getCallbacks()
          .getUserData();
      service.handleEvent(request);
    } else
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN,
          "Illegal object on file transfer request: " + context);
  }

  @Override
  public void onJoin(
      SessionHandler connection, InitialEmailNotification message,
      ContactEntry sender) {
    // Initial e-mail notifications are only logged at error level, and no event is posted.
    EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN,
          "Not handeled (not deprecated): initialEmailNotificationReceived");
  }

  @Override
  public void onPing(
      SessionHandler connection, Ping message, ContactEntry sender) {
    // The folder and inbox unread counts are summed, so 2 and 3 give 5. Both must be non-null, and
    // a total of zero or less posts nothing.
    final int unread = message.getFoldersUnread().intValue() +
        message.getInboxUnread().intValue();
    if (unread > 0) {
      final EmailInEvent event = new EmailInEvent(unread);
      final MsnService service = (MsnService) connection.getUserData();
      service.handleEvent(event);
    }
  }

  @Override
  public void onLeave(
      SessionHandler connection, ActiveMailNotification message,
      ContactEntry sender) {
    final EIMEmailInfo info = new EIMEmailInfo(message.getFromAddr(),
        message.getFrom(), message.getSubject(), message.getDestFolder());
    // Each active mail notification reports exactly one message, with its sender, subject and
    // destination folder.
    final EmailInEvent event = new EmailInEvent(1, Collections.singletonList(info));
    final MsnService service = (MsnService) connection.getUserData();
    service.handleEvent(event);
  }

  /*************************** Utility Methods ***************************/

  private EIMUidService contactTypeToService(int contactType) {
    // Types 0 and 1 map to MSN and 32 maps to YIM. Any other type is logged and yields null, which
    // callers pass straight to createUid.
    if (1 == contactType || 0 == contactType)
      return EIMUidService.MSN;
    else if (32 == contactType)
      return EIMUidService.YIM;
    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, "Invalid contact type: " + contactType);
    return null;
  }

  private int serviceToContactType(EIMUidService service) {
    if (null == service || EIMUidService.MSN == service)
      return 1;
    else if (EIMUidService.YIM == service)
      return 32;
    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, "Invalid protocol: " + service);
    return 0;
  }

  private UidList toListType(ContactListType list) {
    // list is the argument to equals, so a null list does not throw. Like any unhandled list, it
    // is logged and gives null.
    if (ContactListType.FORWARD.equals(list))
      return UidList.MAIN;
    else if (ContactListType.ALLOW.equals(list))
      return UidList.PERMIT;
    else if (ContactListType.BLOCK.equals(list))
      return UidList.DENY;
    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, "Ignored list: " + list);
    return null;
  }

  private com.zalrelix.eim.model.PresenceStatus buildStatus(
      PresenceStatus status, String message) {
    // A null message gives a null description. The status must be non-null, since equals is called
    // on it.
    final Message description = message == null ? null : new Message(message, "plain");
    if (status.equals(PresenceStatus.ONLINE))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.ONLINE, description);
    else if (status.equals(PresenceStatus.OFFLINE))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.OFFLINE, description);
    else if (status.equals(PresenceStatus.AWAY))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.AWAY, description);
    else if (status.equals(PresenceStatus.BE_RIGHT_BACK))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.BRB, description);
    else if (status.equals(PresenceStatus.BUSY))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.BUSY, description);
    else if (status.equals(PresenceStatus.HIDDEN))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.INVISIBLE, description);
    else if (status.equals(PresenceStatus.IDLE))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.IDLE, description);
    else if (status.equals(PresenceStatus.ON_THE_PHONE))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.ONPHONE, description);
    else if (status.equals(PresenceStatus.OUT_TO_LUNCH))
      return new com.zalrelix.eim.model.PresenceStatus(EIMState.ATLUNCH, description);
    // Nine states are mapped. Any other status throws, and the exception propagates out of
    // onMessage and onTimeout.
    throw new IllegalArgumentException("status");
  }

  /**
   * Maps numeric protocol error codes to reasons, and several codes share one reason. For example,
   * 205 and 208 both give CL_INVALID_USER, and 914 to 916 all give CONN_SERVER_UNAVAILABLE.
   */
  private Reason toReason(int code) {
    switch (code) {
    case 200:
      return Reason.PROTOCOL_INVALID_SYNTAX;
    case 201:
      return Reason.PROTOCOL_INVALID_PARAMETER;
    case 205:
      return Reason.CL_INVALID_USER;
    case 206:
      return Reason.LOGIN_DOMAIN_NAME_MISSING;
    case 207:
      return Reason.LOGIN_ALREADY;
    case 208:
      return Reason.CL_INVALID_USER;
    case 209:
      return Reason.CL_NICKNAME_CHANGE_ILLEGAL;
    case 210:
      return Reason.CL_USER_LIST_FULL;
    case 213:
      return Reason.CL_USER_ALREADY_OR_NOT_IN_GROUP;
    case 215:
      return Reason.CL_USER_ALREADY_ON_LIST;
    case 216:
      return Reason.CL_USER_NOT_ON_LIST;
    case 217:
      return Reason.CL_USER_NOT_ONLINE;
    case 218:
      return Reason.PROTOCOL_ALREADY_IN_MODE;
    case 219:
      return Reason.CL_USER_IS_IN_THE_OPPOSITE_LIST;
    case 223:
      return Reason.CL_TOO_MANY_GROUPS;
    case 224:
      return Reason.CL_INVALID_GROUP;
    case 225:
      return Reason.CL_USER_NOT_IN_GROUP;
    case 227:
      return Reason.CL_GROUP_NOT_EMPTY;
    case 229:
      return Reason.CL_GROUP_NAME_TOO_LONG;
    case 230:
      return Reason.CL_CANNOT_REMOVE_GROUP_ZERO;
    case 231:
      return Reason.CL_INVALID_GROUP;
    case 280:
      return Reason.CONN_SWITCHBOARD_FAILED;
    case 281:
      return Reason.CONN_SWITCHBOARD_FAILED;
    case 300:
      return Reason.PROTOCOL_REQUIRED_FIELD_MISSING;
    case 302:
      return Reason.CONN_NOT_LOGGED_IN;
    case 403:
      return Reason.CL_CONTACT_LIST_ERROR;
    case 500:
      return Reason.CONN_INTERNAL_SERVER_ERROR;
    case 501:
      return Reason.CONN_DATABASE_SERVER_ERROR;
    case 502:
      return Reason.PROTOCOL_COMMAND_DISABLED;
    case 510:
      return Reason.CONN_FILE_OPERATION_FAILED;
    case 520:
      return Reason.CONN_MEMORY_ALLOCATION_FAILED;
    case 540:
      return Reason.PROTOCOL_CHALLENGE_RESPONSE_FAILED;
    case 600:
      return Reason.CONN_SERVER_IS_BUSY;
    case 601:
      return Reason.CONN_SERVER_UNAVAILABLE;
    case 602:
      return Reason.CONN_NAMESERVER_IS_DOWN;
    case 603:
      return Reason.CONN_DATABASE_CONNECTION_FAILED;
    case 604:
      return Reason.CONN_SERVER_IS_GOING_DOWN;
    case 605:
      return Reason.CONN_SERVER_UNAVAILABLE;
    case 707:
      return Reason.CONN_COULD_NOT_CREATE_CONNECTION;
    case 710:
      return Reason.PROTOCOL_INVALID_PARAMETER;
    case 711:
      return Reason.CONN_WRITE_IS_BLOCKING;
    case 712:
      return Reason.CONN_SESSION_IS_OVERLOADED;
    case 713:
      return Reason.PROTOCOL_CALLING_TOO_RAPIDLY;
    case 714:
      return Reason.CONN_TOO_MANY_SESSIONS;
    case 715:
      return Reason.PROTOCOL_INVALID_SYNTAX;
    case 717:
      return Reason.CONN_BAD_FRIEND_FILE;
    case 731:
      return Reason.PROTOCOL_INVALID_SYNTAX;
    case 800:
      return Reason.PROTOCOL_CHANGING_TOO_RAPIDLY;
    case 910:
      return Reason.CONN_SERVER_IS_BUSY;
    case 911:
      return Reason.LOGIN_PASSWORD;
    case 912:
      return Reason.CONN_SERVER_IS_BUSY;
    case 913:
      return Reason.PROTOCOL_NOT_ALLOWED_WHEN_HIDING;
    case 914:
      return Reason.CONN_SERVER_UNAVAILABLE;
    case 915:
      return Reason.CONN_SERVER_UNAVAILABLE;
    case 916:
      return Reason.CONN_SERVER_UNAVAILABLE;
    case 917:
      return Reason.LOGIN_PASSWORD;
    case 918:
      return Reason.CONN_SERVER_IS_BUSY;
    case 919:
      return Reason.CONN_SERVER_IS_BUSY;
    case 920:
      return Reason.CL_NOT_ACCEPTING_NEW_USER;
    case 921:
      return Reason.CONN_SERVER_IS_BUSY;
    case 922:
      return Reason.CONN_SERVER_IS_BUSY;
    case 923:
      return Reason.PROTOCOL_KIDS_PASSPORT_WITHOUT_PARENTAL_CONSENT;
    case 924:
      return Reason.PROTOCOL_PASSPORT_ACCOUNT_NOT_YET_VERIFIED;
    case 928:
      return Reason.LOGIN_BAD_TICKET;

    default:
      break;
    }
    // Any code not listed, such as 999, leaves the switch and gives UNKNOWN.
    return Reason.UNKNOWN;
  }

  /**
   * Maps the four store keys that callers copy into user details. Any other key yields null and is
   * skipped by onMessageSent and onStart.
   */
  private String toPhoneKey(ListType list) {
    if (list.equals(ListType.ALIAS))
      return "StrNameAlias";
    else if (list.equals(ListType.PHONE_HOME))
      return "StrPhoneHome";
    else if (list.equals(ListType.PHONE_MOBILE))
      return "StrPhoneMobile";
    else if (list.equals(ListType.PHONE_WORK))
      return "StrPhoneWork";
    return null;
  }
}
