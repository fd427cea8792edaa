package com.zalrelix.commonutil.codec.json;

/** Exception detecting a problem in the data if brought to normal form, i.e. maybe valid JSON but not fitting an applications. 
 */
public class JsonExceptionInterpret extends Exception
{
	/**
	 * @param message the message in the exception
	 */
	public JsonExceptionInterpret(String message) 
	{
		// JsonUtil.parse(Reader) rethrows this as an IllegalStateException cause, so tree-building
		// callers get an unchecked exception instead.
		super(message);
	}

	/**
	 * @param message the message in the exception
	 * @param cause the underlying exception
	 */
	public JsonExceptionInterpret(final String message, final Throwable cause) 
	{
		super(message, cause);
	}

	/**
	 * @param cause the underlying exception
	 */
	public JsonExceptionInterpret(Throwable cause) 
	{
		super(cause);
	}
}
