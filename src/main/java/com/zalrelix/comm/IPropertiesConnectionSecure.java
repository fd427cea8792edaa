package com.zalrelix.comm;

import javax.net.ssl.SSLContext;

/**
 * Settings of a connection secured by SSL/TLS.
 */
public interface IPropertiesConnectionSecure extends IPropertiesConnection
{
    /**
     * @return context creating the secure sockets, <code>null</code> for the default one
     */
    SSLContext getSLLContext();
}
