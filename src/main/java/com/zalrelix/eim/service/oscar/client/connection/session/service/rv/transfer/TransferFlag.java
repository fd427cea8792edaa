package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

/**
 * The transfer states that mark data on the move.
 */
public final class TransferFlag
{
    /** Data is flowing. */
    public static final TransferState TRANSFERRING = TransferState.TRANSFERRING;

    private TransferFlag()
    {
    }
}
