package com.zalrelix.eim.service.buddy.account;

import com.zalrelix.eim.account.RegisterAccountHandler;

import java.io.File;

/**
 * MySpace has no account registration in this library: the factory gives none, so
 * EIMManagerAccount.createRegister answers UnsupportedOperationException.
 */
public final class MyspaceAccountFactory {

    private MyspaceAccountFactory() {
    }

    public static RegisterAccountHandler createFromFile(final File file) {
        return null;
    }
}
