package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.IEIMPictureData;

import java.util.Date;

/**
 * Represents contact in contact list.
 */
public interface IContact extends IEIMStatus, IEIMPropGet
{
    /**
     * @return user name (<b>not</b> <code>null</code>)
     */
    public String getName();

    /**
     * @return nickname (<b>not</b> <code>null</code>)
     */
    public String getNickName();

    /**
     * @return group name
     */
    public String getGroup();

    /**
     * @return supported protocol (see constants in {@link com.zalrelix.eim.IEIMUidService})
     */
    public int getProtocol();

    /**
     * @return user status constant (see {@link IEIMStatus})
     */
    public int getStatus();

    /**
     * @return idle time
     */
    public int getIdleTime();

    /**
     * @return <code>true</code> if user is on a mobile device, else <code>false</code>
     */
    public boolean isMobile();

    /**
     * @return date and time status was changed
     */
    public Date getStatusTimeStamp();

    /**
     * @return date and time user connected to server
     */
    public Date getSignOnTimeStamp();

    /**
     * @return warning percentage
     */
    public int getWarningPercent();

    /**
     * @return custom away message
     */
    public String getCustomAwayMessage();

    /**
     * Contact picture or icon.
     * 
     * @param picture
     *            get picture if <code>true</code>, else icon
     * @return icon or picture data
     * @throws EIMExceptionNet
     *             if failed to get data
     */
    public IEIMPictureData getPictureData( boolean picture ) throws EIMExceptionNet;

    /**
     * Checks whether the picture checksum is up to date.
     * 
     * @param hash
     *            picture checksum
     * 
     * @return <code>true</code> if checksum is up to date
     * @throws EIMExceptionNet
     */
    public boolean isValidPictureChecksum( String hash ) throws EIMExceptionNet;

}
