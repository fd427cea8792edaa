package com.zalrelix.comm.http;

import java.net.URL;

import com.zalrelix.comm.util.NameValuePair;

/**
 * HTTP cookie: its name and value.
 */
public class Cookie extends NameValuePair
{
    public Cookie( final String name, final String value )
    {
        super( name, value );
    }

    /**
     * Decodes the value of a <code>Set-Cookie</code> header; its attributes (path, domain,
     * expiry...) are not kept.
     * 
     * @param setCookie
     *            header value, for example "id=a3fW; Path=/; HttpOnly"
     * @param url
     *            address of the request the header answered
     * @return the cookie
     * @throws IllegalArgumentException
     *             if the header holds no "name=value"
     */
    public static Cookie decode( final String setCookie, final URL url ) throws IllegalArgumentException
    {
        final int end = setCookie.indexOf( ';' );
        final String pair = end < 0 ? setCookie : setCookie.substring( 0, end );
        final int eq = pair.indexOf( '=' );
        if ( eq <= 0 || pair.substring( 0, eq ).trim().length() == 0 ) {
            throw new IllegalArgumentException( "Invalid cookie from " + url + ": " + setCookie ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new Cookie( pair.substring( 0, eq ).trim(), pair.substring( eq + 1 ).trim() );
    }

    public String toString()
    {
        return getName() + '=' + getValue();
    }
}
