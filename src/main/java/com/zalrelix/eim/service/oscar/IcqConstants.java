/*
 * Holds the configuration key names for the ICQ main host, port and client version, alongside the
 * inherited OSCAR keys.
 */
package com.zalrelix.eim.service.oscar;

public abstract interface IcqConstants
  extends OscarConfigKeys
{
  public static final String HOST_KEY = "EIMIcqHostMain";
  public static final String PORT_KEY = "EIMIcqPortMain";
  public static final String CLIENT_VERSION_KEY = "EIMIcqClientVersionInfo";
}
