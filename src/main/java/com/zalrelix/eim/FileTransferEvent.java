package com.zalrelix.eim;

/**
 * File transfer update event that contains information about the file transfer.
 */
public final class FileTransferEvent
{
    private final FileTransferState state;

    private final String message;

    private final Throwable exception;

    /**
     * @param state
     *            state type
     */
    public FileTransferEvent( final FileTransferState state )
    {
        this( state, null );
    }

    /**
     * @param state
     *            state type
     * @param message
     *            detail message
     */
    public FileTransferEvent( final FileTransferState state, final String message )
    {
        this( state, message, null );
    }

    /**
     * @param state
     *            state type
     * @param message
     *            detail message
     * @param exception
     *            exception
     */
    public FileTransferEvent( final FileTransferState state, final String message, final Throwable exception )
    {
        // State is the only required field; rejecting null here lets getState promise a non-null
        // result, so listeners can test the state without a null check.
        if ( null == state )
            throw new NullPointerException( "state" ); //$NON-NLS-1$
        this.state = state;
        this.message = message;
        this.exception = exception;
    }

    /**
     * @return state (<b>not</b> <code>null</code>)
     */
    public FileTransferState getState()
    {
        return state;
    }

    /**
     * @return text message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return exception, or <code>null</code> if none
     */
    public Throwable getException()
    {
        return exception;
    }

    public String toString()
    {
        // Null parts are left out, so a bare event prints "state=Finished" and one with a message
        // prints "state=Failed, message='timeout'". The state text comes from
        // FileTransferState.toString.
        return "state=" + state + ( null != message ? ", message='" + message + '\'' : "" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        + ( null != exception ? ", exception=" + exception.toString() : "" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
