/*
 * Keeps an n:n relation as two mirrored one-way relations, one keyed by source and one by target,
 * so lookups in either direction are a map access rather than a scan. Each add or remove changes
 * the forward side first and then the backward side. If the backward change fails, the forward
 * change is undone and IllegalStateException is thrown. When the consistency flag is set, the pair
 * counts of both sides are compared before and after each change.
 */
package com.zalrelix.eim.util.relation;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
* Cardinality is [n:n] unless where noted.
* <p>
* Implemented as two maps of Sets.
* <table><tr><td> The maps are used as:</td></tr>
* <tr><td>'from' key: map(from -> [to list]) </td></tr>
* <tr><td><tt>look up all 'to' keys from the 'from' key</tt></td></tr>
* <tr><td><br>'to' key: map(to -> [from_i list])</td></tr>
* <tr><td><tt>look up all 'from_i' keys from the 'to' key</tt></td></tr>
* </table>
*/

public final class BidirectionalRelation
	implements Relation
{

	/**
	 * Takes the switch from OneWayRelation, so these checks run exactly when that class's logging
	 * tag is on.
	 */
	private static final boolean checkSync = OneWayRelation.checkConsistency;
	private final OneWayRelation forward;
	private final OneWayRelation backward;

	public BidirectionalRelation(CollectionFactory factory)
	{
		this.forward = new OneWayRelation(factory);
		this.backward = new OneWayRelation(factory);
	}
	private BidirectionalRelation(BidirectionalRelation other)
	{
		this.forward = other.forward.copy();
		this.backward = other.backward.copy();
	}
	public final void clear()
	{
		this.forward.clear();
		this.backward.clear();
	}
	/**
	 * Compares only total pair counts: forward {a:[x,y]} and backward {x:[a], y:[a]} both give 2,
	 * and equal counts do not prove equal contents.
	 */
	private void checkSynchronized()
	{
		if (false == checkSync) return;
		int sz12 = this.forward.size();
		int sz21 = this.backward.size();
		if (sz12 != sz21) {
			throw new IllegalStateException("Unsynchronized relations sizes: "+sz12+"!="+sz21+":\n"
				+ "\n\tRelation12:\n" + this.forward + "\n\tRelation21:\n" + this.backward);
		}
	}
	/**
	 * A duplicate pair makes the forward add throw EIMExceptionContainer before the backward side
	 * is touched, so nothing needs undoing in that case.
	 */
	public final void addRelation(NameBase from,	NameBase to)
		throws EIMExceptionContainer
	{
		checkSynchronized();
		this.forward.addRelation(from, to);
		try {
			this.backward.addRelation(to, from);
		} catch (EIMExceptionContainer ex) {
			this.forward.removeRelation(from, to);
			throw new IllegalStateException("Unsynchronized relation on add: "+from+"->"+to+":\n" + this);
		}
		checkSynchronized();
	}
	public final int removeRelation(NameBase from,	NameBase to)
		throws EIMExceptionContainer
	{
		checkSynchronized();
		// sz is the number of targets left for from after the removal, so 0 means from has no
		// pairs left.
		int sz = this.forward.removeRelation(from, to);
		try {
			this.backward.removeRelation(to, from);
		} catch (EIMExceptionContainer ex) {
			this.forward.addRelation(from, to);
			throw new IllegalStateException("Unsynchronized relation on remove: "+from+"->"+to+":\n" + this);
		}
		if (checkSync) {
			checkSynchronized();
			int tst = countFrom(from);
			if (sz != tst) {
				if (OneWayRelation.logEnabled) EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL, "Unsynchronized relation: " + this, false);
				throw new IllegalStateException("Unsynchronized relation count: "+sz+"!="+tst+" for "+from + ":\n" + this);
			}
		}
		return sz;
	}

	public Set removeAllFrom(NameBase from)
		throws EIMExceptionContainer
	{
		// Throws EIMExceptionContainer when from has no pairs; otherwise each returned target
		// still lists from on the backward side and is cleared there one by one.
		Set tos = this.forward.removeAllFrom(from);
		for (Iterator it = tos.iterator(); it.hasNext(); ) {
			this.backward.removeRelation((NameBase)it.next(), from);
		}
		return tos;
	}
	public Set removeAllTo(NameBase to)
		throws EIMExceptionContainer
	{
		Set froms = this.backward.removeAllFrom(to);
		for (Iterator it = froms.iterator(); it.hasNext(); ) {
			this.forward.removeRelation((NameBase)it.next(), to);
		}
		return froms;
	}

	public Set getDomain()
	{
		return forward.getDomain();
	}
	public Set getRange()
	{
		return backward.getDomain();
	}

	public Enumeration getRelated(NameBase from)
		throws EIMExceptionContainer
	{
		return forward.getRelated(from);
	}
	/**
	 * Reads the backward map directly, where OneWayRelation has to scan every entry to answer the
	 * same question.
	 */
	public Enumeration	getInverseRelated(NameBase to)
		throws EIMExceptionContainer
	{
		return backward.getRelated(to);
	}

	public boolean holdsForAll(RelationFilter filter)
	{
		// must be consistent so we must test one side only
		return forward.holdsForAll(filter);
	}
	public void checkRelation(NameBase from, NameBase to)
		throws EIMExceptionContainer
	{
		forward.checkRelation(from, to);
	}

	public int countFrom(NameBase from)
	{
		return this.forward.countFrom(from);
	}
	public int countTo(NameBase to)
	{
		return this.backward.countFrom(to);
	}
	public final int size()
	{
		checkSynchronized();
		return forward.size();
	}
	/**
	 * Both sides get their own maps and sets, so later changes to either relation leave the other
	 * unchanged; the NameBase elements themselves are shared.
	 */
	public BidirectionalRelation copy() {
		return new BidirectionalRelation(this);
	}
	public String toString() {
		// size may throw IllegalStateException when sync checks are on and the sides differ.
		if (0>= size()) {
			return "<empty>";
		}
		return "\n\tRelation12:\n" + forward + 
			"\n\tRelation21:\n" + backward;
	}
}
