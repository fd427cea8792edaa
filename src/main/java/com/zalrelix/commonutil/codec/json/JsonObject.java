/*
 * Holds a JSON object's members in a hash map keyed by member name, so iteration order follows the
 * map rather than the input. addChild fills the map, and getFromPathName resolves one path part
 * per level, handing the rest of the path to the matched child.
 */
package com.zalrelix.commonutil.codec.json;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class JsonObject extends JsonContainer {

	private Map< String, JsonNode > children = new HashMap< String, JsonNode >( );

	JsonObject( final String aname, final JsonNode aparent )
	{
		this( aname, Type.OBJECT, aparent  );
	}
	
	JsonObject( final String aname, Type atype, final JsonNode aparent )
	{
		super( aname, atype, aparent  );
	}
	
	/** Retrieves the child entry specified by name
	 * @param aname the name of the (sub-)node
	 * @return node found or null if none
	 */
	public JsonNode get( final String aname )
	{
		return children.get( aname );
	}
	
	@Override
	public Collection< JsonNode > getListChilds( )
	{
		return Collections.unmodifiableCollection( children.values() ); 
	}
	
	@Override
	void addChild( JsonNode achild )
	{
		// A second child with the same name replaces the first, so for duplicate keys only the
		// last one added is kept.
		children.put( achild.getName(), achild);
	}
	
	@Override
	JsonNode getFromPathName( String[] pathParts, int pathIndex )
	{
		// An index outside the path gives null rather than an exception.
		if( pathIndex < 0 || pathIndex >= pathParts.length )
			return null;
		JsonNode child = children.get( pathParts[ pathIndex ] );
		if( null == child )
			return null;
		if( pathIndex == pathParts.length - 1 )
		{
			return child;
		}
		// For ["a","b"] at index 0, this finds "a" and asks it to resolve index 1.
		return child.getFromPathName( pathParts, pathIndex + 1 );
	}	
}
