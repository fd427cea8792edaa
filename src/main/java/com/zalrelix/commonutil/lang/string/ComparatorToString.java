package com.zalrelix.commonutil.lang.string;

import java.util.Comparator;

/**
 * A strings comparator that permit to choose case dependency (ignore case option) and descending order,
 *   share informations of its configuration state and can be made immutable.<br/>
 * <br/>
 * @param <T> in order tu support other classes using its {@link Object#toString()} to get their strings to
 *        be compared.
 */
public final class ComparatorToString<T> implements Comparator<T>
{
	/**
	 * Set at construction. When true, both setters throw IllegalStateException.
	 */
	private final boolean immutable;

	private boolean ignoreCase;

	private boolean descending;


	public ComparatorToString(final boolean ignoreCase, final boolean descending, final boolean immutable)
	{
		this.ignoreCase = ignoreCase;
		this.descending = descending;
		this.immutable = immutable;
	}

	/**
	 * Share if its parameters wont be (and have not been) modified.
	 * @return false if {@link #ignoreCase} and/or {@link #descending} may be changed or true if they are decleared
	 *         as unmodifiable
	 */
	public boolean isImmutable() { return this.immutable; }

	/**
	 * Share if this comparator (String::compareTo()) is dependent, or not, of the case (Upper separated of lower case.
	 * @return true is this comparator is not case depending else false
	 */
	public boolean isIgnoreCase() { return this.ignoreCase; }

	/**
	 * Set if this comparator is not case dependent or not.
	 * @param ignoreCase true to set the comparator as not case depending; or false to do as case dependent
	 * @return last value or ignoreCase
	 * @throws IllegalStateException if this class is declared as immutable
	 */
	public boolean setIgnoreCase(final boolean ignoreCase) throws IllegalStateException
	{
		if ( this.immutable )
			throw new IllegalStateException("Comparator is immutable");

		final boolean lastIgnoreCase = this.ignoreCase;
		this.ignoreCase = ignoreCase;
		return lastIgnoreCase;
	}//. /*setIgnoreCase(boolean)*/


	/**
	 * Share if this comparator will compare in order descendant (z-a) of ascendant (a-z)
	 * @return true if it is ordered descending else false otherwise.
	 */
	public boolean isDescending() { return this.descending; }

	/**
	 * Set if this comparator must compare elements in rising or descending order.
	 * @param reverse is set to true if descending order is required
	 * @return last setted value to this parameter
	 * @throws IllegalStateException if this class is declared as immutable
	 */
	public boolean setDescending(final boolean reverse) throws IllegalStateException
	{
		if ( this.immutable )
			throw new IllegalStateException("Comparator is immutable");

		final boolean lastDescending = this.descending;
		this.descending = reverse;

		return lastDescending;
	}//. /*setDescending(boolean)*/ *


	@Override
	public int compare(final T objLeft, final T objRight)
	{
		// The same reference, including both null, gives 0. A single null reaches toString() and
		// throws NullPointerException.
		if ( objLeft == objRight )// Same instances
			return 0;

		final String strLeft = objLeft.toString(),
							strRight = objRight.toString();
		int iterResult = 0;

		if ( ignoreCase )
		{
			iterResult = strLeft.compareToIgnoreCase(strRight);
			// Strings that are equal ignoring case fall back to the case-sensitive order, so "Ab"
			// and "ab" are not reported equal: 'A' (65) sorts before 'a' (97).
			if ( 0 == iterResult )// Equal ignoring case
			{// Fall back to the case sensitive order
				iterResult = strLeft.compareTo(strRight);
			}// --if ( 0 == iterResult )
		}// --if ( ignoreCase )

		else// Not ignore case passed
			iterResult = strLeft.compareTo(strRight);

		/// Last order modification -- eventually reverse both indexes when order is descendant
		if ( descending && 0 != iterResult )// Reverse order when is descending one
			iterResult *= -1;// Symetic compare when data is reversed

		// String comparison returns a char or length difference, never Integer.MIN_VALUE, so the
		// negation above cannot overflow.
		return iterResult;
	}// -/compare(Object, Object)

}// --ComparatorToString
