package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

/**
 * A group that can be renamed.
 */
public interface ListSource extends ContactContext
{
    /** Renames the group. */
    void changeStatus(String name);
}
