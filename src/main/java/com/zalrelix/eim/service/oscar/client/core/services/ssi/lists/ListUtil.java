package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.protocol.items.PriorityItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for lists of stored-list entries.
 */
final class ListUtil
{
    private ListUtil()
    {
    }

    /** The stored-list items of the buddies. */
    static List toItems(List contacts)
    {
        List items = new ArrayList();
        for (Object contact : contacts) items.add(((Contact) contact).toItem());
        return items;
    }

    /** Removes the entries with the item id. */
    static void removeById(Collection entries, int id)
    {
        for (Iterator i = entries.iterator(); i.hasNext();)
        {
            if (((PriorityItem) i.next()).getId() == id) i.remove();
        }
    }
}
