/*
 * Parses the running JVM's java.version property once into an int array and compares it with a
 * caller's requested version through ByteUtil.compareIntArrays.
 */
package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.util.StringTokenizer;

public final class JavaVersion
{
  private static final Object LOCK = new Object();
  private static int[] versionParts = null;
  private JavaVersion()
  {
  } //ctor
  private static void parseJavaVersion() //1.5.0_25-b11
  {
    synchronized(LOCK)
    {
      if(null != versionParts)
        return;
      final String version;

      try
      {
        version = System.getProperty("java.version");
      } //try
      catch(Exception getOSErr)
      {
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL,getOSErr);
        // An empty array is cached on failure, so later calls do not retry reading the property.
        versionParts = new int [] {};
        return;
      }
      // Tokens are split on '.', '_' and '-', and a token that is not a number stays 0, e.g.
      // "1.5.0_25-b11" yields {1, 5, 0, 25, 0}.
      StringTokenizer stok = new StringTokenizer(version,"._-");
      versionParts = new int[stok.countTokens()];
      for(int mpos = 0; mpos < versionParts.length; ++mpos)
      {
        final String part = stok.nextToken();
        try
        {
          final int val = Integer.parseInt(part);
          versionParts[mpos] = val;
        } //try
        catch(NumberFormatException oops)
        {
          //just omit
        }
      } //parts
    } //sync
  } //parseJavaVersion

  public static final int compareJavaVersion(final int[] requestedVersion) throws NullPointerException,IllegalArgumentException
  {
    parseJavaVersion();
    return ByteUtil.compareIntArrays(versionParts,requestedVersion);
  } //compareJavaVersion

} //class JavaVersion
