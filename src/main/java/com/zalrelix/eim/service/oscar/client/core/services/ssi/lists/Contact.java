package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.data.info.DetailValue;
import com.zalrelix.eim.service.ssi.ProtocolEvent;

/**
 * A buddy of the stored list with the details it keeps: alias, comment, email and phone.
 */
public interface Contact
{
    ScreenName getScreenName();

    String getAlias();

    String getComment();

    String getEmail();

    String getPhone();

    /** The hash of the buddy's icon as the stored list keeps it, or null. */
    DetailValue getAvatarInfo();

    /** The buddy as a stored-list item. */
    ProtocolEvent toItem();

    void addListener(ContactListener listener);

    void removeListener(ContactListener listener);
}
