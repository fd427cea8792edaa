/*
 * Sends one HTTP/1.1 request over a plain socket, optionally through a proxy and wrapped in TLS
 * for https, and reads back the status, headers and body. sendRequest checks the URL, method and
 * payload, builds the request head as text, connects, then writes the head and the payload through
 * the inherited transfer method. The nested HttpResponseReader then parses the status line and
 * headers byte by byte from the same socket stream. A chunked body is decoded fully into memory
 * before being handed on; any other body is streamed by its Content-Length or up to end of stream.
 * A new socket is opened for each call and always closed in the finally block, so no connection is
 * reused.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.packet.PacketFactory;
import com.zalrelix.eim.util.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Supplies the raw-socket sendRequest on top of AbstractYimConnection; the proxy and the transfer,
 * formatCookies and traceEnabled members it uses come from that superclass.
 */
final class HttpConnection extends AbstractYimConnection
    {
/**
 * ASCII charset used for writing HTTP request and reading
 * the headers.
 */
private static final String ASCII_CHARSET = "US-ASCII";
/**
 * HTTP header lines end with a CR/LF sequence.
 */
private static final String CRLF = "\r\n";

/**
 * Arguments go to the superclass unchanged; the proxy that sendRequest reads is the inherited
 * field set from here.
 */
public HttpConnection (YimSettings prop, ProxyEx proxy, PacketFactory packetFactory)
    {
    super (prop, proxy, packetFactory);
    }

/**
 * Send the request and return the response.
 *  @param  pctx Request builder
 *  @return Response data
 *  @throws java.io.IOException on error
 */
@Override
protected IHttpResponseClient sendRequest (HttpRequestBuilder pctx) throws IOException
    {
    final URL    base = pctx.getRequest ().getUrl ();

    final String host = base.getHost ();
    int          port = base.getPort ();
    final String protocol = base.getProtocol ();
    if (port==-1)
        if      (protocol.equalsIgnoreCase ("http" )) port = 80;
        else if (protocol.equalsIgnoreCase ("https")) port = 443;
        else
            throw new IllegalArgumentException ("Invalid protocol: "+protocol);

    // The method sets both flags: GET reads a body but sends none, HEAD does neither, POST does
    // both; any other method is refused before a socket is opened.
    final String method = pctx.getRequest ().getMethod ();
    final boolean responseNeeded;
    final boolean payloadNeeded;
    if      (method.equals ("GET" )) {responseNeeded=true; payloadNeeded=false;}
    else if (method.equals ("HEAD")) {responseNeeded=false; payloadNeeded=false;}
    else if (method.equals ("POST")) {responseNeeded=true; payloadNeeded=true;}
    else
        throw new IllegalArgumentException ("Unsupported method: "+method);

    final IHttpContentOut pOut = pctx.getRequest ().getContentOut ();
    final InputStream              in  = null!=pOut ? pOut.createInStream () : null;
    // inSize stays -1 when the request has no outgoing content, which the POST checks below
    // reject.
    final long         inSize = null!=pOut ? pOut.getContentLength() : -1;
    if (payloadNeeded)
        {
        if (null==in)
            throw new NullPointerException ("Request stream on "+method+": "+base);
        // A POST needs a positive length that fits in an int, because the chunk size is later cast
        // from it; the checked length is what goes out as Content-Length.
        if (inSize<=0)
            throw new IllegalArgumentException ("Invalid out size: "+inSize);
        if (inSize> Integer.MAX_VALUE)
            throw new IllegalArgumentException ("Cannot transfer so large data: "+inSize);

        pctx.getRequest ().setHeader ("Content-Length", String.valueOf (inSize));
        }
    else
        {
        // Without a payload both body headers are dropped, so a GET or HEAD never announces a body
        // it does not send.
        pctx.getRequest ().removeHeader ("Content-Type");
        pctx.getRequest ().removeHeader ("Content-Length");
        }

    final IHttpContentIn pIn = pctx.getRequest ().getContentIn ();
    final OutputStream              rawOut = null!=pIn ? pIn.createOutStream (8196L) : null;
    // GET and POST must have somewhere to write the response body; HEAD may have no sink at all.
    if (responseNeeded && null==rawOut)
        throw new NullPointerException ("Response stream on "+method+": "+base);

    // The port is added to Host only when it differs from the scheme default: http on 8080 gives
    // "host:8080", https on 443 gives just "host".
    String hostHeader = host;
    if      ((base.getProtocol ().equals ("http" ) && port!= 80) ||
             (base.getProtocol ().equals ("https") && port!=443)   ) hostHeader += (":"+port);
    pctx.getRequest ().setHeader ("Host", hostHeader);

    final StringBuilder headerBuff = new StringBuilder ();
    headerBuff.append (method).append (' ');
    // URL.getFile returns the path together with any query string; an empty one becomes "/" so the
    // request line stays valid.
    String file = base.getFile ();
    if (null==file || file.length ()<=0) file = "/";
                 headerBuff.append (file);
    headerBuff.append (" HTTP/1.1").append (CRLF);

    final List headers = pctx.getRequest ().getHeaders ();

      // Headers are written in list order as "Name: value" lines, each ended by CRLF.
      for (Iterator i = headers.iterator (); i.hasNext ();)
          {
          final NameValuePair header = (NameValuePair)i.next ();
          headerBuff.append (header.getName ()).append (": ").append (header.getValue ()).append (CRLF);
          }

      // formatCookies returning null means no Cookie line is added at all.
      final String cookies = formatCookies (pctx.getRequest ().getCookies ());
      if (null!=cookies)
          headerBuff.append ("Cookie").append (": ").append (cookies).append (CRLF);

    // The empty line closes the request head; the server treats whatever follows as the body.
    headerBuff.append (CRLF);

    Socket sock;
    // With a proxy the socket is built on a java.net.Proxy made from its type, host and port, and
    // connect below then goes through that proxy to the target host.
    if (null!=proxy)
        {
        final Proxy javaProxy = new Proxy (proxy.getJavaProxyType (),
                                           new InetSocketAddress (proxy.getHostProxy (),
                                                                  proxy.getPortProxy ()));
        sock = new Socket (javaProxy);
        }
    else
        {
        sock = new Socket ();
        }
    // Connecting is limited to 15 s. Reads use the builder's timeout, set next, which also covers
    // waiting for the status line; a negative one waits without limit.
    final int CONNECT_TIMEOUT = 15000;

    InputStream     sockIn  = null;
    OutputStream    sockOut = null;
    HttpResponse response = null;
    try
        {
        sock.connect (new InetSocketAddress (host, port), CONNECT_TIMEOUT);
        // Math.max turns a negative timeout into 0, which setSoTimeout treats as no limit.
        sock.setSoTimeout ((int) Math.max (0L, pctx.getTimeout ()));
        if (protocol.equalsIgnoreCase ("https"))
            {
            // TLS is layered over the socket that is already connected, with autoClose true, and
            // sock is reassigned so that the finally block closes the TLS socket and the one
            // beneath it.
            final SSLSocket sslSock = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault ()).createSocket (sock, host, port, true);
            sock = sslSock;
            final SSLParameters sslParams = sslSock.getSSLParameters ();
            // The "HTTPS" identification algorithm makes the handshake check the server
            // certificate against the host name.
            sslParams.setEndpointIdentificationAlgorithm ("HTTPS");
            sslSock.setSSLParameters (sslParams);
            }
        sockOut = sock.getOutputStream ();
        // String.getBytes with US-ASCII replaces any character outside ASCII with '?', so header
        // values must already be plain ASCII.
        final byte[] headerData = headerBuff.toString ().getBytes (ASCII_CHARSET);
        // The raw dump of the request head is logged only when tracing and the raw-log debug
        // switch are both on.
        if (traceEnabled && YimDebug.rawLog)
            {
            final EIMLogger logger = EIMLogger.getLogger ();
            logger.traceInfo (EIMLogger.Loc.YIM_IO_LOW,
                              DbgEx.toString ("Raw HTTP request", headerData, 0, 256, 0, true));
            }
        sockOut.write (headerData);
        // The head is flushed on its own before any payload bytes are sent.
        sockOut.flush ();

        if (payloadNeeded)
            {
            final int  preferredChunkSize = pOut.getPreferredChunkSize ();
            // The chunk size is capped at the payload length: a 100-byte body with a preferred
            // size of 4096 is sent as one 100-byte chunk.
            final int  chunkSize          = preferredChunkSize>inSize ? (int)inSize : preferredChunkSize;
            transfer (true, in, inSize, chunkSize,
                     true, sockOut, false,
                     pOut.getListenerTransfer ());
            }

        // Read the HTTP headers
        sockIn = sock.getInputStream ();
        // Only the first line is read here; parseStatusCode may read further lines from the same
        // stream to find the real status line.
        final String statusData = HttpResponseReader.readLine (sockIn, "US-ASCII");
        final int statusCode = HttpResponseReader.parseStatusCode (sockIn, statusData);
        response = new HttpResponse (pctx.getRequest (),
                                     statusCode, statusData, HttpResponseReader.readHeaders (sockIn));

        final String transferEncoding = response.getHeader ("Transfer-Encoding");
        // Matching on a trimmed, lower-cased suffix accepts values such as "gzip, Chunked". The
        // decoded body is passed to transfer with its exact length.
        if (responseNeeded && null!=transferEncoding &&
            transferEncoding.trim ().toLowerCase (Locale.ENGLISH).endsWith ("chunked"))
            {
            final byte[] body = readChunkedBody (sockIn);
            transfer (false,
               new ByteArrayInputStream (body), body.length,
               pIn.getPreferredChunkSize (),
               false, rawOut, true,
               pIn.getListenerTransfer ());
            }
        else if (responseNeeded)
            transfer (false,
               sockIn, getContentLength (response),
               pIn.getPreferredChunkSize (),
               false, rawOut, true,
               pIn.getListenerTransfer ());
        }
    finally
        {
        // Closing the socket also closes its streams. A failed close is only logged, so it cannot
        // hide an earlier exception or lose the parsed response.
        try { sock.close (); } catch (IOException ex) { EIMLogger.getLogger ().traceWarn (EIMLogger.Loc.YIM_IO_LOW, "Cannot properly close socket", ex); }
        }
    return response;
    }

/**
 * The Content-Length of the response, or -1 to read up to the end of the stream.
 */
private static long getContentLength (IHttpResponseClient response)
    {
    // A missing header yields -1; a value that is not a number makes Long.parseLong throw
    // NumberFormatException.
    final String length = response.getHeader ("Content-Length");
    return null!=length ? Long.parseLong (length.trim ()) : -1L;
    }

/**
 * Read a chunked response body, including its trailer, and return the decoded data.
 */
private static byte[] readChunkedBody (InputStream in) throws IOException
    {
    final ByteArrayOutputStream body = new ByteArrayOutputStream ();
    final byte[] buf = new byte[8192];
    for (;;)
        {
        // Each chunk begins with a hex size line and optional extensions after ';', which are
        // ignored: "1a;name=x" gives 26 bytes.
        final String sizeLine = HttpResponseReader.readLine (in, ASCII_CHARSET);
        if (null==sizeLine)
            throw new ProtocolException ("Unexpected end of chunked body");
        final int ext = sizeLine.indexOf (';');
        final int size;
        try { size = Integer.parseInt ((ext<0 ? sizeLine : sizeLine.substring (0, ext)).trim (), 16); }
        catch (NumberFormatException nfe)
            {
            throw new ProtocolException ("Invalid chunk size: "+sizeLine);
            }
        if (size<0)
            throw new ProtocolException ("Invalid chunk size: "+sizeLine);
        // A zero-size chunk marks the end of the data.
        if (size==0) break;
        int left = size;
        // A read may return fewer bytes than asked for, so the loop runs until exactly size bytes
        // are copied, reading at most one buffer's worth at a time.
        while (left>0)
            {
            final int n = in.read (buf, 0, Math.min (left, buf.length));
            if (n<0)
                throw new ProtocolException ("Unexpected end of chunked body");
            body.write (buf, 0, n);
            left -= n;
            }
        // This consumes the CRLF that follows each chunk's data, so the next read starts on a size
        // line.
        HttpResponseReader.readLine (in, ASCII_CHARSET);
        }
    // The trailer is read like a header block, up to its empty line, and thrown away so that
    // nothing of the body is left unread on the stream.
    HttpResponseReader.readHeaders (in);
    return body.toByteArray ();
    }

/**
 * Reads the response head one byte at a time straight from the socket stream, so no byte of the
 * body is taken in advance; the body can then be read from the same stream.
 */
private static class HttpResponseReader
    {
    /**
     * LF ASCII charset.
     */
    private static final int LF = 10;


    /**
     * Read a line of raw stream data, including the line terminator. If the input
     * stream is at the end of the stream then null is returned.
     *  @param  in  Input stream
     *  @throws java.io.IOException on an low-level error
     *  @return Line data
     */
    private static byte[] readRawLine (InputStream in) throws IOException
        {
        final ByteArrayOutputStream rawData = new ByteArrayOutputStream ();
        int                         ch;
        boolean                     lastCR  = false;
        // A line ends only at a CR followed by LF, so a lone LF stays inside the line; at end of
        // stream a partial line is returned as it is.
        while ((ch=in.read ())>=0)
            {
            rawData.write (ch);
            if (lastCR && ch==LF) break;
            lastCR = ch==13 /*CR*/;
            }

        // null is returned only when the stream ended before any byte of the line was read.
        if (rawData.size ()==0) return null;

        byte[] data = rawData.toByteArray ();
        return data;
        }

    /**
     * Read a line of a raw stream data using the given encoding. If the input stream
     * is at the end of the stream then null is returned. Carriage-return char
     * and/or the line feed char at the end of the line are not returned in the
     * string.
     *  @param  in      Input stream
     *  @param  charset Charset to use
     *  @throws java.io.IOException on an low-level error
     *  @return Line data
     */
    public static String readLine (InputStream in, String charset) throws IOException
        {
        final byte[] data = readRawLine (in);
        if (data==null) return null;

        int baseSize = data.length;
        int cutoff   = 0;

        // The trailing LF is stripped, along with a CR just before it: bytes "OK\r\n" become "OK".
        if (baseSize>0 && data[baseSize-1]==LF)
            {
            cutoff++;
            if (baseSize>1 && data[baseSize-2]==13 /*CR*/)
                cutoff++;
            }

        return new String (data, 0, baseSize-cutoff, charset);
        }

    /**
     * Read headers from the input stream
     *  @param  in Input stream
     *  @return List of headers (as ordered list of name-value pairs)
     *  @throws java.io.IOException on an low-level error
     */
    public static List readHeaders (InputStream in) throws IOException
        {
        final List headers = new ArrayList ();
        String      name    = null;
        StringBuffer buf     = null;
      String line;
      while ((line=readLine (in, ASCII_CHARSET))!=null) //side-effect
            {
            // An empty or whitespace-only line ends the header block.
            if (line.trim ().length ()<=0) break;
            // A line starting with a space or tab continues the previous value and is joined to it
            // with one space; such a line before any header is dropped. Each header is stored only
            // when the next one starts, and the last one after the loop.
            if (line.charAt (0)!=' ' && line.charAt (0)!='\t')
                {
                if (name!=null) headers.add (new NameValuePair (name, buf.toString ()));
                final int separator = line.indexOf (":");
                // A header line without a colon stops parsing with a ProtocolException.
                if (separator<0)
                    throw new ProtocolException ("Unable to parse header: "+line);
                name = line.substring (0, separator).trim ();
                buf  = new StringBuffer (line.substring (separator+1).trim ());
                }
            else
                {
                if (buf!=null)
                    {
                    buf.append (' ');
                    buf.append (line.trim ());
                    }
                }
            }
        if (name!=null) headers.add (new NameValuePair (name, buf.toString ()));
        return headers;
        }

    /**
     * Parse status code of HTTP status line
     *  @param  statusData HTTP status line
     *  @return Status code
     *  @throws java.io.IOException on an low-level error
     */
    public static int parseStatusCode (InputStream in, String statusData) throws IOException
        {
        // A null first line means the server sent nothing. Otherwise up to ten more lines are read
        // looking for one that starts with "HTTP", eleven lines in all; end of stream or an
        // eleventh line that is not a status line gives a ProtocolException.
        String statusLine = statusData;

        // Status-Line    = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
        for (int i=0; ; i++)
            {
            if (null==statusLine && i==0)
                throw new IOException ("The server failed to respond");

            if (null!=statusLine && StatusLine.isStatusLine (statusLine))
                {
                final StatusLine statusline = new StatusLine (statusLine);

                return statusline.getStatusCode ();
                }
            if (statusLine!=null && i<10)
                {
                statusLine = readLine (in, ASCII_CHARSET);
                continue;
                }

            throw new ProtocolException ("The server failed to respond with a valid HTTP response");
            }
        }

    /**
     * HTTP status line.
     */
    public static class StatusLine
        {
        /**
         * HTTP status code
         */
        private final int statusCode;

        /**
         * Constructor
         *  @param statusline status line string
         *  @throws java.io.IOException on an low-level error
         */
        public StatusLine (String statusline) throws IOException
            {
            // Parsing skips leading whitespace, checks for "HTTP", finds the space after the
            // version, skips any extra spaces, then reads digits up to the next space or the end
            // of the line. For "HTTP/1.1 404 Not Found" the version ends at index 8, the code
            // starts at 9, and substring(9, 12) gives 404.
            final int len    = statusline.length ();
            int       offset = 0;

            try
                {
                while (Character.isWhitespace (statusline.charAt (offset)))
                    offset++;
                offset += ("HTTP".length ());
                String part =  statusline.substring (offset-"HTTP".length (), offset);
                if (!"HTTP".equals (part))
                    throw new IOException ("Status-Line '"+statusline+"' does not start with HTTP");

                int versionEnd   = statusline.indexOf (" ", offset);
                // indexOf returns -1 when no space follows the version, so a line holding only
                // "HTTP/1.1" is rejected here.
                if (versionEnd<=0)
                    throw new ProtocolException ("Unable to parse HTTP-Version from the status line: '"+statusline+"'");

                while (statusline.charAt (versionEnd)==' ')
                    versionEnd++;
                offset = versionEnd;
                // get status code
                int statusCodeEnd = statusline.indexOf (" ", offset);
                if (statusCodeEnd<0) statusCodeEnd = len;

                try { statusCode = Integer.parseInt (statusline.substring (offset, statusCodeEnd)); }
                catch (NumberFormatException nfe)
                    {
                    throw new ProtocolException ("Unable to parse status code from status line: '"+statusline+"'");
                    }
                }
            catch (StringIndexOutOfBoundsException e)
                {
                throw new ProtocolException ("Status-Line '"+statusline+"' is not valid");
                }
            }

        /**
         * Get status code
         *  @return Status code
         */
        public final int getStatusCode ()
            {
            return statusCode;
            }

        /**
         * Test if the status line is valid
         *  @param  statusLine Status line
         *  @return true flag if this looks like a status line.
         */
        public static boolean isStatusLine (String statusLine)
            {
            // Returns true only when the first non-whitespace characters are "HTTP"; an empty or
            // too-short string hits the end of the string and gives false.
            try
                {
                int  offset = 0;
                while (Character.isWhitespace (statusLine.charAt (offset)))
                    offset++;
                final String part =  statusLine.substring (offset, offset+"HTTP".length ());
                return "HTTP".equals (part);
                }
            catch (StringIndexOutOfBoundsException e)
                {
                return false;
                }
            }
        }   // StatusLine
    }
    }
