package com.zalrelix.eim;

import java.util.Date;

/**
 * Instant message or administrative message of a client.
 */
public interface IMessage
{
    /** Reason of an administrative message (types 98 and 99) */
    static enum Reason
    {
        CL_CANNOT_DENY_BECAUSE_IN_MAIN( "Contact can't be denied because it is in the contact list" ), //$NON-NLS-1$
        CL_CANNOT_REMOVE_GROUP_ZERO( "Default group can't be removed" ), //$NON-NLS-1$
        CL_CONTACT_LIST_ERROR( "Contact list error" ), //$NON-NLS-1$
        CL_GROUP_NAME_TOO_LONG( "Group name is too long" ), //$NON-NLS-1$
        CL_GROUP_NOT_EMPTY( "Group is not empty" ), //$NON-NLS-1$
        CL_INVALID_GROUP( "Invalid group" ), //$NON-NLS-1$
        CL_INVALID_USER( "Invalid user" ), //$NON-NLS-1$
        CL_NICKNAME_CHANGE_ILLEGAL( "Nickname change is not allowed" ), //$NON-NLS-1$
        CL_NOT_ACCEPTING_NEW_USER( "User is not accepting new contacts" ), //$NON-NLS-1$
        CL_TOO_MANY_GROUPS( "Too many groups" ), //$NON-NLS-1$
        CL_USER_ALREADY_ON_LIST( "User is already on the list" ), //$NON-NLS-1$
        CL_USER_ALREADY_OR_NOT_IN_GROUP( "User is already in the group or not in it" ), //$NON-NLS-1$
        CL_USER_IS_IN_THE_OPPOSITE_LIST( "User is in the opposite list" ), //$NON-NLS-1$
        CL_USER_LIST_FULL( "User list is full" ), //$NON-NLS-1$
        CL_USER_NOT_IN_GROUP( "User is not in the group" ), //$NON-NLS-1$
        CL_USER_NOT_ONLINE( "User is not online" ), //$NON-NLS-1$
        CL_USER_NOT_ON_LIST( "User is not on the list" ), //$NON-NLS-1$
        CONN_BAD_FRIEND_FILE( "Bad contact list file on server" ), //$NON-NLS-1$
        CONN_COULD_NOT_CREATE_CONNECTION( "Could not create connection" ), //$NON-NLS-1$
        CONN_DATABASE_CONNECTION_FAILED( "Server database connection failed" ), //$NON-NLS-1$
        CONN_DATABASE_SERVER_ERROR( "Server database error" ), //$NON-NLS-1$
        CONN_FILE_OPERATION_FAILED( "Server file operation failed" ), //$NON-NLS-1$
        CONN_INTERNAL_SERVER_ERROR( "Internal server error" ), //$NON-NLS-1$
        CONN_MEMORY_ALLOCATION_FAILED( "Server memory allocation failed" ), //$NON-NLS-1$
        CONN_NAMESERVER_IS_DOWN( "Name server is down" ), //$NON-NLS-1$
        CONN_NOT_LOGGED_IN( "Not logged in" ), //$NON-NLS-1$
        CONN_SERVER_IS_BUSY( "Server is busy" ), //$NON-NLS-1$
        CONN_SERVER_IS_GOING_DOWN( "Server is going down" ), //$NON-NLS-1$
        CONN_SERVER_UNAVAILABLE( "Server is unavailable" ), //$NON-NLS-1$
        CONN_SESSION_IS_OVERLOADED( "Session is overloaded" ), //$NON-NLS-1$
        CONN_SWITCHBOARD_FAILED( "Switchboard failed" ), //$NON-NLS-1$
        CONN_TOO_MANY_SESSIONS( "Too many sessions" ), //$NON-NLS-1$
        CONN_WRITE_IS_BLOCKING( "Write is blocking" ), //$NON-NLS-1$
        LOGIN_ALREADY( "User name login is duplicated" ), //$NON-NLS-1$
        LOGIN_BAD_TICKET( "Bad login ticket" ), //$NON-NLS-1$
        LOGIN_CLIENT_TOO_OLD( "User connecting with too old client" ), //$NON-NLS-1$
        LOGIN_CONNECTING_TOO_MUCH( "User connecting too much" ), //$NON-NLS-1$
        LOGIN_DOMAIN_NAME_MISSING( "Domain name is missing" ), //$NON-NLS-1$
        LOGIN_ELSWHERE( "Someone logged in elsewhere" ), //$NON-NLS-1$
        LOGIN_LOCKED( "User name is locked" ), //$NON-NLS-1$
        LOGIN_PASSWORD( "Invalid user name or password" ), //$NON-NLS-1$
        LOGIN_TEMP_UNAVAILABLE( "Service is temporarily unavailable" ), //$NON-NLS-1$
        LOGIN_USERNAME( "Unknown user name" ), //$NON-NLS-1$
        MESSAGE_CANNOT_SEND( "Message can't be sent" ), //$NON-NLS-1$
        PIC_CANNOT_UPLOAD( "Picture can't be uploaded" ), //$NON-NLS-1$
        PROTOCOL_ALREADY_IN_MODE( "Already in this mode" ), //$NON-NLS-1$
        PROTOCOL_CALLING_TOO_RAPIDLY( "Calling too rapidly" ), //$NON-NLS-1$
        PROTOCOL_CHALLENGE_RESPONSE_FAILED( "Challenge response failed" ), //$NON-NLS-1$
        PROTOCOL_CHANGING_TOO_RAPIDLY( "Changing too rapidly" ), //$NON-NLS-1$
        PROTOCOL_COMMAND_DISABLED( "Command is disabled" ), //$NON-NLS-1$
        PROTOCOL_INVALID_PARAMETER( "Invalid parameter" ), //$NON-NLS-1$
        PROTOCOL_INVALID_SYNTAX( "Invalid syntax" ), //$NON-NLS-1$
        PROTOCOL_KIDS_PASSPORT_WITHOUT_PARENTAL_CONSENT( "Kids account without parental consent" ), //$NON-NLS-1$
        PROTOCOL_NOT_ALLOWED_WHEN_HIDING( "Not allowed while invisible" ), //$NON-NLS-1$
        PROTOCOL_PASSPORT_ACCOUNT_NOT_YET_VERIFIED( "Account is not yet verified" ), //$NON-NLS-1$
        PROTOCOL_REQUIRED_FIELD_MISSING( "Required field is missing" ), //$NON-NLS-1$
        UNKNOWN( "Unknown error" ); //$NON-NLS-1$

        private Reason( final String description )
        {
            this.description = description;
        }

        private final String description;

        /**
         * Returns the human-readable text, e.g. "Invalid user" for CL_INVALID_USER, not the
         * constant name. Use name() where a stable key is needed.
         */
        public String toString()
        {
            return description;
        }
    }

    /**
     * @return message type: 0, 1, 2, 5, 6, 7, 10, 11, 12, 20, or 98 and 99 for administrative
     *         messages
     */
    public int getType();

    /**
     * @return sender address (empty for administrative messages)
     */
    public String getSender();

    /**
     * @return recipient address
     */
    public String getRecipient();

    /**
     * @return message text
     */
    public String getMessage();

    /**
     * @return time of the message
     */
    public Date getTimeStamp();

    /**
     * @return reason of an administrative message, <code>null</code> for other types
     */
    public Reason getReason();
}
