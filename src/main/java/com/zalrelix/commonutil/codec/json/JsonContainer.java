package com.zalrelix.commonutil.codec.json;

import java.util.Collection;

/** Base of the tree entries holding other entries: objects and arrays.
 */
public abstract class JsonContainer extends JsonNode {

	JsonContainer( final String aname, final Type atype, final JsonNode aparent )
	{
		super( aname, atype, aparent );
	}

	/** Adds an entry while the tree is built.
	 * @param achild the entry, its parent is this container
	 */
	abstract void addChild( JsonNode achild );

	/** Gets the entries of this container
	 * @return the entries, not modifiable
	 */
	public abstract Collection<JsonNode> getListChilds();
}
