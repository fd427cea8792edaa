package com.zalrelix.commonutil.codec.json;

import java.util.NoSuchElementException;

/** Interface for traversing a JSON parsed node tree using the path <tag>/.../<tag> 
 * A path is a series of tags, either 0-based index for array or object name for objects or arrays.
 * The index and name may be combined, e.g., "0/clipdata/0" means "ignore the first item at the highest level, go to the value of the element named clipdata, and choose the first item there"
 */
public interface IJsonPath {
	
	/** Provides the current element, if empty, "" is returned.
	 * @return the path
	 */
	abstract public String currentTag( );
	/** Provides the index of the current item if part of an array, otherwise -1.
	 * @return the index
	 */
	abstract public int currentIndex();
	/** Sets to the next item if it exists and returns the current (preexisting) one.
	 * @return the next token
	 * @throws NoSuchElementException
	 */
	abstract public String nextTag( ) throws NoSuchElementException;
	/** Allows movement up to the maxno least level items 
	 * ("..", "..", ".." count as 3 as the highest level item is "" or RIGHT).
	 * @param maxno the maximal number
	 * @throws NoSuchElementException
	 * @throws IllegalArgumentException (invoked for "unknown" number)
	 */
	abstract public void movePos( int maxno ) throws NoSuchElementException, IllegalArgumentException;
	/** Tells whether the iterator can be invoked further.
	 * @return true if further fuples available, false otherwise
	 */
	abstract public boolean hasNext( );
	/** Reports the size of fragment remaining including the current one.
	 * @return size of fragment remaining
	 */
	abstract public int getSizeRemain( );
	
	/** Calculates the offset in some path, i.e.: 
	 * for [ "clipdata", "converted", "0" ] and for [ "clipdata", "hist" ] in "clipdata/converted" returns 1
	 * @param terminate true terminate to partial path, false match complete path.
	 * @param possub the pattern (subarray) expected
	 * @return offset in current pattern or -1 if not found, reversed order, i.e. leftmost is closest to the end of the path, not the start
	 * @throws NullPointerException
	 */
	abstract public int getOffsetInPath( boolean terminate, String[] possub ) throws NullPointerException;
	/** Returns true if the path is as specified, handy to limit change to the next more permissive break
	 * @param thepath the path wanted as a array of fuples of strings.
	 * @return true, if given path (part) is met
	 * @throws NullPointerException
	 */
	abstract public boolean isPath( String[] thepath ) throws NullPointerException;

}
