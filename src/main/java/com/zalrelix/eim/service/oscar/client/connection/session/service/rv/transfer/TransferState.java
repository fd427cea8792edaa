package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

/**
 * The stages of a rendezvous file transfer.
 */
public enum TransferState
{
    WAITING, NEGOTIATING, CONNECTING, STARTED, TRANSFERRING, FINISHED, FAILED
}
