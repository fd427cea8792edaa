/*
 * Keeps a local copy of the server-stored list in step with the server. On connect it requests the
 * list, gathers its parts in pendingList until the last one arrives, loads groups before buddies
 * and then activates the list. Local changes are sent through sendCommand and applied to the local
 * groups, buddies and privacy entries only when the server's 13/0E reply gives status 0 for that
 * item, at which point the group listeners are told. Item ids come from one shared set of used
 * ids, guarded by this object's lock, and authorization requests and answers travel separately to
 * the authorization listeners.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.ssi;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ChatListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.Connection;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.Contact;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactContext;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactDispatcher;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactsUpdate;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManager;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManagerImpl;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyService;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.SsiBuddy;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.SsiGroup;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.ssi.RuleAddPacket;
import com.zalrelix.eim.service.oscar.protocol.UinField;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.ssi.SsiAuthRequestCmd;
import com.zalrelix.eim.service.ssi.SsiCmd;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.exception.StringUtil;
import com.zalrelix.eim.service.ssi.SsiCmdFactory;
import com.zalrelix.eim.service.ssi.SsiDataCmd;
import com.zalrelix.eim.service.ssi.SsiItemListCmd;
import com.zalrelix.eim.service.ssi.SsiModifyItemsCmd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server-stored list service (SSI, family 0x13): once online it reads the list (13/04-06)
 * into groups, buddies and privacy entries and activates it (13/07). Changes go out as add,
 * modify and delete commands (13/08-0A) and take effect here when the server acknowledges them
 * (13/0E status 0): the group listeners, the buddies' listeners and the privacy manager hear of
 * them then.
 */
public class SsiService extends AbstractService implements Connection
{
    /**
     * A ContactsUpdate with no members, passed as the first argument of every dispatcher
     * notification.
     */
    private static final ContactsUpdate UPDATE = new ContactsUpdate()
    {
    };

    private final List<AuthorizationListener> authorizationListeners = new CopyOnWriteArrayList<AuthorizationListener>();
    private final List<ContactDispatcher> groupListeners = new CopyOnWriteArrayList<ContactDispatcher>();
    private final List<SsiGroup> groups = new CopyOnWriteArrayList<SsiGroup>();
    /**
     * Group ids and item ids share this one set; it is read and written only under this object's
     * lock.
     */
    private final Set<Integer> usedIds = new HashSet<Integer>();
    private final Random random = new Random();
    /**
     * Items from list parts that arrived before the last one; guarded by its own lock.
     */
    private final List<ProtocolEvent> pendingList = new ArrayList<ProtocolEvent>();
    /**
     * While null, privacy items from the server are dropped.
     */
    private volatile PrivacyService privacyService;
    private final PrivacyManager privacyManager;

    public SsiService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(4), 0x13);
        this.privacyManager = new PrivacyManagerImpl(this);
        connection.registerFactory(new SsiCmdFactory());
    }

    /** Online: asks for the stored list; the groups and buddies arrive through the listeners. */
    public void onConnected()
    {
        // Each response to the 13/04 request is handed to onListPart.
        sendRequest(new SnacCommand(0x13, 0x04)
        {
        }, new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                onListPart(event);
            }
        });
    }

    /** A part of the list (13/06); more parts follow while the packet says so. */
    private void onListPart(SnacResponseEvent event)
    {
        // Responses that carry no list data are ignored.
        if (!(event.getSnacCommand() instanceof SsiDataCmd)) return;
        synchronized (pendingList)
        {
            pendingList.addAll(((SsiDataCmd) event.getSnacCommand()).getItems());
            // A nonzero result code means more parts follow, so the items wait in pendingList.
            if (event.getSnacPacket().getResultCode() != 0) return;
        }
        List<ProtocolEvent> items;
        synchronized (pendingList)
        {
            // Takes a copy and clears the list, so the items are loaded outside the lock.
            items = new ArrayList<ProtocolEvent>(pendingList);
            pendingList.clear();
        }
        // Groups first, so each buddy finds its group.
        for (ProtocolEvent item : items) if (item.getType() == ProtocolEvent.TYPE_GROUP) added(item);
        // A buddy whose group has not been added is dropped by added(), which is why the groups
        // are loaded first.
        for (ProtocolEvent item : items) if (item.getType() != ProtocolEvent.TYPE_GROUP) added(item);
        send(new SnacCommand(0x13, 0x07)
        {
        });
        // The list is activated (13/07) only after every item has been loaded.
        setReady();
    }

    public void addAuthorizationListener(AuthorizationListener listener)
    {
        authorizationListeners.add(listener);
    }

    public void removeAuthorizationListener(AuthorizationListener listener)
    {
        authorizationListeners.remove(listener);
    }

    /** Asks the buddy to allow being added (13/18). */
    public void requestAuthorization(ScreenName buddy, String reason)
    {
        // Sends the normalized screen name together with the reason.
        send(new SsiAuthRequestCmd(buddy.getNormalized(), reason));
    }

    /** Grants or denies a buddy's request (13/1A). */
    public void replyAuthorization(ScreenName buddy, boolean accept, String reason)
    {
        send(new AuthReplyCommand(buddy, accept, reason));
    }

    /**
     * Another user asks to add the account (13/19), answers the account's request (13/1B: a
     * flag, 1 granted), or added it to the list (13/1C).
     */
    public void onSnacPacket(SnacPacketEvent event)
    {
        SnacPacket packet = event.getSnacPacket();
        if (event.getSnacCommand() instanceof SsiAuthRequestCmd)
        {
            SsiAuthRequestCmd request = (SsiAuthRequestCmd) event.getSnacCommand();
            // The requester's uin becomes the ScreenName that listeners receive.
            for (AuthorizationListener listener : authorizationListeners) listener.authorizationRequestReceived(new ScreenName(request.getUin()), request.getMessage());
        }
        else if (packet.getSubtype() == 0x1b || packet.getSubtype() == 0x1c)
        {
            // Both subtypes start with a uin field; for 13/1C nothing follows that matters here.
            UinField from = StringUtil.parseUin(packet.getBody());
            ScreenName buddy = new ScreenName(from.getUin());
            if (packet.getSubtype() == 0x1c)
            {
                for (AuthorizationListener listener : authorizationListeners) listener.youWereAdded(buddy);
                return;
            }
            // For 13/1B, the bytes after the uin are a flag, a 16-bit length at offset 1 and the
            // reason from offset 3. For example, 01 00 02 followed by two bytes is granted with a
            // two-byte reason, while fewer than 3 bytes give a null reason.
            ByteBlock rest = packet.getBody().sliceFrom(from.getLength());
            boolean granted = rest.get(0) == 1;
            String reason = rest.getLength() >= 3 ? ByteUtil.decodeString(rest.slice(3, rest.getUShort(1))) : null;
            for (AuthorizationListener listener : authorizationListeners)
            {
                if (granted) listener.authorizationAccepted(buddy, reason);
                else listener.authorizationDenied(buddy, reason);
            }
        }
    }

    /** The groups of the stored list, as ContactContext objects. */
    public List getGroups()
    {
        // A copy at the time of the call, wrapped read-only; later changes to the list do not show
        // in it.
        return Collections.unmodifiableList(new ArrayList<SsiGroup>(groups));
    }

    public void addGroupListener(ContactDispatcher listener)
    {
        groupListeners.add(listener);
    }

    public void removeGroupListener(ContactDispatcher listener)
    {
        groupListeners.remove(listener);
    }

    /** Adds a group of the name to the stored list. */
    public void addGroup(String name)
    {
        // Picks an unused id for the new group; the group shows up locally only once the server
        // acknowledges the add.
        int groupId = allocateItemId(ProtocolEvent.TYPE_GROUP, 0);
        sendCommand(new RuleAddPacket(new ProtocolEvent(name, groupId, 0, ProtocolEvent.TYPE_GROUP, ByteBlock.EMPTY)));
    }

    /** Removes the group and its buddies from the stored list. */
    public void removeGroup(ContactContext group)
    {
        List<ProtocolEvent> items = new ArrayList<ProtocolEvent>();
        // The buddies come first and the group last; the local lists change only as sendCommand's
        // reply handler applies this command's subtype.
        for (Object buddy : group.getContacts()) items.add(((Contact) buddy).toItem());
        items.add(((SsiGroup) group).toItem(group.getName()));
        sendCommand(new SsiModifyItemsCmd(items));
    }

    /** Moves the buddies into the group: each is deleted where it is and added there. */
    public void addContactsToGroup(List contacts, ChatListener group)
    {
        List<ProtocolEvent> removed = new ArrayList<ProtocolEvent>();
        List<ProtocolEvent> added = new ArrayList<ProtocolEvent>();
        int groupId = ((SsiGroup) group).getGroupId();
        for (Object contact : contacts)
        {
            ProtocolEvent item = ((Contact) contact).toItem();
            removed.add(item);
            // Each buddy gets a fresh item id in the target group and keeps its name, type and
            // data.
            added.add(new ProtocolEvent(item.getName(), groupId, allocateItemId(item.getType(), groupId), item.getType(), item.getData()));
        }
        // Nothing is sent when there are no contacts.
        if (added.isEmpty()) return;
        sendCommand(new SsiModifyItemsCmd(removed));
        sendCommand(new RuleAddPacket(added.get(0)));
        // The first add and every later one are sent as separate commands, each acknowledged on
        // its own.
        for (int i = 1; i < added.size(); i++) sendCommand(new RuleAddPacket(added.get(i)));
    }

    /** The buddy of the screen name in any group, or null. */
    public Contact findContact(ScreenName screenName)
    {
        for (SsiGroup group : groups)
        {
            for (Object contact : group.getContacts())
            {
                // Searches group by group and returns the first buddy whose screen name matches.
                if (((Contact) contact).getScreenName().equals(screenName)) return (Contact) contact;
            }
        }
        return null;
    }

    public PrivacyManager getPrivacyManager()
    {
        return privacyManager;
    }

    /** Sends the change; each item takes effect when the server acknowledges it (13/0E status 0). */
    public void sendCommand(final SsiCmd command)
    {
        sendRequest(command, new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                SnacPacket packet = event.getSnacPacket();
                // Only a 13/0E reply to a command that lists items is applied; any other reply
                // changes nothing here.
                if (packet.getSubtype() != 0x0e || !(command instanceof SsiItemListCmd)) return;
                List items = ((SsiItemListCmd) command).getItems();
                // The reply holds one 16-bit status per item, in the order the items were sent,
                // and the loop stops at whichever runs out first. A body of 00 00 00 0e covers two
                // items: the first is applied, and the second, if it was an add, goes to
                // addAwaitingAuthorization.
                for (int i = 0; i < items.size() && 2 * i + 1 < packet.getBody().getLength(); i++)
                {
                    ProtocolEvent item = (ProtocolEvent) items.get(i);
                    if (packet.getBody().getUShort(2 * i) == 0x0e && command.getSubtype() == 0x08) addAwaitingAuthorization(item);
                    // Any nonzero status leaves that item unapplied here.
                    if (packet.getBody().getUShort(2 * i) != 0) continue;
                    if (command.getSubtype() == 0x08) added(item);
                    else if (command.getSubtype() == 0x09) updated(item);
                    else if (command.getSubtype() == 0x0a) removed(item);
                }
            }
        });
    }

    /**
     * The buddy wants to authorize being added (13/0E status 0x0E): when a listener agrees, the
     * buddy is added marked as awaiting authorization (TLV 0x66).
     */
    private void addAwaitingAuthorization(final ProtocolEvent item)
    {
        ScreenName buddy = new ScreenName(item.getName());
        boolean add = false;
        // Every listener is asked, since |= does not stop early, and one true is enough.
        for (AuthorizationListener listener : authorizationListeners) add |= listener.authorizationRequired(buddy, item);
        if (!add) return;
        List<Object> data = new ArrayList<Object>();
        data.add(item.getData());
        data.add(new Tlv(0x66, new byte[0]));
        // The same name and ids, with the original data followed by an empty TLV 0x66.
        final ProtocolEvent awaiting = new ProtocolEvent(item.getName(), item.getGroupId(), item.getItemId(), item.getType(), ByteBlock.concat(data));
        sendCommand(new RuleAddPacket(awaiting));
        // Listeners hear this as soon as the add is sent, before the server answers it.
        for (AuthorizationListener listener : authorizationListeners) listener.addedWithAuthorizationRequired(buddy, awaiting);
    }

    /**
     * Draws from 1 to 0x7ffe inclusive (nextInt gives 0 to 0x7ffd) and retries until the id is not
     * in the shared set, so group and item ids never repeat; the id is reserved before the server
     * sees it.
     */
    public synchronized int allocateItemId(int type, int groupId)
    {
        int id;
        do
        {
            id = 1 + random.nextInt(0x7ffe);
        }
        while (!usedIds.add(id));
        return id;
    }

    public void registerPrivacyService(PrivacyService service)
    {
        this.privacyService = service;
    }

    private SsiGroup group(int groupId)
    {
        // Linear search; returns null when no group has the id.
        for (SsiGroup group : groups) if (group.getGroupId() == groupId) return group;
        return null;
    }

    private SsiBuddy buddy(SsiGroup group, ProtocolEvent item)
    {
        for (Object contact : group.getContacts())
        {
            // Matches within the one group by item id only.
            if (((SsiBuddy) contact).getItemId() == item.getItemId()) return (SsiBuddy) contact;
        }
        return null;
    }

    private synchronized void use(ProtocolEvent item)
    {
        // A group is recorded by its group id and any other item by its item id.
        usedIds.add(item.getType() == ProtocolEvent.TYPE_GROUP ? item.getGroupId() : item.getItemId());
    }

    private void added(ProtocolEvent item)
    {
        use(item);
        if (item.getType() == ProtocolEvent.TYPE_GROUP)
        {
            // Its id is recorded, but an item with group id 0 becomes no SsiGroup.
            if (item.getGroupId() == 0) return;
            SsiGroup group = new SsiGroup(this, item.getName(), item.getGroupId());
            groups.add(group);
            for (ContactDispatcher listener : groupListeners) listener.notifyChanged(UPDATE, getGroups(), getGroups(), group, group.getContacts());
        }
        else if (item.getType() == ProtocolEvent.TYPE_BUDDY)
        {
            SsiGroup group = group(item.getGroupId());
            // A buddy whose group is unknown is dropped.
            if (group == null) return;
            SsiBuddy buddy = SsiBuddy.fromItem(this, item);
            group.addContact(buddy);
            for (ContactDispatcher listener : groupListeners) listener.notifyReplaced(UPDATE, group, getGroups(), group.getContacts(), buddy);
        }
        else if (privacyService != null)
        {
            privacyService.onEntryAdded(item);
        }
    }

    private void updated(ProtocolEvent item)
    {
        if (item.getType() == ProtocolEvent.TYPE_GROUP)
        {
            SsiGroup group = group(item.getGroupId());
            if (group != null) group.renamed(item.getName());
        }
        else if (item.getType() == ProtocolEvent.TYPE_BUDDY)
        {
            SsiGroup group = group(item.getGroupId());
            SsiBuddy buddy = group == null ? null : buddy(group, item);
            // An update for an unknown group or buddy is ignored.
            if (buddy != null) buddy.update(item);
        }
        else if (privacyService != null)
        {
            privacyService.onEntryUpdated(item);
        }
    }

    private void removed(ProtocolEvent item)
    {
        if (item.getType() == ProtocolEvent.TYPE_GROUP)
        {
            SsiGroup group = group(item.getGroupId());
            if (group == null) return;
            groups.remove(group);
            // Ids of removed items stay in the used-id set.
            for (ContactDispatcher listener : groupListeners) listener.notifyRemoved(UPDATE, getGroups(), getGroups(), group);
        }
        else if (item.getType() == ProtocolEvent.TYPE_BUDDY)
        {
            SsiGroup group = group(item.getGroupId());
            SsiBuddy buddy = group == null ? null : buddy(group, item);
            if (buddy == null) return;
            group.removeContact(buddy);
            // The buddy is removed first, so listeners get the group's contacts without it.
            for (ContactDispatcher listener : groupListeners) listener.notifyUpdated(UPDATE, group, getGroups(), group.getContacts(), buddy);
        }
        else if (privacyService != null)
        {
            privacyService.onEntryRemoved(item);
        }
    }

    /** The answer to an authorization request (13/1A): the requester, a flag (1 granted) and a reason. */
    private static final class AuthReplyCommand extends SnacCommand
    {
        private final ScreenName buddy;
        private final boolean accept;
        private final String reason;

        AuthReplyCommand(ScreenName buddy, boolean accept, String reason)
        {
            super(0x13, 0x1a);
            this.buddy = buddy;
            this.accept = accept;
            this.reason = reason;
        }

        /**
         * Writes the uin, a flag byte (1 grants), then the length-prefixed reason; a null reason
         * is sent as empty.
         */
        public void writeBody(OutputStream out) throws IOException
        {
            StringUtil.writeUin(out, buddy.getNormalized());
            out.write(accept ? 1 : 0);
            byte[] text = ByteUtil.encodeString(reason == null ? "" : reason);
            ByteUtil.writeShort(out, text.length);
            out.write(text);
        }
    }
}
