/*
 * Registers a new account in two steps, each on a fresh socket. onRegistrationStart asks the
 * server for its registration form and offers the fields it lists. onRegistrationSubmit sends the
 * filled-in values and reports the new user id. Both steps run through exchange, which opens the
 * stream, upgrades to TLS when possible, sends one IQ and reads one answer through readElement.
 * FIELD_KEYS links the form's element names to account keys for both steps. The reader field holds
 * the input of the current socket, so one instance cannot run two exchanges at once.
 */
package com.zalrelix.eim.service.xmpp.listener;

import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.account.BaseAccountRegister;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterAccountHandler;
import com.zalrelix.eim.account.RegistrationPage;
import com.zalrelix.eim.service.xmpp.XmppConfig;
import com.zalrelix.eim.service.xmpp.XmppSettings;
import com.zalrelix.eim.service.xmpp.connection.packet.Extension;
import com.zalrelix.eim.util.PropertySource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Registers a new XMPP account in-band (XEP-0077, jabber:iq:register): the first page holds the
 * fields the server asks for, submitting it creates the account. Each step uses its own
 * connection; the XMPP domain is the host connected to.
 */
public final class XmppAccountFactory extends BaseAccountRegister {

    private static final String REGISTER_NS = "jabber:iq:register";

    /**
     * The fields of the server's form that have an account key, in the order they are shown.
     */
    private static final Map<String, EIMKeyAccount> FIELD_KEYS = new LinkedHashMap<String, EIMKeyAccount>();

    static {
        // These puts set the order in which fields are offered in the first step and sent in the
        // second.
        FIELD_KEYS.put("username", new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, EIMKeyAccount.PROP_OUT, 1, 1023));
        FIELD_KEYS.put("password", new EIMKeyAccountString(EIMKeyAccount.Uid.Password,
                EIMKeyAccount.PROP_OUT | EIMKeyAccount.PROP_SECURE, 1, 1023));
        FIELD_KEYS.put("name", new EIMKeyAccountString(EIMKeyAccount.Uid.NameFull, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("first", new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("last", new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("nick", new EIMKeyAccountString(EIMKeyAccount.Uid.NameNick, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("email", new EIMKeyAccountString(EIMKeyAccount.Uid.Email, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("address", new EIMKeyAccountString(EIMKeyAccount.Uid.Address, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("city", new EIMKeyAccountString(EIMKeyAccount.Uid.City, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("zip", new EIMKeyAccountString(EIMKeyAccount.Uid.PostalCode, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("phone", new EIMKeyAccountString(EIMKeyAccount.Uid.PhoneNo, EIMKeyAccount.PROP_OUT));
        FIELD_KEYS.put("url", new EIMKeyAccountString(EIMKeyAccount.Uid.WebURL, EIMKeyAccount.PROP_OUT));
    }

    /**
     * Holds only the port from the settings file; its host is null.
     */
    private final PropertiesConnection connectDefault;

    /**
     * The server's stream of the current exchange.
     */
    private Reader in;

    public XmppAccountFactory(final IEIMRegisterAccount.Uid uid, final PropertySource settings,
                              final PropertiesConnection connectDefault) {
        super(uid, settings, null);
        this.connectDefault = connectDefault;
    }

    /**
     * The registration of a plain XMPP account; the host comes with the connection given to
     * startRegistration.
     */
    public static RegisterAccountHandler createFromFile(final File file) {
        // The host is left null here; each exchange takes host and port from getConnectionSettings
        // when it runs.
        final XmppSettings settings = new XmppSettings(file);
        return new XmppAccountFactory(IEIMRegisterAccount.Uid.XMPP, settings,
                new PropertiesConnection(null, settings.getInt(XmppConfig.portMain)));
    }

    @Override
    public PropertiesConnection getPropertiesConnectDefault() {
        return connectDefault;
    }

    @Override
    protected void onRegistrationStart(final RegistrationPage response) throws IOException, EIMExceptionRegisterAccount {
        // A field counts as asked for when an element of that name appears anywhere below the
        // query, e.g. <username/> adds the UserID key with no value.
        final Element query = exchange("get", new Extension("query", REGISTER_NS));
        // The order of FIELD_KEYS, not the server's order, decides the order of the params.
        for (final Map.Entry<String, EIMKeyAccount> field : FIELD_KEYS.entrySet()) {
            if (query.getElementsByTagName(field.getKey()).getLength() > 0) {
                response.addParam(field.getValue(), null);
            }
        }
    }

    @Override
    protected void onRegistrationSubmit(final IEIMPageRegister request, final RegistrationPage response)
            throws IOException, EIMExceptionRegisterAccount {
        final Extension query = new Extension("query", REGISTER_NS);
        for (final Map.Entry<String, EIMKeyAccount> field : FIELD_KEYS.entrySet()) {
            // Only fields the request has a value for are sent. Each value is cast to String, so a
            // value of another type fails here with ClassCastException.
            final Object value = request.getParamValue(field.getValue());
            if (null != value) {
                query.addTextChild(field.getKey(), (String) value);
            }
        }
        // An error answer throws here, so the reply params below are added only after a successful
        // set.
        exchange("set", query);
        // The new user id is username@host; e.g. username a on host h gives a@h.
        final String user = (String) request.getParamValue(FIELD_KEYS.get("username"));
        response.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, EIMKeyAccount.PROP_IN),
                user + '@' + getConnectionSettings().getHostName());
        response.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, EIMKeyAccount.PROP_IN),
                "Registration succeeded.");
    }

    /**
     * Opens a stream to the server (with STARTTLS where offered and the connection carries a TLS
     * context), sends one registration IQ with the query and returns the query of the result. An
     * error answer becomes the registration error: conflict means the name is taken.
     */
    private Element exchange(final String type, final Extension query) throws IOException, EIMExceptionRegisterAccount {
        // The iq carries no namespace of its own and a fixed id per type, register-get or
        // register-set. Only one request is sent per stream, so the answer is not matched by id.
        final Extension iq = new Extension("iq", null);
        iq.setAttribute("type", type);
        iq.setAttribute("id", "register-" + type);
        iq.addChild(query);
        final PropertiesConnection props = getConnectionSettings();
        Socket socket = new Socket();
        try {
            // The same timeout limits the connect and each later blocking read.
            socket.connect(new InetSocketAddress(props.getHostName(), props.getPort()), props.getTimeOutMs());
            socket.setSoTimeout(props.getTimeOutMs());
            Element features = openStream(socket);
            final SSLContext tls = props instanceof IPropertiesConnectionSecure
                    ? ((IPropertiesConnectionSecure) props).getSLLContext() : null;
            // TLS is used only when the connection has an SSL context and the server's features
            // list starttls; otherwise the exchange goes on over the plain socket.
            if (null != tls && features.getElementsByTagName("starttls").getLength() > 0) {
                write(socket, "<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
                // The server must answer proceed; any other element ends the exchange with an
                // IOException.
                if (!"proceed".equals(readElement().getTagName())) {
                    throw new IOException("Server refused TLS");
                }
                // The TLS socket wraps the connected socket; autoClose true means closing it in
                // finally also closes the plain socket.
                final SSLSocket sslSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        props.getHostName(), props.getPort(), true);
                final SSLParameters sslParams = sslSocket.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the server certificate
                // against the host name.
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParams);
                socket = sslSocket;
                // The stream must be restarted after the upgrade; openStream also moves the reader
                // onto the TLS input. The new features are read and ignored.
                openStream(socket);
            }
            write(socket, iq.toXml());
            final Element answer = readElement();
            // The stream is closed after the single answer; the socket itself is closed in
            // finally, even on failure.
            write(socket, "</stream:stream>");
            // An error element anywhere in the answer counts. Its first element child, skipping
            // text such as whitespace, names the defined condition.
            final Node error = answer.getElementsByTagName("error").item(0);
            if (null != error) {
                Node condition = error.getFirstChild();
                while (null != condition && condition.getNodeType() != Node.ELEMENT_NODE) {
                    condition = condition.getNextSibling();
                }
                final String name = null == condition ? "error" : condition.getNodeName();
                // conflict maps to AlredyRegistered; any other condition, or none, maps to
                // InvalidParameter.
                throw new EIMExceptionRegisterAccount("conflict".equals(name) ? EIMErrorRegister.AlredyRegistered
                        : EIMErrorRegister.InvalidParameter, "Server refused the registration: " + name);
            }
            final Node result = answer.getElementsByTagName("query").item(0);
            // An answer with no query, such as an empty set result, returns the iq element itself.
            return null != result ? (Element) result : answer;
        } finally {
            socket.close();
        }
    }

    private Element openStream(final Socket socket) throws IOException {
        // Each call writes the XML declaration and the stream header again and points the reader
        // at the socket's current input stream. The host is that of getConnectionSettings.
        write(socket, "<?xml version=\"1.0\"?><stream:stream to=\"" + getConnectionSettings().getHostName()
                + "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        // The first element after the stream header is the server's features element, which
        // exchange checks for starttls.
        return readElement();
    }

    private static void write(final Socket socket, final String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        // Flushing after each write makes sure the server sees every step before the next read
        // blocks.
        socket.getOutputStream().flush();
    }

    /**
     * Reads the next complete element below the stream root, skipping the root's opening tag.
     */
    private Element readElement() throws IOException {
        final StringBuilder xml = new StringBuilder();
        int depth = 0;
        // Reads tag by tag until at least one tag is kept and the depth is back to zero. For
        // <a><b/></a> the depth goes 1, 1, 0 and then stops; a lone <proceed/> stops at once.
        while (depth > 0 || xml.length() == 0) {
            final StringBuilder part = new StringBuilder();
            int c;
            while ((c = in.read()) != '<') {
                if (c < 0) {
                    throw new IOException("Stream closed by server");
                }
                part.append((char) c);
            }
            final StringBuilder tag = new StringBuilder("<");
            while ((c = in.read()) != '>') {
                if (c < 0) {
                    throw new IOException("Stream closed by server");
                }
                tag.append((char) c);
            }
            tag.append('>');
            // The XML declaration and the stream root's opening tag are skipped, so the root never
            // counts toward the depth.
            if (tag.charAt(1) == '?' || tag.indexOf("<stream:stream") == 0) {
                continue;
            }
            // Text before a tag is kept only inside an element, so whitespace between top-level
            // elements is dropped.
            xml.append(depth > 0 ? part : "").append(tag);
            // A closing tag lowers the depth, a self-closing tag leaves it as it is, and any other
            // tag raises it.
            depth += tag.charAt(1) == '/' ? -1 : tag.charAt(tag.length() - 2) == '/' ? 0 : 1;
        }
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Disallowing DOCTYPE declarations makes the parser reject any DTD in the server's
            // data.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
        } catch (Exception e) {
            // Any parse failure becomes an IOException whose message includes the markup that was
            // collected.
            throw new IOException("Cannot read " + xml, e);
        }
    }
}
