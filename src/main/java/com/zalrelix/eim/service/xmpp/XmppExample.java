package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IEIMStatus;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMClientFactory;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example of the library's use: logs in to an XMPP server, prints incoming messages and the
 * contacts' presence, sends one message, and logs out after a minute.
 * <p>
 * Usage: XmppExample host port user@domain password to@domain text [service]
 * <p>
 * The optional service is the IEIMUidService code of another XMPP service: 51 GTalk (which also
 * prints its mail notices), 52 Facebook. Settings come from lib/xmpp.properties (gtalk.properties,
 * facebook.properties) when it exists. The connection uses STARTTLS and the
 * JVM's trusted certificates (javax.net.ssl.trustStore).
 */
public final class XmppExample
{
    public static void main(final String[] args) throws Exception
    {
        final CountDownLatch online = new CountDownLatch(1);
        int service = args.length > 6 ? Integer.parseInt(args[6]) : IEIMUidService.XMPP;
        IClient client = EIMClientFactory.create(service, new EIMPropertiesIdent(args[2], args[3]),
            new File("lib", new String[] {"xmpp", "gtalk", "facebook"}[service - IEIMUidService.XMPP] + ".properties"));
        if (service == IEIMUidService.GTALK)
        {
            client.getManipulatorEmailBox().addListener(event -> System.out.println("Mail: " + event));
        }
        client.addListener(new IClientListener()
        {
            public void incomingMessage(final IClient c, final IMessage message)
            {
                System.out.println(message.getSender() + ": " + message.getMessage());
            }

            public void incomingContact(final IClient c, final IContact contact)
            {
                System.out.println(contact.getName() + " is " + contact.getStatus() + " "
                    + contact.getCustomAwayMessage());
            }

            public void removedContact(final IClient c, final IContact contact)
            {
            }

            public void connectionLost(final IClient c, final ReasonClose reason)
            {
                System.out.println("Connection closed: " + reason);
                online.countDown();
            }

            public void adminMessage(final IClient c, final IMessage message)
            {
                System.out.println(message.getMessage());
            }

            public void incomingOwnerNotification(final IClient c, final int changeOwner)
            {
                online.countDown();
            }

            public void incomingGroupNotification(final IClient c, final int changeGroup, final IGroup group)
            {
            }
        });
        PropertiesConnection connection = client.getPropertiesConnectDefault();
        connection.setHostName(args[0]);
        connection.setPort(Integer.parseInt(args[1]));
        client.connect(connection);
        if (!online.await(30, TimeUnit.SECONDS) || !client.isOnline())
        {
            System.out.println("Login failed");
            return;
        }
        // The first status is the presence that makes contacts' presence arrive.
        client.setStatus(IEIMStatus.ONLINE, null);
        client.sendMessage(new EIMMessage(args[2], args[4], args[5]));
        Thread.sleep(60000);
        client.disconnect();
    }
}
