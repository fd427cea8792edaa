/*
 * Receives each data payload as a byte array, one call per payload.
 */
package com.zalrelix.eim.service.http;

public interface DataListener
{
    public void onData(final byte[] data);
}
