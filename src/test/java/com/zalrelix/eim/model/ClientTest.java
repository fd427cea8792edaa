package com.zalrelix.eim.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventConference;
import com.zalrelix.eim.conference.EIMEventConferenceMessage;
import com.zalrelix.eim.conference.EIMEventConferenceStatus;
import com.zalrelix.eim.conference.EIMEventManipulatorConference;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceInit;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.email.EIMEventEmailBox;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.model.conference.ConferenceConnect2;
import com.zalrelix.eim.model.conference.ConferenceCreate;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteResponse;
import com.zalrelix.eim.model.conference.ConferenceMessage;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceStatusEvent;
import com.zalrelix.eim.model.conference.PropertyBag;
import com.zalrelix.eim.model.event.EmailInEvent;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.MessageSentEvent;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.picture.EIMTypePicture;

/**
 * EIMClientImpl driven through a session the way a protocol service drives it: the client's
 * requests reach the session, and the session's notifications come back through AbstractAccount.
 */
public class ClientTest {

    /** A protocol service without a server: it records the requests and fires what a test gives it. */
    static final class RecordingSession extends AbstractAccount {
        final List<RequestBase> sent = new ArrayList<RequestBase>();
        final List<String> calls = new ArrayList<String>();

        RecordingSession() {
            // The service keeps no rich text, so outgoing HTML is encoded to plain text.
            super(new EIMPropertiesIdent("me", "secret"), new IdentityFactory(), null,
                new DefaultCaps(null, new Dimension[] {new Dimension(16, 16), new Dimension(48, 48), new Dimension(96, 96)},
                    new EIMTypePicture[] {EIMTypePicture.PNG}, 10000, 400, -1, null, null,
                    Cap.RtfFull, Cap.RtfGeneral, Cap.RtfColorBack),
                null);
        }

        public void handleEvent(RequestBase event) {
            sent.add(event);
        }

        public void connect(IPropertiesConnection connection) {
            calls.add("connect " + connection.getHostName() + ":" + connection.getPort());
        }

        public void disconnect2() {
            calls.add("disconnect");
        }

        public PropertiesConnection getPropertiesConnection() {
            return new PropertiesConnection("127.0.0.1", 5222);
        }

        public OutgoingTransferControl create(ContactEntry target, Set fileSet) {
            return null;
        }
    }

    /** What the client listener heard. */
    private final List<String> heard = new ArrayList<String>();
    private final List<IMessage> messages = new ArrayList<IMessage>();

    private RecordingSession session;
    private EIMClientImpl client;
    private IdFactory factory;
    private User bob;

    @Before
    public void setUp() {
        session = new RecordingSession();
        factory = session.getFactory();
        bob = factory.createUsername("bob");
        client = new EIMClientImpl(50, "Test", session.identification, session);
        client.addListener(new IClientListener() {
            public void incomingContact(IClient c, IContact contact) { heard.add("incomingContact " + contact.getName()); }
            public void removedContact(IClient c, IContact contact) { heard.add("removedContact " + contact.getName()); }
            public void incomingMessage(IClient c, IMessage m) { heard.add("message"); messages.add(m); }
            public void connectionLost(IClient c, ReasonClose reason) { heard.add("connectionLost " + reason.name()); }
            public void adminMessage(IClient c, IMessage m) { heard.add("admin " + m.getReason().name()); messages.add(m); }
            public void incomingOwnerNotification(IClient c, int change) { heard.add("owner " + change); }
            public void incomingGroupNotification(IClient c, int change, IGroup group) { heard.add("group " + change + " " + group.getName()); }
        });
    }

    private void login() throws Exception {
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", 5222)));
        session.notifyStateChanged();
        heard.clear();
    }

    @Test
    public void connectAndLoginEventBringTheClientOnline() throws Exception {
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", 5222)));
        assertEquals(Arrays.asList("connect 127.0.0.1:5222"), session.calls);
        assertEquals(EIMState.CONNECTING.toMainStatus(), client.getStatus());
        assertFalse(client.isOnline());

        session.notifyStateChanged();
        assertTrue(client.isOnline());
        assertEquals(EIMState.ONLINE.toMainStatus(), client.getStatus());
        assertEquals(Arrays.asList("owner 1"), heard);
        assertEquals("127.0.0.1", client.getPropertiesConnectDefault().getHostName());

        client.disconnect();
        assertEquals("disconnect", session.calls.get(1));
    }

    @Test
    public void incomingMessageReachesTheListener() throws Exception {
        login();
        session.handleEvent(new MessageEvent(new Message("hello", "plain"), bob));
        assertEquals(Arrays.asList("message"), heard);
        final IMessage m = messages.get(0);
        assertEquals(0, m.getType());
        assertEquals("bob", m.getSender());
        assertEquals("me", m.getRecipient());
        assertEquals("hello", m.getMessage());
    }

    @Test
    public void sentMessageGoesToTheSessionEncoded() throws Exception {
        login();
        assertTrue(client.sendMessage(new EIMMessage("me", "bob", "<html><body>Hi <b>Bob</b></body></html>")));
        final MessageSentEvent e = (MessageSentEvent) session.sent.get(0);
        assertEquals(bob, e.getUserTo());
        assertEquals("plain", e.getBody().getFormat());
        assertEquals("Hi Bob", e.getBody().getText().trim());
        assertFalse(e.isAutoResponse());
    }

    @Test
    public void deniedContactsMessageIsDroppedAndOthersStillArrive() throws Exception {
        login();
        session.handleEvent(new PermitModeEvent(IContactList.DENY_SOME));
        session.handleEvent(new UserAdded(UidList.DENY, factory.createContactEntry(bob), factory.getDefaultGroupName()));
        assertEquals(IContactList.DENY_SOME, client.getPermitMode());

        session.handleEvent(new MessageEvent(new Message("spam", "plain"), bob));
        session.handleEvent(new MessageEvent(new Message("hi", "plain"), factory.createUsername("carol")));
        assertEquals(1, messages.size());
        assertEquals("carol", messages.get(0).getSender());
    }

    @Test
    public void conferenceIsCreatedJoinedTalkedInAndLeft() throws Exception {
        login();
        final IEIMManipulatorConference manipulator = client.getManipulatorConference();
        final List<EIMEventManipulatorConference> managed = new ArrayList<EIMEventManipulatorConference>();
        manipulator.addListener(managed::add);

        final String uid = manipulator.createConference("Topic", null);
        final ConferenceCreate create = (ConferenceCreate) session.sent.remove(0);
        assertEquals(uid, create.getConferenceId().getId());
        assertEquals("Topic", create.getTitle());
        assertEquals(EIMTypeConference.RequestCreate, ((EIMEventManipulatorConferenceInit) managed.get(0)).getType());

        final IEIMConference conference = manipulator.getConference(uid);
        final List<EIMEventConference> events = new ArrayList<EIMEventConference>();
        conference.addListener(events::add);
        assertEquals(EIMStatusConference.Connecting, conference.getStatus());

        // the service connects the conference, then bob joins
        final ConferenceId id = create.getConferenceId();
        session.handleEvent(new ConferenceConnect2(id, null, EIMTypeConference.RequestCreate, null));
        session.handleEvent(new ConferenceStatus(id, bob, EIMStatusConference.Connected, null));
        assertEquals(EIMStatusConference.Connected, conference.getStatus());
        assertArrayEquals(new String[] {"bob"}, conference.getListParticipant());
        final EIMEventConferenceStatus joined = (EIMEventConferenceStatus) events.get(1);
        assertEquals("bob", joined.getUidUser());
        assertEquals(EIMStatusConference.Connected, joined.getStatusNew());

        // a message in and one out
        session.handleEvent(new ConferenceMessageEvent(id, new Message("hi all", "plain"), bob));
        final IMessage in = ((EIMEventConferenceMessage) events.get(2)).getMessage();
        assertEquals("bob", in.getSender());
        assertEquals("hi all", in.getMessage());
        conference.sendMessage(new EIMMessage("me", uid, "hello bob"));
        final ConferenceMessage out = (ConferenceMessage) session.sent.remove(0);
        assertEquals("hello bob", out.getMessage().getText());
        assertEquals(new HashSet<User>(Arrays.asList(bob)), out.getParticipants());

        // leaving: a request, then the service's disconnect drops the conference
        conference.disconnectConference();
        final ConferenceStatusEvent leave = (ConferenceStatusEvent) session.sent.remove(0);
        assertEquals(EIMStatusConference.Disconnected, leave.getStatus());
        session.handleEvent(new ConferenceDisconnectEvent(id, EIMReasonConference.DISCONNECT_ON_PURPOSE));
        assertEquals(EIMStatusConference.Disconnected, conference.getStatus());
        assertEquals(0, manipulator.getListConference().length);
    }

    @Test
    public void declinedInvitationIsAnsweredAndDropped() throws Exception {
        login();
        final IEIMManipulatorConference manipulator = client.getManipulatorConference();
        final List<EIMEventManipulatorConference> managed = new ArrayList<EIMEventManipulatorConference>();
        manipulator.addListener(managed::add);
        final ConferenceId id = factory.createConferenceId("room1");
        final PropertyBag props = new PropertyBag(PropertyBag.USER_INVITER, "bob");
        session.handleEvent(new ConferenceInviteEvent(id, props, bob, null, new Message("join us", "plain")));

        final EIMEventManipulatorConferenceInit init = (EIMEventManipulatorConferenceInit) managed.get(0);
        assertEquals(EIMTypeConference.Invited, init.getType());
        assertEquals("bob", init.getUser());
        assertEquals("join us", init.getMessage().getMessage());
        final IEIMConference conference = manipulator.getConference("room1");
        assertEquals(EIMStatusConference.Invited, conference.getStatus());

        conference.responseInvite(false, new EIMMessage("me", "bob", "not now"));
        final ConferenceInviteResponse response = (ConferenceInviteResponse) session.sent.get(0);
        assertFalse(response.isAccepted());
        assertEquals("bob", response.getProperties().get(PropertyBag.USER_INVITER));
        assertEquals(0, manipulator.getListConference().length);
        assertThrows(IllegalStateException.class, () -> conference.responseInvite(true, null));
    }

    @Test
    public void emailNoticeReachesTheMailboxListener() throws Exception {
        login();
        final List<EIMEventEmailBox> mail = new ArrayList<EIMEventEmailBox>();
        client.getManipulatorEmailBox().addListener(mail::add);
        session.handleEvent(new EmailInEvent(2, 5));
        final EIMEventEmailCounts counts = (EIMEventEmailCounts) mail.get(0);
        assertEquals(2, counts.getNewCount());
        assertEquals(5, counts.getUnreadCount());
    }

    @Test
    public void loginFailureReachesConnectionLostWithItsReason() throws Exception {
        client.connect(new PropertiesConnection("127.0.0.1", 5222));
        session.notifyFailure(103, new IOException("wrong password"));
        assertFalse(client.isOnline());
        assertEquals(Arrays.asList("admin LOGIN_PASSWORD", "connectionLost LOGIN_ERR_PASSWORD"), heard);
    }

    @Test
    public void serverErrorWithoutReasonStillReachesTheListener() throws Exception {
        login();
        session.handleEvent(new FailureEvent(99, null, "server says no"));
        assertEquals(Arrays.asList("admin UNKNOWN"), heard);
        assertEquals("server says no", messages.get(0).getMessage());
    }

    @Test
    public void contactListChangesReachTheListenerWithTheirCodes() throws Exception {
        login();
        final Group friends = factory.createGroupName("Friends");
        session.handleEvent(new GroupAdded(UidList.MAIN, factory.createContactId(friends)));
        session.handleEvent(new UserAdded(UidList.MAIN, factory.createContactEntry(bob), friends));
        session.handleEvent(new UserStatus(bob, new PresenceStatus(EIMState.AWAY)));
        session.handleEvent(new UserRemovedEvent(UidList.MAIN, bob, friends));
        session.handleEvent(new GroupRenamedEvent(UidList.MAIN, friends,
            factory.createContactId(factory.createGroupName("Pals"))));
        session.handleEvent(new GroupRemovedEvent(UidList.MAIN, factory.createGroupName("Pals")));
        assertEquals(Arrays.asList("group " + IClientListener.GROUP_ADDED + " Friends", "incomingContact bob",
            "incomingContact bob", "removedContact bob", "group " + IClientListener.GROUP_RENAMED + " Friends",
            "group " + IClientListener.GROUP_REMOVED + " Pals"), heard);
    }
}
