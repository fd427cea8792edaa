package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;

import java.net.URL;

/**
 * Creates HTTP clients and requests.
 */
public final class FactoryHttp
{
    private FactoryHttp()
    {
    }

    /**
     * @param connection
     *            server the client's own URLs name (its host may be <code>null</code> if the requests
     *            name theirs), proxy and time limit; secure settings give an HTTPS client
     */
    public static IHttpClient createClient( final IPropertiesConnection connection )
    {
        return new HttpClientConnection( connection );
    }

    /**
     * @param method
     *            "GET", "POST", "HEAD"...
     */
    public static IHttpRequestClient createRequest( final String method, final URL url )
    {
        return new HttpRequestClient( method, url );
    }
}
