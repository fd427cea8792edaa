package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;

/**
 * Hears buddy icon hashes and the icons (or animated icon URLs) fetched for them.
 */
public interface IconListener
{
    void iconHashReceived(IconSource source, ScreenName buddy, IconHashInfo hash, boolean animated);

    void iconRequestPending(IconSource source, ScreenName buddy, IconHashInfo hash, boolean animated);

    void iconReceived(IconSource source, ScreenName buddy, IconHashInfo hash, ByteBlock data, boolean succeeded, boolean animated);
}
