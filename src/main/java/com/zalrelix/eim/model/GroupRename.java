package com.zalrelix.eim.model;

import com.zalrelix.eim.IGroup;

/**
 * An implementation of <i>from-old-to-new</i> type-safe handler,
 * that keeps group pair instances referred by the <tt>uid</tt>
 * and <tt>uidNew</tt>.
 */
final class GroupRename implements IGroup
{
    /** Group identification for the original/old name. */
    private final Group          oldGroup;

    /** Group identification for the new name. */
    private final Group          newGroup;

    // CONSTRUCTION
    // ------------------------------------------------------------------------

    /**
     * Creates rename object by just keeping old group identifier.
     *
     * @param oldGroup is the previous name of the pair
     */
    GroupRename(final Group oldGroup)
    {
        this.oldGroup = oldGroup;
        // With no new group, getNewName returns the old name.
        newGroup = null;
    }

    /**
     * Initializes the renaming pair named by specified old and new identifiers.
     *
     * @param oldGroup is the previous name of the pair
     * @param newGroup is a new name of the pair
     */
    GroupRename(final Group oldGroup, final Group newGroup)
    {
        this.oldGroup = oldGroup;
        // newGroup may be null with the same effect. oldGroup must not be null, since getName and
        // getNewName both read it.
        this.newGroup = newGroup;
    }

    // IGroup
    // IMPLEMENTATION
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return oldGroup.getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getNewName()
    {

        // Without a new group, the rename maps a name to itself.
        if (newGroup == null) {
            return oldGroup.getId();
        }

        return newGroup.getId();
    }

    // OVERRIDES FROM BASE CLASS
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Prints "uidNew=null" when no new group was given.
        return "uid=" + oldGroup + ", uidNew=" + newGroup;
    }
}
