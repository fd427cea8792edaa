package com.zalrelix.commonutil.codec.json;

/** Implementation of tree entry representing a boolean leaf in the tree
 */
public final class JsonBoolean extends JsonNode {

	private final Boolean value;
	
	JsonBoolean(final String aname, final JsonNode aparent, final Boolean avalue  )
	{
		super( aname, Type.PRIMITIVE_BOOLEAN, aparent  );
		// Stored as passed with no null check, so getValue can return null.
		value = avalue;
	}
	
	/** Retrieves the value of the entry
	 * @return the boolean stored in the leaf
	 */
	public Boolean getValue( )
	{
		return value;
	}
}
