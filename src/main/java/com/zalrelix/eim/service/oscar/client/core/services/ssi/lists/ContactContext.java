package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.List;

/**
 * A group of the stored list.
 */
public interface ContactContext
{
    /** The group's name. */
    String getName();

    /** The group's name as the id it has in the model. */
    String getScreenName();

    /** The Contact objects of the group. */
    List getContacts();

    void addListener(StatusListener listener);

    void removeListener(StatusListener listener);
}
