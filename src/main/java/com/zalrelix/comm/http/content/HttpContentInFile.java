package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of an HTTP response to a file.
 */
public class HttpContentInFile implements IHttpContentIn
{
    private final File file;
    private final IListenerTransfer listener;
    private final int chunkSize;

    /**
     * @param chunkSize
     *            bytes to read at a time, <code>-1</code> for no preference
     */
    public HttpContentInFile( final File file, final IListenerTransfer listener, final int chunkSize )
    {
        this.file = file;
        this.listener = listener;
        this.chunkSize = chunkSize;
    }

    public OutputStream createOutStream( final long length ) throws IOException
    {
        return new FileOutputStream( file );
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
