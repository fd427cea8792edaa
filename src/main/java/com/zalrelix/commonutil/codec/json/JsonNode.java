package com.zalrelix.commonutil.codec.json;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class JsonNode {
	/** The types of JSON entities that can appear in a generated tree.
	 */
	public static enum Type
	{
		ARRAY, OBJECT, PRIMITIVE_STRING, PRIMITIVE_BOOLEAN, PRIMITIVE_NUMBER, PRIMITIVE_NULL
	}

	private final String name;
	private final JsonNode parent;
	private final Type type;

	JsonNode( final String aname, final Type atype, final JsonNode aparent )
	{
		// The type is mandatory and fails fast; name and parent may be null, and a root has no
		// parent.
		if( atype == null )
			throw new NullPointerException( "type" );
		name = aname;
		type = atype;
		parent = aparent;
	}

	/** Retrieves the name of the entity, e.g., "options"
	 * @return the name of this node in the tree (e.g., object or members in object, root is ""
	 */
	public final String getName( )
	{
		return name;
	}

	/** Retrieves the parent node (automatically) inserted for navigation
	 * @return the parent node of this one
	 */
	public final JsonNode getParent( )
	{
		return parent;
	}

	/** Retrieves the type of the item
	 * @return the enumerated type of this node, one of the Type enums.
	 */
	public final Type getType( )
	{
		return type;
	}
	
	/** Gets the node at the given path.
	 * @param apath the dot-separated path of form "name1.name2...", a leading "null" stands for a null name
	 * @return contained node or null if not found
	 */
	public final JsonNode getFromPath( String apath )
	{
		// Splits on a literal dot, so names containing dots cannot be addressed, and String.split
		// drops trailing empty parts. "null.a.b" becomes [null, "a", "b"]; only the first part is
		// converted.
		String[] pathParts = apath.split( "\\." );
		if( pathParts[ 0 ].equals( "null" ) )
			pathParts[ 0 ] = null;
		return getFromPathName( pathParts, 0 );
	}
	
	/** Gets the node at the given path.
	 * @param apath the path of form ["name1","name2",... ] or ["","name1",...] (last for direct root access)
	 * @return contained node or null if not found
	 */
	public JsonNode getFromPath( String[] apath )
	{
		return getFromPathName( apath, 0 );
	}
	
	JsonNode getFromPathName( String[] pathParts, int pathIndex )
	{
		// Leaves have no children, so a lookup below them always fails.
		return null;
	}
	
	/**
	 * Collects names from this node upwards, leaving out the root, then reverses. For root -> "a"
	 * -> "b" it returns ["a", "b"]; the root itself gives an empty array.
	 */
	String[] getRootPath()
	{
		List stringList = new LinkedList();
		for (JsonNode node = this; node != null; node = node.getParent()) {
			if (node.getParent() != null) {
				stringList.add(node.getName());
			}
		}

		Collections.reverse(stringList);
		return (String[]) stringList.toArray(new String[stringList.size()]);
	}

	public String toString()
	{
		return "type=" + type + ", name=" + name;
	}
}
