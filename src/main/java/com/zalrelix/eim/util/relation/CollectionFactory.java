/*
 * Supplies the maps and sets that relations store their data in, either fresh with a capacity hint
 * or copied.
 */
package com.zalrelix.eim.util.relation;

import java.util.Map;
import java.util.Set;

/**
* Creates Map and Set implementations
*/
public interface CollectionFactory
{
	public Map newMap(int capacity);
	public Set newSet(int capacity);
	public Map copyMap(Map other);
	public Set copySet(Set other);
}
