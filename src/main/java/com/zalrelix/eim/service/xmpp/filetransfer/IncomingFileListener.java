/*
 * Handles file offers from the connection. Offers with a declared size of zero or less are
 * rejected and logged. Any other offer becomes a FileTransferEvent2 for the sender, carrying an
 * IncomingTransfer that the receiving side uses to accept or reject it.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.event.FileTransferEvent2;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.IncomingFile;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.FileOfferListener;

public class IncomingFileListener implements FileOfferListener {
    private XmppClient connection;

    public IncomingFileListener(XmppClient connection) {
        this.connection = connection;
    }

    public void onFileOffered(IncomingFile transfer) {
        if (transfer.getSize() <= 0L) {
            transfer.reject();
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.XMPP_JINGLE, "Won't accept files fith total size <= 0B");
        } else {
            // The sender address is turned into a User through the connection's factory before the
            // event is raised.
            User mu = connection.getFactory().createUsername(transfer.getSender());
            connection.handleEvent(new FileTransferEvent2(mu, transfer.getData().length, transfer.getSize(),
                    transfer.getData(), new IncomingTransfer(connection, transfer)));
        }
    }
}
