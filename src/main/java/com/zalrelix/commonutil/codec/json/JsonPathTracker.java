package com.zalrelix.commonutil.codec.json;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Keeps the path of the value being parsed for {@link JsonHandlerBase}: an object entry adds its
 * name, an array item its 0-based index, the root value has the empty path.
 * The iterator starts at the highest level after each refresh().
 */
final class JsonPathTracker implements IJsonPath
{
	/** The tags, highest level first. */
	private final List<String> tags = new ArrayList<String>();
	/** Per tag, the index of an array item, -1 for an object entry. */
	private final List<Integer> indexes = new ArrayList<Integer>();
	/** Per open container, the count of its items so far, -1 for an object. */
	private final List<Integer> containers = new ArrayList<Integer>();
	/** Iterator position in tags. */
	private int pos = 0;

	void enterEntry( final String aname )
	{
		tags.add( aname );
		indexes.add( -1 );
	}

	void exitEntry()
	{
		tags.remove( tags.size() - 1 );
		indexes.remove( indexes.size() - 1 );
	}

	void enterObject()
	{
		enterPrimitive();
		containers.add( -1 );
	}

	void exitObject()
	{
		containers.remove( containers.size() - 1 );
		exitPrimitive();
	}

	void enterArray()
	{
		enterPrimitive();
		containers.add( 0 );
	}

	void exitArray()
	{
		exitObject();
	}

	/** Any value: inside an array it is named by its index. */
	void enterPrimitive()
	{
		if( isInArray() )
		{
			final int ix = containers.get( containers.size() - 1 );
			containers.set( containers.size() - 1, ix + 1 );
			tags.add( String.valueOf( ix ) );
			indexes.add( ix );
		}
	}

	void exitPrimitive()
	{
		if( isInArray() )
			exitEntry();
	}

	void refresh()
	{
		pos = 0;
	}

	int depth()
	{
		return tags.size();
	}

	private boolean isInArray()
	{
		return !containers.isEmpty() && containers.get( containers.size() - 1 ) >= 0;
	}

	public String currentTag()
	{
		return ( pos < tags.size() )? tags.get( pos ) : "";
	}

	public int currentIndex()
	{
		return ( pos < indexes.size() )? indexes.get( pos ) : -1;
	}

	public String nextTag() throws NoSuchElementException
	{
		if( pos >= tags.size() )
			throw new NoSuchElementException( toString() );
		return tags.get( pos++ );
	}

	/** Moves to the maxno lowest level tags, so getSizeRemain() is then maxno. */
	public void movePos( final int maxno ) throws NoSuchElementException, IllegalArgumentException
	{
		if( maxno < 0 )
			throw new IllegalArgumentException( "maxno=" + maxno );
		if( maxno > tags.size() )
			throw new NoSuchElementException( "maxno=" + maxno + ", path=" + this );
		pos = tags.size() - maxno;
	}

	public boolean hasNext()
	{
		return pos < tags.size();
	}

	public int getSizeRemain()
	{
		return tags.size() - pos;
	}

	/** The match nearest to the end wins; terminate lets the path end inside possub. */
	public int getOffsetInPath( final boolean terminate, final String[] possub ) throws NullPointerException
	{
		for( int start = tags.size() - 1; start >= 0; start-- )
		{
			int k = 0;
			while( k < possub.length && start + k < tags.size() && possub[ k ].equals( tags.get( start + k ) ) )
				k++;
			if( k == possub.length )
				return tags.size() - start - k;
			if( terminate && k > 0 && start + k == tags.size() )
				return 0;
		}
		return -1;
	}

	/** True if the path ends with thepath. */
	public boolean isPath( final String[] thepath ) throws NullPointerException
	{
		final int start = tags.size() - thepath.length;
		if( start < 0 )
			return false;
		for( int i = 0; i < thepath.length; i++ )
			if( !thepath[ i ].equals( tags.get( start + i ) ) )
				return false;
		return true;
	}

	public String toString()
	{
		return String.join( "/", tags );
	}
}
