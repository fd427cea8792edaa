/*
 * Runs HTTP requests over HttpURLConnection, opened directly or through the settings' proxy, and
 * uses the settings' SSL context on HTTPS. Request and response bodies are copied through content
 * objects whose listeners get progress events and may cancel. Both execute forms go through run;
 * the listener form runs it on a daemon thread and reports through callbacks. run registers each
 * connection in running and last under this object's lock, so closeConnection on another thread
 * can disconnect them, and the closings counter lets a background request tell a close from a real
 * error.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.util.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.mina.filter.codec.ProtocolCodecException;

/**
 * HTTP client over {@link HttpURLConnection}.
 */
class HttpClientConnection implements IHttpClient
{
    /** Bytes moved at a time when the content has no preference */
    private static final int CHUNK_DEFAULT = 8192;

    /**
     * Gives the proxy, the time limit and, for createUrl, the host and port; a secure subtype
     * selects https and its SSL context.
     */
    private final IPropertiesConnection connection;
    /** Connections of running requests */
    private final Set running = new HashSet();
    /** Connection of the last request */
    private HttpURLConnection last = null;
    /** Counts the calls of closeConnection, so a request can tell it was closed while it ran */
    private int closings = 0;

    HttpClientConnection( final IPropertiesConnection connection )
    {
        this.connection = connection;
    }

    public IHttpResponseClient execute( final IHttpRequestClient request ) throws IOException, ProtocolCodecException
    {
        // Blocking form: with no listener, failures are thrown to the caller and the response is
        // returned.
        return run( request, null );
    }

    public void execute( final IHttpRequestClient request, final IHttpResponseListener listener )
    {
        // The count is taken before the thread starts, so any closeConnection after this changes
        // it. For example, closings is 3 here, a close raises it to 4 and the read then fails: the
        // listener gets disconnected instead of error.
        final int closingsStart;
        synchronized ( this ) {
            closingsStart = closings;
        }
        final Thread t = new Thread( "HTTP " + request.getMethod() + ' ' + request.getUrl() ) { //$NON-NLS-1$
            public void run()
            {
                try {
                    // The response is not returned here; the listener has already had it through
                    // receivedHead and receivedContent.
                    HttpClientConnection.this.run( request, listener );
                } catch ( final Throwable e ) {
                    final boolean closed;
                    synchronized ( HttpClientConnection.this ) {
                        closed = closings != closingsStart;
                    }
                    if ( closed ) {
                        listener.disconnected();
                    } else {
                        listener.error( e );
                    }
                }
            }
        };
        // Daemon, so a request that hangs does not keep the JVM running.
        t.setDaemon( true );
        t.start();
    }

    public IHttpResponseClient executeGet( final String path, final Collection cookies )
            throws IOException, ProtocolCodecException
    {
        // The URL comes from the settings' host and port; with cookies null the request keeps its
        // own cookie list.
        final IHttpRequestClient request = FactoryHttp.createRequest( "GET", createUrl( path ) ); //$NON-NLS-1$
        if ( null != cookies ) {
            request.setCookies( cookies );
        }
        return execute( request );
    }

    public URL createUrl( final String path ) throws MalformedURLException
    {
        // The scheme depends only on the settings type. A port of -1 makes URL use the scheme's
        // default port.
        final String protocol = connection instanceof IPropertiesConnectionSecure ? "https" : "http"; //$NON-NLS-1$ //$NON-NLS-2$
        return new URL( protocol, connection.getHostName(), connection.getPort(), path );
    }

    public synchronized void closeConnection()
    {
        // Raised before disconnecting, so a request that fails because of this disconnect already
        // sees the changed count.
        closings++;
        for ( final Iterator i = running.iterator(); i.hasNext(); ) {
            ( (HttpURLConnection) i.next() ).disconnect();
        }
        // run's finally removes the same entry again, which does nothing on a set that is already
        // clear.
        running.clear();
        if ( null != last ) {
            last.disconnect();
            last = null;
        }
    }

    public synchronized boolean isConnected()
    {
        // last is kept after a request ends, so the client counts as connected until
        // closeConnection.
        return null != last || !running.isEmpty();
    }

    /**
     * Runs the request; with a listener, tells it of the head and of the content.
     */
    private IHttpResponseClient run( final IHttpRequestClient request, final IHttpResponseListener listener )
            throws IOException, ProtocolCodecException
    {
        final ProxyEx proxy = connection.getProxy();
        final URL url = request.getUrl();
        final HttpURLConnection http = (HttpURLConnection) ( null == proxy ? url.openConnection() : url
                .openConnection( proxy.toJavaProxy() ) );
        // Registered before any network work, so closeConnection can break a connect or read that
        // is still waiting.
        synchronized ( this ) {
            running.add( http );
            last = http;
        }
        try {
            // The context is used only when both the URL is https and the settings are secure; a
            // null context keeps the connection's default socket factory.
            if ( http instanceof HttpsURLConnection && connection instanceof IPropertiesConnectionSecure ) {
                final SSLContext context = ( (IPropertiesConnectionSecure) connection ).getSLLContext();
                if ( null != context ) {
                    ( (HttpsURLConnection) http ).setSSLSocketFactory( context.getSocketFactory() );
                }
            }
            http.setRequestMethod( request.getMethod() );
            http.setInstanceFollowRedirects( request.isFollowRedirects() );
            http.setUseCaches( false );
            // Both HttpURLConnection and the settings take 0 as no limit.
            http.setConnectTimeout( connection.getTimeOutMs() );
            // A positive request time limit wins: request 5000, settings 30000 gives a read
            // timeout of 5000 ms.
            http.setReadTimeout( request.getTimeOut() > 0 ? request.getTimeOut() : connection.getTimeOutMs() );
            for ( final Iterator i = request.getHeaders().iterator(); i.hasNext(); ) {
                final NameValuePair header = (NameValuePair) i.next();
                http.addRequestProperty( header.getName(), header.getValue() );
            }
            // All cookies are joined into one header, "a=1; b=2", which replaces any Cookie header
            // added with the headers above.
            final StringBuilder cookies = new StringBuilder();
            for ( final Iterator i = request.getCookies().iterator(); i.hasNext(); ) {
                final Cookie cookie = (Cookie) i.next();
                cookies.append( cookies.length() > 0 ? "; " : "" ).append( cookie.getName() ).append( '=' ) //$NON-NLS-1$ //$NON-NLS-2$
                        .append( cookie.getValue() );
            }
            if ( cookies.length() > 0 ) {
                http.setRequestProperty( "Cookie", cookies.toString() ); //$NON-NLS-1$
            }

            final IHttpContentOut contentOut = request.getContentOut();
            if ( null != contentOut ) {
                final long length = contentOut.getContentLength();
                http.setDoOutput( true );
                // With a known length the body is streamed at that fixed length; -1 leaves
                // HttpURLConnection to size the body itself.
                if ( length >= 0 ) {
                    http.setFixedLengthStreamingMode( length );
                }
                final InputStream from = contentOut.createInStream();
                try {
                    final OutputStream to = http.getOutputStream();
                    transfer( from, to, length, contentOut.getPreferredChunkSize(), contentOut.getListenerTransfer() );
                    // The body has to be complete before the response is read.
                    to.close();
                } finally {
                    from.close();
                }
            }

            // The head is built before the body is read, so a listener sees status and headers
            // first.
            final HttpResponse response = HttpResponse.fromConnection( request, http );
            if ( null != listener ) {
                listener.receivedHead( response );
            }
            final IHttpContentIn contentIn = request.getContentIn();
            // 4xx and 5xx bodies come from the error stream, which is null if there is no body
            final InputStream from = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
            if ( null != from ) {
                try {
                    // A HEAD response has no body; without a content object the body is not read,
                    // only closed.
                    if ( null != contentIn && !"HEAD".equals( request.getMethod() ) ) { //$NON-NLS-1$
                        // -1 when the response gives no length; that value goes to createOutStream
                        // and to the progress events.
                        final long length = http.getContentLengthLong();
                        final OutputStream to = contentIn.createOutStream( length );
                        try {
                            transfer( from, to, length, contentIn.getPreferredChunkSize(), contentIn.getListenerTransfer() );
                        } finally {
                            to.close();
                        }
                    }
                } finally {
                    from.close();
                }
            }
            if ( null != listener ) {
                listener.receivedContent( response );
            }
            return response;
        } catch ( final ProtocolException e ) {
            // ProtocolException, for example from an unknown method passed to setRequestMethod,
            // leaves as ProtocolCodecException.
            http.disconnect();
            throw new ProtocolCodecException( e );
        } catch ( final IOException e ) {
            http.disconnect();
            throw e;
        } finally {
            synchronized ( this ) {
                // last stays set; only the running entry is dropped, on success and on failure
                // alike.
                running.remove( http );
            }
        }
    }

    /**
     * Copies the stream, telling the listener of the start, of each chunk and of the end.
     * 
     * @throws InterruptedIOException
     *             if the listener cancels the transfer
     */
    private static void transfer( final InputStream from, final OutputStream to, final long length, final int chunkSize,
            final IListenerTransfer listener ) throws IOException
    {
        // A chunk size of zero or less selects 8192 bytes.
        final byte[] chunk = new byte[chunkSize > 0 ? chunkSize : CHUNK_DEFAULT];
        long count = 0;
        // The Started event can already cancel, before any byte is read.
        boolean cancel = progress( listener, FileTransferState.Started, count, length );
        try {
            // cancel is checked before each read, so a cancel answered after a chunk stops the
            // loop before the next read; read gives -1 at the end of the stream.
            for ( int n; !cancel && ( n = from.read( chunk ) ) >= 0; ) {
                to.write( chunk, 0, n );
                count += n;
                cancel = progress( listener, FileTransferState.InProgress, count, length );
            }
            to.flush();
        } catch ( final IOException e ) {
            // Failed reports the bytes moved so far, then the error goes on to run, which
            // disconnects.
            progress( listener, FileTransferState.Failed, count, length );
            throw e;
        }
        if ( cancel ) {
            progress( listener, FileTransferState.Cancelled, count, length );
            // InterruptedIOException is an IOException, so run also disconnects and rethrows on a
            // cancel.
            throw new InterruptedIOException( "Transfer cancelled after " + count + " bytes" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        progress( listener, FileTransferState.Finished, count, length );
    }

    /**
     * @return <code>true</code> if the listener cancels the transfer
     */
    private static boolean progress( final IListenerTransfer listener, final FileTransferState state, final long count,
            final long length )
    {
        // Without a listener a transfer is never cancelled.
        return null != listener && listener.transferProgress( new EventTransferProgress( state, count, length ) );
    }

    public String toString()
    {
        return "HTTP client " + connection; //$NON-NLS-1$
    }
}
