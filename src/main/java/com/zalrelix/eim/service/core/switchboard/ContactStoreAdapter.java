package com.zalrelix.eim.service.core.switchboard;

import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.ServiceProtocol;

/**
 * The messenger as the notification server's replies reach it: it opens the switchboards that XFR
 * hands out and that RNG invites to.
 */
public class ContactStoreAdapter extends Dispatcher {

    public ContactStoreAdapter(String account, String password, ConnectionSettings settings) {
        super(account, password, settings);
    }

    /**
     * Connects to a switchboard.
     *
     * @param invite true for a switchboard of our own (USR), false to answer a ring (ANS)
     * @param key the switchboard's authentication key
     * @param sessionId the session id of a ring
     * @param channel the conversation the switchboard was asked for; a ring gets a new one
     * @param conference true for a switchboard that is a conference from the start
     */
    public void openSwitchboard(String host, int port, boolean invite, String key, int sessionId, ConferenceId channel,
            boolean conference) {
        ProxySelectingConnection connection = new ProxySelectingConnection(host, port,
                getSettings().getString(ConnectionSettings.HTTP_HOST_KEY), getSettings().getInt(ConnectionSettings.HTTP_PORT_KEY));
        ProxySelectingConnection ns = (ProxySelectingConnection) getContactList().getConnection();
        connection.setProxy(ns.getProxy());
        InviteSwitchboard switchboard = new InviteSwitchboard(this, invite, connection, getSettings());
        switchboard.setRoster(channel != null ? channel : ServiceProtocol.getInstance().createRandomConferenceId());
        switchboard.setSessionName(key);
        switchboard.setSessionId(sessionId);
        if (conference) {
            switchboard.markDone();
        }
        switchboards.add(switchboard);
        switchboard.connect();
    }

    public void addContact(String host, int port, boolean invite, String key, int sessionId, ConferenceId channel,
            boolean conference) {
        openSwitchboard(host, port, invite, key, sessionId, channel, conference);
    }
}
