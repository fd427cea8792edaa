/*
 * Builds the settings for one XMPP connection from caller-supplied connection properties. The
 * constructor resolves the host through HostResolver and wraps the resolved host in a new
 * properties object. It derives the security mode from the kind of input: an EIM secure input
 * gives ENABLED or REQUIRED, an EIM plain input gives REQUIRED or DISABLED, any other secure input
 * gives ENABLED, and any other plain input gives DISABLED. The remaining members are plain
 * settings for service name, keep-alive and reconnect flags, read later by connection code.
 */
package com.zalrelix.eim.service.xmpp.connection;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.connection.dns.HostResolver;

import javax.net.ssl.SSLContext;

/**
 * Create the connection with specified host,port and service names.
 */
public class XmppConnectionConfig implements Cloneable {

    /**
     * Always a new object built in the constructor around the resolved host, never the instance
     * the caller passed.
     */
    private final IPropertiesConnection connection;
    private String serviceName;
    private boolean reconnecting = false;
    private boolean reconnectEnabled = true;
    /**
     * The constructor overwrites this with false, so after construction only setSecure changes it.
     */
    private boolean secure = SecurityDefaults.SECURE;
    private SecurityMode securityMode = SecurityMode.ENABLED;
    private int keepAliveInterval = ClientSettings.getKeepAliveInterval();

    /**
     * <p/>
     * The default hostname and port of the XMPP server can be specified
     * by providing a {@link IPropertiesConnection} instance.
     */
    public XmppConnectionConfig(IPropertiesConnection connection,
            String serviceName) {
        // A null host is rejected before any resolution is attempted.
        String host = connection.getHostName();
        if (null == host) {
            throw new IllegalArgumentException("No host in connection properties " + connection);
        }
        HostResolver.ResolvedHost resolvedHost = HostResolver.resolve(host);
        // The fallback is the host as given, not the resolved host.
        this.serviceName = (serviceName != null) ? serviceName : host;
        if (connection instanceof EIMXmppPropertiesConnection) {
            if (((EIMXmppPropertiesConnection) connection).isSecureRequired()) {
                // Set before buildConnection, which keeps REQUIRED for a non-secure connection
                // instead of setting DISABLED.
                securityMode = SecurityMode.REQUIRED;
            }
            this.connection = buildConnection(resolvedHost.getHost(), (EIMXmppPropertiesConnection) connection);
        } else {
            this.connection = copyConnection(resolvedHost.getHost(), connection);
        }
        reconnecting = false;
        secure = false;
    }

    private IPropertiesConnection buildConnection(String host, EIMXmppPropertiesConnection connection) {
        // For secure input, the caller's own object is updated to the resolved host, but only when
        // the host differs.
        if (connection.isSecure()) {
            if (!host.equals(connection.getHostName())) {
                connection.setHostName(host);
            }
            return new PropertiesConnectionSecure(host, connection.getPort(),
                    connection.getTimeOutMs(), connection.getProxy(), connection.getSLLContext());
        } else {
            // Identity comparison works because SecurityMode has only the three shared instances.
            if (securityMode != SecurityMode.REQUIRED) {
                securityMode = SecurityMode.DISABLED;
            }
            return new PropertiesConnection(host, connection.getPort(), connection.getTimeOutMs(), connection.getProxy());
        }
    }

    private IPropertiesConnection copyConnection(String host, IPropertiesConnection connection) {
        // Security is decided by the concrete class alone. A secure copy keeps the default ENABLED
        // mode, because this path never sets REQUIRED.
        if (connection instanceof PropertiesConnectionSecure) {
            PropertiesConnectionSecure securePropertiesConnection = (PropertiesConnectionSecure) connection;
            return new PropertiesConnectionSecure(host, connection.getPort(),
                    connection.getTimeOutMs(), connection.getProxy(), securePropertiesConnection.getSLLContext());
        } else {
            securityMode = SecurityMode.DISABLED;
            return new PropertiesConnection(host, connection.getPort(), connection.getTimeOutMs(), connection.getProxy());
        }
    }

    /**
     * @return the connection
     */
    public IPropertiesConnection getConnection() {
        return connection;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return true if SSL is used.
     */
    public boolean usesSsl() {
        // True only for a secure connection whose SSLContext is non-null and whose protocol name
        // starts with "SSL". A context created for "TLSv1.2" gives false.
        boolean ssl = false;
        if (connection instanceof IPropertiesConnectionSecure) {
            SSLContext sslContext = ((IPropertiesConnectionSecure) connection).getSLLContext();
            ssl = sslContext != null && sslContext.getProtocol().startsWith("SSL");
        }
        return ssl;
    }

    /**
     * @return the hostname.
     */
    public String getHostName() {
        return connection.getHostName();
    }

    /**
     * @return the port number of the service.
     */
    public int getPort() {
        return connection.getPort();
    }

    /**
     * Milliseconds without traffic after which a white space keeps the connection open.
     */
    public int getKeepAliveInterval() {
        // The default is read from ClientSettings once, when the object is created.
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public boolean getReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public boolean getReconnectEnabled() {
        return reconnectEnabled;
    }

    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Returns false whatever the security mode or connection type.
     */
    public boolean isDirectTls() {
        return false;
    }

    /**
     * Acts as an enum: the private constructor limits it to the three constants, and getValue
     * returns their lowercase names.
     */
    public static class SecurityMode {
        public static final SecurityMode REQUIRED = new SecurityMode("required");
        public static final SecurityMode ENABLED = new SecurityMode("enabled");
        public static final SecurityMode DISABLED = new SecurityMode("disabled");

        private String value;

        private SecurityMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
