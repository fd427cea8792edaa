package com.zalrelix.commonutil.codec.json;

import java.io.IOException;
import java.io.Reader;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.Yytoken;

/** Parses JSON text with the json-simple parser and notifies a {@link JsonHandlerBase}.
 */
final class JsonParser
{
	/** Parses the whole text from the reader.
	 * @param ar the reader providing the (J)SON values
	 * @param ahandler the handler that is notified
	 * @throws IOException
	 * @throws JsonExceptionParse on malformed data, with its position
	 * @throws JsonExceptionInterpret as thrown by the handler
	 */
	void parse( final Reader ar, final JsonHandlerBase ahandler )
	throws IOException, JsonExceptionParse, JsonExceptionInterpret
	{
		try
		{
			new JSONParser().parse( ar, new Handler( ahandler ) );
		}
		catch( ParseException ex )
		{
			final Object unexpected = ex.getUnexpectedObject();
			// the handler's own exceptions come back as they were thrown
			if( unexpected instanceof JsonExceptionInterpret )
				throw ( JsonExceptionInterpret )unexpected;
			if( unexpected instanceof JsonExceptionParse )
				throw ( JsonExceptionParse )unexpected;
			if( unexpected instanceof Character )
				throw new JsonExceptionParse( ex.getPosition(), ( Character )unexpected );
			if( unexpected instanceof Yytoken )
				throw new JsonExceptionParse( ex.getPosition(), new JsonToken( ( Yytoken )unexpected ) );
			throw new JsonExceptionParse( ex.getPosition(), ( unexpected instanceof Exception )? ( Exception )unexpected : ex );
		}
	}

	/** Hands the parser's events on to the handler. The handler's checked exceptions cross the
	 * parser inside a ParseException and are unwrapped by {@link JsonParser#parse}.
	 */
	private static final class Handler implements ContentHandler
	{
		private final JsonHandlerBase handler;

		Handler( final JsonHandlerBase ahandler )
		{
			handler = ahandler;
		}

		private static ParseException wrap( final Exception ex )
		{
			return new ParseException( -1, ParseException.ERROR_UNEXPECTED_EXCEPTION, ex );
		}

		public void startJSON() throws ParseException
		{
			try { handler.startJSONInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public void endJSON() throws ParseException
		{
			try { handler.endJSONInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean startObject() throws ParseException
		{
			try { return handler.startObjectInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean endObject() throws ParseException
		{
			try { return handler.endObjectInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean startObjectEntry( final String akey ) throws ParseException
		{
			try { return handler.startObjectEntry( akey ); }
			catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
			catch( JsonExceptionParse ex ) { throw wrap( ex ); }
		}

		public boolean endObjectEntry() throws ParseException
		{
			try { return handler.endObjectEntry(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean startArray() throws ParseException
		{
			try { return handler.startArrayInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean endArray() throws ParseException
		{
			try { return handler.endArrayInt(); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}

		public boolean primitive( final Object avalue ) throws ParseException
		{
			try { return handler.primitiveInt( avalue ); } catch( JsonExceptionInterpret ex ) { throw wrap( ex ); }
		}
	}
}
