/*
 * Holds one gateway connection's two HTTP clients, a fixed GET URL and a POST URL prefix, both
 * built from the host and session id. It also holds the connection index and a running post
 * request index. nextPostUrl hands out sequence-numbered POST URLs. The state moves from INIT to
 * ESTABLISHED, FAILED or CLOSED only through setState. Methods that change or read the post index
 * and state are synchronized on the instance.
 */
package com.zalrelix.eim.service.http;

import com.zalrelix.comm.http.IHttpClient;

import java.text.MessageFormat;

/**
 * Represents a HTTP proxy gateway
 */
public final class HttpGateway
{
    private static final String GET_URL_FORMAT = "http://{0}/monitor?sid={1}";
    /**
     * Ends with seq= so nextPostUrl can append the request index directly.
     */
    private static final String POST_URL_FORMAT = "http://{0}/data?sid={1}&seq=";

    private final IHttpClient postClient;
    private final IHttpClient getClient;
    private final String getUrl;
    private final String postUrl;
    private final int connectionIndex;
    private int postRequestIndex;

    public static final int STATE_INIT = 0;
    public static final int STATE_ESTABLISHED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CLOSED = 3;

    /**
     * Volatile and also guarded by the synchronized accessors; toString reads it without the lock.
     */
    private volatile int state = STATE_INIT;

    /**
     * Shorthand that starts post request numbering at 1.
     */
    HttpGateway(final IHttpClient postClient, final IHttpClient getClient, final String httpHostName, final String sid, final int httpConnectionIndex)
    {
        this(postClient, getClient, httpHostName, sid, httpConnectionIndex, 1);
    }

    HttpGateway(final IHttpClient postClient, final IHttpClient getClient, final String httpHostName, final String sid, final int httpConnectionIndex, final int httpPostRequestIndex)
    {
        if(null == postClient)
            throw new NullPointerException("httpClient");

        if(null == getClient)
            throw new NullPointerException("httpClient2");

        if(null == httpHostName)
            throw new NullPointerException("httpHostName");

        if(null == sid)
            throw new NullPointerException("sid");

        // Zero is accepted for both indexes; only negatives are rejected.
        if(0 > httpConnectionIndex)
            throw new IllegalArgumentException("httpConnectionIndex is less than zero");

        if(0 > httpPostRequestIndex)
            throw new IllegalArgumentException("httpPostRequestIndex is less than zero");

        this.postClient = postClient;
        this.getClient = getClient;
        // MessageFormat inserts the host and sid strings as they are; the patterns contain no
        // quotes that MessageFormat would treat specially.
        this.getUrl = MessageFormat.format(GET_URL_FORMAT, httpHostName, sid);
        this.postUrl = MessageFormat.format(POST_URL_FORMAT, httpHostName, sid);
        this.connectionIndex = httpConnectionIndex;
        this.postRequestIndex = httpPostRequestIndex;
    }

    public int getConnectionIndex()
    {
        return connectionIndex;
    }

    public IHttpClient getPostClient()
    {
        return postClient;
    }

    public IHttpClient getGetClient()
    {
        if(null != getClient)
            return getClient;

        return postClient;
    }

    public String getGetUrlString()
    {
        return getUrl;
    }

    /**
     * Returns the URL for the current index, then advances it; for example, index 1 gives a URL
     * ending in seq=1 and leaves 2. The method is synchronized so concurrent posts on this gateway
     * never share a sequence number.
     */
    public synchronized String nextPostUrl()
    {
        final String postUrlIndexed = postUrl + postRequestIndex;
        postRequestIndex++;
        return postUrlIndexed;
    }

    public synchronized int getPostRequestIndex()
    {
        return postRequestIndex;
    }

    public synchronized boolean isEstablished()
    {
        return this.state == STATE_ESTABLISHED;
    }

    public synchronized boolean isFailedOrClosed()
    {
        return this.state == STATE_FAILED || this.state == STATE_CLOSED;
    }

    /**
     * INIT cannot be set again, and any value other than the three later states throws
     * IllegalArgumentException. Transitions among the later states are not restricted.
     */
    synchronized void setState(final int state)
    {
        if(STATE_ESTABLISHED == state || STATE_FAILED == state || STATE_CLOSED == state)
            this.state = state;
        else
            throw new IllegalArgumentException("Invalid HttpGateway state : " + state);
    }

    @Override
    public String toString()
    {
        return "HttpGateway{" + "httpClient='" + postClient + '\'' + ",httpGetUrl='" + getUrl + '\''
                + ", httpPostUrl='" + postUrl + '\'' + ", httpConnectionIndex=" + connectionIndex
                + ", httpPostRequestIndex=" + postRequestIndex + ", state=" + state + '}';
    }
}
