/*
 * Builds HTTP requests for the session's side channels and turns their answers into bytes, text or
 * packets, while a subclass does the actual sending through sendRequest. Every request goes
 * through execute, which treats any status but 200 as an IOException and reads the whole body as
 * bytes. get and post decode that body as UTF-8, and the packet post parses it again with the
 * shared PacketFactory. The fields are set once at construction and shared with the subclass.
 * transfer is a separate chunked copy helper that reports progress to a listener.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.eim.FileTransferState;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.packet.OutgoingPacket;
import com.zalrelix.eim.service.packet.PacketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolCodecException;

/**
 * The HTTP side of a YIM session: token login, pictures, address book and file relay. A subclass
 * sends each request; this class builds them and reads the answers.
 */
abstract class AbstractYimConnection {

    /**
     * Read once, when the class loads, from the logger's tag (default false). Changing the tag
     * later does not change this flag.
     */
    static final boolean traceEnabled = EIMLogger.getLogger().getTag("YimLogConnect", false);

    /** Read timeout of GET requests in ms. */
    private static final long GET_TIMEOUT = 30000L;

    /**
     * Set once by the constructor and visible to the subclass. packetFactory encodes outgoing
     * packets and parses the answers of the packet post.
     */
    protected final YimSettings settings;
    protected final ProxyEx proxy;
    protected final PacketFactory packetFactory;

    AbstractYimConnection(final YimSettings settings, final ProxyEx proxy, final PacketFactory packetFactory) {
        this.settings = settings;
        this.proxy = proxy;
        this.packetFactory = packetFactory;
    }

    /**
     * Sends the built request and returns the response, whose status and body execute reads. An
     * IOException thrown here passes straight up to the callers of get, post and download.
     */
    protected abstract IHttpResponseClient sendRequest(HttpRequestBuilder request) throws IOException;

    /**
     * The Cookie header for the given cookies, e.g. "Y=v=1&n=x; T=z=2", or null for none.
     */
    String formatCookies(final Collection cookies) {
        // Both null and an empty collection give null rather than an empty header string.
        if (null == cookies || cookies.isEmpty()) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        // Raw iteration, so each element is cast to Cookie and any other type fails with
        // ClassCastException. Each pair is written as name=value, with "; " between pairs and no
        // quoting or escaping of values.
        for (final Iterator i = cookies.iterator(); i.hasNext();) {
            final Cookie cookie = (Cookie) i.next();
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return result.toString();
    }

    /**
     * Copies size bytes (all up to the end of the stream when size is negative) in chunks,
     * reporting the bytes done to the listener, and closes the streams asked for.
     */
    final void transfer(final boolean upload, final InputStream in, final long size, final int chunkSize,
                        final boolean closeIn, final OutputStream out, final boolean closeOut,
                        final IListenerTransfer listener) throws IOException {
        // A chunkSize of zero or less falls back to 8192-byte chunks. Example: chunkSize 0 and
        // size 20000 read 8192, then 8192, then 3616 bytes.
        final byte[] buffer = new byte[chunkSize > 0 ? chunkSize : 8192];
        long done = 0;
        try {
            // A negative size copies until the end of the stream. Otherwise the loop stops at
            // exactly size bytes, even if the stream holds more.
            while (size < 0 || done < size) {
                // The cast cannot overflow because the minimum is at most buffer.length. This
                // keeps the last read from going past size.
                final int wanted = (size < 0) ? buffer.length : (int) Math.min(buffer.length, size - done);
                final int read = in.read(buffer, 0, wanted);
                // For a known size, an early end of stream is an error that reports how far the
                // copy got, e.g. "Download ended at 500 of 1000". For an unknown size it is the
                // normal end.
                if (read < 0) {
                    if (size >= 0) {
                        throw new IOException((upload ? "Upload" : "Download") + " ended at " + done + " of " + size);
                    }
                    break;
                }
                out.write(buffer, 0, read);
                done += read;
                // One progress event per chunk, carrying the running total. When size is negative,
                // that negative value is passed on as the total.
                if (null != listener) {
                    listener.transferProgress(new EventTransferProgress(FileTransferState.InProgress, done, size));
                }
            }
            // The flush runs only on success. The finally block still closes the requested streams
            // when a read, a write or the listener throws.
            out.flush();
        } finally {
            if (closeIn) {
                in.close();
            }
            if (closeOut) {
                out.close();
            }
        }
    }

    /**
     * Any status other than 200, including other 2xx codes, becomes an IOException that names the
     * request. The body is cast to IHttpContentInSimple, so the response from sendRequest must
     * carry that content type.
     */
    private byte[] execute(final HttpRequestBuilder request) throws IOException {
        final IHttpResponseClient response = sendRequest(request);
        if (200 != response.getStatusCode()) {
            throw new IOException("HTTP " + response.getStatusCode() + " from " + request);
        }
        return ((IHttpContentInSimple) response.getContentIn()).getAsBytes();
    }

    /**
     * Downloads use the GET timeout and send no cookies. The listener goes to the request builder
     * to receive progress.
     */
    byte[] download(final URL url, final IListenerTransfer listener) throws IOException, ProtocolCodecException {
        return execute(HttpRequestBuilder.get(url, null, GET_TIMEOUT, listener));
    }

    /**
     * The body is decoded as UTF-8 whatever charset the server declares. The same holds for post
     * below.
     */
    String get(final URL url, final Collection cookies) throws IOException {
        return new String(execute(HttpRequestBuilder.get(url, cookies, GET_TIMEOUT, null)), StandardCharsets.UTF_8);
    }

    String post(final URL url, final Collection cookies, final byte[] data) throws IOException {
        return new String(execute(HttpRequestBuilder.post(url, cookies, data)), StandardCharsets.UTF_8);
    }

    /**
     * Posts the packet (PacketFactory's encoding) and returns the packets of the answer.
     */
    List post(final String url, final Collection cookies, final OutgoingPacket packet, final NameValuePair header)
        throws IOException, ProtocolCodecException {
        // For a malformed url string, new URL throws MalformedURLException, an IOException, before
        // anything is encoded or sent.
        final HttpRequestBuilder request = HttpRequestBuilder.post(new URL(url), cookies, packetFactory.encode(packet));
        // An optional single extra header, set on the underlying request after the builder has
        // created it.
        if (null != header) {
            request.getRequest().setHeader(header.getName(), header.getValue());
        }
        // The whole answer is held in memory, so available() gives exactly the number of unread
        // body bytes.
        final InputStream in = new ByteArrayInputStream(execute(request));
        final List result = new ArrayList(1);
        try {
            // Reads packets until the buffer is empty, so an empty body gives an empty list. One
            // raw packet may parse into several, and all of them are added in order.
            while (in.available() > 0) {
                result.addAll(packetFactory.parsePacket(packetFactory.readPacket(in)));
            }
        } catch (final ProtocolException2 ex) {
            // Rethrown as the codec exception that the signature declares, keeping the protocol
            // error as its cause.
            throw new ProtocolCodecException(ex);
        }
        return result;
    }
}
