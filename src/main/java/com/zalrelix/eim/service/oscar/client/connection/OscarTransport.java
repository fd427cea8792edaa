/*
 * Opens a FlapConnection to host and port over one of two transports. Without a proxy, or with a
 * non-HTTP proxy, it is a plain socket. With an HTTP proxy, it becomes three parts that share one
 * gateway. A daemon monitor thread repeats GET requests and pushes the received bytes into a pipe,
 * which the FlapConnection reads as its input. Each write to the output stream is sent as one
 * POST. Closing sets a flag shared with the monitor loop and then closes the gateway. The gateway
 * must be logged in before either stream is used.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.service.http.DataListener;
import com.zalrelix.eim.service.http.GatewayManager;
import com.zalrelix.eim.service.http.HttpException;
import com.zalrelix.eim.service.http.HttpGateway;
import com.zalrelix.eim.service.http.OscarHttp;
import com.zalrelix.eim.service.oscar.protocol.flap.FlapConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Opens the FLAP link to an OSCAR server: a TCP socket (through the connection's SOCKS proxy when
 * it names one), or, when the proxy is an HTTP proxy, a connection of the ICQ HTTP gateway that
 * carries the FLAP bytes in POST requests and monitor responses.
 */
final class OscarTransport
{
    private OscarTransport()
    {
    }

    /**
     * @param session the connections of one session share one gateway session
     */
    static FlapConnection open(String host, int port, IPropertiesConnection properties, Object session) throws IOException
    {
        ProxyEx proxy = properties.getProxy();
        // Only an HTTP proxy switches to the gateway. Any other non-null proxy is passed to the
        // Socket as a java.net.Proxy, so connect goes through it.
        if (proxy != null && proxy.isHttp())
        {
            return openGateway(host, port, properties, session);
        }
        Socket socket = proxy != null ? new Socket(proxy.toJavaProxy()) : new Socket();
        // A zero or negative configured timeout becomes 0, which Socket.connect treats as waiting
        // without limit.
        int timeout = properties.getTimeOutMs() > 0 ? properties.getTimeOutMs() : 0;
        socket.connect(new InetSocketAddress(host, port), timeout);
        // The socket itself is passed as the third argument, the same slot that takes the
        // gateway's Closeable below.
        return new FlapConnection(socket.getInputStream(), socket.getOutputStream(), socket);
    }

    private static FlapConnection openGateway(String host, int port, IPropertiesConnection properties, Object session) throws IOException
    {
        try
        {
            final HttpGateway gateway = GatewayManager.getInstance().getGateway(properties.getProxy(), session);
            // The gateway learns the real target host and port here, before the monitor thread
            // starts polling.
            OscarHttp.login(gateway, new PropertiesConnection(host, port));
            // A PipedOutputStream write blocks while this 64 KiB buffer is full. If the FLAP
            // reader falls behind, the monitor thread stalls instead of dropping data.
            final PipedInputStream in = new PipedInputStream(64 * 1024);
            final PipedOutputStream feed = new PipedOutputStream(in);
            // A one-element array lets the anonymous close() set a flag that the monitor loop
            // reads.
            final boolean[] closed = { false };
            Thread monitor = new Thread(new Runnable()
            {
                public void run()
                {
                    DataListener toPipe = new DataListener()
                    {
                        public void onData(byte[] data)
                        {
                            try
                            {
                                feed.write(data);
                                feed.flush();
                            }
                            catch (IOException e)
                            {
                                // onData cannot throw a checked exception, so a failed pipe write,
                                // for example after the reader side is gone, is rethrown
                                // unchecked.
                                throw new IllegalStateException(e);
                            }
                        }
                    };
                    try
                    {
                        // Each pass makes one GET and hands its response to the listener. The loop
                        // ends once close() has set the flag or the gateway reports itself failed
                        // or closed. A GET already in progress is not interrupted.
                        while (!closed[0] && !gateway.isFailedOrClosed())
                        {
                            OscarHttp.handleResponse(gateway, OscarHttp.get(gateway), true, toPipe);
                        }
                    }
                    catch (HttpException e)
                    {
                        // the reader sees the end of the stream
                    }
                    try
                    {
                        // Closing the writer end makes the reader of the pipe get end of stream
                        // once the buffered bytes are consumed. This happens after a normal stop
                        // and after an HttpException alike.
                        feed.close();
                    }
                    catch (IOException e)
                    {
                        // already closed
                    }
                }
            }, "OSCAR HTTP monitor " + host + ":" + port);
            // As a daemon, the monitor does not keep the JVM running.
            monitor.setDaemon(true);
            monitor.start();
            OutputStream out = new OutputStream()
            {
                public void write(int b) throws IOException
                {
                    // A single byte goes out as its own one-byte POST, because every write call
                    // becomes exactly one request.
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] bytes, int offset, int length) throws IOException
                {
                    try
                    {
                        // Only the requested range is copied, so the caller's array may be reused
                        // after the call returns.
                        OscarHttp.handleResponse(gateway, OscarHttp.post(gateway, Arrays.copyOfRange(bytes, offset, offset + length)), false, null);
                    }
                    catch (HttpException e)
                    {
                        throw new IOException(e);
                    }
                }
            };
            Closeable close = new Closeable()
            {
                public void close() throws IOException
                {
                    // The flag is set before the gateway is closed, so the monitor leaves its loop
                    // at its next check rather than polling again.
                    closed[0] = true;
                    try
                    {
                        OscarHttp.close(gateway);
                    }
                    catch (HttpException e)
                    {
                        throw new IOException(e);
                    }
                }
            };
            return new FlapConnection(in, out, close);
        }
        catch (HttpException e)
        {
            // Failures while getting the gateway or logging in reach the caller as an IOException,
            // the same type the socket path throws.
            throw new IOException(e);
        }
    }
}
