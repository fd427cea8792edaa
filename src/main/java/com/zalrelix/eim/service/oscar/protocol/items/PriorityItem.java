package com.zalrelix.eim.service.oscar.protocol.items;

/**
 * A stored-list entry known by its item id.
 */
public interface PriorityItem
{
    int getId();
}
