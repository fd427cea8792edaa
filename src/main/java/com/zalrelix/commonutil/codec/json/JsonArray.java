package com.zalrelix.commonutil.codec.json;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Implementation of tree entry representing an array/ordered list in the tree
 */
public final class JsonArray extends JsonContainer {
	/**
	 * Keeps items in document order; getAt walks the linked list, so index access costs time
	 * linear in the position.
	 */
	private final List<JsonNode> children = new LinkedList< JsonNode >();

	JsonArray( final String aname, final JsonNode aparent )
	{
		this( aname, JsonNode.Type.ARRAY, aparent );
	}
	
	JsonArray( final String aname, final Type atype, final JsonNode aparent )
	{
		super( aname, atype, aparent  );
	}
	
	/** Gets the entry at the specified position in the array
	 * @param ix the position
	 * @return the node at this location
	 */
	public JsonNode	getAt( final int ix )
	{
		// Throws IndexOutOfBoundsException unless 0 <= ix < getCount().
		return children.get( ix );
	}
	
	/** Gets the elements in this array
	 * @return the # elements
	 */
	public int getCount()
	{
		return children.size();
	}
	
	@Override
	void addChild(JsonNode aChild )
	{
		children.add( aChild );
	}
	
	@Override
	public Collection<JsonNode> getListChilds()
	{
		return Collections.unmodifiableCollection( children );
	}
	
	@Override
	JsonNode getFromPathName( String[] pathParts, int pathIndex )
	{
		// Path lookup matches items by node name, not by numeric index; the first child with that
		// name wins and null means no match.
		if( pathIndex < pathParts.length )
			for( int i=0; i < children.size(); i++ )
			{
				JsonNode child = children.get( i );
				if( child.getName().equals( pathParts[ pathIndex ] ) )
				{
					if( pathIndex == pathParts.length - 1 )
					{
						return child;
					}
					return child.getFromPathName( pathParts, pathIndex + 1 );
				}
			}
		return null;
	}
}
