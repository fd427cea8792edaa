package com.zalrelix.eim.service.oscar.client.connection.session.service.location;

import com.zalrelix.eim.service.oscar.protocol.snac.UserInfo;
import java.util.List;

/**
 * Hears the location service: ready, and the user info it fetched.
 */
public interface LocationServiceListener
{
    void onServiceReady(LocationService service);

    void onUserInfo(LocationService service, UserInfo info);

    void onUserInfoList(List infos);
}
