package com.zalrelix.eim.service.yim.account;

import com.zalrelix.eim.account.RegisterAccountHandler;

import java.io.File;

/**
 * Yahoo has no account registration in this library: the factory gives none, so
 * EIMManagerAccount.createRegister answers UnsupportedOperationException.
 */
public final class YimAccountFactory {

    private YimAccountFactory() {
    }

    public static RegisterAccountHandler createFromFile(final File file) {
        return null;
    }
}
