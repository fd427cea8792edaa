/*
 * Creates the collections as LinkedHashMap and LinkedHashSet when ordered is true, so relations
 * iterate in insertion order, and as HashMap and HashSet otherwise.
 */
package com.zalrelix.eim.util.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class OrderedCollectionFactory
	implements CollectionFactory
{
	private final boolean ordered;

	public OrderedCollectionFactory(boolean ordered)
	{
		this.ordered = ordered;
	}

	public final Map newMap(int capacity)
	{
		return (ordered)? new LinkedHashMap(capacity) : new HashMap(capacity);
	}

	public final Set newSet(int capacity)
	{
		return (ordered)? new LinkedHashSet(capacity) : new HashSet(capacity);
	}

	/**
	 * The copy holds the same key and value references as other; nested collections are not
	 * duplicated.
	 */
	public final Map copyMap(Map other)
	{
		return (ordered)? new LinkedHashMap(other) : new HashMap(other);
	}

	public final Set copySet(Set other)
	{
		return (ordered)? new LinkedHashSet(other) : new HashSet(other);
	}
}
