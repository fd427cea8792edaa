package com.zalrelix.commonutil.lang.string;

import java.util.NoSuchElementException;

/**
 * Iterates a string by each Unicode character code (code point) on it, forward or backward.
 * The position of the iteration is the char offset within the string.
 */
public class IteratorString
{
	/** String to be iterated by its code-points (/Unicode characters) */
	private final String str;

	/** Length (in chars) of the iterated string */
	private final int size;

	/**
	 * Is set to true if the iteration goes backwards, from the last char of the string
	 * down to the first one; false to go from 0 up to the length of the string -1
	 */
	private final boolean reverse;

	/**
	 * Absolute index (of 'str') which the next iteration is refering currently
	 */
	private int position;


	/**
	 * Standard Constructor
	 * 
	 * @param str is a string that will be iteratived by its codes constituing it.<br>
	 *              Note: A copy of this.str will be not created since String class is immutable.
	 * @param reverse is a boolean to determind if the order of iteration must be from the begining of the list
	 *                (for example "ABC" has code codepoints in this order: [A=65,B=66,C=67]).<br>
	 *                So, for a 'reverse=false', calling next() will return 'A' on first call,
	 *                next time will return 'B', the next time will return 'C', and then hasNext() will return
	 *                false. <br>For a reverse value of 'true' the string is read
	 *                backwars (i.e. from the last character to the first).
	 * @throws NullPointerException if 'str' is null
	 */
	public IteratorString(final String str, final boolean reverse) throws NullPointerException
	{
		// This check runs before str.length(). The substring constructors throw from substring()
		// instead when str is null.
		if ( null == str )
			throw new NullPointerException("strIn");

		this.str = str;
		this.reverse = reverse;

		// size counts chars, not code points: "a" followed by U+1F600 has size 3 but holds two
		// code points. For an empty string, position starts at -1 in reverse and 0 forward, and
		// hasNext() is false either way.
		this.size = str.length();

		/* Start by the lowest offset if the reading is to be done in ascending direction,
		 * or from the last one (relative offset) in descending mode. */
		this.position = ( this.reverse ) ? (this.size-1) : 0;
	}//. /*ctor(String, boolean)*/ *


	/**
	 * Standard Constructor, iterating forward
	 * 
	 * @param str is a string that will be iteratived by its codes constituing it.
	 * @throws NullPointerException if 'str' is null
	 */
	public IteratorString(final String str) throws NullPointerException
	{
		this(str, false);
	}//. /*ctor(String)*/ *


	/**
	 * Standard Constructor, iterating forward
	 * 
	 * @param str is a string whose substring will be iteratived by its codes constituing it.
	 * @param begin is the offset in 'str' to begin the iteration
	 * @param end is the offset in 'str' to is the last element of the iteration (not included, so a call
	 *            to {@link #hasNext()} after it will return false).
	 *            Note: if 'begin' equals 'end', {@link #hasNext()} function will <b>ever</b> return false.
	 * @throws NullPointerException if 'str' is null
	 * @throws IndexOutOfBoundsException (inherited) if 'begin' and 'end' and not in range [0,original_string.size]
	 */
	public IteratorString(final String str, final int begin, final int end)
									throws NullPointerException, IndexOutOfBoundsException
	{
		// Only the substring is iterated, so getPosition() is an offset into it, not into the
		// original str. substring throws IndexOutOfBoundsException when begin > end or a bound
		// lies outside the string.
		this(str.substring(begin, end));
	}//. /*ctor(String, int, int)*/ *


	/**
	 * Standard Constructor
	 * 
	 * @param str is a string whose substring will be iteratived by its codes constituing it.
	 * @param begin is the offset in 'str' to begin the iteration
	 * @param end is the offset in 'str' to is the last element of the iteration (not included, so a call
	 *            to {@link #hasNext()} after it will return false).
	 *            Note: if 'begin' equals 'end', {@link #hasNext()} function will <b>ever</b> return false.
	 * @param reverse is true to iterate the substring backwards (from the last character to the first).
	 * @throws NullPointerException if 'str' is null
	 * @throws IndexOutOfBoundsException (inherited) if 'begin' and 'end' and not in range [0, string.size]
	 */
	public IteratorString(final String str, final int begin, final int end,
	                      final boolean reverse) throws NullPointerException, IndexOutOfBoundsException
	{
		this(str.substring(begin, end), reverse);
	}//. /*ctor(String, int, int, boolean)*/ *


	/**
	 * Test if still (at least) one character is in line (and so is not at the end) to iterate the string by it.
	 * @return true if exists yet at least one character to be iterated (and so, if the next calling
	 *         to {@link #next()} won't trown a {@link NoSuchElementException}) or false if not.
	 */
	public boolean hasNext()
	{
		// Backwards, the iteration ends once position drops to -1. Forward, it ends once position
		// reaches size.
		return ( ( reverse ) ? position >= 0 : position < size );
	}//. /*hasNext()*/ *


	/**
	 * Get the next character code in the string, never a half of a valid surrogate pair.
	 * @return a integer value of the character code at the position of the iteration
	 * @throws NoSuchElementException if the {@link #hasNext()} has returned <i>false</i>
	 */
	public int next() throws NoSuchElementException
	{
		if ( false == hasNext() )// No one left element avalible
		{
			throw new NoSuchElementException("In: " + this);
		}

		// Backwards, read the code point ending at 'position'
		final int codePoint = ( reverse ) ? str.codePointBefore(position+1) : str.codePointAt(position);

		// Forward, "A" followed by a surrogate pair moves position 0 → 1 → 3. Backward, it starts
		// at 2; codePointBefore(3) joins the pair ending there, and position moves 2 → 0 → -1.
		// Reading from position+1 keeps a low surrogate from being returned alone.
		final int charNumber = Character.charCount(codePoint);// 2 for a supplementary code point, else 1
		if ( reverse )
			position -= charNumber;// Go backwards to the next surrogated/normal code
		else// none reversed case
			position += charNumber;// Advance to the next surrogated or normal code

		return codePoint;
	}//. /*next()*/


	/**
	 * Get the character code in the current position of iteration.
	 * @return a integer value of the character code at the current position.
	 * @throws IndexOutOfBoundsException if the current position is outside the string
	 */
	public int current() throws NoSuchElementException
	{
		// There is no hasNext() check here. After the last forward step, position equals size and
		// codePointAt throws IndexOutOfBoundsException. In reverse, position can rest on the low
		// half of a pair, and codePointAt then returns that half alone.
		final int codePoint = str.codePointAt(position);
		return codePoint;
	}//. /*current()*/ *


	/**
	 * Get the current absolute offset in the string where is doing the iteration,
	 * independent of the iteration order (forward or in reverse).
	 * @return an negative or possitive value that represents an absolute offset of the string
	 *         in {@link #str}.
	 */
	public int getPosition() { return position; }


	/**
	 * Get the length of the string managed by this iterator
	 * @return amount of chars forming the string iterated
	 */
	public int getSize() { return size; }


	/**
	 * Returns a internal string information with references to the string with its pointer position
	 */
	@Override
	public String toString()
	{
		return "'" + str + "' " + ( (reverse) ? "<-" : "->" ) + ", pointer=" + position;
	}

}// --IteratorString
