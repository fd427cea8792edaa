package com.zalrelix.comm;

import com.zalrelix.eim.FileTransferState;

/**
 * Progress of a data transfer: its state and the bytes transferred so far.
 */
public class EventTransferProgress
{
    private final FileTransferState state;
    private final long countTotal;
    private final long length;

    /**
     * @param state
     *            one of Started, InProgress, Cancelling, Cancelled, Finished, Failed
     * @param countTotal
     *            bytes transferred so far
     * @param length
     *            bytes to transfer in all, <code>-1</code> if not known
     */
    public EventTransferProgress( final FileTransferState state, final long countTotal, final long length )
    {
        this.state = state;
        this.countTotal = countTotal;
        this.length = length;
    }

    public FileTransferState getState()
    {
        return state;
    }

    /**
     * @return bytes transferred so far
     */
    public long getCountTotal()
    {
        return countTotal;
    }

    public String toString()
    {
        return "Transfer " + state + ' ' + countTotal + '/' + length; //$NON-NLS-1$
    }
}
