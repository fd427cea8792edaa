/*
 * Public contract of the ICQ profile service: listener registration, contact-list and offline sync
 * requests, short, full and search info lookups by uin, and profile or contact-info updates given
 * as a ProfileField map.
 */
package com.zalrelix.eim.service.icq.profile;

import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;

import java.util.Map;

public interface IcqService extends Service {
    public void addListener(IcqServiceListener listener);

    public void removeListener(IcqServiceListener listener);

    public void requestContactList();

    public void requestContactSync();

    public void updateContactInfo(Map fields, Object value);

    public void updateProfile(Map fields, Object value);

    public void requestShortInfo(long uin);

    public void requestFullInfo(long uin);

    public void requestSearchInfo(long uin);
}
