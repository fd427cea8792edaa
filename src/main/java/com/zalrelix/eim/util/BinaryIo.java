/*
 * Whole-buffer binary helpers: they read a file or a stream fully into a byte array, overwrite a
 * file with an array, and expand gzip data in memory. All data passes through a single heap
 * buffer. Streams a method opens are closed in finally blocks, and a close failure there is only
 * logged as a warning, so it never replaces the method's result or exception.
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
import java.util.zip.GZIPInputStream;

public final class BinaryIo
{
  private BinaryIo()
  {
  } //ctor

  public static byte[] readFileBytes(File file) throws IOException
  {
    FileInputStream fis = null;
    try
    {
      // Array lengths are ints, so a file over Integer.MAX_VALUE bytes is refused before it is
      // opened.
      if(file.length() > Integer.MAX_VALUE)
        throw new IOException("Too big file "+file);
      fis = new FileInputStream(file);
      int fLen = (int) file.length();
      byte[] data = new byte[fLen];
      // read() may return fewer bytes than asked, hence the loop. A file that shrank after
      // length() was taken hits its end early and raises an IOException naming the bytes read so
      // far.
      for(int read = 0, read2; read < data.length;)
      {
        read2 = fis.read(data, read, fLen - read);
        if(-1 == read2)
          throw new IOException("Unexpected end on " + read);
        read += read2;
      }
      return data;
    }
    finally
    {
      if(null != fis)
        try
        {
          fis.close();
        }
        catch(IOException err)
        {
          EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err);
        }
    }
  }
  public static byte[] readStreamBytes(InputStream stream) throws IOException
  {
    // available() only sizes the first buffer, with 1024 bytes used when it reports nothing. The
    // stream is read to its end but left open for the caller.
    int bufRead = (stream.available() > 0) ? stream.available() : 1024;
    ByteArrayOutputStream ms = new ByteArrayOutputStream(bufRead);
    byte[] arrRead = new byte[bufRead];
    int nCount = -1;
    for(;;)
    {
      nCount = stream.read(arrRead);
      if(-1 == nCount)
        break;
      ms.write(arrRead, 0, nCount);
    } //while
    return ms.toByteArray();
  } //readStreamBytes

  public static void writeFileBytes(byte[] data, File file) throws IOException
  {
    FileOutputStream fout = null;
    try
    {
      fout = new FileOutputStream(file,false);
      fout.write(data);
    } //try
    finally
    {
      if(null != fout)
        try
        {
          fout.close();
        }
        catch(IOException err)
        {
          EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,err);
        }
    }
  } //writeFileBytes

  public static byte[] gunzip(byte[] arrGzipData) throws IOException
  {
    ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
    try
    {
      ByteArrayInputStream inStream = new ByteArrayInputStream(arrGzipData);
      try
      {
        GZIPInputStream zipStream = new GZIPInputStream(inStream);
        byte[] buf = new byte[4096];
        int nRead = 0;
        for(;;)
        {
          nRead = zipStream.read(buf);
          if(nRead < 0)
            break;
          if(nRead > 0)
            zipOut.write(buf,0,nRead);
        } //for(;;)
      }
      finally
      {
        try
        {
          inStream.close();
        }
        catch (IOException ienone)
        {
          EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,ienone);
        }
      }
    } //try
    finally
    {
      try
      {
        zipOut.close();
      }
      catch (IOException ienone)
      {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,ienone);
      }
    }
    // Closing a ByteArrayOutputStream keeps its contents, so they can still be copied out here.
    return zipOut.toByteArray();
  } //gunzip

} //class BinaryIo
