/*
 * Prepares HTTP requests: each static factory picks a method and the request and response content
 * handlers, and the private constructor creates the client request, attaches cookies and fixed
 * headers, and stores a timeout. Callers fetch the configured request and timeout through the
 * package-private getters. postDataAndFile sends a byte prefix followed by a file's contents
 * through BytesAndFileContentOut.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentInFile;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.HttpContentOutFile;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Collection;

/**
 * Collection of builders for different HTTP requests.
 */
public final class HttpRequestBuilder {
  private final long timeout;
  private final IHttpRequestClient request;

  private HttpRequestBuilder(String method, URL url, Collection cookies, IHttpContentOut contentOut, IHttpContentIn contentIn, long timeout) {
    request = FactoryHttp.createRequest(method, url);
    this.timeout = timeout;
    // A null cookie collection leaves the request's cookies untouched.
    if (null!=cookies) request.setCookies(cookies);
    
    //Some header to be similar to IE
    request.addHeader ("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
    request.addHeader ("Cache-Control","no-cache");
    // Connection: close tells the server not to keep the connection open after the response.
    request.addHeader ("Connection","close");
    
    request.setContentOut(contentOut);
    request.setContentIn(contentIn);
  }
  
  /**
   * Matches only cookies whose name is exactly T or Y, case-sensitive.
   */
  protected boolean isSessionCookie (Cookie cookie) {
    String name = cookie.getName();
    return name.equals("T") || name.equals("Y");
  }
  
  long getTimeout() {
    return timeout;
  }
  
  IHttpRequestClient getRequest() {
    return request;
  }
  
  /**
   * Only the GET variants carry a caller timeout; head and the post variants pass -1.
   */
  public static final HttpRequestBuilder get (URL url, Collection cookies, long timeout, IListenerTransfer listener) {
    IHttpContentIn contentIn = new HttpContentInSimple (listener);
    return new HttpRequestBuilder("GET", url, cookies, null, contentIn, timeout);
  }
  
  /**
   * A null file fails here, before any request is created.
   */
  public static final HttpRequestBuilder getToFile (URL url, Collection cookies, File file, long timeout, IListenerTransfer listener) {
    if (null==file) throw new NullPointerException("file");
    IHttpContentIn contentIn = new HttpContentInFile (file, listener, -1);
    return new HttpRequestBuilder("GET", url, cookies, null, contentIn, timeout);
  }
  
  /**
   * No content handler is set for either direction.
   */
  public static final HttpRequestBuilder head (URL url, Collection cookies) {
    return new HttpRequestBuilder("HEAD", url, cookies, null, null, -1);
  }
  
  public static final HttpRequestBuilder post (URL url, Collection cookies, byte[] payload) {
    IHttpContentOut contentOut = new HttpContentOutSimple (payload);
    IHttpContentIn contentIn = new HttpContentInSimple();
    return new HttpRequestBuilder("POST", url, cookies, contentOut, contentIn, -1);
  }
  
  public static final HttpRequestBuilder postFile (URL url, Collection cookies, File file, IListenerTransfer listener) {
    IHttpContentOut contentOut = new HttpContentOutFile (file, listener, -1);
    IHttpContentIn contentIn = new HttpContentInSimple();
    return new HttpRequestBuilder("POST", url, cookies, contentOut, contentIn, -1);
  }
  
  public static final HttpRequestBuilder postDataAndFile (URL url, Collection cookies, byte[] dataRequest, File fileRequest, IListenerTransfer listener) {
    if (null==dataRequest) {
      throw new NullPointerException("dataRequest");
    }
    if (null==fileRequest) {
      throw new NullPointerException("fileRequest");
    }
    IHttpContentOut contentOut = new BytesAndFileContentOut (dataRequest, fileRequest, listener);
    // No response content handler is set, unlike post and postFile.
    return new HttpRequestBuilder("POST", url, cookies, contentOut, null, -1);
  }
  
  /**
   * Request body of a byte array followed by a file, opened fresh for each createInStream call.
   */
  private static final class BytesAndFileContentOut implements IHttpContentOut {
    private final byte[] bytes;
    private final File file;
    private final IListenerTransfer listener;
    private InputStream stream = null;

    public BytesAndFileContentOut(byte[] bytes, File file, IListenerTransfer listener) {
      this.bytes = bytes;
      this.file = file;
      this.listener = listener;
    }

    public synchronized InputStream createInStream() throws IOException {
      // A stream from an earlier call is closed first, so a retry restarts at the first byte and
      // only one stream stays open.
      if (null!=stream) {
        dispose();
      }
      // Throws FileNotFoundException if the file is missing or unreadable.
      FileInputStream fin = new FileInputStream(file);
      stream = new SequenceInputStream (
        new ByteArrayInputStream (bytes),  //Send first the portion of bytes and after that send the file content
        fin);
      return stream;
    }

    public long getContentLength() {
      // File.length gives 0 for a missing file; a 100-byte prefix plus a 2048-byte file gives
      // 2148.
      return bytes.length + file.length();
    }

    public IListenerTransfer getListenerTransfer() {
      return listener;
    }

    public int getPreferredChunkSize() {
      return -1; //no preference
    }

    /**
     * Shares the lock with createInStream, so closing and reopening do not interleave; a second
     * call does nothing.
     */
    public synchronized void dispose() throws IOException {
      if (null!=stream) {
        stream.close();
        stream = null;
      }
    }
    
  }
  
  public String toString() {
    return request.toString();
  }
}
