package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.yim.YimUserUid;

/**
 * A parsed packet addressed to one user.
 */
public interface RecipientHolder {

    YimUserUid getRecipient();
}
