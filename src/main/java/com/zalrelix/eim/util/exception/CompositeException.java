/*
 * Bundles several throwables into one unchecked exception whose cause is the first; the list must
 * be non-empty and start with a Throwable, or construction fails.
 */
package com.zalrelix.eim.util.exception;

import java.util.List;

public final class CompositeException
	extends RuntimeException
{
	private final List exceptions;

	public CompositeException(List exceptions_)
	{
		super("Multiple exceptions thrown; first is shown as cause ", (Throwable)exceptions_.get(0));
		exceptions = Assertions.unmodifiableList(exceptions_);
	}

	public List getExceptions()
	{
		return Assertions.unmodifiableList(exceptions);
	}
}
