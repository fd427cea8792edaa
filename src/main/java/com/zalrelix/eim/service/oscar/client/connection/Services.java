package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.connection.session.service.mail.MailCheckService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.ssi.SsiService;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManager;

/**
 * The services of a session as a whole.
 */
public final class Services
{
    private final OscarConnection connection;

    Services(OscarConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Nothing is left to prepare: the connection sets each service up when the session comes
     * online, after the state listeners (and the listeners they attach) have run.
     */
    public void initServices()
    {
    }

    /** As initServices: the services are already started when the session is online. */
    public void startServices()
    {
    }

    /** The groups of the stored list. */
    public SsiService getContactList()
    {
        return connection.getSsiService();
    }

    public PrivacyManager getPrivacyManager()
    {
        return connection.getSsiService().getPrivacyManager();
    }

    /** The mail alert service, or null while the session has none. */
    public MailCheckService getMailCheckService()
    {
        return (MailCheckService) connection.getService(0x18);
    }
}
