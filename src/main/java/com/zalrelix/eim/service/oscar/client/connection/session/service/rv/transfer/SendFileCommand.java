/*
 * The choices a receiver has on a buddy's file proposal: inspect it, choose where to save, and
 * accept or reject.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.protocol.command.file.RvFileInfo;

/**
 * A buddy proposes to send files.
 */
public interface SendFileCommand extends FileTransfer
{
    RvFileInfo getFileInfo();

    void accept();

    void reject();

    void setDestination(SendFileRequest request);
}
