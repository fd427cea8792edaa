package com.zalrelix.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * Opens MINA sessions to the host and port of connection settings.
 */
public final class FactorySession
{
    /** One connector serves every session; its worker thread stops while nothing is pending. */
    private static final SocketConnector connector = new SocketConnector();

    private FactorySession()
    {
    }

    /**
     * Starts connecting and returns at once; the future completes when the socket is connected or
     * connecting failed. With a SOCKS proxy set, the session connects to the proxy and asks it for
     * the host, and the handler sees <code>sessionOpened</code> once the proxy has connected. HTTP
     * proxies are not used here: their callers pick an HTTP transport instead.
     * 
     * @param handler
     *            handler of the session events
     * @param connection
     *            host, port, proxy and time limit
     * @return future of the connecting
     * @throws UnknownHostException
     *             if the host, or the proxy host, cannot be resolved
     */
    public static ConnectFuture connect( final IoHandler handler, final IPropertiesConnection connection )
            throws UnknownHostException
    {
        final SocketConnectorConfig config = new SocketConnectorConfig();
        if ( connection.getTimeOutMs() > 0 ) {
            // MINA takes whole seconds
            config.setConnectTimeout( ( connection.getTimeOutMs() + 999 ) / 1000 );
        }
        final ProxyEx proxy = connection.getProxy();
        final InetSocketAddress address;
        if ( null != proxy && !proxy.isHttp() ) {
            address = new InetSocketAddress( InetAddress.getByName( proxy.getHostProxy() ), proxy.getPortProxy() );
            config.getFilterChain().addLast( "socks", new FilterSocks( connection.getHostName(), connection.getPort() ) ); //$NON-NLS-1$
        } else {
            address = new InetSocketAddress( InetAddress.getByName( connection.getHostName() ), connection.getPort() );
        }
        return connector.connect( address, handler, config );
    }

    /**
     * Encoder sending the bytes of {@link IPacketOutRaw} messages as they are.
     */
    public static final class IoEncoderDummy implements ProtocolEncoder
    {
        public void encode( final IoSession session, final Object message, final ProtocolEncoderOutput out )
        {
            out.write( ByteBuffer.wrap( ( (IPacketOutRaw) message ).getData() ) );
        }

        public void dispose( final IoSession session )
        {
        }
    }

    /**
     * Asks a SOCKS 5 proxy, without authentication, to connect to the host. Until the proxy has
     * connected, the handshake bytes and <code>sessionOpened</code> are kept from the filters after
     * this one.
     */
    private static final class FilterSocks extends IoFilterAdapter
    {
        private static final int STEP_METHOD = 0;
        private static final int STEP_CONNECT = 1;
        private static final int STEP_DONE = 2;

        private final String host;
        private final int port;
        private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        private int step = STEP_METHOD;

        FilterSocks( final String host, final int port )
        {
            this.host = host;
            this.port = port;
        }

        public void sessionOpened( final NextFilter next, final IoSession session )
        {
            // version 5, one method: no authentication
            session.write( ByteBuffer.wrap( new byte[] { 5, 1, 0 } ) );
        }

        public void messageSent( final NextFilter next, final IoSession session, final Object message )
        {
            if ( STEP_DONE == step ) {
                next.messageSent( session, message );
            }
        }

        public void messageReceived( final NextFilter next, final IoSession session, final Object message )
                throws IOException
        {
            if ( STEP_DONE == step ) {
                next.messageReceived( session, message );
                return;
            }
            final ByteBuffer in = (ByteBuffer) message;
            while ( in.hasRemaining() && STEP_DONE != step ) {
                reply.write( in.get() );
                final byte[] r = reply.toByteArray();
                if ( STEP_METHOD == step && 2 == r.length ) {
                    if ( 5 != r[0] || 0 != r[1] ) {
                        fail( session, "SOCKS proxy refused the method" ); //$NON-NLS-1$
                    }
                    reply.reset();
                    step = STEP_CONNECT;
                    final byte[] name = host.getBytes( "US-ASCII" ); //$NON-NLS-1$
                    final ByteBuffer request = ByteBuffer.allocate( 7 + name.length );
                    // version 5, CONNECT, reserved, address type: domain name
                    request.put( new byte[] { 5, 1, 0, 3, (byte) name.length } ).put( name );
                    request.put( (byte) ( port >> 8 ) ).put( (byte) port ).flip();
                    session.write( request );
                } else if ( STEP_CONNECT == step && r.length >= 5 && r.length == lengthReply( r ) ) {
                    if ( 0 != r[1] ) {
                        fail( session, "SOCKS proxy could not connect to " + host + ':' + port + ", code " + r[1] ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    step = STEP_DONE;
                    next.sessionOpened( session );
                }
            }
            if ( in.hasRemaining() ) {
                next.messageReceived( session, in );
            }
        }

        /** @return length of the CONNECT reply: 4 bytes, the bound address, 2 bytes of port */
        private static int lengthReply( final byte[] r )
        {
            switch ( r[3] )
            {
                case 1:
                    return 4 + 4 + 2;
                case 4:
                    return 4 + 16 + 2;
                default:
                    return 4 + 1 + ( r[4] & 0xff ) + 2;
            }
        }

        private static void fail( final IoSession session, final String text ) throws IOException
        {
            session.close();
            throw new IOException( text );
        }
    }
}
