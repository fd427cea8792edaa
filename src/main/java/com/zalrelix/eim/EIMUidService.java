package com.zalrelix.eim;

/**
 * Network a contact of a YIM or MSN list lives on. A user id of a foreign network carries the
 * network's uid as suffix after '/', e.g. "bob/msn" in a YIM list.
 */
public enum EIMUidService
{
    YIM( "yim" ), ///< Yahoo! messenger //$NON-NLS-1$
    MSN( "msn" ), ///< Microsoft messenger //$NON-NLS-1$
    LST( "lst" ), ///< LST network //$NON-NLS-1$
    LCS( "lcs" ); ///< LCS network //$NON-NLS-1$

    private EIMUidService( final String uid )
    {
        this.uid = uid;
    }

    private final String uid;

    /**
     * @return suffix written after '/' in a user id
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * @param uid
     *            suffix of a user id, in any case
     * @return network of the suffix or <code>null</code> if unknown
     */
    public static EIMUidService fromUidString( final String uid )
    {
        for ( EIMUidService service : values() )
        {
            if ( service.uid.equalsIgnoreCase( uid ) )
            {
                return service;
            }
        }
        return null;
    }
}
