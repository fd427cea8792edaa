/*
 * Streams formatted log records to a TCP host and port, optionally over TLS with HTTPS-style host
 * name checking. The connection is opened in the constructor and output is buffered. publish
 * flushes after each record so nothing waits in the buffer, and close shuts the stream before the
 * socket.
 */
package com.zalrelix.commonutil.dev;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LoggerHandlerSocket extends StreamHandler {

    private final String host;
    private final int port;
    private Socket socket;

    public LoggerHandlerSocket(String host, int port) throws IOException {
        this(host, port, false);
    }
    
    public LoggerHandlerSocket(String host, int port, boolean ssl) throws IOException {
        
        // The arguments are checked before any connection attempt.
        if (port <= 0) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        else if (host == null) {
            throw new NullPointerException("host");
        }

        this.host = host;
        this.port = port;
        // The encoding is set before connect attaches the stream, so the writer is created with
        // UTF-8.
        setEncoding("UTF-8");
        connect(ssl);
    }

    private void connect(boolean ssl) throws IOException {
        
        if (ssl) {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(this.host, this.port);
            SSLParameters params = sslSocket.getSSLParameters();
            // Turns on checking of the host name against the server certificate, which SSLSocket
            // does not do by default.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
            socket = sslSocket;
        }
        else {
            socket = new Socket(this.host, this.port);
        }
        OutputStream os = socket.getOutputStream();
        super.setOutputStream(new BufferedOutputStream(os));
    }
    
    @Override
    public synchronized void close() throws SecurityException {
      
        // super.close flushes and closes the stream first; the socket is then closed and cleared.
        super.close();
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ignore) {/**/}
        }
        socket = null;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (isLoggable(record)) {
            // Records are dropped once the socket has been closed.
            if (!socket.isClosed()) {
                super.publish(record);
                flush();
            }
        }
    }
}
