package com.zalrelix.eim;

/**
 * State of file transfer request.
 */
public enum FileTransferState
{
    /** File transfer request is created and is waiting to start */
    Waiting( "Waiting" ), //$NON-NLS-1$

    /** File transfer request is accepted */
    Accepted( "Accepted" ), //$NON-NLS-1$

    /** File transfer request is rejected */
    Rejected( "Rejected" ), //$NON-NLS-1$

    /** File transfer is connected */
    Connected( "Connected" ), //$NON-NLS-1$

    /** File transfer could not establish connection */
    CouldNotConnect( "CouldNotConnect" ), //$NON-NLS-1$

    /** File transfer is started */
    Started( "Started" ), //$NON-NLS-1$

    /** File transfer in progress */
    InProgress( "InProgress" ), //$NON-NLS-1$

    /** File transfer is finished */
    Finished( "Finished" ), //$NON-NLS-1$

    /** File transfer is cancelled */
    Cancelled( "Cancelled" ), //$NON-NLS-1$

    /** File transfer is being cancelled */
    Cancelling( "Cancelling" ), //$NON-NLS-1$

    /** File transfer has failed */
    Failed( "Failed" ); //$NON-NLS-1$

    private final String description;

    private FileTransferState( final String description )
    {
        this.description = description;
    }

    /**
     * @return description
     */
    public String getDescription()
    {
        return description;
    }

    public String toString()
    {
        // Each description equals its constant name, so printed states match name(), e.g.
        // "InProgress".
        return description;
    }

    /**
     * @return <code>true</code> if state is stop state
     */
    public boolean isStopped()
    {
        // Exactly the terminal outcomes count as stopped. Cancelling is excluded because the
        // cancel is still under way. A new terminal state must be added here, or it will read as
        // running.
        return this == Rejected || this == CouldNotConnect || this == Cancelled || this == Finished || this == Failed;
    }
}
