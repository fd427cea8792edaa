package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.data.info.DetailValue;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvBlock;
import com.zalrelix.eim.service.oscar.protocol.tlv.TlvParser;
import com.zalrelix.eim.service.ssi.ProtocolEvent;
import com.zalrelix.eim.service.ssi.SsiAddItemsCmd;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A buddy of the stored list with its alias, comment, email and phone; changes go to the server and are told once stored.
 */
public final class SsiBuddy implements AccountListener
{
    private final Connection session;
    private final ScreenName screenName;
    private final int groupId;
    private final int itemId;
    private final List<ContactListener> listeners = new CopyOnWriteArrayList<ContactListener>();
    private volatile String alias;
    private volatile String comment;
    private volatile String email;
    private volatile String phone;
    private volatile DetailValue avatarInfo;

    public SsiBuddy(Connection session, ScreenName screenName, int groupId, int itemId)
    {
        this.session = session;
        this.screenName = screenName;
        this.groupId = groupId;
        this.itemId = itemId;
    }

    /** The buddy an item of the stored list describes (alias 0x131, email 0x137, phone 0x13A, comment 0x13C). */
    public static SsiBuddy fromItem(Connection session, ProtocolEvent item)
    {
        SsiBuddy buddy = new SsiBuddy(session, new ScreenName(item.getName()), item.getGroupId(), item.getItemId());
        TlvBlock tlvs = TlvParser.parse(item.getData());
        buddy.setFields(tlvs.getRawString(0x131), tlvs.getRawString(0x13c), tlvs.getRawString(0x137), tlvs.getRawString(0x13a));
        return buddy;
    }

    void setFields(String alias, String comment, String email, String phone)
    {
        this.alias = alias;
        this.comment = comment;
        this.email = email;
        this.phone = phone;
    }

    /**
     * Takes the details of the stored item and tells the listeners what changed: the alias as
     * onGroupRenamed, the comment as onNameChanged, the email as onPhoneChanged and the phone as
     * onEmailChanged, the calls the buddy-list sync reads them from.
     */
    public void update(ProtocolEvent item)
    {
        SsiBuddy stored = fromItem(session, item);
        String oldAlias = alias, oldComment = comment, oldEmail = email, oldPhone = phone;
        setFields(stored.alias, stored.comment, stored.email, stored.phone);
        for (ContactListener listener : listeners)
        {
            if (!same(oldAlias, alias)) listener.onGroupRenamed(this, oldAlias, alias);
            if (!same(oldComment, comment)) listener.onNameChanged(this, oldComment, comment);
            if (!same(oldEmail, email)) listener.onPhoneChanged(this, oldEmail, email);
            if (!same(oldPhone, phone)) listener.onEmailChanged(this, oldPhone, phone);
        }
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getItemId()
    {
        return itemId;
    }

    public ScreenName getScreenName()
    {
        return screenName;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getComment()
    {
        return comment;
    }

    public String getEmail()
    {
        return email;
    }

    public String getPhone()
    {
        return phone;
    }

    public DetailValue getAvatarInfo()
    {
        return avatarInfo;
    }

    public void addListener(ContactListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ContactListener listener)
    {
        listeners.remove(listener);
    }

    /** The buddy as a stored-list item (type 0) with its details. */
    public ProtocolEvent toItem()
    {
        return toItem(alias, comment, email, phone);
    }

    private ProtocolEvent toItem(String alias, String comment, String email, String phone)
    {
        List<Tlv> tlvs = new ArrayList<Tlv>();
        if (alias != null) tlvs.add(Tlv.fromRawString(0x131, alias));
        if (email != null) tlvs.add(Tlv.fromRawString(0x137, email));
        if (phone != null) tlvs.add(Tlv.fromRawString(0x13a, phone));
        if (comment != null) tlvs.add(Tlv.fromRawString(0x13c, comment));
        return new ProtocolEvent(screenName.getNormalized(), groupId, itemId, ProtocolEvent.TYPE_BUDDY, ByteBlock.concat(tlvs));
    }

    /** Asks the server to store the details (13/09); the listeners hear of them once stored. */
    private void store(String alias, String comment, String email, String phone)
    {
        session.sendCommand(new SsiAddItemsCmd(toItem(empty(alias), empty(comment), empty(email), empty(phone))));
    }

    private static String empty(String value)
    {
        return value == null || value.length() == 0 ? null : value;
    }

    /** Stores alias, comment, email and phone. */
    public void setProfile(String alias, String comment, String email, String phone)
    {
        store(alias, comment, email, phone);
    }

    /** Stores the display name as the alias. */
    public void setDisplayName(String name)
    {
        store(name, comment, email, phone);
    }

    public void setPhone(String phone)
    {
        store(alias, comment, email, phone);
    }

    public void setEmail(String email)
    {
        store(alias, comment, email, phone);
    }

    /** The stored list keeps no status message, status, age, avatar or visibility of a buddy. */
    public void setStatusMessage(String message)
    {
    }

    public void setStatus(int status)
    {
    }

    public void setAge(int age)
    {
    }

    public void setAvatar(String avatar)
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public String toString()
    {
        return "SsiBuddy[" + screenName + " in " + groupId + "]";
    }
}
