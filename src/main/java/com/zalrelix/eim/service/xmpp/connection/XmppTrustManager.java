/*
 * Verifies server certificate chains by delegating to the platform's default X509 trust manager,
 * then, when setHostName has been given a non-null name, also requires the leaf certificate to
 * name that host. DNS subject alternative names are matched first, and the subject common name
 * only when there are none. Client checks and accepted issuers are delegated unchanged.
 */
package com.zalrelix.eim.service.xmpp.connection;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the server's certificate chain with the platform's trusted certificates and, once a host
 * name is set, that the certificate names that host.
 */
public class XmppTrustManager implements X509TrustManager {

    /**
     * Volatile so a name set on one thread is seen by the handshake thread; null skips the host
     * check.
     */
    private volatile String hostName;

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        platform().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        platform().checkServerTrusted(chain, authType);
        String host = hostName;
        // chain[0] is the server's own certificate, checked only after the platform accepted the
        // whole chain.
        if (host != null && !names(chain[0], host)) {
            throw new CertificateException("Certificate does not name " + host);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        try {
            return platform().getAcceptedIssuers();
        } catch (CertificateException e) {
            // When the platform trust manager cannot be built, no issuers are reported rather than
            // an exception.
            return new X509Certificate[0];
        }
    }

    /**
     * Builds a new factory on each call; a null KeyStore makes it use the platform's default
     * trusted certificates. The first X509TrustManager is returned, and any failure becomes a
     * CertificateException.
     */
    private static X509TrustManager platform() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509 trust manager");
    }

    /**
     * True if a DNS name of the certificate (or, without any, its common name) matches the host;
     * a leading "*." matches one label.
     */
    private static boolean names(final X509Certificate cert, final String host)
            throws CertificateParsingException {
        String h = host.toLowerCase(Locale.ROOT);
        boolean hasDns = false;
        Collection<List<?>> alt = cert.getSubjectAlternativeNames();
        if (alt != null) {
            for (List<?> entry : alt) {
                // Type 2 entries are the dNSName kind in getSubjectAlternativeNames; other kinds
                // are ignored. Once any DNS name exists, the common name is never consulted.
                if (((Integer) entry.get(0)).intValue() == 2) {
                    hasDns = true;
                    if (matches(((String) entry.get(1)).toLowerCase(Locale.ROOT), h)) {
                        return true;
                    }
                }
            }
        }
        if (hasDns) {
            return false;
        }
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())
                        && matches(rdn.getValue().toString().toLowerCase(Locale.ROOT), h)) {
                    return true;
                }
            }
        } catch (InvalidNameException e) {
            return false;
        }
        return false;
    }

    private static boolean matches(final String pattern, final String host) {
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            // "*.example.com" matches "chat.example.com", since ".example.com" equals the host
            // after its first label, but not "a.b.example.com" or "example.com".
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return pattern.equals(host);
    }
}
