/*
 * Stores an n:n relation as a map from each source key to the set of its targets, built by the
 * given factory. No entry holds an empty set: removals drop a key once its set empties, and
 * readers that meet an empty set throw IllegalStateException. Lookups by source take one map
 * access, while lookups by target, range and size scan every entry. Detailed logging and the extra
 * count check both depend on one logger tag read once at class load.
 */
package com.zalrelix.eim.util.relation;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.util.ByteUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Cardinality is [n:n] unless where noted.
* <p>
* Implemented as a map of one Set each:
* 'from' key -> [to list], to look up all 'to' keys from the 'from' key.
*/
public final class OneWayRelation
	implements Relation
{
	/**
	 * Read once when the class initializes, so changing the tag later does not affect these flags.
	 */
	static final boolean logEnabled = EIMLogger.getLogger().getTag("LogCLDatabase", false);
	static final boolean checkConsistency = (logEnabled)? true : false;

	private final CollectionFactory factory;
	private final Map relations;

	public OneWayRelation(CollectionFactory factory) {
		this.factory = factory;
		relations = factory.newMap(4);
	}
	/**
	 * Copies the map and each target set into new collections from the same factory, so the copy
	 * can be changed without touching the original.
	 */
	private OneWayRelation(OneWayRelation other)
	{
		this.factory = other.factory;
		this.relations = other.factory.newMap(other.relations.size());
		for (Iterator it = other.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry)it.next();
			Set to = other.factory.newSet(((Set)entry.getValue()).size());
			to.addAll((Set)entry.getValue());
			this.relations.put(entry.getKey(), to);
		}
	}

	public final void clear()
	{
		relations.clear();
	}
	/**
	 * A freshly created set gets its first element straight away in addRelation, so this never
	 * leaves an empty set behind.
	 */
	private Set getOrCreate(NameBase from)
	{
		Set to = (Set)relations.get(from);
		if (null== to) {
			to = factory.newSet(4);
			relations.put(from, to);			
		}
		return to; 
	}
	private Set getExisting(NameBase from)
		throws EIMExceptionContainer
	{
		Set to = (Set)relations.get(from);
		if (null== to) {
			throw new EIMExceptionContainer(23, from, null); // from key %1 does not exist
		}
		if (0>= to.size()) {
			throw new IllegalStateException("Empty relation key" + from); 
		}
		return to; 
	}

	public final void addRelation(NameBase from,	NameBase to)
		throws EIMExceptionContainer
	{
		if (false == getOrCreate(from).add(to)) {
			throw new EIMExceptionContainer(22, from, to); // relation %1->%2 exists
		}
		if (logEnabled) log("Add relation: "+from+"->"+to);
	}
	public final int removeRelation(NameBase from,	NameBase to)
		throws EIMExceptionContainer
	{
		// Throws if from has no targets, before anything is changed.
		Set toList = getExisting(from);
		if (false == toList.remove(to)) {
			throw new EIMExceptionContainer(21, from, to); // relation %1->%2 does not exist
		}
		if (logEnabled) log("Remove relation: "+from+"->"+to);
		// Example: with a:[x,y], removing a->x returns 1; removing a->y then returns 0 and drops
		// key a.
		int sz = toList.size();
		if (0>= sz) {
			relations.remove(from);
			if (logEnabled) log("Remove empty relation for : "+from);
		}
		if (checkConsistency) {
			// After the key is dropped, countFrom returns 0, which matches an sz of 0.
			int tst = countFrom(from);
			if (sz != tst) {
				if (logEnabled) EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL, "Unsynchronized relation: " + this, false);
				throw new IllegalStateException("Unsynchronized relation count: "+sz+"!="+tst+" for "+from);
			}
		}
		return sz;
	}
	public Set removeAllFrom(NameBase from)
		throws EIMExceptionContainer
	{
		// Hands the stored set itself to the caller, detached from this relation.
		Set tos = (Set)relations.remove(from);
		if (null== tos) {
			throw new EIMExceptionContainer(23, from, null); // from key %1 does not exist
		}
		if (logEnabled) log("Remove all relations for : "+from);
		return tos;
	}
	/**
	 * Unlike removeAllFrom, this does not throw for an unknown key; it scans every entry and
	 * returns an empty set if to appears nowhere.
	 */
	public Set removeAllTo(NameBase to)
		throws EIMExceptionContainer
	{
		Iterator it = relations.entrySet().iterator();
		Set froms = this.factory.newSet(2);
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			NameBase from = (NameBase) entry.getKey();
			if (true == ((Set)entry.getValue()).remove(to)) {
				froms.add(from);
				if (logEnabled) log("Remove relation: "+from+"->"+to);				
			}
			// Removal goes through the iterator so the map can shrink while it is being walked.
			if (0>= ((Set)entry.getValue()).size()) {
				it.remove();
				if (logEnabled) log("Remove empty relation: "+from);								
			}
		}
		return froms;
	}

	public Set getDomain()
	{
		// Live view of the map's keys, not a copy.
		return relations.keySet();
	}
	public Set getRange()
	{
		// Builds a new union of all target sets on each call, so its cost grows with the total
		// number of pairs.
		Set result = this.factory.newSet(2);
		for (Iterator it = relations.values().iterator(); it.hasNext(); ) {
			Set entry = (Set)it.next();
			result.addAll(entry);
		}
		return result;
	}

	public Enumeration getRelated(NameBase from)
		throws EIMExceptionContainer
	{
		Set tos = (Set)relations.get(from);
		if (null== tos) {
			return ByteUtil.emptyEnumeration();
		}
		if (0>= tos.size()) {
			throw new IllegalStateException("Empty relation key" + from); 
		}
		return Collections.enumeration(tos);
	}
	/**
	 * No map keyed by target exists here, so each entry's set is tested for to.
	 */
	public Enumeration	getInverseRelated(NameBase to)
	{
		if (0>= this.relations.size()) {
			return ByteUtil.emptyEnumeration();
		}
		Collection result = this.factory.newSet(8);
		for (Iterator it = this.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry from = (Map.Entry) it.next();
			if (((Set)from.getValue()).contains(to)) {
				result.add(from.getKey());
			}
		}
		return Collections.enumeration(result);
	}

	/**
	 * Stops at the first pair the filter rejects; an empty relation passes.
	 */
	public boolean holdsForAll(RelationFilter filter)
	{
		if (0>= this.relations.size()) {
			return true;
		}
		for (Iterator it = this.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry)it.next();
			NameBase from = (NameBase)entry.getKey();
			for (Iterator itTo = ((Set)entry.getValue()).iterator(); itTo.hasNext(); ) {
				Object to = itTo.next();
				if (false == filter.accept(from, to)) {
					return false;
				}
			}
		}
		return true;
	}
	public void checkRelation(NameBase from, NameBase to)
		throws EIMExceptionContainer
	{
		Set toList = getExisting(from);
		if (false == toList.contains(to)) {
			throw new EIMExceptionContainer(21, from, to); // relation %1->%2 does not exist
		}
	}

	public final int countFrom(NameBase from)
	{
		Set to = (Set)relations.get(from);
		if (null== to) {
			return 0;
		}
		if (0== to.size()) {
			throw new IllegalStateException("Empty relation list for " + from); 
		}
		return to.size();
	}
	public final int countTo(NameBase to)
	{
		if (0>= this.relations.size()) {
			return 0;
		}
		int sz = 0;
		for (Iterator it = this.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry from = (Map.Entry)it.next();
			// Each set holds a target at most once, so this counts the pairs ending at to.
			if (((Set)from.getValue()).contains(to)) {
				++sz;
			}
		}
		return sz;
	}
	/**
	 * Sums the set sizes: {a:[x,y], b:[x]} gives 3.
	 */
	public final int size()
	{
		if (0>= this.relations.size()) {
			return 0;
		}
		int sz = 0;
		for (Iterator it = this.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry from = (Map.Entry)it.next();
			sz += ((Set)from.getValue()).size();
		}
		return sz;
	}
	public OneWayRelation copy() {
		return new OneWayRelation(this);
	}
	public String toString()
	{
		if (0>= this.relations.size()) {
			return "<empty>";
		}
		// checkConsistency equals logEnabled, so this branch is taken whenever logging is off; it
		// reports the number of source keys, so {a:[x,y]} prints Size=1 although size() is 2.
		if (false == checkConsistency && false == logEnabled) {
			return "Size="+this.relations.size();
		}
		// Each source becomes a tab-indented line such as "a: x,y", with no newline after the last
		// one.
		StringBuilder str = new StringBuilder(this.relations.size()*32);
		for (Iterator it = this.relations.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry from = (Map.Entry)it.next();
			str.append("\t\t").append(from.getKey()).append(": ");
			Iterator itTo = ((Set)from.getValue()).iterator();
			while (itTo.hasNext()) {
				str.append(itTo.next());
				if (itTo.hasNext()) {
					str.append(',');
				}
			}
			if (true == it.hasNext()) {
				str.append('\n');
			}
		}
		return str.toString();
	}

	private static final void log(String msg) {
		EIMLogger.getLogger().traceInfo(EIMLogger.Loc.GLOBAL, msg);
	}
}
