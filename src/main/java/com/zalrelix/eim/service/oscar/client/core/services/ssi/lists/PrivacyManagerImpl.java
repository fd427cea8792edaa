/*
 * Keeps a local mirror of the privacy rules, blocked entries and allowed entries, and tells
 * listeners how the effective mode and the blocked and allowed name sets change. Incoming protocol
 * events are turned into entries by the factory and applied under the object lock by the add,
 * replace and remove helpers. runAndNotify snapshots the state before and after each change, then
 * notifies once the lock is released. The block, allow and mode methods only send commands over
 * the connection; the three lists change only when onEntryAdded, onEntryUpdated or onEntryRemoved
 * applies an event.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.ssi.RuleAddPacket;
import com.zalrelix.eim.service.ssi.SsiAddItemsCmd;
import com.zalrelix.eim.service.ssi.SsiItemListCmd;
import com.zalrelix.eim.service.ssi.SsiModifyItemsCmd;
import com.zalrelix.eim.service.oscar.protocol.items.EntryFactory;
import com.zalrelix.eim.service.oscar.protocol.items.EntryFactoryImpl;
import com.zalrelix.eim.service.oscar.protocol.items.PrivacyEntry;
import com.zalrelix.eim.util.exception.Assertions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrivacyManagerImpl implements PrivacyManager, PrivacyService {
   /**
    * Turns each ProtocolEvent into a PrivacyEntry; the subtype chosen here decides which of the
    * three collections the entry goes into.
    */
   private EntryFactory itemFactory = new EntryFactoryImpl();

   /**
    * Privacy rules ordered by id. Because the comparator treats equal ids as equal, TreeSet.add
    * ignores a second rule whose id is already present.
    */
   private SortedSet rules = new TreeSet(new PriorityComparator());

   /**
    * Copy-on-write so the notification loops, which run outside the lock, iterate a fixed snapshot
    * even if listeners are added or removed at the same moment.
    */
   private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

   /**
    * Blocked entries as they arrive, guarded by this object's lock. Several entries may carry the
    * same name; they collapse into one ScreenName in the derived sets.
    */
   private List blockedEntries = new ArrayList();

   private List allowedEntries = new ArrayList();

   private AllowedNotifier allowedNotifier = new AllowedNotifier();

   private BlockedNotifier blockedNotifier = new BlockedNotifier();

   private final Connection connection;

   /**
    * Registers with the connection right away, so protocol events can reach this object as soon as
    * it is constructed.
    */
   public PrivacyManagerImpl(Connection connection) {
      this.connection = connection;
      connection.registerPrivacyService(this);
   }

   /**
    * Each event handler decodes the event inside the Runnable, so the decoding and the local
    * change both happen under the lock in runAndNotify, between the before and after snapshots.
    */
   public void onEntryAdded(final ProtocolEvent event) {
      runAndNotify(new Runnable() {
         public void run() {
            addLocal(itemFactory.createEntry(event));
         }
      });
   }

   public void onEntryUpdated(final ProtocolEvent event) {
      runAndNotify(new Runnable() {
         public void run() {
            PrivacyEntry entry = itemFactory.createEntry(event);
            replaceLocal(entry);
         }
      });
   }

   /**
    * Removal also builds a full entry from the event, because only its type and id are used to
    * find what to drop.
    */
   public void onEntryRemoved(final ProtocolEvent event) {
      runAndNotify(new Runnable() {
         public void run() {
            PrivacyEntry entry = itemFactory.createEntry(event);
            removeLocal(entry);
         }
      });
   }

   /**
    * Sorts the entry into the collection matching its concrete type. Any other PrivacyEntry
    * subtype is silently ignored.
    */
   private synchronized void addLocal(PrivacyEntry entry) {
      if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule) {
         com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule rule = (com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule)entry;
         rules.add(rule);
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry blocked = (com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry)entry;
         blockedEntries.add(blocked);
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed = (com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry)entry;
         allowedEntries.add(allowed);
      }
   }

   private synchronized void replaceLocal(PrivacyEntry entry) {
      if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule) {
         com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule rule = (com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule)entry;
         // The rule with the same id must be removed first; otherwise TreeSet.add would treat the
         // new rule as a duplicate of the old one and keep the old one.
         ListUtil.removeById(rules, rule.getId());
         rules.add(rule);
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry blocked = (com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry)entry;
         ListUtil.removeById(blockedEntries, blocked.getId());
         blockedEntries.add(blocked);
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed = (com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry)entry;
         ListUtil.removeById(allowedEntries, allowed.getId());
         allowedEntries.add(allowed);
      }
   }

   /**
    * Matches by id alone, so the removed entry's other fields do not have to match the stored
    * ones.
    */
   private synchronized void removeLocal(PrivacyEntry entry) {
      if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule) {
         com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule rule = (com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule)entry;
         ListUtil.removeById(rules, rule.getId());
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry blocked = (com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry)entry;
         ListUtil.removeById(blockedEntries, blocked.getId());
      }
      else if (entry instanceof com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry) {
         com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed = (com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry)entry;
         ListUtil.removeById(allowedEntries, allowed.getId());
      }
   }

   /**
    * Gathers the mode and both name sets before and after the change inside one synchronized
    * block, so no other event can slip between the snapshots. Listeners are called only after the
    * lock is released, which lets a listener call back into this manager without holding the lock
    * during notification.
    */
   private void runAndNotify(Runnable run) {
      // Listeners are notified outside the lock:
      assert !Thread.holdsLock(this);
      Set blockedBefore = null;
      Set allowedBefore = null;
      Set blockedAfter = null;
      Set allowedAfter = null;
      com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule modeBefore = null;
      com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule modeAfter = null;
      synchronized (this) {
         modeBefore = currentRule();
         blockedBefore = getBlockedBuddies();
         allowedBefore = getAllowedBuddies();
         run.run();
         modeAfter = currentRule();
         blockedAfter = getBlockedBuddies();
         allowedAfter = getAllowedBuddies();
      }
      // Mode changes are reported first, then blocked-set differences, then allowed-set
      // differences.
      notifyModeChange(modeBefore, modeAfter);
      notifyBlocked(blockedBefore, blockedAfter);
      notifyAllowed(allowedBefore, allowedAfter);
   }

   /**
    * Delegates to NotificationHelper.notifyDifferences with both snapshots; its callbacks end up
    * in BlockedNotifier's listener loops.
    */
   private void notifyBlocked(Set before, Set after) {
      NotificationHelper.notifyDifferences(before, after, blockedNotifier);
   }

   private void notifyAllowed(Set before, Set after) {
      NotificationHelper.notifyDifferences(before, after, allowedNotifier);
   }

   /**
    * Reads the mode from the rule with the highest id; with no rules at all this is ALLOW_ALL.
    */
   public synchronized PrivacyMode getMode() {
      return modeOf(currentRule());
   }

   /**
    * For example, with rules of id 5 and 9 the rule with id 9 decides the mode, because the
    * comparator sorts by ascending id.
    */
   private synchronized com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule currentRule() {
      // The rule sorted last is the current one.
      return rules.isEmpty() ? null : (com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule)rules.last();
   }

   /**
    * Compares the derived modes, not the rule objects, so replacing a rule with one of the same
    * mode code fires nothing. A null rule counts as ALLOW_ALL, so going from no rule to a code-1
    * rule is also silent.
    */
   private void notifyModeChange(com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule before, com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule after) {
      assert !Thread.holdsLock(this); // prevent dead lock
      PrivacyMode beforeMode = modeOf(before);
      PrivacyMode afterMode = modeOf(after);
      if (beforeMode != afterMode) {
         for (PrivacyChangeListener listener : (CopyOnWriteArrayList<PrivacyChangeListener>) listeners) {
            listener.onModeChanged(this, beforeMode, afterMode);
         }
      }
   }

   private PrivacyMode modeOf(com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule rule) {
      return (rule == null) ? PrivacyMode.ALLOW_ALL : modeFromCode(rule.getModeCode());
   }

   /**
    * The mapping is the inverse of codeOf. For example, code 3 gives ALLOW_ALLOWED, and any
    * unmapped code such as 0 or 7 falls back to ALLOW_ALL instead of failing.
    */
   private PrivacyMode modeFromCode(int code) {
      if (code == 1) {
         return PrivacyMode.ALLOW_ALL;
      }
      else if (code == 3) {
         return PrivacyMode.ALLOW_ALLOWED;
      }
      else if (code == 2) {
         return PrivacyMode.BLOCK_ALL;
      }
      else if (code == 4) {
         return PrivacyMode.BLOCK_BLOCKED;
      }
      else if (code == 5) {
         return PrivacyMode.ALLOW_BUDDIES;
      }
      else
         return PrivacyMode.ALLOW_ALL;
   }

   /**
    * Returns a new HashSet on each call, so the before and after snapshots in runAndNotify never
    * share state. Duplicate names collapse into one element.
    */
   public synchronized Set getBlockedBuddies() {
      Set set = new HashSet();
      for (com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry entry : (List<com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry>) blockedEntries) {
         set.add(new ScreenName(entry.getName()));
      }
      return set;
   }

   public synchronized Set getAllowedBuddies() {
      Set set = new HashSet();
      for (com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed : (List<com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry>) allowedEntries) {
         set.add(new ScreenName(allowed.getName()));
      }
      return set;
   }

   /**
    * The lock is reentrant, so the nested synchronized getMode call here does not block.
    */
   public synchronized Set getActiveBlocked() {
      if (getMode() == PrivacyMode.BLOCK_BLOCKED) {
         return getBlockedBuddies();
      }
      else {
         // Returns the shared immutable empty set, so callers must not modify the result.
         return Collections.EMPTY_SET;
      }
   }

   public synchronized Set getActiveAllowed() {
      if (getMode() == PrivacyMode.ALLOW_ALLOWED) {
         return getAllowedBuddies();
      }
      else {
         return Collections.EMPTY_SET;
      }
   }

   /**
    * Sends an add command only. The blocked set does not change until the corresponding entry
    * event arrives through onEntryAdded.
    */
   public void blockBuddy(ScreenName buddy) {
      int id = connection.allocateItemId(3, 0);
      com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry entry = new com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry(buddy.getName(), id);
      connection.sendCommand(new RuleAddPacket(entry.toItem()));
   }

   public void allowBuddy(ScreenName buddy) {
      int id = connection.allocateItemId(2, 0);
      com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed = new com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry(buddy.getName(), id);
      connection.sendCommand(new RuleAddPacket(allowed.toItem()));
   }

   /**
    * Collects every stored entry whose name equals the buddy and sends them all in one command. If
    * the buddy is not in the list, the command carries an empty list.
    */
   public synchronized void unblockBuddy(ScreenName buddy) {
      List list = blockedEntriesOf(buddy);
      connection.sendCommand(new SsiModifyItemsCmd(list));
   }

   public void unallowBuddy(ScreenName buddy) {
      List list = allowedEntriesOf(buddy);
      connection.sendCommand(new SsiModifyItemsCmd(list));
   }

   /**
    * Compares ScreenName objects rather than raw strings, so the match follows ScreenName.equals.
    */
   private synchronized List blockedEntriesOf(ScreenName buddy) {
      List list = new ArrayList();
      for (com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry entry : (List<com.zalrelix.eim.service.oscar.protocol.items.BlockedEntry>) blockedEntries) {
         if (new ScreenName(entry.getName()).equals(buddy)) {
            list.add(entry.toItem());
         }
      }
      return list;
   }

   private synchronized List allowedEntriesOf(ScreenName buddy) {
      List list = new ArrayList();
      for (com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry allowed : (List<com.zalrelix.eim.service.oscar.protocol.items.AllowedEntry>) allowedEntries) {
         if (new ScreenName(allowed.getName()).equals(buddy)) {
            list.add(allowed.toItem());
         }
      }
      return list;
   }

   /**
    * Builds a new rule with a freshly allocated id and sends it as a RuleAddPacket when there is
    * no rule yet. Otherwise it copies the current highest-id rule, changes only its mode code and
    * sends an SsiAddItemsCmd. For example, setMode(ALLOW_BUDDIES) sends code 5. The local mode
    * changes only once the resulting event arrives.
    */
   public void setMode(PrivacyMode mode) {
      Assertions.checkNotNull(mode, "mode");
      int code = codeOf(mode);
      SsiItemListCmd cmd;
      com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule rule = currentRule();
      if (rule == null) {
         int id = connection.allocateItemId(4, 0);
         com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule newRule = new com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule(id, code, 0L);
         cmd = new RuleAddPacket(newRule.toItem());
      }
      else {
         // Use the original rule as template for the new one:
         com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule newRule = new com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule(rule);
         newRule.setModeCode(code);
         // Modify the privacy rule
         cmd = new SsiAddItemsCmd(newRule.toItem());
      }
      connection.sendCommand(cmd);
   }

   /**
    * Inverse of modeFromCode. For example, BLOCK_BLOCKED maps to 4, which modeFromCode maps back
    * to BLOCK_BLOCKED.
    */
   private int codeOf(PrivacyMode mode) {
      if (mode == PrivacyMode.ALLOW_ALL) {
         return 1;
      }
      else if (mode == PrivacyMode.ALLOW_ALLOWED) {
         return 3;
      }
      else if (mode == PrivacyMode.ALLOW_BUDDIES) {
         return 5;
      }
      else if (mode == PrivacyMode.BLOCK_ALL) {
         return 2;
      }
      else if (mode == PrivacyMode.BLOCK_BLOCKED) {
         return 4;
      }
      else
         throw new IllegalStateException("invalid privacy mode " + mode);
   }

   /**
    * addIfAbsent ignores a listener that is already registered, so registering the same listener
    * twice still delivers each event once.
    */
   public void addListener(PrivacyChangeListener listener) {
      listeners.addIfAbsent(listener);
   }

   public void removeListener(PrivacyChangeListener listener) {
      listeners.remove(listener);
   }

   /**
    * Takes no rule and empty sets as the before state, so every current blocked or allowed name is
    * reported as a difference. A mode event fires only if the current mode is not ALLOW_ALL; for
    * example, a code-4 rule reports ALLOW_ALL to BLOCK_BLOCKED.
    */
   public void registerListener(PrivacyChangeListener listener) {
      com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule before = null;
      HashSet blockedBefore = new HashSet(0);
      HashSet allowedBefore = new HashSet(0);
      com.zalrelix.eim.service.oscar.protocol.items.PrivacyRule after = null;
      Set blockedAfter = null;
      Set allowedAfter = null;
      // The listener is added in the same locked block that takes the snapshot, so no entry event
      // can be applied between registering and reading the state.
      synchronized (this) {
         addListener(listener);
         after = currentRule();
         blockedAfter = getBlockedBuddies();
         allowedAfter = getAllowedBuddies();
      }
      notifyModeChange(before, after);
      notifyBlocked(blockedBefore, blockedAfter);
      notifyAllowed(allowedBefore, allowedAfter);
   }

   /**
    * Receives the blocked-set differences from NotificationHelper and forwards them to every
    * listener, outside the lock, converting the before and after collections to sets first.
    */
   private class BlockedNotifier implements NotifierCallback {
      public void notifyBlockedAdded(Collection before, Collection after, ScreenName buddy) {
         assert !Thread.holdsLock(PrivacyManagerImpl.this);
         Set oldSet = Assertions.toSet(before);
         Set newSet = Assertions.toSet(after);
         for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((PrivacyChangeListener)it.next()).onAllowedChanged(PrivacyManagerImpl.this, oldSet, newSet, buddy);
         }
      }

      public void notifyBlockedRemoved(Collection before, Collection after, ScreenName buddy) {
         assert !Thread.holdsLock(PrivacyManagerImpl.this);
         Set oldSet = Assertions.toSet(before);
         Set newSet = Assertions.toSet(after);
         for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((PrivacyChangeListener)it.next()).onBlockedChanged(PrivacyManagerImpl.this, oldSet, newSet, buddy);
         }
      }

      /**
       * Nothing to report in this case, so the callback does nothing.
       */
      public void onEmpty(Collection before, Collection after) {
         // ignored
      }

      public void onRemoved(Collection before, Collection after, Object value) {
         notifyBlockedRemoved(before, after, (ScreenName)value);
      }

      public void onAdded(Collection before, Collection after, Object value) {
         notifyBlockedAdded(before, after, (ScreenName)value);
      }
   }

   /**
    * Receives the allowed-set differences and forwards them to every listener, outside the lock,
    * with the before and after collections converted to sets.
    */
   private class AllowedNotifier implements NotifierCallback {
      public void notifyAllowedAdded(Collection before, Collection after, ScreenName buddy) {
         assert !Thread.holdsLock(PrivacyManagerImpl.this);
         Set oldSet = Assertions.toSet(before);
         Set newSet = Assertions.toSet(after);
         for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((PrivacyChangeListener)it.next()).onAllowedUpdated(PrivacyManagerImpl.this, oldSet, newSet, buddy);
         }
      }

      public void notifyAllowedRemoved(Collection before, Collection after, ScreenName buddy) {
         assert !Thread.holdsLock(PrivacyManagerImpl.this);
         Set oldSet = Assertions.toSet(before);
         Set newSet = Assertions.toSet(after);
         for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((PrivacyChangeListener)it.next()).onBlockedUpdated(PrivacyManagerImpl.this, oldSet, newSet, buddy);
         }
      }

      public void onEmpty(Collection before, Collection after) {
         // ignored
      }

      public void onRemoved(Collection before, Collection after, Object value) {
         notifyAllowedRemoved(before, after, (ScreenName)value);
      }

      public void onAdded(Collection before, Collection after, Object value) {
         notifyAllowedAdded(before, after, (ScreenName)value);
      }
   }
}
