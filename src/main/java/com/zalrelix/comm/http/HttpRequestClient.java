/*
 * Holds one HTTP request: its method, URL, headers, cookies, where the response body goes, the
 * request body and whether to follow redirects. Headers are NameValuePairs kept in the order
 * added, matched by name ignoring case. The header and cookie getters return the lists themselves,
 * so changing them changes the request. A new request keeps the response body in memory and sends
 * no body.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * HTTP request; the response body goes to memory unless another content-in is set, redirects are
 * not followed unless asked for.
 */
class HttpRequestClient implements IHttpRequestClient
{
    private final String method;
    private final URL url;
    private final List headers = new ArrayList();
    private final List cookies = new ArrayList();
    /**
     * Each request gets its own in-memory receiver, so the body is kept unless another is set;
     * setContentIn(null) leaves none.
     */
    private IHttpContentIn contentIn = new HttpContentInSimple();
    private IHttpContentOut contentOut = null;
    private boolean followRedirects = false;

    HttpRequestClient( final String method, final URL url )
    {
        this.method = method;
        this.url = url;
    }

    public URL getUrl()
    {
        return url;
    }

    public String getMethod()
    {
        return method;
    }

    /**
     * Always 0, which the interface defines as using the client's own time limit.
     */
    public int getTimeOut()
    {
        return 0;
    }

    public void addHeader( final String name, final String value )
    {
        headers.add( new NameValuePair( name, value ) );
    }

    public void setHeader( final String name, final String value )
    {
        // Removes first, then appends: with "Accept: a" and "accept: b" present,
        // setHeader("Accept", "c") leaves one "Accept: c", now at the end of the list.
        removeHeader( name );
        addHeader( name, value );
    }

    public void removeHeader( final String name )
    {
        // Goes through the Iterator so entries can be dropped while looping; every match ignoring
        // case goes, and with no match nothing changes.
        for ( final Iterator i = headers.iterator(); i.hasNext(); ) {
            if ( ( (NameValuePair) i.next() ).getName().equalsIgnoreCase( name ) ) {
                i.remove();
            }
        }
    }

    public List getHeaders()
    {
        return headers;
    }

    public void addCookie( final Cookie cookie )
    {
        cookies.add( cookie );
    }

    public void addCookies( final Collection cookies )
    {
        this.cookies.addAll( cookies );
    }

    public void setCookies( final Collection cookies )
    {
        this.cookies.clear();
        this.cookies.addAll( cookies );
    }

    public Collection getCookies()
    {
        return cookies;
    }

    public void setContentIn( final IHttpContentIn contentIn )
    {
        this.contentIn = contentIn;
    }

    public IHttpContentIn getContentIn()
    {
        return contentIn;
    }

    public void setContentOut( final IHttpContentOut contentOut )
    {
        this.contentOut = contentOut;
    }

    public IHttpContentOut getContentOut()
    {
        return contentOut;
    }

    public void setFollowRedirects( final boolean follow )
    {
        this.followRedirects = follow;
    }

    public boolean isFollowRedirects()
    {
        return followRedirects;
    }

    public String toString()
    {
        return method + ' ' + url + " headers=" + headers + " cookies=" + cookies; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
