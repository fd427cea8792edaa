package com.zalrelix.commonutil.lang.string;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Matches code points against sorted, non-overlapping ranges. Codes up to 255 are looked up in a
 * bitset; higher codes use binary search over the range bounds.
 */
public class CharacterFilter {

	/**
	 * Bits of the codes up to 255 that lie within {@link #ranges}.
	 * Bits from 256 are not set.
	 */
	private BitSet allowedBits;

	/**
	 * Defines the ranges of unicode codes (all codes from some positions to another).
	 * ranges[0] holds the lower codes of each range and ranges[1] the higher ones,
	 * sorted ascending.
	 */
	private final int[][] ranges;

	/**
	 * Defines if characters described in {@link #ranges} array are allowed
	 * (true=allow; false=forbidden)
	 */
	private final boolean inclusive;

	/// Informations aditionnelles
	private String prefix;
	private String suffix;


	/**
	 * ranges must be sorted and merged, as parseRanges returns them. The bitset is derived from
	 * them once and never updated.
	 */
	private CharacterFilter(int[][] ranges,
	                        boolean inclusive,
	                        String prefix,
	                        String suffix)
	{
		this.ranges = ranges;
		this.allowedBits = toBitSet(ranges);
		this.inclusive = inclusive;
		this.setPrefix(prefix);
		this.setSuffix(suffix);
	}//ctor

	/**
	 * Parse a string of character filter in its equivalent as ranges of real presentation of such a string
	 * @param strRanges 
	 * @return an array of codes existing within ranges descripted in <i>strRanges</i>
	 *         result[0] contains lower bounds and result[1] higher ones
	 *         Ranges are sorted, beginning by the lowers
	 */
	private static int[][] parseRanges(String strRanges)
	{
		final IteratorString iter = new IteratorString(strRanges);
		// Link, in a tree (ordered by natural way: ascending for integers), each subrange following the front range
		final TreeMap<Integer,Integer> ranges = new TreeMap<>();// <Low, High>

		int lastCode = -1;
		while ( iter.hasNext() )
		{
			int currentCode = iter.next();
			// A '-' starts an interval only when it is not the first char (position is 1 right
			// after reading a leading '-') and something follows it. So a leading or trailing '-'
			// is a literal. In "a-z", the single entry (a,a) put for 'a' is replaced by (a,z).
			if ( '-' == currentCode && 1 != iter.getPosition() && iter.hasNext() )
			{// Symbol interval
				currentCode = iter.next();

				// A reversed interval such as "z-a" is stored as (a,z).
				if ( currentCode - lastCode < 0 )// currentCode <=> last code (current one is first)
					ranges.merge(currentCode, lastCode, Integer::max);

				else// lastCode <=> currentCode (last one is first)
					ranges.merge(lastCode, currentCode, Integer::max);
			}// --if ( '-' == currentCode && 1 != iter.getPosition() && iter.hasNext() ) // Symbol interval

			else// Separate chacracter
				ranges.merge(currentCode, currentCode, Integer::max);// Single character as a range of one code

			lastCode = currentCode;
		}// --while ( iter.hasNext() )
		
		/// Merge ranges overlapping the previous one (keys are visited in ascending order)
		int lastNameFront = -1,
			lastNameEnd = -1;
		final Iterator<Integer> iterFront = ranges.keySet().iterator();
		// Keys are visited in ascending order, so a range starting at or before the previous end
		// is absorbed. Example "a-fc-k": (a,f) and (c,k) become (a,k). Touching ranges such as
		// "a-cd-f" stay separate, since 'c' < 'd'.
		while ( iterFront.hasNext() )
		{
			int nameFront = iterFront.next();
			int nameEnd = ranges.get(nameFront);
			if ( lastNameEnd >= nameFront )
			{// Range begins inside the previous one
				if ( lastNameEnd <= nameEnd )
				{
					// Replacing the value of an existing key is not a structural change, so
					// iterFront stays valid. remove() then drops the absorbed entry.
					ranges.put(lastNameFront, nameEnd);// Change the interval
					lastNameEnd = nameEnd;
				}

				iterFront.remove();// A subrange of previous one
			}
			else// Adopt new range values
			{
				lastNameFront = nameFront;
				lastNameEnd = nameEnd;
			}
		}// --while ( iterFront.hasNext() )

		// keySet() and values() both follow key order, so index i pairs each low bound with its
		// high bound.
		final int[][] retVal = new int[2][ranges.size()];
		/// Fill limits (returns automatically sorted)
		int i=0;
		for ( int nameFront : ranges.keySet() )
			retVal[0][i++] = nameFront;

		i=0;
		for ( int nameEnd : ranges.values() )
			retVal[1][i++] = nameEnd;

		return retVal;
	}//. --/parseRanges(String)


	/**
	 * Create a binayed representation (bitset) of the charactes described in array of ranges.
	 * Any code higher than 255 aren't setted.
	 * @param charRanges is an array of ranges: charRanges[0] holds the lower codes and
	 *        charRanges[1] the higher codes of each range
	 * @return a bitset of the codes up to 255 within the ranges
	 */
	private static BitSet toBitSet(final int[][] charRanges)
	{
		// Bitset covering the code points 0..255
		final int maxSetPosition = 255 + 1;
		final BitSet bitset = new BitSet(maxSetPosition);

		// Set the bits of each range beginning at or below 255
		int bitNumber;
		// Because ranges are sorted, the loop stops at the first range starting above 255; later
		// ranges cannot touch the bitset.
		for (int i=0; i<charRanges[0].length && charRanges[0][i]<=maxSetPosition-1; i++)
		{
			bitNumber = charRanges[0][i];
			// Clip the end of the range at 255
			int lastBitNumber = ( charRanges[1][i] > maxSetPosition-1 ) ? maxSetPosition-1 : charRanges[1][i];
			// Set all bits of the range
			while ( bitNumber <= lastBitNumber )
				bitset.set(bitNumber++);
		}// --for ( i; i valid ranges < allowed; i++ )

		// size() is the allocated capacity of the bitset
		return ( 0 == bitset.size() ) ? null : bitset;
	}// -/toBitSet(int[][]) -


	/**
	 * Create a character filter class
	 * @param strRanges is a string describing ranges admitted (or forbidden) of chracters,
	 *        single characters or intervals joined by '-'.
	 *        For example: "A-Za-z0-9._"
	 * @param allowed if true, the strRanges describes allowed ranges. If false, forbidden ranges
	 * @param prefix is the prefix text kept with the filter
	 * @param suffix is the suffix text kept with the filter
	 * @return a character filter class which uset for maching characters 
	 */
	public static CharacterFilter createFilter(String strRanges,
	                                           boolean allowed,
	                                           String prefix,
	                                           String suffix)
	{
		if ( null == strRanges )
			throw new NullPointerException("input string");

		// An empty strRanges yields no ranges. With allowed true nothing matches; with allowed
		// false everything does.
		final int[][] refRanges = parseRanges(strRanges);//NOT null

		return new CharacterFilter(refRanges, allowed, prefix, suffix);
	}


	public static CharacterFilter createFilter(String strRanges,
	                                           boolean allowed,
	                                           String prefix)
	{
		return createFilter(strRanges, allowed, prefix, null);
	}


	public static CharacterFilter createFilter(String strRanges,
	                                           boolean allowed)
	{
		return createFilter(strRanges, allowed, null, null);
	}


	/**
	 * Verify if a character is allowed according to this correspondence filter
	 * @param codePoint is the code point of character analazing for its compliance
	 * @return true if is allowed or false don't
	 */
	public boolean isAllowed(final int codePoint)
	{
		// Codes up to 255 match when the bit agrees with inclusive: set and allowed, or unset and
		// forbidden. A negative codePoint makes BitSet.get throw IndexOutOfBoundsException.
		boolean match = false;

		// Test a simple character code
		if ( codePoint <= 255 )// plain ISO 8859-1 or US-ASCII character code range
		{
			///   To be admitted eather: 1) inclusive false (codePoint not set) or
			///                      this: 2) inclusive true (codePoint is set)
			// a XOR b <=> ((!a)&b)|(a&(!b))
			match = !( inclusive ^ allowedBits.get(codePoint) );
		}
		else// Test a complex character code
		{
			// Search a range beginning with 'codePoint'
			final int queryLow = Arrays.binarySearch(ranges[0], codePoint);
			if ( queryLow >= 0 )// codePoint is the lower code of a range
				match = inclusive;
			else// not found, queryLow holds the negative insertion point
			{
				// Search a range ending with 'codePoint'
				final int queryHigh = Arrays.binarySearch(ranges[1], codePoint);
				// When a code is not found, binarySearch returns -(insertion point)-1. Inside
				// range i, the low search inserts at i+1 and the high search at i, so the two
				// results differ by 1. Example with lows [256,300] and highs [280,310]: 270 gives
				// -2 and -1 (inside); 290 gives -2 and -2 (outside).
				if ( queryHigh >= 0 )// codePoint is the higher code of a range
					match = inclusive;
				else// Insertion points differing by one mean codePoint lies inside a range
					match = ( (queryHigh-queryLow) == 1 ) ? inclusive : (false==inclusive);
			}// --/else: not found, queryLow holds the negative insertion point
		}

		return match;
	}//. /*isAllowed(int)*/ *


	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		// null becomes "", so toString can call length() without a null check.
		this.prefix = ( null == prefix ) ? "" : prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = ( null == suffix ) ? "" : suffix;
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder srangeInfo = new StringBuilder();
		
		for (int i=0; i<ranges[0].length; i++)
		{
			srangeInfo.append(ranges[0][i]).append(" - ").append(ranges[1][i]).append('\n');
		}
		
		return "Prefix: " + ( (0==prefix.length()) ? "no prefix" : prefix ) + '\n'
		       + "Suffix: " + ( (0==suffix.length()) ? "no suffix" : suffix ) + '\n'
		       + (inclusive ? "Allowed" : "Forbidden") + " ranges: " + '\n'
		       + srangeInfo.toString();
	}//. CharacterFilter::toString()

}
