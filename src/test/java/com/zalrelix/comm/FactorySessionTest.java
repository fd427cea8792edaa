package com.zalrelix.comm;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.Test;

public class FactorySessionTest {

    /** Client as MsnConnection sets it up: raw packets out, decoded lines in. */
    private static final class Client extends IoHandlerAdapter {
        final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
        final IPacketOutRaw ping = () -> "ping\n".getBytes();

        public void sessionCreated(final IoSession session) {
            session.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FactorySession.IoEncoderDummy(),
                    new CumulativeProtocolDecoder() {
                        protected boolean doDecode(IoSession s, ByteBuffer in, ProtocolDecoderOutput out) {
                            final int start = in.position();
                            while (in.hasRemaining()) {
                                if (in.get() == '\n') {
                                    final byte[] line = new byte[in.position() - start - 1];
                                    in.position(start);
                                    in.get(line).get();
                                    out.write(new String(line));
                                    return true;
                                }
                            }
                            in.position(start);
                            return false;
                        }
                    }));
        }

        public void sessionOpened(final IoSession session) {
            session.write(ping);
        }

        public void messageSent(final IoSession session, final Object message) {
            events.add(message);
        }

        public void messageReceived(final IoSession session, final Object message) {
            events.add(message);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Sent and received come in either order: MINA flushes and reads in one loop. */
    private static void assertExchanged(final Client client) throws InterruptedException {
        final List<Object> events = Arrays.asList(client.events.poll(5, TimeUnit.SECONDS),
                client.events.poll(5, TimeUnit.SECONDS));
        assertTrue(events.toString(), events.contains(client.ping));
        assertTrue(events.toString(), events.contains("pong ping"));
    }

    @Test
    public void exchangesMessageWithAcceptor() throws Exception {
        final int port = freePort();
        final SocketAcceptor acceptor = new SocketAcceptor();
        acceptor.bind(new InetSocketAddress("127.0.0.1", port), new IoHandlerAdapter() {
            public void messageReceived(final IoSession session, final Object message) {
                final ByteBuffer in = (ByteBuffer) message;
                final byte[] got = new byte[in.remaining()];
                in.get(got);
                session.write(ByteBuffer.wrap(("pong " + new String(got)).getBytes()));
            }
        });
        try {
            final Client client = new Client();
            final ConnectFuture future = FactorySession.connect(client, new PropertiesConnection("127.0.0.1", port));
            assertTrue(future.join(5000));
            // the handler learns of the sent packet itself, as MsnConnection.messageSent expects
            assertExchanged(client);
            future.getSession().close().join(5000);
        } finally {
            acceptor.unbindAll();
        }
    }

    @Test
    public void failsOnClosedPort() throws Exception {
        final ConnectFuture future = FactorySession.connect(new Client(),
                new PropertiesConnection("127.0.0.1", freePort()));
        assertTrue(future.join(10000));
        assertFalse(future.isConnected());
        try {
            future.getSession();
            fail("session on a closed port");
        } catch (RuntimeIOException expected) {
        }
    }

    @Test
    public void connectsThroughSocksProxy() throws Exception {
        final BlockingQueue<String> asked = new ArrayBlockingQueue<String>(1);
        try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            final Thread server = new Thread(() -> {
                // SOCKS 5 proxy that answers the connected line itself
                try (Socket s = proxy.accept()) {
                    final DataInputStream in = new DataInputStream(s.getInputStream());
                    final OutputStream out = s.getOutputStream();
                    final byte[] method = new byte[3];
                    in.readFully(method);
                    out.write(new byte[] { 5, 0 });
                    final byte[] head = new byte[5];
                    in.readFully(head);
                    final byte[] host = new byte[head[4]];
                    in.readFully(host);
                    asked.add(method[0] + " " + head[1] + " " + new String(host) + ":" + in.readUnsignedShort());
                    out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 80 });
                    final byte[] line = new byte[5];
                    in.readFully(line);
                    out.write(("pong " + new String(line)).getBytes());
                    out.flush();
                    in.read();
                } catch (IOException e) {
                    asked.add(e.toString());
                }
            });
            server.start();
            final Client client = new Client();
            final PropertiesConnection settings = new PropertiesConnection("chat.example.org", 1863,
                    new ProxyEx(Proxy.Type.SOCKS, "127.0.0.1", proxy.getLocalPort()));
            final ConnectFuture future = FactorySession.connect(client, settings);
            assertEquals("5 1 chat.example.org:1863", asked.poll(5, TimeUnit.SECONDS));
            assertExchanged(client);
            future.getSession().close().join(5000);
            server.join(5000);
        }
    }
}
