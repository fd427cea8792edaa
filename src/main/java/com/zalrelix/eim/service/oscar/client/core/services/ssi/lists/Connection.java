package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.ssi.SsiCmd;

/**
 * The stored-list service as the privacy manager and the groups use it.
 */
public interface Connection
{
    void sendCommand(SsiCmd command);

    /** A free item id for an item of the type in the group. */
    int allocateItemId(int type, int groupId);

    void registerPrivacyService(PrivacyService service);
}
