package com.zalrelix.commonutil.codec.json;

/** Implementation of tree entry representing a number leaf in the tree
 */
public final class JsonNumber extends JsonNode {

	private final Number value;
	
	JsonNumber(final String aname, final JsonNode aparent, final Number avalue  )
	{
		super( aname, Type.PRIMITIVE_NUMBER, aparent  );
		// Stored as passed; the concrete Number subclass depends on the creator, so check it with
		// instanceof before narrowing.
		value = avalue;
	}
	
	/** Retrieves the value of the number in a Number object (which can	
	 * be divided into Double, Float, Long, Integer) as needed
	 * @return the Number stored in the leaf
	 */
	public Number getValue( )
	{
		return value;
	}
}
