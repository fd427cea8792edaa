package com.zalrelix.comm;

/**
 * Changeable settings of one network connection.
 */
public class PropertiesConnection implements IPropertiesConnection
{
    /** Time limit used when none is given: 30 seconds */
    public static final int TIMEOUT_DEFAULT_MS = 30000;

    private String hostName;
    private int port;
    private ProxyEx proxy;
    private int timeOutMs;

    /**
     * Direct connection.
     * 
     * @param hostName
     *            host name, may be <code>null</code> if the requests name their host
     * @param port
     *            port, <code>-1</code> if not known
     */
    public PropertiesConnection( final String hostName, final int port )
    {
        this( hostName, port, TIMEOUT_DEFAULT_MS, null );
    }

    /**
     * @param proxy
     *            proxy to go through, <code>null</code> for a direct connection
     */
    public PropertiesConnection( final String hostName, final int port, final ProxyEx proxy )
    {
        this( hostName, port, TIMEOUT_DEFAULT_MS, proxy );
    }

    /**
     * @param timeOutMs
     *            time limit of connecting and reading in milliseconds, <code>0</code> for none
     */
    public PropertiesConnection( final String hostName, final int port, final int timeOutMs, final ProxyEx proxy )
    {
        this.hostName = hostName;
        this.port = port;
        this.timeOutMs = timeOutMs;
        this.proxy = proxy;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName( final String hostName )
    {
        this.hostName = hostName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort( final int port )
    {
        this.port = port;
    }

    public ProxyEx getProxy()
    {
        return proxy;
    }

    public void setProxy( final ProxyEx proxy )
    {
        this.proxy = proxy;
    }

    public int getTimeOutMs()
    {
        return timeOutMs;
    }

    public void setConnectTimeOut( final int timeOutMs )
    {
        this.timeOutMs = timeOutMs;
    }

    public String toString()
    {
        return "Connection " + hostName + ':' + port + " timeout=" + timeOutMs + "ms proxy=" + proxy; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
