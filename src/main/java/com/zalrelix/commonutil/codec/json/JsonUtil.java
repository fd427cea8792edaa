package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/** Class providing Util methods for accessing and simple processing of JSON data.
 * First, {@link #parse( String )} from readers and strings are provided, invoking 
 * a {@link JsonTreeBuilder} to constuct a tree or allowing invoking a processing parser own version
 * of {@link JsonHandlerBase}.
 */
public final class JsonUtil 
{
	
	/** Tries to parse the provided JSON from the string providing notifications of elements to
	 * the specified handler.
	 * @param astring the string containing the (J)SON values
	 * @param ahandler the handler that is notified
	 * @throws IOException
	 * @throws JsonExceptionParse
	 * @throws JsonExceptionInterpret
	 */
	public static void parse( final String astring, final JsonHandlerBase ahandler )
	throws IOException, JsonExceptionParse, JsonExceptionInterpret
	{
		// A null string makes the StringReader constructor throw NullPointerException.
		parse( new StringReader( astring), ahandler );
	}

	/** Tries to parse the provided JSON from the reader providing notifications of elements to
	 * the specified handler.
	 * @param ar the reader providing the (J)SON values
	 * @param ahandler the handler that is notified
	 * @throws IOException
	 * @throws JsonExceptionParse
	 * @throws JsonExceptionInterpret
	 */
	public static void parse( final Reader ar, final JsonHandlerBase ahandler )
	throws IOException, JsonExceptionParse, JsonExceptionInterpret
	{
	    // A new parser per call, so no parser state is shared between parses or threads.
	    JsonParser mparser = new JsonParser();
	    mparser.parse(ar, ahandler);
	}
	
	/** Parses the JSON data from the reader with the JSONTreeBuilder being notified of 
	 * the components identified.
	 * @param ar the reader providing the (J)SON values
	 * @return the JsonNode tree providing access to the (J)SON components
	 * @throws IOException on IO issues
	 * @throws JsonExceptionParse on parsing issues
	 */
	public static JsonNode parse( final Reader ar )
	throws IOException, JsonExceptionParse
	{
		// A fresh builder per call; its tree is built only if parsing finished without an
		// exception.
		JsonTreeBuilder mbuilder = new JsonTreeBuilder();
		try
		{
			parse( ar, mbuilder );
		}
		catch( JsonExceptionInterpret ex )
		{
			// The builder's callbacks may declare JsonExceptionInterpret. It is rethrown
			// unchecked, with the original as cause, so these overloads declare only IO and parse
			// failures.
			throw new IllegalStateException( ex );
		}
		return mbuilder.build( );
	}
	
	/** Parses the JSON data from the string with the JSONTreeBuilder being notified of 
	 * the components identified.
	 * @param astring the string providing the (J)SON values
	 * @return the JsonNode tree providing access to the (J)SON components
	 * @throws IOException on IO issues
	 * @throws JsonExceptionParse on parsing issues
	 */
	public static JsonNode parse( final String astring )
	throws IOException, JsonExceptionParse
	{
		return parse( new StringReader( astring ) );
	}
}
