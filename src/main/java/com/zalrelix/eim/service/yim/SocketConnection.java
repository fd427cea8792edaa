/*
 * Opens a TCP socket to the host and port in the connection properties, then starts a daemon
 * reader thread that passes what codec.readPacket parses to dispatchPackets. The volatile socket
 * field is the shared state: connectImpl sets it, isConnected reads it, and disconnectImpl clears
 * it. sendBytes writes through the stream taken at connect time, so connectImpl must succeed
 * first.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The YMSG connection over TCP: one socket, and a reader thread that hands each packet read to
 * the listener until the socket closes.
 */
final class SocketConnection extends AbstractConnection implements Runnable {

    /**
     * Connect timeout in milliseconds, the unit Socket.connect takes: 15 seconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    private volatile Socket socket = null;
    private OutputStream out = null;

    SocketConnection(final YimSettings properties, final IPropertiesConnection props, final PacketFactory codec,
                     final PictureEventListener listener) {
        super(properties, props, codec, listener);
    }

    @Override
    void connectImpl() throws EIMExceptionNet {
        final Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(props.getHostName(), props.getPort()), CONNECT_TIMEOUT);
            out = sock.getOutputStream();
        } catch (final IOException ex) {
            throw new EIMExceptionNet(ex);
        }
        // Set only after the connect succeeded, so a failed connect leaves isConnected false. It
        // is set before the thread starts, so run sees this socket.
        socket = sock;
        final Thread reader = new Thread(this, "YimReader-" + props.getHostName() + ':' + props.getPort());
        // Daemon, so an open connection does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    void disconnectImpl() {
        // Take and clear the field first, so a second call finds null and closes nothing.
        final Socket sock = socket;
        socket = null;
        if (null != sock) {
            try {
                sock.close();
            } catch (final IOException ex) {
                handleError(ex);
            }
        }
    }

    @Override
    boolean isConnected() {
        final Socket sock = socket;
        return null != sock && false == sock.isClosed();
    }

    @Override
    void sendBytes(final byte[] data, final OutgoingPacket packet) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * Reads packets until the stream ends or fails; a packet that does not parse is reported and
     * skipped.
     */
    public void run() {
        final Socket sock = socket;
        // The loop has no exit of its own. Only a throwable other than ProtocolException2 ends it,
        // for example a read that fails once disconnectImpl has closed the socket. After it is
        // reported, finally calls disconnect.
        try {
            final InputStream in = new BufferedInputStream(sock.getInputStream());
            while (true) {
                try {
                    dispatchPackets(codec.readPacket(in));
                } catch (final ProtocolException2 ex) {
                    handleError(ex);
                }
            }
        } catch (final Throwable ex) {
            handleError(ex);
        } finally {
            disconnect();
        }
    }
}
