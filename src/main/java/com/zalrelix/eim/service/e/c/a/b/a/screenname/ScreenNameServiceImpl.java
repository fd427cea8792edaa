package com.zalrelix.eim.service.e.c.a.b.a.screenname;

import com.zalrelix.eim.service.protocol.logging.Logger;
import com.zalrelix.eim.service.protocol.logging.LoggerFactory;
import com.zalrelix.eim.service.protocol.client.connection.OscarConnection;
import com.zalrelix.eim.service.protocol.client.connection.services.ServiceContext;
import com.zalrelix.eim.service.protocol.client.connection.services.framework.AbstractService;
import com.zalrelix.eim.service.protocol.snac.family.service.ServiceType;
import com.zalrelix.eim.service.protocol.snac.family.account.ScreenNameFormatReply;
import com.zalrelix.eim.service.protocol.snac.family.account.ScreenNameFormatRequest;
import com.zalrelix.eim.service.protocol.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends screen-name format change requests and reports each server reply to every registered
 * listener.
 */
public class ScreenNameServiceImpl extends AbstractService
        implements ScreenNameService {
    private static final Logger LOG = LoggerFactory
            .getLogger("AccountModServiceImpl");

    /**
     * Copy-on-write, so listeners can be added or removed while a reply is being dispatched; each
     * dispatch walks a snapshot.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public ServiceType getServiceType() {
        return ScreenNameFormatRequest.SERVICE_TYPE;
    }

    public ScreenNameServiceImpl(OscarConnection o, ServiceContext s) {
        super(o, s, 7);
    }

    @Override
    public void initialize() {
        // No setup is needed, so the service reports ready as soon as it is initialized.
        markReady();
    }

    public void addListener(ScreenNameListener l) {
        // addIfAbsent keeps a listener from being registered, and so notified, twice.
        this.listeners.addIfAbsent(l);
    }

    public void removeListener(ScreenNameListener l) {
        this.listeners.remove(l);
    }

    public void changeScreenName(final String reqScreenName) {
        // Names the session account does not accept are dropped without sending a request or
        // notifying anyone.
        if (false == getSession().getAccount().accepts(reqScreenName))
            return;
        // The reply arrives later in the callback; reqScreenName is final so the callback can
        // report the name that was requested.
        sendRequest(new ScreenNameFormatRequest(
                reqScreenName, null),
                new SnacEventAdapter() {
                    @Override
                    public void onResponse(SnacResponseEvent evt) {
                        SnacCommand cmd = evt.getSnacCommand();
                        // Responses of any other command type are ignored, and listeners hear
                        // nothing.
                        if (cmd instanceof ScreenNameFormatReply) {
                            LOG.debug(
                                    "Got response to screenname-format-change request for : "
                                            + cmd);

                            ScreenNameFormatReply reply = (ScreenNameFormatReply) cmd;

                            // Only status 1 counts as accepted; every other status is reported as
                            // a failure.
                            boolean accepted = 1 == reply.getStatus();
                            for (Iterator iter = ScreenNameServiceImpl.this.listeners
                                    .iterator(); iter.hasNext();) {
                                ScreenNameListener listener = (ScreenNameListener) iter
                                        .next();

                                listener.onScreenNameChanged(
                                        ScreenNameServiceImpl.this,
                                        reqScreenName, accepted);
                            }
                        }
                    }
                });
    }
}
