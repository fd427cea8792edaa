package com.zalrelix.commonutil.codec.json;

/** Exception detecting malformed JSON data. Includes positional information 
 */
public class JsonExceptionParse extends Exception
{
	
	/**
	 * Character offset in the JSON input where parsing failed; each constructor sets it and
	 * nothing changes it afterwards.
	 */
	private int position;
	
	JsonExceptionParse( final int apos, final Character achar )
    {
        super( "Unexpected character (" + achar + ") at position " + apos + "." );
        position = apos;
    }
	
	JsonExceptionParse(final int apos, final JsonToken atoken )
    {
        super( "Unexpected token " + atoken + " at position " + apos + ".");
        position = apos;
    }
	
	JsonExceptionParse(final int apos, final Exception cause )
    {
        // The message carries only the position; the failure detail is in the cause.
        super( "Unexpected exception at position " + apos + ".", cause);
        position = apos;
    }
    
	/** Gets the position of the malformed data
	 * @return the position in JSON input
	 */
	public int getPosition( )
    {
        return position;
    }

}
