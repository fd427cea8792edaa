/*
 * Creates HTTP proxy gateways keyed by a caller-supplied UID. For each UID it caches the two HTTP
 * clients and the host and session id that a single Hello exchange returns. getGateway either
 * reuses a cached GatewayEntry or performs the Hello GET, parses the binary reply and stores a new
 * entry. On reuse it bumps the connection index and continues the post request numbering of the
 * last gateway. Each returned HttpGateway is recorded as the entry's current gateway, so the next
 * call can derive its indexes from it.
 */
package com.zalrelix.eim.service.http;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.service.oscar.OscarUtil;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the HTTP proxy gateways
 */
public final class GatewayManager
{
    /**
     * Lazily created by getInstance; the public constructor still allows other, independent
     * instances with their own caches.
     */
    private static GatewayManager instance = null;

    /**
     * Gets the singleton
     * 
     * @return The singleton
     */
    public static synchronized GatewayManager getInstance()
    {
        // The check and the assignment both run under the class lock, so concurrent first calls
        // create one instance.
        if(null == instance)
        {
            instance = new GatewayManager();
        }

        return instance;
    }

    /**
     * Maps a gateway UID, compared with equals/hashCode, to its GatewayEntry; this class only adds
     * entries and never removes them.
     */
    private final Map gateways;

    public GatewayManager()
    {
        gateways = new HashMap();
    }

    /**
     * Creates a new HTTP proxy gateway connection for the given UID. The first time for a UID a Hello
     * request/response dance is performed through the given HTTP proxy to retrieve the host and the Session Id, later
     * calls reuse them with the next connection index
     * 
     * @param proxy
     *            The HTTP proxy
     * @param gatewayUid
     *            The UID for the gateway
     * @return A new HTTP proxy gateway
     * @throws HttpException
     */
    public synchronized HttpGateway getGateway(final ProxyEx proxy, final Object gatewayUid) throws HttpException
    {
        // Rejects a null proxy or one whose isHttp() is false before anything is cached, so a bad
        // call leaves the map unchanged.
        if(null == proxy || proxy.isHttp() == false)
        {
            throw new IllegalArgumentException("No valid HTTP proxy specified : " + proxy);
        }

        if(null == gatewayUid)
        {
            throw new NullPointerException("No valid HTTP proxy gateway UID specified");
        }

        // A hit skips the network entirely; a miss triggers the Hello exchange below and caches
        // its result only if every check passes.
        GatewayEntry gatewayEntry = (GatewayEntry)gateways.get(gatewayUid);
        final IHttpClient primaryClient;
        final IHttpClient secondaryClient;
        final String host;
        final String sessionId;

        final int newConnectionIndex;
        final int newPostRequestIndex;

        if(null != gatewayEntry)
        {
            primaryClient = gatewayEntry.primaryClient;
            secondaryClient = gatewayEntry.secondaryClient;
            host = gatewayEntry.host;
            sessionId = gatewayEntry.sessionId;

            // In the reuse case the connection index is one past the last gateway's, and post
            // numbering continues where that gateway stopped. For example, a gateway with index 1
            // that sent three posts (next index 4) yields connection 2 starting at post 4.
            newConnectionIndex = gatewayEntry.gateway.getConnectionIndex() + 1;
            newPostRequestIndex = gatewayEntry.gateway.getPostRequestIndex();
        }
        else
        {
            // Two separate clients with the same proxy settings; HttpGateway takes the first as
            // its POST client and the second as its GET client.
            primaryClient = FactoryHttp.createClient(new PropertiesConnection(null, -1, proxy));
            secondaryClient = FactoryHttp.createClient(new PropertiesConnection(null, -1, proxy));

            URL helloUrl;
            try
            {
                helloUrl = new URL(OscarHttp.HELLO_URL);
            }
            catch(MalformedURLException e)
            {
                throw new HttpException(e);
            }

            final IHttpRequestClient httpRequest = FactoryHttp.createRequest("GET", helloUrl);

            OscarHttp.addDefaultHeaders(httpRequest);

            if(OscarHttp.logEnabled)
                OscarUtil.logInfo("HTTP Request - Hello : " + httpRequest);

            IHttpResponseClient httpResponse;
            try
            {
                // The Hello request runs synchronously on the primary client; codec and I/O
                // failures are wrapped in HttpException, and nothing has been cached yet.
                httpResponse = primaryClient.execute(httpRequest);
            }
            catch(ProtocolCodecException e)
            {
                throw new HttpException(e);
            }
            catch(IOException e)
            {
                throw new HttpException(e);
            }

            // A null response or any status other than 200 aborts; the clients just created are
            // dropped and a later call retries Hello.
            if(httpResponse == null || httpResponse.getStatusCode() != 200)
            {
                if(OscarHttp.logEnabled)
                    OscarUtil.logWarn("HTTP Response - Hello response error : " + httpResponse);

                throw new HttpException("Hello request received invalid response : " + httpResponse);
            }

            if(OscarHttp.logEnabled)
                OscarUtil.logInfo("HTTP Response - " + httpResponse);

            // The content is read whole as bytes; the cast assumes the response content is an
            // IHttpContentInSimple.
            final byte[] bytesResp = ((IHttpContentInSimple)httpResponse.getContentIn()).getAsBytes();

            if(bytesResp == null || bytesResp.length == 0)
            {
                if(OscarHttp.logEnabled)
                    OscarUtil.logWarn("HTTP Response - Hello response has no content");

                throw new HttpException("Hello response has no content");
            }

            final ByteBlock lc = ByteBlock.wrap(bytesResp);

            // 31 covers the fixed header through byte 29 plus at least one host byte, and it is
            // checked before any fixed-offset read.
            if(lc.getLength() < 31)
            {
                if(OscarHttp.logEnabled)
                    OscarUtil.logWarn("HTTP Response - Hello response content is less than 31 bytes : " + lc);

                throw new HttpException("Hello response content is less than 31 bytes : " + lc);
            }

            // Header words are read as shorts at offsets 0, 2 and 4; only the type at offset 4 is
            // checked.
            final int len = ByteUtil.readShort(lc, 0);
            final int seq = ByteUtil.readShort(lc, 2);
            final int type = ByteUtil.readShort(lc, 4);

            // The reply must carry OscarHttp.TYPE_ERROR, the value this code expects for a Hello
            // reply.
            if(type != OscarHttp.TYPE_ERROR)
            {
                if(OscarHttp.logEnabled)
                    OscarUtil.logWarn("HTTP Response - Hello response is invalid, not the \"hello reply\" type : " + type);

                throw new HttpException("Hello response is invalid");
            }

            // Bytes 12 to 27 hold the session id, and the short at offset 28 gives the host
            // length.
            final ByteBlock sesisonIdCookie = lc.slice(12, 16);
            final int httpServerLen = ByteUtil.readShort(lc, 28);

            // The host must be 1 to 256 bytes and fit in the content; for example, httpServerLen
            // 20 needs at least 50 bytes (30 + 20).
            if(lc.getLength() < 30 + httpServerLen || httpServerLen == 0 || httpServerLen > 256)
            {
                if(OscarHttp.logEnabled)
                    OscarUtil.logWarn("HTTP Response - Hello response content has 'httpServerLen' invalid : " + httpServerLen);

                throw new HttpException("Hello response has 'httpServerLen' invalid : " + httpServerLen);

            }

            final ByteBlock httpServerCookie = lc.slice(30, httpServerLen);

            // The session id is read as ASCII with all whitespace stripped, because HttpGateway
            // embeds it verbatim in its URLs.
            sessionId = ByteUtil.readAscii(sesisonIdCookie).replaceAll("\\s*", "");
            host = ByteUtil.readString(httpServerCookie);

            // Only a fully parsed Hello reply is cached; the first gateway for a UID starts at
            // connection index 1 and post request index 1.
            gatewayEntry = new GatewayEntry(primaryClient, secondaryClient, host, sessionId);
            gateways.put(gatewayUid, gatewayEntry);

            newConnectionIndex = 1;
            newPostRequestIndex = 1;
        }

        final HttpGateway newCurrentGateway = new HttpGateway(primaryClient, secondaryClient, host, sessionId, newConnectionIndex,
                newPostRequestIndex);

        // Recording the new gateway lets the next call derive its indexes from it; the entry keeps
        // only the most recent gateway.
        gatewayEntry.gateway = newCurrentGateway;

        if(OscarHttp.logEnabled)
            OscarUtil.logInfo("HTTP - Established new HTTP gateway connection : " + newCurrentGateway);

        return newCurrentGateway;
    }

    /**
     * Per-UID cache of what the Hello exchange produced; gateway is the only mutable field and is
     * written under getGateway's lock.
     */
    private static class GatewayEntry
    {
        private GatewayEntry(final IHttpClient primaryClient, final IHttpClient secondaryClient, final String host, final String sessionId)
        {
            this.primaryClient = primaryClient;
            this.secondaryClient = secondaryClient;
            this.host = host;
            this.sessionId = sessionId;
        }

        private final IHttpClient primaryClient;
        private final IHttpClient secondaryClient;
        private final String host;
        private final String sessionId;
        private HttpGateway gateway;
    }

}
