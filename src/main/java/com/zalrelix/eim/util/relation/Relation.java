package com.zalrelix.eim.util.relation;

import com.zalrelix.eim.model.NameBase;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;
import java.util.Set;

/**
* Cardinality is [n:n] unless where noted.
* <p>
*/
public interface Relation
{
	/**
	 * Predicate over one pair, used by holdsForAll.
	 */
	public interface RelationFilter
	{
		public boolean accept(Object from, Object to);
	}

	public void clear();
	public void addRelation(NameBase from, NameBase to)
		throws EIMExceptionContainer;
	/**
	 * In both implementations the result is the number of 'to' keys still linked from 'from', so 0
	 * means the key was dropped.
	 */
	public int removeRelation(NameBase from, NameBase to)
		throws EIMExceptionContainer;

	/** Remove relations by From key
	 * @param from
	 * @return set of destinations
	 * @throws EIMExceptionContainer
	 */
	public Set removeAllFrom(NameBase from)
		throws EIMExceptionContainer;
	/** Remove relations by To key
	 * @param to
	 * @return set of from's
	 * @throws EIMExceptionContainer
	 */
	public Set removeAllTo(NameBase to)
		throws EIMExceptionContainer;
	/* get set of all 'from' keys
	 * @return set of 'from' keys
	 */
	public Set getDomain();
	/** get set of all 'to' keys.
	 * For 1Way return a set of all unique values in relations
	 * For 2Way return set of 'to' keys
	 * @return set of 'to' keys
	 */
	public Set getRange()
		throws EIMExceptionContainer;

	/** get all related keys from the 'from' key
	 * @param from
	 * @return empty enumeration or 'to' keys
	 */
	public Enumeration	getRelated(NameBase from)
		throws EIMExceptionContainer;
	/** get all 'from' keys related with the same 'to' key
	 * @param to
	 * @return empty enumeration or 'from' keys
	 */
	public Enumeration	getInverseRelated(NameBase to)
		throws EIMExceptionContainer;

	/** Check whether the filter accepts every pair of the relation.
	 * @param filter
	 * @return true if every pair is accepted or the relation is empty
	 */
	public boolean holdsForAll(RelationFilter filter);
	/** Assert a element of the relation
	 * @param from
	 * @param to
	 * @throws EIMExceptionContainer if relation does not exist
	 */
	public void checkRelation(NameBase from, NameBase to)
		throws EIMExceptionContainer;

	/** Count links from a relation key
	 * Count of 'to's'
	 * @param from
	 * @return size of relations
	 */
	public int countFrom(NameBase from);
	/** Count links to a key
	 * Count of inverse 'from's'
	 * @param to
	 * @return size of inverse relations
	 */
	public int countTo(NameBase to);
	/** Count all pairs of the relation
	 * @return number of all 'from'->'to' pairs
	 */
	public int size();

	/** Make a copy of the relation
	 * @return copy of the relation object
	 */
	public Relation copy();
}
