package com.zalrelix.commonutil.codec.json;

/** Implementation of tree entry representing a string leaf in the tree
 */
public final class JsonString extends JsonNode {
	private final String value;
	
	JsonString(final String aname, final JsonNode aparent, final String avalue  )
	{
		super( aname, Type.PRIMITIVE_STRING, aparent  );
		// Stored as passed with no null check, so getValue can return null.
		value = avalue;
	}
	
	/** Retrieves the value of the entry
	 * @return the string stored in the leaf
	 */
	public String getValue( )
	{
		return value;
	}

}
