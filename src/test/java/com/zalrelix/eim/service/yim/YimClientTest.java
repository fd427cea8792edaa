/*
 * Runs each Yahoo messenger feature end to end through IClient against a YmsgServer process
 * launched from an accounts file before every test, so no server state carries over between tests.
 * startServer reads the TCP and HTTP ports from the server's first output line, keeps a daemon
 * thread copying later output into serverLog, and writes yim.properties so that every host and URL
 * setting points at those ports. Tests get clients through login or connect, which record them in
 * clients so that stopServer can disconnect the ones still online before destroying the server.
 * Each client's results are checked through the Events listener registered on it and that
 * listener's await helpers.
 */
package com.zalrelix.eim.service.yim;

import static com.zalrelix.eim.service.Events.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.email.EIMEventEmailBox;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;

import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.service.Events;
import com.zalrelix.eim.util.EIMChecksum;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Yahoo jobs through IClient against the stand-in server stubs/ymsg-server, started fresh for
 * each test (users alice, bob, carol and dave; alice has bob in "Friends" and dave in "Work", bob
 * has alice in "Friends").
 */
public class YimClientTest {

    /**
     * Time limit of 10 seconds for the address book polling loop.
     */
    private static final long WAIT_MS = 10000;

    /**
     * Server process for the current test, destroyed in stopServer.
     */
    private Process server;
    /**
     * Server output lines after the port line; the reader thread appends to it while the test
     * thread reads it, hence the synchronized list, and keepAliveReachesServer looks for its entry
     * here.
     */
    private final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * HTTP port of the server, used for the login, picture, address book and relay settings and
     * for posting mail.
     */
    private int httpPort;
    /**
     * Client settings file written by startServer and passed to the factory for every client.
     */
    private File settings;
    /**
     * Every client created in the current test, whether or not its login succeeded.
     */
    private final List<IClient> clients = new ArrayList<IClient>();

    @Before
    public void startServer() throws Exception {
        File dir = Files.createTempDirectory("ymsg").toFile();
        File accounts = new File(dir, "accounts.txt");
        // One account per line: name, password, then any number of group:buddy entries, which give
        // the starting contact lists.
        Files.write(accounts.toPath(), Arrays.asList("alice secret Friends:bob Work:dave", "bob secret Friends:alice",
                "carol secret", "dave secret"), StandardCharsets.UTF_8);
        // Uses the java launcher of the running JVM, which can run the single server source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ymsg-server/YmsgServer.java", "0", "0", accounts.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The first output line must contain both ports, for example "tcp=40001 http=40002" gives
        // messenger port 40001 and HTTP port 40002; readLine blocks until the server prints that
        // line.
        Matcher ports = Pattern.compile("tcp=(\\d+) http=(\\d+)").matcher(out.readLine());
        assertTrue("server start", ports.find());
        httpPort = Integer.parseInt(ports.group(2));
        // The remaining output is drained on another thread so the server does not stall on a full
        // pipe; the loop ends when the stream closes after destroy.
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; null != (line = out.readLine());) {
                        serverLog.add(line);
                    }
                } catch (Exception e) {
                    // server ended
                }
            }
        };
        // As a daemon, the reader does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        String http = "http://127.0.0.1:" + httpPort;
        settings = new File(dir, "yim.properties");
        // All hosts and URLs point at the local server; keepAliveReachesServer waits up to 20000
        // ms, which exceeds the 15000 keep-alive value written here.
        Files.write(settings.toPath(), Arrays.asList("EIMYimHostMain=127.0.0.1", "EIMYimPortMain=" + ports.group(1),
                "EIMYimUrlAuthGetKey=" + http + "/login/token", "EIMYimUrlLogin2=" + http + "/login/crumb",
                "EIMYimUrlCapacityHttp=" + http + "/capacity", "EIMYimUrlPicture=" + http + "/picture",
                "EIMYimUrlABGet=" + http + "/ab/get", "EIMYimUrlABSet=" + http + "/ab/set",
                "EIMYimHostFTRelay=127.0.0.1:" + httpPort, "EIMYimTimeoutKeepAlive=15000", "EIMYimTimeoutTimer=500"),
                StandardCharsets.ISO_8859_1);
    }

    @After
    public void stopServer() {
        for (IClient client : clients) {
            // Clients that a test already disconnected, or that never logged in, are skipped.
            if (client.isOnline()) {
                client.disconnect();
            }
        }
        server.destroy();
    }

    @Test
    public void loginReachesOnline() throws Exception {
        Events alice = login("alice");
        assertTrue(alice.client.isOnline());
    }

    @Test
    public void contactListShowsGroupsAndBuddyStatusText() throws Exception {
        Events bob = login("bob");
        bob.client.setStatus(IEIMStatus.AWAY, "out for lunch");
        // The status and text set on bob are read back from his own client before alice logs in.
        assertEquals(IEIMStatus.AWAY, bob.client.getStatus());
        assertEquals("out for lunch", bob.client.getCustomAwayMessage());
        final Events alice = login("alice");
        // awaitGroups is given the groups the contact must be in, which match alice's accounts
        // line: bob in Friends, dave in Work.
        alice.awaitGroups("bob", "Friends");
        alice.awaitGroups("dave", "Work");
        // Bob's status text reaches alice's copy of the contact separately from the list itself,
        // so the test waits for both the status and the text.
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(alice.client.getContactList(), "bob");
                return contact != null && contact.getStatus() != IEIMStatus.OFFLINE
                        && "out for lunch".equals(contact.getCustomAwayMessage());
            }
        });
        // dave never logs in during this test, so he must show OFFLINE.
        assertEquals(IEIMStatus.OFFLINE, contact(alice.client.getContactList(), "dave").getStatus());
    }

    @Test
    public void statusTextAndInvisibleReachBuddy() throws Exception {
        final Events bob = login("bob");
        Events alice = login("alice");
        // bob first sees alice online, so the later status changes are not confused with her
        // login.
        bob.awaitStatus("alice", IEIMStatus.ONLINE);
        alice.client.setStatus(IEIMStatus.BUSY, "in a meeting");
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(bob.client.getContactList(), "alice");
                return contact.getStatus() == IEIMStatus.BUSY && "in a meeting".equals(contact.getCustomAwayMessage());
            }
        });
        // Invisible must look offline to the buddy, and a return to ONLINE must show online again.
        alice.client.setStatus(IEIMStatus.INVISIBLE, null);
        bob.awaitStatus("alice", IEIMStatus.OFFLINE);
        alice.client.setStatus(IEIMStatus.ONLINE, null);
        bob.awaitStatus("alice", IEIMStatus.ONLINE);
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        alice.client.sendMessage(new EIMMessage("alice", "bob", "hello bob"));
        IMessage got = bob.awaitMessage(0, "alice");
        // contains rather than equals, so any text the transport adds around the message does not
        // fail the check.
        assertTrue(got.getMessage(), got.getMessage().contains("hello bob"));
        bob.client.sendMessage(new EIMMessage("bob", "alice", "hi alice"));
        got = alice.awaitMessage(0, "bob");
        assertTrue(got.getMessage(), got.getMessage().contains("hi alice"));
        // carol is not on alice's list, yet her message must still arrive.
        login("carol").client.sendMessage(new EIMMessage("carol", "alice", "me too"));
        alice.awaitMessage(0, "carol");
    }

    @Test
    public void buzzAndTypingArrive() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        // Each of the three empty messages must arrive at bob with the same leading number it was
        // sent with, and the final check shows that none of them arrived under 0.
        alice.client.sendMessage(new EIMMessage(10, "alice", "bob", null));
        bob.awaitMessage(10, "alice");
        alice.client.sendMessage(new EIMMessage(11, "alice", "bob", null));
        bob.awaitMessage(11, "alice");
        alice.client.sendMessage(new EIMMessage(12, "alice", "bob", null));
        bob.awaitMessage(12, "alice");
        assertTrue(bob.messages(0, "alice").isEmpty());
    }

    @Test
    public void offlineMessageArrivesAtLogin() throws Exception {
        Events alice = login("alice");
        // bob is not logged in yet, so the server must hold the message; the pause gives it time
        // to store the message before bob's login.
        alice.client.sendMessage(new EIMMessage("alice", "bob", "while you were out"));
        Thread.sleep(500);
        Events bob = login("bob");
        IMessage got = bob.awaitMessage(0, "alice");
        assertTrue(got.getMessage(), got.getMessage().contains("while you were out"));
    }

    @Test
    public void addedContactIsAuthorizedOrDeclined() throws Exception {
        Events alice = login("alice");
        Events carol = login("carol");
        // The request must put carol under Friends on alice's side and reach carol under 7; the
        // test expects carol's answer under 5 to lead to carol showing online.
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("carol", "Friends", null, "may I add you");
        alice.awaitGroups("carol", "Friends");
        carol.awaitMessage(7, "alice");
        carol.client.sendMessage(new EIMMessage(5, "carol", "alice", "welcome"));
        alice.awaitMessage(5, "carol");
        alice.awaitStatus("carol", IEIMStatus.ONLINE);

        Events bob = login("bob");
        bob.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("carol", "Friends", null, "me too?");
        bob.awaitGroups("carol", "Friends");
        // bob's request is answered under 6, after which the test expects carol to leave every
        // group on bob's side.
        carol.awaitMessage(7, "bob");
        carol.client.sendMessage(new EIMMessage(6, "carol", "bob", "no"));
        bob.awaitMessage(6, "carol");
        bob.awaitGroups("carol");
        bob.client.disconnect();
        // A new login reloads the list from the server; seeing alice in Friends first shows that
        // the list has arrived before carol's absence is asserted.
        Events again = login("bob");
        again.awaitGroups("alice", "Friends");
        assertNull(contact(again.client.getContactList(), "carol"));
    }

    @Test
    public void movedBuddyChangesGroupOnServer() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("bob", "Friends");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).moveContact("bob", "Friends", "Work");
        alice.awaitGroups("bob", "Work");
        alice.client.disconnect();
        // The fresh login shows that the move was stored on the server and not only in the local
        // list.
        login("alice").awaitGroups("bob", "Work");
    }

    @Test
    public void renamedGroupStaysRenamed() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("dave", "Work");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).renameGroup("Work", "Crew");
        alice.awaitGroups("dave", "Crew");
        alice.client.disconnect();
        // As with the move, the fresh login shows that the new group name was stored on the
        // server.
        login("alice").awaitGroups("dave", "Crew");
    }

    @Test
    public void ignoredBuddyLeavesMainListUntilUnignored() throws Exception {
        final Events alice = login("alice");
        alice.awaitGroups("bob", "Friends");
        alice.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob", null, null);
        // The ignored buddy must be on the deny list and off the contact list in the same observed
        // state.
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getDenyList(), "bob") != null
                        && contact(alice.client.getContactList(), "bob") == null;
            }
        });
        Events bob = login("bob");
        bob.client.sendMessage(new EIMMessage("bob", "alice", "can you hear me"));
        // No event can be awaited for a message that must not come, so the test sleeps one second
        // before checking that nothing arrived.
        Thread.sleep(1000);
        assertTrue(alice.messages(0, "bob").isEmpty());
        alice.client.getManipulatorContact(IContactList.DENY_LIST).removeContact("bob", null);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getDenyList(), "bob") == null;
            }
        });
        // After the unignore, bob's next message must reach alice again.
        bob.client.sendMessage(new EIMMessage("bob", "alice", "now you do"));
        alice.awaitMessage(0, "bob");
    }

    @Test
    public void removedBuddyIsGoneOnServer() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("dave", "Work");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("dave", "Work");
        alice.awaitGroups("dave");
        alice.client.disconnect();
        Events again = login("alice");
        // Seeing bob in Friends shows the list has loaded before dave's absence is checked.
        again.awaitGroups("bob", "Friends");
        assertNull(contact(again.client.getContactList(), "dave"));
    }

    @Test
    public void mailInMailboxIsNoticed() throws Exception {
        Events alice = login("alice");
        // The listener adds to this list while the test reads it, so it is synchronized.
        final List<EIMEventEmailBox> mails = Collections.synchronizedList(new ArrayList<EIMEventEmailBox>());
        alice.client.getManipulatorEmailBox().addListener(new IEIMListenerEmailBox() {
            public void onReceiveEvent(EIMEventEmailBox event) {
                mails.add(event);
            }
        });
        // POSTing to the server's mail endpoint puts one mail into alice's mailbox; the query
        // values are URL-encoded, so %40 is the @ of the sender address.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                + "/mail?to=alice&from=ed%40example.org&name=Ed&subject=Lunch").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return !mails.isEmpty();
            }
        });
        // The first event must be a count event reporting one new mail; the cast fails if another
        // event type came first.
        assertEquals(1, ((EIMEventEmailCounts) mails.get(0)).getNewCount());
    }

    @Test
    public void wrongPasswordEndsWithLoginReason() throws Exception {
        // connect is used instead of login because login would wait for an online state that never
        // comes.
        final Events carol = connect("carol", "wrong");
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, carol.awaitLoss());
        assertFalse(carol.client.isOnline());
    }

    @Test
    public void serverErrorPacketIsReported() throws Exception {
        Events alice = login("alice");
        alice.client.sendMessage(new EIMMessage("alice", "nobody", "hello?"));
        // The server's answer to a message for an unknown user must reach alice under 99 with an
        // empty sender, and its text must name that user.
        IMessage got = alice.awaitMessage(99, "");
        assertTrue(got.getMessage(), got.getMessage().contains("nobody"));
    }

    @Test
    public void keepAliveReachesServer() throws Exception {
        login("alice");
        long end = System.currentTimeMillis() + 20000;
        // The server prints "keepalive <user>" when a keep-alive arrives; 20000 ms is longer than
        // the 15000 keep-alive setting.
        while (!serverLog.contains("keepalive alice")) {
            assertTrue("no keep-alive", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    @Test
    public void logoutClosesOnPurpose() throws Exception {
        final Events alice = login("alice");
        final Events bob = login("bob");
        // bob must see alice online first, so the later OFFLINE can only come from her logout.
        bob.awaitStatus("alice", IEIMStatus.ONLINE);
        alice.client.disconnect();
        // A disconnect the client asked for ends with ON_PURPOSE, unlike the LOGIN_ERR_PASSWORD of
        // a refused login.
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, alice.awaitLoss());
        assertFalse(alice.client.isOnline());
        bob.awaitStatus("alice", IEIMStatus.OFFLINE);
    }

    @Test
    public void conferenceWithMessagesDeclineAndLeave() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        Events carol = login("carol");
        final IEIMConference first = alice.startConference();
        first.invite(new LinkedHashSet<String>(Arrays.asList("bob", "carol")),
                new EIMMessage("alice", first.getUid(), "join us"));
        // bob and carol join by the uid from the invitation, passing true to accept it.
        final IEIMConference atBob = bob.joinConference(first.getUid(), true);
        final IEIMConference atCarol = carol.joinConference(first.getUid(), true);
        alice.awaitConferenceStatus("bob", EIMStatusConference.Connected);
        alice.awaitConferenceStatus("carol", EIMStatusConference.Connected);
        first.sendMessage(new EIMMessage("alice", first.getUid(), "hello all"));
        atBob.sendMessage(new EIMMessage("bob", first.getUid(), "hi from bob"));
        atCarol.sendMessage(new EIMMessage("carol", first.getUid(), "hi from carol"));
        // Each member must see the other two members' texts, which shows that the conference
        // relays every message to everyone else in it.
        bob.awaitConferenceText("hello all");
        bob.awaitConferenceText("hi from carol");
        carol.awaitConferenceText("hello all");
        carol.awaitConferenceText("hi from bob");
        alice.awaitConferenceText("hi from bob");
        alice.awaitConferenceText("hi from carol");

        // A second conference started within the same second could get the first one's id, so the
        // wait keeps the two ids apart.
        Thread.sleep(1000); // conference ids count seconds
        IEIMConference second = alice.startConference();
        second.invite(Collections.singleton("carol"), new EIMMessage("alice", second.getUid(), "again?"));
        // carol passes false this time, which alice must see as Rejected.
        carol.joinConference(second.getUid(), false);
        alice.awaitConferenceStatus("carol", EIMStatusConference.Rejected);

        atBob.disconnectConference();
        alice.awaitConferenceStatus("bob", EIMStatusConference.Disconnected);
        final Events leaver = bob;
        // After leaving, bob's list of conferences must no longer hold the first conference's uid.
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                return !Arrays.asList(leaver.client.getManipulatorConference().getListConference()).contains(first.getUid());
            }
        });
    }

    @Test
    public void uploadedPictureReachesBuddy() throws Exception {
        final Events alice = login("alice");
        final Events bob = login("bob");
        bob.awaitStatus("alice", IEIMStatus.ONLINE);
        EIMChecksum before = null;
        // The two rounds use different colors so that the second upload has a new checksum, which
        // each round waits for.
        for (final int color : new int[] { 0xff0000, 0x0000ff }) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            // Only the top 48 of 96 rows are colored: for example i = 200 gives x = 200 % 96 = 8
            // and y = 200 / 96 = 2, and the lower rows keep the image's initial black.
            for (int i = 0; i < 96 * 48; i++) {
                image.setRGB(i % 96, i / 96, color);
            }
            assertTrue(alice.client.setAvatar(new ImageIcon(image)));
            // Final copy for the Callable; in the first round it is null, so any checksum counts
            // as new.
            final EIMChecksum previous = before;
            alice.await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    IEIMPictureData data = alice.client.getPictureData(false);
                    return data != null && data.getChecksum() != null && !data.getChecksum().equals(previous);
                }
            });
            // This round's checksum is both what bob must receive and the previous value for the
            // next round.
            final EIMChecksum uploaded = before = alice.client.getPictureData(false).getChecksum();
            bob.await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // bob's copy must match the uploaded checksum and carry an icon before its
                    // pixels are compared.
                    IEIMPictureData data = contact(bob.client.getContactList(), "alice").getPictureData(true);
                    return data != null && uploaded.equals(data.getChecksum()) && data.getIcon() != null;
                }
            });
            Icon icon = contact(bob.client.getContactList(), "alice").getPictureData(false).getIcon();
            assertEquals(96, icon.getIconWidth());
            assertEquals(96, icon.getIconHeight());
            BufferedImage got = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            // Painting the received icon into a fresh image allows a pixel-by-pixel comparison, so
            // the picture bob gets must equal the upload exactly.
            icon.paintIcon(null, got.getGraphics(), 0, 0);
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 96; y++) {
                    assertEquals(x + "," + y, image.getRGB(x, y), got.getRGB(x, y));
                }
            }
        }
    }

    @Test
    public void addressBookDetailsStayAfterNewLogin() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("bob", "Friends");
        // The address book loads after the contact list; a change before that is dropped.
        long end = System.currentTimeMillis() + WAIT_MS;
        // The owner change is sent again every 300 ms until the property reads back as Alice, and
        // the assertion fails once WAIT_MS has passed.
        while (!"Alice".equals(alice.client.getProperty("StrNameFirst"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            alice.client.changePropertiesOwner(Collections.singletonMap("StrNameFirst", "Alice"), 2);
            Thread.sleep(300);
        }
        // The owner change has taken effect, so the address book is loaded and bob's detail change
        // is not dropped.
        alice.client.changePropertiesUser("bob", Collections.singletonMap("StrNameFirst", "Robert"), 2);
        alice.awaitDetails("bob", "StrNameFirst", "Robert");
        alice.client.disconnect();
        Events again = login("alice");
        // awaitDetails is given null for the owner's own record, matching the
        // changePropertiesOwner call above.
        again.awaitDetails(null, "StrNameFirst", "Alice");
        again.awaitDetails("bob", "StrNameFirst", "Robert");
    }

    @Test
    public void fileTransferAcceptedWithProgressThenRejected() throws Exception {
        Events alice = login("alice");
        final Events bob = login("bob");
        alice.awaitStatus("bob", IEIMStatus.ONLINE);
        File dir = Files.createTempDirectory("ft").toFile();
        File file = new File(dir, "note.bin");
        byte[] bytes = new byte[200000];
        // A fixed seed makes the 200000 bytes the same on every run.
        new java.util.Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // Invitations are added by the listener and read by the waiting test, so the list is
        // synchronized.
        final List<FileTransferInvitationEvent> offers = Collections.synchronizedList(new ArrayList<FileTransferInvitationEvent>());
        bob.client.addFileTransferInvitationListener(new IFileTransferInvitationListener() {
            public void receivedInvitation(FileTransferInvitationEvent e) {
                offers.add(e);
            }
        });
        IFileTransferOutgoing first = alice.client.createFileTransferOutgoing("bob", new String[] { file.getPath() });
        first.invite();
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == 1;
            }
        });
        IFileTransferIncoming incoming = offers.get(0).getTransfer();
        // The state listener is attached before accept so that no early state is missed.
        final List<FileTransferState> received = states(incoming);
        File into = new File(dir, "received");
        assertTrue(into.mkdir());
        incoming.setSaveToDirectory(into);
        incoming.accept();
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                return received.contains(FileTransferState.Finished);
            }
        });
        // InProgress must appear before Finished, so the transfer has to report progress and not
        // only its end.
        assertTrue(received.toString(), received.contains(FileTransferState.InProgress));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(into, "note.bin").toPath())));

        IFileTransferOutgoing second = alice.client.createFileTransferOutgoing("bob", new String[] { file.getPath() });
        // The listener goes on the sender before invite so that it catches the Rejected state.
        final List<FileTransferState> refused = states(second);
        second.invite();
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == 2;
            }
        });
        // bob rejects the second offer, and the sender must then report Rejected.
        offers.get(1).getTransfer().reject("not now");
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return refused.contains(FileTransferState.Rejected);
            }
        });
    }

    /**
     * Returns a synchronized list that collects every state the transfer reports from then on;
     * register it before invite or accept to catch the early states.
     */
    private static List<FileTransferState> states(final IFileTransfer transfer) {
        final List<FileTransferState> states = Collections.synchronizedList(new ArrayList<FileTransferState>());
        transfer.addFileSessionListener(new IFileTransferListener() {
            public void receivedState(IFileTransfer ft, FileTransferEvent ev) {
                states.add(ev.getState());
            }
        });
        return states;
    }

    /**
     * A client of the user (password "secret") logged in through the factory and online.
     */
    private Events login(final String user) throws Exception {
        // Every account in the accounts file has the password "secret", so login always uses it.
        final Events events = connect(user, "secret");
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        return events;
    }

    /**
     * Creates a client from the settings file, records it for stopServer, and attaches an Events
     * listener before connecting so that no event is missed.
     */
    private Events connect(final String user, final String password) throws Exception {
        IClient client = EIMClientFactory.create(IEIMUidService.YIM, new EIMPropertiesIdent(user, password), settings);
        clients.add(client);
        Events events = new Events(client);
        client.addListener(events);
        client.connect(client.getPropertiesConnectDefault());
        return events;
    }
}
