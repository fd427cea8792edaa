package com.zalrelix.comm.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media type of a <code>Content-Type</code> header: "type/subtype; name=value; ...".
 */
public class MimeType
{
    /** Charset of text without a charset parameter (HTTP/1.1) */
    public static final String CHARSET_DEFAULT = "ISO-8859-1"; //$NON-NLS-1$

    private final String type;
    private final String subType;
    /** Parameters under their lower-case names */
    private final Map parameters = new LinkedHashMap();

    private MimeType( final String type, final String subType )
    {
        this.type = type;
        this.subType = subType;
    }

    /**
     * @param text
     *            header value, for example "text/html; charset=UTF-8"
     * @param defaultType
     *            returned when the text is <code>null</code> or not a media type
     * @return the media type
     */
    public static MimeType parse( final String text, final MimeType defaultType )
    {
        if ( null == text ) {
            return defaultType;
        }
        final String[] parts = text.split( ";" ); //$NON-NLS-1$
        final String name = parts[0].trim();
        final int slash = name.indexOf( '/' );
        if ( slash <= 0 || slash == name.length() - 1 ) {
            return defaultType;
        }
        final MimeType result = new MimeType( name.substring( 0, slash ).toLowerCase( Locale.ENGLISH ),
                name.substring( slash + 1 ).toLowerCase( Locale.ENGLISH ) );
        for ( int i = 1; i < parts.length; i++ ) {
            final int eq = parts[i].indexOf( '=' );
            if ( eq > 0 ) {
                String value = parts[i].substring( eq + 1 ).trim();
                if ( value.length() > 1 && value.startsWith( "\"" ) && value.endsWith( "\"" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                    value = value.substring( 1, value.length() - 1 );
                }
                result.parameters.put( parts[i].substring( 0, eq ).trim().toLowerCase( Locale.ENGLISH ), value );
            }
        }
        return result;
    }

    /**
     * @return the charset parameter, {@link #CHARSET_DEFAULT} if there is none
     */
    public String getParameterCharset()
    {
        final String charset = (String) parameters.get( "charset" ); //$NON-NLS-1$
        return null == charset ? CHARSET_DEFAULT : charset;
    }

    public String toString()
    {
        final StringBuilder s = new StringBuilder( type ).append( '/' ).append( subType );
        for ( final Object o : parameters.entrySet() ) {
            final Map.Entry e = (Map.Entry) o;
            s.append( "; " ).append( e.getKey() ).append( '=' ).append( e.getValue() ); //$NON-NLS-1$
        }
        return s.toString();
    }
}
