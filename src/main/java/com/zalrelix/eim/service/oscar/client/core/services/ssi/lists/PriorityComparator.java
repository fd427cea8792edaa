/*
 * Orders PriorityItems by ascending getId(), so a sorted set of rules keeps the item with the
 * highest id last and treats equal ids as the same element.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.protocol.items.PriorityItem;

import java.util.Comparator;

class PriorityComparator implements Comparator {
    public int compareItems(PriorityItem item1, PriorityItem item2) {
        int p2 = item2.getId();
        int p1 = item1.getId();
        if (p1 < p2) return -1;
        if (p1 > p2) return 1;
        return 0;
    }

    public int compare(Object o1, Object o2) {
        return compareItems((PriorityItem)o1, (PriorityItem)o2);
    }
}
