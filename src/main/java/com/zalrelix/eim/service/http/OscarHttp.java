package com.zalrelix.eim.service.http;

import com.zalrelix.comm.IPropertiesConnection;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.oscar.OscarUtil;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.exception.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A utility class that provides methods to perform the login via HTTP proxy gateways so can be possible to communicate
 * (send/receive oscar data packets) on them works like a connections
 */
public final class OscarHttp
{
    static final boolean logEnabled = EIMLogger.getLogger().getTag("OscarLogHttp", false);
    /**
     * Always false, so request and response objects are never appended to log lines; only the
     * gateway index or post index is logged.
     */
    static final boolean logClient = false && logEnabled;

    static final String HELLO_URL = "http://http.proxy.icq.com/hello";

    static final String USER_AGENT = "Mozilla/4.08 [en] (WinNT; U ;Nav)";

    /**
     * Written into every outgoing packet header right after the length field.
     */
    static final int PROTOCOL_VERSION = 0x0443;

    /**
     * The hello reply carries this same type value, and GatewayManager checks for it to accept the
     * hello response.
     */
    static final int TYPE_ERROR = 2; // also "HELLO_REPLY"
    static final int TYPE_LOGIN = 3;
    static final int TYPE_LOGIN_REPLY = 4;
    static final int TYPE_DATA = 5;
    static final int TYPE_CLOSE = 6;
    static final int TYPE_CLOSED = 7;

    /**
     * Sends a TYPE_LOGIN packet whose body names the target host and port. Only the HTTP status is
     * checked here; the body is not parsed, so this call does not change the gateway state.
     */
    public static void login(final HttpGateway httpGateway, final IPropertiesConnection pc) throws HttpException
    {
        final String host = pc.getHostName();
        final int port = pc.getPort();

        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - Login Start...");

        byte[] content;
        // Body layout is a 2-byte host length, the host bytes, then a 2-byte port. A 3-byte host
        // gives 7 bytes; wrapFlap adds the 14-byte header, so the POST body is 21 bytes with
        // length field 19.
        try
        {
            // we get the bytes of the host name
            final byte[] hostBytes = ByteUtil.stringToBytes(host);
            // then convert it for the output buffer
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // the next two bytes is the size of the host bytes
            ByteUtil.writeShort(buffer, hostBytes.length);
            // write the host bytes
            buffer.write(hostBytes);
            // and then the port as two bytes
            ByteUtil.writeShort(buffer, port);
            // get the content to send
            content = buffer.toByteArray();
        }
        catch(IOException e)
        {
            throw new HttpException(e);
        }

        final IHttpResponseClient response = sendPost(httpGateway, content, TYPE_LOGIN);
        handleResponse(httpGateway, response, false, null);

        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - Login End");
    }

    /**
     * Sends an empty TYPE_CLOSE packet (14-byte body, length field 12). As with login, only the
     * status code is checked.
     */
    public static void close(final HttpGateway httpGateway) throws HttpException
    {
        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - Close Start...");

        final IHttpResponseClient response = sendPost(httpGateway, null, TYPE_CLOSE);
        handleResponse(httpGateway, response, false, null);

        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - Close End");
    }

    /**
     * Throws unless the response is non-null with status 200. With checkData false nothing else is
     * read. With it true the body must hold at least one complete packet; each packet either
     * updates the gateway state or is handed to the callback.
     */
    public static void handleResponse(final HttpGateway httpGateway, final IHttpResponseClient response, final boolean checkData,
            final DataListener callback) throws HttpException
    {
        String method = null;
        if(logEnabled && response != null)
            method = response.getRequest().getMethod();

        if(response != null && response.getStatusCode() == 200)
        {
            if(logEnabled)
                OscarUtil.logInfo("HTTP " + method + " Response - Gateway with index " + httpGateway.getConnectionIndex()
                        + (logClient ? " : " + response : ""));

            if(checkData)
            {
                // Assumes the body was read as simple in-memory content; any other content type
                // fails with ClassCastException.
                final byte[] bytes = ((IHttpContentInSimple)response.getContentIn()).getAsBytes();

                if(bytes == null || bytes.length == 0)
                {
                    if(logEnabled)
                        OscarUtil.logWarn("HTTP " + method + " Response - No content");

                    throw new HttpException("Response has no content");
                }

                // wrap the content as a login cookie and processing every packet data
                int n = 0;
                int flapLength;
                int flapCommand;
                int flapSeqNum;

                // Each packet is a 2-byte length followed by that many bytes, so the next packet
                // starts 2 + flapLength further on. n counts only packets that pass both checks
                // below.
                for(ByteBlock lc = ByteBlock.wrap(bytes); lc.getLength() >= 2; lc = lc.sliceFrom(2 + flapLength), n++)
                {
                    flapLength = ByteUtil.readShort(lc, 0);

                    // 12 is the fixed header after the length field: two 2-byte fields and two
                    // 4-byte ints. Anything shorter cannot hold a header and stops parsing of the
                    // rest of the body.
                    if(flapLength < 12)
                    {
                        break;
                    }

                    // A packet cut off by the end of the body stops parsing; packets already
                    // handled stay handled.
                    boolean valid = lc.getLength() >= (2 + flapLength);

                    if(!valid)
                    {
                        break;
                    }

                    flapSeqNum = ByteUtil.readShort(lc, 2);
                    flapCommand = ByteUtil.readShort(lc, 4);
                    ByteUtil.readUnsignedInt(lc, 6);
                    // Used only in log messages; it is not compared with the gateway's own index.
                    final long connIndex = ByteUtil.readUnsignedInt(lc, 10);

                    /*
                     * 5 = FLAP data
                     * 4 = login reply, a zero value means the gateway is established
                     * 7 = the gateway was closed
                     */

                    if(flapCommand == TYPE_DATA)
                    {
                        // Payload follows the 14-byte header. For example, flapLength 17 gives 5
                        // payload bytes at offsets 14..18.
                        int dataLength = flapLength - 12;

                        final int available = lc.getLength() - 14; // 14 header packet
                        if(dataLength > available)
                        {
                            dataLength = available;
                        }

                        final ByteBlock dataCookie = lc.slice(14, dataLength);
                        if((null) != callback)
                        {
                            // Listener exceptions are logged and swallowed, so the remaining
                            // packets in the body are still processed.
                            try
                            {
                                callback.onData(dataCookie.toByteArray());
                            }
                            catch(final Exception e)
                            {
                                if(logEnabled)
                                    OscarUtil.logError("HTTP " + method + " Response - Gateway with index " + connIndex
                                            + " failed handling the FLAP data", e);
                            }
                        }
                    }
                    else if(flapCommand == TYPE_LOGIN_REPLY)
                    {
                        // A non-zero result marks the gateway failed; the value itself is only
                        // logged.
                        final byte loginReplyValue = (byte) lc.get(14);

                        if(loginReplyValue == 0)
                        {
                            httpGateway.setState(HttpGateway.STATE_ESTABLISHED);

                            if(logEnabled)
                                OscarUtil.logInfo("HTTP " + method + " Response - Gateway with index " + connIndex + " established");
                        }
                        else
                        {
                            httpGateway.setState(HttpGateway.STATE_FAILED);

                            if(logEnabled)
                                OscarUtil.logWarn("HTTP " + method + " Response - Gateway with index " + connIndex + " failed, error : "
                                        + loginReplyValue);
                        }
                    }
                    else if(flapCommand == TYPE_CLOSED)
                    {
                        httpGateway.setState(HttpGateway.STATE_CLOSED);

                        if(logEnabled)
                            OscarUtil.logInfo("HTTP " + method + " Response - Gateway with index " + connIndex + " closed");
                    }
                }

                // n also counts packets with unrecognised commands, so a body holding only such
                // packets does not throw.
                if(n == 0)
                {
                    if(logEnabled)
                        OscarUtil.logWarn("HTTP " + method + " Response - No valid content, no oscar data packet in it");

                    throw new HttpException("Response has no valid content, no valid data in it");
                }
            }
        }
        else
        {
            if(logEnabled)
                OscarUtil.logWarn("HTTP " + method + " Response ErrorCode - Gateway with index " + httpGateway.getConnectionIndex()
                        + (logClient ? " : " + response : ""));

            throw new HttpException("Request received invalid response : " + response);
        }
    }

    /**
     * Forms and sends a GET request so, can be get data/packet sent from a oscar server via that HTTP proxy gateway
     *
     * @param httpGateway
     *            The HTTP proxy gateway
     * @throws HttpException
     */
    public static IHttpResponseClient get(final HttpGateway httpGateway) throws HttpException
    {
        final IHttpRequestClient httpGetRequest = createGetRequest(httpGateway);

        if(logEnabled)
            OscarUtil.logInfo("HTTP GET Request - Gateway with index " + httpGateway.getConnectionIndex()
                    + (logClient ? " - " + httpGetRequest : ""));

        // Codec and I/O failures both surface as HttpException, with the original exception as
        // cause.
        try
        {
            final IHttpClient getClient = httpGateway.getGetClient();
            return getClient.execute(httpGetRequest);
        }
        catch(ProtocolCodecException e)
        {
            throw new HttpException(e);
        }
        catch(IOException e)
        {
            throw new HttpException(e);
        }
    }

    /**
     * Forms and sends a POST request so the specified data may be sent via the given proxy gateway, where in the
     * specified data to send will be sent as oscar packet/data
     *
     * @param httpGateway
     *            The HTTP proxy gateway
     * @param content
     *            The client data to be send
     * @throws HttpException
     */
    public static IHttpResponseClient post(final HttpGateway httpGateway, final byte[] content) throws HttpException
    {
        return sendPost(httpGateway, content, TYPE_DATA);
    }

    /**
     * Builds the POST and executes it synchronously on the gateway's post client. Building
     * consumes one post sequence number, so the logged index is the one the next POST will use.
     */
    private static IHttpResponseClient sendPost(final HttpGateway httpGateway, final byte[] content, final int type)
            throws HttpException
    {
        final IHttpRequestClient httpPostRequest = createPostRequest(httpGateway, content, type);

        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - "
                    + (logClient ? httpPostRequest : httpGateway.getPostRequestIndex()));

        try
        {
            final IHttpClient getClient = httpGateway.getPostClient();
            return getClient.execute(httpPostRequest);
        }
        catch(ProtocolCodecException e)
        {
            throw new HttpException(e);
        }
        catch(IOException e)
        {
            throw new HttpException(e);
        }
    }

    /**
     * Forms a GET request for a given proxy gateway
     * 
     * @throws HttpException
     */
    private static IHttpRequestClient createGetRequest(final HttpGateway httpGateway) throws HttpException
    {
        try
        {
            final IHttpRequestClient httpGetRequest = FactoryHttp.createRequest("GET", new URL(
                    httpGateway.getGetUrlString()));

            addDefaultHeaders(httpGetRequest);

            return httpGetRequest;
        }
        catch(MalformedURLException e)
        {
            throw new HttpException(e);
        }
    }

    /**
     * Forms a POST request for a given gateway and with the given data
     * 
     * @throws HttpException
     */
    private static IHttpRequestClient createPostRequest(final HttpGateway httpGateway, final byte[] content, final int type)
            throws HttpException
    {
        // A null content sends a header-only packet. The connection index in the header ties the
        // packet to this gateway.
        final byte[] bytes = wrapFlap((null != content) ? (content) : (new byte[0]), type, httpGateway.getConnectionIndex());

        try
        {
            // nextPostUrl advances the gateway's sequence, so every POST uses up a sequence
            // number, even one that fails afterwards.
            final IHttpRequestClient httpPostRequest = FactoryHttp.createRequest("POST", new URL(
                    httpGateway.nextPostUrl()));
            addDefaultHeaders(httpPostRequest);
            httpPostRequest.setContentOut(new HttpContentOutSimple(bytes));

            return httpPostRequest;
        }
        catch(MalformedURLException e)
        {
            throw new HttpException(e);
        }
    }

    /**
     * Prepends the gateway packet header to the given content
     *
     * @param content
     *            The content to wrap
     * @param flapCommand
     *            The packet type
     * @param connectionIndex
     *            The gateway connection index
     * @throws HttpException
     */
    private static byte[] wrapFlap(final byte[] content, final int flapCommand, final int connectionIndex) throws HttpException
    {
        // Output is the 14 header bytes followed by the content unchanged.
        try
        {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            writeFlapHeader(buffer, content.length, flapCommand, connectionIndex);

            buffer.write(content);

            return buffer.toByteArray();
        }
        catch(IOException e)
        {
            throw new HttpException(e);
        }
    }

    private static void writeFlapHeader(final OutputStream buffer, final int contentLength, final int command,
            final int connectionIndex) throws IOException
    {
        // The length counts the 12 header bytes after this field plus the content, but not itself:
        // 5 content bytes give 17.
        ByteUtil.writeShort(buffer, 12 + contentLength);
        ByteUtil.writeShort(buffer, PROTOCOL_VERSION);
        ByteUtil.writeShort(buffer, command);
        // Always zero on send; the same slot is read and ignored when responses are parsed.
        ByteUtil.writeInt(buffer, 0L);
        ByteUtil.writeInt(buffer, connectionIndex);
    }

    /**
     * Also used for the hello request in GatewayManager. The no-cache pair tells HTTP caches not
     * to answer a request from a stored response.
     */
    static void addDefaultHeaders(IHttpRequestClient request)
    {
        request.addHeader("User-Agent", USER_AGENT);
        request.addHeader("Cache-Control", "no-cache");
        request.addHeader("Pragma", "no-cache");
    }

    /**
     * Forms and sends a GET request so, can be get data/packet sent from a oscar server via that HTTP proxy gateway in an
     * asynchronous way
     *
     * @param httpGateway
     *            The HTTP proxy gateway
     * @param checkData
     *            TRUE if should use identify whether is received data in the response and invokes the callback onData in order
     *            to process those data, otherwise FALSE
     */
    public static void getAsync(final HttpGateway httpGateway, final boolean checkData, final GatewayCallback callback)
    {
        final IHttpRequestClient httpGetRequest;
        try
        {
            httpGetRequest = createGetRequest(httpGateway);
        }
        catch(HttpException e)
        {
            if(null != callback)
            {
                callback.onFailure(e);
            }

            if(logEnabled)
                OscarUtil.logInfo("HTTP GET Request - Gateway with index " + httpGateway.getConnectionIndex()
                        + " - FAILED prepare request");

            return;
        }

        if(logEnabled)
            OscarUtil.logInfo("HTTP GET Request - Gateway with index " + httpGateway.getConnectionIndex()
                    + (logClient ? " - " + httpGetRequest : ""));

        final IHttpClient getClient = httpGateway.getGetClient();
        getClient.execute(httpGetRequest, new ResponseListener(httpGateway, checkData, callback));
    }

    /**
     * Forms and sends a POST request so the specified data may be sent via the given proxy gateway, where in the
     * specified data to send will be sent as oscar packet/data
     *
     * @param httpGateway
     *            The HTTP proxy gateway
     * @param content
     *            The client data to be send
     * @param checkData
     *            TRUE if should use identify whether is received data in the response and invokes the callback onData in order
     *            to process those data, otherwise FALSE
     */
    public static void postAsync(final HttpGateway httpGateway, final byte[] content, final boolean checkData,
            final GatewayCallback callback)
    {
        postAsyncWithType(httpGateway, content, TYPE_DATA, checkData, callback);
    }

    /**
     * Failures are reported the same way as in getAsync. Like sendPost, building the request
     * consumes a post sequence number before it is sent.
     */
    private static void postAsyncWithType(final HttpGateway httpGateway, final byte[] content, final int type,
            final boolean checkData, final GatewayCallback callback)
    {
        final IHttpRequestClient httpPostRequest;
        try
        {
            httpPostRequest = createPostRequest(httpGateway, content, type);
        }
        catch(HttpException e)
        {
            if(null != callback)
            {
                callback.onFailure(e);
            }

            if(logEnabled)
                OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex()
                        + " - FAILED prepare request");

            return;
        }

        if(logEnabled)
            OscarUtil.logInfo("HTTP POST Request - Gateway with index " + httpGateway.getConnectionIndex() + " - "
                    + (logClient ? httpPostRequest : httpGateway.getPostRequestIndex()));

        final IHttpClient postClient = httpGateway.getPostClient();
        postClient.execute(httpPostRequest, new ResponseListener(httpGateway, checkData, callback));
    }

    /**
     * Turns the events of one asynchronous request into at most one callback. The first of error,
     * receivedContent or disconnected sets finished, and later events are ignored. A disconnect
     * that comes first ends the request without any callback.
     */
    private static class ResponseListener implements IHttpResponseListener
    {
        private ResponseListener(final HttpGateway httpGateway, final boolean checkData, final GatewayCallback callback)
        {
            this.httpGateway = httpGateway;
            this.checkData = checkData;
            this.callback = callback;
        }

        private final HttpGateway httpGateway;
        private final boolean checkData;
        private final GatewayCallback callback;

        private boolean finished = false;

        /**
         * Nothing is done until the content arrives.
         */
        synchronized public void receivedHead(final IHttpResponseClient httpResponse)
        {
        }

        synchronized public void error(Throwable exception)
        {
            if(finished)
            {
                return;
            }

            finished = true;

            if(null != callback)
            {
                callback.onFailure(new HttpException(exception));
            }
        }

        /**
         * onData calls happen inside handleResponse, before onSuccess. A status or parse failure
         * goes to onContentError, while onFailure is reserved for request and transport errors.
         */
        synchronized public void receivedContent(final IHttpResponseClient httpResponse)
        {
            if(finished)
                return;

            finished = true;
            try
            {
                handleResponse(httpGateway, httpResponse, checkData, callback);
                if(null != callback)
                {
                    callback.onSuccess();
                }
            }
            catch(HttpException ex)
            {
                if((null != callback))
                {
                    callback.onContentError(ex);
                }
            }

        }

        synchronized public void disconnected()
        {
            if(finished)
                return;

            finished = true;
        }

    }
}
