package com.zalrelix.comm;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Settings of a connection secured by SSL/TLS.
 */
public class PropertiesConnectionSecure extends PropertiesConnection implements IPropertiesConnectionSecure
{
    private final SSLContext sslContext;

    /**
     * @param sslContext
     *            context creating the secure sockets, <code>null</code> for the default one
     */
    public PropertiesConnectionSecure( final String hostName, final int port, final ProxyEx proxy, final SSLContext sslContext )
    {
        this( hostName, port, TIMEOUT_DEFAULT_MS, proxy, sslContext );
    }

    public PropertiesConnectionSecure( final String hostName, final int port, final int timeOutMs, final ProxyEx proxy,
            final SSLContext sslContext )
    {
        super( hostName, port, timeOutMs, proxy );
        this.sslContext = sslContext;
    }

    /**
     * Connection with a context of the given protocol, the default key and trust managers.
     * 
     * @param protocol
     *            SSL protocol, for example "TLS"
     */
    public PropertiesConnectionSecure( final String hostName, final int port, final ProxyEx proxy, final String protocol )
            throws NoSuchAlgorithmException, KeyManagementException
    {
        this( hostName, port, proxy, createSLLContext( protocol, null, null, null ) );
    }

    public SSLContext getSLLContext()
    {
        return sslContext;
    }

    /**
     * Creates and initialises a context; <code>null</code> arguments select the defaults.
     */
    public static SSLContext createSLLContext( final String protocol, final KeyManager[] km, final TrustManager[] tm,
            final SecureRandom random ) throws NoSuchAlgorithmException, KeyManagementException
    {
        final SSLContext context = SSLContext.getInstance( protocol );
        context.init( km, tm, random );
        return context;
    }

    public String toString()
    {
        return super.toString() + " secure=" + ( null == sslContext ? "default" : sslContext.getProtocol() ); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
