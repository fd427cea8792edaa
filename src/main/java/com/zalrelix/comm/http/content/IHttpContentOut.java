package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of the body of an HTTP request.
 */
public interface IHttpContentOut
{
    /**
     * @return stream the body is read from; the client closes it
     */
    InputStream createInStream() throws IOException;

    /**
     * @return length of the body, <code>-1</code> if not known
     */
    long getContentLength();

    /**
     * @return listener of the progress, <code>null</code> for none
     */
    IListenerTransfer getListenerTransfer();

    /**
     * @return bytes to send at a time, <code>-1</code> for no preference
     */
    int getPreferredChunkSize();
}
