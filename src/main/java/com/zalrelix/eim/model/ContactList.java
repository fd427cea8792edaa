/*
 * Keeps the session's roster in memory: one shared map from each user to its entry and, for each
 * of the three lists (main, permit, deny), a map of group details and a bidirectional user-group
 * relation. A user's entry stays in the shared map while it is bound to a group in any list, and
 * the binding and unbinding methods add or drop the entry to keep that true. The check methods run
 * before any change, so a call they reject leaves the maps untouched. The owner entry is kept
 * apart: setUser sets it once, and every owner accessor needs it set first.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMSessionManager;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.util.ByteUtil;
import com.zalrelix.eim.util.relation.BidirectionalRelation;
import com.zalrelix.eim.util.relation.OrderedCollectionFactory;
import com.zalrelix.eim.util.relation.Relation;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ContactList implements IEIMSessionManager {

  /**
   * Read once at class load from the logger's tag; when false, every detail log message and the
   * verbose toString output are skipped.
   */
  static final boolean logDetails = EIMLogger.getLogger().getTag("LogCLDetails", false);
  private static final boolean debug = false;
  /**
   * One factory shared by all instances builds every user, group and relation collection here.
   */
  private static final OrderedCollectionFactory mapFactory = new OrderedCollectionFactory(true);
  /**
   * Creates the owner's entry in setUser.
   */
  private IdFactory userSource;
  /**
   * Null until setUser; setUser does not add the owner to users, so roster lookups do not see it.
   */
  private ContactEntry owner = null;
  /**
   * Shared by all three lists: user to its ContactEntry, so one entry serves a user bound in
   * several lists.
   */
  private final Map users;
  // per list: group uid -> group details
  private final Map groups;
  // per list: relation between users and groups
  private final Map relations;

  ContactList(IdFactory userSource) {
    // Default sizes: room for 16 contacts and 2 groups per list.
    this(userSource, 16, 2);
  }

  ContactList(IdFactory userSource, int capacityContacts, int capacityGroups) {
    this.userSource = userSource;
    users = mapFactory.newMap(capacityContacts);
    groups = mapFactory.newMap(3);
    // Only MAIN, PERMIT and DENY get a group map and a relation; any other list value yields null
    // from these maps and a NullPointerException where it is used.
    groups.put(UidList.MAIN, mapFactory.newMap(capacityGroups));
    groups.put(UidList.PERMIT, mapFactory.newMap(capacityGroups));
    groups.put(UidList.DENY, mapFactory.newMap(capacityGroups));
    relations = mapFactory.newMap(3);
    relations.put(UidList.MAIN, new BidirectionalRelation(mapFactory));
    relations.put(UidList.PERMIT, new BidirectionalRelation(mapFactory));
    relations.put(UidList.DENY, new BidirectionalRelation(mapFactory));
  }

  /**
   * Empties users, groups and bindings but keeps the per-list maps and relations and the owner, so
   * the instance can be refilled without calling setUser again.
   */
  public final void reset() {
    users.clear();
    for (Iterator iter = groups.values().iterator(); iter.hasNext(); ) {
      ((Map) iter.next()).clear();
    }
    for (Iterator iter = relations.values().iterator(); iter.hasNext(); ) {
      ((Relation) iter.next()).clear();
    }
  }

  /**
   * The flag means "must be present": true with the user missing throws code 1, false with the
   * user present throws code 2; null throws NullPointerException before any lookup.
   */
  final void checkUser(User uidUser, boolean independent)
  throws NullPointerException, EIMExceptionContainer {
    if (null == uidUser) {
      throw new NullPointerException("uidUser");
    }
    boolean actual = users.containsKey(uidUser);
    if (independent != actual) {
      throw new EIMExceptionContainer(actual ? 2 : 1, uidUser);
    }
  }

  /**
   * Same rule as checkUser, but here presence means at least one group binding in the given list,
   * not an entry in the shared user map.
   */
  final void checkUserRelation(UidList list, User uidUser, boolean independent)
  throws NullPointerException, EIMExceptionContainer {
    if (null == uidUser) {
      throw new NullPointerException("uidUser");
    }
    Relation relation = ((Relation) relations.get(list));
    boolean actual = (0 < relation.countFrom(uidUser));
    if (independent != actual) {
      throw new EIMExceptionContainer(actual ? 2 : 1, uidUser);
    }
  }

  /**
   * Group counterpart with codes 11 (expected present but missing) and 12 (expected absent but
   * present).
   */
  final void checkGroup(UidList list, Group uidGroup, boolean independent)
  throws NullPointerException, EIMExceptionContainer {
    if (null == uidGroup) {
      throw new NullPointerException("uidGroup");
    }
    Map map = (Map) groups.get(list);
    boolean actual = map.containsKey(uidGroup);
    if (independent != actual) {
      throw new EIMExceptionContainer(actual ? 12 : 11, uidGroup);
    }
  }

  /**
   * Requires the user to be bound somewhere in the list and the group to exist (or both absent
   * when the flag is false); it does not test whether this exact pair is bound.
   */
  final void checkBinding(UidList list, User uidUser, Group uidGroup, boolean independent)
  throws NullPointerException, EIMExceptionContainer {
    checkUserRelation(list, uidUser, independent);
    checkGroup(list, uidGroup, independent);
  }

  /**
   * True as soon as any of the three lists binds the user to a group; callers use it to decide
   * whether the user's entry may be dropped.
   */
  private boolean hasRelations(User uidUser) {
    boolean result = false;
    for (Iterator iter = relations.values().iterator(); iter.hasNext(); ) {
      Relation relation = (Relation) iter.next();
      if (0 < relation.countFrom(uidUser)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Allowed once; a second call throws IllegalStateException even with the same user.
   */
  public void setUser(User owner) {
    if (null == owner) {
      throw new NullPointerException("uidUser");
    }
    if (null != this.owner) {
      throw new IllegalStateException("Owner already initialized!");
    }
    this.owner = userSource.createContactEntry(owner);
  }

  public User getUser() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return owner.getUid();
  }

  /**
   * Compares only against the owner's uid, so every roster contact gives false.
   */
  public boolean isUserConnected(User uidUser) {
    if (null == uidUser) {
      throw new NullPointerException("uidUser");
    }
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return uidUser.equals(owner.getUid());
  }

  public String getUserName() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return owner.getStatusText();
  }

  public UserDetails getTransport() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return owner.getDetails();
  }

  public PresenceStatus getConnectionData() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return owner.getStates();
  }

  /**
   * The owner methods here forward to the owner entry: setState to hasState, connect to markDirty,
   * isConnected to isDirty.
   */
  public void setState(EIMState eimState) {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    owner.hasState(eimState);
  }

  public void setConnectionData(PresenceStatus states) {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    owner.hasStates(states);
  }

  public void setTransport(UserDetails details, int operation) {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    owner.applyDetails(details, operation);
  }

  public void connect() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    owner.markDirty();
  }

  public boolean isConnected() {
    if (null == owner) {
      throw new IllegalStateException("Owner not initialized!");
    }
    return owner.isDirty();
  }

  /**
   * Tests presence in the shared user map, which means a binding in any list; no state of the
   * contact is read.
   */
  public final boolean isContactOnline(User uidUser) {
    if (null == uidUser) {
      throw new NullPointerException("uidUser");
    }
    return users.containsKey(uidUser);
  }

  public final boolean hasContact(UidList list, User uidUser) {
    if (null == uidUser) {
      throw new NullPointerException("uidUser");
    }
    return (0 < ((Relation) relations.get(list)).countFrom(uidUser));
  }

  public final boolean hasGroup(UidList list, Group uidGroup) {
    return ((Map) groups.get(list)).containsKey(uidGroup);
  }

  /**
   * Linear scan in the group map's iteration order; the first group whose hasDisplayName accepts
   * the name wins, and null means no match.
   */
  private ContactId findGroup(UidList list, String nameGroup) {
    if (null == nameGroup) {
      throw new NullPointerException("nameGroup");
    }
    ContactId matchingIdGroup = null;
    for (Iterator iter = ((Map) groups.get(list)).entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      Group uidGroup = (Group) entry.getKey();
      if (uidGroup.hasDisplayName(nameGroup)) {
        matchingIdGroup = (ContactId) entry.getValue();
        break;
      }
    }
    return matchingIdGroup;
  }

  public final ContactId getContactListByName(UidList list, String nameGroup)
  throws EIMExceptionContainer {
    ContactId idGroup = findGroup(list, nameGroup);
    if (null == idGroup) {
      if (logDetails) { log("Cannot find group " + nameGroup + ". Current content: " + this); }
      // Reports the searched name itself with code 11.
      throw new EIMExceptionContainer(11, nameGroup);
    }
    return idGroup;
  }

  public final boolean hasContactInGroup(UidList list, User uidUser, Group uidGroup) {
    // checkRelation signals a missing binding by throwing, so any container exception is read as
    // false.
    boolean result;
    try {
      ((Relation) relations.get(list)).checkRelation(uidUser, uidGroup);
      result = true;
    } catch(EIMExceptionContainer eex) {
      result = false;
    }
    return result;
  }

  public final void addContact(UidList list, ContactEntry pairBinding, Group uidGroup)
  throws EIMExceptionContainer {
    if (logDetails) { log("Add user " + pairBinding + " in group " + uidGroup); }
    final User uidUser = pairBinding.getUid();
    // The user must not yet be bound in this list and the group must exist; both checks run before
    // the relation changes.
    checkUserRelation(list, uidUser, false);
    checkGroup(list, uidGroup, true);
    ((Relation) relations.get(list)).addRelation(uidUser, uidGroup);
    // An entry already stored for this user is kept and the passed one is ignored. Example: a user
    // bound in PERMIT and now added to MAIN keeps its PERMIT entry.
    if (false == users.containsKey(uidUser)) {
      users.put(uidUser, pairBinding);
    }
  }

  /**
   * Drops the user's bindings in every list, then the shared entry.
   */
  final void removeUser(User uidUser) throws EIMExceptionContainer {
    if (logDetails) { log("Remove user " + uidUser); }
    checkUser(uidUser, true);
    for (Iterator iter = relations.values().iterator(); iter.hasNext(); ) {
      Relation relation = (Relation) iter.next();
      if (0 < relation.countFrom(uidUser)) {
        relation.removeAllFrom(uidUser);
      }
    }
    // checkUser has just seen the entry, so a null here means the map changed in between.
    if (null == users.remove(uidUser)) {
      throw new ConcurrentModificationException("Remove user " + uidUser);
    }
  }

  /**
   * Leaves the user and its bindings in place and only marks the entry dirty.
   */
  public final void removeContact(User uidUser) throws EIMExceptionContainer {
    checkUser(uidUser, true);
    ContactEntry person = (ContactEntry) users.get(uidUser);
    if (null == person) {
      throw new ConcurrentModificationException("Update user " + uidUser);
    }
    person.markDirty();
    if (logDetails) { log("Updated user's details requested once"); }
  }

  public final boolean setContactData(User uidUser, PresenceStatus newConnectionData)
  throws EIMExceptionContainer {
    checkUser(uidUser, true);
    ContactEntry person = (ContactEntry) users.get(uidUser);
    if (null == person) {
      throw new ConcurrentModificationException("Update user " + uidUser);
    }
    // Returns whatever hasStates reports for the new states.
    boolean updated = person.hasStates(newConnectionData);
    if (logDetails) { log("Updated status for user : " + person); }
    return updated;
  }

  public final void setContactTransport(User uidUser, UserDetails newDetails, int operation)
  throws EIMExceptionContainer {
    checkUser(uidUser, true);
    ContactEntry person = (ContactEntry) users.get(uidUser);
    if (null == person) {
      throw new ConcurrentModificationException("Update user " + uidUser);
    }
    // Holds the entry's monitor while applying, so this does not interleave with other code that
    // locks the same entry.
    synchronized(person) {
      person.applyDetails(newDetails, operation);
    }
    if (logDetails) { log("Updated details for user : " + person); }
  }

  /**
   * Adds another binding for a user already bound in this list. Example: a user in group A of
   * MAIN, called with B, ends up in both A and B.
   */
  public final void moveContact(UidList list, User uidUser, Group uidGroup)
  throws EIMExceptionContainer {
    if (logDetails) { log("Bind user " + uidUser + " in group " + uidGroup); }
    checkBinding(list, uidUser, uidGroup, true);
    ((Relation) relations.get(list)).addRelation(uidUser, uidGroup);
  }

  /**
   * Removes one binding; when the user has none left in any list, the shared entry goes too.
   * Example: a user only in MAIN group A is gone from users afterwards, and isContactOnline gives
   * false.
   */
  public final void copyContact(UidList list, User uidUser, Group uidGroup)
  throws EIMExceptionContainer {
    if (logDetails) { log("Unbind user " + uidUser + " from group " + uidGroup); }
    checkBinding(list, uidUser, uidGroup, true);
    ((Relation) relations.get(list)).removeRelation(uidUser, uidGroup);
    if (false == hasRelations(uidUser)) {
      users.remove(uidUser);
      if (logDetails) { log("Remove user " + uidUser + " because all relations are removed"); }
    }
  }

  /**
   * Stores the details under their own uid; a uid already present throws code 12, so existing
   * details change only through setGroupContacts.
   */
  public final void setContactList(UidList list, ContactId groupDetails) throws EIMExceptionContainer {
    final Group uidGroup = groupDetails.getUid();
    checkGroup(list, uidGroup, false);
    ((Map) groups.get(list)).put(uidGroup, groupDetails);
    if (logDetails) { log("Add group: " + uidGroup); }
  }

  public final void removeGroup(UidList list, Group uidGroup)
  throws EIMExceptionContainer {
    // Existence is checked before the default test, so a missing default group throws code 11
    // rather than IllegalArgumentException.
    checkGroup(list, uidGroup, true);
    if (uidGroup.isDefault()) {
      throw new IllegalArgumentException("Cannot remove default group!");
    }
    if (null == ((Map) groups.get(list)).remove(uidGroup)) {
      throw new ConcurrentModificationException("Unsynchronized group remove: " + uidGroup);
    }
    Relation relation = ((Relation) relations.get(list));
    // Users that lose their last binding in every list are removed from the shared map; users
    // still bound elsewhere keep their entry.
    if (0 < relation.countTo(uidGroup)) {
      final Set users = relation.removeAllTo(uidGroup);
      for (Iterator iter = users.iterator(); iter.hasNext(); ) {
        final User uidUser = (User) iter.next();
        if (false == hasRelations(uidUser)) {
          if (null == this.users.remove(uidUser)) {
            throw new ConcurrentModificationException("Not existing user in relation " + uidUser);
          }
          if (logDetails) { log("Remove user : " + uidUser + " when remove group " + uidGroup); }
        }
      }
    }
    if (logDetails) { log("Remove group: " + uidGroup); }
  }

  /**
   * Replaces a group's details, possibly under a new uid, and moves every binding to it; the new
   * uid must be free unless it equals the old one.
   */
  public final void setGroupContacts(UidList list, Group uidGroup, ContactId groupDetails)
  throws EIMExceptionContainer {
    checkGroup(list, uidGroup, true);
    final Group uidActual = groupDetails.getUid();
    if (false == uidGroup.equals(uidActual)) {
      checkGroup(list, uidActual, false);
    }
    Map map = (Map) groups.get(list);
    // Old key and bindings are removed before the new ones go in, so the same-uid case also works.
    // Example: group A with u1 and u2, replaced by details with uid B, leaves B in the map and u1,
    // u2 bound to B only.
    map.remove(uidGroup);
    Relation rel = ((Relation) relations.get(list));
    Set eps = null;
    if (0 < rel.countTo(uidGroup)) {
      eps = rel.removeAllTo(uidGroup);
    }
    map.put(uidActual, groupDetails);
    if (null != eps) {
      for (Iterator iter = eps.iterator(); iter.hasNext(); ) {
        User contact = (User) iter.next();
        rel.addRelation(contact, uidActual);
      }
    }
    if (logDetails) { log("Replace group: " + uidGroup + " to " + groupDetails); }
  }

  /**
   * Counts groups in the list, not contacts.
   */
  public final int getContactCount(UidList list) {
    return ((Map) groups.get(list)).size();
  }

  public final ContactId getGroupContacts(UidList list, Group uidGroup) throws EIMExceptionContainer {
    checkGroup(list, uidGroup, true);
    return (ContactId) ((Map) groups.get(list)).get(uidGroup);
  }

  public final Enumeration getGroupEnumeration(UidList list) {
    return Collections.enumeration(((Map) groups.get(list)).values());
  }

  /**
   * checkUserRelation already requires a binding, so the exception below fires only if the
   * relation's count disagrees with that check.
   */
  public final int getContactGroupCount(UidList list, User uidUser) throws EIMExceptionContainer {
    checkUserRelation(list, uidUser, true);
    int count = ((Relation) relations.get(list)).countFrom(uidUser);
    if (0 >= count) {
      throw new IllegalStateException("No bindings for user " + uidUser);
    }
    return count;
  }

  public final Set getGroupsForContact(UidList list, User uidUser) throws EIMExceptionContainer {
    // Checks the shared user map, not this list's bindings.
    checkUser(uidUser, true);
    final Relation rel = (Relation) relations.get(list);
    // ByteUtil.toSet turns the related groups into a Set, which is then wrapped read-only.
    return Collections.unmodifiableSet(ByteUtil.toSet(rel.getRelated(uidUser)));
  }

  public final Set getGroupNames(UidList list) {
    return Collections.unmodifiableSet(((Map) groups.get(list)).keySet());
  }

  public final ContactEntry getContactData(User uidUser) throws EIMExceptionContainer {
    checkUser(uidUser, true);
    ContactEntry person = (ContactEntry) users.get(uidUser);
    if (null == person) {
      throw new ConcurrentModificationException("Get user " + uidUser);
    }
    return person;
  }

  /**
   * Returns the list relation's own size, as Relation defines it.
   */
  public final int getGroupTotal(UidList list) {
    return ((Relation) relations.get(list)).size();
  }

  /**
   * Counts the shared user map, so the result is the same for every list value.
   */
  public final int getContactTotal(UidList list) {
    return users.size();
  }

  /**
   * The relation's domain (its user side) for this list, wrapped read-only.
   */
  public final Set getContacts(UidList list) {
    return Collections.unmodifiableSet(((Relation) relations.get(list)).getDomain());
  }

  public final int getGroupContactCount(UidList list, Group uidGroup)
  throws NullPointerException, EIMExceptionContainer {
    checkGroup(list, uidGroup, true);
    return ((Relation) relations.get(list)).countTo(uidGroup);
  }

  public final Enumeration getContactsInGroup(UidList list, Group uidGroup)
  throws NullPointerException, EIMExceptionContainer {
    checkGroup(list, uidGroup, true);
    return ((Relation) relations.get(list)).getInverseRelated(uidGroup);
  }

  /**
   * Pairs each user in the list's relation domain with its shared entry; the result is sized to
   * the domain up front.
   */
  public Map getProperties(UidList list) {
    final Set eps = ((Relation) relations.get(list)).getDomain();
    final Map result = mapFactory.newMap(eps.size());
    for (Iterator iter = eps.iterator(); iter.hasNext(); ) {
      User uid = (User) iter.next();
      result.put(uid, users.get(uid));
    }
    return result;
  }

  public Map getPropertyMap(UidList list) {
    final Map group = (Map) groups.get(list);
    return mapFactory.copyMap(group);
  }

  public Relation getPictureSource(UidList list) {
    return ((Relation) relations.get(list)).copy();
  }

  @Override
  public String toString() {
    String result;
    // Verbose mode dumps all maps; otherwise only counts: groups per list, then relation sizes
    // labelled as contacts.
    if (logDetails) {
      result = DbgEx.toString(DbgEx.toString(this) + ": Users:", users, 0);
      result += DbgEx.toString("\nGroups=", groups, 0);
      result += "\nRelation:" + relations;
    }
    else {
      result = DbgEx.toString(this) +
        ": Users=" + users.size() +
        "; CL Groups=" + ((Map) groups.get(UidList.MAIN)).size() +
        "; PL Groups=" + ((Map) groups.get(UidList.PERMIT)).size() +
        "; DL Groups=" + ((Map) groups.get(UidList.DENY)).size() +
        "; CL Contacts=" + ((Relation) relations.get(UidList.MAIN)).size() +
        "; PL Contacts=" + ((Relation) relations.get(UidList.PERMIT)).size() +
        "; DL Contacts=" + ((Relation) relations.get(UidList.DENY)).size();
    }
    return result;
  }

  /**
   * Checks the flag itself too, so a call without the caller's guard still logs nothing when
   * detail logging is off.
   */
  private static void log(String log) {
    if (logDetails) {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CONTACT_LIST, log);
    }
  }

}
