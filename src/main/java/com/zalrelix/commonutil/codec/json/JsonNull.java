package com.zalrelix.commonutil.codec.json;

/** Implementation of tree entry representing a leaf in the tree
 * without content.
 */
public final class JsonNull extends JsonNode {

	/** Simple constructor for leaf entries
	 */
	public JsonNull( final String aname, final JsonNode aparent  )
	{
		// There is no value field; the PRIMITIVE_NULL type alone marks a JSON null.
		super( aname, Type.PRIMITIVE_NULL, aparent  );
	}
}
