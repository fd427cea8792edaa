package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receiver of the body of an HTTP response.
 */
public interface IHttpContentIn
{
    /**
     * @param length
     *            length of the body, <code>-1</code> if not known
     * @return stream the body is written to; the client closes it
     */
    OutputStream createOutStream( long length ) throws IOException;

    /**
     * @return listener of the progress, <code>null</code> for none
     */
    IListenerTransfer getListenerTransfer();

    /**
     * @return bytes to read at a time, <code>-1</code> for no preference
     */
    int getPreferredChunkSize();
}
