/*
 * Opens a socket to the configured host and port and starts one daemon reader thread per
 * connection. That thread gathers UTF-8 text, cuts out each complete message and passes it to
 * receive. open, close and isOpen go through ConnectionSession, which calls connectImpl and
 * disconnectImpl. The socket field marks the current connection, and a reader compares its own
 * socket against it to tell a deliberate close from a failure.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.protocol.Message;
import com.zalrelix.eim.service.protocol.Packet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * TCP connection to the server. Packets go out as their serialized text; incoming text is cut at
 * each \final\ and split on '\' into the alternating keys and values of a Message, which a reader
 * thread hands to the session.
 */
class Connection extends ConnectionSession {

    private static final String finalMark = "\\final\\";

    private Socket socket;

    private Writer out;

    Connection(IPropertiesConnection connection, ProtocolSession owner) {
        super(connection, owner);
    }

    void open() throws EIMExceptionNet {
        connect();
    }

    void close() {
        disconnect();
    }

    boolean isOpen() {
        return isConnected();
    }

    @Override
    void connectImpl() throws EIMExceptionNet {
        try {
            final Socket s = new Socket();
            // A negative timeout is clamped to 0, which Socket.connect takes as no timeout.
            s.connect(new InetSocketAddress(connection.getHostName(), connection.getPort()), Math.max(0, connection.getTimeOutMs()));
            // The field is set only after connect succeeds, so isConnected stays false during a
            // failed attempt.
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            final Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    read(s, in);
                }
            }, "MySpace reader");
            // Being a daemon, the reader does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new EIMExceptionNet("Cannot connect to " + connection.getHostName() + ":" + connection.getPort(), e);
        }
    }

    @Override
    void disconnectImpl() {
        // The field is cleared before closing, so the reader sees a different socket and does not
        // report the close as an error.
        final Socket s = socket;
        socket = null;
        if (null != s) {
            try {
                s.close();
            } catch (IOException e) {
                onError(e);
            }
        }
    }

    @Override
    boolean isConnected() {
        return null != socket && !socket.isClosed();
    }

    @Override
    void writePacket(Packet packet) throws IOException {
        // This needs connectImpl to have succeeded, since out is created there. Each packet is
        // flushed at once.
        out.write(packet.serialize());
        out.flush();
    }

    private void read(Socket s, Reader in) {
        final StringBuilder buf = new StringBuilder();
        final char[] chunk = new char[4096];
        try {
            int n;
            while ((n = in.read(chunk)) >= 0) {
                buf.append(chunk, 0, n);
                int end;
                // One read may hold several messages, so the loop runs until no marker is left.
                // Any partial tail stays in buf.
                while ((end = buf.indexOf(finalMark)) >= 0) {
                    // A leading backslash is dropped. For example, "\a\1\final\" gives text "a\1",
                    // which splits into ["a", "1"]. The -1 limit keeps trailing empty values.
                    String text = buf.substring(end > 0 && buf.charAt(0) == '\\' ? 1 : 0, end);
                    buf.delete(0, end + finalMark.length());
                    try {
                        // A message that fails is reported, and the reader goes on with the next
                        // one.
                        receive(new Message(Arrays.asList(text.split("\\\\", -1))));
                    } catch (Exception e) {
                        onError(e);
                    }
                }
            }
        } catch (IOException e) {
            // a socket closed by this side ends the reader without an error
            if (s == socket) {
                onError(e);
            }
        }
        // At end of stream or on an error, this disconnects only if the socket is still the
        // current one, but onDisconnected is called in every case.
        if (s == socket) {
            disconnectImpl();
        }
        onDisconnected();
    }
}
