/*
 * Sends a byte array as a request body; each createInStream reads it again from the start, and the
 * length is the array's.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Body of an HTTP request held in memory.
 */
public class HttpContentOutSimple implements IHttpContentOut
{
    private final byte[] data;

    public HttpContentOutSimple( final byte[] data )
    {
        this.data = data;
    }

    public InputStream createInStream()
    {
        return new ByteArrayInputStream( data );
    }

    public long getContentLength()
    {
        return data.length;
    }

    public IListenerTransfer getListenerTransfer()
    {
        // Null means the transfer of this body reports no progress.
        return null;
    }

    public int getPreferredChunkSize()
    {
        return -1;
    }
}
