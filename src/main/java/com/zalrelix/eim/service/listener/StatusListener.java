/*
 * Four callbacks that each get only a SessionContext, with no handler, contact or message
 * argument.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.SessionContext;

public interface StatusListener
{
    void onIf(SessionContext context);

    void onDo(SessionContext context);

    void onAlert(SessionContext context);
    
    void onFor(SessionContext context);
}
