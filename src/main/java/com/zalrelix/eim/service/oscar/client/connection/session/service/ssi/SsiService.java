package com.zalrelix.eim.service.oscar.client.connection.session.service.ssi;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ChatListener;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.Connection;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.Contact;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactContext;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.ContactDispatcher;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManager;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyManagerImpl;
import com.zalrelix.eim.service.oscar.client.core.services.ssi.lists.PrivacyService;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.ssi.SsiCmd;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server-stored list service (SSI, family 0x13).
 */
public class SsiService extends AbstractService implements Connection
{
    private final List<AuthorizationListener> authorizationListeners = new CopyOnWriteArrayList<AuthorizationListener>();
    private final List<ContactDispatcher> groupListeners = new CopyOnWriteArrayList<ContactDispatcher>();
    private final List<ContactContext> groups = new CopyOnWriteArrayList<ContactContext>();
    private final Set<Integer> itemIds = new HashSet<Integer>();
    private final Random random = new Random();
    private volatile PrivacyService privacyService;
    private final PrivacyManager privacyManager;

    public SsiService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(4), 0x13);
        this.privacyManager = new PrivacyManagerImpl(this);
    }

    /** The groups of the stored list, as ContactContext objects. */
    public List getGroups()
    {
        return Collections.unmodifiableList(new ArrayList<ContactContext>(groups));
    }

    public void addGroupListener(ContactDispatcher listener)
    {
        groupListeners.add(listener);
    }

    public void removeGroupListener(ContactDispatcher listener)
    {
        groupListeners.remove(listener);
    }

    /** Adds a group of the name to the stored list. */
    public void addGroup(String name)
    {
        throw new UnsupportedOperationException("groups are changed by the stored-list service");
    }

    public void removeGroup(ContactContext group)
    {
        throw new UnsupportedOperationException("groups are changed by the stored-list service");
    }

    /** Moves the Contact objects into the group. */
    public void addContactsToGroup(List contacts, ChatListener group)
    {
        throw new UnsupportedOperationException("groups are changed by the stored-list service");
    }

    /** The buddy of the screen name in any group, or null. */
    public Contact findContact(ScreenName screenName)
    {
        for (ContactContext group : groups)
        {
            for (Object contact : group.getContacts())
            {
                if (((Contact) contact).getScreenName().equals(screenName)) return (Contact) contact;
            }
        }
        return null;
    }

    public PrivacyManager getPrivacyManager()
    {
        return privacyManager;
    }

    public void sendCommand(SsiCmd command)
    {
        send(command);
    }

    public synchronized int allocateItemId(int type, int groupId)
    {
        int id;
        do
        {
            id = 1 + random.nextInt(0x7ffe);
        }
        while (!itemIds.add(id));
        return id;
    }

    public void registerPrivacyService(PrivacyService service)
    {
        this.privacyService = service;
    }

    public void addAuthorizationListener(AuthorizationListener listener)
    {
        authorizationListeners.add(listener);
    }

    public void removeAuthorizationListener(AuthorizationListener listener)
    {
        authorizationListeners.remove(listener);
    }

    protected List<AuthorizationListener> getAuthorizationListeners()
    {
        return authorizationListeners;
    }

    /** Asks the buddy to allow being added (13/18). */
    public void requestAuthorization(ScreenName buddy, String reason)
    {
        send(new AuthCommand(0x18, buddy, null, reason));
    }

    /** Grants or denies a buddy's request (13/1A). */
    public void replyAuthorization(ScreenName buddy, boolean accept, String reason)
    {
        send(new AuthCommand(0x1a, buddy, accept, reason));
    }

    private static final class AuthCommand extends SnacCommand
    {
        private final ScreenName buddy;
        private final Boolean accept;
        private final String reason;

        AuthCommand(int subtype, ScreenName buddy, Boolean accept, String reason)
        {
            super(0x13, subtype);
            this.buddy = buddy;
            this.accept = accept;
            this.reason = reason;
        }

        public void writeBody(OutputStream out) throws IOException
        {
            byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
            out.write(name.length);
            out.write(name);
            if (accept != null) out.write(accept ? 1 : 0);
            byte[] text = (reason == null ? "" : reason).getBytes(StandardCharsets.UTF_8);
            out.write(text.length >> 8);
            out.write(text.length);
            out.write(text);
            out.write(0);
            out.write(0);
        }
    }
}
