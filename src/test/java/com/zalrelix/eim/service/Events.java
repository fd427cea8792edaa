/*
 * Collects in synchronized lists what one IClient reports to its listeners, and lets a test wait
 * for it by polling a condition until it holds or WAIT_MS runs out. The constructor joins the
 * conference manipulator by itself when the caps allow it, but the test must add the object as the
 * client's listener, and for GTalk as the mailbox's listener, before connecting, or the lists stay
 * empty. The listener callbacks only append to the lists. The await helpers read those lists, or
 * the client's own contact list and conferences, on each try. startConference and joinConference
 * also attach the object to each conference they open, so that conference's events land in
 * conferenceEvents.
 */
package com.zalrelix.eim.service;

import static org.junit.Assert.assertTrue;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMPropGet;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventConference;
import com.zalrelix.eim.conference.EIMEventConferenceMessage;
import com.zalrelix.eim.conference.EIMEventConferenceStatus;
import com.zalrelix.eim.conference.EIMEventManipulatorConference;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceInit;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerConference;
import com.zalrelix.eim.conference.IEIMListenerManipulatorConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.email.EIMEventEmailBox;
import com.zalrelix.eim.email.EIMEventEmailCounts;
import com.zalrelix.eim.email.IEIMListenerEmailBox;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * What one client's listeners were told, and waits for it; the protocol tests share it. It listens to the client's
 * conferences where the service has them; the test adds it as the client's (and mailbox's) listener.
 */
public final class Events implements IClientListener, IEIMListenerManipulatorConference, IEIMListenerConference,
        IEIMListenerEmailBox {

    /** How long a wait lasts before the test fails. */
    public static final long WAIT_MS = 10000;

    /**
     * The client whose contact list, properties and conferences the await helpers read on each
     * try.
     */
    public final IClient client;
    /**
     * Holds every incoming message and also every admin message; callbacks may arrive on other
     * threads, so any loop over the list holds its lock, as messages(int, String) does.
     */
    public final List<IMessage> messages = Collections.synchronizedList(new ArrayList<IMessage>());
    /**
     * Admin messages only, in arrival order.
     */
    public final List<IMessage> admin = Collections.synchronizedList(new ArrayList<IMessage>());
    /**
     * Close reasons in arrival order; awaitLoss returns the first, so a second loss in one test is
     * never returned.
     */
    public final List<ReasonClose> losses = Collections.synchronizedList(new ArrayList<ReasonClose>());
    /**
     * Filled by onReceiveEvent, which casts each mailbox event to EIMEventEmailCounts; any other
     * event type makes that cast throw inside the callback.
     */
    public final List<EIMEventEmailCounts> mails = Collections.synchronizedList(new ArrayList<EIMEventEmailCounts>());
    /** The conferences this client was invited to, and the texts of the invitations. */
    public final List<String> invites = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled just before invites for the same invitation, so index i of both lists belongs to one
     * invitation; null where the invitation had no message.
     */
    public final List<String> inviteTexts = Collections.synchronizedList(new ArrayList<String>());
    /** Conference and conference manipulator events. */
    public final List<Object> conferenceEvents = Collections.synchronizedList(new ArrayList<Object>());

    /**
     * getManipulatorConference is called only when the caps report Conference, so clients without
     * conferences never reach it.
     */
    public Events(final IClient client) {
        this.client = client;
        if (client.getCaps().isSupported(IEIMCaps.Cap.Conference)) {
            client.getManipulatorConference().addListener(this);
        }
    }

    /**
     * The deadline is fixed once; the condition is tried before the time check, so a condition
     * that is already true returns at once. After each false result the test fails if the deadline
     * has passed, otherwise it pauses 50 ms, giving about 200 tries in 10 s. Exceptions thrown by
     * the condition end the wait at once.
     */
    public void await(final Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the condition holds on details asked for again on each try.
     */
    public void awaitRead(final IEIMPropGet details, final Callable<Boolean> condition) throws Exception {
        // Each try asks for the properties again and pauses 200 ms before checking, so with
        // await's own 50 ms pause one try takes at least 250 ms, about 40 tries within WAIT_MS.
        await(() -> {
            details.requestProperties();
            Thread.sleep(200);
            return condition.call();
        });
    }

    /**
     * Linear search that returns the first contact whose name matches ignoring case, or null when
     * none does; contacts are looked up by id here, such as "1002" or "bob@localhost".
     */
    public static IContact contact(final IContactList list, final String name) {
        for (IContact contact : list.getContacts()) {
            if (contact.getName().equalsIgnoreCase(name)) {
                return contact;
            }
        }
        return null;
    }

    /** The groups of the contact (none: not in the list). */
    public List<String> groupsOf(final String contact) {
        // Checked first so that an unknown contact yields an empty list; any exception also yields
        // an empty list, so awaitGroups keeps polling instead of failing.
        if (contact(client.getContactList(), contact) == null) {
            return Collections.emptyList();
        }
        try {
            // Keeps the order the enumeration gives, which matters because awaitGroups compares
            // whole lists with equals.
            return Collections.list((Enumeration<String>) client.getContactList().getAllGroupsForContact(contact));
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Copies the matches under the list's lock, so the caller can use the result while callbacks
     * keep appending. The type must match exactly and the sender ignoring case.
     */
    public List<IMessage> messages(final int type, final String sender) {
        List<IMessage> found = new ArrayList<IMessage>();
        synchronized (messages) {
            for (IMessage m : messages) {
                if (m.getType() == type && m.getSender().equalsIgnoreCase(sender)) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    public IMessage awaitMessage(final int type, final String sender) throws Exception {
        // Returns the earliest matching message, including one that arrived before the call, so
        // calling twice with the same arguments returns the same message.
        await(() -> !messages(type, sender).isEmpty());
        return messages(type, sender).get(0);
    }

    /** The first plain message from the sender. */
    public IMessage awaitMessage(final String sender) throws Exception {
        return awaitMessage(0, sender);
    }

    /**
     * Returns the first loss ever recorded, not the first after the call.
     */
    public ReasonClose awaitLoss() throws Exception {
        await(() -> !losses.isEmpty());
        return losses.get(0);
    }

    /**
     * The contact is looked up again on each try, because it may appear in the list only after
     * login.
     */
    public void awaitStatus(final String name, final int status) throws Exception {
        await(() -> {
            IContact contact = contact(client.getContactList(), name);
            return contact != null && contact.getStatus() == status;
        });
    }

    /** Waits for a detail of the owner (null) or of a contact. */
    public void awaitDetails(final String name, final String key, final String value) throws Exception {
        // A null name reads the owner's property; a named contact not yet in the list reads as
        // null and the wait goes on. The value must not be null, since equals is called on it.
        await(() -> {
            IContact contact = (null == name) ? null : contact(client.getContactList(), name);
            String now = (null == name) ? client.getProperty(key) : (null == contact) ? null : contact.getProperty(key);
            return value.equals(now);
        });
    }

    public void awaitGroupsExist(final String... names) throws Exception {
        // Passes when all names are present; extra groups and their order are allowed, unlike
        // awaitGroups.
        await(() -> Collections.list(client.getContactList().getGroups()).containsAll(Arrays.asList(names)));
    }

    /** Waits until the contact is in exactly these groups (none: not in the list). */
    public void awaitGroups(final String contact, final String... expected) throws Exception {
        // Needs the same groups in the same order and nothing more; with no groups given, it
        // passes when the contact is absent or its groups cannot be read.
        await(() -> groupsOf(contact).equals(Arrays.asList(expected)));
    }

    /** Adds the group Friends and the buddy to it, and waits until the list shows it there. */
    public void listInFriends(final String buddy) throws Exception {
        // Waits for the group to exist before adding the buddy, so the add names a group the list
        // already has.
        client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup("Friends");
        awaitGroupsExist("Friends");
        client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList(buddy, "Friends", null);
        awaitGroups(buddy, "Friends");
    }

    /** The one conference this client was invited to. */
    public IEIMConference awaitConference() throws Exception {
        // Passes only with exactly one conference, so a client holding two times out; it then
        // returns the one at index 0.
        await(() -> client.getManipulatorConference().getListConference().length == 1);
        IEIMManipulatorConference manipulator = client.getManipulatorConference();
        return manipulator.getConference(manipulator.getListConference()[0]);
    }

    public IEIMConference awaitInvite(final String room) throws Exception {
        // invites fills only from Invited init events; the conference is returned without adding
        // this object as its listener.
        await(() -> invites.contains(room));
        return client.getManipulatorConference().getConference(room);
    }

    public IEIMConference startConference() throws Exception {
        // The listener is added before the wait so that status events from then on are recorded;
        // connection itself is detected by polling getStatus, not by events.
        final IEIMConference conference = client.getManipulatorConference().getConference(
                client.getManipulatorConference().createConference("chat", null));
        conference.addListener(this);
        await(() -> conference.getStatus() == EIMStatusConference.Connected);
        return conference;
    }

    /** Waits for the invitation, answers it and, when accepted, waits until connected. */
    public IEIMConference joinConference(final String uid, final boolean accept) throws Exception {
        // Attaches as listener before answering, so the events the answer triggers are recorded;
        // when declining, it returns at once without waiting for any status.
        await(() -> Arrays.asList(client.getManipulatorConference().getListConference()).contains(uid));
        final IEIMConference conference = client.getManipulatorConference().getConference(uid);
        conference.addListener(this);
        conference.responseInvite(accept, null);
        if (accept) {
            await(() -> conference.getStatus() == EIMStatusConference.Connected);
        }
        return conference;
    }

    public void awaitConferenceText(final String text) throws Exception {
        // Matches by substring on the message text of any recorded conference message.
        awaitHeard(event -> event instanceof EIMEventConferenceMessage
                && ((EIMEventConferenceMessage) event).getMessage().getMessage().contains(text));
    }

    /**
     * The user is compared ignoring case and the new status exactly.
     */
    public void awaitConferenceStatus(final String user, final EIMStatusConference status) throws Exception {
        awaitHeard(event -> event instanceof EIMEventConferenceStatus
                && user.equalsIgnoreCase(((EIMEventConferenceStatus) event).getUidUser())
                && ((EIMEventConferenceStatus) event).getStatusNew() == status);
    }

    /** Waits for a conference event told as "member status" or "sender: text". */
    public void awaitConferenceEvent(final String text) throws Exception {
        awaitHeard(event -> {
            if (event instanceof EIMEventConferenceStatus) {
                EIMEventConferenceStatus status = (EIMEventConferenceStatus) event;
                // The text must equal the user, a space and the status's string form; for a
                // message, sender "bob" with text "hi" matches "bob: hi".
                return text.equals(status.getUidUser() + " " + status.getStatusNew());
            }
            if (event instanceof EIMEventConferenceMessage) {
                IMessage message = ((EIMEventConferenceMessage) event).getMessage();
                return text.equals(message.getSender() + ": " + message.getMessage());
            }
            return false;
        });
    }

    /**
     * Holds the lock while streaming, since the callbacks may append during the scan; events
     * recorded before the call also match.
     */
    private void awaitHeard(final Predicate<Object> test) throws Exception {
        await(() -> {
            synchronized (conferenceEvents) {
                return conferenceEvents.stream().anyMatch(test);
            }
        });
    }

    /**
     * An invitation is recorded in inviteTexts, invites and conferenceEvents; every other
     * manipulator event goes only into conferenceEvents.
     */
    public void onReceiveEvent(final EIMEventManipulatorConference event) {
        if (event instanceof EIMEventManipulatorConferenceInit
                && ((EIMEventManipulatorConferenceInit) event).getType() == EIMTypeConference.Invited) {
            IMessage text = ((EIMEventManipulatorConferenceInit) event).getMessage();
            inviteTexts.add(text == null ? null : text.getMessage());
            invites.add(event.getUidConference());
        }
        conferenceEvents.add(event);
    }

    public void onReceiveEvent(final EIMEventConference event) {
        conferenceEvents.add(event);
    }

    /**
     * Casts without checking the type, so every mailbox event is expected to carry counts.
     */
    public void onReceiveEvent(final EIMEventEmailBox event) {
        mails.add((EIMEventEmailCounts) event);
    }

    public void incomingMessage(final IClient c, final IMessage message) {
        messages.add(message);
    }

    public void connectionLost(final IClient c, final ReasonClose reason) {
        losses.add(reason);
    }

    /**
     * Contact and notification callbacks record nothing; tests poll the contact list itself
     * instead.
     */
    public void incomingContact(final IClient c, final IContact contact) {
    }

    public void removedContact(final IClient c, final IContact contact) {
    }

    /**
     * Added to both lists, so messages(...) and awaitMessage also find admin messages.
     */
    public void adminMessage(final IClient c, final IMessage message) {
        admin.add(message);
        messages.add(message);
    }

    public void incomingOwnerNotification(final IClient c, final int changeOwner) {
    }

    public void incomingGroupNotification(final IClient c, final int changeGroup, final IGroup group) {
    }
}
