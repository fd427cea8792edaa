/*
 * Adapts the generic account model to a single MSN session handler that the constructor builds and
 * marks online. connect installs the MSN event handler and connects, and release later cancels
 * pending conference schedules and detaches that handler. Outgoing requests arrive through
 * handleEvent, which picks a private handler by the request's runtime type; each handler
 * translates the request into calls on the shared session field. Several handlers register
 * one-shot session or message listeners that act once a matching contact or conference appears and
 * then remove themselves. Derived results such as checksums and pictures are fed back through
 * handleEvent.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AbstractAccount;
import com.zalrelix.eim.model.ContactStore;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteList;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceMessage;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.PictureEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.RequestEvent;
import com.zalrelix.eim.model.event.StatusDetails;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserChecksumEvent;
import com.zalrelix.eim.model.event.UserDetailsEvent;
import com.zalrelix.eim.model.event.UserRef;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserTo;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.service.protocol.command.UpdateMessageCommand;
import com.zalrelix.eim.service.listener.MessageListenerAdapter;
import com.zalrelix.eim.service.listener.SessionListenerAdapter;
import com.zalrelix.eim.service.message.Announcement;
import com.zalrelix.eim.service.message.Event;
import com.zalrelix.eim.service.message.Update;
import com.zalrelix.eim.service.msn.switchboard.OutgoingFileTransfer;
import com.zalrelix.eim.service.msn.switchboard.SwitchboardFactory;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.executor.UidScheduler;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class MsnService extends AbstractAccount {

  private static final boolean DEBUG = false;

  /**
   * Advertised through buildCaps as the settable states; toMsnStatus also maps states outside this
   * set (ONLINE, OFFLINE, AWAY, BUSY, IDLE, INVISIBLE) and rejects only states it does not list.
   */
  private static final EnumSet SUPPORTED_STATES = EnumSet.of(EIMState.FREE_TO_CHAT,
                                                                EIMState.CUSTOM_AWAY,
                                                                EIMState.NA,
                                                                EIMState.NOT_AT_DESK,
                                                                EIMState.NOT_AT_HOME,
                                                                EIMState.NOT_IN_OFFICE,
                                                                EIMState.ON_VACATION,
                                                                EIMState.STEPPED_OUT,
                                                                EIMState.OCCUPIED,
                                                                EIMState.DND,
                                                                EIMState.BRB,
                                                                EIMState.ONPHONE,
                                                                EIMState.ATLUNCH);

  private static final int DEFAULT_VERSION = 1;
  private static final int[] SUPPORTED_CHAT_TYPES = {0, 1};

  /**
   * Per-field length limits advertised in the caps, keyed by the same detail property names that
   * propertyToField maps; StrEmail has a limit but no profile field mapping in this class.
   */
  private static final Map FIELD_MAX_LENGTHS = new HashMap();

  static {
    FIELD_MAX_LENGTHS.put("StrNameAlias", 15);
    FIELD_MAX_LENGTHS.put("StrPhoneHome", 3);
    FIELD_MAX_LENGTHS.put("StrPhoneMobile", 3);
    FIELD_MAX_LENGTHS.put("StrPhoneWork", 3);
    FIELD_MAX_LENGTHS.put("StrEmail", 4);
  }

  /**
   * Detail key read from a contact's details to get the MSN-side id that addToGroup and
   * removeFromList receive alongside the email address.
   */
  public static final String PROP_MSN_UID = "StrMsnUid";
  public static final String PROP_MSN_URL_AVATAR = "StrMsnUrlAvatar";
  public static final String PROP_MSN_CID_OWNER = "StrMsnCidOwner";

  /**
   * Assigned only in the constructor; connect, disconnect and release still check it for null
   * before use.
   */
  private SessionHandler session;
  /**
   * Installed on the session by connect and removed by release, so the same instance must be used
   * for both calls.
   */
  private MsnEventHandler listener = new MsnEventHandler();

  /**
   * Stores <code>NameBase</code> type objects
   */
  private Set pendingConferences = new HashSet();

  /**
   * The session is created from the identity's id and password, and receives this account as user
   * data so that session callbacks can reach it. The presence is set to ONLINE here, before any
   * connect call.
   */
  public MsnService(IEIMPropertiesIdent props, IEIMCaps eimCaps,
      ConnectionSettings settings) {
    super(props, ServiceProtocol.getInstance(), null, eimCaps, settings);

    this.session = SwitchboardFactory.createSession(props.getId(), props
        .getPassword(), settings);

    session.setUserData(this);

    session.getChannel().setPresence(PresenceStatus.ONLINE);

  }

  /**
   * One MsnProperties instance, read from the configuration file, serves both as the caps source
   * and as the connection settings passed to the constructor.
   */
  public static MsnService create(IEIMPropertiesIdent props,
      File connectionConfiguration) {

    MsnProperties settings = new MsnProperties(connectionConfiguration);
    IEIMCaps caps = buildCaps(settings);
    return new MsnService(props, caps, settings);

  }

  /**
   * The three picture dimensions go in min, preferred, max order, followed by the allowed picture
   * formats, the byte limit for picture data and the maximum text length. The trailing flags
   * declare the features the rest of this class handles, such as styled text, group moves and
   * conference invitations.
   */
  private static IEIMCaps buildCaps(ConnectionSettings props) {

    Dimension[] maxDims = new Dimension[]{
        props
            .getDimension("EIMMsnCapsPictSizeMin"),
        props
            .getDimension("EIMMsnCapsPictSizePref"),
        props
            .getDimension("EIMMsnCapsPictSizeMax")};

    EIMTypePicture[] maxTypes = props
        .getPictures("EIMMsnCapsPictListFormat");

    int maxSize = props
        .getInt("EIMMsnCapsPictSizeDataMax");

    int maxTextLength = props
        .getInt("EIMMsnCapsTextLengthMax");

    return new AbstractAccount.DefaultCaps(SUPPORTED_STATES, maxDims, maxTypes,
        maxSize, maxTextLength, 1, SUPPORTED_CHAT_TYPES, FIELD_MAX_LENGTHS,

        IEIMCaps.Cap.RtfFull,
        IEIMCaps.Cap.RtfColorBack,
        IEIMCaps.Cap.UserAlwaysInGroup,
        IEIMCaps.Cap.RemoveNonemptyGroup,
        IEIMCaps.Cap.Auth,
        IEIMCaps.Cap.OfflinePicture,
        IEIMCaps.Cap.UserMoveCustom,
        IEIMCaps.Cap.ConferenceInvite,
        IEIMCaps.Cap.ConferenceInviteText,
        IEIMCaps.Cap.ConferenceAuth,
        IEIMCaps.Cap.ConferenceTitle,
        IEIMCaps.Cap.ConferenceStoreInvited
        );
  }

  /**
   * Cancels every scheduled pending conference before clearing the set, then detaches the event
   * handler so no further session events reach this account.
   */
  void release() {

    for (Iterator i = pendingConferences.iterator(); i.hasNext(); ) {
      UidScheduler.cancelSchedule((NameBase) i.next(), true);
    }
    pendingConferences.clear();
    if (session != null) {
      session.removeEventHandler(listener);
    }

  }

  /**
   * Exposes the inherited contact store, which handleContactAdd also consults to decide whether a
   * contact is already listed.
   */
  public ContactStore getRoster() {
    return db;
  }

  /**
   * Builds a new connection object on each call from the main host and port plus the HTTP host and
   * port properties, and logs it.
   */
  public PropertiesConnection getPropertiesConnection() {
    ProxySelectingConnection props = new ProxySelectingConnection(
        this.props.getString("EIMMsnHostMain"),
        this.props.getInt("EIMMsnPortMain"),
        this.props.getString("EIMMsnHttpHost"),
        this.props.getInt("EIMMsnHttpPort"));

    logInfo("Creating default connection props : " + props);
    return props;
  }

  /**
   * The handler is set before connecting so that events raised during login are delivered.
   * this.props must be a ConnectionSettings, otherwise the cast throws ClassCastException.
   */
  public void connect(IPropertiesConnection props) throws EIMExceptionNet {

    if (session != null) {
      session.setEventHandler(listener);
      session.connect(props, (ConnectionSettings) this.props);
    }
  }

  /**
   * Only logs out; the event handler stays installed until release removes it.
   */
  public void disconnect() throws EIMExceptionNet {

    if (session != null) {
      session.logout();
    }
  }

  /**
   * Rejects the local account itself by a case-insensitive address comparison. Only the first
   * element of objects is sent, and an empty set makes iterator().next() throw
   * NoSuchElementException.
   */
  @Override
  public OutgoingTransferControl create(com.zalrelix.eim.model.ContactEntry uid, Set objects) {

    String username = ((UserAddress) uid.getUid()).getUserName();
    if (session.getChannel().getLocalAddress().getAddress()
        .equalsIgnoreCase(username)) {
      throw new IllegalArgumentException("File(s) cannot be sent to yourself: "
          + uid);
    }
    EmailAddress user = EmailAddress.parse(username);
    ContactEntry contact = session.getGroup().findContact(user);

    if (contact != null) {

      // Prefers an existing participant session that already contains the contact; inside the
      // loop, the local variable session shadows the field.
      Session[] sessions = session.getParticipants();

      for (int i = 0; i < sessions.length; i++) {
        Session session = sessions[i];

        if (session.containsContact(user)) {

          return new OutgoingFileTransfer(session, contact, (File) objects
              .iterator().next());
        }

      }

    }

    // Fallback when the contact is unknown or no participant session contains it; here contact may
    // be null and the main session handler is used.
    return new OutgoingFileTransfer(session, contact, (File) objects.iterator()
        .next());

  }

  /**
   * The first matching instanceof branch wins, so a request type that extends several of these
   * types is routed by this order. UserRef requests are only logged, RequestEvent throws
   * UnsupportedOperationException, and unknown types are logged as warnings.
   */
  public void handleEvent(RequestBase key) throws EIMExceptionNet {

    if (key instanceof MessageSentEvent) {
      handleSendMessage((MessageSentEvent) key);
    } else if (key instanceof StatusEvent) {
      handleStatusChange((StatusEvent) key);
    } else if (key instanceof StatusDetails) {
      handleContactDetailsUpdate((StatusDetails) key);
    } else if (key instanceof UserDetailsEvent) {
      handleContactAlias((UserDetailsEvent) key);
    } else if (key instanceof UserRef) {

      logInfo("Ignored EIMEventOutDetailsGet");

    } else if (key instanceof UserTo) {
      handleIdentityRequest((UserTo) key);
    } else if (key instanceof RequestEvent) {
      throw new UnsupportedOperationException(
          "MSN does not support authorization");
    } else if (key instanceof UserChecksumEvent) {
      handleAvatarRequest((UserChecksumEvent) key);
    } else if (key instanceof PictureEvent) {
      handleAvatarChange((PictureEvent) key);
    } else if (key instanceof PermitMode) {
      handlePresenceChange((PermitMode) key);
    } else if (key instanceof GroupAddEvent) {
      handleGroupAdd((GroupAddEvent) key);
    } else if (key instanceof GroupRemoveEvent) {
      handleGroupRemove((GroupRemoveEvent) key);
    } else if (key instanceof GroupRenameEvent) {
      handleGroupRename((GroupRenameEvent) key);
    } else if (key instanceof UserAdd) {
      handleContactAdd((UserAdd) key);
    } else if (key instanceof UserRemoveEvent) {
      handleContactUpdate((UserRemoveEvent) key);
    } else if (key instanceof ConferenceRequest) {
      handleConferenceEvent((ConferenceRequest) key);

    } else {
      logWarn("Not implemented sending event " + key.getClass());
    }

  }

  /**
   * ConferenceCreate opens a conference on the handler itself and ConferenceConnect is always
   * rejected. Every other conference request needs an existing participant session matching the
   * id, or it throws IllegalStateException.
   */
  private void handleConferenceEvent(ConferenceRequest event) {

    ConferenceId id = event.getConferenceId();

    if (event instanceof ConferenceCreate) {

      session.sendMessage(id, true);

    } else if (event instanceof ConferenceConnect) {

      throw new IllegalStateException(
          "MSN does not support connecting to arbitrary conference: " + event);

    } else {

      Session session = this.session.findParticipant(id);
      if (session == null) {
        throw new IllegalStateException("No conference found for event: "
            + event);
      }

      // Invitees whose protocol is not MSN are skipped with a warning. For each MSN invitee, the
      // code calls removeContact with the parsed address, then dispatches an Invited
      // ConferenceStatus back through handleEvent.
      if (event instanceof ConferenceInviteList) {

        for (Iterator i = ((ConferenceInviteList) event).getInvitees()
            .iterator(); i.hasNext();) {

          User invitee = (User) i.next();

          if (((UserAddress) invitee).getProtocol() != EIMUidService.MSN) {
            logWarn("Ignore conference invitation to non-MSN user: " + invitee);
            continue;
          }

          session.removeContact(EmailAddress
              .parse(((UserAddress) invitee).getUserName()));
          handleEvent(new ConferenceStatus(id, invitee, EIMStatusConference.Invited, null));
        }

      } else if (event instanceof ConferenceStatusEvent) {

        // A status request only triggers sync on the participant session; the status carried by
        // the event is not read.
        session.sync();

      } else if (event instanceof ConferenceMessage) {

        // Styled messages keep their formatting through toStyledText; any other message type is
        // sent as its plain text.
        Message message = ((ConferenceMessage) event).getMessage();
        if (message instanceof StyledMessage) {

          session.sendEvent(toStyledText((StyledMessage) message));

        } else {
          logWarn("Incoming message is not EIMBodyMessageAttributes, sending plain text");
          session.sendText(message.getText());
        }

      } else if (event instanceof ConferenceInviteResponse) {

        // Invitation responses are only logged; no call is made on the session.
        logWarn("Conference accept/reject is not supported. Invitation is always autoaccepted");

      } else {
        logWarn("Not implemented sending event " + event.getClass());
      }

    }

  }

  /**
   * Rejects addresses that EmailAddress.parse returns null for. contains is read from the store
   * before any change, and this choice drives three cases. For a new contact in a non-default
   * main-list group, a listener waits for the contact to appear and then adds it to the group. Any
   * new contact is added to the list. For a contact already present, it is added to the group
   * directly.
   */
  private void handleContactAdd(UserAdd uid) {
    User user = uid.getUser().getUid();

    final EmailAddress address = EmailAddress.parse(((UserAddress) user).getUserName());

    if (address == null) {
      throw new java.lang.IllegalArgumentException("User ID is not an email address");
    }

    final String msnUid = uid.getUser().getStringDetail(PROP_MSN_UID);
    final UidList uidList = uid.getList();
    boolean contains = db.hasContactOfType(user, uidList);

    if (uidList.isMain()
        && uid.getGroup() != null
        && !uid.getGroup().getUid().isDefault()
        && !contains) {

      // once the new contact shows up, put it into the requested group
      session.addListener(new SessionListenerAdapter() {

        @Override
        public void onSendData(SessionHandler session,
            ContactEntry contact, ContactGroup group,
            ContactListType type) {

          // Fires only for this address while it has no group or an empty one. It adds the contact
          // to the requested group by its code, then unregisters so it runs once.
          if (address.equals(contact.getContact())
              && (group == null || group.isEmpty())) {
            session
                .addToGroup(address, contact
                    .getUid(), ((EmptyContact) uid.getGroup()
                    .getUid()).getDefaultCode());
            session.removeListener(this);
          }
        }

      });

    }

    // For example, adding an unknown contact to group Work runs the listener branch above and then
    // addToList on FORWARD; adding the same contact again skips both and goes straight to
    // addToGroup below.
    if (!contains) {

      // Passes the contact's nickname detail and the request message; toListType yields null for a
      // list it does not recognise.
      session.addToList(toListType(uidList), address, uid
          .getUser().getStringDetail("StrNameNick"), uid.getMessage());

    }

    if (uidList.isMain()
        && uid.getGroup() != null
        && !uid.getGroup().getUid().isDefault()
        && contains) {

      // Here the contact is already known, so the group add uses the MSN id stored in the
      // contact's details.
      session.addToGroup(address, msnUid,
          ((EmptyContact) uid.getGroup().getUid()).getDefaultCode());

    }

  }

  /**
   * payload is the group's code, or null for the default group. When the contact is in at most one
   * group and that group is not the default, a listener issues a second removeFromList with a null
   * group code once the session reports the contact. For example, a contact only in Work is first
   * removed with Work's code, then removed again without a code.
   */
  private void handleContactUpdate(UserRemoveEvent event) {
    User user = event.getUser().getUid();
    String msnUid = event.getUser().getStringDetail(PROP_MSN_UID);
    final UidList list = event.getList();

    final EmailAddress email = EmailAddress.parse(((UserAddress) user).getUserName());
    String payload = event.getGroup().getUid().isDefault() ? null
        : ((EmptyContact) event.getGroup().getUid()).getDefaultCode();

    if (event.getNumGroups() <= 1
        && !event.getGroup().getUid().isDefault()) {

      session.addListener(new SessionListenerAdapter() {

        @Override
        public void onData(SessionHandler session,
            ContactEntry contact, ContactGroup group,
            ContactListType type) {

          if (email.equals(contact.getContact())) {

            // msnUid and list are captured by the anonymous listener, so they must stay
            // effectively final.
            session.removeFromList(toListType(list), email, msnUid, null);
            session.removeListener(this);
          }
        }

      });

    }

    session.removeFromList(toListType(list), email, msnUid, payload);

  }

  /**
   * Groups exist only on the main list; the new group is created by name.
   */
  private void handleGroupAdd(GroupAddEvent event) {
    if (!event.getList().isMain()) {
      throw new IllegalArgumentException(
          "Can't add group in non-main list");
    }
    session.addGroup(event.getGroup().getUid().getName());
  }

  /**
   * Removal needs the group's code, which only EmptyContact uids carry; any other uid throws.
   */
  private void handleGroupRemove(GroupRemoveEvent event) {
    if (!event.getList().isMain()) {
      throw new IllegalArgumentException(
          "Can't remove group from non-main list");
    }
    if (event.getGroup().getUid() instanceof EmptyContact) {
      session.removeGroup(((EmptyContact) event.getGroup().getUid())
          .getDefaultCode());
    } else {
      throw new IllegalArgumentException("Group is not a MSN group");
    }

  }

  /**
   * Looks up the old group by its code and renames it to the new group's name; the same main-list
   * and EmptyContact rules as removal apply.
   */
  private void handleGroupRename(GroupRenameEvent event) {
    if (!event.getList().isMain()) {
      throw new IllegalArgumentException(
          "Can't rename group in non-main list");
    }

    if (event.getGroup().getUid() instanceof EmptyContact) {
      session.renameGroup(((EmptyContact) event.getGroup()
          .getUid()).getDefaultCode(), event.getGroupNew()
          .getUid().getName());
    } else {
      throw new IllegalArgumentException("Old group is not a MSN group");
    }

  }

  /**
   * Modes 0 and 2 enable both allow-all and show-all. Modes 1 and 3 only turn allow-all off and
   * leave show-all unchanged. Any other value changes nothing.
   */
  private void handlePresenceChange(PermitMode event) {

    switch (event.getPermitMode()) {
    case 0:

      session.getChannel().setAllowAll(true);
      session.getChannel().setShowAll(true);

      break;

    case 1:

      session.getChannel().setAllowAll(false);

      break;

    case 2:

      session.getChannel().setAllowAll(true);
      session.getChannel().setShowAll(true);

      break;

    case 3:

      session.getChannel().setAllowAll(false);

      break;
    }
  }

  /**
   * Type 1 sends an Update carrying the local address and type 3 sends an Announcement; other
   * types are ignored. For YIM users, the message is turned into commands with the session role,
   * the address and 32, and these are queued with addResponse, skipping a null result.
   */
  private void handleIdentityRequest(UserTo event) {

    User user = event.getUser();
    final EmailAddress email = EmailAddress.parse(((UserAddress) user)
        .getUserName());

    switch (event.getType()) {
    case 1:

      final Update update = new Update();
      update.setAddress(session.getChannel().getLocalAddress().getAddress());

      if (((UserAddress) user).getProtocol() == EIMUidService.YIM) {
        UpdateMessageCommand[] commands = update.buildCommands(session
            .getRole(), email.getAddress(), 32);
        if (commands != null) {
          for (int i = 0; i < commands.length; i++) {
            session.addResponse(commands[i]);
          }
        }
      } else {

        // Sends to the first participant session containing the contact; if none contains it, the
        // update is not sent.
        Session[] sessions = session.getParticipants();

        for (int i = 0; i < sessions.length; i++) {
          Session session = sessions[i];

          if (session.containsContact(email)) {
            session.sendUpdate(update);
            break;
          }
        }

      }

      break;

    case 3:

      final Announcement announcement = new Announcement();
      announcement.setType(1);

      if (((UserAddress) user).getProtocol() == EIMUidService.YIM) {

        UpdateMessageCommand[] commands = announcement.buildCommands(
                    session.getRole(), email.getAddress(), 32);
        if (commands != null) {
          for (int i = 0; i < commands.length; i++) {
            session.addResponse(commands[i]);
          }
        }
      } else {

        // When no open session contains the contact, a new conference with a random id is started
        // so that the announcement can still be delivered.
        boolean exists = false;
        Session[] sessions = session.getParticipants();

        for (int i = 0; i < sessions.length; i++) {
          Session session = sessions[i];

          if (session.containsContact(email)) {
            session.sendAnnouncement(announcement);
            exists = true;
            break;
          }
        }

        if (!exists) {

          final ConferenceId conferenceId = ServiceProtocol.getInstance()
              .createRandomConferenceId();

          // send out a sendAnnouncement as soon as conference starts
          session.addMessageListener(new MessageListenerAdapter() {

            @Override
            public void onBegin(Session session) {
              // Matches only the conference opened here, comparing its id with the session's
              // getRoster value.
              if (conferenceId.equals(session.getRoster())) {
                session.removeContact(email);
              }
            }

            @Override
            public void onBeginWith(Session session, ContactEntry contact) {
              if (conferenceId.equals(session.getRoster())
                  && email.equals(contact.getContact())) {

                // The parameter shadows the field, so MsnService.this is needed to unregister from
                // the main handler; unregistering first makes the announcement go out once.
                MsnService.this.session.removeMessageListener(this);
                session.sendAnnouncement(announcement);
              }
            }

          });

          session.sendMessage(conferenceId, false);

        }
      }

      break;

      default:
          break;
    }
  }

  /**
   * Bold, italic, strike-through and underline come from StyleConstants, which reports false when
   * an attribute is absent. Font and colour are copied only when present. The colour is packed by
   * getRGB, so opaque red becomes 0xFFFF0000.
   */
  private Event toStyledText(StyledMessage event) {
    AttributeSet attr = event.getAttributes();
    Event msg = new Event();

    msg.setText(event.getText());
    msg.setBold(StyleConstants.isBold(attr));

    String font = (String) attr.getAttribute(StyleConstants.FontFamily);
    if (null != font) {
      msg.setFontFamily(font);
    }
    Color color = (Color) attr.getAttribute(StyleConstants.Foreground);

    if (null != color) {
      msg.setColor(color.getRGB());
    }
    msg.setItalic(StyleConstants.isItalic(attr));
    msg.setStrikeThrough(StyleConstants.isStrikeThrough(attr));
    msg.setUnderline(StyleConstants.isUnderline((attr)));

    return msg;
  }

  /**
   * Rejects the message with IllegalArgumentException when the recipient name does not parse as an
   * email address.
   */
  private void handleSendMessage(MessageSentEvent event) {
    EmailAddress email = EmailAddress.parse(((UserAddress) event.getUserTo())
        .getUserName());

    if (email == null) {
      throw new IllegalArgumentException("Invalid username (email)");
    }

    Message text = event.getBody();

    if (text instanceof StyledMessage) {
      // Styled bodies keep their formatting; any other body is sent as plain text after a warning.
      session.sendEvent(email, toStyledText((StyledMessage) text));
    } else {
      logWarn("Incoming message is not EIMBodyMessageAttributes, sending plain text");
      session.sendText(email, text.getText());
    }

  }

  private void handleStatusChange(StatusEvent event) {

    // A null status message is passed through, so the channel's status message text is set to
    // null.
    session.getChannel().setStatus(toMsnStatus(event.getStatus()));

    Message message = event.getStatus().getMessage();

    session.getChannel().setStatusMessage(
        message == null ? null : message.getText());
  }

  /**
   * The nick is always set. When the operation is 1, profile fields other than alias whose mapped
   * property is missing from the details are blanked with an empty string. Then every mapped
   * property except the alias is written.
   */
  private void handleContactDetailsUpdate(StatusDetails event) {
    String nickname = event.getDetails().getNick();

    session.getChannel().setNick(nickname);

    com.zalrelix.eim.model.UserDetails details = event.getDetails();
    Set entries = details.asMap().keySet();

    // full refresh: clear the fields that are no longer in the details

    if (1 == event.getOperation()) {

      // For example, if the details hold only StrPhoneHome, the channel's PHONE_MOBILE and
      // PHONE_WORK fields are blanked here, and PHONE_HOME is set below.
      Set fields = session.getChannel().getProfileFields().getValues();
      for (Iterator i = fields.iterator(); i.hasNext();) {
        ListType field = (ListType) i.next();
        if (!field.equals(ListType.ALIAS)) {
          String property = fieldToProperty(field);
          if (property != null && !entries.contains(property)) {
            session.getChannel().setField(field, "");
          }
        }
      }
    }

    for (Iterator i = entries.iterator(); i.hasNext();) {
      String property = (String) i.next();
      ListType field = propertyToField(property);

      if (field != null && !ListType.ALIAS.equals(field)) {
        session.getChannel().setField(field,
            details.getString(property));
      }
    }

  }

  /**
   * Of all the detail entries, only StrNameAlias is applied, as the ALIAS property of that
   * contact; other properties are ignored.
   */
  private void handleContactAlias(UserDetailsEvent event) {
    EmailAddress email = EmailAddress.parse(((UserAddress) event.getUser())
        .getUserName());
    com.zalrelix.eim.model.UserDetails details = event.getDetails();
    Set entries = details.asMap().keySet();

    for (Iterator i = entries.iterator(); i.hasNext();) {
      String property = (String) i.next();

      if (property.equals("StrNameAlias")) {

        String alias = details.getString(property);

        session.setContactProperty(email, ListType.ALIAS,
            alias);

      }
    }

  }

  /**
   * A null picture clears the avatar and dispatches an empty checksum. PNG or JPEG data becomes
   * the local avatar endpoint and is dispatched as a PictureSet. Other types throw before
   * addNotification, which otherwise receives the data even when it is null.
   */
  private void handleAvatarChange(PictureEvent event) {

    PictureData data = event.getPicture();

    if (data == null) {

      session.getChannel().setAvatar((SessionEndpoint) null);

      handleEvent(new UserChecksum(null));

    } else if (data.getType() == EIMTypePicture.PNG || data.getType() == EIMTypePicture.JPEG) {

      session.getChannel().setAvatar(
          SessionEndpoint.create(session.getChannel().getLocalAddress()
              .getAddress(), data.getData()));

      handleEvent(new PictureSet(data));

    } else {
      throw new IllegalArgumentException(
          "MSN: Unsupported picture type (should be PNG or JPEG)");
    }

    session.addNotification(data);

  }

  /**
   * Finds the avatar source: the channel's own avatar for the local account, or the contact's
   * MsnObject for a known contact. With no data, an empty checksum is dispatched, in the local
   * form or the per-user form. Local data is answered at once, while contact data is fetched
   * asynchronously.
   */
  private void handleAvatarRequest(final UserChecksumEvent event) {

    final boolean requestingMe;
    final SessionEndpoint data;
    EmailAddress email = EmailAddress.parse(((UserAddress) event.getUser())
        .getUserName());

    if (email == null) {
      throw new IllegalArgumentException("Invalid username (email)");
    }

    if (!(event.getUser() instanceof UserAddress)) {
      throw new IllegalArgumentException("User is not a MSN user");
    }
    // check whether the request is for the local account

    requestingMe = session.getChannel().getLocalAddress().equals(email);

    // requestingMe and data are final so that the asynchronous callback below can read them.
    if (requestingMe) {

      data = session.getChannel().getAvatar();

    } else {

      ContactEntry contact = session.getGroup().findContact(email);

      if (contact != null) {
        data = contact.getMsnObject();
      } else {
        data = null;
      }

    }

    if (data == null) {

      handleEvent(requestingMe ? new UserChecksum(null)
                             : new UserChecksum(event.getUser(), null));

    } else {

      if (requestingMe) {

        // The picture type is UNKNOWN, and the checksum wraps the endpoint's checksum in the same
        // way as the fetched-picture branch below.
        handleEvent(new PictureSet(new PictureData(EIMTypePicture.UNKNOWN, data
            .getData(), new EIMChecksum(2, data
            .getChecksum()), getCaps())));

      } else {

        // the creator is forced to the email address of the contact the
        // request was sent to
        if (!email.getAddress().equals(data.getCreator())) {

          logWarn(
              "Avatar download: creator differs from contact email - overwriting");
          data.setCreator(email.getAddress());
        }

        session.fetchPicture(data, new FileTransferListener() {

          public void onTransferResult(SessionHandler owner,
              SessionContext session, SessionEndpoint endpoint,
              TransferResult result, byte[] resultData, Object context) {

            logInfo("Finished Avatar retrieval " + result);

            // Only a GOOD result is dispatched; any other result is logged and dropped without
            // notifying anyone.
            if (result == TransferResult.GOOD) {

              PictureSet response = new PictureSet(event.getUser(),
                  new PictureData(EIMTypePicture.UNKNOWN, resultData,
                      new EIMChecksum(2,
                          data.getChecksum()), getCaps()));

              handleEvent(response);
            }
          }

        });

      }

    }

  }

  /**
   * The main list is tested first, then permit, then deny. Any other list logs a warning and
   * returns null, which callers pass on to the session unchanged.
   */
  private ContactListType toListType(UidList list) {
    if (list.isMain()) {
      return ContactListType.FORWARD;
    } else if (list.isPermit()) {
      return ContactListType.ALLOW;
    } else if (list.isDeny()) {
      return ContactListType.BLOCK;
    } else {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN,
          "Unrecognized list: " + list);
      return null;
    }

  }

  /**
   * Several model states collapse into one MSN status; for example NOT_AT_HOME and ON_VACATION
   * both become AWAY. States not listed throw IllegalArgumentException, and a null state makes the
   * enum switch throw NullPointerException.
   */
  private PresenceStatus toMsnStatus(com.zalrelix.eim.model.PresenceStatus status) {
    switch (status.getState()) {
    case ONLINE:
    case FREE_TO_CHAT:
      return PresenceStatus.ONLINE;

    case OFFLINE:
      return PresenceStatus.OFFLINE;

    case AWAY:
    case CUSTOM_AWAY:
    case NA:
    case NOT_AT_DESK:
    case NOT_AT_HOME:
    case NOT_IN_OFFICE:
    case ON_VACATION:
    case STEPPED_OUT:
            return PresenceStatus.AWAY;

    case BRB:
        return PresenceStatus.BE_RIGHT_BACK;

    case BUSY:
    case OCCUPIED:
    case DND:
        return PresenceStatus.BUSY;

    case IDLE:
        return PresenceStatus.IDLE;

    case ONPHONE:
        return PresenceStatus.ON_THE_PHONE;

    case ATLUNCH:
        return PresenceStatus.OUT_TO_LUNCH;

    case INVISIBLE:
        return PresenceStatus.HIDDEN;
    }

    throw new IllegalArgumentException("status");

  }

  /**
   * Inverse of fieldToProperty over the same four pairs; unmapped names, including StrEmail,
   * return null and are skipped by callers.
   */
  private ListType propertyToField(String name) {

    if ("StrNameAlias".equals(name)) {
      return ListType.ALIAS;
    } else if ("StrPhoneHome".equals(name)) {
      return ListType.PHONE_HOME;
    } else if ("StrPhoneMobile".equals(name)) {
      return ListType.PHONE_MOBILE;
    } else if ("StrPhoneWork".equals(name)) {
      return ListType.PHONE_WORK;
    } else {
      return null;
    }

  }

  /**
   * Returns null for any profile field other than the four mapped ones; handleContactDetailsUpdate
   * then leaves that field untouched.
   */
  private String fieldToProperty(ListType field) {

    if (ListType.ALIAS.equals(field)) {
      return "StrNameAlias";
    } else if (ListType.PHONE_HOME.equals(field)) {
      return "StrPhoneHome";
    } else if (ListType.PHONE_MOBILE.equals(field)) {
      return "StrPhoneMobile";
    } else if (ListType.PHONE_WORK.equals(field)) {
      return "StrPhoneWork";
    } else {
      return null;
    }

  }

  /**
   * Both log helpers tag their messages with the MSN location so they can be filtered by protocol.
   */
  private void logInfo(String msg) {
    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, msg);
  }

  private void logWarn(String msg) {
    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, msg);
  }

}
