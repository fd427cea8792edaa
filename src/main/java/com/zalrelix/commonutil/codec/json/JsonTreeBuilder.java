package com.zalrelix.commonutil.codec.json;

/** Handler building the {@link JsonNode} tree: entries are named by their key, array items by
 * their index ("0", "1", ...), the root by "".
 */
final class JsonTreeBuilder extends JsonHandlerBase
{
	private JsonNode root = null;
	private JsonContainer current = null;

	/** @return the root of the tree parsed, null if nothing was parsed */
	JsonNode build()
	{
		return root;
	}

	private static String nameOf( final IJsonPath context )
	{
		// the lowest level tag, "" for the root
		if( context.getSizeRemain() > 0 )
			context.movePos( 1 );
		return context.currentTag();
	}

	private void add( final JsonNode anode )
	{
		if( null == current )
			root = anode;
		else
			current.addChild( anode );
	}

	private void open( final JsonContainer anode )
	{
		add( anode );
		current = anode;
	}

	protected void startObject( final IJsonPath context )
	{
		open( new JsonObject( nameOf( context ), current ) );
	}

	protected void endObject( final IJsonPath context )
	{
		current = ( JsonContainer )current.getParent();
	}

	protected void startArray( final IJsonPath context )
	{
		open( new JsonArray( nameOf( context ), current ) );
	}

	protected void endArray( final IJsonPath context )
	{
		endObject( context );
	}

	protected void primitive( final IJsonPath context, final Number value )
	{
		add( new JsonNumber( nameOf( context ), current, value ) );
	}

	protected void primitive( final IJsonPath context, final String value )
	{
		add( new JsonString( nameOf( context ), current, value ) );
	}

	protected void primitive( final IJsonPath context, final Boolean value )
	{
		add( new JsonBoolean( nameOf( context ), current, value ) );
	}

	protected void primitive( final IJsonPath context )
	{
		add( new JsonNull( nameOf( context ), current ) );
	}
}
