package com.zalrelix.eim.util.exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Argument checks and defensive copies.
 */
public final class Assertions
{
	private Assertions()
	{
	}

	/**
	 * @throws NullPointerException named after the argument if obj is null
	 */
	public static void checkNotNull(Object obj, String name)
	{
		if (obj == null)
		{
			throw new NullPointerException(name);
		}
	}

	/**
	 * @return obj, after checking it is not null
	 */
	public static <T> T requireNonNull(T obj, String name)
	{
		checkNotNull(obj, name);
		return obj;
	}

	/**
	 * @return an unmodifiable copy of items as list, after checking it is not null
	 */
	public static List requireNonNull(Collection items, String name)
	{
		checkNotNull(items, name);
		return immutableList(items);
	}

	/**
	 * @throws IllegalArgumentException if value is less than min
	 */
	public static void requireAtLeast(long value, String name, long min)
	{
		if (value < min)
		{
			throw new IllegalArgumentException(name + " must be at least " + min + ": " + value);
		}
	}

	/**
	 * @return unmodifiable copy of items, so later changes of items don't show through
	 */
	public static List immutableList(Collection items)
	{
		return Collections.unmodifiableList(new ArrayList(items));
	}

	/**
	 * @return unmodifiable view of list
	 */
	public static List unmodifiableList(List list)
	{
		return Collections.unmodifiableList(list);
	}

	/**
	 * @return unmodifiable copy of items as set, in the order of items
	 */
	public static Set toSet(Collection items)
	{
		return Collections.unmodifiableSet(new LinkedHashSet(items));
	}
}
