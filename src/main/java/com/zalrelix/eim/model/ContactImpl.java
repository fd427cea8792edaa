/*
 * Adapts a user entry and the group it sits in to the contact view, reading the entry's current
 * states and details on each call rather than keeping copies. Properties load lazily:
 * getProperties asks the status handler whether the user's uid is already held, registers it
 * through requestProperties if not, then returns the entry's detail map as it stands. Picture
 * queries go to the picture service by uid, and getPictureData keeps its latest result for
 * toString. Identity is protocol, name and group, and equals and hashCode both use exactly these
 * three.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IContact;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.Loc;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.model.picture.PictureService;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Map;

/**
 * Implementation of {@link IContact} backed by a user entry and its group.
 */
final class ContactImpl implements IContact {
    //--- Data Members --------------------------------------------------------------------------
    private final int protocol;
    private final int clientLevel;
    private final ContactEntry user;
    private final Group uidGroup;
    private final PictureService pictureSource;
    private final UserStatusHandler propertySource;
    /**
     * Written only by getPictureData, so it stays null while pictureSource is null; toString is
     * its other reader.
     */
    private IEIMPictureData pictureData;
    
    //--- Constructor ---------------------------------------------------------------------------
    ContactImpl(
            final int protocol, final int clientLevel,
            final ContactEntry user, final Group uidGroup,
            final PictureService pictureSource, final UserStatusHandler propertySource) {
        // User and group are required because name, group, status and hashCode dereference them
        // without checks, while both services may be null and every method using one tests it
        // first.
        if (null == user) {
            throw new NullPointerException("user");
        }
        if (null == uidGroup) {
            throw new NullPointerException("uidGroup");
        }
        this.protocol = protocol;
        this.clientLevel = clientLevel;
        this.user = user;
        this.uidGroup = uidGroup;
        this.pictureSource = pictureSource;
        this.propertySource = propertySource;
    }
    //--- Interface IContact --------------------------------------------------------------------
    @Override
    public final int getProtocol() {
        return protocol;
    }
    
    @Override
    public String getName() {
        return user.getId();
    }
    
    @Override
    public String getNickName() {
        return user.getStatusText();
    }
    
    @Override
    public String getGroup() {
        return uidGroup.getName();
    }
    
    @Override
    public int getStatus() {
        return user.getStates().getState().toMainStatus();
    }
    
    @Override
    public int getIdleTime() {
        // A missing idle time is reported as -1 rather than 0.
        final Date tmIdle = user.getStates().getIdleTime();
        if (null == tmIdle) {
            return -1;
        } else {
            // Integer division truncates the delta, so a delta of 90500 gives 90.
            final long tmIdleLng = EIMManagerDate.getInstance().getDeltaFromNow(tmIdle) / 1000L;
            // Values above Integer.MAX_VALUE are clamped after a warning, since a plain int cast
            // would wrap them to an unrelated, possibly negative number.
            if (tmIdleLng > Integer.MAX_VALUE) {
                EIMLogger.getLogger().traceWarn(Loc.GLOBAL,
                    "Idle time in too high: " + tmIdle + " [" + tmIdleLng + ']');
                return Integer.MAX_VALUE;
            } else {
                return (int) tmIdleLng;
            }
        }
    }
    
    @Override
    public boolean isMobile() {
        // The result is the entry's group flag, read directly.
        return user.isGroup();
    }
    
    @Override
    public Date getStatusTimeStamp() {
        return user.getStates().getStatusTime();
    }
    
    @Override
    public Date getSignOnTimeStamp() {
        return user.getStates().getSignOnTime();
    }
    
    @Override
    public int getWarningPercent() {
        // Always 0 for this implementation.
        return 0;
    }
    
    @Override
    public String getCustomAwayMessage() {
        final Message message = user.getStates().getMessage();
        // A states object without a message gives null instead of throwing.
        return null == message ? null : message.getText();
    }
    
    @Override
    public String getProperty(final String name) throws NullPointerException {
        return user.getStringDetail(name);
    }
    
    @Override
    public Map getProperties() {
        // The handler is consulted only when present, and asked only whether it already holds this
        // uid; without a handler nothing is requested.
        boolean ask = false;
        if (null != propertySource) {
            ask = (false == propertySource.hasUser(user.getUid()));
        }
        if (ask) {
            try {
                // A network failure while registering is logged and swallowed, so the caller still
                // receives the entry's current map.
                requestProperties();
            } catch (EIMExceptionNet ex) {
                EIMLogger.getLogger().traceErr(Loc.GLOBAL, ex);
            }
        }
        return user.getDetailMap();
    }
    
    @Override
    public void requestProperties() throws EIMExceptionNet {
        if (null != propertySource) {
            // Without a handler the request is a silent no-op rather than an error.
            propertySource.addUser(user.getUid());
        }
    }
    
    @Override
    public IEIMPictureData getPictureData(final boolean fetchPicture) throws EIMExceptionNet {
        if (null != pictureSource) {
            // The stored value is replaced on every call, including by whatever the service
            // returns when it has nothing.
            pictureData = pictureSource.getPictureData(user.getUid(), fetchPicture);
        }
        return pictureData;
    }
    
    @Override
    public boolean isValidPictureChecksum(final String checksum) throws EIMExceptionNet {
        // False without a picture service, so no checksum is treated as cached.
        boolean valid = false;
        if (null != pictureSource) {
            valid = pictureSource.isPictureCached(user.getUid(), checksum);
        }
        return valid;
    }
    
    //--- Object Overrides ----------------------------------------------------------------------
    /**
     * Tests whether other is the same contact.
     *
     * <p>Equality is specified to be:</p>
     * <pre>(other instanceof IContact) && sameService(other) &&
     *     getName().equals(other.getName()) && getGroup().equals(other.getGroup())</pre>
     *
     * @param other The contact to be compared
     * @return whether other is the same contact
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Any IContact implementation can match, not only this class, so comparison goes through
        // the interface getters rather than the fields.
        if ((null == other) || (false == other instanceof IContact)) {
            return false;
        }
        final IContact contact = (IContact) other;
        // Protocol is compared before the string fields, so contacts on different protocols are
        // rejected without any string comparison.
        if (getProtocol() != contact.getProtocol()) {
            return false;
        }
        if (false == getName().equals(contact.getName())) {
            return false;
        }
        if (false == getGroup().equals(contact.getGroup())) {
            return false;
        }
        return true;
    }
    
    /**
     * Client level is left out of equals and hashCode, so two contacts differing only here compare
     * equal.
     */
    public int getClientLevel() {
        return clientLevel;
    }
    
    /**
     * Returns a hash code built from the protocol, name and group, consistent with equals.
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // With protocol 2, name hash n and group hash g the result is 31 * (31 * 2 + n) + g, using
        // the same three values equals compares.
        int result = protocol;
        result = 31 * result + getName().hashCode();
        result = 31 * result + getGroup().hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        return "service=" + protocol +
                ", CL=" + clientLevel +
                ", user=" + user +
                ", group=" + uidGroup +
                ", pictureData=" + pictureData;
    }
}
