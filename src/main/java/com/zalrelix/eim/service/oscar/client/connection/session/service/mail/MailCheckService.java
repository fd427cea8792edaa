/*
 * Serves the mail family through a second connection that the main connection opens on request.
 * The link field is shared: the service handler sets it when that connection is created, the state
 * listener reads it to close that connection, and serviceReady sends the activation on it. Updates
 * arrive at onSnacPacket and become MailCheckUpdate values for the copy-on-write listener list.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.mail;

import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.State;
import com.zalrelix.eim.service.oscar.client.connection.StateEvent;
import com.zalrelix.eim.service.oscar.client.connection.StateListener;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mail alert service (family 0x18). Once the session is online it asks for the family's
 * server (redirect 01/04-05), activates the alerts there (18/06) and hands each update (18/07:
 * unread count in TLV 0x80, the new mail's sender and subject in TLVs 0x82 and 0x83) to its
 * listeners.
 */
public class MailCheckService extends AbstractService implements MailCheckSource
{
    private final List<MailCheckUpdateListener> listeners = new CopyOnWriteArrayList<MailCheckUpdateListener>();
    /**
     * The family's own connection, null until createService runs; volatile so the state listener
     * reads the value set there.
     */
    private volatile OscarConnection link;

    public MailCheckService(OscarConnection connection)
    {
        super(connection, new ServiceConfig(1), 0x18);
    }

    public void addListener(MailCheckUpdateListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(MailCheckUpdateListener listener)
    {
        listeners.remove(listener);
    }

    /** The session is online: connect to the mail server; it closes with the session. */
    public void onConnected()
    {
        // Returns at once when the mail connection already exists.
        if (link != null) return;
        getConnection().addStateListener(new StateListener()
        {
            public void stateChanged(StateEvent event)
            {
                // Reads link once so the null check and the disconnect use the same connection.
                // Before the mail connection exists, the event is ignored.
                OscarConnection mail = link;
                if (mail != null && (event.getNewState() == State.DISCONNECTED || event.getNewState() == State.FAILED)) mail.disconnect();
            }
        });
        getConnection().requestService(0x18, new OscarConnection.ServiceHandler()
        {
            public Service createService(OscarConnection connection)
            {
                // The new connection is stored, and this same object is returned as its service.
                link = connection;
                return MailCheckService.this;
            }

            public void serviceReady(Service service)
            {
                // Marks the service ready, then sends 18/06 with an empty body on the mail
                // connection rather than the main one. The null second argument leaves any reply
                // unhandled.
                setReady();
                link.getSnacProcessor().getRequestSender().send(new SnacCommand(0x18, 0x06)
                {
                    public void writeBody(OutputStream out)
                    {
                    }
                }, null);
            }

            public void serviceFailed()
            {
            }
        });
    }

    public void onSnacPacket(SnacPacketEvent event)
    {
        // Only 18/07 is handled, and its whole body is parsed as one TLV block.
        if (event.getSnacPacket().getSubtype() != 0x07) return;
        TlvBlock tlvs = TlvParser.parse(event.getSnacPacket().getBody());
        // A sender in TLV 0x82 makes the update a single mail, and the subject from TLV 0x83 may
        // be null. With only TLV 0x80 = 3, the update is (false, null, null, 3).
        String sender = tlvs.has(0x82) ? tlvs.getString(0x82) : null;
        MailCheckUpdate update = new MailCheckUpdate(sender != null, sender, tlvs.has(0x83) ? tlvs.getString(0x83) : null, (int) tlvs.getNumber(0x80));
        for (MailCheckUpdateListener listener : listeners) listener.onMailCheckUpdate(this, update);
    }
}
