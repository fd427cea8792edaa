package com.zalrelix.eim.service.facebook.account;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterAccountHandler;
import com.zalrelix.eim.service.facebook.FacebookKeys;
import com.zalrelix.eim.service.facebook.FacebookSettings;
import com.zalrelix.eim.service.xmpp.listener.XmppAccountFactory;

import java.io.File;

/**
 * Registers a new Facebook chat account in-band, as XMPP does, on the host and port of the
 * Facebook settings.
 */
public final class FacebookAccountFactory {

    private FacebookAccountFactory() {
    }

    public static RegisterAccountHandler createFromFile(final File file) {
        final FacebookSettings settings = new FacebookSettings(file);
        return new XmppAccountFactory(IEIMRegisterAccount.Uid.FACEBOOK, settings,
                new PropertiesConnection(settings.getString(FacebookKeys.hostKey), settings.getInt(FacebookKeys.portKey)));
    }
}
