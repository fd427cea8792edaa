package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * HTTP request: method, address, headers, cookies and the body in both directions.
 */
public interface IHttpRequestClient
{
    URL getUrl();

    String getMethod();

    /**
     * @return time limit of reading in milliseconds, <code>0</code> to use the client's
     */
    int getTimeOut();

    /**
     * Adds a header, keeping others of the same name.
     */
    void addHeader( String name, String value );

    /**
     * Sets a header, replacing others of the same name.
     */
    void setHeader( String name, String value );

    void removeHeader( String name );

    /**
     * @return headers as {@link com.zalrelix.comm.util.NameValuePair}s
     */
    List getHeaders();

    void addCookie( Cookie cookie );

    void addCookies( Collection cookies );

    /**
     * Replaces the cookies by a copy of the given ones.
     */
    void setCookies( Collection cookies );

    /**
     * @return the {@link Cookie}s to send
     */
    Collection getCookies();

    /**
     * @param contentIn
     *            receiver of the response body, <code>null</code> to drop it
     */
    void setContentIn( IHttpContentIn contentIn );

    IHttpContentIn getContentIn();

    /**
     * @param contentOut
     *            request body, <code>null</code> for none
     */
    void setContentOut( IHttpContentOut contentOut );

    IHttpContentOut getContentOut();

    void setFollowRedirects( boolean follow );

    boolean isFollowRedirects();
}
