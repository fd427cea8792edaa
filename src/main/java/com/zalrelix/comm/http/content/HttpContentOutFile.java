package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Body of an HTTP request read from a file.
 */
public class HttpContentOutFile implements IHttpContentOut
{
    private final File file;
    private final IListenerTransfer listener;
    private final int chunkSize;

    /**
     * @param chunkSize
     *            bytes to send at a time, <code>-1</code> for no preference
     */
    public HttpContentOutFile( final File file, final IListenerTransfer listener, final int chunkSize )
    {
        this.file = file;
        this.listener = listener;
        this.chunkSize = chunkSize;
    }

    public InputStream createInStream() throws IOException
    {
        return new FileInputStream( file );
    }

    public long getContentLength()
    {
        return file.length();
    }

    public IListenerTransfer getListenerTransfer()
    {
        return listener;
    }

    public int getPreferredChunkSize()
    {
        return chunkSize;
    }
}
