/*
 * Creates outgoing file transfers for contacts and keeps every transfer handle it creates in a
 * pending list so they can be cancelled later. create builds the full address from the contact id
 * and its stored resource, asks the transfer manager for an outgoing file, registers it, wraps it
 * in an OutgoingTransfer and offers each file with that wrapper as listener. cancelTransfers
 * cancels and drops handles by session id, and shutdown cancels all of them and empties the list.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.model.ContactEntry;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferControl;
import com.zalrelix.eim.model.filetransfer.OutgoingTransferFactory;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.OutgoingFile;
import com.zalrelix.eim.service.xmpp.connection.extensions.filetransfer.TransferManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FileTransferService implements OutgoingTransferFactory {

    private TransferManager transferManager;
    private List pendingTransfers = new ArrayList();
    private XmppClient connection;

    public FileTransferService(XmppClient connection) {
        this.connection = connection;
        this.transferManager = new TransferManager(connection.getSession());
    }

    public OutgoingTransferControl create(ContactEntry contact, Set files) {
        String resource = contact.getStringDetail("StrXMPPResource");
        // The address is the contact id, a slash and the resource, so id alice with resource home
        // gives alice/home.
        String to = contact.getId() + "/" + resource;
        contact.getBooleanDetail("IsXMPPGTalkFT");
        OutgoingFile transfer = transferManager.createOutgoingFile(to);
        addTransfer(transfer);
        OutgoingTransfer result = new OutgoingTransfer(transfer);
        for ( File o : (Set<File>) files ) {
            transfer.offer(o.getAbsolutePath(), o.getName(), o.length(), null, result);
        }
        return result;
    }

    public void shutdown() {
        // Once the manager is cleared, create cannot be used again on this service.
        transferManager = null;
        connection.clearPermissionCache();
        for ( TransferHandle handle : (List<TransferHandle>) pendingTransfers ) {
            handle.cancel();
        }
        pendingTransfers.clear();
    }

    void addTransfer(TransferHandle transfer) {
        pendingTransfers.add(transfer);
    }

    public void cancelTransfers(String id) {
        // Matches are collected first and removed after the loop, because removing from the list
        // inside the for-each would break its iterator.
        List removedTransfers = new ArrayList();
        for ( TransferHandle transfer : (List<TransferHandle>) pendingTransfers ) {
            if (transfer.getSessionId().equals(id)) {
                transfer.cancel();
                removedTransfers.add(transfer);
            }
        }
        pendingTransfers.removeAll(removedTransfers);
    }
}
