package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.Collection;

/**
 * Hears the values two snapshots of a set differ by.
 */
public interface NotifierCallback
{
    void onAdded(Collection before, Collection after, Object value);

    void onRemoved(Collection before, Collection after, Object value);

    /** Before and after hold the same values. */
    void onEmpty(Collection before, Collection after);
}
