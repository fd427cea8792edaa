package com.zalrelix.comm;

/**
 * Settings of one network connection: the host and port to reach, the proxy to go through and
 * the time limit of connecting and reading.
 */
public interface IPropertiesConnection
{
    /**
     * @return host name or address, <code>null</code> if not set
     */
    String getHostName();

    /**
     * @return port, <code>-1</code> if not set
     */
    int getPort();

    /**
     * @return proxy to go through, <code>null</code> for a direct connection
     */
    ProxyEx getProxy();

    /**
     * @return time limit of connecting and reading in milliseconds, <code>0</code> for no limit
     */
    int getTimeOutMs();
}
