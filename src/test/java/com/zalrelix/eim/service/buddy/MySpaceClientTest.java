/*
 * Runs the MySpace client, created through EIMClientFactory, against a local server process that
 * each test starts fresh from the ACCOUNTS text. startServer writes the accounts file and bob's
 * picture into a new temporary folder and launches the server. It reads the port from the server's
 * first output line and writes myspace.properties, which connect hands to the factory. Every
 * client made goes into clients, so stopServer can disconnect the online ones before killing the
 * process. Where a change must outlive the session, a test pauses 500 ms, logs the same user in
 * again and waits for the state the server sends back.
 */
package com.zalrelix.eim.service.buddy;

import static com.zalrelix.eim.service.Events.contact;
import static org.junit.Assert.assertArrayEquals;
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
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.service.Events;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MySpace jobs through IClient against the stand-in stubs/msim-server, started for each test
 * with fresh accounts: alice (1001) has bob (1002) in group Friends, erin (1005) in no group and an
 * empty group Spare, bob (with a picture) has alice, carol (1003) and dave (1004) have nobody.
 */
public class MySpaceClientTest {

    /**
     * One fact per line, matching the class comment: an account with its name, id and password,
     * and for bob the picture file written in startServer. A group line belongs to its owner. A
     * contact line gives the owner, the contact's id and the group, with "-" for none, which is
     * how erin (1005) ends up in no group.
     */
    private static final String ACCOUNTS = "account alice 1001 secret\naccount bob 1002 secret bob.png\n"
            + "account carol 1003 secret\naccount dave 1004 secret\naccount erin 1005 secret\ncontact alice 1005 -\n"
            + "group alice 7 Friends\ngroup alice 8 Spare\ncontact alice 1002 Friends\ngroup bob 9 Pals\ncontact bob 1001 Pals\n";

    private final List<IClient> clients = new ArrayList<IClient>();
    private File run;
    private Process server;
    private BufferedImage picture;

    @Before
    public void startServer() throws Exception {
        // A new folder for each test, so each test gets fresh accounts and settings files.
        run = Files.createTempDirectory("msim").toFile();
        File accounts = new File(run, "accounts.txt");
        Files.write(accounts.toPath(), ACCOUNTS.getBytes(StandardCharsets.UTF_8));
        // Sets only the diagonal pixels (i, i) to one colour on black, so the pixel comparison in
        // contactPictureIsFetched would notice a flipped or rescaled picture.
        picture = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 96; i++) {
            picture.setRGB(i, i, 0xff8000);
        }
        ImageIO.write(picture, "png", new File(run, "bob.png"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Started with the running JVM's own java launcher on the server's source file; its error
        // output goes to the test's console.
        server = new ProcessBuilder(java, "stubs/msim-server/MsimServer.java", "0", accounts.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line; the second space-separated field is taken
        // as the port the client is pointed at.
        String[] started = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.US_ASCII))
                .readLine().split(" ");
        // The only settings the client gets: the local address and the port read from the server.
        Files.write(new File(run, "myspace.properties").toPath(),
                ("EIMMsHostMain=127.0.0.1\nEIMMsPortMain=" + started[1] + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void stopServer() {
        // Online clients are logged out before the server process is destroyed.
        for (IClient client : clients) {
            if (client.isOnline()) {
                client.disconnect();
            }
        }
        server.destroy();
    }

    @Test
    public void loginReachesOnlineWithContactsAndGroups() throws Exception {
        // Waiting for bob's group first ensures the list has arrived before the single check of
        // the group names, which include the empty group Spare.
        final Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        assertTrue(Collections.list(alice.client.getContactList().getGroups()).containsAll(Arrays.asList("Friends", "Spare")));
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getContactList(), "1005") != null;
            }
        });
    }

    @Test
    public void messagesGoBothWaysWithBoldAndEmoticon() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        // An emoticon after a space that opens a text run goes out as one; :) comes back as :-).
        alice.client.sendMessage(new EIMMessage("alice", "1002", "<b>hello</b> :) bob"));
        // Senders are reported by id, so bob waits for a plain message (type 0) from "1001".
        String got = bob.awaitMessage(0, "1001").getMessage();
        // Checks by substring for the bold markup, the text inside the tag and the emoticon
        // rewritten as ":-)".
        assertTrue(got, got.contains("bold") && got.contains(">hello<") && got.contains(":-) bob"));
        bob.client.sendMessage(new EIMMessage("bob", "1001", "hi alice"));
        got = alice.awaitMessage(0, "1002").getMessage();
        assertTrue(got, got.contains("hi alice"));
    }

    @Test
    public void typingNoticeAndZapArrive() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        // Both messages carry no text; bob waits for each by its type and alice's id, one after
        // the other.
        alice.client.sendMessage(new EIMMessage(10, "alice", "1002", null));
        bob.awaitMessage(10, "1001");
        alice.client.sendMessage(new EIMMessage(12, "alice", "1002", null));
        bob.awaitMessage(12, "1001");
    }

    @Test
    public void statusAndStatusTextReachContact() throws Exception {
        Events alice = login("alice");
        final Events bob = login("bob");
        // The status and its text travel together, so bob's check passes only once both have
        // arrived.
        alice.client.setStatus(IEIMStatus.AWAY, "out for lunch");
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(bob.client.getContactList(), "1001");
                return contact != null && contact.getStatus() == IEIMStatus.AWAY
                        && "out for lunch".equals(contact.getCustomAwayMessage());
            }
        });
    }

    @Test
    public void contactsAreAddedByNameAndById() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        // Carol is added by name but awaited by her id "1003", while dave is added directly by id
        // "1004".
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("carol", "Friends", null);
        alice.awaitGroups("1003", "Friends");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("1004", "Spare", null);
        alice.awaitGroups("1004", "Spare");
        // The pause gives the server time to store the change; the new login also ends the first
        // session, as secondLoginClosesFirstSession shows.
        Thread.sleep(500);
        login("alice").awaitGroups("1004", "Spare");
    }

    @Test
    public void contactMovesToAnotherGroup() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        // Moves bob from Friends to Spare; the second login then shows whether the server kept the
        // move.
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).moveContact("1002", "Friends", "Spare");
        alice.awaitGroups("1002", "Spare");
        Thread.sleep(500);
        login("alice").awaitGroups("1002", "Spare");
    }

    @Test
    public void groupIsAddedRenamedAndRemoved() throws Exception {
        final Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Work");
        alice.awaitGroupsExist("Work");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).renameGroup("Work", "Crew");
        alice.awaitGroupsExist("Crew");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).removeGroup("Crew");
        // Passes only when neither the old nor the new name of the group is left.
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                List groups = Collections.list(alice.client.getContactList().getGroups());
                return !groups.contains("Crew") && !groups.contains("Work");
            }
        });
        Thread.sleep(500);
        Events again = login("alice");
        // Waiting for bob's group ensures the new session's list is loaded before its group names
        // are read once.
        again.awaitGroups("1002", "Friends");
        List groups = Collections.list(again.client.getContactList().getGroups());
        assertFalse(groups.toString(), groups.contains("Crew") || groups.contains("Work"));
    }

    @Test
    public void aliasIsKeptByServer() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        // Sets the alias of contact 1002 to "Bobby"; the new session below checks that the server
        // hands it back.
        alice.client.changePropertiesUser("1002", Collections.singletonMap("StrNameAlias", "Bobby"), 2);
        Thread.sleep(500);
        final Events again = login("alice");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(again.client.getContactList(), "1002");
                return contact != null && "Bobby".equals(contact.getProperty("StrNameAlias"));
            }
        });
    }

    @Test
    public void blockedContactCannotSendUntilUnblocked() throws Exception {
        final Events alice = login("alice");
        Events bob = login("bob");
        alice.awaitGroups("1002", "Friends");
        // The deny list takes no group, so null is passed; the wait below confirms the list holds
        // 1002.
        alice.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList("1002", null, null);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getDenyList(), "1002") != null;
            }
        });
        Thread.sleep(500);
        bob.client.sendMessage(new EIMMessage("bob", "1001", "let me in"));
        // This can only show that nothing arrived from 1002 within one second.
        Thread.sleep(1000);
        assertTrue(alice.messages(0, "1002").isEmpty());
        alice.client.getManipulatorContact(IContactList.DENY_LIST).removeContact("1002", null);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return contact(alice.client.getDenyList(), "1002") == null;
            }
        });
        Thread.sleep(500);
        bob.client.sendMessage(new EIMMessage("bob", "1001", "thanks"));
        alice.awaitMessage(0, "1002");
    }

    @Test
    public void privacyModeKeepsOutStrangers() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        Events carol = login("carol");
        alice.awaitGroups("1002", "Friends");
        // The mode is read back at once from the client, so this assert needs no server round
        // trip.
        alice.client.setPermitMode(IContactList.PERMIT_SOME);
        assertEquals(IContactList.PERMIT_SOME, alice.client.getPermitMode());
        Thread.sleep(500);
        // In the same session a listed contact's messages go both ways and a stranger's do not.
        alice.client.sendMessage(new EIMMessage("alice", "1002", "hello bob"));
        bob.awaitMessage(0, "1001");
        // Carol's message goes out before bob's; once bob's has arrived and 500 ms more have
        // passed, nothing from 1003 may be recorded.
        carol.client.sendMessage(new EIMMessage("carol", "1001", "hello stranger"));
        bob.client.sendMessage(new EIMMessage("bob", "1001", "hello friend"));
        alice.awaitMessage(0, "1002");
        Thread.sleep(500);
        assertTrue(alice.messages(0, "1003").isEmpty());
        // A new session reads the mode from the server.
        final Events again = login("alice");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                return again.client.getPermitMode() == IContactList.PERMIT_SOME;
            }
        });
    }

    @Test
    public void contactPictureIsFetched() throws Exception {
        final Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        // A one-element array, so the anonymous Callable can hand the icon back out.
        final Icon[] fetched = new Icon[1];
        alice.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The contact is expected to be present since awaitGroups passed; a null picture
                // or icon just leads to another try.
                IEIMPictureData data = contact(alice.client.getContactList(), "1002").getPictureData(true);
                fetched[0] = null == data ? null : data.getIcon();
                return fetched[0] != null;
            }
        });
        // The client keeps the decoded icon, so the picture is compared pixel by pixel.
        BufferedImage got = new BufferedImage(fetched[0].getIconWidth(), fetched[0].getIconHeight(), BufferedImage.TYPE_INT_RGB);
        fetched[0].paintIcon(null, got.getGraphics(), 0, 0);
        // Reads 96 by 96 pixels from both images; an icon of a different size fails this
        // comparison or makes getRGB throw.
        assertArrayEquals(picture.getRGB(0, 0, 96, 96, null, 0, 96), got.getRGB(0, 0, 96, 96, null, 0, 96));
    }

    @Test
    public void wrongPasswordEndsWithLoginReason() throws Exception {
        // Uses connect rather than login, because this client never gets online.
        final Events alice = connect("alice", "wrong");
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, alice.awaitLoss());
        assertFalse(alice.client.isOnline());
    }

    @Test
    public void secondLoginClosesFirstSession() throws Exception {
        final Events first = login("alice");
        // The second session for alice must end the first one with LOGGED_IN_ELSWHERE.
        login("alice");
        assertEquals(IClientListener.ReasonClose.LOGGED_IN_ELSWHERE, first.awaitLoss());
    }

    @Test
    public void unknownNameIsReportedWhenAdding() throws Exception {
        Events alice = login("alice");
        alice.awaitGroups("1002", "Friends");
        alice.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("nobody", "Friends", null);
        // The failure arrives as a type 98 message with an empty sender, and its text names the
        // unknown user.
        IMessage failure = alice.awaitMessage(98, "");
        assertTrue(failure.getMessage(), failure.getMessage().contains("nobody"));
        assertEquals(null, contact(alice.client.getContactList(), "nobody"));
    }

    @Test
    public void serverErrorReplyIsReported() throws Exception {
        Events alice = login("alice");
        // 9999 is no account; the error reply surfaces as a type 98 message with
        // PROTOCOL_INVALID_SYNTAX, and the session stays online.
        alice.client.sendMessage(new EIMMessage("alice", "9999", "anyone there?"));
        IMessage failure = alice.awaitMessage(98, "");
        assertEquals(IMessage.Reason.PROTOCOL_INVALID_SYNTAX, failure.getReason());
        assertTrue(alice.client.isOnline());
    }

    @Test
    public void logoutClosesOnPurpose() throws Exception {
        final Events alice = login("alice");
        alice.client.disconnect();
        // A logout that the client asked for ends with the ON_PURPOSE reason.
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, alice.awaitLoss());
        assertFalse(alice.client.isOnline());
    }

    /**
     * A client logged in through the factory and online; its contact list follows.
     */
    private Events login(final String user) throws Exception {
        // Waits only for isOnline; the contact list can arrive later, which is why tests then wait
        // on groups or contacts.
        final Events events = connect(user, "secret");
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        return events;
    }

    private Events connect(final String user, final String password) throws Exception {
        // The Events object is added as listener before connect, so no callback from the login is
        // missed.
        IClient client = EIMClientFactory.create(IEIMUidService.MYSPACE, new EIMPropertiesIdent(user, password),
                new File(run, "myspace.properties"));
        clients.add(client);
        Events events = new Events(client);
        client.addListener(events);
        client.connect(client.getPropertiesConnectDefault());
        return events;
    }
}
