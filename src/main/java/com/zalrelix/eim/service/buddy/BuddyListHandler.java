/*
 * Routes each persist reply by its dsn and lid pair to one private handler, and any pair not
 * listed is only logged. The handlers read the body items as maps keyed by field name, turn them
 * into model events through owner.sendMessage, and some send follow-up packets through
 * owner.sendPacket. All state they share lives in the owner session: its contact store, its
 * pending add requests keyed by rid, and its privacy settings. The order is fixed: the profile
 * reply requests the contacts, and only the contacts reply calls completeInitialization.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.UidList;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.UserDetails;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.service.protocol.CommandMessage;
import com.zalrelix.eim.service.protocol.Message;
import com.zalrelix.eim.service.protocol.PacketFactory;
import com.zalrelix.eim.util.EIMChecksum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles "persistr" packets, the replies to persist requests, by their dsn and lid: the owner's
 * profile (which asks for the contact list), the groups, the contact list (which completes the
 * initialization), the lookups that complete an added contact, and the settings.
 */
class BuddyListHandler extends CommandHandler {

    BuddyListHandler(ProtocolSession owner) {
        super(owner);
    }

    @Override
    void handle(Message message) throws ServiceException {
        CommandMessage reply = new CommandMessage(message);
        List items = reply.getBodyItems();
        int dsn = reply.getDsn();
        int lid = reply.getLid();

        if (dsn == 2 && lid == 6) {
            onProfile(items);
        } else if (dsn == 2 && lid == 16) {
            // Only the low byte of the command is compared. For example, 0x0103 & 255 is 3, so the
            // groups are removed; any other value means they were added or renamed.
            onGroups((reply.getCommand() & 255) == 3, items);
        } else if (dsn == 0 && lid == 1) {
            onContacts(items);
        } else if ((dsn == 5 && lid == 7) || (dsn == 4 && lid == 3)) {
            onLookup(reply.getRid(), items);
        } else if (dsn == 7 && lid == 18) {
            onSettings(items);
        } else {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, "Persist reply: " + reply);
        }
    }

    private void onProfile(List items) throws ServiceException {
        // An empty body skips the picture download, but the contacts are still requested below.
        if (!items.isEmpty()) {
            Map item = (Map) items.get(0);
            EIMChecksum checksum = toChecksum(item);
            if (null != checksum) {
                owner.getCapsTracker().downloadPicture(owner.getUserName(), checksum);
            }
        }
        // This is sent on every profile reply, because it triggers the contacts reply that ends
        // initialization.
        owner.sendPacket(owner.getPacketFactory().createGetContacts());
    }

    private void onGroups(boolean removed, List items) {
        for (Iterator i = items.iterator(); i.hasNext();) {
            Map item = (Map) i.next();
            String id = (String) item.get("GroupID");
            // Groups are matched by server id. A known id leads to a rename event carrying the new
            // name, and an unknown id to an add event. Removing an unknown id does nothing.
            MySpaceGroup known = findGroup(id);
            if (removed) {
                if (null != known) {
                    owner.sendMessage(new GroupRemovedEvent(UidList.MAIN, known));
                }
            } else {
                MySpaceGroup group = new MySpaceGroup((String) item.get("GroupName"), id);
                MsModelFactory factory = MsModelFactory.getInstance();
                if (null != known) {
                    owner.sendMessage(new GroupRenamedEvent(UidList.MAIN, known, factory.createContactId(group)));
                } else {
                    owner.sendMessage(new GroupAdded(UidList.MAIN, factory.createContactId(group)));
                }
            }
        }
    }

    private void onContacts(List items) throws ServiceException {
        MsModelFactory factory = MsModelFactory.getInstance();
        for (Iterator i = items.iterator(); i.hasNext();) {
            Map item = (Map) i.next();
            User user = factory.createUsername((String) item.get("ContactID"));
            String nick = (String) item.get("NickName");
            // A non-empty NickName becomes the alias of the entry. A null or empty one gives a
            // plain entry.
            ContactEntry entry = (null != nick && nick.length() > 0) ? factory.createContactInGroup(user, UserDetails.alias(nick))
                    : factory.createContactEntry(user);
            // A contact with Visibility "2" goes to the deny list in the default group, and no
            // group is created for it.
            if ("2".equals(item.get("Visibility"))) {
                owner.sendMessage(new UserAdded(UidList.DENY, entry, factory.getDefaultGroupName()));
            } else {
                // An empty or missing GroupName maps to the default group.
                Group group = toGroup((String) item.get("GroupName"));
                // The model makes no default group for this service, so it is added for a contact in no group.
                if (group.isDefault() && !owner.getContactStore().getAllGroups().contains(group)) {
                    owner.sendMessage(new GroupAdded(UidList.MAIN, factory.createContactId(group)));
                }
                owner.sendMessage(new UserAdded(UidList.MAIN, entry, group));
            }
            // The picture checksum is reported whichever list the contact went to.
            EIMChecksum checksum = toChecksum(item);
            if (null != checksum) {
                owner.sendMessage(new UserChecksum(user, checksum));
            }
        }
        // This runs after every item, even when the list is empty.
        owner.completeInitialization();
    }

    /**
     * Completes the UserAdd that was registered under the rid of the lookup: the user found is
     * added on the server and reported added.
     */
    private void onLookup(int rid, List items) throws ServiceException {
        // A reply with no pending request under its rid is ignored.
        UserAdd request = owner.removeRequest(rid);
        if (null == request) {
            return;
        }
        // Only the first item is read. An empty body or a missing or empty UserID fails with the
        // uid that was asked for.
        String id = items.isEmpty() ? null : (String) ((Map) items.get(0)).get("UserID");
        if (null == id || id.length() == 0) {
            throw new ServiceException("User not found: " + request.getUser().getUid());
        }
        MsModelFactory factory = MsModelFactory.getInstance();
        // The entry takes the id the server returned, but keeps the details, including the alias,
        // of the original request.
        ContactEntry entry = factory.createContactInGroup(factory.createUsername(id), request.getUser().getDetails());
        PacketFactory packets = owner.getPacketFactory();
        if (request.getList() == UidList.DENY) {
            // Blocking is followed by an update that passes 2, the same Visibility value that
            // onContacts reads as a denied contact.
            owner.sendPacket(packets.createBlockBuddy(id));
            owner.sendPacket(packets.createUpdateContact(id, null, null, 2));
            owner.sendMessage(new UserAdded(UidList.DENY, entry, factory.getDefaultGroupName()));
        } else {
            Group group = request.getGroup().getUid();
            owner.sendPacket(packets.createAddBuddy(id));
            // The default group is sent as null in place of its id. The alias comes from the
            // request, and -1 is passed where the deny path passes 2.
            owner.sendPacket(packets.createUpdateContact(id, group.isDefault() ? null : group.getId(), entry.getDetails().getAlias(), -1));
            owner.sendMessage(new UserAdded(request.getList(), entry, group));
        }
    }

    private void onSettings(List items) throws ServiceException {
        if (items.isEmpty()) {
            return;
        }
        Map item = (Map) items.get(0);
        String mode = (String) item.get("PrivacyMode");
        if (null != mode) {
            // Only bit 0 of PrivacyMode is kept, so "3" gives 1 and "2" gives 0. A non-numeric
            // value throws NumberFormatException.
            int contactMe = Integer.parseInt(mode) & 1;
            // ShowOnlyToList gives 1 only for the exact string "True"; anything else, missing
            // included, gives 0.
            owner.setPrivacy("True".equals(item.get("ShowOnlyToList")) ? 1 : 0, contactMe, false);
            owner.sendMessage(new PermitModeEvent(contactMe == 1 ? PermitModeEvent.PERMIT_SOME : PermitModeEvent.DENY_SOME));
        }
    }

    private MySpaceGroup findGroup(String id) {
        // A null set is treated as empty. Only MySpaceGroup entries are compared, and the first
        // match is returned.
        Set groups = owner.getContactStore().getAllGroups();
        if (null != groups) {
            for (Iterator i = groups.iterator(); i.hasNext();) {
                Object group = i.next();
                if (group instanceof MySpaceGroup && ((MySpaceGroup) group).getGroupId().equals(id)) {
                    return (MySpaceGroup) group;
                }
            }
        }
        return null;
    }

    private static Group toGroup(String name) {
        MsModelFactory factory = MsModelFactory.getInstance();
        // A non-empty name goes through MsModelFactory.createGroupName, which uses the name as the
        // group id until the server gives one.
        return (null == name || name.length() == 0) ? factory.getDefaultGroupName() : factory.createGroupName(name);
    }

    /**
     * The picture of a user is named by its URL and the time of its last change, joined by '@'.
     */
    private static EIMChecksum toChecksum(Map item) {
        String url = (String) item.get("ImageURL");
        if (null == url || url.length() == 0) {
            return null;
        }
        // For example, ImageURL "pic.jpg" with LastImageUpdated "1700" gives "pic.jpg@1700". If
        // LastImageUpdated is missing, the text becomes "pic.jpg@null".
        return new EIMChecksum(0, url + "@" + item.get("LastImageUpdated"));
    }
}
