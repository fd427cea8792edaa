package com.zalrelix.comm;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Proxy server settings: an HTTP or a SOCKS proxy.
 */
public class ProxyEx implements Cloneable
{
    private final Proxy.Type type;
    private final String hostProxy;
    private final int portProxy;

    /**
     * @param type
     *            {@link Proxy.Type#HTTP} or {@link Proxy.Type#SOCKS}
     */
    public ProxyEx( final Proxy.Type type, final String hostProxy, final int portProxy )
    {
        this.type = type;
        this.hostProxy = hostProxy;
        this.portProxy = portProxy;
    }

    /**
     * @return <code>true</code> for an HTTP proxy
     */
    public boolean isHttp()
    {
        return Proxy.Type.HTTP == type;
    }

    public Proxy.Type getJavaProxyType()
    {
        return type;
    }

    public String getHostProxy()
    {
        return hostProxy;
    }

    public int getPortProxy()
    {
        return portProxy;
    }

    /**
     * @return the proxy for <code>java.net</code> connections
     */
    public Proxy toJavaProxy()
    {
        return new Proxy( type, new InetSocketAddress( hostProxy, portProxy ) );
    }

    public ProxyEx clone()
    {
        try {
            return (ProxyEx) super.clone();
        } catch ( final CloneNotSupportedException e ) {
            throw new IllegalStateException( e );
        }
    }

    public String toString()
    {
        return type + " proxy " + hostProxy + ':' + portProxy; //$NON-NLS-1$
    }
}
