/*
 * Fetches a URL with a single GET through the configured proxy. It returns either the raw body or
 * text decoded with the charset from the Content-Type header. Each fetch opens a new connection,
 * follows redirects, requires status 200, and closes the connection in a finally block whether or
 * not the request succeeded.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.comm.util.MimeType;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

final class HttpFetcher
{
  private final ProxyEx proxy;
  
  public HttpFetcher(ProxyEx proxy)
  {
    this.proxy = proxy;
  }
  
  /**
   * Only http and https are accepted, compared case-insensitively. Any other scheme throws
   * IllegalArgumentException.
   */
  private static IPropertiesConnection createConnection(URL url, ProxyEx proxy)
  {
    boolean secure;
    if (url.getProtocol().equalsIgnoreCase("http")) {
      secure = false;
    } else if (url.getProtocol().equalsIgnoreCase("https")) {
      secure = true;
    } else {
      throw new IllegalArgumentException("Usupported protocol: " + url);
    }
    int port = url.getPort();
    if (port <= 0) {
      port = secure ? 443 : 80;
    }
    PropertiesConnection connection;
    if (secure) {
      try
      {
        connection = new PropertiesConnectionSecure(url.getHost(), port, proxy, "TLS");
      }
      catch (NoSuchAlgorithmException e)
      {
        // TLS setup failures are rethrown unchecked, wrapped in IllegalStateException, rather than
        // reported as I/O errors.
        throw new IllegalStateException(e);
      }
      catch (KeyManagementException e)
      {
        throw new IllegalStateException(e);
      }
    } else {
      connection = new PropertiesConnection(url.getHost(), port, proxy);
    }
    return connection;
  }
  
  private HttpResult fetch(String address)
    throws IOException, ProtocolCodecException
  {
    URL url = new URL(address);
    IHttpClient client = FactoryHttp.createClient(createConnection(url, this.proxy));
    IHttpRequestClient request = FactoryHttp.createRequest("GET", client.createUrl(url.getFile()));
    try
    {
      request.setFollowRedirects(true);
      IHttpResponseClient response = client.execute(request);
      // Any final status other than 200 after redirects, such as 404 or 500, becomes an
      // IOException that carries the code.
      if (response.getStatusCode() != 200) {
        throw new IOException("Server returns " + response.getStatusCode());
      }
      MimeType mimeType = MimeType.parse(response.getHeader("Content-Type"), null);
      byte[] content = ((IHttpContentInSimple)response.getContentIn()).getAsBytes();
      // If the Content-Type header cannot be parsed, the body is treated as us-ascii.
      return new HttpResult(content, null != mimeType ? mimeType.getParameterCharset() : "us-ascii");
    }
    finally
    {
      client.closeConnection();
    }
  }
  
  public byte[] fetchBytes(String address)
    throws IOException, ProtocolCodecException
  {
    return fetch(address).content;
  }
  
  public String fetchText(String address)
    throws IOException, ProtocolCodecException
  {
    HttpResult result = fetch(address);
    // A charset name that Java does not know makes this constructor throw
    // UnsupportedEncodingException, which is an IOException.
    return new String(result.content, result.charset);
  }
  
  /**
   * An immutable pair of the body bytes and the charset name taken from the response.
   */
  private class HttpResult
  {
    private final byte[] content;
    private final String charset;
    
    private HttpResult(byte[] content, String charset)
    {
      this.content = content;
      this.charset = charset;
    }
  }
}
