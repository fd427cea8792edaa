/*
 * Holds one buddy's state as the session last learned it, keyed by an immutable screen name. Every
 * other field is volatile and has its own setter, so each write is seen by reader threads. Fields
 * read together may still come from different updates, since nothing groups them. Presence,
 * message, time, ICQ and icon data are all stored exactly as passed.
 */
package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.IconHashInfo;
import java.util.Date;
import java.util.Set;

/**
 * What the session knows of a buddy: presence, messages, times, ICQ status, capabilities and icon.
 */
public final class BuddyInfo
{
    private final ScreenName screenName;
    /**
     * Null until a capability set is stored, which is what isCapsKnown reports; the setter keeps
     * the set it is given rather than a copy.
     */
    private volatile Set<ByteBlock> capabilities;
    private volatile boolean online;
    private volatile boolean away;
    private volatile String awayMessage;
    private volatile String statusMessage;
    private volatile Date onlineSince;
    private volatile Date idleSince;
    private volatile Date awaySince;
    /**
     * Starts at -1, the value getIcqStatus documents as no status sent; until setIcqStatus runs,
     * callers see -1.
     */
    private volatile long icqStatus = -1;
    private volatile IconHashInfo iconInfo;

    public BuddyInfo(ScreenName screenName)
    {
        this.screenName = screenName;
    }

    public ScreenName getScreenName()
    {
        return screenName;
    }

    public boolean isCapsKnown()
    {
        return capabilities != null;
    }

    public boolean hasCapability(ByteBlock capability)
    {
        // The field is read once into a local, so the null check and contains test the same set
        // even if setCapabilities runs between them.
        Set<ByteBlock> known = capabilities;
        return known != null && known.contains(capability);
    }

    public void setCapabilities(Set<ByteBlock> capabilities)
    {
        this.capabilities = capabilities;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public boolean isAway()
    {
        return away;
    }

    public void setAway(boolean away)
    {
        this.away = away;
    }

    public String getAwayMessage()
    {
        return awayMessage;
    }

    public void setAwayMessage(String awayMessage)
    {
        this.awayMessage = awayMessage;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public Date getOnlineSince()
    {
        return onlineSince;
    }

    public void setOnlineSince(Date onlineSince)
    {
        this.onlineSince = onlineSince;
    }

    public Date getIdleSince()
    {
        return idleSince;
    }

    public void setIdleSince(Date idleSince)
    {
        this.idleSince = idleSince;
    }

    public Date getAwaySince()
    {
        return awaySince;
    }

    /** The ICQ status bits, or -1 when the buddy sent none. */
    public long getIcqStatus()
    {
        return icqStatus;
    }

    public void setIcqStatus(long icqStatus)
    {
        this.icqStatus = icqStatus;
    }

    public IconHashInfo getIconInfo()
    {
        return iconInfo;
    }

    public void setIconInfo(IconHashInfo iconInfo)
    {
        this.iconInfo = iconInfo;
    }
}
