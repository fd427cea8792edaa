/*
 * Base checked exception for the module, with message, message-and-cause, and cause-only
 * constructors.
 */
package com.zalrelix.eim.model.exception;

public class EIMException extends Exception
{
  public EIMException(String msg)
  {
    super(msg);
  }
  public EIMException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  public EIMException(Throwable cause)
  {
    super(cause);
  }
}
