package com.zalrelix.comm.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.mina.filter.codec.ProtocolCodecException;

/**
 * HTTP client of one server, or of the servers its requests name, with the proxy and time limit
 * of its connection settings.
 */
public interface IHttpClient
{
    /**
     * Sends the request and waits for the whole response; the body goes to the request's content-in.
     * 
     * @throws IOException
     *             if the exchange fails or a transfer listener cancels it
     * @throws ProtocolCodecException
     *             if the server breaks the HTTP protocol
     */
    IHttpResponseClient execute( IHttpRequestClient request ) throws IOException, ProtocolCodecException;

    /**
     * Sends the request in the background and reports the response to the listener.
     */
    void execute( IHttpRequestClient request, IHttpResponseListener listener );

    /**
     * GET of a path on the client's server.
     * 
     * @param cookies
     *            cookies to send, may be <code>null</code>
     */
    IHttpResponseClient executeGet( String path, Collection cookies ) throws IOException, ProtocolCodecException;

    /**
     * @param path
     *            path, with a query if wanted
     * @return address of the path on the client's server
     */
    URL createUrl( String path ) throws MalformedURLException;

    /**
     * Closes the connections of the client; requests still running end with
     * {@link IHttpResponseListener#disconnected()}. Later requests open new ones.
     */
    void closeConnection();

    /**
     * @return <code>true</code> if a request has run since creation or the last
     *         {@link #closeConnection()}
     */
    boolean isConnected();
}
