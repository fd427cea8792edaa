package com.zalrelix.comm.http.content;

/**
 * Receiver keeping the body of an HTTP response in memory.
 */
public interface IHttpContentInSimple extends IHttpContentIn
{
    /**
     * @return the body received, <code>null</code> if none was
     */
    byte[] getAsBytes();
}
