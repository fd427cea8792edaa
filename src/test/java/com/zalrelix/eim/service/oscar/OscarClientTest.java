/*
 * Starts the server script as a child process with name-style and numeric accounts, and reads its
 * port lines up to "ready". A daemon thread then keeps draining the process output into
 * serverLines, where tests look for lines the server prints. The temporary properties file points
 * both services' main host and port at the auth port. Tests get clients through connect, which
 * records each client for the after-test logout and adds its Events recorder as a listener, or
 * through login, which also waits until the client is online. The server runs for the whole class,
 * so anything a test stores on an account is still there for later tests that use the same
 * account.
 */
package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.model.picture.IEIMPictureData;

import java.awt.image.BufferedImage;
import com.zalrelix.eim.email.EIMEventEmailBox;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import com.zalrelix.eim.service.Events;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AIM and ICQ jobs through IClient against the stand-in stubs/oscar-server, started for this
 * class on free ports with the accounts below.
 */
public class OscarClientTest {

    private static Process server;
    private static final Map<String, Integer> ports = new HashMap<String, Integer>();
    private static File settings;
    /**
     * Every line the server prints after "ready", appended by the reader thread. It is
     * synchronized because tests scan it while the thread is still adding.
     */
    private static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());

    /**
     * An instance field, so each test's logout disconnects only that test's clients.
     */
    private final List<IClient> clients = new ArrayList<IClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Accounts are written as name:password, sometimes with a third part. The nick part gives
        // the nickname a numeric account is expected to report, and the auth part marks the
        // account that the authorization test adds. The first name holds a space and capitals,
        // while the tests log in with it lowercased and without the space.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/oscar-server/OscarServer.java", "0", "Alice Smith:secret", "Bob:secret", "Carol:secret",
                "Dave:secret", "Erin:secret", "Fay:secret", "Gina:secret", "Hank:secret", "Ivy:secret", "123456:icqpass:nick=Ann", "678901:icqpass", "456789:icqpass", "567890:icqpass:auth",
                "222201:icqpass", "222202:icqpass", "222205:icqpass", "222206:icqpass",
                "Kim:secret", "Lee:secret", "Mia:secret", "Ned:secret", "Nora:secret", "333301:icqpass", "333302:icqpass",
                "Olga:secret", "abcd:secret", "234567:icqpass", "234568:icqpass").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.US_ASCII));
        // Each line before "ready" is a role name and a port separated by one space; a null from
        // readLine ends the loop early.
        for (String line = out.readLine(); line != null && !line.equals("ready"); line = out.readLine()) {
            String[] parts = line.split(" ");
            ports.put(parts[0], Integer.valueOf(parts[1]));
        }
        // The output keeps being read after "ready", both to collect the lines and so that the
        // child never blocks writing to a full pipe.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        serverLines.add(line);
                    }
                } catch (Exception e) {
                    // the server stopped
                }
            }
        });
        // A daemon thread, so it does not keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        settings = Files.createTempFile("oscar", ".properties").toFile();
        try (Writer w = new FileWriter(settings)) {
            // Both services read the same auth port, since the one server process answers logins
            // for both.
            w.write("EIMAimHostMain=127.0.0.1\nEIMAimPortMain=" + ports.get("auth")
                    + "\nEIMIcqHostMain=127.0.0.1\nEIMIcqPortMain=" + ports.get("auth") + "\n");
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        settings.delete();
    }

    @After
    public void logout() {
        for (IClient client : clients) {
            if (client.isOnline()) {
                client.disconnect();
            }
        }
    }

    @Test
    public void aimLoginReachesOnlineWithScreenNameFormat() throws Exception {
        // The login uses the lowercased, space-free form, but the nickname must come back in the
        // server's stored format, with its space and capitals.
        final Events alice = login(IEIMUidService.AIM, "alicesmith", "secret");
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Alice Smith".equals(alice.client.getNickName());
            }
        });
        assertTrue(alice.client.isOnline());
        // Online, the client publishes its local address, which the stand-in stores and reports.
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is locked while iterating, because the reader thread may still be
                // adding lines.
                synchronized (serverLines) {
                    for (String line : serverLines) {
                        // Only the prefix and the stored name are matched; the address value after
                        // them is not checked.
                        if (line.startsWith("address Alice Smith ")) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
    }

    @Test
    public void icqLoginReachesOnlineWithOwnInfo() throws Exception {
        // The expected nickname is the nick part given to this account in the server's arguments.
        final Events icq = login(IEIMUidService.ICQ, "123456", "icqpass");
        icq.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Ann".equals(icq.client.getNickName());
            }
        });
        assertTrue(icq.client.isOnline());
    }

    @Test
    public void aimScreenNameFormatChangesAndOtherNameIsRefused() throws Exception {
        final Events first = login(IEIMUidService.AIM, "abcd", "secret");
        // The same letters with a space added count as a format change, which the test expects to
        // be accepted.
        first.client.changePropertiesOwner(Collections.singletonMap("StrNameNick", "ab cd"), 2);
        first.await(new Callable<Boolean>() {
            public Boolean call() {
                return "ab cd".equals(first.client.getNickName());
            }
        });
        // A name with different letters is not a format change. The test waits for an admin notice
        // and then expects the nickname to be unchanged.
        first.client.changePropertiesOwner(Collections.singletonMap("StrNameNick", "abce"), 2);
        first.await(new Callable<Boolean>() {
            public Boolean call() {
                return !first.admin.isEmpty();
            }
        });
        assertEquals("ab cd", first.client.getNickName());
        first.client.disconnect();
        // Waits until the session has actually ended, so the next login does not meet the old
        // session and end it as a duplicate.
        first.awaitLoss();
        // The stand-in stored the new format: the next login shows it.
        final Events again = login(IEIMUidService.AIM, "abcd", "secret");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                return "ab cd".equals(again.client.getNickName());
            }
        });
    }

    @Test
    public void aimIconReachesBuddyWithItsHashAndBytes() throws Exception {
        final Events lee = login(IEIMUidService.AIM, "lee", "secret");
        // The buddy is put on the list before that buddy logs in, so the icon hash reaches the
        // list owner through presence.
        lee.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        lee.awaitGroupsExist("Friends");
        lee.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("kim", "Friends", null);
        lee.awaitGroups("kim", "Friends");
        final Events kim = login(IEIMUidService.AIM, "kim", "secret");
        // A 32x32 image with a single red pixel at (3, 5), so its pixels differ from a blank
        // image.
        BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(3, 5, 0xff0000);
        // setAvatar must report that it accepted the icon.
        assertTrue(kim.client.setAvatar(new ImageIcon(picture)));
        // The own hash comes back from the server; asking for the picture fetches its bytes.
        kim.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Passing true asks for the picture bytes to be fetched; the wait ends once an
                // icon is present.
                IEIMPictureData data = kim.client.getPictureData(true);
                return data != null && data.getIcon() != null;
            }
        });
        // Passing false reads the data already held, without another fetch, and takes its
        // checksum.
        final String hash = kim.client.getPictureData(false).getChecksum().getChecksum();
        // The sent image is run through the same painting step as the received one, so both pixel
        // arrays use the same ARGB form.
        final int[] icon = pixels(new ImageIcon(picture));
        // Lee's side learns the same hash and fetches the picture kim set.
        lee.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (IContact c : lee.client.getContactList().getContacts()) {
                    // Waits until the contact's checksum equals the owner's, and then compares the
                    // pixels of the fetched picture.
                    if (c.getName().equalsIgnoreCase("kim") && c.isValidPictureChecksum(hash)) {
                        IEIMPictureData data = c.getPictureData(true);
                        return data != null && data.getIcon() != null && Arrays.equals(icon, pixels(data.getIcon()));
                    }
                }
                return false;
            }
        });
        // The hash must be exactly 32 lowercase hex digits.
        assertTrue(hash.matches("[0-9a-f]{32}"));
    }

    /**
     * Paints the icon onto an ARGB image of the icon's size and returns width times height ints,
     * row by row. Painting lets a local ImageIcon and a received icon compare equal whatever
     * images back them.
     */
    private static int[] pixels(final Icon icon) {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void icqDetailsUpdatedReadBackAndReadByBuddy() throws Exception {
        final Events owner = login(IEIMUidService.ICQ, "234567", "icqpass");
        Map<String, String> details = new HashMap<String, String>();
        details.put("StrNameFirst", "Ben");
        details.put("StrCityHome", "Oslo");
        details.put("StrCompany", "Acme");
        // Three details go in one change; the wait covers only the city, and the others are
        // checked after the new login.
        owner.client.changePropertiesOwner(details, 2);
        owner.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Oslo".equals(owner.client.getProperty("StrCityHome"));
            }
        });
        owner.client.disconnect();
        owner.awaitLoss();
        // The stand-in stored them: the next login reads them back from the server.
        final Events again = login(IEIMUidService.ICQ, "234567", "icqpass");
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                // After the new login, both of the remaining details must come back from the
                // server.
                return "Ben".equals(again.client.getProperty("StrNameFirst")) && "Acme".equals(again.client.getProperty("StrCompany"));
            }
        });
        // A second account lists the first one and asks for its details, so they must reach a
        // buddy as well as the owner.
        final Events reader = login(IEIMUidService.ICQ, "234568", "icqpass");
        reader.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        reader.awaitGroupsExist("Friends");
        reader.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("234567", "Friends", null);
        reader.awaitGroups("234567", "Friends");
        for (IContact c : reader.client.getContactList().getContacts()) {
            if (c.getName().equals("234567")) {
                // Asks only for the listed owner's details; any other contact is left alone.
                c.requestProperties();
            }
        }
        reader.awaitDetails("234567", "StrCityHome", "Oslo");
        reader.awaitDetails("234567", "StrCompany", "Acme");
    }

    @Test
    public void refusedLoginsEndWithTheirReasons() throws Exception {
        // A wrong password and an unknown name each end with their own ReasonClose, for both
        // services.
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, refused(IEIMUidService.AIM, "bob", "wrong"));
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, refused(IEIMUidService.ICQ, "123456", "wrong"));
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_USERNAME, refused(IEIMUidService.AIM, "nobody", "secret"));
        // The stand-in refuses an account after three failed logins within a minute.
        for (int i = 0; i < 3; i++) {
            // The reasons of these three failed tries are not checked; they only fill the limit
            // before the fourth try.
            refused(IEIMUidService.AIM, "carol", "wrong");
        }
        // The right password is refused too, because the limit has already been reached.
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_CONNECTING_TOO_MUCH, refused(IEIMUidService.AIM, "carol", "secret"));
    }

    @Test
    public void logoutClosesOnPurpose() throws Exception {
        Events alice = login(IEIMUidService.AIM, "alicesmith", "secret");
        alice.client.disconnect();
        // A logout the client asks for itself must end with ON_PURPOSE and leave the client
        // offline.
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, alice.awaitLoss());
        assertFalse(alice.client.isOnline());
    }

    @Test
    public void secondLoginEndsTheFirstAsLoggedInElsewhere() throws Exception {
        Events first = login(IEIMUidService.AIM, "bob", "secret");
        // The same account with its first letter capitalized; the server treats it as the same
        // account and ends the first session.
        Events second = login(IEIMUidService.AIM, "Bob", "secret");
        assertEquals(IClientListener.ReasonClose.LOGGED_IN_ELSWHERE, first.awaitLoss());
        assertTrue(second.client.isOnline());
    }

    @Test
    public void icqLoginThroughHttpGateway() throws Exception {
        // Built by hand instead of through connect, so that the connection can carry an HTTP proxy
        // at the server's http port.
        IClient client = EIMClientFactory.create(IEIMUidService.ICQ, new EIMPropertiesIdent("123456", "icqpass"), settings);
        clients.add(client);
        final Events icq = new Events(client);
        client.addListener(icq);
        // The target is still the auth port, but the connection now goes through the HTTP proxy.
        client.connect(new PropertiesConnection("127.0.0.1", ports.get("auth"),
                new ProxyEx(Proxy.Type.HTTP, "127.0.0.1", ports.get("http"))));
        icq.await(new Callable<Boolean>() {
            public Boolean call() {
                return icq.client.isOnline();
            }
        });
        client.disconnect();
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, icq.awaitLoss());
    }

    @Test
    public void aimStoredListChangesReadBackAfterNewLogin() throws Exception {
        // Uses two accounts that only this test and buddyAliasAndComment touch, so the stored list
        // starts from what those tests leave.
        storedListChangesReadBack(IEIMUidService.AIM, "dave", "bob");
    }

    /**
     * Adds two groups and a buddy, moves the buddy, renames a group, removes a group; a new login
     * reads the list back as it was left.
     */
    private void storedListChangesReadBack(final int service, final String user, final String buddy) throws Exception {
        // Three groups are created: Work gets the buddy, Team is renamed, and Temp is removed.
        final Events first = login(service, user, password(service));
        IManipulatorContact list = first.client.getManipulatorContact(IContactList.CONTACT_LIST);
        list.addGroup("Work");
        list.addGroup("Team");
        list.addGroup("Temp");
        // Waits for all three groups, so the adds and moves below find their groups already on the
        // server.
        first.awaitGroupsExist("Work", "Team", "Temp");
        list.addContactToList(buddy, "Work", null);
        first.awaitGroups(buddy, "Work");
        list.moveContact(buddy, "Work", "Team");
        first.awaitGroups(buddy, "Team");
        // After the rename, the buddy is expected under Crew without being moved again.
        list.renameGroup("Team", "Crew");
        first.awaitGroups(buddy, "Crew");
        list.removeGroup("Temp");
        // The removal shows only as Temp missing from getGroups.
        first.await(new Callable<Boolean>() {
            public Boolean call() {
                return !Collections.list(first.client.getContactList().getGroups()).contains("Temp");
            }
        });
        first.client.disconnect();
        first.awaitLoss();
        final Events again = login(service, user, password(service));
        // A fresh session must read back the buddy under Crew, the groups Work and Crew, and no
        // Temp.
        again.awaitGroups(buddy, "Crew");
        again.awaitGroupsExist("Work", "Crew");
        assertFalse(Collections.list(again.client.getContactList().getGroups()).contains("Temp"));
        // Removes the buddy from Crew again after the read-back check.
        again.client.getManipulatorContact(IContactList.CONTACT_LIST).removeContact(buddy, "Crew");
        again.awaitGroups(buddy);
    }

    @Test
    public void blockedBuddyAndPrivacyModeKeepMessagesOutAndReadBack() throws Exception {
        blockedBuddyAndPrivacyMode(IEIMUidService.AIM, "erin", "ivy");
    }

    /**
     * A message first arrives normally. The sender is then put on the deny list and DENY_SOME is
     * set, and a message sent next must not reach the first session. After a new login, the mode
     * and the deny list are read back, the sender is removed, and a new message arrives.
     */
    private void blockedBuddyAndPrivacyMode(final int service, final String user, final String ivyName) throws Exception {
        final Events first = login(service, user, password(service));
        Events ivy = login(service, ivyName, password(service));
        ivy.client.sendMessage(new EIMMessage(ivyName, user, "before"));
        assertTrue(first.awaitMessage(0, ivyName).getMessage().contains("before"));
        first.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList(ivyName, null, null);
        first.client.setPermitMode(IContactList.DENY_SOME);
        first.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the mode and a single deny-list entry before the blocked message
                // is sent.
                return first.client.getPermitMode() == IContactList.DENY_SOME && first.client.getDenyList().getContacts().length == 1;
            }
        });
        ivy.client.sendMessage(new EIMMessage(ivyName, user, "blocked"));
        // Gives the blocked message half a second to reach the first session if the server were to
        // pass it on, before that session ends.
        Thread.sleep(500);
        first.client.disconnect();
        first.awaitLoss();
        final Events again = login(service, user, password(service));
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                return again.client.getPermitMode() == IContactList.DENY_SOME && again.client.getDenyList().getContacts().length == 1;
            }
        });
        again.client.getManipulatorContact(IContactList.DENY_LIST).removeContact(ivyName, null);
        again.await(new Callable<Boolean>() {
            public Boolean call() {
                return again.client.getDenyList().getContacts().length == 0;
            }
        });
        ivy.client.sendMessage(new EIMMessage(ivyName, user, "after"));
        assertTrue(again.awaitMessage(0, ivyName).getMessage().contains("after"));
        // The first session must hold only the single message sent before blocking.
        assertEquals(1, first.messages(0, ivyName).size());
    }

    @Test
    public void buddyAliasAndCommentReadBackAfterNewLogin() throws Exception {
        buddyAliasAndComment(IEIMUidService.AIM, "fay", "bob");
    }

    @Test
    public void icqBuddyAliasAndCommentReadBackAfterNewLogin() throws Exception {
        buddyAliasAndComment(IEIMUidService.ICQ, "222205", "222206");
    }

    private void buddyAliasAndComment(final int service, final String user, final String buddy) throws Exception {
        Events first = login(service, user, password(service));
        first.listInFriends(buddy);
        Map<String, String> details = new HashMap<String, String>();
        details.put("StrNameAlias", "Bobby");
        details.put("StrComment", "from work");
        // The alias and the comment go in one change. The wait covers only the comment, and both
        // are checked after the new login.
        first.client.changePropertiesUser(buddy, details, 2);
        first.awaitDetails(buddy, "StrComment", "from work");
        first.client.disconnect();
        first.awaitLoss();
        Events again = login(service, user, password(service));
        again.awaitDetails(buddy, "StrNameAlias", "Bobby");
        again.awaitDetails(buddy, "StrComment", "from work");
    }

    @Test
    public void listedBuddyPresenceArrives() throws Exception {
        listedBuddyPresence(IEIMUidService.AIM, "gina", "hank");
    }

    @Test
    public void icqListedBuddyPresenceArrives() throws Exception {
        listedBuddyPresence(IEIMUidService.ICQ, "222201", "222202");
    }

    /** A buddy online already shows ONLINE when added, OFFLINE when he leaves, ONLINE when he is back and after a new login. */
    private void listedBuddyPresence(final int service, final String user, final String buddy) throws Exception {
        // The buddy logs in first, so it already shows ONLINE when it is added to the list.
        Events hank = login(service, buddy, password(service));
        Events gina = login(service, user, password(service));
        gina.listInFriends(buddy);
        gina.awaitStatus(buddy, IEIMStatus.ONLINE);
        hank.client.disconnect();
        gina.awaitStatus(buddy, IEIMStatus.OFFLINE);
        // The result is not kept; connect has still recorded the client for logout.
        login(service, buddy, password(service));
        gina.awaitStatus(buddy, IEIMStatus.ONLINE);
        gina.client.disconnect();
        gina.awaitLoss();
        // A fresh session for the user must also see the buddy ONLINE straight after login.
        login(service, user, password(service)).awaitStatus(buddy, IEIMStatus.ONLINE);
    }

    @Test
    public void aimMessagesPlainAndHtmlAndTypingGoBothWays() throws Exception {
        messagesAndTyping(IEIMUidService.AIM, "kim", "lee");
    }

    /** ICQ messages and typing both ways; a message to a user who is offline arrives at its next login. */
    @Test
    public void icqMessagesAndTypingGoBothWaysAndOfflineMessageArrivesAtLogin() throws Exception {
        // The helper returns the two sessions in the order (user, peer).
        Events[] ab = messagesAndTyping(IEIMUidService.ICQ, "333301", "333302");
        ab[1].client.disconnect();
        ab[1].awaitLoss();
        // The server ends the session when it reads the sign-off.
        Thread.sleep(500);
        // Sent after the peer's session has ended, so the server has to hold the message until the
        // peer's next login.
        ab[0].client.sendMessage(new EIMMessage("333301", "333302", "while you were out"));
        Events again = login(IEIMUidService.ICQ, "333302", "icqpass");
        assertTrue(again.awaitMessage(0, "333301").getMessage().contains("while you were out"));
    }

    private Events[] messagesAndTyping(final int service, final String user, final String peer) throws Exception {
        Events a = login(service, user, password(service));
        Events b = login(service, peer, password(service));
        // b's own message shows that the server has b online before a writes to it.
        b.client.sendMessage(new EIMMessage(peer, user, "<b>bold</b> reply"));
        // Kind 0 is the ordinary text message the helper awaits.
        IMessage got = a.awaitMessage(0, peer);
        // The HTML goes as HTML (AIM) or is made plain for ICQ: either way no markup shows as text.
        assertTrue(got.getMessage(), got.getMessage().contains("bold reply") && !got.getMessage().contains("<"));
        a.client.sendMessage(new EIMMessage(user, peer, "hello there"));
        assertTrue(b.awaitMessage(0, user).getMessage().contains("hello there"));
        // Numbered messages with no text are sent, and each is awaited under the same number on
        // the receiving side; number 10 also goes the other way.
        a.client.sendMessage(new EIMMessage(10, user, peer, null));
        b.awaitMessage(10, user);
        a.client.sendMessage(new EIMMessage(11, user, peer, null));
        b.awaitMessage(11, user);
        b.client.sendMessage(new EIMMessage(10, peer, user, null));
        a.awaitMessage(10, peer);
        return new Events[] { a, b };
    }

    @Test
    public void aimMessageToOfflineUserComesBackAsFailure() throws Exception {
        Events kim = login(IEIMUidService.AIM, "kim", "secret");
        kim.client.sendMessage(new EIMMessage("kim", "nora", "are you there?"));
        // The failure comes back to the sender itself as a message whose reason is
        // MESSAGE_CANNOT_SEND.
        assertEquals(IMessage.Reason.MESSAGE_CANNOT_SEND, kim.awaitMessage(99, "").getReason());
    }

    @Test
    public void awayIdleAndInvisibleReachListingBuddy() throws Exception {
        final Events mia = login(IEIMUidService.AIM, "mia", "secret");
        // The buddy is listed before it logs in; the listing session first has to see it ONLINE.
        mia.listInFriends("ned");
        Events ned = login(IEIMUidService.AIM, "ned", "secret");
        mia.awaitStatus("ned", IEIMStatus.ONLINE);
        ned.client.setStatus(IEIMStatus.AWAY, "at lunch");
        mia.await(new Callable<Boolean>() {
            public Boolean call() {
                for (IContact c : mia.client.getContactList().getContacts()) {
                    if (c.getName().equalsIgnoreCase("ned")) {
                        // The custom away text must arrive together with the AWAY status.
                        return c.getStatus() == IEIMStatus.AWAY && "at lunch".equals(c.getCustomAwayMessage());
                    }
                }
                return false;
            }
        });
        ned.client.setStatus(IEIMStatus.ONLINE, null);
        mia.awaitStatus("ned", IEIMStatus.ONLINE);
        ned.client.setStatus(IEIMStatus.IDLE, null);
        mia.awaitStatus("ned", IEIMStatus.IDLE);
        ned.client.setStatus(IEIMStatus.INVISIBLE, null);
        // INVISIBLE is seen by the listing buddy as OFFLINE, and the status after it as ONLINE
        // again.
        mia.awaitStatus("ned", IEIMStatus.OFFLINE);
        ned.client.setStatus(IEIMStatus.ONLINE, null);
        mia.awaitStatus("ned", IEIMStatus.ONLINE);
    }

    @Test
    public void mailPutIntoMailboxArrivesAsEmailNotice() throws Exception {
        Events olga = login(IEIMUidService.AIM, "olga", "secret");
        final List<EIMEventEmailBox> mails = Collections.synchronizedList(new ArrayList<EIMEventEmailBox>());
        olga.client.getManipulatorEmailBox().addListener(new IEIMListenerEmailBox() {
            public void onReceiveEvent(final EIMEventEmailBox event) {
                mails.add(event);
            }
        });
        // A POST to the server's /mail path on its http port, with the recipient, sender and
        // subject in the query; the server must answer 200.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + ports.get("http")
                + "/mail?to=olga&from=ed%40example.org&subject=Lunch").openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
        olga.await(new Callable<Boolean>() {
            public Boolean call() {
                return !mails.isEmpty();
            }
        });
        // The first mailbox event must be a counts event.
        assertTrue(mails.get(0) instanceof EIMEventEmailCounts);
    }

    @Test
    public void icqAuthorizationIsAskedGrantedAndDenied() throws Exception {
        Events asker = login(IEIMUidService.ICQ, "456789", "icqpass");
        // This account carries the auth part in the server's arguments.
        Events owner = login(IEIMUidService.ICQ, "567890", "icqpass");
        asker.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        asker.awaitGroupsExist("Friends");
        // The owner must authorize being added: the buddy goes on the list awaiting it.
        asker.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("567890", "Friends", null);
        asker.awaitGroups("567890", "Friends");
        // Messages of kinds 7, 5 and 6 go between the two sessions. Each must reach the other side
        // under the same kind, and the text of the first one must arrive unchanged.
        asker.client.sendMessage(new EIMMessage(7, "456789", "567890", "may I add you?"));
        assertEquals("may I add you?", owner.awaitMessage(7, "456789").getMessage());
        owner.client.sendMessage(new EIMMessage(5, "567890", "456789", "yes"));
        asker.awaitMessage(5, "567890");
        asker.client.sendMessage(new EIMMessage(7, "456789", "567890", "again?"));
        owner.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until both kind-7 messages from the asker have arrived.
                return owner.messages(7, "456789").size() == 2;
            }
        });
        owner.client.sendMessage(new EIMMessage(6, "567890", "456789", "no"));
        asker.awaitMessage(6, "567890");
    }

    @Test
    public void numericIcqBuddyWithoutAliasGetsNickFromServer() throws Exception {
        Events icq = login(IEIMUidService.ICQ, "678901", "icqpass");
        icq.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        icq.awaitGroupsExist("Friends");
        icq.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("123456", "Friends", null);
        // The contact was added with no alias, so the alias must come from the nick part stored on
        // the server.
        icq.awaitDetails("123456", "StrNameAlias", "Ann");
    }

    private static String password(final int service) {
        // Matches the passwords in the server arguments: one for every name-style account and one
        // for every numeric account.
        return service == IEIMUidService.AIM ? "secret" : "icqpass";
    }

    /**
     * Connects without waiting to be online, returns the reason the session ended, and checks that
     * the client is offline.
     */
    private IClientListener.ReasonClose refused(final int service, final String user, final String password) throws Exception {
        Events events = connect(service, user, password);
        IClientListener.ReasonClose reason = events.awaitLoss();
        assertFalse(events.client.isOnline());
        return reason;
    }

    /**
     * The same as connect, but it returns only once the client reports being online.
     */
    private Events login(final int service, final String user, final String password) throws Exception {
        final Events events = connect(service, user, password);
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        return events;
    }

    private Events connect(final int service, final String user, final String password) throws Exception {
        // Every client reads its host and port from the settings file, and is recorded so logout
        // can disconnect it after the test.
        IClient client = EIMClientFactory.create(service, new EIMPropertiesIdent(user, password), settings);
        clients.add(client);
        Events events = new Events(client);
        // The recorder is added as a listener before connect, so it hears every event from the
        // first one.
        client.addListener(events);
        client.connect(new PropertiesConnection("127.0.0.1", ports.get("auth")));
        return events;
    }
}
