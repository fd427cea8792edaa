/*
 * Keeps a Google Talk contact's block and permit state in roster items that use Google's roster
 * extension, not in separate privacy lists. Blocking sends a roster set whose item carries a t
 * attribute of B. A removal push either resends the item without that mark, marks it H when the
 * event holds no groups, or lists the event's groups. Each request registers a packet-id queue
 * whose dispatcher receives a PrivacyListResult. Local list changes are mirrored as UserAdded or
 * UserRemovedEvent events between the deny list and the permit list's default group, and login
 * completes on the first session-ready call.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.PresenceStatus;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.model.event.OwnerStatusEvent;
import com.zalrelix.eim.model.event.PermitMode;
import com.zalrelix.eim.model.event.StatusEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserList;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.service.gtalk.GtalkEmailHandler;
import com.zalrelix.eim.service.xmpp.connection.PacketQueue;
import com.zalrelix.eim.service.xmpp.connection.XmppException;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;
import com.zalrelix.eim.service.xmpp.connection.packet.PacketWrapper;
import com.zalrelix.eim.service.xmpp.connection.packet.Query;
import com.zalrelix.eim.service.xmpp.connection.packet.RosterPacket;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketIdFilter;
import com.zalrelix.eim.service.xmpp.handler.XmppPacketDispatcher;
import com.zalrelix.eim.service.xmpp.privacy.packet.PrivacyListResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GTalkPrivacyHandler extends ContactListHandler
{
    /**
     * Set by the first onSessionReady call and never cleared, so login is announced once per
     * handler.
     */
    private boolean ready = false;

    public GTalkPrivacyHandler(XmppClient client)
    {
        super(client);
    }

    @Override
    protected void onDenyListAdd(final UserAdd user) throws XmppException
    {
        ContactEntry u = user.getUser();

        // The query carries the google:roster namespace under the gr prefix and a gr:ext value of
        // 2. The item's t attribute of B is what puts the contact on the deny side.
        RosterPacket make =
            new RosterPacket();

        make.setType(Query.Type.SET);
        make.addExtension(new Extension("google:roster", "xmlns:gr"));
        make.addExtension(new Extension("2", "gr:ext"));

        RosterPacket.Item item =
            new RosterPacket.Item(u.getId(), u.getStatusText());

        item.setSubscription(RosterPacket.Subscription.both);
        Extension e = new Extension("t", "gr:");
        e.setAttribute("t", "B");
        item.addExtension(e);
        make.addItem(item);

        if (XmppClient.logPacketTag)
        {
            logInfo(EIMLogger.Loc.XMPP_PACKET, make.toXml());
        }

        // A queue filtered on this packet's id passes only the server's answer to the dispatcher,
        // with a result naming the deny list, the contact and no groups. It is set up before
        // sendPacket so that an immediate answer still finds its listener.
        session.getSession()
                .createPacketQueue(new PacketIdFilter(make.getPacketId()))
            .setListener(new XmppPacketDispatcher(session,
                new PrivacyListResult(UidList.DENY, u, null, 1)));

        session.getSession().sendPacket(make);
    }

    @Override
    protected void onListAdd(final UidList list, final ContactEntry user)
    {
        // A contact moved onto the deny list leaves its permit-side groups. The default group is
        // dropped through removeContactFromGroup and taken out of the set before the loop, so the
        // loop sends a UserRemovedEvent only for the other groups and none a second time for the
        // default. A null group set sends nothing.
        if (list.equals(UidList.DENY))
        {
            Set groups =
                session.getModelStore().getGroupsOf(user.getUid());
            if (groups != null)
            {
                if (groups.contains(session.getFactory().getDefaultGroupName()))
                {
                    removeContactFromGroup(UidList.PERMIT, user, null);
                    groups.remove(session.getFactory().getDefaultGroupName());
                }
                for (Iterator i = groups.iterator(); i.hasNext(); )
                {
                    session.handleEvent(
                        new UserRemovedEvent(
                            UidList.PERMIT,
                            user.getUid(),
                            (Group)i.next()
                        )
                    );
                }
            }
        }
        else if (list.equals(UidList.PERMIT))
        {
            // This is the reverse move. One UserRemovedEvent for the deny list's default group is
            // sent whenever the contact has a group set, even if that set did not hold the default
            // name.
            Set groups =
                session.getModelStore().getGroupsOf(user.getUid());
            if (groups != null)
            {
                if (groups.contains(session.getFactory().getDefaultGroupName()))
                {
                    removeContactFromGroup(UidList.DENY, user, null);
                    groups.remove(session.getFactory().getDefaultGroupName());
                }
                session.handleEvent(
                    new UserRemovedEvent(
                        UidList.DENY,
                        user.getUid(),
                        session.getFactory().getDefaultGroupName()
                    )
                );
            }
        }
    }
    @Override
    public void handleContactListPush(final UserList user)
    {
        final UserRemoveEvent r = (UserRemoveEvent)user.getUser();
        UidList uidList = r.getList();
        Set set = user.getUsers();
        ContactEntry source = r.getUser();
        // A removal from the deny list resends the item with subscription both but without the B
        // mark that onDenyListAdd sets, and its result carries no groups.
        if (uidList == UidList.DENY)
        {
            Set groupsToSend = null;

            RosterPacket make =
                new RosterPacket();

            make.setType(Query.Type.SET);
            make.addExtension(new Extension("google:roster", "xmlns:gr"));
            make.addExtension(new Extension("2", "gr:ext"));

            RosterPacket.Item item =
                new RosterPacket.Item(source.getId(), source.getStatusText());

            item.setSubscription(RosterPacket.Subscription.both);
            make.addItem(item);

            if (XmppClient.logPacketTag)
            {
                logInfo(EIMLogger.Loc.XMPP_PACKET, make.toXml());
            }

            session.getSession()
                .createPacketQueue(new PacketIdFilter(make.getPacketId()))
                .setListener(new XmppPacketDispatcher(session, new PrivacyListResult(uidList,
                    source, groupsToSend, 2)));

            session.getSession().sendPacket(make);
        }
        else if (uidList != UidList.PERMIT)
        {
            // Removals from lists other than deny and permit land here. A permit removal sends
            // nothing from this method.
            RosterPacket make =
                new RosterPacket();

            make.setType(Query.Type.SET);

            RosterPacket.Item item =
                new RosterPacket.Item(source.getId(), source.getId());

            // An empty group set gives an item marked t=H, and only then are the google:roster
            // extensions added. A set of two groups instead gives an unmarked item naming both
            // group ids.
            if (user.getUsers().size() == 0)
            {
                make.addExtension(new Extension("google:roster", "xmlns:gr"));
                make.addExtension(new Extension("2", "gr:ext"));
                Extension e = new Extension("t", "gr:");
                e.setAttribute("t", "H");
                item.addExtension(e);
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

            // The result is given the uid of the group named in the removal event, not the groups
            // written to the item.
            Set groupsToSend = new HashSet();
            groupsToSend.add(r.getGroup().getUid());

            queue.setListener(new XmppPacketDispatcher(session, new PrivacyListResult(uidList,
                source, groupsToSend, 2)));

            session.getSession().sendPacket(make);
        }
    }

    @Override
    protected void onListRemove(final UidList list, final ContactEntry user)
    {
        if (list == UidList.DENY)
        {
            session.handleEvent(new UserAdded(UidList.PERMIT, user,
                session.getFactory().getDefaultGroupName()));
        }
    }

    @Override
    public void onStatusChange(final StatusEvent event)
    {
        PresenceStatus status = event.getStatus();

        PacketWrapper make = new PacketWrapper(
            PacketWrapper.Type.available
        );

        // The show value is passed on as mapPresenceState returns it, priority is fixed at 10, and
        // a status without a message sends no status text.
        make.setShow(mapPresenceState(status.getState()));
        make.setPriority(10);

        make.setStatus(
            status.getMessage() == null ? null : status.getMessage().getText()
        );


        session.getSession().sendPacket((Packet) make);

        // The packet just sent is stored on the session before OwnerStatusEvent reports the
        // owner's new status.
        session.setPresence(make);

        final OwnerStatusEvent ownerEvent =
            new OwnerStatusEvent(status);

        session.handleEvent(ownerEvent);

        if (XmppClient.logNotifyTag)
        {
            logInfo(EIMLogger.Loc.XMPP_NTF, " Owner changed status to " +
                status.toString());
        }
    }

    @Override
    public void onGroupEvent(final PermitMode mode)
    {
        // Only permit mode 3 is accepted. It is recorded under the Qnext Deny Some name, which
        // PrivacyListHandler also uses for mode 3. Any other mode only logs a warning and changes
        // nothing.
        if (mode.getPermitMode() == 3)
        {
            session.setPrivacyMode("Qnext Deny Some");
        }
        else
        {
            logWarn(EIMLogger.Loc.XMPP_CL, "GTalk supports DENY SOME only!");
        }
    }

    /**
     * The first list reply completes the login: GTalk keeps its block list in the roster, so it
     * waits for no other list. The mailbox is watched from then on.
     */
    @Override
    public void onSessionReady()
    {
        // Later list replies therefore send no second login event and create no second
        // GtalkEmailHandler.
        if (!ready)
        {
            ready = true;
            session.handleEvent(new ClosedOrLogin(ClosedOrLogin.STATE_LOGIN, ClosedOrLogin.REASON_LOGIN_OK));
            new GtalkEmailHandler(session);
        }
    }
}
