package com.zalrelix.eim;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.email.IEIMManipulatorEmailBox;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.IEIMPictureData;

import java.util.Date;

import javax.swing.Icon;

/**
 * Client of one protocol session for one owner: connection, contact lists, messages, status,
 * conferences, e-mail box and file transfers.
 */
public interface IClient extends IEIMUidService, IEIMStatus, IEIMPropGet, IEIMPropChange
{
    /**
     * @return owner user name (<b>not</b> <code>null</code>)
     */
    public String getName();

    /**
     * @return owner status constant (see {@link IEIMStatus})
     */
    public int getStatus();

    /**
     * @return date and time status was changed
     */
    public Date getStatusTimeStamp();

    /**
     * @return date and time owner connected to server
     */
    public Date getSignOnTimeStamp();

    /**
     * @return date and time owner became idle
     */
    public Date getIdleTimeStamp();

    /**
     * Change owner nickname.
     * 
     * @param nickName
     *            new nickname
     * @return <code>true</code> if request was sent
     * @throws IllegalArgumentException
     *             if nickname is not valid
     * @throws EIMExceptionNet
     *             if failed to send request
     */
    public boolean setNickName( String nickName ) throws IllegalArgumentException, EIMExceptionNet;

    /**
     * @return owner nickname
     */
    public String getNickName();

    /**
     * @return owner password
     */
    public String getPassword();

    /**
     * @param listType
     *            list type (see {@link IContactList})
     * @return manipulator of contacts of the list
     */
    public IManipulatorContact getManipulatorContact( int listType );

    /**
     * @return conference manipulator
     * @throws IllegalStateException
     *             if conferences are not available
     */
    public IEIMManipulatorConference getManipulatorConference() throws IllegalStateException;

    /**
     * @return e-mail box manipulator
     * @throws IllegalArgumentException
     *             if the service does not support e-mail box
     */
    public IEIMManipulatorEmailBox getManipulatorEmailBox() throws IllegalArgumentException;

    /**
     * Contact of a list.
     * 
     * @param type
     *            list type (see {@link IContactList})
     * @param user
     *            user name
     * @return contact or <code>null</code>
     * @throws NullPointerException
     *             if user is <code>null</code>
     * @throws IllegalArgumentException
     *             if type is not valid
     * @throws EIMExceptionContainer
     *             if contact can't be obtained
     */
    public IContact getContact( int type, String user ) throws NullPointerException, IllegalArgumentException,
            EIMExceptionContainer;

    /**
     * @return contact list
     */
    public IContactList getContactList();

    /**
     * @return permit list
     */
    public IContactList getPermitList();

    /**
     * @return deny list
     */
    public IContactList getDenyList();

    /**
     * @param mode
     *            permit mode
     * @return <code>true</code> if changed
     * @throws EIMExceptionNet
     *             if failed to send request
     * @throws IllegalArgumentException
     *             if mode is not valid
     * @throws IllegalStateException
     *             if client is not online
     */
    public boolean setPermitMode( int mode ) throws EIMExceptionNet, IllegalArgumentException, IllegalStateException;

    /**
     * @return permit mode
     */
    public int getPermitMode();

    /**
     * @param listener
     *            listener to add
     */
    public void addListener( IClientListener listener );

    /**
     * @param listener
     *            listener to remove
     */
    public void removeListener( IClientListener listener );

    /**
     * Start connection to server.
     * 
     * @param connectProperties
     *            host, port and proxy
     * @return <code>true</code> if connection was started, <code>false</code> if already online
     * @throws NullPointerException
     *             if argument is <code>null</code>
     * @throws IllegalArgumentException
     *             if host or port is not valid
     * @throws EIMExceptionNet
     *             if failed to connect
     */
    public boolean connect( IPropertiesConnection connectProperties ) throws NullPointerException,
            IllegalArgumentException, EIMExceptionNet;

    /**
     * @return default connection properties of the service
     */
    public PropertiesConnection getPropertiesConnectDefault();

    /**
     * Close connection.
     */
    public void disconnect();

    /**
     * @param keepAliveInterval
     *            keep alive interval
     * @return <code>true</code> if set
     */
    public boolean setKeepAliveInterval( int keepAliveInterval );

    /**
     * @return <code>true</code> if online
     */
    public boolean isOnline();

    /**
     * @param message
     *            message to send
     * @return <code>true</code> if sent
     * @throws NullPointerException
     *             if message is <code>null</code>
     * @throws EIMExceptionNet
     *             if failed to send
     */
    public boolean sendMessage( IMessage message ) throws NullPointerException, EIMExceptionNet;

    /**
     * @return <code>true</code> if messages are plain text
     */
    public boolean isPlainTextMode();

    /**
     * @param mode
     *            <code>true</code> for plain text messages
     * @return <code>true</code> if changed
     */
    public boolean setPlainTextMode( boolean mode );

    /**
     * @param status
     *            status constant (see {@link IEIMStatus})
     * @param message
     *            custom away message or <code>null</code>
     * @return <code>true</code> if changed
     * @throws IllegalArgumentException
     *             if status is not valid
     * @throws EIMExceptionNet
     *             if failed to send
     */
    public boolean setStatus( int status, String message ) throws IllegalArgumentException, EIMExceptionNet;

    /**
     * @return custom away message
     */
    public String getCustomAwayMessage();

    /**
     * Owner picture or icon.
     * 
     * @param force
     *            request data even if cached
     * @return icon or picture data
     * @throws EIMExceptionNet
     *             if failed to get data
     */
    public IEIMPictureData getPictureData( boolean force ) throws EIMExceptionNet;

    /**
     * @param checksum
     *            picture checksum
     * @return <code>true</code> if checksum is up to date
     * @throws EIMExceptionNet
     *             if failed to check
     */
    public boolean isValidPictureChecksum( String checksum ) throws EIMExceptionNet;

    /**
     * @param pictureIcon
     *            new avatar
     * @return <code>true</code> if changed
     * @throws EIMExceptionNet
     *             if failed to upload
     */
    public boolean setAvatar( Icon pictureIcon ) throws EIMExceptionNet;

    /**
     * @return capabilities of the service
     */
    public IEIMCaps getCaps();

    /**
     * @param listener
     *            listener to add
     */
    public void addFileTransferInvitationListener( IFileTransferInvitationListener listener );

    /**
     * @param listener
     *            listener to remove
     */
    public void removeFileTransferInvitationListener( IFileTransferInvitationListener listener );

    /**
     * @param user
     *            recipient
     * @param files
     *            names of files to send
     * @return outgoing file transfer
     * @throws IllegalStateException
     *             if client is not online
     */
    public IFileTransferOutgoing createFileTransferOutgoing( String user, String[] files ) throws IllegalStateException;
}
