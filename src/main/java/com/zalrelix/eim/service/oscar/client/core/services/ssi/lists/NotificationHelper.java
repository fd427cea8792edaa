package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.Set;

/**
 * Compares two snapshots of a set.
 */
final class NotificationHelper
{
    private NotificationHelper()
    {
    }

    /** Reports each value only after to onAdded, each value only before to onRemoved, else onEmpty. */
    static void notifyDifferences(Set before, Set after, NotifierCallback callback)
    {
        boolean changed = false;
        for (Object value : after)
        {
            if (!before.contains(value))
            {
                changed = true;
                callback.onAdded(before, after, value);
            }
        }
        for (Object value : before)
        {
            if (!after.contains(value))
            {
                changed = true;
                callback.onRemoved(before, after, value);
            }
        }
        if (!changed) callback.onEmpty(before, after);
    }
}
