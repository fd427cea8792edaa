/*
 * Runs the server script as a child Java process and reads the role and port lines it prints until
 * "ready". It then writes a temporary properties file that points the main host and port at the
 * auth port, and every client created by login uses that file. login records each client so that
 * logout disconnects those still online after every test. The conference test waits through Events
 * helpers for statuses and texts. The transfer test attaches listeners that collect events into
 * synchronized lists and push progress pairs into the shared progress list, then polls those lists
 * through Events.await.
 */
package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.FileTransferEvent;
import com.zalrelix.eim.FileTransferInvitationEvent;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IFileTransfer;
import com.zalrelix.eim.IFileTransferIncoming;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.eim.service.Events;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat rooms and file transfers between AIM clients from the factory, against the stand-in
 * stubs/oscar-server started for this class on free ports.
 */
public class OscarChatTransferTest {

    /**
     * The child process running the server; it is destroyed after the class.
     */
    private static Process server;
    /**
     * Port for each role name printed by the server; for example, the line "auth 40123" stores
     * 40123 under auth.
     */
    private static final Map<String, Integer> ports = new HashMap<String, Integer>();
    private static File settings;

    private final List<IClient> clients = new ArrayList<IClient>();
    /**
     * Filled from listener threads, so it is synchronized. Each entry is {bytes so far, file size}
     * for one InProgress event. It is an instance field, so every test starts with an empty list.
     */
    private final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the single-file source script with this JDK's java, passing the arguments followed
        // by the user:password accounts. Error output is merged so that the port lines and any
        // failure text come through one stream.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/oscar-server/OscarServer.java", "0", "Amy:secret", "Ben:secret", "Cat:secret").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.US_ASCII));
        // Each line before "ready" is a role and a port separated by one space. If the process
        // ends first, readLine returns null and the loop stops with only the ports read so far.
        for (String line = out.readLine(); line != null && !line.equals("ready"); line = out.readLine()) {
            String[] parts = line.split(" ");
            ports.put(parts[0], Integer.valueOf(parts[1]));
        }
        settings = Files.createTempFile("oscar", ".properties").toFile();
        try (Writer w = new FileWriter(settings)) {
            // Clients read their main host and port from this file; both point at the auth role's
            // port.
            w.write("EIMAimHostMain=127.0.0.1\nEIMAimPortMain=" + ports.get("auth") + "\n");
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        settings.delete();
    }

    @After
    public void logout() {
        // Covers every client that login created in this test, including any that were already
        // disconnected.
        for (IClient client : clients) {
            if (client.isOnline()) {
                client.disconnect();
            }
        }
    }

    @Test
    public void roomWithInvitationsMessagesMembersRejectAndLeave() throws Exception {
        // Three sessions log in. The room's creator invites one of them, who joins with true, and
        // each side must see the other as Connected before any text is sent.
        Events amy = login("amy");
        Events ben = login("ben");
        Events cat = login("cat");
        final IEIMConference room = amy.startConference();
        room.invite(Collections.singleton("ben"), new EIMMessage("amy", room.getUid(), "join us"));
        IEIMConference atBen = ben.joinConference(room.getUid(), true);
        amy.awaitConferenceStatus("ben", EIMStatusConference.Connected);
        ben.awaitConferenceStatus("amy", EIMStatusConference.Connected);
        room.sendMessage(new EIMMessage("amy", room.getUid(), "hello ben"));
        atBen.sendMessage(new EIMMessage("ben", room.getUid(), "hi amy"));
        ben.awaitConferenceText("hello ben");
        amy.awaitConferenceText("hi amy");

        // The second invitee answers with false, and the creator must see that as Rejected.
        room.invite(Collections.singleton("cat"), new EIMMessage("amy", room.getUid(), "you too?"));
        cat.joinConference(room.getUid(), false);
        amy.awaitConferenceStatus("cat", EIMStatusConference.Rejected);

        // Leaving the room shows the member as Disconnected at the creator.
        atBen.disconnectConference();
        amy.awaitConferenceStatus("ben", EIMStatusConference.Disconnected);
    }

    @Test
    public void filesAcceptedIntoChosenFolderThenRejectedThenCancelledAtLogout() throws Exception {
        Events ben = login("ben");
        Events amy = login("amy");
        // Files go only to an online buddy of the list: ben, online already, shows online once added.
        final IClient sender = amy.client;
        // The group has to exist on the list before a contact can go into it, so the add waits
        // until getGroups reports it.
        sender.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        amy.await(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.list(sender.getContactList().getGroups()).contains("Friends");
            }
        });
        sender.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList("ben", "Friends", null);
        amy.await(new Callable<Boolean>() {
            public Boolean call() {
                for (IContact c : sender.getContactList().getContacts()) {
                    if (c.getName().equalsIgnoreCase("ben") && c.getStatus() == IEIMStatus.ONLINE) {
                        return true;
                    }
                }
                return false;
            }
        });
        File dir = Files.createTempDirectory("oft").toFile();
        // The files are 150000 and 777 bytes, 150777 in all, which is the total getFileProgress
        // must reach. The larger file makes progress steps part-way through a file likely.
        byte[][] contents = { new byte[150000], new byte[777] };
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            // The seeded Random makes the file contents the same on every run.
            new java.util.Random(i).nextBytes(contents[i]);
            paths[i] = new File(dir, "file" + i + ".bin").getPath();
            Files.write(new File(paths[i]).toPath(), contents[i]);
        }
        final List<FileTransferInvitationEvent> offers = Collections.synchronizedList(new ArrayList<FileTransferInvitationEvent>());
        // Registered before any invite, so no offer can arrive unheard.
        ben.client.addFileTransferInvitationListener(new IFileTransferInvitationListener() {
            public void receivedInvitation(FileTransferInvitationEvent e) {
                offers.add(e);
            }
        });
        IFileTransferOutgoing first = amy.client.createFileTransferOutgoing("ben", paths);
        // The listener is attached before invite, so every state the sender reports is collected.
        final List<FileTransferEvent> sent = events(first);
        first.invite();
        awaitOffers(ben, offers, 1);
        IFileTransferIncoming incoming = offers.get(0).getTransfer();
        final List<FileTransferEvent> received = events(incoming);
        File into = new File(dir, "chosen");
        assertTrue(into.mkdir());
        // Set before accept. Afterwards the save directory is a subfolder whose parent is the
        // chosen folder, because two files are sent.
        incoming.setSaveToDirectory(into);
        incoming.accept();
        assertEquals(into, incoming.getSaveToDirectory().getParentFile());
        awaitState(ben, received, FileTransferState.Finished);
        awaitState(amy, sent, FileTransferState.Finished);
        // Finished alone would pass without any progress; this requires at least one InProgress
        // event on the receiving side.
        assertTrue(received.toString(), states(received).contains(FileTransferState.InProgress));
        // Each progress step carries the bytes so far and the file's length, partial ones among them.
        boolean partial = false;
        // The list is locked while iterating, because listener threads may still be adding to it.
        synchronized (progress) {
            for (long[] step : progress) {
                assertTrue(step[0] + " of " + step[1], step[0] <= step[1]);
                // A step counts as partial only when strictly between zero and the size; for
                // example, 65536 of 150000 counts, but 0 or 150000 does not.
                partial |= step[0] > 0 && step[0] < step[1];
            }
        }
        assertTrue(partial);
        // The sum of both files, 150000 + 777.
        assertEquals(150777, incoming.getFileProgress());
        for (int i = 0; i < 2; i++) {
            // Several files go to a subfolder of the chosen one, named by the transfer.
            assertArrayEquals(contents[i], Files.readAllBytes(new File(incoming.getSaveToDirectory(), "file" + i + ".bin").toPath()));
        }

        // Each new transfer adds to the same offers list, so the receiver waits for the second
        // offer here.
        IFileTransferOutgoing second = amy.client.createFileTransferOutgoing("ben", new String[] { paths[1] });
        final List<FileTransferEvent> refused = events(second);
        second.invite();
        awaitOffers(ben, offers, 2);
        // The receiver turns the offer down with a reason, and the sender must hear Rejected.
        offers.get(1).getTransfer().reject("not now");
        awaitState(amy, refused, FileTransferState.Rejected);

        IFileTransferOutgoing third = amy.client.createFileTransferOutgoing("ben", new String[] { paths[1] });
        final List<FileTransferEvent> pending = events(third);
        third.invite();
        awaitOffers(ben, offers, 3);
        // The third offer is left unanswered. The sender's logout must end it as Cancelled on the
        // sender's side.
        amy.client.disconnect();
        awaitState(amy, pending, FileTransferState.Cancelled);
    }

    /**
     * Offers accumulate across the test, so waiting for exactly 1, 2 and then 3 picks out each new
     * invitation in turn.
     */
    private static void awaitOffers(Events events, final List<FileTransferInvitationEvent> offers, final int count) throws Exception {
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return offers.size() == count;
            }
        });
    }

    /**
     * Passes as soon as any collected event has the state, whatever came before or after it.
     */
    private static void awaitState(Events events, final List<FileTransferEvent> heard, final FileTransferState state) throws Exception {
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return states(heard).contains(state);
            }
        });
    }

    /**
     * Copies the states under the list's lock, so callers can test the copy without holding the
     * lock.
     */
    private static List<FileTransferState> states(List<FileTransferEvent> heard) {
        List<FileTransferState> states = new ArrayList<FileTransferState>();
        synchronized (heard) {
            for (FileTransferEvent event : heard) {
                states.add(event.getState());
            }
        }
        return states;
    }

    /** The events the transfer's listener hears; its progress steps go to progress. */
    private List<FileTransferEvent> events(final IFileTransfer transfer) {
        final List<FileTransferEvent> events = Collections.synchronizedList(new ArrayList<FileTransferEvent>());
        transfer.addFileSessionListener(new IFileTransferListener() {
            public void receivedState(IFileTransfer ft, FileTransferEvent ev) {
                events.add(ev);
                // Only InProgress events with a size of zero or more are recorded, so every step
                // in progress has a size to compare against.
                if (ev.getState() == FileTransferState.InProgress && ft.getCurrentFileSize() >= 0) {
                    progress.add(new long[] { ft.getCurrentFileProgress(), ft.getCurrentFileSize() });
                }
            }
        });
        return events;
    }

    /**
     * Creates an AIM client from the settings file, records it for logout, connects to the auth
     * port and returns only once the client is online.
     */
    private Events login(final String user) throws Exception {
        IClient client = EIMClientFactory.create(IEIMUidService.AIM, new EIMPropertiesIdent(user, "secret"), settings);
        clients.add(client);
        final Events events = new Events(client);
        client.connect(new PropertiesConnection("127.0.0.1", ports.get("auth")));
        events.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.client.isOnline();
            }
        });
        return events;
    }
}
