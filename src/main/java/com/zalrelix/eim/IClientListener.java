package com.zalrelix.eim;

/**
 * Listener for events from client.
 */
public interface IClientListener
{
    /** Reason to close client */
    static enum ReasonClose
    {
        LOGIN_ERR_UNKNOWN( "EIM_REASON_LOGIN_ERR_UNKNOWN", "Login failed" ), ///< Login failed //$NON-NLS-1$
        LOGIN_ERR_USERNAME( "EIM_REASON_LOGIN_ERR_USERNAME", "Unknown user name" ), ///< Unknown user name //$NON-NLS-1$
        LOGIN_ERR_PASSWORD( "EIM_REASON_LOGIN_ERR_PASSWORD", "Invalid user name or password" ), ///< User Name or Password is invalid //$NON-NLS-1$
        LOGIN_ERR_LOCKED( "EIM_REASON_LOGIN_ERR_LOCKED", "User name is locked" ), ///< User name is locked //$NON-NLS-1$
        LOGIN_ERR_ALREADY( "EIM_REASON_LOGIN_ERR_ALREADY", "User name login is dublicated" ), ///< Duplicate login for same user name //$NON-NLS-1$
        LOGIN_ERR_TEMP_UNAVAILABLE( "EIM_REASON_LOGIN_ERR_TEMP_UNAVAILABLE", "Service is temporally unavailable" ), ///< Service is temporally unavailable //$NON-NLS-1$
        LOGIN_ERR_CONNECTING_TOO_MUCH( "EIM_REASON_LOGIN_ERR_CONNECTING_TOO_MUCH", "User connecting too much" ), ///< Too many connects for the same user name //$NON-NLS-1$
        LOGGED_IN_ELSWHERE( "EIM_REASON_LOGGED_IN_ELSWHERE", "Someone logged in elsewhere" ), ///< Logged in from other location //$NON-NLS-1$
        /**
         * The uid of this constant contains "ERR_" although the constant name does not, so look up
         * reasons by getUid, never by a name built from the constant.
         */
        LOGIN_CLIENT_TOO_OLD( "EIM_REASON_LOGIN_ERR_CLIENT_TOO_OLD", "User connecting with too old client" ), ///< Client is too old //$NON-NLS-1$
        UNKNOWN( "EIM_DISCONNECT_REASON_UNKNOWN", "Connection closed (unknown reason)" ), ///<  Unknown disconnect reason //$NON-NLS-1$
        ON_PURPOSE( "EIM_DISCONNECT_REASON_ON_PURPOSE", "Disconnected on purpose" ), ///< Disconnected on purpose //$NON-NLS-1$
        IO_EXCEPTION( "EIM_REASON_IO_EXCEPTION", "I/O error" ); ///< I/O error //$NON-NLS-1$

        /**
         * Every reason carries a uid key and an English description. Neither is derived from the
         * constant name.
         */
        private ReasonClose( final String uid, final String description )
        {
            this.uid = uid;
            this.description = description;
        }

        private final String uid;

        private final String description;

        /**
         * Returns the human-readable text, e.g. "I/O error" for IO_EXCEPTION, not the constant
         * name. Use getUid or name() where a stable key is needed.
         */
        public String toString()
        {
            return description;
        }

        /**
         * Stable string key, e.g. "EIM_REASON_IO_EXCEPTION" for IO_EXCEPTION.
         */
        public String getUid()
        {
            return uid;
        }
    }

    /** Owner properties were changed  */
    static final int OWNER_CHANGED_DETAILS = 0;
    /** Owner status was changed  */
    static final int OWNER_CHANGED_STATUS = 1;
    /** Owner avatar was changed  */
    static final int OWNER_CHANGED_AVATAR = 2;

    /** Group was added */
    public final static int GROUP_ADDED = 10;
    /** Group was renamed */
    public final static int GROUP_RENAMED = 11;
    /** Group was removed */
    public final static int GROUP_REMOVED = 12;
    
    /**
     * Contact was added to contact list or state changed.
     * 
     * @param client
     *            client
     * @param contact
     *            incoming contact
     */
    void incomingContact( IClient client, IContact contact );

    /**
     * Contact was removed from contact list.
     * 
     * @param client
     *            client
     * @param contact
     *            outgoing contact
     */
    void removedContact( IClient client, IContact contact );

    /**
     * Message was received.
     * 
     * @param client
     *            client
     * @param message
     *            message
     */
    void incomingMessage( IClient client, IMessage message );

    /**
     * Connection was lost.
     * 
     * @param client
     *            client
     * @param reason
     *            reason of connection loss
     */
    void connectionLost( IClient client, ReasonClose reason );

    /** Admin server message.
     * 
     * @param client
     * @param message
     */
    void adminMessage( IClient client, IMessage message );
    
    /**
     * Called if owner changes.
     * @param client
     * @param changeOwner see OWNER_CHANGED_xxx constants.
     */
    void incomingOwnerNotification( IClient client, int changeOwner );
    
    /**
     * Called if group changes.
     * @param client
     * @param changeGroup see GROUP_xxx constants.
     * @param group 
     */
    void incomingGroupNotification( IClient client, int changeGroup, IGroup group );
}
