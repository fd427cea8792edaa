/*
 * Drives MSN clients built by EIMClientFactory against a local test server process. The tests
 * cover login, presence, messages, conferences, contact-list edits, display pictures, file
 * transfers, mail notices and protocol cases that a raw socket sends. Each test gets its server
 * from startServer, called directly or by the first connect. startServer reads the server's first
 * stdout line as a banner of ports and a URL, collects every later line into commands, and writes
 * the settings file the clients are created with. Tests wait through the static await poll, either
 * on client state seen through Events listeners or on server log lines matched by commandFrom.
 * @After disconnects the clients still online and destroys the process.
 */
package com.zalrelix.eim.service.msn;

import static com.zalrelix.eim.service.Events.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventConference;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.email.EIMEventEmailBox;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import com.zalrelix.eim.conference.EIMEventConferenceMessage;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.service.Events;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The MSN jobs through IClient against the stand-in stubs/msn-server, started for this class on a
 * free port (users alice, bob and carol, password "secret"; alice and bob have each other in group
 * "Friends").
 */
public class MsnClientTest {

    /**
     * Upper bound for every poll in await, and the read timeout of Raw sockets, in milliseconds.
     */
    private static final long WAIT_MS = 10000;
    /**
     * Appended to the short user names to form account addresses. In commandFrom it becomes part
     * of a regex, where its "." matches any character.
     */
    private static final String DOMAIN = "@example.com";

    /**
     * Null until startServer runs in this test instance; connect relies on that null to start a
     * server only once per test.
     */
    private Process server;
    /**
     * The server's first stdout line. startServer takes its words 2 and 6, and port() searches it
     * by name.
     */
    private String banner;
    private File settings;
    /**
     * Filled by the reader thread while test threads scan it. The list is synchronized, but
     * iterating it still needs its lock, which is why every loop over it holds the lock.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    private final List<IClient> clients = new ArrayList<IClient>();

    /**
     * Starts a stand-in with fresh state for this test: alice, bob and carol, alice and bob in
     * each other's group "Friends", and the given further "--contact owner:contact:group" pairs.
     */
    private void startServer(final String... contacts) throws Exception {
        // Uses the running JVM's own launcher so the server runs on the same Java; falls back to
        // "java" on the PATH when the command is unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        // The server is run from its source file, and the defaults make alice and bob contacts of
        // each other in Friends.
        List<String> command = new ArrayList<String>(Arrays.asList(java, "stubs/msn-server/MsnServer.java", "0",
                "--ping", "1", "alice" + DOMAIN + ":secret:Alice", "bob" + DOMAIN + ":secret:Bob", "carol" + DOMAIN + ":secret:Carol",
                "--contact", "alice" + DOMAIN + ":bob" + DOMAIN + ":Friends", "--contact", "bob" + DOMAIN + ":alice" + DOMAIN + ":Friends"));
        // Each extra pair becomes its own --contact option, after the default ones.
        for (String contact : contacts) {
            command.add("--contact");
            command.add(contact);
        }
        // The server's stderr goes straight to the test output, and its stdout is read below.
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The banner is read before the reader thread starts, so it never lands in commands. The
        // call blocks until the server prints it, and a server that exits first gives null here.
        banner = out.readLine();
        String[] first = banner.split(" ");
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        commands.add(line);
                    }
                } catch (Exception e) {
                    // the server ended
                }
            }
        };
        // As a daemon, the thread blocked in readLine cannot keep the JVM alive after the tests.
        // Its loop ends when destroy closes the pipe.
        reader.setDaemon(true);
        reader.start();
        settings = File.createTempFile("msn", ".properties");
        settings.deleteOnExit();
        // Every address is 127.0.0.1. The main port is banner word 2, the HTTP port is the one
        // printed after LOGIN, and the login URL is banner word 6.
        Files.write(settings.toPath(), ("EIMMsnHostMain=127.0.0.1\nEIMMsnPortMain=" + first[2] + "\nEIMMsnHttpHost=127.0.0.1\n"
                + "EIMMsnHttpPort=" + port("LOGIN") + "\nEIMMsnUrlLogin=" + first[6] + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void logout() throws Exception {
        // Only clients still online are disconnected. The server is destroyed afterwards, and the
        // next test's new instance starts its own, so no server state carries over.
        for (IClient client : clients) {
            if (client.isOnline()) {
                client.disconnect();
            }
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void loginReachesOnline() throws Exception {
        Events alice = login("alice");
        assertTrue(alice.client.isOnline());
    }

    @Test
    public void contactListHasGroupsPresenceAndPersonalMessage() throws Exception {
        Events bob = login("bob");
        // Bob's status is set before alice connects, and the poll accepts only when alice's list
        // shows both the AWAY status and the text.
        bob.client.setStatus(IEIMStatus.AWAY, "out for lunch");
        final Events alice = login("alice");
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(alice.client.getContactList(), "bob" + DOMAIN);
                return contact != null && contact.getStatus() == IEIMStatus.AWAY
                        && "out for lunch".equals(contact.getCustomAwayMessage());
            }
        });
        assertEquals(Collections.singletonList("Friends"), alice.groupsOf("bob" + DOMAIN));
    }

    @Test
    public void ownStatusAndPersonalMessageReachContact() throws Exception {
        Events alice = login("alice");
        final Events bob = login("bob");
        // Here both are already online, so bob must see alice's change arrive while the session
        // runs.
        alice.client.setStatus(IEIMStatus.BUSY, "in a meeting");
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(bob.client.getContactList(), "alice" + DOMAIN);
                return contact != null && contact.getStatus() == IEIMStatus.BUSY
                        && "in a meeting".equals(contact.getCustomAwayMessage());
            }
        });
    }

    @Test
    public void messagesGoBothWaysThroughSwitchboard() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        alice.client.sendMessage(new EIMMessage("alice" + DOMAIN, "bob" + DOMAIN, "hello bob"));
        // Message type 0 carries text. The checks require only that the received text contains the
        // words sent.
        IMessage got = bob.awaitMessage(0, "alice" + DOMAIN);
        assertTrue(got.getMessage(), got.getMessage().contains("hello bob"));
        bob.client.sendMessage(new EIMMessage("bob" + DOMAIN, "alice" + DOMAIN, "hi alice"));
        got = alice.awaitMessage(0, "bob" + DOMAIN);
        assertTrue(got.getMessage(), got.getMessage().contains("hi alice"));
    }

    @Test
    public void typingNoticeAndNudgeArrive() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        // A normal text message is sent and awaited first, then the messages of types 10 and 12
        // with null text follow, each awaited by its type and sender.
        alice.client.sendMessage(new EIMMessage("alice" + DOMAIN, "bob" + DOMAIN, "are you there?"));
        bob.awaitMessage(0, "alice" + DOMAIN);
        alice.client.sendMessage(new EIMMessage(10, "alice" + DOMAIN, "bob" + DOMAIN, null));
        bob.awaitMessage(10, "alice" + DOMAIN);
        alice.client.sendMessage(new EIMMessage(12, "alice" + DOMAIN, "bob" + DOMAIN, null));
        bob.awaitMessage(12, "alice" + DOMAIN);
    }

    @Test
    public void conferenceOfThreeThenOneLeaves() throws Exception {
        // The extra pairs, with an empty group, make alice and carol contacts of each other. They
        // must reach startServer before the first login, because connect starts no second server.
        startServer("alice" + DOMAIN + ":carol" + DOMAIN + ":", "carol" + DOMAIN + ":alice" + DOMAIN + ":");
        Events alice = login("alice");
        Events bob = login("bob");
        Events carol = login("carol");
        IEIMManipulatorConference manipulator = alice.client.getManipulatorConference();
        // createConference returns an id, and getConference turns it into the conference object
        // that is invited and watched below.
        final IEIMConference chat = manipulator.getConference(manipulator.createConference("chat", null));
        // Invitations are sent only after the conference reports Connected.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getStatus() == EIMStatusConference.Connected;
            }
        });
        chat.invite(new HashSet<String>(Arrays.asList("bob" + DOMAIN, "carol" + DOMAIN)), null);
        Talk alices = new Talk(chat);
        Talk bobs = new Talk(bob.awaitConference());
        Talk carols = new Talk(carol.awaitConference());
        // The count reaches 2 once bob and carol have joined, and it falls to 1 after carol
        // leaves, so it counts only the others.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getCountParticipant() == 2;
            }
        });
        // A conference message is addressed to the conference uid, not to a person.
        chat.sendMessage(new EIMMessage("alice" + DOMAIN, chat.getUid(), "hello all"));
        bobs.await("alice" + DOMAIN, "hello all");
        carols.await("alice" + DOMAIN, "hello all");
        bobs.conference.sendMessage(new EIMMessage("bob" + DOMAIN, bobs.conference.getUid(), "hi from bob"));
        alices.await("bob" + DOMAIN, "hi from bob");
        carols.await("bob" + DOMAIN, "hi from bob");
        // After carol leaves, only bob is checked for the next message.
        carols.conference.disconnectConference();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getCountParticipant() == 1;
            }
        });
        chat.sendMessage(new EIMMessage("alice" + DOMAIN, chat.getUid(), "just us"));
        bobs.await("alice" + DOMAIN, "just us");
    }

    @Test
    public void listEditsAndAuthorization() throws Exception {
        final Events alice = login("alice");
        final Events bob = login("bob");
        Events carol = login("carol");
        IManipulatorContact contacts = alice.client.getManipulatorContact(IContactList.CONTACT_LIST);
        contacts.addContactToList("carol" + DOMAIN, "Friends", null);
        // Adding carol delivers a type 7 message from alice to carol before the list checks start.
        carol.awaitMessage(7, "alice" + DOMAIN);
        alice.awaitGroups("carol" + DOMAIN, "Friends");
        contacts.addGroup("Work");
        alice.awaitGroupsExist("Work");
        // The move and then the rename must both show up as carol's group, first Work and then
        // Crew.
        contacts.moveContact("carol" + DOMAIN, "Friends", "Work");
        alice.awaitGroups("carol" + DOMAIN, "Work");
        contacts.renameGroup("Work", "Crew");
        alice.awaitGroups("carol" + DOMAIN, "Crew");
        contacts.addGroup("Temp");
        alice.awaitGroupsExist("Temp");
        contacts.removeGroup("Temp");
        // The removal of Temp is awaited with a direct check that the group list no longer holds
        // it.
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return !Collections.list(alice.client.getContactList().getGroups()).contains("Temp");
            }
        });
        // The alias is set through the user properties key StrNameAlias and must show up as bob's
        // nick name in alice's list.
        alice.client.changePropertiesUser("bob" + DOMAIN, Collections.singletonMap("StrNameAlias", "Bobby"), 2);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(contact(alice.client.getContactList(), "bob" + DOMAIN).getNickName());
            }
        });
        // Putting bob on alice's deny list makes alice appear OFFLINE to bob.
        alice.client.getManipulatorContact(IContactList.DENY_LIST).addContactToList("bob" + DOMAIN, null, null);
        bob.awaitStatus("alice" + DOMAIN, IEIMStatus.OFFLINE);
        // the blocked one's call is refused (217): his message is reported (an admin message) as not sent
        bob.client.sendMessage(new EIMMessage("bob" + DOMAIN, "alice" + DOMAIN, "blocked?"));
        bob.await(new Callable<Boolean>() {
            public Boolean call() {
                // bob.admin is locked while iterating, because the listener may add to it at the
                // same time.
                synchronized (bob.admin) {
                    for (IMessage m : bob.admin) {
                        if (m.getReason() == IMessage.Reason.MESSAGE_CANNOT_SEND) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Taking bob off the deny list brings alice back ONLINE for him. The two messages that
        // follow must arrive in order, with "second" at index 1.
        alice.client.getManipulatorContact(IContactList.DENY_LIST).removeContact("bob" + DOMAIN, null);
        bob.awaitStatus("alice" + DOMAIN, IEIMStatus.ONLINE);
        bob.client.sendMessage(new EIMMessage("bob" + DOMAIN, "alice" + DOMAIN, "first"));
        bob.client.sendMessage(new EIMMessage("bob" + DOMAIN, "alice" + DOMAIN, "second"));
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return alice.messages(0, "bob" + DOMAIN).size() == 2;
            }
        });
        assertTrue(alice.messages(0, "bob" + DOMAIN).get(1).getMessage().contains("second"));
    }

    @Test
    public void nickChange() throws Exception {
        final Events alice = login("alice");
        final Events bob = login("bob");
        // The nick change is checked in three places: in the owner's own properties, in the server
        // log as a PRP MFN line, and in bob's view.
        alice.client.changePropertiesOwner(Collections.singletonMap("StrNameNick", "Ally"), 2);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Ally".equals(alice.client.getProperties().get("StrNameNick"));
            }
        });
        // the server's log line comes on its own pipe, so it may follow the reply
        await(commandFrom("alice", "PRP \\d+ MFN Ally"));
        // the contact shows the new nick, and after a new login too
        bob.await(nickShown(bob, "alice" + DOMAIN, "Ally"));
        // A fresh login by bob must also see the new nick in the list it receives.
        Events again = login("bob");
        again.await(nickShown(again, "alice" + DOMAIN, "Ally"));
    }

    @Test
    public void wrongPasswordEndsWithLoginReason() throws Exception {
        // connect is used instead of login, because login would wait for an online state that
        // never comes.
        final Events carol = connect("carol", "wrong");
        carol.awaitLoss();
        // The first loss reported gives the reason the session closed.
        assertEquals(IClientListener.ReasonClose.LOGIN_ERR_PASSWORD, carol.losses.get(0));
        assertFalse(carol.client.isOnline());
    }

    @Test
    public void keepAlivePingIsAnswered() throws Exception {
        Events alice = login("alice");
        // The server logs a line for each ping it gets from alice. At least three exact matches
        // show that pings keep coming while she is online.
        await(new Callable<Boolean>() {
            public Boolean call() {
                int pings = 0;
                synchronized (commands) {
                    for (String line : commands) {
                        pings += line.equals("alice" + DOMAIN + " PNG") ? 1 : 0;
                    }
                }
                return pings >= 3;
            }
        });
        assertTrue(alice.client.isOnline());
    }

    @Test
    public void logoutClosesOnPurpose() throws Exception {
        Events alice = login("alice");
        // Waiting for bob in Friends makes sure the contact list has been read before the logout.
        alice.awaitGroups("bob" + DOMAIN, "Friends");
        alice.client.disconnect();
        alice.awaitLoss();
        assertEquals(IClientListener.ReasonClose.ON_PURPOSE, alice.losses.get(0));
        // The server must have logged alice's OUT command as well as her client reporting the
        // loss.
        await(commandFrom("alice", "OUT"));
    }

    @Test
    public void secondLoginEndsFirstAsLoggedInElsewhere() throws Exception {
        // The same account logs in twice; the first client must be closed with LOGGED_IN_ELSWHERE
        // while the second stays online.
        Events first = login("alice");
        Events second = login("alice");
        first.awaitLoss();
        assertEquals(IClientListener.ReasonClose.LOGGED_IN_ELSWHERE, first.losses.get(0));
        assertTrue(second.client.isOnline());
    }

    @Test
    public void contactFetchesDisplayPicture() throws Exception {
        final Events alice = login("alice");
        final Events bob = login("bob");
        // Bob must see alice online before she sets her picture.
        bob.awaitStatus("alice" + DOMAIN, IEIMStatus.ONLINE);
        // One orange pixel at (10, 20) makes the pixel comparison below fail if the picture is
        // lost or replaced by a blank one.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 20, 0xFF8800);
        assertTrue(alice.client.setAvatar(new javax.swing.ImageIcon(image)));
        // the SHA1 of alice's picture bytes, as her MSN object tells it
        await(commandFrom("alice", "CHG 8"));
        // DOTALL lets the regex span the whole list of log lines, and the greedy lead picks
        // alice's last "CHG 8" line. The fourth word after it is URL-decoded, and the SHA1D
        // attribute is taken from the result.
        String sent = java.net.URLDecoder.decode(commands.toString().replaceAll("(?s).*alice" + DOMAIN + " CHG 8 \\S+ \\S+ (\\S+).*", "$1"),
                "UTF-8").replaceAll(".*SHA1D=\"([^\"]*)\".*", "$1");
        final EIMChecksum expected = new EIMChecksum(2, sent);
        bob.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The picture is polled until it has an icon and a checksum equal to the one built
                // from alice's SHA1D value.
                IEIMPictureData picture = contact(bob.client.getContactList(), "alice" + DOMAIN).getPictureData(true);
                return picture != null && picture.getIcon() != null && expected.equals(picture.getChecksum());
            }
        });
        // the picture that arrived is the one alice set, pixel for pixel
        javax.swing.Icon icon = contact(bob.client.getContactList(), "alice" + DOMAIN).getPictureData(false).getIcon();
        assertEquals(96, icon.getIconWidth());
        java.awt.image.BufferedImage got = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The received icon is painted onto a blank 96 x 96 image, and all 9216 pixels are
        // compared with the original, row by row with a stride of 96.
        icon.paintIcon(null, got.getGraphics(), 0, 0);
        assertTrue(Arrays.equals(image.getRGB(0, 0, 96, 96, null, 0, 96), got.getRGB(0, 0, 96, 96, null, 0, 96)));
    }

    @Test
    public void fileArrivesWholeAndSecondOfferIsRejected() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        alice.awaitStatus("bob" + DOMAIN, IEIMStatus.ONLINE);
        // The listener is registered before any invite, so no offer can arrive unseen.
        final List<IFileTransferIncoming> offers = offersTo(bob);
        File file = File.createTempFile("msn", ".bin");
        file.deleteOnExit();
        // 300 * 1024 = 307200 bytes from a Random seeded with 7, so every run sends the same
        // content.
        byte[] content = new byte[300 * 1024];
        new java.util.Random(7).nextBytes(content);
        Files.write(file.toPath(), content);
        File folder = Files.createTempDirectory("msn").toFile();

        // Progress registers its listener before invite, so the sender's states are recorded from
        // the start.
        Progress sent = new Progress(alice.client.createFileTransferOutgoing("bob" + DOMAIN, new String[] { file.getPath() }));
        ((IFileTransferOutgoing) sent.transfer).invite();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == 1;
            }
        });
        IFileTransferIncoming offer = offers.get(0);
        assertEquals(content.length, offer.getFileSize());
        Progress received = new Progress(offer);
        // The save folder must be set before accept. The file is written under the sender's file
        // name, which the comparison below reads back.
        offer.setSaveToDirectory(folder);
        offer.accept();
        received.await(FileTransferState.Finished);
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(folder, file.getName()).toPath())));
        // The receiver must also have reported InProgress, not just jumped to Finished.
        assertTrue(received.states.contains(FileTransferState.InProgress));
        sent.await(FileTransferState.Finished);

        // The same file is offered again. The new offer is at index 1, and rejecting it must end
        // the sender's transfer in Rejected.
        Progress second = new Progress(alice.client.createFileTransferOutgoing("bob" + DOMAIN, new String[] { file.getPath() }));
        ((IFileTransferOutgoing) second.transfer).invite();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == 2;
            }
        });
        offers.get(1).reject("no thanks");
        second.await(FileTransferState.Rejected);
    }

    @Test
    public void fileThatCannotBeSavedIsRefused() throws Exception {
        Events alice = login("alice");
        Events bob = login("bob");
        alice.awaitStatus("bob" + DOMAIN, IEIMStatus.ONLINE);
        final List<IFileTransferIncoming> offers = offersTo(bob);
        File file = File.createTempFile("msn", ".bin");
        file.deleteOnExit();
        // 5000 zero bytes are enough, since only the refusal is checked.
        Files.write(file.toPath(), new byte[5000]);
        File folder = Files.createTempDirectory("msn").toFile();
        // a folder of the file's name stands where the file would be written
        assertTrue(new File(folder, file.getName()).mkdir());

        Progress sent = new Progress(alice.client.createFileTransferOutgoing("bob" + DOMAIN, new String[] { file.getPath() }));
        ((IFileTransferOutgoing) sent.transfer).invite();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == 1;
            }
        });
        Progress received = new Progress(offers.get(0));
        offers.get(0).setSaveToDirectory(folder);
        offers.get(0).accept();
        // The receiver ends in Failed and the sender in Rejected, and the receiver never reports
        // Finished.
        received.await(FileTransferState.Failed);
        sent.await(FileTransferState.Rejected);
        assertFalse(received.states.contains(FileTransferState.Finished));
    }

    /** The file offers that reach the user, in the order they come. */
    private static List<IFileTransferIncoming> offersTo(Events user) {
        // Synchronized because the listener adds from the client's thread while the test polls the
        // size. The returned list keeps growing as offers come.
        final List<IFileTransferIncoming> offers = Collections.synchronizedList(new ArrayList<IFileTransferIncoming>());
        user.client.addFileTransferInvitationListener(new IFileTransferInvitationListener() {
            public void receivedInvitation(final FileTransferInvitationEvent event) {
                offers.add(event.getTransfer());
            }
        });
        return offers;
    }

    /** The states a file transfer went through. */
    private static final class Progress implements IFileTransferListener {
        final IFileTransfer transfer;
        final List<FileTransferState> states = Collections.synchronizedList(new ArrayList<FileTransferState>());

        Progress(final IFileTransfer transfer) {
            this.transfer = transfer;
            // The listener is registered here, so a Progress must be created before invite or
            // accept to see every state.
            transfer.addFileSessionListener(this);
        }

        public void receivedState(final IFileTransfer ft, final FileTransferEvent event) {
            states.add(event.getState());
        }

        /**
         * Returns once the state has been seen at any point, not only as the latest state.
         */
        void await(final FileTransferState state) throws Exception {
            MsnClientTest.await(new Callable<Boolean>() {
                public Boolean call() {
                    return states.contains(state);
                }
            });
        }
    }

    @Test
    public void mailCountAtLoginAndNewMailNotice() throws Exception {
        // The server is started explicitly because mail() writes to its stdin before any connect
        // could start it.
        startServer();
        // The first mail is in place before alice connects, so the first mailbox event must be a
        // count with exactly one new mail.
        mail("alice", "bob" + DOMAIN + " Bob Lunch?");
        final Events alice = connect("alice", "secret");
        final List<EIMEventEmailBox> mails = Collections.synchronizedList(new ArrayList<EIMEventEmailBox>());
        alice.client.getManipulatorEmailBox().addListener(new IEIMListenerEmailBox() {
            public void onReceiveEvent(final EIMEventEmailBox event) {
                mails.add(event);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !mails.isEmpty();
            }
        });
        assertEquals(1, ((EIMEventEmailCounts) mails.get(0)).getNewCount());
        // A mail arriving while alice is online gives a second event. Its known list holds the
        // sender's address, the sender's name and the subject, split from the line at its first
        // two spaces.
        mail("alice", "carol" + DOMAIN + " Carol Meeting at noon");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mails.size() == 2;
            }
        });
        EIMEmailInfo info = (EIMEmailInfo) ((EIMEventEmailCounts) mails.get(1)).getKnownList().get(0);
        assertEquals("carol" + DOMAIN, info.getAddressSender());
        assertEquals("Carol", info.getNameSender());
        assertEquals("Meeting at noon", info.getSubject());
    }

    @Test
    public void newMailSubjectKeepsTextAroundEncodedWords() throws Exception {
        login("alice");
        final List<EIMEmailInfo> known = Collections.synchronizedList(new ArrayList<EIMEmailInfo>());
        clients.get(0).getManipulatorEmailBox().addListener(new IEIMListenerEmailBox() {
            public void onReceiveEvent(final EIMEventEmailBox event) {
                // Events without a known list, such as the count at login, are skipped.
                List list = ((EIMEventEmailCounts) event).getKnownList();
                if (list != null && !list.isEmpty()) {
                    known.add((EIMEmailInfo) list.get(0));
                }
            }
        });
        // The two encoded words are adjacent, so they join without the space between them; "_"
        // decodes to a space, and the plain text around them stays.
        mail("alice", "carol" + DOMAIN + " Carol =?UTF-8?Q?Meet?= =?UTF-8?Q?ing_caf=C3=A9?= at noon");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !known.isEmpty();
            }
        });
        assertEquals("Meeting caf\u00e9 at noon", known.get(0).getSubject());
    }

    @Test
    public void invitationOfUnknownApplicationIsRejected() throws Exception {
        login("alice");
        // Carol logs in over a raw socket to the NS port so the test can send a message that
        // IClient cannot send.
        Raw ns = new Raw(new Socket("127.0.0.1", port("NS")));
        ns.login("carol" + DOMAIN);
        // From the XFR reply, the part of word 3 after the colon is the switchboard port, and word
        // 5 is the token sent back in USR.
        String[] xfr = ns.call("XFR 5 SB").split(" ");
        Raw sb = new Raw(new Socket("127.0.0.1", Integer.parseInt(xfr[3].split(":")[1])));
        sb.call("USR 1 carol" + DOMAIN + " " + xfr[5]);
        sb.call("CAL 2 alice" + DOMAIN);
        sb.await("JOI alice" + DOMAIN);
        // The invitation names an application and a GUID for which alice's client must answer with
        // a cancel.
        sb.send("MSG 3 N", "MIME-Version: 1.0\r\nContent-Type: text/x-msmsgsinvite; charset=UTF-8\r\n\r\n"
                + "Application-Name: Whiteboard\r\nApplication-GUID: {00000000-1111-2222-3333-444444444444}\r\n"
                + "Invitation-Command: INVITE\r\nInvitation-Cookie: 4711\r\n\r\n");
        // The answer must be a CANCEL with REJECT that carries back the same cookie, 4711.
        String answer = sb.await("MSG alice" + DOMAIN);
        assertTrue(answer, answer.contains("Invitation-Command: CANCEL") && answer.contains("Cancel-Code: REJECT")
                && answer.contains("Invitation-Cookie: 4711"));
    }

    @Test
    public void loginThroughHttpGatewayAndMessage() throws Exception {
        // The server must run first, because the client below is created with the settings file it
        // writes.
        startServer();
        IClient client = EIMClientFactory.create(IEIMUidService.MSN, new EIMPropertiesIdent("alice" + DOMAIN, "secret"), settings);
        clients.add(client);
        final Events alice = new Events(client);
        client.addListener(alice);
        PropertiesConnection connection = client.getPropertiesConnectDefault();
        // An HTTP proxy at the LOGIN port routes the whole session through the server's HTTP
        // gateway.
        connection.setProxy(new ProxyEx(Proxy.Type.HTTP, "127.0.0.1", port("LOGIN")));
        client.connect(connection);
        alice.await(new Callable<Boolean>() {
            public Boolean call() {
                return alice.client.isOnline();
            }
        });
        Events bob = login("bob");
        alice.awaitStatus("bob" + DOMAIN, IEIMStatus.ONLINE);
        alice.client.sendMessage(new EIMMessage("alice" + DOMAIN, "bob" + DOMAIN, "via the gateway"));
        bob.awaitMessage(0, "alice" + DOMAIN);
        bob.client.sendMessage(new EIMMessage("bob" + DOMAIN, "alice" + DOMAIN, "got it"));
        IMessage got = alice.awaitMessage(0, "bob" + DOMAIN);
        assertTrue(got.getMessage(), got.getMessage().contains("got it"));
        // The assertion requires the server log to hold both an "open NS" line and an "open SB"
        // line.
        assertTrue(commands.toString(), commands.toString().contains("open NS") && commands.toString().contains("open SB"));
    }

    /** The port the stand-in printed for NS, SB or LOGIN. */
    private int port(final String name) {
        String[] first = banner.split(" ");
        for (int i = 0; i < first.length - 1; i++) {
            if (first[i].equals(name)) {
                return Integer.parseInt(first[i + 1].replaceAll(".*:(\\d+)/.*", "$1"));
            }
        }
        // A name that the banner does not contain ends the test with this exception.
        throw new IllegalArgumentException(name);
    }

    /**
     * A client written out line by line, for what IClient does not send: it logs in with the
     * password "secret" and reads the replies.
     */
    private final class Raw {
        final Socket socket;
        final java.io.InputStream in;
        final java.io.OutputStream out;

        Raw(final Socket socket) throws Exception {
            this.socket = socket;
            // A read with no data for WAIT_MS throws instead of hanging the test.
            socket.setSoTimeout((int) WAIT_MS);
            in = new java.io.BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * Each call must see its reply before the next line is sent. The ticket comes from an HTTP
         * request to the login port, with "@" sent as %40 in the sign-in value.
         */
        void login(final String email) throws Exception {
            call("VER 1 MSNP12 CVR0");
            call("CVR 2 0x0409 winnt 5.1 i386 MSNMSGR 8.5.1288.816 MSMSGS " + email);
            call("USR 3 TWN I " + email);
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port("LOGIN")
                    + "/login2.srf").openConnection();
            http.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,sign-in=" + email.replace("@", "%40") + ",pwd=secret");
            // Asking for a header makes HttpURLConnection perform the request, and the ticket is
            // the quoted from-PP value of the Authentication-Info header.
            String ticket = http.getHeaderField("Authentication-Info").replaceAll(".*from-PP='([^']*)'.*", "$1");
            assertTrue(call("USR 4 TWN S " + ticket).startsWith("USR 4 OK"));
        }

        /**
         * The length appended to the command line is the payload's UTF-8 byte count, so a
         * multi-byte character counts as more than one.
         */
        void send(final String line, final String payload) throws Exception {
            byte[] body = payload.getBytes(StandardCharsets.UTF_8);
            out.write((line + " " + body.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }

        /** Sends a line and returns the reply with the same command and transaction id. */
        String call(final String line) throws Exception {
            // The reply is matched on the first two words, the command and the transaction id;
            // "XFR 5 SB", for example, waits for a line starting "XFR 5".
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String[] words = line.split(" ");
            return await(words[0] + " " + words[1]);
        }

        /** Reads until a line starts with the prefix; returns it, with its payload for MSG. */
        String await(final String prefix) throws Exception {
            while (true) {
                StringBuilder line = new StringBuilder();
                // Reads byte by byte up to '\n', failing with "connection closed" at end of
                // stream. trim then drops the "\r".
                for (int c; (c = in.read()) != '\n';) {
                    assertTrue("connection closed", c >= 0);
                    line.append((char) c);
                }
                String text = line.toString().trim();
                // For MSG and UBX, the last word is the payload length. Exactly that many bytes
                // are read and appended, so the next read starts at a new command. Lines that do
                // not match the prefix are dropped, payload included.
                if (text.startsWith("MSG ") || text.startsWith("UBX ")) {
                    String[] words = text.split(" ");
                    byte[] payload = new byte[Integer.parseInt(words[words.length - 1])];
                    for (int read = 0; read < payload.length;) {
                        read += in.read(payload, read, payload.length - read);
                    }
                    text += "\r\n" + new String(payload, StandardCharsets.UTF_8);
                }
                if (text.startsWith(prefix)) {
                    return text;
                }
            }
        }
    }

    /** Puts a mail into a user's mailbox on the stand-in: "from-address from-name subject". */
    private void mail(final String user, final String mail) throws Exception {
        // The line goes to the server process's stdin. The flush is needed for the server to see
        // it while the test waits.
        server.getOutputStream().write(("mail " + user + DOMAIN + " " + mail + "\n").getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().flush();
    }

    private Events login(final String user) throws Exception {
        // Waits for the client to be online and for the server to have logged the user's UUX
        // command.
        final Events events = connect(user, "secret");
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        // the client sends its personal message when the SYN reply begins, before the list is read
        await(commandFrom(user, "UUX"));
        return events;
    }

    private Events connect(final String user, final String password) throws Exception {
        if (server == null) {
            startServer();
        }
        // The account address is the user plus DOMAIN, and the settings file from startServer
        // supplies every host and port.
        IClient client = EIMClientFactory.create(IEIMUidService.MSN, new EIMPropertiesIdent(user + DOMAIN, password), settings);
        clients.add(client);
        Events events = new Events(client);
        // The listener is added before connect, so no event from the login is missed.
        client.addListener(events);
        client.connect(client.getPropertiesConnectDefault());
        return events;
    }

    /** Waits until the stand-in got a command line from a user that starts with the prefix. */
    private static void await(final Callable<Boolean> condition) throws Exception {
        // Polls the condition every 50 ms and fails with "timed out" once WAIT_MS has passed. An
        // exception thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Returns a condition that is true once any logged line, as a whole, matches the user's
     * address, a space, the prefix regex and anything after it. The prefix is a regex, so "PRP
     * \\d+ MFN Ally" accepts any transaction id.
     */
    private Callable<Boolean> commandFrom(final String user, final String prefix) {
        return new Callable<Boolean>() {
            public Boolean call() {
                synchronized (commands) {
                    for (String line : commands) {
                        if (line.matches(user + DOMAIN + " " + prefix + ".*")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * A contact that is not in the list yet gives false instead of an exception, so it can be
     * polled from login on.
     */
    private static Callable<Boolean> nickShown(final Events viewer, final String name, final String nick) {
        return new Callable<Boolean>() {
            public Boolean call() {
                IContact contact = contact(viewer.client.getContactList(), name);
                return contact != null && nick.equals(contact.getNickName());
            }
        };
    }

    /**
     * The messages of one conference.
     */
    private static final class Talk implements IEIMListenerConference {

        final IEIMConference conference;
        final List<IMessage> messages = Collections.synchronizedList(new ArrayList<IMessage>());

        Talk(final IEIMConference conference) {
            this.conference = conference;
            // The listener is registered at construction, so messages are collected only from then
            // on.
            conference.addListener(this);
        }

        /**
         * Only message events are kept; other conference events are ignored.
         */
        public void onReceiveEvent(final EIMEventConference event) {
            if (event instanceof EIMEventConferenceMessage) {
                messages.add(((EIMEventConferenceMessage) event).getMessage());
            }
        }

        void await(final String sender, final String text) throws Exception {
            MsnClientTest.await(new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (messages) {
                        for (IMessage m : messages) {
                            // The sender's address is compared ignoring case, and the text must
                            // only be contained in the message.
                            if (m.getSender().equalsIgnoreCase(sender) && m.getMessage().contains(text)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }
}
