package com.zalrelix.commonutil.lang.string;

import com.zalrelix.commonutil.lang.math.MathUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers. Loops that inspect characters go through IteratorString, so a surrogate
 * pair is tested as one code point.
 */
public final class StringUtil
{
	/**
	 * An auxiliary pattern used to make the {@link #formatArg(String, Object[])} method 
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%{1,2}[1-9]\\d*");

	/**
	 * An auxiliary pattern used to make the {@link #formatArgNamed(String, String[], Object[])} method 
	 */
	private static final Pattern NAMED_PATTERN = Pattern.compile("(%[^\\s%]+%)|(%%[^\\s%]+%%)");

	/** Final class for instance avoidance */
	private StringUtil() { }


	/////////////////////////////
	// STRING STATIC SPECIALS
	/////////////////////////////

	/**
	 * Is a string terminated with other string (trailling - ending with... -)?
	 * @param strIn is the string to examine
	 * @param suffix is the string to verify ending with
	 * @param ignoreCase is true if must be not case dependent or false to do as dependent
	 * @return true if strIn endWiths the suffix, else false
	 * @throws NullPointerException if any string (strIn or suffix) is null
	 */
	public static final boolean isEndWith(final String strIn, final String suffix,
	                                      final boolean ignoreCase) throws NullPointerException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( null == suffix )
			throw new NullPointerException("suffix");

		// regionMatches returns false for a negative offset, so a suffix longer than strIn gives
		// false instead of throwing. An empty suffix always matches.
		final int srcSize = suffix.length();
		// From (initial position X = strSize-srcSize) to (next position Y = X+srcSize = strSize)
		return strIn.regionMatches(ignoreCase, strIn.length()-srcSize, suffix, 0, srcSize);
	}//. /*isEndWith()*/ *


	/**
	 * Is a string startWiths other one?
	 * @param strIn is the string to examine
	 * @param prefix is the string to verify is starting with
	 * @param ignoreCase is true if must be not case dependent or false to do as dependent
	 * @return true if strIn starts with the prefix, else false
	 * @throws NullPointerException if any string (strIn or prefix) is null
	 */
	public static final boolean isStartWith(final String strIn, final String prefix,
	                                        final boolean ignoreCase) throws NullPointerException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( null == prefix )
			throw new NullPointerException("prefix");

		// A prefix longer than strIn makes regionMatches return false. An empty prefix always
		// matches.
		return strIn.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}//. /*isStartWith()*/


	/**
	 * Verify as {@link String#contains(CharSequence)} with ignore case option. 
	 * @param input string to be examinate
	 * @param pattern is a string to verify across 'input' is contained
	 * @return true if input string contains the pattern ignoring case, else return false 
	 */
	public final static boolean containsIgnoreCase(final String input, final String pattern)
	{
		// Either null argument throws NullPointerException. toLowerCase() uses the default locale,
		// so results can vary between locales, as with the Turkish dotless i.
		return input.toLowerCase().contains(pattern.toLowerCase());
	}//. /*containsIgnoreCase(String, String)*/ *

	
	//////////////////////////////
	// STRING TRANSFORMATION
	/////////////////////////////

	/**
	 * Compare two strings lexicographically, accepting null strings.
	 * @param str1 is the first string reference
	 * @param str2 is the second string reference
	 * @param ignoreCase is if {@link String#compareToIgnoreCase(String)} function is invoked when
	 *        both parameters are valid, otherwise {@link String#compareTo(String)} function to be
	 *        invoked (case sensitive)
	 * @return if both strings are valid, the result of String::compareTo[IgnoreCase](String);<br>
	 *         if only str2 is null, the length of str1 plus one;<br>
	 *         if only str1 is null, minus the length of str2 plus one;<br>
	 *         0 if both are null.
	 */
	public static final int compare(final String str1, final String str2, final boolean ignoreCase)
	{
		int retValue;
		// The +1 keeps an empty string apart from null: "" against null gives 1, "abc" against
		// null gives 4, and null against "ab" gives -3.
		if ( null == str1 || null == str2 )// At least one string is only null parameter
			retValue = ((null != str1) ? str1.length()+1 : ((null != str2) ? -(str2.length()+1) : 0));

		else// Real String comparaison
			retValue = ( ( ignoreCase ) ? str1.compareToIgnoreCase(str2) : str1.compareTo(str2) );

		return retValue;
	}//. /*compare()*/ *


	/**
	 * Verify if all characters of a string are within the bounds of listRange
	 * (as checked by {@link MathUtil#isInBound(int, int[][])})
	 * @param strIn is the string to verify if characters are in range list
	 * @param listRange is the list of the bounds
	 * @return true if all characters of the string are wihtin the range list; false for an empty string
	 * @throws NullPointerException if any parameter (strIn ...) is null
	 * @throws IllegalArgumentException if listRange (inherit from function MathUtil.checkListBound(int[][]))
	 */
	public static final boolean isInRange(final String strIn, final int[][] listRange)
								throws NullPointerException, IllegalArgumentException
	{
		// An empty string returns false before listRange is checked, so an invalid listRange goes
		// unreported in that case.
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( 0 == strIn.length() )
			return false;

		// isInBound does no validation of its own, so the list is checked once here, before the
		// loop.
		MathUtil.checkListBound(listRange);

		IteratorString iteratorStr = new IteratorString(strIn);
		while ( iteratorStr.hasNext() )//Verify all characters to be in ranges
			if ( false == MathUtil.isInBound(iteratorStr.next(), listRange) )
				return false;// One character is definately out of bound.

		return true;
	}//. --/isInRange ( strIn, listRange(NullPointerException,IllegalArgumentException) )


	/**
	 * Replace characters out (one by one) of the bounds of listRange
	 * (as checked by {@link MathUtil#isInBound(int, int[][])}), with an identification character parameter.<br>
	 * @param strIn is the string to filter characters on it
	 * @param listRange is the list of the bounds
	 * @param character to be used in order to identify replaced characters. if character is negative, replaced
	 *        characters will not be added, else it will be added per each replaced character.
	 * @return a string without characters out of bound (an empty strIn is returned as is).
	 * @throws NullPointerException if any parameter (strIn or listRange) is null<br>
	 *                              (inherit from function MathUtil.checkListBound(int[][]))
	 * @throws IllegalArgumentException if listRange (inherit from function MathUtil.checkListBound(int[][]))
	 */
	public static final String replaceOutBound(final String strIn, final int[][] listRange,
	                                           final int character)
										throws NullPointerException, IllegalArgumentException
	{
		// An empty strIn is returned before checkListBound, so an invalid listRange is not
		// reported for it.
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( 0 == strIn.length() )
			return strIn;

		MathUtil.checkListBound(listRange);

		StringBuilder strResult = new StringBuilder(strIn.length());
		IteratorString iteratorStr = new IteratorString(strIn);

		while ( iteratorStr.hasNext() )// Verify all characters to be in ranges
		{
			int nextPointIn = iteratorStr.next();
			// A negative character drops out-of-bound code points. A value above
			// Character.MAX_CODE_POINT makes appendCodePoint throw IllegalArgumentException, but
			// only when a replacement actually happens.
			if ( MathUtil.isInBound(nextPointIn, listRange) )// In range
				strResult.appendCodePoint(nextPointIn);

			else if ( character >= 0 )
				strResult.appendCodePoint(character);
		}// --while ( iteratorStr.hasNext() )

		return strResult.toString();
	}//. --/replaceOutBound(String, int[][], int)


	/**
	 * Replace all occurrences of code points of array 'listUCODRemove' found in 'strIn' with the character 'character'
	 * @param strIn is the string on which replacements will made (if existing at least one occurrence)
	 * @param listUCODRemove is an array of code points to be searched within the 'strIn'
	 * @param character to be used in order to identify replaced code points. if 'character' is negative, replaced
	 *        characters are never added to the output string.
	 * @return the string with the replacements done.
	 *         <br> Note: if 'listUCODRemove' is a length of 0 (zero), 'strIn' is returned as is
	 * @throws NullPointerException if no valid strIn or listUCODRemove
	 * @throws IllegalArgumentException if contains any negative parameter value in 'listUCODRemove' array
	 */
	public static final String replaceAll(final String strIn, final int[] listUCODRemove, final int character)
									throws NullPointerException, IllegalArgumentException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( null == listUCODRemove )
			throw new NullPointerException("listCodePointFind");

		else if ( 0 == listUCODRemove.length )
			return strIn;// No UCODs to be replaced

		// Every entry is validated before any output is built, so a bad list fails even when strIn
		// contains none of its codes.
		for (int i=0; i<listUCODRemove.length; i++)// Introduced a group of UCOD to be removed from strIn
			if ( listUCODRemove[i] < 0 )
				throw new IllegalArgumentException("listCodePointFind[" + i + "] is negative");

		StringBuilder strBuilder = new StringBuilder(strIn.length());
		IteratorString iteratorStr = new IteratorString(strIn);
		while ( iteratorStr.hasNext() )// Verify all characters to be in ranges
		{
			boolean bFoundUCODRemove = false;
			int ucodIter = iteratorStr.next();
			// This is a linear search per code point, so cost grows with string length times list
			// length. break stops at the first equal entry, so duplicate entries change nothing.
			for (int ucodCompare: listUCODRemove)
				if ( ucodIter == ucodCompare )
				{// Advanced removal
					bFoundUCODRemove = true;
					break;
				}// --if ( ucodIter == ucodCompare )

			/// Replacement decision
			if ( false == bFoundUCODRemove )
				strBuilder.appendCodePoint(ucodIter);// strIn's UCOD different to remove one
			else if ( character >= 0 )
				strBuilder.appendCodePoint(character);
		}// --while ( iteratorStr.hasNext() )

		return strBuilder.toString();
	}//. --/replaceAll(String, int[], int)_ **


	/**
	 * Replace all occurrences of a string occurring in 'strIn' with another string.
	 * @param strIn is the string on which replacements are made
	 * @param strOld is the string to be replaced
	 * @param strNew is the replacement string
	 * @return the string with all the replacements done
	 */
    public static String  replaceAll(String strIn, String strOld, String strNew) {
    	// This is a literal replacement, not a regex, and any null argument throws
    	// NullPointerException. An empty strOld inserts strNew around every char: "ab" with "-"
    	// becomes "-a-b-".
    	return strIn.replace(strOld, strNew);
    }
	
	
	/**
	 * Add paramters into a string and return it
	 * @param strIn is a string where the paramaters will be placed in position with the following format:
	 *        "%X", where X is the position (from 1) of the parameter in 'arrayArgs'.
	 *        "%%X" is written as the literal "%X". Positions above the number of parameters are kept as is.
	 * @param arrayArgs are the parameters which position is identified into the 'strIn' parameter.
	 * @return a new string where each "%X" is replaced by {@link String#valueOf(Object)} of the X-th parameter
	 * @throws NullPointerException if strIn is null
	 */
	public static final String formatArg(String strIn, final Object... arrayArgs)
											throws NullPointerException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		// With no arguments the string is returned untouched, so "%%1" is not unescaped to "%1" in
		// that case.
		if ( 0 == strIn.length() || null == arrayArgs || 0 == arrayArgs.length )
			return strIn;

		// The pattern requires a leading digit from 1 to 9, so "%0" is never a placeholder. "%%12"
		// is one escaped placeholder, not "%" followed by "%12".
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(strIn);// Find first/next ocurrence

		StringBuffer parameterInjectedStr = new StringBuffer();

		while ( matcher.find() )
		{
			String numberArgInt = matcher.group();// %{1-2}{##...}
			// Every match has at least two chars, so charAt(1) exists. The escaped text "%X" holds
			// only '%' and digits, so it needs no quoteReplacement.
			if ( numberArgInt.charAt(1) == '%' )
			{// Escaped placeholder
				// Add %X (remove only a %)
				matcher.appendReplacement(parameterInjectedStr, numberArgInt.substring(1));// %%X --> %X
				// Goes to next occurrece of the loop
				continue;
			}

			int numberArg = Integer.parseInt(numberArgInt.substring(1));
			// "%1" maps to arrayArgs[0]. A number above the argument count gets no
			// appendReplacement, so the next append copies it unchanged: "%3" with two arguments
			// stays "%3".
			if ( numberArg <= arrayArgs.length )
			{
				// quoteReplacement keeps '$' and '\' in values literal, instead of being read as
				// group references.
				matcher.appendReplacement(parameterInjectedStr,
				                          Matcher.quoteReplacement(String.valueOf(arrayArgs[numberArg-1])));
			}

		}//. --while ( matcher.find() )

		// Copies the text after the last replaced placeholder.
		matcher.appendTail(parameterInjectedStr);

		return parameterInjectedStr.toString();
	}//.--formatArg() *


	/**
	 * Replace named placeholders of a string by their assigned values.
	 * @param strIn is a string where the paramaters will be placed in position with the following format:
	 *        "%X%", where X is a key without spaces nor '%'.
	 *        "%%X%%" is written as the literal "%X%".
	 *        Ex: with "This is my %key1%", listKey={"key1"} and listArg={"arg1"}, the result is "This is my arg1".
	 *        Placeholders whose key is not in listKey are kept as is.
	 * @param listKey of x-keys contained in the 'strIn' parameter (as "%x%").
	 * @param listArg of x-arguments related sequentally with each key.
	 * @return a new string where each "%X%" is replaced by {@link String#valueOf(Object)} of listArg[i],
	 *         being X equal to listKey[i].
	 * @throws NullPointerException if 'strIn' is null
	 * @throws IllegalArgumentException if listKey and listArg have different lengths; or if any key stored in
	 *         listKey is empty or a null string; or a value of listArg is null
	 */
	public static final String formatArgNamed(String strIn, final String[] listKey,
	                                          final Object[] listArg) throws NullPointerException,
	                                                                         IllegalArgumentException
	{
		// Null or empty lists return strIn before the length check, so one empty list paired with
		// a non-empty one does not throw.
		if ( null == strIn )
			throw new NullPointerException("strIn");
		else if ( 0 == strIn.length() || null == listArg || 0 == listArg.length 
									|| null == listKey || 0 == listKey.length )// No key to apply
			return strIn;

		// Both lists must have the same length
		if ( listKey.length != listArg.length )
			throw new IllegalArgumentException("listKey and listArg have different lengths");

		for (int i=0; i<listKey.length; i++)
		{
			// Null or empty keys are rejected. Null values are rejected too, so String.valueOf
			// never renders "null".
			if ( null == listKey[i] || 0 == listKey[i].length() )
				throw new IllegalArgumentException("listKey[" + i + "]");

			else if ( 0 == listKey[i].length() )
				throw new IllegalArgumentException("listKey[" + i + "] cannot be an empty string");

			else if ( null == listArg[i] )
				throw new IllegalArgumentException("listArg[" + i + "]");
		}// --for, to (int i=0; i<listKey.length; i++)

		// The first alternative fails on "%%key%%" because its key part refuses '%'. So the
		// escaped form is matched whole by the second alternative.
		Matcher matcher = NAMED_PATTERN.matcher(strIn);// Find first/next ocurrence

		StringBuffer formatStr = new StringBuffer();

		while ( matcher.find() )
		{
			String param = matcher.group().substring(1, matcher.group().length()-1);
			// Stripping one '%' from each end of "%%key%%" leaves "%key%", which is written
			// literally.
			if ( '%' == param.charAt(0) )// Escaped placeholder: %%key%% gives %key%
				matcher.appendReplacement(formatStr, Matcher.quoteReplacement(param));

			else// Placeholder %key%
			{
				// Search the key among 'listKey'
				for (int i=0; i<listKey.length; i++)
				{
					// When listKey holds duplicates, the first equal key wins. An unknown key gets
					// no replacement and stays in the output as written.
					if ( param.equals(listKey[i]) )
					{
						// Append the related key 'value'
						matcher.appendReplacement(formatStr, Matcher.quoteReplacement(String.valueOf(listArg[i])));
						break;
					}// --if ( param.equals(listKey[i]) )
				}// --for (int i=0; i<listKey.length; i++)
			}// --/else placeholder %key%
		}// --while ( matcher.find() )

		return matcher.appendTail(formatStr).toString();
	}//.--formatArgNamed() *


	/**
	 * Insert a prefix character 'charAdd' before each occurrence in 'strIn' of any code point of 'listToPrefix'.
	 * @param strIn is a string where the code points of 'listToPrefix' will get a prefix
	 * @param listToPrefix is an array of code points that will have a prefix
	 * @param charAdd is the prefix character, which must be defined in the Unicode tables
	 * @return a new string with 'charAdd' inserted before each listed code point
	 * @throws NullPointerException if any array ('strIn' or 'listToPrefix') is null
	 * @throws IllegalArgumentException if 'listToPrefix' is empty or if 'charAdd' isn't defined in Unicode
	 *         (see {@link Character#isDefined(int)})
	 */
	public static final String addPrefix(final String strIn, final int[] listToPrefix,
	                                     final int charAdd) throws NullPointerException,
	                                                                IllegalArgumentException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( null == listToPrefix )
			throw new NullPointerException("listToPrefix");

		else if ( 0 == listToPrefix.length )// No code to prefix
			throw new IllegalArgumentException("listToPrefix is empty(length=0)");

		else if ( false == Character.isDefined(charAdd) )
			throw new IllegalArgumentException("charAdd isn't defined in Unicode");

		StringBuilder strResult = new StringBuilder(strIn.length());
		IteratorString strIterator = new IteratorString(strIn);

		while ( strIterator.hasNext() )
		{
			int currentCode = strIterator.next();
			// Example: "a.b" with listToPrefix {'.'} and charAdd '\\' gives "a\\.b". break adds
			// the prefix only once, even if a code is listed twice.
			for (int codeInt: listToPrefix)// Search the code in 'listToPrefix'
				if ( currentCode == codeInt )// The code is listed
				{// Add the prefix character once
					strResult.appendCodePoint(charAdd);
					break;
			}// -(for loop)
			// append the encountered character
			strResult.appendCodePoint(currentCode);
		}// --while ( strIterator.hasNext() )

		return strResult.toString();
	}//.--addPrefix() -


	/**
	 * Limit a string to a maximum number of code points, replacing the clipped part by a filler string.
	 * @param strIn is any string which will be returned as is if it isn't longer than 'maxWidth',
	 *        or clipped otherwise.
	 * @param maxWidth is the maximum length for which string content should be limited.
	 * @param filler is a string placed where 'strIn' has been clipped.<br>
	 *               If its length is greater than or equals to 'maxWidth', only the first 'maxWidth'
	 *               code points of 'filler' are returned.
	 * @param position indicates the place where the excess characters are clipped:
	 *                 0 (center), 2 (left) or 4 (right)
	 * @return a string from the parameter 'strIn' with a max length of 'maxWidth' code points.
	 * @throws NullPointerException if strIn or filler string are null
	 * @throws IllegalArgumentException if position is not 0, 2 or 4, or if maxWidth is zero or negative.
	 */
	public static final String ensureLimited(final String strIn, final int maxWidth,
	                                         final String filler, final int position)
									throws NullPointerException, IllegalArgumentException
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		else if ( null == filler )
			throw new NullPointerException("textAdd");

		else if ( maxWidth <= 0 )
			throw new IllegalArgumentException("negative max width: " + maxWidth);

		// Widths are counted in code points, not chars.
		int strUCODs = strIn.codePointCount(0, strIn.length());

		if ( strUCODs <= maxWidth )
			return strIn;// String is shorter/smaller so, there are nothing to truncate and that's everything

		int filterUCODs = filler.codePointCount(0, filler.length());

		// Here only the filler fits, so its first maxWidth code points are returned. Example:
		// maxWidth 3 with filler "....." gives "...". position is not checked on this path, nor
		// when strIn already fits, so an invalid position throws only in the clipping branch.
		if ( filterUCODs >= maxWidth )
		{// Filler doesn't fit with any character of strIn
			// ---- Truncating filler (ensure limiting it)
			// Calculate the position where the truncate must be done 
			IteratorString iterator = new IteratorString(filler);
			int truncatePos = 0;
			// Advancing by Character.charCount keeps a surrogate pair in the filler from being
			// split.
			for (int relativePostion=1; relativePostion<=maxWidth; relativePostion++)
				truncatePos += Character.charCount(iterator.next());// Check each UCOD
			return filler.substring(0, truncatePos);
		}// --/if longuer filler
		else// Clip at 'position' and put the filler there
		{
			// Replace the clipped part with 'filler'
			StringBuilder strResult = new StringBuilder(strIn);
			switch (position)
			{
				// Example used for all three cases: "abcdefghij" (10), maxWidth 6, filler "..."
				// (3). Left replaces 0..7 and gives "...hij".
				case 2:// Left
					strResult.replace(0, strIn.offsetByCodePoints(0, strUCODs-maxWidth+filterUCODs), filler);
					break;

				case 0:// Center
					// excessLength is the room left for kept characters: 6-3 = 3. Start is 1+1 = 2
					// and end is 10-1 = 9, giving "ab...j". With an odd room, the extra character
					// stays at the beginning.
					int excessLength = maxWidth - filterUCODs;
					// Keep half of the room at each side (the odd one at the begin)
					strResult.replace(strIn.offsetByCodePoints(0, excessLength / 2 + excessLength % 2),
					                  strIn.offsetByCodePoints(0, strUCODs - excessLength / 2), filler);
					break;

				case 4:// Right
					// Right replaces 3..10 and gives "abc...".
					strResult.replace(strIn.offsetByCodePoints(0, maxWidth-filterUCODs), strIn.length(), filler);
					break;

				default:
					throw new IllegalArgumentException("invalid positionClip parameter");
			}
			return strResult.toString();
		}// --/else lower filler (positionable)
	}//. --ensureLimited(not null parameters: strIn,filler)


	/**
	 * Trim leading whitespace (chars up to ' ') from the given string.
	 * @param strIn the source string to trim from
	 * @return the trimmed string (the same given string if no characters
	 * actually need to be trimmed)
	 */
	public static String trimLeft(String strIn)
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		final int length = strIn.length();
		// Every char up to ' ' (codes 0 to 32: control chars and space) is trimmed, the same set
		// String.trim() removes. An all-blank string gives "".
		int index = 0;
		// Skip control characters and spaces
		while ( index < length && strIn.charAt(index) <= ' ' )
		{
			index++;
		}

		// The same instance is returned when nothing is trimmed.
		return ( (index > 0 ) ? strIn.substring(index) : strIn );
	}//. --/trimLeft() *


	/**
	 * Trim trailing whitespace (chars up to ' ') from the given string.
	 * @param strIn the source string to trim from
	 * @return the trimmed string (the same given string if no characters
	 * actually need to be trimmed)
	 */
	public static String trimRight(String strIn)
	{
		if ( null == strIn )
			throw new NullPointerException("strIn");

		// Same rule as trimLeft, scanning from the end. index-1 is the char examined, so index 0
		// means everything was trimmed.
		int index = strIn.length();
		// Skip control characters and spaces
		while ( 0 < index && strIn.charAt(index-1) <= ' ' )
			index--;

		return ( index < strIn.length() ? strIn.substring(0, index) : strIn );
	}//. --/trimRight() *

}// --StringUtil
