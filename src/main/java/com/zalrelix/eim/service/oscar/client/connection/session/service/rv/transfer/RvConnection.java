package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * A rendezvous (ICBM channel 2) session with a buddy.
 */
public interface RvConnection
{
    ScreenName getScreenName();
}
