/*
 * Keeps the shared state of one conversation: its owning SessionHandler, a conference id, a done
 * flag, the participants with their addresses, and the attached session contexts. Both collections
 * keep insertion order, and each is guarded by synchronizing on the collection itself. Readers get
 * a copied array rather than the live collection. The one-argument send helpers forward to
 * addMember and addToList with sync false, which subclasses implement.
 */
package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.msn.ContactEntry;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionContext;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.message.Message;
import com.zalrelix.eim.service.session.RequestCommand;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseSession implements Session {
    private final SessionHandler handler;
    private ConferenceId channel;
    private boolean done = false;
    /**
     * Maps each ContactEntry to the address it had when added, so containsContact can search by
     * address without touching the entries.
     */
    private final Map participants = new LinkedHashMap();
    private final Set sessionContexts = new LinkedHashSet();

    public BaseSession(SessionHandler handler) {
        this.handler = handler;
    }

    public SessionHandler getConnection() {
        return handler;
    }

    public ConferenceId getRoster() {
        return channel;
    }

    public void setRoster(ConferenceId channel) {
        this.channel = channel;
    }

    public void markDone() {
        this.done = true;
    }

    /**
     * Reports the done flag, which only markDone sets and nothing here clears.
     */
    public boolean isConnected() {
        return done;
    }

    /**
     * Returns the participant count; BaseSwitchboard disconnects a ready switchboard when this is
     * 0.
     */
    public int getSessionState() {
        synchronized(participants) {
            return participants.size();
        }
    }

    public ContactEntry[] getContacts() {
        synchronized(participants) {
            ContactEntry[] contacts = new ContactEntry[participants.size()];
            participants.keySet().toArray(contacts);
            return contacts;
        }
    }

    /**
     * Null entries are dropped without notice, as are entries whose roster belongs to a different
     * handler (compared by identity). Adding the same entry again keeps its position and replaces
     * its stored address.
     */
    public void addParticipant(ContactEntry roster) {
        if (roster!=null && roster.getRoster().getHandler()==getConnection()) {
            synchronized(participants) {
                participants.put(roster, roster.getContact());
            }
        }
    }

    public void removeParticipant(ContactEntry roster) {
        synchronized(participants) {
            participants.remove(roster);
        }
    }

    public boolean hasParticipant(ContactEntry roster) {
        synchronized(participants) {
            return participants.keySet().contains(roster);
        }
    }

    /**
     * Scans the stored addresses with equals, so the cost grows with the number of participants.
     */
    public boolean containsContact(EmailAddress screenName) {
        synchronized(participants) {
            return participants.values().contains(screenName);
        }
    }

    public SessionContext[] getGroups() {
        synchronized(sessionContexts) {
            SessionContext[] results = new SessionContext[sessionContexts.size()];
            sessionContexts.toArray(results);
            return results;
        }
    }

    public void addSessionContext(SessionContext session) {
        synchronized(sessionContexts) {
            sessionContexts.add(session);
        }
    }

    public void removeSessionContext(SessionContext session) {
        synchronized(sessionContexts) {
            sessionContexts.remove(session);
        }
    }

    /**
     * Always non-waiting; in BaseSwitchboard that queues the command and the result is discarded.
     */
    public void removeMember(RequestCommand command) {
        addMember(command, false);
    }

    public void removeFromList(Message event) {
        addToList(event, false);
    }
}
