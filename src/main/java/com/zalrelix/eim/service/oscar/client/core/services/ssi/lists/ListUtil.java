package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.protocol.items.PriorityItem;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for lists of stored-list entries.
 */
final class ListUtil
{
    private ListUtil()
    {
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
