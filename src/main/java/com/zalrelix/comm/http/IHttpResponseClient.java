package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;

import java.util.Collection;

/**
 * Response to an {@link IHttpRequestClient}.
 */
public interface IHttpResponseClient
{
    IHttpRequestClient getRequest();

    int getStatusCode();

    /**
     * @return value of the header, <code>null</code> if there is none
     */
    String getHeader( String name );

    /**
     * @return the {@link Cookie}s the response sets
     */
    Collection getCookies();

    /**
     * @return receiver of the body, the request's
     */
    IHttpContentIn getContentIn();
}
