/*
 * Checked exception subclass of EIMException for general errors, with the same three constructor
 * forms.
 */
package com.zalrelix.eim.model.exception;

public class EIMExceptionGeneric extends EIMException
{
  public EIMExceptionGeneric(String msg)
  {
    super(msg);
  }
  public EIMExceptionGeneric(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  public EIMExceptionGeneric(Throwable cause)
  {
    super(cause);
  }
}
