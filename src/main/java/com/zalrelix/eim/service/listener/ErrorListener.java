/*
 * Three callbacks on a SessionHandler; onCode also carries an int code and onError the Throwable
 * cause.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.SessionHandler;

public interface ErrorListener
{
    void onConnect(SessionHandler sess);

    void onCode(SessionHandler sess, int code);

    void onError(SessionHandler sess, Throwable cause);
}
