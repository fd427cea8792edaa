package com.zalrelix.eim.service.oscar.protocol.items;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import java.util.Arrays;

/**
 * The privacy mode of the account, as the stored list keeps it.
 */
public final class PrivacyRule implements PrivacyEntry
{
    private final int id;
    private int modeCode;
    private final long visibleMask;

    public PrivacyRule(int id, int modeCode, long visibleMask)
    {
        this.id = id;
        this.modeCode = modeCode;
        this.visibleMask = visibleMask;
    }

    public PrivacyRule(PrivacyRule other)
    {
        this(other.id, other.modeCode, other.visibleMask);
    }

    public int getId()
    {
        return id;
    }

    /** 1 allow all, 2 block all, 3 allow the allowed, 4 block the blocked, 5 allow buddies. */
    public int getModeCode()
    {
        return modeCode;
    }

    public void setModeCode(int modeCode)
    {
        this.modeCode = modeCode;
    }

    /** A privacy item (type 4) with the mode in TLV 0xCA and the visibility mask in TLV 0xCB. */
    public ProtocolEvent toItem()
    {
        return new ProtocolEvent("", 0, id, ProtocolEvent.TYPE_PRIVACY,
            ByteBlock.concat(Arrays.asList(Tlv.fromByte(0xca, modeCode), Tlv.fromInt(0xcb, visibleMask))));
    }
}
