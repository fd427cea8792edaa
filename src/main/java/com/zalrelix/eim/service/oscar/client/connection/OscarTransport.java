package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.service.oscar.protocol.flap.FlapConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the FLAP link to an OSCAR server: a TCP socket, through the connection's SOCKS proxy when
 * it names one.
 */
final class OscarTransport
{
    private OscarTransport()
    {
    }

    static FlapConnection open(String host, int port, IPropertiesConnection properties) throws IOException
    {
        ProxyEx proxy = properties.getProxy();
        Socket socket = proxy != null ? new Socket(proxy.toJavaProxy()) : new Socket();
        int timeout = properties.getTimeOutMs() > 0 ? properties.getTimeOutMs() : 0;
        socket.connect(new InetSocketAddress(host, port), timeout);
        return new FlapConnection(socket.getInputStream(), socket.getOutputStream(), socket);
    }
}
