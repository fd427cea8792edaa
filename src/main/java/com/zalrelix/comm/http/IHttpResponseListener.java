package com.zalrelix.comm.http;

/**
 * Listener of a request run by {@link IHttpClient#execute(IHttpRequestClient, IHttpResponseListener)}.
 * After <code>receivedHead</code> comes one of the other three.
 */
public interface IHttpResponseListener
{
    /**
     * Status and headers have arrived.
     */
    void receivedHead( IHttpResponseClient response );

    /**
     * The body has arrived too.
     */
    void receivedContent( IHttpResponseClient response );

    /**
     * The request failed.
     */
    void error( Throwable exception );

    /**
     * The client's connection was closed while the request ran.
     */
    void disconnected();
}
