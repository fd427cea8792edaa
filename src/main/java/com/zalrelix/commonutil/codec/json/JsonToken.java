package com.zalrelix.commonutil.codec.json;

import org.json.simple.parser.Yytoken;

/** A token of the JSON text as the lexer read it, named in {@link JsonExceptionParse}.
 */
final class JsonToken {

	private final Yytoken token;

	JsonToken( final Yytoken atoken )
	{
		token = atoken;
	}

	public String toString()
	{
		return String.valueOf( token );
	}
}
