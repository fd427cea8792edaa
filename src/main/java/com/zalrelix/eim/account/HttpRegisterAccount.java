package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.util.PropertySource;
import com.zalrelix.eim.util.form.Form;
import org.apache.mina.filter.codec.ProtocolCodecException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A registration through web pages: one HTTP client kept for the host of the registration URL,
 * the cookies the server set, and the form being filled. With the system property
 * com.zalrelix.eim.account.fixtures naming a folder of recorded pages, flows read their pages
 * from there (test mode) instead of the network.
 */
public abstract class HttpRegisterAccount extends RegisterAccountBase {

    private static final String FIXTURES = System.getProperty("com.zalrelix.eim.account.fixtures");

    /**
     * The client for the host and port of the registration URL, made when the registration starts.
     */
    protected IHttpClient sharedClient;

    /**
     * The cookies the server set so far, one per name.
     */
    protected final Collection cookies = new ArrayList();

    /**
     * The form of the page being filled.
     */
    protected Form currentForm;

    protected HttpRegisterAccount(final IEIMRegisterAccount.Uid uid, final PropertySource settings, final URL registerUrl) {
        super(uid, settings, registerUrl);
    }

    @Override
    public void startRegistration(final IPropertiesConnection properties) throws IllegalStateException {
        final IPropertiesConnection given = null != properties ? properties : getPropertiesConnectDefault();
        sharedClient = FactoryHttp.createClient(buildClientConfig(getBaseUrl(), given.getTimeOutMs(), given.getProxy()));
        super.startRegistration(properties);
    }

    /**
     * The scheme, host and port of the registration URL, the base of the site's absolute paths.
     */
    protected String getBaseSite() {
        return getBaseUrl().getProtocol() + "://" + getBaseUrl().getAuthority();
    }

    /**
     * The connection settings of a client for the host and port of the URL.
     */
    protected static PropertiesConnection buildClientConfig(final URL url, final int timeOutMs, final ProxyEx proxy) {
        return new PropertiesConnection(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
                timeOutMs, proxy);
    }

    /**
     * Sends the request and reads the whole answer, unpacking a gzip body if asked; keeps the
     * cookies the server set. An HTTP error status ends in HttpServer.
     */
    protected Response executeRequest(final IHttpClient client, final IHttpRequestClient request, final boolean convertGzip)
            throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
        final IHttpResponseClient response = client.execute(request);
        if (response.getStatusCode() >= 400) {
            throw new EIMExceptionRegisterAccount(EIMErrorRegister.HttpServer,
                    "HTTP " + response.getStatusCode() + " from " + request.getUrl());
        }
        byte[] body = ((IHttpContentInSimple) request.getContentIn()).getAsBytes();
        if (convertGzip && "gzip".equalsIgnoreCase(response.getHeader("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        for (final Iterator i = response.getCookies().iterator(); i.hasNext();) {
            final Cookie cookie = (Cookie) i.next();
            for (final Iterator j = cookies.iterator(); j.hasNext();) {
                if (((Cookie) j.next()).getName().equals(cookie.getName())) {
                    j.remove();
                }
            }
            cookies.add(cookie);
        }
        return new Response(body, response.getCookies());
    }

    protected boolean isTestMode() {
        return null != FIXTURES;
    }

    /**
     * The recorded page of a position: Page&lt;position&gt;.html.
     */
    protected File loadFixture(final int position) {
        return loadFixtureFile("Page" + position + ".html");
    }

    protected File loadFixtureFile(final String name) {
        return new File(FIXTURES, name);
    }

    /**
     * The recorded captcha image, Captcha.png.
     */
    protected Icon loadLocalCaptcha() {
        return new ImageIcon(loadFixtureFile("Captcha.png").getPath());
    }

    /**
     * The answer to one request: its body and the cookies it set.
     */
    public static final class Response {

        private final byte[] body;
        private final Collection cookies;

        Response(final byte[] body, final Collection cookies) {
            this.body = body;
            this.cookies = cookies;
        }

        public String getSource() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public Collection getCookies() {
            return cookies;
        }

        /**
         * The body as an image, null if it is none.
         */
        public Icon getIcon() {
            final ImageIcon icon = new ImageIcon(body);
            return icon.getIconWidth() > 0 ? icon : null;
        }
    }
}
