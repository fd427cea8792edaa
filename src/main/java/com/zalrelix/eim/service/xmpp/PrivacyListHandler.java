/*
 * Keeps block and permit state in XMPP privacy lists through the session's privacy manager, under
 * the Qnext Deny All, Permit All, Permit Some and Deny Some names. Deny adds and deny or permit
 * removals rebuild the matching list. Removals from other lists become roster sets whose answers
 * go through a packet-id queue and PrivacyListResult. Login waits until onSessionReady has been
 * called four times; permit-mode changes that arrive earlier are queued and replayed in order just
 * before the login event. Owner status changes send a presence followed by a DelayedPresence that
 * carries the idle start time.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.XmppException;
import com.zalrelix.eim.service.xmpp.connection.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.handler.XmppPacketDispatcher;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyListResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PrivacyListHandler extends ContactListHandler
{
    /**
     * Counts onSessionReady calls; isReady holds only when the count equals 4.
     */
    private int stateCount = 0;
    /**
     * PermitMode events received before readiness, kept in arrival order and emptied once they are
     * replayed.
     */
    private List pendingStates = new ArrayList();

    public PrivacyListHandler(XmppClient client)
    {
        super(client);
    }

    @Override
    protected void onDenyListAdd(final UserAdd user) throws XmppException
    {
        // Blocking goes straight to the Qnext Deny Some privacy list with the add event passed
        // along; no roster packet is built.
        session.getPrivacyManager().createList("Qnext Deny Some", user);
    }

     /** @noinspection EmptyMethod*/
    @Override
    protected void onListAdd(final UidList list, final ContactEntry user)
    {
    }

    @Override
    public void handleContactListPush(final UserList user)
    {
        final UserRemoveEvent r = (UserRemoveEvent)user.getUser();
        UidList uidList = r.getList();
        Set set = user.getUsers();
        ContactEntry source = r.getUser();
        try
        {
            // Deny and permit removals rebuild their privacy list from the removal event. An
            // XmppException from the privacy manager is reported to the session as a contact list
            // error, not thrown.
            if (uidList == UidList.DENY)
            {
                session.getPrivacyManager().createList("Qnext Deny Some", r);
            }
            else if (uidList == UidList.PERMIT)
            {
                session.getPrivacyManager().createList("Qnext Permit Some", r);
            }
            else
            {
                RosterPacket make =
                    new RosterPacket();

                make.setType(Query.Type.SET);

                RosterPacket.Item item =
                    new RosterPacket.Item(source.getId(), source.getId());

                // An empty group set turns the item into a subscription remove, which in XMPP
                // rosters deletes the contact. Otherwise the item names each group in the set, so
                // two groups give two group ids.
                if (user.getUsers().size() == 0)
                {
                    item.setSubscription(RosterPacket.Subscription.remove);
                }
                else
                {
                    for (Iterator curr = set.iterator();
                         curr.hasNext(); )
                    {
                        Group group =
                            (Group)curr.next();

                        item.addGroup(group.getId());
                    }
                }

                make.addItem(item);
                PacketQueue queue =
                    session.getSession().createPacketQueue(new PacketIdFilter(make.getPacketId()));

                // The result is given the uid of the event's group, as in the GTalk handler.
                Set groupsToSend = new HashSet();
                groupsToSend.add(r.getGroup().getUid());

                queue.setListener(new XmppPacketDispatcher(session, new PrivacyListResult(uidList,
                    source, groupsToSend, 2)));

                session.getSession().sendPacket(make);
            }
        }
        catch (XmppException ex)
        {
            session.getSession().reportError(IMessage.Reason.CL_CONTACT_LIST_ERROR,
                ex.getMessage(), ex);
        }
    }

    @Override
    protected void onListRemove(final UidList list, final ContactEntry user)
    {
        // The condition can never hold, so the presence is not resent
        if (list == UidList.DENY && list != UidList.DENY &&
            session.isGtalkEnabled())
        {
            PacketWrapper make = session.getPresence();
            session.getSession().sendPacket((Packet) make);
        }
    }

    @Override
    public void onStatusChange(final StatusEvent event)
    {
        PresenceStatus status = event.getStatus();

        PacketWrapper make = new PacketWrapper(
            PacketWrapper.Type.available
        );

        PacketWrapper.Show na = mapPresenceState(status.getState());

        // When mapPresenceState gives no show value, nothing is sent, stored or announced.
        if (na != null)
        {
            make.setShow(na);
            make.setPriority(10);

            make.setStatus(
                status.getMessage() == null ? null : status.getMessage().getText()
            );


            session.getSession().sendPacket((Packet) make);

            session.setPresence(make);

            DelayedPresence delay = new DelayedPresence();

            // The DelayedPresence follows the presence. Going idle stamps both it and the
            // session's idle start with the current time; any other state sets both to -1.
            if (event.getStatus().getState() == EIMState.IDLE)
            {
                delay.setTimestamp(System.currentTimeMillis());
                session.setIdleSince(System.currentTimeMillis());
            }
            else
            {
                delay.setTimestamp(-1);
                session.setIdleSince(-1);
            }

            session.getSession().sendPacket(delay);

            final OwnerStatusEvent ownerEvent =
                new OwnerStatusEvent(status);

            session.handleEvent(ownerEvent);

            if (XmppClient.logNotifyTag)
            {
                logInfo(EIMLogger.Loc.XMPP_NTF, " Owner changed status to " +
                    status.toString());
            }
        }
    }

    @Override
    public void onGroupEvent(final PermitMode mode)
    {
        // Before readiness the mode is only queued. onSessionReady later replays it through this
        // method once isReady holds, so it then takes the paths below.
        if (!isReady())
        {
            pendingStates.add(mode);
            return;
        }

        // A mode equal to the recorded one touches no list and is only re-announced. For example,
        // two queued mode 3 events make the second produce just PermitModeEvent(3).
        if (mode.getPermitMode() == privacyMode)
        {
            PermitModeEvent event = new PermitModeEvent(privacyMode);
            session.handleEvent(event);
            return;
        }
        // The mode is recorded before the list calls, so it stays recorded even if they throw, and
        // a repeat of it then only announces.
        privacyMode = mode.getPermitMode();

        try
        {
            // Modes 0 to 3 each create their own list and make it the active one and the default
            // one, which later sessions get; the answer to the default announces the mode. Any
            // other value is recorded but touches no list.
            switch (mode.getPermitMode())
            {
                case 0:
                    session.getPrivacyManager().createList("Qnext Deny All", null);
                    session.getPrivacyManager().setActiveList("Qnext Deny All");
                    session.getPrivacyManager().setDefaultList("Qnext Deny All");
                    break;
                case 1:
                    session.getPrivacyManager().createList("Qnext Permit All", null);
                    session.getPrivacyManager().setActiveList("Qnext Permit All");
                    session.getPrivacyManager().setDefaultList("Qnext Permit All");
                    break;
                case 2:
                    session.getPrivacyManager().createList("Qnext Permit Some", null);
                    session.getPrivacyManager().setActiveList("Qnext Permit Some");
                    session.getPrivacyManager().setDefaultList("Qnext Permit Some");
                    break;
                case 3:
                    session.getPrivacyManager().createList("Qnext Deny Some", null);
                    session.getPrivacyManager().setActiveList("Qnext Deny Some");
                    session.getPrivacyManager().setDefaultList("Qnext Deny Some");
                    break;
            }
        }
        catch (XmppException ex)
        {
            logWarn(EIMLogger.Loc.XMPP_CL, ex);
        }
    }

    @Override
    public void onSessionReady()
    {
        // Each call counts one list reply. On the fourth, the queued modes are applied before the
        // login event is sent.
        stateCount++;

        if (isReady())
        {
            for (Iterator i = pendingStates.iterator();
                 i.hasNext();)
            {
                onGroupEvent((PermitMode)i.next());
            }
            // Cleared after the loop and not during it, because the iterator walks this same list.
            pendingStates.clear();

            ClosedOrLogin login = new ClosedOrLogin(ClosedOrLogin.STATE_LOGIN, ClosedOrLogin.REASON_LOGIN_OK);
            session.handleEvent(login);
        }
    }

    private boolean isReady()
    {
        return (stateCount == 4);
    }
}
