/*
 * Sends a screen-name format change to the server and reports the outcome. changeScreenName checks
 * the name locally and sends a ScreenNameFormatRequest. An anonymous response handler turns the
 * reply status into a success flag and passes it to every registered listener. The service marks
 * itself ready as soon as it connects, with no setup exchange.
 */
package com.zalrelix.eim.service.e.c.a.b.a.screenname;

import com.zalrelix.eim.service.oscar.logging.Log;
import com.zalrelix.eim.service.oscar.logging.LogFactory;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.service.protocol.snac.family.account.ScreenNameFormatReply;
import com.zalrelix.eim.service.protocol.snac.family.account.ScreenNameFormatRequest;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenNameServiceImpl extends AbstractService
        implements ScreenNameService {
    private static final Log LOG = LogFactory
            .getLogger("AccountModServiceImpl");

    /**
     * Iteration works on a snapshot of the copy-on-write list, so a listener added or removed
     * during a callback does not change the loop already running.
     */
    private CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public FamilyVersion getServiceType() {
        return ScreenNameFormatRequest.SERVICE_TYPE;
    }

    public ScreenNameServiceImpl(OscarConnection o, ServiceConfig s) {
        super(o, s, 7);
    }

    @Override
    public void onConnected() {
        setReady();
    }

    public void addListener(ScreenNameListener l) {
        this.listeners.addIfAbsent(l);
    }

    public void removeListener(ScreenNameListener l) {
        this.listeners.remove(l);
    }

    public void changeScreenName(final String reqScreenName) {
        // Only a name that matches the account when formatting is ignored may be sent; any other
        // name returns silently, and no listener is told.
        if (false == getAccount().equalsIgnoringFormat(reqScreenName))
            return;
        sendRequest(new ScreenNameFormatRequest(
                reqScreenName, null),
                new SnacEventAdapter() {
                    @Override
                    public void onResponse(SnacResponseEvent evt) {
                        SnacCommand cmd = evt.getSnacCommand();
                        // Responses of any other command type are ignored, so listeners hear
                        // nothing for them.
                        if (cmd instanceof ScreenNameFormatReply) {
                            LOG.debug(
                                    "Got response to screenname-format-change request for : "
                                            + cmd);

                            ScreenNameFormatReply reply = (ScreenNameFormatReply) cmd;

                            // Only status exactly 1 counts as accepted: status 1 gives true, while
                            // 0 or any other value reports failure.
                            boolean accepted = 1 == reply.getStatus();
                            for (Iterator iter = ScreenNameServiceImpl.this.listeners
                                    .iterator(); iter.hasNext();) {
                                ScreenNameListener listener = (ScreenNameListener) iter
                                        .next();

                                // Each listener gets the name as it was requested, not a name read
                                // from the reply.
                                listener.onScreenNameChanged(
                                        ScreenNameServiceImpl.this,
                                        reqScreenName, accepted);
                            }
                        }
                    }
                });
    }
}
