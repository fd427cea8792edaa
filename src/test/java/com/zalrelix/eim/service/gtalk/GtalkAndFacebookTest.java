/*
 * Runs GTalk and Facebook clients from EIMClientFactory against the XMPP server that
 * XmppClientTest starts once for the whole class, using its run folder, port and TLS setting.
 * startServer writes one settings file per service with host and port, and create passes that file
 * to the factory. gtalk also listens to the mailbox and connects with an
 * EIMXmppPropertiesConnection built from the settings' host and port plus XmppClientTest.tls.
 * facebook uses the client's default connection. The server runs through every test, so what one
 * test changes on it is not reset for the next; the @After method only logs clients out.
 */
package com.zalrelix.eim.service.gtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.service.Events;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppClientTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GTalk and Facebook jobs through IClient from the factory against the project's prosody
 * (src/test/prosody/start.sh): GTalk on host "localhost" with the stand-in module mod_gtalk
 * (stubs/gtalk) for google:roster and google:mail:notify, Facebook on host "127.0.0.1" without TLS.
 * Each service reads its settings file, which points it at this machine and prosody's port.
 */
public class GtalkAndFacebookTest {

    /**
     * Time the mail helper waits for the spool to take a mail, matching Events.WAIT_MS.
     */
    private static final long WAIT_MS = 10000;

    /**
     * Every client made by create, so that logout can disconnect the ones still online.
     */
    private final List<IClient> clients = new ArrayList<IClient>();

    /**
     * Starts prosody as XmppClientTest does and writes the two settings files.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Must run first, because the run folder and port written below are set by this call.
        XmppClientTest.startServer();
        Files.write(new File(XmppClientTest.run, "gtalk.properties").toPath(),
                ("EIMGtalkHostMain=localhost\nEIMGtalkPortMain=" + XmppClientTest.port + "\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(XmppClientTest.run, "facebook.properties").toPath(),
                ("EIMFbHostMain=127.0.0.1\nEIMFbPortMain=" + XmppClientTest.port + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        XmppClientTest.stopServer();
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
    public void gtalkLoginReachesOnlineWithContactList() throws Exception {
        final Events alice = gtalk("alice");
        // GTalk contacts are named by full address, so the lookup uses "bob@localhost".
        alice.await(() -> Events.contact(alice.client.getContactList(), "bob@localhost") != null);
    }

    @Test
    public void gtalkMessagesGoBothWays() throws Exception {
        Events alice = gtalk("alice");
        Events bob = gtalk("bob");
        // Each side waits for the other's message by the sender's full address.
        alice.client.sendMessage(new EIMMessage("alice@localhost", "bob@localhost", "hello bob"));
        assertTrue(bob.awaitMessage("alice@localhost").getMessage().contains("hello bob"));
        bob.client.sendMessage(new EIMMessage("bob@localhost", "alice@localhost", "hi alice"));
        assertTrue(alice.awaitMessage("bob@localhost").getMessage().contains("hi alice"));
    }

    @Test
    public void blockedAndHiddenContactsStayAfterNewLogin() throws Exception {
        final Events carol = gtalk("carol");
        IContactList list = carol.client.getContactList();
        carol.client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Pals");
        carol.await(() -> Collections.list(carol.client.getContactList().getGroups()).contains("Pals"));
        carol.client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("dave@localhost", "Pals", null);
        carol.await(() -> Events.contact(carol.client.getContactList(), "dave@localhost") != null);
        carol.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList("alice@localhost", null, null);
        carol.await(() -> Events.contact(carol.client.getDenyList(), "alice@localhost") != null);
        // The contact is removed from the group it was added to, after which it must be gone from
        // the list.
        carol.client.getManipulatorContact(IContactList.CONTACT_LIST).removeContact("dave@localhost", "Pals");
        carol.await(() -> Events.contact(carol.client.getContactList(), "dave@localhost") == null);
        // Disconnecting first means the new login is carol's only session; the deny list must then
        // come back from the server, and dave must stay removed.
        carol.client.disconnect();

        final Events again = gtalk("carol");
        again.await(() -> Events.contact(again.client.getDenyList(), "alice@localhost") != null);
        assertTrue(Events.contact(again.client.getContactList(), "dave@localhost") == null);
    }

    @Test
    public void mailboxCountAtLoginAndNewMailNotice() throws Exception {
        // This mail goes in before login, so the count sent at login shows one unread.
        mail("alice@localhost", "Old Friend <old@example.org>", "still unread");
        final Events alice = gtalk("alice");
        alice.await(() -> !alice.mails.isEmpty());
        // The first mailbox event is the count at login.
        assertEquals(1, alice.mails.get(0).getUnreadCount());
        mail("alice@localhost", "Carl Sender <carl@example.org>", "lunch on friday");
        // The second event follows the new mail: one new, two unread. Its first known entry is
        // split from the From header into name and address.
        alice.await(() -> alice.mails.size() > 1);
        EIMEventEmailCounts notice = alice.mails.get(1);
        assertEquals(1, notice.getNewCount());
        assertEquals(2, notice.getUnreadCount());
        EIMEmailInfo info = (EIMEmailInfo) notice.getKnownList().get(0);
        assertEquals("carl@example.org", info.getAddressSender());
        assertEquals("Carl Sender", info.getNameSender());
        assertEquals("lunch on friday", info.getSubject());
    }

    @Test
    public void facebookLoginWithoutTlsListAndMessages() throws Exception {
        Events alice = facebook("alice");
        // FacebookSettings' states: all but online and offline, invisible too.
        assertTrue(alice.client.getCaps().isSupportedStatus(IEIMStatus.INVISIBLE));
        assertNotNull(Events.contact(alice.client.getContactList(), "bob@127.0.0.1"));
        Events bob = facebook("bob");
        alice.client.sendMessage(new EIMMessage("alice@127.0.0.1", "bob@127.0.0.1", "hello bob"));
        assertTrue(bob.awaitMessage("alice@127.0.0.1").getMessage().contains("hello bob"));
        bob.client.sendMessage(new EIMMessage("bob@127.0.0.1", "alice@127.0.0.1", "hi alice"));
        assertTrue(alice.awaitMessage("bob@127.0.0.1").getMessage().contains("hi alice"));
    }

    /**
     * Puts a mail into the account's mailbox through mod_gtalk's spool folder and waits until it is taken.
     */
    private static void mail(final String to, final String from, final String subject) throws Exception {
        File spool = new File(XmppClientTest.run, "mail");
        // The mail is written under a .part name and only then renamed to the .eml name that the
        // wait below watches; a nanoTime name keeps successive mails apart.
        File part = new File(spool, System.nanoTime() + ".part");
        Files.write(part.toPath(), ("To: " + to + "\nFrom: " + from + "\nSubject: " + subject + "\n").getBytes(StandardCharsets.UTF_8));
        File mail = new File(spool, part.getName().replace(".part", ".eml"));
        assertTrue(part.renameTo(mail));
        long end = System.currentTimeMillis() + WAIT_MS;
        // A mail counts as taken once its file is gone; the test fails if that takes longer than
        // WAIT_MS.
        while (mail.exists()) {
            assertTrue("mail not taken", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * A GTalk client on the settings file's host and port, over TLS trusting the test certificate.
     */
    private Events gtalk(final String user) throws Exception {
        Events events = create(IEIMUidService.GTALK, user + "@localhost", "gtalk.properties");
        // Only GTalk clients get the mailbox listener, so mails stays empty for Facebook clients.
        events.client.getManipulatorEmailBox().addListener(events);
        PropertiesConnection settings = events.client.getPropertiesConnectDefault();
        // Keeps the host and port from the settings file and adds XmppClientTest's TLS setting, so
        // the test certificate is used.
        return online(events, new EIMXmppPropertiesConnection(settings.getHostName(), settings.getPort(), XmppClientTest.tls, true, true, true));
    }

    private Events facebook(final String user) throws Exception {
        Events events = create(IEIMUidService.FACEBOOK, user + "@127.0.0.1", "facebook.properties");
        // Facebook connects with the default settings, which carry no TLS.
        return online(events, events.client.getPropertiesConnectDefault());
    }

    private Events create(final int service, final String user, final String settings) {
        // Every account here uses the password "secret"; the factory reads the named settings file
        // from the shared run folder.
        IClient client = EIMClientFactory.create(service, new EIMPropertiesIdent(user, "secret"), new File(XmppClientTest.run, settings));
        clients.add(client);
        Events events = new Events(client);
        client.addListener(events);
        return events;
    }

    private static Events online(final Events events, final PropertiesConnection connection) throws Exception {
        // Sets the status to ONLINE only after the client is online.
        events.client.connect(connection);
        events.await(() -> events.client.isOnline());
        events.client.setStatus(IEIMStatus.ONLINE, null);
        return events;
    }
}
