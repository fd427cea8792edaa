/*
 * Hands out a ContactStoreAdapter, typed as SessionHandler, for one account, password and
 * settings; the private constructor keeps the class from being instantiated.
 */
package com.zalrelix.eim.service.msn.switchboard;

import com.zalrelix.eim.service.core.switchboard.ContactStoreAdapter;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.SessionHandler;

/**
 * Creates the messenger of one account.
 */
public final class SwitchboardFactory {
    private SwitchboardFactory() {
    }

    public static SessionHandler createSession(String account, String password, ConnectionSettings settings) {
        return new ContactStoreAdapter(account, password, settings);
    }
}
