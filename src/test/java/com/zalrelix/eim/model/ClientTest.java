/*
 * Tests EIMClientImpl against QuietSession, an AbstractAccount that opens no connection and leaves
 * handleEvent(RequestBase) empty, so requests from the client go nowhere. Each test logs in, then
 * calls session.handleEvent with server events directly; those reach the client's listener, which
 * appends a short line to heard and keeps each message in messages. Assertions compare the whole
 * sequence of what was heard. File transfers use CancelledAtOnce, so a cancel can be checked
 * without a peer.
 */
package com.zalrelix.eim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.event.FailureEvent;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.MessageEvent;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.RequestBase;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.filetransfer.AbstractProcess;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.model.filetransfer.TransferStatus;
import com.zalrelix.eim.model.picture.EIMTypePicture;

/**
 * EIMClientImpl driven through a session the way a protocol service drives it: the session's
 * notifications come back through AbstractAccount to the client's listener.
 */
public class ClientTest {

    /** A protocol service without a server: it ignores the requests and fires what a test gives it. */
    static final class QuietSession extends AbstractAccount {

        /**
         * The caps allow PNG pictures in three square sizes, 16, 48 and 96 pixels.
         */
        QuietSession() {
            super(new EIMPropertiesIdent("me", "secret"), new IdentityFactory(), null,
                new DefaultCaps(null, new Dimension[] {new Dimension(16, 16), new Dimension(48, 48), new Dimension(96, 96)},
                    new EIMTypePicture[] {EIMTypePicture.PNG}, 10000, 400, -1, null, null),
                null);
        }

        public void handleEvent(RequestBase event) {
        }

        public void connect(IPropertiesConnection connection) {
        }

        public void disconnect() {
        }

        public PropertiesConnection getPropertiesConnection() {
            // A fixed local address; nothing connects to it because connect is empty.
            return new PropertiesConnection("127.0.0.1", 5222);
        }

        public OutgoingTransferControl create(ContactEntry target, Set fileSet) {
            // Every outgoing transfer the client creates for a contact is a CancelledAtOnce,
            // whatever files are given.
            return new CancelledAtOnce();
        }
    }

    /** An outgoing transfer whose cancel reports Cancelled at once, as the OSCAR transfer does. */
    static final class CancelledAtOnce extends AbstractProcess implements OutgoingTransferControl {

        public void invite() {
        }

        public void fail(String reason) {
            // Notifies the state listeners with Cancelled and the reason during the call;
            // cancelledTransferEndsWithOneCancelled expects exactly one Cancelled after Waiting.
            notifyState(new TransferStatus(TransferState.Cancelled, reason));
        }
    }

    /** What the client listener heard. */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Holds messages from both incomingMessage and adminMessage, so a test can check sender and
     * text.
     */
    private final List<IMessage> messages = new ArrayList<IMessage>();

    private QuietSession session;
    private EIMClientImpl client;
    private IdFactory factory;
    private User bob;

    @Before
    public void setUp() {
        session = new QuietSession();
        factory = session.getFactory();
        bob = factory.createUsername("bob");
        // The client shares the session's identification and uses the session as its service.
        client = new EIMClientImpl(50, "Test", session.identification, session);
        // Each callback appends one line naming the event, so a test checks order and content with
        // a single assertEquals on heard.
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

    /**
     * connect must return true; notifyStateChanged then reports the session's state to the client,
     * and heard is cleared so nothing from the login appears in a test's assertions.
     */
    private void login() throws Exception {
        assertTrue(client.connect(new PropertiesConnection("127.0.0.1", 5222)));
        session.notifyStateChanged();
        heard.clear();
    }

    @Test
    public void deniedContactsMessageIsDroppedAndOthersStillArrive() throws Exception {
        login();
        // With DENY_SOME set and bob in the deny list, bob's message is expected to be dropped
        // while carol, who is in no list, gets through.
        session.handleEvent(new PermitModeEvent(IContactList.DENY_SOME));
        session.handleEvent(new UserAdded(UidList.DENY, factory.createContactEntry(bob), factory.getDefaultGroupName()));
        assertEquals(IContactList.DENY_SOME, client.getPermitMode());

        session.handleEvent(new MessageEvent(new Message("spam", "plain"), bob));
        session.handleEvent(new MessageEvent(new Message("hi", "plain"), factory.createUsername("carol")));
        assertEquals(1, messages.size());
        assertEquals("carol", messages.get(0).getSender());
    }

    @Test
    public void serverErrorWithoutReasonStillReachesTheListener() throws Exception {
        login();
        // A failure with no reason is still expected as an admin message with reason UNKNOWN and
        // the server's text.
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
        // Bob's status change gives a second "incomingContact bob", and the rename is reported
        // under the old name Friends.
        assertEquals(Arrays.asList("group " + IClientListener.GROUP_ADDED + " Friends", "incomingContact bob",
            "incomingContact bob", "removedContact bob", "group " + IClientListener.GROUP_RENAMED + " Friends",
            "group " + IClientListener.GROUP_REMOVED + " Pals"), heard);
    }

    @Test
    public void cancelledTransferEndsWithOneCancelled() throws Exception {
        login();
        final Group friends = factory.createGroupName("Friends");
        session.handleEvent(new GroupAdded(UidList.MAIN, factory.createContactId(friends)));
        session.handleEvent(new UserAdded(UidList.MAIN, factory.createContactEntry(bob), friends));
        // Bob is in a group and online before the client is asked to send him a file.
        session.handleEvent(new UserStatus(bob, new PresenceStatus(EIMState.ONLINE)));
        final File file = File.createTempFile("transfer", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        final IFileTransferOutgoing transfer = client.createFileTransferOutgoing("bob", new String[] {file.getPath()});
        final List<FileTransferState> states = new ArrayList<FileTransferState>();
        // The listener is added before invite so the Waiting state is recorded too.
        transfer.addFileSessionListener((ft, ev) -> states.add(ev.getState()));
        transfer.invite();
        transfer.cancel("not now");
        // Exactly two states in this order: cancel must not add a second Cancelled.
        assertEquals(Arrays.asList(FileTransferState.Waiting, FileTransferState.Cancelled), states);
    }
}
