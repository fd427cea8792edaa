package com.zalrelix.comm.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a form, encoded as <code>application/x-www-form-urlencoded</code>.
 */
public class HttpListParam
{
    /** Parameters in the order first set */
    private final Map params = new LinkedHashMap();

    /**
     * Sets the parameter, replacing an earlier value of the same name.
     */
    public void setParam( final String name, final String value )
    {
        params.put( name, value );
    }

    /**
     * @return "name=value&..." with names and values encoded in UTF-8; a <code>null</code> value
     *         gives an empty one
     */
    public String constructQuery()
    {
        final StringBuilder query = new StringBuilder();
        try {
            for ( final Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
                final Map.Entry e = (Map.Entry) i.next();
                if ( query.length() > 0 ) {
                    query.append( '&' );
                }
                query.append( URLEncoder.encode( (String) e.getKey(), "UTF-8" ) ).append( '=' ); //$NON-NLS-1$
                if ( null != e.getValue() ) {
                    query.append( URLEncoder.encode( (String) e.getValue(), "UTF-8" ) ); //$NON-NLS-1$
                }
            }
        } catch ( final UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
        return query.toString();
    }

    public String toString()
    {
        return constructQuery();
    }
}
