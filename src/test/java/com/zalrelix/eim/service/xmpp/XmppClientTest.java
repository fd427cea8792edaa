/*
 * Runs the XMPP client end to end against a prosody server that a shell script starts once per
 * class in a fresh temporary directory. startServer reads the port and the server certificate from
 * that directory and builds a TLS context trusting only that certificate, and the tests read the
 * properties and trust store files from there too. Each test makes clients through connect or
 * login, which records them so logout disconnects any still online after the test. Events listens
 * on each client, and its await methods wait until a condition on the client holds. stopServer
 * ends the server by the pid it wrote.
 */
package com.zalrelix.eim.service.xmpp;

import static com.zalrelix.eim.service.Events.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.service.Events;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XMPP jobs through IClient against a real server: Debian's prosody, started for this class
 * on a free port with fresh data by src/test/prosody/start.sh (users alice, bob and carol; alice
 * and bob are contacts in group "Friends").
 */
public class XmppClientTest {

    /**
     * Temporary directory handed to start.sh; static so the class setup, the tests and stopServer
     * share it.
     */
    public static File run;
    /**
     * Read from the port file start.sh writes into run.
     */
    public static int port;
    /**
     * Trusts only the certificate start.sh put in run, so each connection accepts just this
     * server.
     */
    public static SSLContext tls;

    /**
     * Every client made by connect, kept so logout can disconnect it after each test.
     */
    private final List<IClient> clients = new ArrayList<IClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        run = Files.createTempDirectory("prosody").toFile();
        // The script's only argument is the directory path; inheritIO puts its output in the test
        // log.
        Process start = new ProcessBuilder("sh", "src/test/prosody/start.sh", run.getPath()).inheritIO().start();
        // A nonzero exit fails the setup, so no test runs against a missing server.
        assertEquals("prosody start", 0, start.waitFor());
        // Trimmed because the file text may end in a newline, which parseInt would reject.
        port = Integer.parseInt(new String(Files.readAllBytes(new File(run, "port").toPath()), StandardCharsets.US_ASCII).trim());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty in-memory store that holds only the entry added next.
        trusted.load(null, null);
        try (InputStream cert = new FileInputStream(new File(run, "localhost.crt"))) {
            trusted.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        tls = SSLContext.getInstance("TLS");
        // No key managers means no client certificate is offered, and the null random source lets
        // the JDK choose one.
        tls.init(null, trust.getTrustManagers(), null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The pid comes from the file prosody writes into run.
        long pid = Long.parseLong(new String(Files.readAllBytes(new File(run, "prosody.pid").toPath()), StandardCharsets.US_ASCII).trim());
        // destroy asks for normal termination; if the process is already gone, ifPresent does
        // nothing.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    }

    @After
    public void logout() {
        for (IClient client : clients) {
            // Clients that are already offline, such as one refused at login or one a test
            // disconnected, are skipped.
            if (client.isOnline()) {
                client.disconnect();
            }
        }
    }

    @Test
    public void loginShowsContactWithPresenceAndStatusText() throws Exception {
        Events alice = login("alice", "secret");
        assertTrue(alice.client.isOnline());
        // The Friends group comes from start.sh, so alice's roster must show it before bob is
        // online.
        assertEquals(Collections.singletonList("Friends"), alice.groupsOf("bob@localhost"));
        Events bob = login("bob", "secret");
        // Alice's view changes only when bob's presence reaches her through the server, so she
        // waits rather than asserting once.
        bob.client.setStatus(IEIMStatus.AWAY, "out for lunch");
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(alice.client.getContactList(), "bob@localhost");
                return contact != null && contact.getStatus() == IEIMStatus.AWAY
                        && "out for lunch".equals(contact.getCustomAwayMessage());
            }
        });
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Events alice = login("alice", "secret");
        Events bob = login("bob", "secret");
        alice.client.sendMessage(new EIMMessage("alice@localhost", "bob@localhost", "hello bob"));
        // Waits for kind 0 from alice; the check then needs the text only as a part of the
        // message.
        IMessage got = bob.awaitMessage(0, "alice@localhost");
        assertTrue(got.getMessage(), got.getMessage().contains("hello bob"));
        bob.client.sendMessage(new EIMMessage("bob@localhost", "alice@localhost", "hi alice"));
        got = alice.awaitMessage(0, "bob@localhost");
        assertTrue(got.getMessage(), got.getMessage().contains("hi alice"));
    }

    @Test
    public void typingNoticesArrive() throws Exception {
        Events alice = login("alice", "secret");
        Events bob = login("bob", "secret");
        // Two notices of kinds 10 and 11 with no text; bob waits for each in turn.
        alice.client.sendMessage(new EIMMessage(10, "alice@localhost", "bob@localhost", null));
        bob.awaitMessage(10, "alice@localhost");
        alice.client.sendMessage(new EIMMessage(11, "alice@localhost", "bob@localhost", null));
        bob.awaitMessage(11, "alice@localhost");
    }

    @Test
    public void addedContactIsAuthorized() throws Exception {
        Events carol = login("carol", "secret");
        Events bob = login("bob", "secret");
        // The group must exist before the contact is added into it, hence the wait that follows.
        carol.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Pals");
        carol.awaitGroupsExist("Pals");
        carol.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("bob@localhost", "Pals", "Bobby");
        // Bob hears carol's add as a kind-7 message and answers with a kind-5 message; only then
        // does carol see bob in Pals.
        bob.awaitMessage(7, "carol@localhost");
        bob.client.sendMessage(new EIMMessage(5, "bob@localhost", "carol@localhost", "welcome"));
        carol.awaitMessage(5, "bob@localhost");
        carol.awaitGroups("bob@localhost", "Pals");
    }

    @Test
    public void contactMovesGroupRenamesAndRemovals() throws Exception {
        final Events alice = login("alice", "secret");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Work");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Team");
        // Both groups must exist before the contact goes into Work and later moves to Team.
        alice.awaitGroupsExist("Work", "Team");
        // nobody@localhost is not one of the server's users, so this exercises the roster alone.
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("nobody@localhost", "Work", null, "Nobody");
        alice.awaitGroups("nobody@localhost", "Work");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).moveContact("nobody@localhost", "Work", "Team");
        alice.awaitGroups("nobody@localhost", "Team");
        // Renaming the group carries the contact with it, so the next wait finds it in Crew.
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).renameGroup("Team", "Crew");
        alice.awaitGroups("nobody@localhost", "Crew");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("nobody@localhost", "Crew");
        // With no group names given, waits until the contact is in no group.
        alice.awaitGroups("nobody@localhost");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Temp");
        alice.awaitGroupsExist("Temp");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("somebody@localhost", "Temp", null);
        alice.awaitGroups("somebody@localhost", "Temp");
        // Removing Temp must drop it from the group list, which the next wait checks.
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).removeGroup("Temp");
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return !Collections.list(alice.client.getContactList().getGroups()).contains("Temp");
            }
        });
        // Bob, set up by start.sh, must survive all these changes.
        assertFalse(contact(alice.client.getContactList(), "bob@localhost") == null);
    }

    @Test
    public void contactGoesOnDenyList() throws Exception {
        final Events alice = login("alice", "secret");
        // No group and no nickname are given, as the deny list uses neither.
        alice.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList("carol@localhost", null, null);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getDenyList(), "carol@localhost") != null;
            }
        });
        // With the deny list in force the server refuses carol's messages to alice, in later sessions too.
        alice.client.setPermitMode(IContactList.DENY_SOME);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return alice.client.getPermitMode() == IContactList.DENY_SOME;
            }
        });
        // A fresh login then has to read the mode and the list back from the server.
        alice.client.disconnect();
        final Events again = login("alice", "secret");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                return again.client.getPermitMode() == IContactList.DENY_SOME
                        && contact(again.client.getDenyList(), "carol@localhost") != null;
            }
        });
        Events carol = login("carol", "secret");
        carol.client.sendMessage(new EIMMessage("carol@localhost", "alice@localhost", "let me in"));
        // Nothing arrives to wait for, so a fixed pause gives a refused message time to show up if
        // it were let through.
        Thread.sleep(1000);
        assertTrue(again.messages(0, "carol@localhost").isEmpty());
    }

    @Test
    public void wrongPasswordEndsWithLoginReason() throws Exception {
        // Uses connect, not login, because login would wait for an online state that never comes.
        Events carol = connect("carol", "wrong");
        // awaitLoss returns the reason the connection ended.
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, carol.awaitLoss());
        assertFalse(carol.client.isOnline());
    }

    @Test
    public void logoutClosesOnPurpose() throws Exception {
        final Events alice = login("alice", "secret");
        alice.client.disconnect();
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, alice.awaitLoss());
        assertFalse(alice.client.isOnline());
    }

    @Test
    public void groupChatWithInviteAcceptDeclineMessagesAndLeave() throws Exception {
        Events alice = login("alice", "secret");
        final Events bob = login("bob", "secret");
        final Events carol = login("carol", "secret");
        // The returned room id is used both to look up the room and as the recipient of room
        // messages.
        final String room = alice.client.getManipulatorConference().createConference("Lunch", null);
        final IEIMConference aliceRoom = alice.client.getManipulatorConference().getConference(room);
        // Alice listens before waiting, so her room events from here on reach her Events.
        aliceRoom.addListener(alice);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return aliceRoom.getStatus() == EIMStatusConference.Connected;
            }
        });
        aliceRoom.invite(new HashSet<String>(Arrays.asList("bob@localhost", "carol@localhost")),
                new EIMMessage("alice@localhost", room, "join us"));
        IEIMConference bobRoom = bob.awaitInvite(room);
        // The invite text must have reached bob exactly once.
        assertEquals(Collections.singletonList("join us"), bob.inviteTexts);
        // Bob listens before accepting, so he catches the joins that follow his acceptance.
        bobRoom.addListener(bob);
        bobRoom.responseInvite(true, null);
        carol.awaitInvite(room).responseInvite(false, new EIMMessage("carol@localhost", room, "busy"));
        // Room events are recorded as "jid status" or "jid: text" strings.
        alice.awaitConferenceEvent("bob@localhost " + EIMStatusConference.Connected);
        alice.awaitConferenceEvent("carol@localhost " + EIMStatusConference.Rejected);
        bob.awaitConferenceEvent("alice@localhost " + EIMStatusConference.Connected);
        aliceRoom.sendMessage(new EIMMessage("alice@localhost", room, "soup or salad?"));
        bob.awaitConferenceEvent("alice@localhost: soup or salad?");
        bobRoom.sendMessage(new EIMMessage("bob@localhost", room, "soup"));
        alice.awaitConferenceEvent("bob@localhost: soup");
        bobRoom.disconnectConference();
        alice.awaitConferenceEvent("bob@localhost " + EIMStatusConference.Disconnected);
        // With bob gone the count is 0, so alice's own place in the room is not counted.
        assertEquals(0, aliceRoom.getCountParticipant());
    }

    @Test
    public void ownDetailsAndAvatarLastAcrossLoginsAndReachContact() throws Exception {
        // start.sh gives alice no vCard, and no other test writes one.
        final Events alice = login("alice", "secret");
        alice.client.changePropertiesOwner(Collections.singletonMap("StrNameFull", "Alice Liddell"), 2);
        alice.awaitRead(alice.client, new Callable<Boolean>() {
            public Boolean call() {
                return "Alice Liddell".equals(alice.client.getProperty("StrNameFull"));
            }
        });
        alice.client.setNickName("Ally");
        alice.awaitRead(alice.client, new Callable<Boolean>() {
            public Boolean call() {
                return "Ally".equals(alice.client.getNickName());
            }
        });
        // An update of one detail keeps the full name and the nick name.
        alice.client.changePropertiesOwner(Collections.singletonMap("StrCityHome", "Oxford"), 2);
        alice.awaitRead(alice.client, new Callable<Boolean>() {
            public Boolean call() {
                return "Oxford".equals(alice.client.getProperty("StrCityHome"));
            }
        });
        // One red pixel at (3,5) makes the comparison catch lost pixels, not just a wrong size.
        BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(3, 5, 0xff0000);
        // setAvatar must report that it accepted the picture.
        assertTrue(alice.client.setAvatar(new ImageIcon(picture)));
        alice.awaitRead(alice.client, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return samePicture(alice.client.getPictureData(false), picture);
            }
        });
        // After this, the next login has to fetch every value back from the server.
        alice.client.disconnect();

        final Events again = login("alice", "secret");
        again.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Ally".equals(again.client.getNickName())
                        && "Alice Liddell".equals(again.client.getProperty("StrNameFull"))
                        && "Oxford".equals(again.client.getProperty("StrCityHome"))
                        && samePicture(again.client.getPictureData(false), picture);
            }
        });
        final Events bob = login("bob", "secret");
        // The presence brings the avatar's checksum; asking for the picture brings its bytes.
        bob.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                IContact contact = contact(bob.client.getContactList(), "alice@localhost");
                return contact != null && contact.getPictureData(false) != null;
            }
        });
        // The returned data is not used; the call only starts the fetch that the next wait checks.
        contact(bob.client.getContactList(), "alice@localhost").getPictureData(true);
        bob.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                IContact contact = contact(bob.client.getContactList(), "alice@localhost");
                return contact != null && "Alice Liddell".equals(contact.getProperty("StrNameFull"))
                        && "Ally".equals(contact.getNickName()) && samePicture(contact.getPictureData(false), picture);
            }
        });
    }

    @Test
    public void aliasKeepsContactInItsGroup() throws Exception {
        final Events alice = login("alice", "secret");
        // Sets a local alias for bob; the nickname alice sees must become Bobby.
        alice.client.changePropertiesUser("bob@localhost", Collections.singletonMap("StrNameAlias", "Bobby"), 2);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact bob = contact(alice.client.getContactList(), "bob@localhost");
                return bob != null && "Bobby".equals(bob.getNickName());
            }
        });
        alice.client.disconnect();
        final Events again = login("alice", "secret");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact bob = contact(again.client.getContactList(), "bob@localhost");
                return bob != null && "Bobby".equals(bob.getNickName());
            }
        });
        // The alias change must not move bob out of Friends or add him to any other group.
        assertEquals(Collections.singletonList("Friends"), again.groupsOf("bob@localhost"));
    }

    @Test
    public void contactIdleTimeArrives() throws Exception {
        Events alice = login("alice", "secret");
        alice.client.setStatus(IEIMStatus.IDLE, null);
        // The two-second pause before bob logs in lets bob's view reach an idle time of at least
        // 2.
        Thread.sleep(2000);
        final Events bob = login("bob", "secret");
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(bob.client.getContactList(), "alice@localhost");
                return contact != null && contact.getStatus() == IEIMStatus.IDLE && contact.getIdleTime() >= 2;
            }
        });
    }

    @Test
    public void exampleSendsItsMessageAndEndsByItself() throws Exception {
        // Bob logs in first so he is online when the example's message arrives.
        Events bob = login("bob", "secret");
        // A separate JVM with this classpath runs XmppExample. It gets the trust store from run
        // and the host, port, account, password, recipient and text as arguments, and its output
        // goes to example.log.
        Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djavax.net.ssl.trustStore=" + new File(run, "truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), XmppExample.class.getName(),
                "localhost", String.valueOf(port), "alice@localhost", "secret", "bob@localhost", "hi from the example")
                .redirectErrorStream(true).redirectOutput(new File(run, "example.log")).start();
        try {
            IMessage got = bob.awaitMessage(0, "alice@localhost");
            assertTrue(got.getMessage(), got.getMessage().contains("hi from the example"));
            // It logs out after a minute; then no thread of the library may keep its JVM running.
            assertTrue("the example ends by itself", example.waitFor(90, TimeUnit.SECONDS));
        } finally {
            // In finally so a failed wait does not leave the process running; after a normal exit
            // it has no effect.
            example.destroy();
        }
    }

    /**
     * A client logged in through the factory, online, with its first presence sent.
     */
    private Events login(final String user, final String password) throws Exception {
        // connect returns before the login is done, so the wait makes the client online before
        // returning.
        final Events events = connect(user, password);
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        // Sending the first presence is what other clients wait on to see this user.
        events.client.setStatus(IEIMStatus.ONLINE, null);
        return events;
    }

    private Events connect(final String user, final String password) throws Exception {
        // The account is user@localhost, and the properties file comes from run.
        IClient client = EIMClientFactory.create(IEIMUidService.XMPP, new EIMPropertiesIdent(user + "@localhost", password),
                new File(run, "xmpp.properties"));
        // Recorded before connecting, so even a client whose login fails is checked by logout.
        clients.add(client);
        Events events = new Events(client);
        // The listener is added before connect so no event of the login is missed.
        client.addListener(events);
        client.connect(new EIMXmppPropertiesConnection("localhost", port, tls, true, true, true));
        return events;
    }

    /**
     * True when the picture's icon has the size and pixels of the image that was set.
     */
    private static boolean samePicture(final IEIMPictureData data, final BufferedImage set) {
        // Missing data, a missing icon or a different size each count as a mismatch.
        Icon icon = data == null ? null : data.getIcon();
        if (icon == null || icon.getIconWidth() != set.getWidth() || icon.getIconHeight() != set.getHeight()) {
            return false;
        }
        // The icon is painted into a new image of the same size and type, so both pixel arrays can
        // be compared directly.
        BufferedImage got = new BufferedImage(set.getWidth(), set.getHeight(), BufferedImage.TYPE_INT_RGB);
        icon.paintIcon(null, got.getGraphics(), 0, 0);
        return Arrays.equals(set.getRGB(0, 0, set.getWidth(), set.getHeight(), null, 0, set.getWidth()),
                got.getRGB(0, 0, set.getWidth(), set.getHeight(), null, 0, set.getWidth()));
    }
}
