/*
 * Tracks the owner's conferences in a map keyed by conference id and routes events between the
 * network side and each conference. Incoming events enter through handleEvent: an invite, or a
 * connect for an unknown id, first creates a conference, then the conference handles the event,
 * and a failure or disconnect then removes it. Listeners hear of each new conference and of
 * failures. Conferences send requests back out through send, and the encode and decode helpers
 * convert message bodies with the codec. A disconnected flag, set by disconnect and cleared by
 * setAvailable, stops both incoming handling and sending.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventManipulatorConference;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceInit;
import com.zalrelix.eim.conference.EIMEventManipulatorConferenceSystem;
import com.zalrelix.eim.conference.EIMExceptionConference;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerManipulatorConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.ContactListEventHandler;
import com.zalrelix.eim.model.IdFactory;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.MessageCodec;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ConferenceManipulator
    implements IEIMManipulatorConference
{
    private final static boolean        debug       = Conference.debug;
    private final User                  owner;
    private final IdFactory           factory;
    private final MessageCodec          codec;
    private final ContactListEventHandler sender;
    private final IEIMCaps              caps;
    /**
     * Holds ConferenceId keys and Conference values. Adds, removes, lookups, clears and listing
     * all lock on this map.
     */
    private final Map                   conferences;
    private final EventNotifier         listeners;
    /**
     * Volatile, so handleEvent and send see a change made on another thread without taking the map
     * lock.
     */
    private volatile boolean            disconnected = false;

    public ConferenceManipulator(User owner, IdFactory factory, MessageCodec codec, ContactListEventHandler sender,
                                   IEIMCaps caps)
    {
        super();
        if (null == owner)
            throw new NullPointerException("uidOwner");
        if (null == factory)
            throw new NullPointerException("factory");
        if (null == sender)
            throw new NullPointerException("sender");
        if (null == codec)
            throw new NullPointerException("codecMessage");
        if (null == caps)
            throw new NullPointerException("caps");
        this.owner = owner;
        this.factory = factory;
        this.sender = sender;
        this.codec = codec;
        this.caps = caps;
        this.conferences = new HashMap(2);
        this.listeners = new EventNotifier();
    }

    private final void log(String message)
    {
        // Callers also test debug before calling, so the message string is only built when tracing
        // is on.
        if (debug)
            EIMLogger.getLogger().traceInfo(Loc.CONFMAN, "[" + owner + "]: " + message);
    }

    /**
     * Returns null when the id is unknown.
     */
    private Conference findConference(ConferenceId uidConference)
    {
        synchronized (conferences)
        {
            return (Conference) conferences.get(uidConference);
        }
    }

    /**
     * Throws EIMExceptionConference when the id is unknown. The nested lock is reentrant because
     * findConference locks the same map again.
     */
    private Conference requireConference(ConferenceId uidConference)
        throws EIMExceptionConference
    {
        Conference conference;
        synchronized (conferences)
        {
            conference = findConference(uidConference);
        }
        if (null == conference)
            throw new EIMExceptionConference("Cannot find conference");
        return conference;
    }

    /**
     * The disconnected test, the duplicate test and the insert all happen under one lock, so two
     * threads cannot both add the same id. Neither can an add slip in after disconnect has cleared
     * the map.
     */
    private final Conference addConference(ConferenceId uidConference, PropertyBag prop, boolean invite)
        throws EIMExceptionConference
    {
        Conference conference;
        synchronized (conferences)
        {
            if (disconnected)
                throw new EIMExceptionConference("Manipulator disconnected " + uidConference);
            if (null != findConference(uidConference))
                throw new EIMExceptionConference("Conference exists " + uidConference);
            conference = new Conference(this, uidConference, prop, invite);
            conferences.put(uidConference, conference);
            if (debug)
                log("Conference added: " + conference);
        }
        return conference;
    }

    private final Conference initConference(ConferenceId uidConference, PropertyBag prop,
                                                EIMTypeConference type, User userInviter,
                                                Message bodyMessage)
        throws EIMExceptionConference
    {
        // The flag given to the new conference is true only for RequestCreate; Invited passes
        // false.
        Conference conference = addConference(uidConference, prop,
                                              type == EIMTypeConference.RequestCreate ? true : false);
        // Listeners are told only after the add succeeded, because addConference throws otherwise.
        // This happens outside the map lock.
        notifyConferenceInit(uidConference, type, userInviter, bodyMessage);
        return conference;
    }

    /**
     * withSystem decides whether listeners get a system event carrying the reason.
     */
    private final void removeConference(ConferenceId uidConference, boolean withSystem,
                                        EIMReasonConference reason)
    {
        synchronized (conferences)
        {
            Conference conference = (Conference) conferences.remove(uidConference);
            if (null != conference)
            {
                if (debug)
                    log("Conference removed: " + conference);
            }
            else
            {
                // A missing id only logs a warning and does not throw, so a second removal of the
                // same id goes no further.
                EIMLogger.getLogger().traceWarn(Loc.CONFMAN, "No conference for remove: " + uidConference);
            }
        }
        // Listeners still get the system event when no conference was found for the id.
        if (true == withSystem)
            notifyConferenceSystem(uidConference, reason);
    }

    private void handleInvite(ConferenceInviteEvent event)
        throws EIMExceptionConference
    {
        initConference(event.getConferenceId(), event.getProperties(), EIMTypeConference.Invited,
                        event.getInviter(), event.getMessage());
    }

    private void handleCreateRequest(ConferenceConnect2 event)
        throws EIMExceptionConference
    {
        // A connect for an unknown id registers the conference as RequestCreate, with no inviter
        // and no message for listeners.
        initConference(event.getConferenceId(), event.getProperties(), EIMTypeConference.RequestCreate,
                        null, null);
    }

    private void handleFailure(ConferenceFailureEvent event)
        throws EIMExceptionConference
    {
        // A failure removes the conference and notifies listeners.
        removeConference(event.getConferenceId(), true, event.getReason());
    }

    private void handleDisconnect(ConferenceDisconnectEvent event)
        throws EIMExceptionConference
    {
        // A disconnect removes the conference quietly, without a listener event.
        removeConference(event.getConferenceId(), false, event.getReason());
    }

    /**
     * Order matters: the conference is created first so that requireConference finds it, and then
     * it handles the event. Only after that is it removed on failure or disconnect, so the
     * conference still sees its own final event. For example, an invite with the capability
     * present adds an Invited conference, notifies listeners, then passes the invite to that
     * conference. An event such as a message for an unknown id throws at requireConference.
     */
    private void dispatchEvent(ConferenceEvent event)
        throws EIMExceptionConference
    {
        if (event instanceof ConferenceInviteEvent)
        {
            // Invites are refused when the service lacks the invite capability.
            if (false == caps.isSupported(Cap.ConferenceInvite))
                throw new EIMExceptionConference(
                                                 "Service is not capable of handling 'Conference Invite' requests");
            handleInvite((ConferenceInviteEvent) event);
        }
        else if ( (event instanceof ConferenceConnect2)
                        && (null == findConference(event.getConferenceId())) )
        {
            // With invite support, a conference must begin with an invite, so a connect for an
            // unknown id throws here and nothing is created. Without that support, the connect
            // itself creates the conference.
            if (caps.isSupported(Cap.ConferenceInvite))
                throw new EIMExceptionConference("Service should first receive a 'Conference Invite' request");
            handleCreateRequest((ConferenceConnect2) event);
        }
        // Each event reaches its conference here, including the invite or connect that just
        // created it.
        requireConference(event.getConferenceId()).handleEvent(event);
        if (event instanceof ConferenceFailureEvent)
            handleFailure((ConferenceFailureEvent) event);
        else if (event instanceof ConferenceDisconnectEvent)
            handleDisconnect((ConferenceDisconnectEvent) event);
    }

    /**
     * A null event throws. After disconnect, events are dropped with a warning. Any Exception from
     * dispatching is logged and not passed back to the caller.
     */
    public void handleEvent(ConferenceEvent event)
    {
        if (null == event)
            throw new NullPointerException("event");
        if (disconnected)
        {
            EIMLogger.getLogger().traceWarn(Loc.CONFMAN,
                                            "Manipulator - Disconnected, illegal to handle more events");
            return;
        }
        if (debug)
            log("Receive event: " + event);
        try
        {
            dispatchEvent(event);
        }
        catch (Exception e)
        {
            EIMLogger.getLogger().traceErr(Loc.CONFMAN, "Exception when handle event: " + event, e);
        }
    }

    final User getOwner()
    {
        return owner;
    }

    final IEIMCaps getCaps()
    {
        return caps;
    }

    /**
     * Used by conferences to pass requests to the sender. After disconnect, the request is dropped
     * with a warning instead of throwing.
     */
    final void send(ConferenceRequest cc)
        throws EIMExceptionNet
    {
        if (disconnected)
        {
            EIMLogger.getLogger().traceWarn(Loc.CONFMAN,
                                            "Manipulator - Disconnected, illegal to send more events");
            return;
        }
        try
        {
            sender.handleEvent(cc);
        }
        finally
        {
            // The finally block runs once the sender was called, even if it threw EIMExceptionNet.
            // A rejected invite therefore still leaves the map while the network error reaches the
            // caller.
            if (cc instanceof ConferenceInviteResponse)
            {
                ConferenceInviteResponse response = (ConferenceInviteResponse) cc;
                if (false == response.isAccepted())
                { // Reject/Decline invite.
                    try
                    {
                        // No listener event is raised and no reason is given; a conference that is
                        // already gone only logs a warning.
                        removeConference(response.getConferenceId(), false, null);
                    }
                    catch (Exception ignore)
                    {
                        EIMLogger.getLogger().traceWarn(Loc.CONFMAN, ignore);
                    }
                }
            }
        }
    }

    final User findUser(String uidUser)
    {
        // Delegates to the factory's createUsername with the raw id.
        return factory.createUsername(uidUser);
    }

    /**
     * Wraps the body text in an html Message and encodes it with the codec. A null body gives
     * null.
     */
    final Message encodeHtmlMessage(IMessage bodyMessage)
    {
        Message msg = null;
        if (null != bodyMessage)
        {
            Message mimeMessage = new Message(bodyMessage.getMessage(), "html");
            msg = codec.encode(mimeMessage);
        }
        return msg;
    }

    /**
     * Decodes with the codec and builds an EIMMessage from the sender id to the owner id. The
     * sender id is an empty string when userFrom is null, and a null message gives null.
     */
    final IMessage decodeMessage(User userFrom, Message msgFrom)
    {
        EIMMessage message = null;
        if (null != msgFrom)
        {
            Message decodedMessage = codec.decode(msgFrom);
            message = new EIMMessage( (null != userFrom) ? userFrom.getId() : "",
                                         owner.getId(), decodedMessage.getText());
        }
        return message;
    }

    /**
     * Wraps the text as plain and encodes it through the codec's system path; decodeSystemMessage
     * passes the same first argument, 1.
     */
    final Message encodePlainMessage(IMessage bodyMessage)
    {
        Message message = null;
        if (null != bodyMessage)
        {
            Message msg = new Message(bodyMessage.getMessage(), "plain");
            message = codec.encodeSystem(1, msg);
        }
        return message;
    }

    /**
     * Mirrors decodeMessage but uses the codec's system decoding. Conference-init events pass
     * invite bodies through here.
     */
    final IMessage decodeSystemMessage(User userFrom, Message msgFrom)
    {
        EIMMessage message = null;
        if (null != msgFrom)
        {
            Message decodedMessage = codec.decodeSystem(1, msgFrom);
            message = new EIMMessage( (null != userFrom) ? userFrom.getId() : "",
                                          owner.getId(), decodedMessage.getText());
        }
        return message;
    }

    /**
     * The map is emptied before the flag is cleared, so handling resumes with no conferences.
     * Conferences still in the map are dropped without disconnectConference being called on them.
     */
    public final void setAvailable()
    {
        synchronized (conferences)
        {
            conferences.clear();
        }
        disconnected = false;
        if (debug)
            log("Manipilator is set available");
    }

    public final void disconnect()
    {
        // Because the loop walks a copy, map changes made during the disconnect calls do not
        // disturb the iteration.
        Collection /* Conference */conferencesToDisconnect;
        synchronized (conferences)
        {
            conferencesToDisconnect = new LinkedList(conferences.values());
        }
        // Conferences are disconnected outside of the lock.
        for (Iterator i = conferencesToDisconnect.iterator(); i.hasNext();)
        {
            Conference conf = (Conference) i.next();
            conf.disconnectConference();
        }
        synchronized (conferences)
        {
            conferences.clear();
            // The flag is set last, under the map lock, so requests sent from inside
            // disconnectConference still go out and no conference is added after the clear.
            disconnected = true;
        }
        if (debug)
            log("Manipilator is disconnected");
    }

    public String getOwnerName()
    {
        return owner.getId();
    }

    /**
     * Converts the string through the factory, then throws EIMExceptionConference if no such
     * conference is registered.
     */
    public final IEIMConference getConference(String uidConference)
        throws EIMExceptionConference
    {
        return requireConference(factory.createConferenceId(uidConference));
    }

    /**
     * Creates a conference with a new unique id and sends the create request.
     * 
     * @return the id of the new conference.
     */
    public final String createConference(String title, char[] password) throws EIMExceptionConference, EIMExceptionNet
    {
        if (debug)
            log("Request create conference: title=" + title + ", password=" + (null != password));
        // A null password means none, while a zero-length array throws IllegalArgumentException.
        if ( (null != password) && (password.length == 0))
            throw new IllegalArgumentException("Empty Password");
        // Counts the ids drawn so far. The loop throws when the count is above 50 and the id still
        // collides, so at most 51 random ids are tried.
        int nCheckUid = 1;
        ConferenceId uidConference = factory.createRandomConferenceId();
        // addConference repeats the duplicate check under the lock, so an id taken between this
        // loop and the add throws there.
        while (null != findConference(uidConference))
        {
            if (nCheckUid > 50)
                throw new EIMExceptionConference("Could not create conference with unique uid...");
            uidConference = factory.createRandomConferenceId();
            ++nCheckUid;
        }
        // The conference is registered, and listeners told with the owner as inviter, before the
        // request goes out. A reply from the network then finds the id in the map instead of
        // creating a new one.
        initConference(uidConference, null, EIMTypeConference.RequestCreate, owner, null);
        send(new ConferenceCreate(uidConference, title, password));
        return uidConference.getId();
    }

    public final String[] getListConference()
    {
        String[] list;
        synchronized (conferences)
        {
            // Sizing and filling happen under one lock, so the array length always matches the
            // number of ids written.
            list = new String[conferences.size()];
            int n = 0;
            for (Iterator i = conferences.keySet().iterator(); i.hasNext();)
                list[n++] = ((ConferenceId) i.next()).getId();
        }
        return list;
    }

    public final void addListener(IEIMListenerManipulatorConference listener)
    {
        listeners.register(listener);
    }

    public final void removeListener(IEIMListenerManipulatorConference listener)
    {
        listeners.unregister(listener);
    }

    /**
     * An inner class, so notifications can use the outer debug log.
     */
    private final class EventNotifier
        extends ListenerRegistry
    {
        void notifyInit(EIMEventManipulatorConferenceInit event)
        {
            notifyListeners(event);
        }

        void notifySystem(EIMEventManipulatorConferenceSystem event)
        {
            notifyListeners(event);
        }

        private void notifyListeners(EIMEventManipulatorConference event)
        {
            // With no listeners registered, it warns and notifies nobody.
            if (isEmpty())
            {
                EIMLogger.getLogger().traceWarn(Loc.CONFMAN, "Manipulator - No listeners");
                return;
            }
            if (debug)
                log("Notify with Manupulator event: " + event);
            for (Enumeration e = getListeners(); e.hasMoreElements();)
            {
                IEIMListenerManipulatorConference _listener;
                _listener = (IEIMListenerManipulatorConference) e.nextElement();
                try
                {
                    _listener.onReceiveEvent(event);
                }
                catch (Exception ignore)
                {
                    // One listener's exception is logged and the remaining listeners are still
                    // called.
                    EIMLogger.getLogger().traceWarn(Loc.CONFMAN, "Exception in notifying listener", ignore);
                }
            }
        }
    }

    private void notifyConferenceInit(ConferenceId uidConference, EIMTypeConference type, User userInviter,
                                      Message bodyMessage)
    {
        // The inviter id is null when there is no inviter. The body is decoded as a system
        // message, so a null body gives a null message.
        EIMEventManipulatorConferenceInit event = new EIMEventManipulatorConferenceInit(uidConference.getId(),
                                                                                         type,
                                                                                         (null != userInviter) ? userInviter.getId()
                                                                                                             : null,
                                                                                         decodeSystemMessage(userInviter,
                                                                                                             bodyMessage));
        listeners.notifyInit(event);
    }

    private void notifyConferenceSystem(ConferenceId uidConference, EIMReasonConference reason)
    {
        // Passes 0 as the code together with the reason from the failure event.
        EIMEventManipulatorConferenceSystem event = new EIMEventManipulatorConferenceSystem(
                                                                                              uidConference.getId(),
                                                                                              0,
                                                                                              reason);
        listeners.notifySystem(event);
    }

    @Override
    public String toString()
    {
        return "'ManipulatorConference' : owner=" + owner + DbgEx.toString("\nlistConf=", conferences, 0)
            + DbgEx.toString("\nlistListener=", listeners, 0);
    }
}
