/*
 * Builds a ContactListFacade around a proxy IEIMCaps that supports only the Cap values a test
 * lists, a request sink that appends to sent, a PictureUpdater that logs to pictureRequests and a
 * listener that logs to heard. For the main list a test calls a manipulator, takes the request
 * from sent, feeds the matching server event to the facade and checks heard, because the list
 * changes only on the server's event. The permit and deny lists change at once without any
 * request. Further tests cover presence updates, the permission checker under each permit mode,
 * and pictures matched against their checksums.
 */
package com.zalrelix.eim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.model.event.GroupAddEvent;
import com.zalrelix.eim.model.event.GroupAdded;
import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.GroupRenamedEvent;
import com.zalrelix.eim.model.event.PermitModeEvent;
import com.zalrelix.eim.model.event.PictureSet;
import com.zalrelix.eim.model.event.UserAdd;
import com.zalrelix.eim.model.event.UserAdded;
import com.zalrelix.eim.model.event.UserChecksum;
import com.zalrelix.eim.model.event.UserChecksumList;
import com.zalrelix.eim.model.event.UserMove;
import com.zalrelix.eim.model.event.UserMoved;
import com.zalrelix.eim.model.event.UserRemoveEvent;
import com.zalrelix.eim.model.event.UserRemovedEvent;
import com.zalrelix.eim.model.event.UserStatus;
import com.zalrelix.eim.model.exception.NotPermittedException;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.model.picture.PictureManager;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * The contact list as the client joins it: ContactListFacade in front of LockedContactList, its
 * manipulators sending requests to the ChangeListener, and server events coming back through
 * the facade to the ContactListListener.
 */
public class ContactListTest {

    private final IdFactory factory = new IdentityFactory();
    private final User owner = factory.createUsername("me");
    private final User bob = factory.createUsername("bob");
    private final User carol = factory.createUsername("carol");
    /**
     * The facade creates this group itself in addDefaultGroups, so serverAdds never announces it.
     */
    private final String defaultName = factory.getDefaultGroupName().getName();

    /** Requests the manipulators send to the service. */
    private final List<GroupEvent> sent = new ArrayList<GroupEvent>();
    /** What the contact-list listener heard. */
    private final List<String> heard = new ArrayList<String>();
    /** Picture requests to the service. */
    private final List<String> pictureRequests = new ArrayList<String>();

    private static IEIMCaps caps(final Cap... supported) {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection, so no arguments
        // need noneOf.
        final Set<Cap> set = supported.length == 0 ? EnumSet.noneOf(Cap.class) : EnumSet.copyOf(Arrays.asList(supported));
        // The proxy answers every IEIMCaps method: isSupported looks in the set, every permit mode
        // is supported, the picture size is 96 by 96, and other methods return 0 if they return
        // int and null otherwise.
        return (IEIMCaps) Proxy.newProxyInstance(IEIMCaps.class.getClassLoader(), new Class[] {IEIMCaps.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "isSupported": return set.contains(args[0]);
                    case "isSupportedPermitMode": return true;
                    case "getPictureSize": return new Dimension(96, 96);
                    case "toString": return "caps" + set;
                    // Methods returning int get 0 because a null result cannot be unboxed to int.
                    default: return method.getReturnType() == int.class ? 0 : null;
                }
            });
    }

    private ContactListFacade facade(final IEIMCaps caps) {
        final LockedContactList.ContactListListener listener = new LockedContactList.ContactListListener() {
            public void onContactAdded(UidList list, ContactImpl c) { heard.add("contactAdded " + list + " " + c.getName() + " " + c.getGroup()); }
            public void onContactRemoved(UidList list, ContactImpl c) { heard.add("contactRemoved " + list + " " + c.getName() + " " + c.getGroup()); }
            public void onContactUpdated(UidList list, ContactImpl c) { heard.add("contactUpdated " + list + " " + c.getName() + " " + c.getStatus() + " " + c.getCustomAwayMessage()); }
            public void onGroupAdded(UidList list, IGroup g) { heard.add("groupAdded " + list + " " + g.getName()); }
            public void onGroupUpdated(UidList list, IGroup g) { heard.add("groupUpdated " + list + " " + g.getName() + "->" + g.getNewName()); }
            public void onGroupRemoved(UidList list, IGroup g) { heard.add("groupRemoved " + list + " " + g.getName()); }
        };
        final PictureUpdater updater = new PictureUpdater() {
            public void updateAvatarChecksum(User user, EIMChecksum checksum) { pictureRequests.add(user + " " + checksum.getChecksum()); }
            public void updatePicture(PictureData pictureData) { }
        };
        // sent::add acts as the ChangeListener, so every request a manipulator sends lands in sent
        // in order.
        final ContactListFacade facade = new ContactListFacade(1, owner, factory, sent::add, updater, null, listener, caps);
        facade.addDefaultGroups();
        // Clearing drops whatever addDefaultGroups reported, so each test starts with an empty
        // log.
        heard.clear();
        return facade;
    }

    /** The server adds a group and a contact to it, as a service reports them. */
    private void serverAdds(final ContactListFacade facade, final UidList list, final User user, final String group) {
        final Group g = factory.createGroupName(group);
        // The default group already exists, so only other groups are announced before the contact.
        if (!group.equals(defaultName)) {
            facade.handleEvent(new GroupAdded(list, factory.createContactId(g)));
        }
        facade.handleEvent(new UserAdded(list, factory.createContactEntry(user), g));
    }

    @Test
    public void mainListRequestsGoToTheServiceAndServerEventsChangeTheList() throws Exception {
        final ContactListFacade facade = facade(caps(Cap.GroupAdd, Cap.GroupRemove, Cap.GroupRename, Cap.GroupEmpty,
            Cap.UserAdd, Cap.UserRemove, Cap.UserCopy, Cap.UserMove, Cap.UserMoveCustom, Cap.UserInMultipleGroup,
            Cap.SingleListManipulation));
        final IManipulatorContact main = facade.getManipulatorContact(UidList.MAIN);
        final Group friends = factory.createGroupName("Friends");
        final Group work = factory.createGroupName("Work");

        // add a group: a request only; the list changes when the server confirms
        assertTrue(main.addGroup("Friends"));
        // remove(0) takes requests in the order they were sent and leaves the rest for later
        // checks.
        final GroupAddEvent addGroup = (GroupAddEvent) sent.remove(0);
        assertEquals(UidList.MAIN, addGroup.getList());
        assertEquals(friends, addGroup.getGroup().getUid());
        // Nothing is heard yet: addGroup only sends a request.
        assertTrue(heard.isEmpty());
        facade.handleEvent(new GroupAdded(UidList.MAIN, addGroup.getGroup()));
        facade.handleEvent(new GroupAdded(UidList.MAIN, factory.createContactId(work)));
        assertEquals(Arrays.asList("groupAdded Main Friends", "groupAdded Main Work"), heard);
        // An empty group name is refused with an exception, not with false.
        assertThrows(IllegalArgumentException.class, () -> main.addGroup(""));

        // add a contact with a nick name; a second add to the same group is refused
        assertTrue(main.addContactToList("bob", "Friends", "Bobby"));
        final UserAdd add = (UserAdd) sent.remove(0);
        assertEquals(bob, add.getUser().getUid());
        assertEquals("Bobby", add.getUser().getStatusText());
        facade.handleEvent(new UserAdded(UidList.MAIN, add.getUser(), add.getGroup().getUid()));
        // Index 2 because heard already holds the two groupAdded lines.
        assertEquals("contactAdded Main bob Friends", heard.get(2));
        assertEquals(new HashSet<Group>(Arrays.asList(friends)), facade.getGroupsOf(bob));
        // A second add to the same group returns false and sends nothing; the next request taken
        // is carol's.
        assertFalse(main.addContactToList("bob", "Friends", null));
        // The owner cannot be added as a contact.
        assertThrows(IllegalArgumentException.class, () -> main.addContactToList("me", "Friends", null));
        // the four-argument form: group, an additional group, nick name
        assertTrue(main.addContactToList("carol", "Friends", "Work", "Caz"));
        final UserAdd toFriends = (UserAdd) sent.remove(0);
        final UserAdd toWork = (UserAdd) sent.remove(0);
        assertEquals("Caz", toFriends.getUser().getStatusText());
        assertEquals(Arrays.asList(friends, work), Arrays.asList(toFriends.getGroup().getUid(), toWork.getGroup().getUid()));

        // copy into a second group, then remove that copy
        assertTrue(main.copyContact("bob", "Work"));
        final UserAdd copy = (UserAdd) sent.remove(0);
        assertEquals(work, copy.getGroup().getUid());
        facade.handleEvent(new UserAdded(UidList.MAIN, copy.getUser(), work));
        assertEquals(2, facade.getContactList(UidList.MAIN).getGroupCountForContact("bob"));
        assertTrue(main.removeContact("bob", "Work"));
        final UserRemoveEvent remove = (UserRemoveEvent) sent.remove(0);
        // The request records that bob was in two groups when it was sent.
        assertEquals(2, remove.getNumGroups());
        facade.handleEvent(new UserRemovedEvent(UidList.MAIN, bob, work));
        assertEquals("contactRemoved Main bob Work", heard.get(heard.size() - 1));

        // move
        assertTrue(main.moveContact("bob", "Friends", "Work"));
        final UserMove move = (UserMove) sent.remove(0);
        assertEquals(friends, move.getGroup().getUid());
        assertEquals(work, move.getGroupTo().getUid());
        heard.clear();
        facade.handleEvent(new UserMoved(UidList.MAIN, bob, friends, work));
        // The server's move is reported as an add to the target group followed by a removal from
        // the source group.
        assertEquals(Arrays.asList("contactAdded Main bob Work", "contactRemoved Main bob Friends"), heard);

        // rename and remove the empty group
        assertTrue(main.renameGroup("Friends", "Pals"));
        final GroupRenameEvent rename = (GroupRenameEvent) sent.remove(0);
        facade.handleEvent(new GroupRenamedEvent(UidList.MAIN, friends, rename.getGroupNew()));
        assertTrue(main.removeGroup("Pals"));
        final GroupRemoveEvent removeGroup = (GroupRemoveEvent) sent.remove(0);
        facade.handleEvent(new GroupRemovedEvent(UidList.MAIN, removeGroup.getGroup().getUid()));
        // subList(2, 4) skips the two lines from the move, heard having been cleared before it.
        assertEquals(Arrays.asList("groupUpdated Main Friends->Pals", "groupRemoved Main Pals"), heard.subList(2, 4));
        final IContactList list = facade.getContactList(UidList.MAIN);
        // The default group was never removed, so it stays beside Work.
        assertEquals(Arrays.asList(defaultName, "Work"), Collections.list(list.getGroups()));

        // a group with members: each member is removed first, then the group
        assertTrue(main.removeGroup("Work"));
        // Exactly two requests: bob's removal, then the group's.
        assertEquals(2, sent.size());
        assertEquals(bob, ((UserRemoveEvent) sent.get(0)).getUser().getUid());
        assertEquals(work, ((GroupRemoveEvent) sent.get(1)).getGroup().getUid());
    }

    @Test
    public void permitAndDenyListsTheServiceDoesNotKeepChangeLocally() throws Exception {
        final ContactListFacade facade = facade(caps(Cap.UserAdd, Cap.UserRemove, Cap.UserMove, Cap.GroupAdd));
        final IManipulatorContact deny = facade.getManipulatorContact(UidList.DENY);
        final IManipulatorContact permit = facade.getManipulatorContact(UidList.PERMIT);

        assertTrue(deny.addContactToList("carol", "ignored", null));
        assertTrue(permit.addContactToList("bob", null, null));
        // Permit and deny changes send no request to the service and are heard at once.
        assertTrue(sent.isEmpty());
        assertEquals(Arrays.asList("contactAdded Deny carol " + defaultName, "contactAdded Permit bob " + defaultName), heard);
        assertTrue(facade.hasContactOfType(carol, UidList.DENY));
        assertFalse(facade.hasContactOfType(carol, UidList.MAIN));
        assertEquals(3, facade.getContactList(UidList.DENY).getListType());

        // no groups and no moves in these lists
        assertFalse(deny.addGroup("Spam"));
        assertFalse(deny.moveContact("carol", defaultName, "Spam"));
        assertThrows(IllegalArgumentException.class, () -> deny.addContactToList("", null, null));

        // A null group is accepted for removal in these lists.
        assertTrue(deny.removeContact("carol", null));
        assertEquals("contactRemoved Deny carol " + defaultName, heard.get(2));
        assertFalse(facade.hasContactOfType(carol, UidList.DENY));
        assertEquals(0, facade.getContactList(UidList.DENY).getContactCount());
        // The default group remains after the last contact leaves.
        assertTrue(facade.getContactList(UidList.DENY).isGroupDefault(defaultName));
    }

    @Test
    public void presenceUpdatesReachTheListenerOnceAndOnlyForKnownContacts() {
        final ContactListFacade facade = facade(caps());
        serverAdds(facade, UidList.MAIN, bob, "Friends");
        heard.clear();

        // Expects one contactUpdated line carrying the main status for ONLINE and the away text
        // "at lunch".
        facade.handleContactListEvent(new UserStatus(bob, new PresenceStatus(EIMState.ONLINE, new Message("at lunch", "plain"))));
        final String online = "contactUpdated Main bob " + EIMState.ONLINE.toMainStatus() + " at lunch";
        assertEquals(Arrays.asList(online), heard);
        assertTrue(facade.getEntry(bob).getStates().isOnline());
        assertTrue(facade.hasContact(bob));

        // the same presence again (new time stamp) changes nothing
        facade.handleContactListEvent(new UserStatus(bob, new PresenceStatus(EIMState.ONLINE, new Message("at lunch", "plain"))));
        // A presence equal to the current one, apart from its time stamp, is not reported again.
        assertEquals(1, heard.size());
        // a stranger's presence is dropped
        facade.handleContactListEvent(new UserStatus(carol, new PresenceStatus(EIMState.ONLINE)));
        assertEquals(1, heard.size());
        // A presence for a contact in no list creates no entry.
        assertNull(facade.getEntry(carol));
    }

    @Test
    public void permissionCheckerFollowsThePermitMode() {
        final ContactListFacade facade = facade(caps());
        serverAdds(facade, UidList.MAIN, bob, "Friends");
        serverAdds(facade, UidList.PERMIT, bob, defaultName);
        serverAdds(facade, UidList.DENY, carol, defaultName);
        // The checker reads the facade's lists and its current permit mode on each check.
        final IContactPermissionChecker checker = new ContactListPermissionChecker(facade);

        // Under DENY_SOME, carol in the deny list is refused and the exception names her, while
        // bob passes.
        facade.handleEvent(new PermitModeEvent(PermitModeEvent.DENY_SOME));
        final NotPermittedException denied = assertThrows(NotPermittedException.class,
            () -> checker.checkPermission(NotPermittedException.RECEIVE_MESSAGE, carol));
        assertEquals(carol, denied.getParty());
        checker.checkPermission(NotPermittedException.RECEIVE_MESSAGE, bob);

        // Under PERMIT_SOME, bob in the permit list passes and zoe, in no list, is refused for
        // sending too.
        facade.handleEvent(new PermitModeEvent(PermitModeEvent.PERMIT_SOME));
        checker.checkPermission(NotPermittedException.RECEIVE_MESSAGE, bob);
        assertThrows(NotPermittedException.class, () -> checker.checkPermission(NotPermittedException.SEND_MESSAGE, factory.createUsername("zoe")));
        // An action value the checker does not know raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> checker.checkPermission(9, bob));
    }

    @Test
    public void pictureChecksumRoundTrip() throws Exception {
        final IEIMCaps caps = caps();
        final ContactListFacade facade = facade(caps);
        serverAdds(facade, UidList.MAIN, bob, "Friends");
        facade.handleContactListEvent(new UserStatus(bob, new PresenceStatus(EIMState.ONLINE)));
        heard.clear();
        final PictureManager pictures = facade.getPictureManager();

        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 image, so the decoded icon's width of 4 shows the stored bytes were decoded.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] data = png.toByteArray();
        // The MD5 over the PNG bytes; picture data is only kept when its bytes match its checksum.
        final EIMChecksum checksum = EIMChecksum.createFromData(data, EIMChecksum.ALGORITHM_MD5);

        // a contact's picture is stored and refreshes the contact; no owner notification
        assertFalse(facade.handlePictureEvent(new PictureSet(bob, new PictureData(EIMTypePicture.PNG, data, checksum, caps))));
        assertEquals(1, heard.size());
        final IEIMPictureData stored = pictures.getPictureData(bob, false);
        assertEquals(checksum, stored.getChecksum());
        assertEquals(4, stored.getIcon().getIconWidth());
        assertTrue(pictures.isPictureCached(bob, checksum.getChecksum()));

        // data that does not match its checksum is ignored
        final byte[] other = Arrays.copyOf(data, data.length + 1);
        facade.handlePictureEvent(new PictureSet(bob, new PictureData(EIMTypePicture.PNG, other, checksum, caps)));
        assertFalse(pictures.isPictureCached(bob, EIMChecksum.createFromData(other, EIMChecksum.ALGORITHM_MD5).getChecksum()));
        // Empty data with no checksum is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> facade.handlePictureEvent(new PictureSet(bob, new PictureData(EIMTypePicture.PNG, new byte[0], null, caps))));

        // a new checksum makes the picture stale: one request goes out with that checksum
        final EIMChecksum newer = EIMChecksum.createFromData(other, EIMChecksum.ALGORITHM_MD5);
        // A checksum differing from the stored one removes the cached picture.
        assertFalse(facade.handleContactPictureEvent(new UserChecksum(bob, newer)));
        assertFalse(pictures.isPictureCached(bob, checksum.getChecksum()));
        pictures.getPictureData(bob, true);
        pictures.getPictureData(bob, true);
        // Two fetches with true give only one request to the service, carrying the new checksum.
        assertEquals(Arrays.asList("bob " + newer.getChecksum()), pictureRequests);

        // the own picture is reported changed and its checksum is pushed to online contacts
        assertTrue(facade.handlePictureEvent(new PictureSet(new PictureData(EIMTypePicture.PNG, data, checksum, caps))));
        assertEquals(1, sent.size());
        final UserChecksumList pushed = (UserChecksumList) sent.get(0);
        assertEquals(bob, pushed.getUser().getUid());
        assertEquals(checksum, pushed.getChecksum());
    }
}
