/*
 * Opens a TCP socket (through a non-HTTP proxy when one is configured), optionally wraps it in
 * TLS, exchanges XML stream headers, upgrades with STARTTLS, then logs in with SASL and binds a
 * resource, all on the caller's thread through synchronous PacketReader.readElement calls. start
 * must succeed before authenticateWith, which after login hands the same PacketReader to a daemon
 * thread that turns each element into a Packet and feeds the registered PacketQueues and then the
 * KeepAlive listeners. All outgoing text and packets go through one KeepAlive wrapping
 * StreamSession, which writes to the volatile out field, so it follows the stream each time TLS
 * replaces it. The closed, disconnected and closeNotified flags decide whether an ending counts as
 * a loss and keep onClose to one call.
 */
package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.xmpp.connection.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.service.xmpp.connection.packet.Packet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * One XMPP client connection (RFC 6120): TCP, the XML stream, STARTTLS, SASL login (SCRAM-SHA-1 or
 * PLAIN), resource binding, then a reader thread that hands every stanza to the packet queues and
 * listeners. Writing and the white-space keep-alive go through {@link KeepAlive}.
 * <p>
 * {@link #start()} connects and secures the stream; {@link #authenticateWith} logs in and calls
 * {@link #onOpen()}. {@link #close()}, or the loss of the connection, calls {@link #onClose()} once.
 */
public abstract class SecurityDefaults implements PacketDispatcher {

    /**
     * Whether a new connection asks for a secured stream.
     */
    public static final boolean SECURE = true;

    private static final EIMLogger LOG = EIMLogger.getLogger();
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";

    private final XmppConnectionConfig config;
    /**
     * Copy-on-write, so the reader thread can iterate in dispatch while other threads add or
     * schedule queues; closeTransport empties it.
     */
    private final List<PacketQueue> queues = new CopyOnWriteArrayList<PacketQueue>();
    /**
     * Set by compare-and-set in notifyClose, so close() and the reader thread's loss path cannot
     * both call onClose.
     */
    private final AtomicBoolean closeNotified = new AtomicBoolean();
    private Socket socket;
    private volatile OutputStream out;
    private PacketReader reader;
    private KeepAlive writer;
    /**
     * The features element from the latest openStream; it is replaced after STARTTLS and after
     * SASL, so hasMechanism sees the pre-login features and bind sees the post-login ones.
     */
    private Extension features;
    private String jid;
    /**
     * True from the server's stream header until closeTransport; close() sends the end tag only
     * while it is set.
     */
    private volatile boolean streamOpen;
    /**
     * Set by close() and by a failed login; it tells readPackets that the ending was asked for, so
     * it is not treated as a loss.
     */
    private volatile boolean closed;
    private volatile boolean disconnected;
    private volatile Exception error;

    protected SecurityDefaults(final XmppConnectionConfig config) {
        this.config = config;
    }

    /**
     * Called once the user is logged in and the resource bound.
     */
    public abstract void onOpen();

    /**
     * Called once when the connection ends, whether closed or lost.
     */
    public abstract void onClose();

    /**
     * True when the owner no longer expects the connection to live, so its loss is no error.
     */
    public abstract boolean isActive();

    /**
     * Connects, opens the stream and negotiates TLS as the configuration asks.
     */
    public void start() throws EIMExceptionNet {
        IPropertiesConnection props = config.getConnection();
        try {
            // Only a non-HTTP proxy is passed to the Socket; with an HTTP proxy or none, the
            // socket connects directly.
            socket = props.getProxy() != null && !props.getProxy().isHttp()
                    ? new Socket(props.getProxy().toJavaProxy()) : new Socket();
            socket.connect(new InetSocketAddress(config.getHostName(), config.getPort()), props.getTimeOutMs());
            // The connect timeout also bounds every read during negotiation, so a silent server
            // makes readElement fail with an IOException instead of blocking; authenticateWith
            // lifts it once the reader thread takes over.
            socket.setSoTimeout(props.getTimeOutMs());
            if (config.usesSsl()) {
                secure();
            }
            setStreams();
            // Created only after the first setStreams, and openStream writes through it, so it
            // must exist before the stream header is sent.
            writer = new KeepAlive(new StreamSession());
            openStream();
            boolean offered = features.getChild("starttls") != null;
            // Unless security is disabled, an offered STARTTLS is always taken; the server must
            // answer with proceed, and any other element aborts.
            if (offered && config.getSecurityMode() != XmppConnectionConfig.SecurityMode.DISABLED) {
                writeText("<starttls xmlns=\"" + TLS_NS + "\"/>");
                if (!"proceed".equals(reader.readElement().getElementName())) {
                    throw new IOException("Server refused TLS");
                }
                // secure() wraps the existing plain socket, so setStreams must rebuild out and the
                // reader, and openStream restarts the stream to get fresh features over TLS.
                secure();
                setStreams();
                openStream();
            } else if (!config.getSecure() && config.getSecurityMode() == XmppConnectionConfig.SecurityMode.REQUIRED) {
                throw new IOException("Server offers no TLS, but TLS is required");
            }
        } catch (IOException e) {
            // Closes whatever was opened; closeTransport skips the writer when the failure came
            // before it was created.
            closeTransport();
            throw new EIMExceptionNet("Cannot connect to " + config.getHostName() + ":" + config.getPort(), e);
        }
    }

    /**
     * Logs in with SASL, binds the resource, starts reading and calls {@link #onOpen()}. On a
     * refusal the connection is closed without calling {@link #onClose()}.
     */
    public void authenticateWith(final String user, final String password, final String resource)
            throws LoginException {
        try {
            // Example: "user@host" gives the authcid "user"; a name without '@' is used unchanged.
            String authcid = user.indexOf('@') >= 0 ? user.substring(0, user.indexOf('@')) : user;
            // SCRAM-SHA-1 is chosen over PLAIN when the server offers both.
            if (hasMechanism("SCRAM-SHA-1")) {
                scramSha1(authcid, password);
            } else if (hasMechanism("PLAIN")) {
                // The PLAIN message is an empty authorization id, NUL, the authcid, NUL, the
                // password, all base64-encoded.
                writeText("<auth xmlns=\"" + SASL_NS + "\" mechanism=\"PLAIN\">"
                        + base64(("\0" + authcid + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
                expectSuccess(reader.readElement());
            } else {
                throw new LoginException("No supported SASL mechanism offered");
            }
            // After SASL succeeds the stream must restart, so a new header is sent and the
            // post-login features, which carry bind and session, are read.
            openStream();
            bind(resource);
            // A zero timeout lets the reader thread block between stanzas for as long as the
            // stream is idle.
            socket.setSoTimeout(0);
        } catch (LoginException e) {
            closed = true;
            closeTransport();
            throw e;
        } catch (Exception e) {
            closed = true;
            closeTransport();
            throw new LoginException("Login failed: " + e.getMessage(), e);
        }
        // The reader thread starts only after bind, so it never competes with the synchronous
        // reads above; as a daemon it does not keep the JVM alive.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                readPackets();
            }
        }, "XMPP reader " + jid);
        thread.setDaemon(true);
        thread.start();
        writer.scheduleKeepAlive(config.getKeepAliveInterval());
        // onOpen runs on the caller's thread while the reader thread may already be dispatching
        // packets.
        onOpen();
    }

    /**
     * Compares each child text of the mechanisms element exactly, case included; returns false
     * when the features list no mechanisms.
     */
    private boolean hasMechanism(final String name) {
        Extension mechanisms = features.getChild("mechanisms");
        if (mechanisms != null) {
            for (Extension m : mechanisms.getChildren()) {
                if (name.equals(m.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * SCRAM-SHA-1 of RFC 5802, without channel binding.
     */
    private void scramSha1(final String authcid, final String password) throws IOException, GeneralSecurityException,
            LoginException {
        // 18 bytes encode to 24 base64 characters with no padding and no comma, so the nonce fits
        // inside SCRAM's comma-separated attributes.
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        String nonce = base64(random);
        // "=" must be escaped before ",", or the "=2C" escapes would be escaped again; "a,b=c"
        // becomes "n=a=2Cb=3Dc". The "n,," header is sent in front but is not part of the bare
        // part used in the AuthMessage.
        String clientFirstBare = "n=" + authcid.replace("=", "=3D").replace(",", "=2C") + ",r=" + nonce;
        writeText("<auth xmlns=\"" + SASL_NS + "\" mechanism=\"SCRAM-SHA-1\">"
                + base64(("n,," + clientFirstBare).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        Extension challenge = reader.readElement();
        if (!"challenge".equals(challenge.getElementName())) {
            expectSuccess(challenge);
        }
        String serverFirst = new String(Base64.getDecoder().decode(challenge.getText().trim()), StandardCharsets.UTF_8);
        String serverNonce = scramPart(serverFirst, 'r');
        // The server nonce must start with the client nonce; otherwise the exchange is rejected
        // before any proof is computed.
        if (serverNonce == null || !serverNonce.startsWith(nonce)) {
            throw new LoginException("Bad SCRAM challenge");
        }
        // SaltedPassword comes from Hi with the salt decoded from the s attribute and the
        // iteration count parsed as a decimal from i.
        byte[] salted = hi(password.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(scramPart(serverFirst, 's')), Integer.parseInt(scramPart(serverFirst, 'i')));
        byte[] clientKey = hmac(salted, "Client Key");
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
        String clientFinal = "c=biws,r=" + serverNonce;
        // The AuthMessage joins client-first-bare, server-first and client-final-without-proof
        // with commas; both the client proof and the server signature are computed over it.
        String authMessage = clientFirstBare + "," + serverFirst + "," + clientFinal;
        byte[] proof = hmac(storedKey, authMessage);
        // ClientProof is ClientKey XOR HMAC(StoredKey, AuthMessage); both arrays are 20-byte SHA-1
        // outputs, so their lengths match.
        for (int i = 0; i < proof.length; i++) {
            proof[i] ^= clientKey[i];
        }
        writeText("<response xmlns=\"" + SASL_NS + "\">"
                + base64((clientFinal + ",p=" + base64(proof)).getBytes(StandardCharsets.UTF_8)) + "</response>");
        Extension success = reader.readElement();
        expectSuccess(success);
        String serverFinal = new String(Base64.getDecoder().decode(success.getText().trim()), StandardCharsets.UTF_8);
        // The server's v attribute must equal base64(HMAC(HMAC(SaltedPassword, "Server Key"),
        // AuthMessage)); a mismatch fails the login even though the server reported success.
        if (!base64(hmac(hmac(salted, "Server Key"), authMessage)).equals(scramPart(serverFinal, 'v'))) {
            throw new LoginException("Server signature does not match");
        }
    }

    /**
     * Returns the value of the first comma-separated attribute whose key matches, or null; with
     * "r=abc,s=xyz,i=4096" and 'i' it returns "4096". Only commas split, so '=' inside a value is
     * kept.
     */
    private static String scramPart(final String message, final char key) {
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(0) == key && part.charAt(1) == '=') {
                return part.substring(2);
            }
        }
        return null;
    }

    private static byte[] hmac(final byte[] key, final String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * U1 is HMAC(password, salt followed by the big-endian integer 1); each doFinal resets the
     * Mac, so every later call computes HMAC(password, previous U), and the result is the XOR of
     * all U. With one iteration, or fewer, the result is U1.
     */
    private static byte[] hi(final byte[] password, final byte[] salt, final int iterations)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password, "HmacSHA1"));
        mac.update(salt);
        byte[] u = mac.doFinal(new byte[] {0, 0, 0, 1});
        byte[] result = u.clone();
        for (int i = 1; i < iterations; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static String base64(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Anything but success throws, naming the first child of the answer; a failure holding a
     * not-authorized child gives "Authentication refused: not-authorized", and a null answer gives
     * "null".
     */
    private static void expectSuccess(final Extension answer) throws LoginException {
        if (answer == null || !"success".equals(answer.getElementName())) {
            String condition = null;
            if (answer != null && !answer.getChildren().isEmpty()) {
                condition = answer.getChildren().get(0).getElementName();
            }
            throw new LoginException("Authentication refused: " + condition);
        }
    }

    private void bind(final String resource) throws IOException, LoginException {
        // The resource is XML-escaped; with a null resource the bind element is empty and the
        // server picks one.
        writeText("<iq type=\"set\" id=\"bind_1\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">"
                + (resource != null ? "<resource>" + StringCodecUtil.escapeXml(resource)
                + "</resource>" : "") + "</bind></iq>");
        Extension answer = reader.readElement();
        Extension bound = answer == null ? null : answer.getChild("bind");
        // Any answer without a bind child holding a jid is treated as a refusal.
        if (bound == null || bound.getChildText("jid") == null) {
            throw new LoginException("Resource binding refused");
        }
        jid = bound.getChildText("jid");
        Extension session = features.getChild("session");
        // A session is requested only when the post-login features list one without an optional
        // child, and the reply must be of type result.
        if (session != null && session.getChild("optional") == null) {
            writeText("<iq type=\"set\" id=\"sess_1\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
            if (!"result".equals(reader.readElement().getAttribute("type"))) {
                throw new LoginException("Session refused");
            }
        }
    }

    private void secure() throws IOException {
        SSLContext context = null;
        // The configuration's own SSLContext is used when it supplies a non-null one; otherwise
        // the platform default is used.
        if (config.getConnection() instanceof IPropertiesConnectionSecure) {
            context = ((IPropertiesConnectionSecure) config.getConnection()).getSLLContext();
        }
        try {
            if (context == null) {
                context = SSLContext.getDefault();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Layered over the connected socket with autoClose true, so closing the SSL socket also
        // closes the plain one; the host name and port are passed for the handshake.
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, config.getHostName(),
                config.getPort(), true);
        SSLParameters params = ssl.getSSLParameters();
        // The "HTTPS" endpoint identification makes the handshake check that the certificate names
        // the host, on top of the context's trust checks.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        socket = ssl;
        config.setSecure(true);
    }

    private void setStreams() throws IOException {
        out = socket.getOutputStream();
        // Incoming bytes are decoded as UTF-8, matching the encoding used for everything written.
        reader = new PacketReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Sends the stream header and reads the server's header and features.
     */
    private void openStream() throws IOException {
        // The to attribute carries the service name, which can differ from the host name connected
        // to.
        writeText("<?xml version=\"1.0\"?><stream:stream to=\"" + config.getServiceName()
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"" + PacketReader.STREAM_NS + "\" version=\"1.0\">");
        Extension root = reader.readElement();
        if (root == null || !"stream".equals(root.getElementName())) {
            throw new IOException("No XMPP stream from server");
        }
        // Set as soon as the server's header arrives, so close() sends the end tag even when the
        // features check below then fails.
        streamOpen = true;
        features = reader.readElement();
        if (features == null || !"features".equals(features.getElementName())) {
            throw new IOException("Stream error: " + (features == null ? "closed" : features.toXml()));
        }
    }

    private void writeText(final String text) throws IOException {
        if (LOG.canLogInfo(EIMLogger.Loc.XMPP_PACKET)) {
            LOG.traceInfo(EIMLogger.Loc.XMPP_PACKET, "-> " + text);
        }
        writer.writeText(text, true);
    }

    /**
     * Reads stanzas until the stream ends and hands each to the queues, then the listeners.
     */
    private void readPackets() {
        Exception cause = null;
        try {
            Extension element;
            // A null element means the stream ended; an IOException, including one from a socket
            // that close() shut, also ends the loop.
            while ((element = reader.readElement()) != null) {
                if (LOG.canLogInfo(EIMLogger.Loc.XMPP_PACKET)) {
                    LOG.traceInfo(EIMLogger.Loc.XMPP_PACKET, "<- " + element.toXml());
                }
                // A stream-level error ends the connection; a stanza that fails to convert or
                // dispatch is logged and skipped, so one bad stanza does not end the connection.
                if ("error".equals(element.getElementName()) && PacketReader.STREAM_NS.equals(element.getNamespace())) {
                    cause = new IOException("Stream error: " + element.toXml());
                    break;
                }
                try {
                    Packet packet = PacketReader.toPacket(element);
                    if (packet != null) {
                        dispatch(packet);
                    }
                } catch (RuntimeException e) {
                    LOG.traceErr(EIMLogger.Loc.XMPP, "Cannot handle " + element.toXml(), e);
                }
            }
        } catch (IOException e) {
            cause = e;
        }
        // After close() or a failed login, onClose is handled by that path, so the reader just
        // returns.
        if (closed) {
            return;
        }
        disconnected = true;
        // The cause is recorded and logged only when isActive returns false; an ending without an
        // exception is recorded as "Stream closed by server".
        if (!isActive()) {
            error = cause != null ? cause : new IOException("Stream closed by server");
            LOG.traceWarn(EIMLogger.Loc.XMPP_CONN, "Connection lost", error);
        }
        closeTransport();
        notifyClose();
    }

    private void dispatch(final Packet packet) {
        // Queues receive each packet first, then the listeners held by the writer; iteration works
        // on a snapshot, so a queue scheduled during dispatch does not disturb it.
        for (PacketQueue queue : queues) {
            queue.enqueue(packet);
        }
        writer.deliver(packet);
    }

    /**
     * Records the failure that ended the connection and shuts the socket.
     */
    public void handleFailure(final EIMExceptionNet failure) {
        error = failure;
        // Closing the socket makes a running reader thread leave its loop and take the loss path,
        // which calls onClose.
        closeTransport();
    }

    /**
     * Ends the stream and the connection, then calls {@link #onClose()}.
     */
    public void close() {
        // Set first, so the reader thread, woken by the closed socket, returns without taking the
        // loss path.
        closed = true;
        if (streamOpen && socket != null && !socket.isClosed()) {
            try {
                writer.writeText("</stream:stream>", true);
            } catch (IOException e) {
                LOG.traceWarn(EIMLogger.Loc.XMPP_CONN, e);
            }
        }
        closeTransport();
        notifyClose();
    }

    private void notifyClose() {
        // Only the first caller passes the compare-and-set, so onClose runs at most once whichever
        // path ends the connection.
        if (closeNotified.compareAndSet(false, true)) {
            onClose();
        }
    }

    /**
     * Can run more than once, from a failed start, a failed login, close(), handleFailure or the
     * reader thread; clearing the queues means pending queues receive nothing more.
     */
    private void closeTransport() {
        streamOpen = false;
        if (writer != null) {
            writer.close();
        }
        queues.clear();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.traceWarn(EIMLogger.Loc.XMPP_CONN, e);
            }
        }
    }

    /**
     * True when the server or the network ended the connection, not {@link #close()}.
     */
    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * The failure that ended the connection, null if it ended normally.
     */
    public Exception getError() {
        return error;
    }

    /**
     * The full address bound at login (user@domain/resource).
     */
    public String getJid() {
        return jid;
    }

    /**
     * The bare address of the logged-in user (user@domain).
     */
    public String getUsername() {
        // Example: "user@host/res" gives "user@host".
        return jid == null ? null : jid.split("/")[0];
    }

    /**
     * The XMPP domain of the account.
     */
    public String getServiceName() {
        return config.getServiceName();
    }

    public void sendPacket(final Packet packet) {
        if (LOG.canLogInfo(EIMLogger.Loc.XMPP_PACKET)) {
            LOG.traceInfo(EIMLogger.Loc.XMPP_PACKET, "-> " + packet.toXml());
        }
        writer.sendPacket(packet);
    }

    public void addPacketListener(final PacketListener listener, final PacketFilter filter) {
        writer.addPacketListener(listener, filter);
    }

    public void removePacketListener(final PacketListener listener) {
        writer.removePacketListener(listener);
    }

    /**
     * A queue that collects the received packets the filter accepts, until it is scheduled.
     */
    public PacketQueue createPacketQueue(final PacketFilter filter) {
        // The queue is registered before it is returned, so a reply to a request sent after this
        // call is caught.
        PacketQueue queue = new PacketQueue(this, filter);
        queues.add(queue);
        return queue;
    }

    /**
     * A scheduled queue has had its answer and receives nothing more.
     */
    public void schedule(final PacketQueue queue) {
        // Removing a queue that is not registered has no effect.
        queues.remove(queue);
    }

    /**
     * The socket as the session {@link KeepAlive} writes to; a failed write shuts the socket, so
     * the reader sees the loss.
     */
    private class StreamSession implements ISessionSimple {

        public boolean isConnected() {
            return socket != null && socket.isConnected() && !socket.isClosed();
        }

        public void write(final IPacketOutRaw packet) {
            writeBlock(packet);
        }

        /**
         * A write failure is logged, not thrown; closing the socket makes the reader thread's
         * blocking read fail, so the loss is handled there.
         */
        public void writeBlock(final IPacketOutRaw packet) {
            try {
                out.write(packet.getData());
                out.flush();
            } catch (IOException e) {
                LOG.traceWarn(EIMLogger.Loc.XMPP_CONN, e);
                try {
                    socket.close();
                } catch (IOException closing) {
                    LOG.traceWarn(EIMLogger.Loc.XMPP_CONN, closing);
                }
            }
        }
    }
}
