/*
 * Checked exception subclass of EIMException for network errors, with the same three constructor
 * forms as its parent.
 */
package com.zalrelix.eim.model.exception;

public class EIMExceptionNet extends EIMException
{
  public EIMExceptionNet(String msg)
  {
    super(msg);
  }
  public EIMExceptionNet(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  public EIMExceptionNet(Throwable cause)
  {
    super(cause);
  }
}
