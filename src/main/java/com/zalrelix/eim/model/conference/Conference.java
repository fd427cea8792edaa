/*
 * Tracks one conference from the owner's side: the owner's own status in status, the status of
 * every other user in members, and the properties shared with the service. The outgoing calls
 * responseInvite, invite, sendMessage and disconnectConference check or change status under the
 * lock on this, take a snapshot of the members they need, and then hand a request to the
 * manipulator after the synchronized block ends. Incoming ConferenceEvent objects come in through
 * handleEvent, update members, properties or status, and become EIMEventConference objects that
 * the EventNotifier passes to every registered listener. Listener notification in these paths also
 * happens after the lock is released.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventConference;
import com.zalrelix.eim.conference.EIMEventConferenceMessage;
import com.zalrelix.eim.conference.EIMEventConferenceStatus;
import com.zalrelix.eim.conference.EIMEventConferenceSystem;
import com.zalrelix.eim.conference.EIMExceptionConference;
import com.zalrelix.eim.conference.EIMExceptionConferencePermission;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One conference of the owner, kept by the {@link ConferenceManipulator}. Requests go out through
 * the manipulator. The events the manipulator routes here change the owner's status and the
 * status of the other members, and reach the conference listeners.
 */
public class Conference
    implements IEIMConference
{
    /**
     * Evaluated once when the class is initialized, so a later change of the log level does not
     * switch event tracing on or off.
     */
    static final boolean                debug   = EIMLogger.getLogger().canLogInfo(Loc.CONF);
    private final ConferenceManipulator manipulator;
    private final ConferenceId          conferenceId;
    private final PropertyBag           properties;
    /**
     * Status of every other user known to the conference, in order of arrival. Users who left or
     * declined are dropped.
     */
    private final Map                   members = new LinkedHashMap();
    /**
     * addListener and removeListener go straight to this registry without taking the lock on this.
     */
    private final EventNotifier         listeners = new EventNotifier();
    /** The owner's status in the conference. Guarded by this. */
    private EIMStatusConference         status;

    /**
     * A conference the owner creates waits for the service to connect it; any other starts with
     * an invitation.
     */
    public Conference(ConferenceManipulator manipulator, ConferenceId conferenceId, PropertyBag prop,
                      boolean createdByOwner)
    {
        if (null == manipulator)
            throw new NullPointerException("manipulator");
        if (null == conferenceId)
            throw new NullPointerException("uidConference");
        this.manipulator = manipulator;
        this.conferenceId = conferenceId;
        // A missing bag is replaced by an empty one, so getTitle and mergeProperties never work on
        // null properties.
        this.properties = (null != prop) ? prop : new PropertyBag();
        this.status = createdByOwner ? EIMStatusConference.Connecting : EIMStatusConference.Invited;
    }

    private void log(String message)
    {
        // Every trace line is prefixed with the conference id in brackets.
        EIMLogger.getLogger().traceInfo(Loc.CONF, "[" + conferenceId + "]: " + message);
    }

    public void addListener(IEIMListenerConference listener)
        throws NullPointerException
    {
        listeners.register(listener);
    }

    public void removeListener(IEIMListenerConference listener)
        throws NullPointerException
    {
        listeners.unregister(listener);
    }

    public synchronized EIMStatusConference getStatus()
    {
        return status;
    }

    public String getUid()
    {
        return conferenceId.getId();
    }

    public String getTitle()
    {
        // The title is kept untyped in the bag and turned into text with toString; null when no
        // TITLE is set.
        Object title = properties.get(PropertyBag.TITLE);
        return (null != title) ? title.toString() : null;
    }

    public synchronized int getCountParticipant()
    {
        // Only members whose status is Connected count; invited members are not participants, and
        // the owner is never put into members.
        return membersWith(EIMStatusConference.Connected).size();
    }

    public synchronized String[] getListParticipant()
    {
        // The ids are copied in the members' arrival order into a fresh array.
        Set participants = membersWith(EIMStatusConference.Connected);
        String[] list = new String[participants.size()];
        int n = 0;
        for (Iterator i = participants.iterator(); i.hasNext();)
            list[n++] = ((User) i.next()).getId();
        return list;
    }

    public IEIMManipulatorConference getManipulator()
    {
        return manipulator;
    }

    /**
     * Accepting waits for the service to connect the conference; declining drops it.
     */
    public void responseInvite(boolean accept, IMessage message)
        throws IllegalStateException, EIMExceptionNet
    {
        // Example: accept true moves Invited to Connecting, accept false moves it to Rejected;
        // listeners hear the owner's change before the response goes to the service, and the
        // response carries the members already connected.
        EIMStatusConference newStatus = accept ? EIMStatusConference.Connecting : EIMStatusConference.Rejected;
        Set joiners;
        synchronized (this)
        {
            // The status test and the change happen under one lock, so of two concurrent responses
            // only the first passes and the second throws.
            if (EIMStatusConference.Invited != status)
                throw new IllegalStateException("No invitation to respond: " + this);
            status = newStatus;
            joiners = membersWith(EIMStatusConference.Connected);
        }
        notifyOwnerStatus(EIMStatusConference.Invited, newStatus, null);
        manipulator.send(new ConferenceInviteResponse(conferenceId, properties, joiners, encodeInviteText(message),
                                                      accept));
    }

    public void invite(Set usersUid, IMessage invitation)
        throws NullPointerException, IllegalArgumentException, EIMExceptionConferencePermission, EIMExceptionNet
    {
        if (null == usersUid)
            throw new NullPointerException("usersUid");
        if (usersUid.isEmpty())
            throw new IllegalArgumentException("No users to invite");
        // Each id is resolved to a User before the lock is taken; the LinkedHashSet drops
        // duplicate users while keeping the caller's order.
        Set invitees = new LinkedHashSet();
        for (Iterator i = usersUid.iterator(); i.hasNext();)
            invitees.add(manipulator.findUser((String) i.next()));
        Set joiners;
        synchronized (this)
        {
            // Inviting needs status Connected; the connected members are taken together with the
            // check, so the request lists who was in the conference at that moment.
            if (EIMStatusConference.Connected != status)
                throw new IllegalStateException("Conference is not connected: " + this);
            joiners = membersWith(EIMStatusConference.Connected);
        }
        manipulator.send(new ConferenceInviteList(conferenceId, properties, joiners, invitees,
                                                  encodeInviteText(invitation)));
    }

    /**
     * The message goes to every connected member; its recipient must be this conference.
     */
    public void sendMessage(IMessage message)
        throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionConference,
        EIMExceptionNet
    {
        if (null == message)
            throw new NullPointerException("message");
        // The recipient must equal the conference uid string, so a message addressed to anything
        // else is rejected before any state is read.
        if (false == getUid().equals(message.getRecipient()))
            throw new IllegalArgumentException("Message is not for conference " + getUid() + ": " + message);
        Set recipients;
        synchronized (this)
        {
            if (EIMStatusConference.Connected != status)
                throw new IllegalStateException("Conference is not connected: " + this);
            recipients = membersWith(EIMStatusConference.Connected);
        }
        // The recipients are the members connected at the moment of the check; the manipulator
        // encodes the message as HTML after the lock is released.
        manipulator.send(new ConferenceMessage(conferenceId, properties, recipients,
                                               manipulator.encodeHtmlMessage(message)));
    }

    /**
     * A connected or connecting conference tells the service that the owner leaves; the
     * conference is dropped when the service reports the disconnect. Any other open conference
     * is only closed here.
     */
    public void disconnectConference()
    {
        EIMStatusConference old;
        EIMStatusConference newStatus;
        Set all;
        Set invited;
        synchronized (this)
        {
            // Example: Connected or Connecting becomes Disconnecting and a Disconnected status
            // event is sent; any other status that isClosed does not accept becomes Disconnected
            // at once with nothing sent; a closed status returns with no notification.
            old = status;
            if (old.isClosed())
                return;
            newStatus = old.isOneOf(EIMStatusConference.Connected, EIMStatusConference.Connecting)
                ? EIMStatusConference.Disconnecting : EIMStatusConference.Disconnected;
            status = newStatus;
            // Both the connected and the invited members are taken, and both sets go with the
            // leave status.
            all = membersWith(EIMStatusConference.Connected);
            invited = membersWith(EIMStatusConference.Invited);
        }
        notifyOwnerStatus(old, newStatus, null);
        if (EIMStatusConference.Disconnecting == newStatus)
        {
            try
            {
                manipulator.send(new ConferenceStatusEvent(conferenceId, properties, all, invited,
                                                           EIMStatusConference.Disconnected));
            }
            catch (EIMExceptionNet e)
            {
                // A send failure is only logged: the owner's status is already Disconnecting and
                // listeners were told, so the call returns normally.
                EIMLogger.getLogger().traceWarn(Loc.CONF, "Could not leave conference " + conferenceId, e);
            }
        }
    }

    /**
     * Applies an event the manipulator routed to this conference.
     */
    void handleEvent(ConferenceEvent event)
    {
        if (debug)
            log("Receive event: " + event);
        // The branches are tested in order with instanceof, so an event class that extends another
        // one listed here takes the first matching branch.
        if (event instanceof ConferenceInviteEvent)
        {
            ConferenceInviteEvent invite = (ConferenceInviteEvent) event;
            mergeProperties(invite.getProperties());
            // An invitation only records its participants as Connected and merges its properties;
            // the owner's status is left unchanged.
            setMembersStatus(invite.getParticipants(), EIMStatusConference.Connected);
        }
        else if (event instanceof ConferenceConnect2)
        {
            ConferenceConnect2 connect = (ConferenceConnect2) event;
            mergeProperties(connect.getProperties());
            // Members are recorded before the owner becomes Connected, so a listener reacting to
            // the owner's Connected event already finds them in getListParticipant.
            setMembersStatus(connect.getMembers(), EIMStatusConference.Connected);
            changeOwnerStatus(EIMStatusConference.Connected, null);
        }
        else if (event instanceof ConferenceStatus)
        {
            ConferenceStatus memberStatus = (ConferenceStatus) event;
            // Example: a user first reported Connected yields Created as old, so listeners hear
            // Created to Connected; a repeated Connected report yields Connected and fires
            // nothing; a report about the owner yields null and fires nothing.
            EIMStatusConference old = setMemberStatus(memberStatus.getUser(), memberStatus.getStatus());
            if (null != old && old != memberStatus.getStatus())
                fire(new EIMEventConferenceStatus(getUid(), memberStatus.getUser().getId(), old,
                                                  memberStatus.getStatus(), null));
        }
        else if (event instanceof ConferenceMessageEvent)
        {
            ConferenceMessageEvent message = (ConferenceMessageEvent) event;
            fire(new EIMEventConferenceMessage(getUid(), manipulator.decodeMessage(message.getUserFrom(),
                                                                                   message.getMessage())));
        }
        else if (event instanceof ConferenceSystemFailedEvent)
        {
            ConferenceSystemFailedEvent failed = (ConferenceSystemFailedEvent) event;
            // An event without a body gets an empty plain message, so decodeSystemMessage always
            // receives a body.
            Message body = (null != failed.getBodyMessage()) ? failed.getBodyMessage() : new Message("", "plain");
            fire(new EIMEventConferenceSystem(getUid(), failed.getSystemCode(),
                                              manipulator.decodeSystemMessage(null, body)));
        }
        else if (event instanceof ConferenceFailureEvent)
        {
            // A failure and a disconnect both end with the owner Disconnected and the event's
            // reason; members is left as it is.
            changeOwnerStatus(EIMStatusConference.Disconnected, ((ConferenceFailureEvent) event).getReason());
        }
        else if (event instanceof ConferenceDisconnectEvent)
        {
            changeOwnerStatus(EIMStatusConference.Disconnected, ((ConferenceDisconnectEvent) event).getReason());
        }
        else
        {
            EIMLogger.getLogger().traceWarn(Loc.CONF, "Unknown conference event: " + event);
        }
    }

    private void mergeProperties(PropertyBag prop)
    {
        // The bag is skipped when it is the conference's own, which would otherwise be copied into
        // itself.
        if (null != prop && prop != properties)
            properties.putAllFrom(prop);
    }

    /** Must hold the lock. */
    private Set membersWith(EIMStatusConference memberStatus)
    {
        // Statuses are compared with ==, matching the constants setMemberStatus stores; the
        // LinkedHashSet keeps arrival order.
        Set users = new LinkedHashSet();
        for (Iterator i = members.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() == memberStatus)
                users.add(entry.getKey());
        }
        return users;
    }

    private void setMembersStatus(Set users, EIMStatusConference memberStatus)
    {
        // A null set from an event is skipped, leaving members unchanged.
        if (null != users)
            for (Iterator i = users.iterator(); i.hasNext();)
                setMemberStatus((User) i.next(), memberStatus);
    }

    /**
     * The owner is not a member of its own list.
     * 
     * @return the previous status (Created for a user new to the conference), or null for the
     *         owner.
     */
    private synchronized EIMStatusConference setMemberStatus(User user, EIMStatusConference memberStatus)
    {
        if (manipulator.getOwner().equals(user))
            return null;
        // A closed status removes the user, so members never holds a closed status; remove or put
        // returns the previous status, or null for a user not yet present, which is reported as
        // Created.
        EIMStatusConference old = (EIMStatusConference) ((memberStatus.isClosed()) ? members.remove(user)
                                                                                  : members.put(user, memberStatus));
        return (null != old) ? old : EIMStatusConference.Created;
    }

    private void changeOwnerStatus(EIMStatusConference newStatus, EIMReasonConference reason)
    {
        EIMStatusConference old;
        synchronized (this)
        {
            // Read and write under one lock so each of two concurrent changes sees the value the
            // other left; an unchanged status fires nothing.
            old = status;
            status = newStatus;
        }
        if (old != newStatus)
            notifyOwnerStatus(old, newStatus, reason);
    }

    private void notifyOwnerStatus(EIMStatusConference old, EIMStatusConference newStatus, EIMReasonConference reason)
    {
        // Owner status events carry the owner's id as user, the same event type used for member
        // changes.
        fire(new EIMEventConferenceStatus(getUid(), manipulator.getOwner().getId(), old, newStatus, reason));
    }

    /** Invitation texts go out only where the service takes them. */
    private Message encodeInviteText(IMessage message)
    {
        // Without the invite-text capability the request carries null instead of the text.
        return manipulator.getCaps().isSupported(Cap.ConferenceInviteText) ? manipulator.encodePlainMessage(message)
                                                                           : null;
    }

    private void fire(EIMEventConference event)
    {
        if (debug)
            log("Notify: " + event);
        listeners.dispatch(event);
    }

    /**
     * A listener that throws is logged, and the rest still receive the event.
     */
    private static final class EventNotifier
        extends ListenerRegistry
    {
        void dispatch(final EIMEventConference event)
        {
            // Each registered listener receives the same event object.
            notifyListeners(new ListenerAction()
            {
                public void invoke(Object listener)
                {
                    ((IEIMListenerConference) listener).onReceiveEvent(event);
                }
            });
        }
    }

    @Override
    public synchronized String toString()
    {
        // Synchronized so status and members are read together while no other thread changes them.
        return "'Conference' : uid=" + conferenceId + ", status=" + status + ", members=" + members;
    }
}
