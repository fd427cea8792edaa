package com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer;

/**
 * Told of each file a contact offers.
 */
public interface FileOfferListener {

    void onFileOffered(IncomingFile offer);
}
