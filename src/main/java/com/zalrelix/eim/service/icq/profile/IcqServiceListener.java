/*
 * Callbacks IcqServiceImpl raises: one per offline message plus one when the batch ends, an
 * update's fields and value with the server's flag, and ShortInfo or ProfileField maps for info
 * requests.
 */
package com.zalrelix.eim.service.icq.profile;

import java.util.Map;

public interface IcqServiceListener {
    public void onOfflineMessage(IcqService service, OfflineMessage message);

    public void onOfflineMessagesDone(IcqService service);

    public void onContactInfoUpdated(IcqService service, Map fields, Object value, boolean result);

    public void onShortInfoReceived(IcqServiceImpl service, long uin, ShortInfo info);

    public void onFullInfoReceived(IcqServiceImpl service, long timestamp, Map fields);

    public void onSearchInfoReceived(IcqServiceImpl service, long uin, Map fields);
}
