/*
 * Runs a session connection over an Apache MINA IoSession. connect starts an asynchronous connect
 * through FactorySession with the inner ConnectionHandler. That handler stores the session when it
 * is created, adds the message decoder, attaches this connection, and forwards open, close, idle,
 * error, received and sent events to the base class. The send methods need a session: they number
 * commands that allow a length from sequence, add them to outgoingCommands and write them wrapped
 * in a PacketWrapper. Calls made before a session exists log a warning or store the value for
 * later.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IPropertiesConnection;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.error.TransportException;


import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public final class MsnConnection extends AbstractMsnSession {
    private IoSession session = null;

    public MsnConnection(SessionHandler handler, IPropertiesConnection connection, ConnectionSettings cnData) {
        super(handler, connection, cnData);
    }

    public MsnConnection(Session scctx, IPropertiesConnection connection, ConnectionSettings cnData) {
        super(scctx, connection, cnData);
    }

    @Override
    public String getLocalHost() {
        // Without a session, or when the local address is not a socket address, a warning is
        // logged and null is returned. getHostName may involve a name lookup.
        if(session != null) {
            SocketAddress inetAddress = session.getLocalAddress();
            if(inetAddress instanceof InetSocketAddress) {
                return((InetSocketAddress) inetAddress).getHostName();
            }
        }
        logWarn("Cant get local address - session not initialized");
        return null;
    }

    @Override
    public int getLocalPort() {
        if(session != null) {
            SocketAddress inetAddress = session.getLocalAddress();
            if(inetAddress instanceof InetSocketAddress) {
                return((InetSocketAddress) inetAddress).getPort();
            }
        }
        logWarn("Cant get local port - session not initialized");
        return -1;
    }

    @Override
    public boolean isConnected() {
        return((session != null) && session.isConnected());
    }

    public void connect() {
        try {

            // Connecting is asynchronous: this returns once the attempt starts, and the listener
            // below records the session when the future completes.
            IoFuture connectFuture = FactorySession.connect(new ConnectionHandler(), connection);
            connectFuture.addListener(new IoFutureListener() {
                public void operationComplete(IoFuture future) {

                    try {
                        // getSession reports a failed connect by throwing RuntimeIOException,
                        // which is wrapped here as a TransportException.
                        MsnConnection.this.session = future.getSession();
                        connectState = 1;

                    }
                    catch(RuntimeIOException e) {
                        handleError(new TransportException("Connect failed", e));
                    }
                    catch(Throwable e) {
                        handleError(e);
                    }
                }
            });

        }
        catch(UnknownHostException e) {
            // An UnknownHostException is reported through handleError rather than thrown to the
            // caller.
            handleError(new TransportException("Connect failed", e));
        }
    }

    public void disconnect() {

        if(session != null) {
            connectState = 0;
            // Closing leads to sessionClosed, which fires the disconnect event and clears the
            // session field.
            session.close();
        }
    }

    public void sendAsync(RequestCommand msg) {
        if(session == null) {
            logWarn("Cant send asynchronous message - session not initialized");
            return;
        }
        if(msg == null) {
            throw new IllegalArgumentException("Message is null");
        }
        // The sequence number travels in the length slot, which buildHeader writes right after the
        // command. Command X with number 5 and argument a therefore goes out as "X 5 a" followed
        // by CRLF.
        if(msg.allowsLength()) {
            msg.setLength(sequence.next());
        }

        // recorded before it is written, so that a quick reply finds its request
        outgoingCommands.add(msg);
        session.write(new PacketWrapper(msg));
    }

    public boolean sendSync(RequestCommand msg) {
        if(session == null) {
            logWarn("Cant send asynchronous message - session not initialized");
            return false;
        }
        if(msg == null) {
            throw new IllegalArgumentException("Message is null");
        }
        if(msg.allowsLength()) {
            msg.setLength(sequence.next());
        }

        outgoingCommands.add(msg);
        // join waits up to 3000 ms for the write to complete, not for a reply.
        return session.write(new PacketWrapper(msg)).join(3000L);
    }

    public void setIdleTime(int millis) {
        if(session != null) {
            // MINA idle times are whole seconds, so 2500 ms becomes 2 and values under 1000 become
            // 0. Without a session the value waits in priority until sessionCreated applies it.
            session.setIdleTime(IdleStatus.WRITER_IDLE, millis / 1000);
        }
        else this.priority = millis;
    }

    private class ConnectionHandler extends IoHandlerAdapter {

        public ConnectionHandler() {

        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            super.sessionCreated(session);
            MsnConnection.this.session = session;
            // Applies an idle time that was set before the session existed.
            if(MsnConnection.this.priority > 0) MsnConnection.this.setIdleTime(MsnConnection.this.priority);
            // Incoming bytes are decoded by PacketCodec's decoder, paired with FactorySession's
            // IoEncoderDummy on the encoding side.
            session.getFilterChain()
                   .addLast("MsnMessageDecoder", new ProtocolCodecFilter(new FactorySession.IoEncoderDummy(),PacketCodec.getInstance().getDecoder()));
            // The attachment lets code holding only the IoSession reach this connection.
            session.setAttachment(MsnConnection.this);
        }

        public void sessionOpened(IoSession session) throws Exception {
            super.sessionOpened(session);
            fireConnected();
        }

        public void sessionClosed(IoSession session) throws Exception {
            super.sessionClosed(session);
            fireDisconnected();
            // The field is cleared after the event fires, so listeners run while it is still set
            // and later calls see no session.
            MsnConnection.this.session = null;
        }

        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            // Idle events, including the writer-idle timer configured through setIdleTime, signal
            // readiness.
            super.sessionIdle(session, status);
            // fire ready
            fireReady();
        }

        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            handleError(new TransportException(MsnConnection.this.toString(), cause));
        }

        public void messageReceived(IoSession session, Object message) throws Exception {
            super.messageReceived(session, message);
            // The cast relies on the decoder producing PacketWrapper objects.
            handleIncoming((PacketWrapper) message);
        }

        public void messageSent(IoSession session, Object message) throws Exception {
            super.messageSent(session, message);
            // Receives the PacketWrapper written by sendAsync or sendSync once MINA has sent it.
            handleOutgoing((PacketWrapper) message);
        }
    }
}
