/*
 * Collects a response body in memory: each createOutStream starts a new buffer, sized from the
 * announced length when it is known and fits an int. getAsBytes copies what was written, and gives
 * null before any stream was made.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Keeps the body of an HTTP response in memory.
 */
public class HttpContentInSimple implements IHttpContentInSimple
{
    private final IListenerTransfer listener;
    private ByteArrayOutputStream data = null;

    public HttpContentInSimple()
    {
        this( null );
    }

    public HttpContentInSimple( final IListenerTransfer listener )
    {
        this.listener = listener;
    }

    public OutputStream createOutStream( final long length )
    {
        // Length 5000 starts at 5000 bytes; -1 (unknown), 0 or Integer.MAX_VALUE starts at 1024;
        // the buffer grows as needed either way.
        data = new ByteArrayOutputStream( length > 0 && length < Integer.MAX_VALUE ? (int) length : 1024 );
        return data;
    }

    public byte[] getAsBytes()
    {
        return null == data ? null : data.toByteArray();
    }

    public IListenerTransfer getListenerTransfer()
    {
        return listener;
    }

    public int getPreferredChunkSize()
    {
        return -1;
    }
}
