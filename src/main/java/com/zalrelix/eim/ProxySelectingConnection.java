package com.zalrelix.eim;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;

/**
 * Extension of {@link com.zalrelix.comm.PropertiesConnection} to obtain
 * possibility to select type of connection : directly over tcp or through http
 * proxy.<br>
 * <b>Mind, that if <code>hostName</code> or <code>port</code> is set directly,
 * selected type of connection is ignored.</b>
 */
public class ProxySelectingConnection extends PropertiesConnection
{
    /** Type of communication - depend on current proxy settings */
    public static final int TYPE_AUTO = 0;
    /** Communication over TCP */
    public static final int TYPE_DIRECT = 1;
    /** Communication over HTTP */
    public static final int TYPE_PROXY = 2;

    final private static boolean verbose = false;
    private String tcpHost;
    private int tcpPort;
    private String httpHost;
    private int httpPort;

    /**
     * Once setHostName or setPort has been called, that explicit value wins from then on. Nothing
     * clears these flags, so later setType or setTcpHost/setHttpHost calls no longer affect that
     * value.
     */
    private boolean hostNameSet = false;
    private boolean portSet = false;

    private int type = TYPE_AUTO;

    /**
     * Create extension for connection.
     * 
     * @param tcpHost
     *            TCP host name
     * @param tcpPort
     *            TCP port
     * @param httpHost
     *            HTTP host name
     * @param httpPort
     *            HTTP port
     * @see #setType(int)
     */
    public ProxySelectingConnection( final String tcpHost, final int tcpPort, final String httpHost, final int httpPort )
    {
        // The superclass starts with the TCP pair, but getHostName and getPort ignore it until
        // setHostName or setPort is called.
        super( tcpHost, tcpPort );
        this.tcpHost = tcpHost;
        this.tcpPort = tcpPort;
        this.httpHost = httpHost;
        this.httpPort = httpPort;
    }

    public String getHostName()
    {
        String nameTcpHttp;
        if ( hostNameSet ) {
            nameTcpHttp = super.getHostName();
        } else {
            // Host and port are resolved independently. With only setHostName called and
            // TYPE_PROXY, the result is the explicit host paired with httpPort.
            nameTcpHttp = ( isProxied() ? httpHost : tcpHost );
        }
        return nameTcpHttp;
    }

    public int getPort()
    {
        int portTcpHttp;
        if ( portSet ) {
            portTcpHttp = super.getPort();
        } else {
            portTcpHttp = isProxied() ? httpPort : tcpPort;
        }
        return portTcpHttp;
    }

    /**
     * Set type of connection.
     * 
     * @param type
     *            <code>TYPE_</code> constants
     */
    public void setType( final int type )
    {
        // Validating before assigning keeps type within the three constants, so isProxied's
        // default branch is reached only if that rule is broken.
        switch ( type )
        {
            case TYPE_AUTO:
            case TYPE_DIRECT:
            case TYPE_PROXY:
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type ); //$NON-NLS-1$
        }
        this.type = type;
    }

    /**
     * @return type of connection (see <code>TYPE_</code> constants)
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return <code>true</code> if connection should be performed through
     *         proxy host
     */
    public boolean isProxied()
    {
        boolean result = false;
        switch ( type )
        {
            case TYPE_AUTO:
                // getProxy() is read again on every call, so under TYPE_AUTO the resolved host and
                // port follow the current proxy settings.
                result = isHttpProxy( getProxy() );
                break;
            case TYPE_DIRECT:
                result = false;
                break;
            case TYPE_PROXY:
                result = true;
                break;
            default:
                throw new IllegalStateException();
        }
        return result;
    }

    public void setHostName( final String hostName )
    {
        setHostNameSuper( hostName );
        this.hostNameSet = true;
    }

    private void setHostNameSuper( final String hostName )
    {
        super.setHostName( hostName );
    }

    public void setPort( final int port )
    {
        setPortSuper( port );
        this.portSet = true;
    }

    private void setPortSuper( final int port )
    {
        super.setPort( port );
    }

    // ***********************************************************
    // Host and port accessors

    public String getTcpHost()
    {
        return tcpHost;
    }

    public int getTcpPort()
    {
        return tcpPort;
    }

    public String getHttpHost()
    {
        return httpHost;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public void setTcpHost( final String tcpHost )
    {
        this.tcpHost = tcpHost;
    }

    public void setTcpPort( final int tcpPort )
    {
        this.tcpPort = tcpPort;
    }

    public void setHttpHost( final String httpHost )
    {
        this.httpHost = httpHost;
    }

    public void setHttpPort( final int httpPort )
    {
        this.httpPort = httpPort;
    }

    // ***********************************************************
    // Helper methods

    /** @return <code>true</code> if <code>proxy</code> is http proxy */
    public static final boolean isHttpProxy( final ProxyEx proxy )
    {
        // A null proxy counts as not HTTP, so TYPE_AUTO falls back to the TCP host and port when
        // no proxy is set.
        return null != proxy && proxy.isHttp();
    }

    public String toString()
    {
        return super.toString() + "\n\t" + "Tcp=" + tcpHost + ':' + tcpPort + ", Http=" + httpHost + ':' + httpPort + " Connection=" + type; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

}
