/*
 * Holds XMPP connection settings on top of the secure properties base: a flag choosing plain XMPP
 * or legacy SSL, a secure flag and a secure-required flag. The convenience constructors all funnel
 * into the full constructor, and each instance gets its own XmppTrustManager. getSLLContext builds
 * an SSL context around that trust manager on first use unless one was passed in. setHostName
 * keeps the trust manager's host in step with the connection's host. clone copies the settings and
 * shares only a context that was supplied from outside.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.xmpp.connection.XmppTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class EIMXmppPropertiesConnection extends PropertiesConnectionSecure {
    private boolean useXmpp = true;
    private boolean secure = true;
    private boolean secureRequired = false;
    private XmppTrustManager trustManager;
    private SSLContext sslContext;
    /**
     * True only when getSLLContext created sslContext itself rather than receiving it through a
     * constructor. clone reads this flag to avoid sharing a context bound to this instance's trust
     * manager.
     */
    private boolean contextBuiltHere = false;


    public EIMXmppPropertiesConnection(String hostName, int port, ProxyEx proxyInfo, SSLContext sslCon,  boolean useXmpp, boolean secure, boolean secureRequired) {
        super(hostName, port, proxyInfo, sslCon);
        this.useXmpp = useXmpp;
        this.secure = secure;
        this.secureRequired = secureRequired;
        this.sslContext = sslCon;
        this.trustManager = new XmppTrustManager();
    }

    public EIMXmppPropertiesConnection(boolean useXmpp, boolean secure, boolean secureRequered) {
        // The host is null and the port follows the mode: useXmpp true gives 5222, false gives
        // 5223. The call then passes through the SSLContext constructor to the full one with a
        // null proxy.
        this(null, useXmpp ? 5222 : 5223, (SSLContext)null, useXmpp, secure, secureRequered);
    }

    public EIMXmppPropertiesConnection(String hostName, int port, boolean useXmpp, boolean secure, boolean secureRequered) {
        this(hostName, port, (SSLContext)null, useXmpp, secure, secureRequered);
    }

   public EIMXmppPropertiesConnection(String hostName, int port, ProxyEx proxyInfo, boolean useXmpp, boolean secure, boolean secureRequered) {
      this(hostName, port, proxyInfo, (SSLContext) null, useXmpp, secure, secureRequered);
   }


    public EIMXmppPropertiesConnection(String hostName, int port, SSLContext sslCon, boolean useXmpp, boolean secure, boolean secureRequered) {
        this(hostName, port, null, sslCon, useXmpp, secure, secureRequered);
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecureRequired() {
        return secureRequired;
    }

    public void setSecureRequired(boolean secureRequired) {
        this.secureRequired = secureRequired;
    }

    public boolean isUseXmpp() {
        return useXmpp;
    }

    public void setUseXmpp(boolean useXmpp) {
        this.useXmpp = useXmpp;
    }

    @Override
    public EIMXmppPropertiesConnection clone() {
        // The proxy is cloned. A given SSLContext is shared, but a context this instance built
        // itself is not, so the copy builds one around its own new trust manager.
        EIMXmppPropertiesConnection conn = new EIMXmppPropertiesConnection(this.getHostName(), this.getPort(), null != this.getProxy() ? this.getProxy().clone() : null, contextBuiltHere ? null : sslContext, this.isUseXmpp(), this.isSecure(), this.isSecureRequired());
        // The constructor takes no timeout, so the timeout is copied separately after
        // construction.
        conn.setConnectTimeOut(this.getTimeOutMs());
        return conn;
    }

   @Override
   public void setHostName(String hostName) {
      super.setHostName(hostName);
      // The trust manager is told the new host as well, so it works against the same host the
      // connection uses.
      this.trustManager.setHostName(hostName);
   }


   @Override
   public SSLContext getSLLContext() {
      // The context is built once and cached. If building throws, the error is logged, null is
      // returned and the next call tries again. "TLS" is requested in XMPP mode and "SSL"
      // otherwise.
      if (null == sslContext) {
         try {
            sslContext = createSLLContext(useXmpp ? "TLS" : "SSL", null,
                    new TrustManager[] { trustManager },
                    null);
            // Set only when a context was actually produced, so a failed build leaves the flag
            // false.
            contextBuiltHere = null != sslContext;
         } catch (NoSuchAlgorithmException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP_CONN, e);
         } catch (KeyManagementException e) {
            EIMLogger.getLogger().traceErr(EIMLogger.Loc.XMPP_CONN, e);
         }
      }
      return sslContext;
   }

    @Override
    public String toString() {
        return "XMPP Props secure=" + secure  +" required=" + secureRequired + " use xmpp = " + !useXmpp + " " + super.toString();
    }
}
