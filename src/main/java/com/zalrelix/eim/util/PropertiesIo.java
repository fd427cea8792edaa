/*
 * Loads java.util.Properties from a string or a file, and stores them back to a string or a file.
 * Each method catches every failure, logs it as a warning and reports it through its return value
 * (false, or null for strings) instead of throwing. Each method also closes the stream it opened
 * and ignores close errors.
 */
package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertiesIo
{
  /**
   * Properties.load and store on byte streams use ISO 8859-1, so the string conversions in both
   * directions use the same charset to keep the bytes consistent.
   */
  private static final String LATIN1_CHARSET = "ISO-8859-1";
  public static final boolean loadFromString(String content, Properties props)
  {
    InputStream ins = null;
    boolean bSucc = false;
    try
    {
      ins = new ByteArrayInputStream(content.getBytes(LATIN1_CHARSET));
      props.load(ins);
      bSucc = true;
    } //try
    catch(Exception err)
    {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err.toString());
    }
    finally
    {
      if(ins != null)
        try
        {
          ins.close();
        }
        catch(IOException ign)
        {
          //just ignore
        }
    }
    return bSucc;
  } //loadFromString
  public static final boolean loadFromFile(File file, Properties props)
  {
    InputStream inputStream = null;
    boolean bSucc = false;
    try
    {
      inputStream = new FileInputStream(file);
      props.load(inputStream);
      bSucc = true;
    } //try
    catch(Exception err)
    {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err.toString());
    }
    finally
    {
      if(inputStream != null)
        try
        {
          inputStream.close();
        }
        catch(IOException ign)
        {
          //just ignore
        }
    }
    return bSucc;

  } //loadFromFile

  /**
   * A null comment makes store write no comment line of its own; the timestamp line that store
   * writes is still there.
   */
  public static final String storeToString(Properties props) //NO COMMENT
  {
    return storeToString(props, null);
  } //storeToString
  public static final String storeToString(Properties props, String comment)
  {
    ByteArrayOutputStream fa = null;
    String sRet = null;
    try
    {
      fa = new ByteArrayOutputStream(2048);
      props.store(fa, comment);
      // sRet stays null if storing fails, and that null is what the caller receives.
      sRet = new String(fa.toByteArray(),LATIN1_CHARSET);
    } //try
    catch(Exception err)
    {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err);
    }
    finally
    {
      if(fa != null)
        try
        {
          fa.close();
        }
        catch(IOException ign)
        {
          //just ignore
        }
    }
    return sRet;
  } //storeToString

  public static final boolean storeToFile(Properties props, File file, String comment)
  {
    FileOutputStream fa = null;
    boolean bSucc = false;
    try
    {
      // An existing file is overwritten, and a failure partway can leave it truncated or
      // incomplete while the method returns false.
      fa = new FileOutputStream(file);
      props.store(fa, comment);
      bSucc = true;
    } //try
    catch(Exception err)
    {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err);
    }
    finally
    {
      if(fa != null)
        try
        {
          fa.close();
        }
        catch(IOException ign)
        {
          //just ignore
        }
    }
    return bSucc;
  } //storeToFile
} //PropertiesIo
