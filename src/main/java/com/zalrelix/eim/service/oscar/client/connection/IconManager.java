package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.client.connection.session.service.Service;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.AbstractController;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.ControllerConfig;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.ServiceCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buddy icons of a session and the listeners of their hashes and data. A user's icon hash
 * comes with its user info (TLV 0x1D, item type 1); the icons travel on the icon service (family
 * 0x10), which the server hands out by redirect: the own icon is uploaded (10/02, answered 10/03)
 * and a buddy's icon fetched by its hash (10/04, answered 10/05).
 */
public final class IconManager extends AbstractController implements IconSource
{
    private final OscarConnection connection;
    private final List<IconListener> listeners = new CopyOnWriteArrayList<IconListener>();

    IconManager(OscarConnection connection)
    {
        super(new ControllerConfig(connection, 0x10));
        this.connection = connection;
    }

    public int getPriority()
    {
        return 0x10;
    }

    public void addIconListener(IconListener listener)
    {
        listeners.add(listener);
    }

    public void removeIconListener(IconListener listener)
    {
        listeners.remove(listener);
    }

    /** Fetches the icon of the buddy's last known hash from the icon server (family 0x10). */
    public void requestIcon(final ScreenName buddy)
    {
        BuddyInfo info = connection.getBuddyInfoManager().getKnownBuddyInfo(buddy);
        final IconHashInfo hash = info == null ? null : info.getIconInfo();
        if (hash == null) return;
        for (IconListener listener : listeners) listener.iconRequestPending(this, buddy, hash, false);
        final byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
        submit(new IconCommand(new SnacCommand(0x10, 0x04)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                out.write(name.length);
                out.write(name);
                out.write(1);
                out.write(hash.getType() >> 8);
                out.write(hash.getType());
                out.write(hash.getFlags());
                out.write(hash.getData().getLength());
                hash.getData().writeTo(out);
            }
        }, new SnacEventAdapter()
        {
            public void onResponse(SnacResponseEvent event)
            {
                // 10/05: the name, the hash as asked, then the icon's length and bytes.
                ByteBlock body = event.getSnacPacket().getBody();
                boolean ok = event.getSnacPacket().getSubtype() == 0x05;
                ByteBlock icon = null;
                if (ok)
                {
                    int at = 1 + body.get(0) + 3;
                    at += 1 + body.get(at);
                    icon = body.getUShort(at) == 0 ? null : body.slice(at + 2, body.getUShort(at));
                }
                for (IconListener listener : listeners) listener.iconReceived(IconManager.this, buddy, hash, icon, ok, false);
            }
        }));
    }

    /** Asks for the URL of the buddy's animated icon. */
    public void requestAnimatedDevilUrl(ScreenName buddy)
    {
        throw new UnsupportedOperationException("animated icons are not served by the icon service (family 0x10)");
    }

    /** Uploads the own icon (10/02); the listener hears the server's answer. */
    void upload(final ByteBlock icon, SnacEventAdapter listener)
    {
        submit(new IconCommand(new SnacCommand(0x10, 0x02)
        {
            public void writeBody(OutputStream out) throws IOException
            {
                out.write(0);
                out.write(1);
                out.write(icon.getLength() >> 8);
                out.write(icon.getLength());
                icon.writeTo(out);
            }
        }, listener));
    }

    /**
     * The user info of a user (or of the own account) came with TLV 0x1D: its static icon item
     * (type 1: flags, hash length, hash) becomes the user's icon hash, and the listeners hear of
     * a hash that changed.
     */
    public void hashArrived(ScreenName user, Tlv tlv)
    {
        if (tlv == null) return;
        ByteBlock data = tlv.getData();
        for (int at = 0; at + 4 <= data.getLength(); at += 4 + data.get(at + 3))
        {
            if (data.getUShort(at) != 1) continue;
            IconHashInfo hash = new IconHashInfo(1, data.get(at + 2), data.slice(at + 4, data.get(at + 3)));
            BuddyInfo info = connection.getBuddyInfoManager().getBuddyInfo(user);
            IconHashInfo old = info.getIconInfo();
            if (old != null && old.getData().equals(hash.getData())) return;
            info.setIconInfo(hash);
            for (IconListener listener : listeners) listener.iconHashReceived(this, user, hash, false);
            return;
        }
    }

    protected Service createService(OscarConnection connection, ServiceConfig context)
    {
        return new AbstractService(connection, context, 0x10)
        {
        };
    }

    protected void handleDetach(Service service)
    {
    }

    protected void handleResult(Service service, ServiceCommand command)
    {
        complete(command);
        IconCommand icon = (IconCommand) command;
        ((AbstractService) service).getConnection().getSnacProcessor().getRequestSender().send(icon.request, icon.listener);
    }

    /** A request queued until the icon service is up, with the listener of its answer. */
    private static final class IconCommand implements ServiceCommand
    {
        private final SnacCommand request;
        private final SnacEventAdapter listener;

        IconCommand(SnacCommand request, SnacEventAdapter listener)
        {
            this.request = request;
            this.listener = listener;
        }
    }
}
