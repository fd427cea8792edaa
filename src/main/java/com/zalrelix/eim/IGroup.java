package com.zalrelix.eim;

/**
 * Group interface.
 * @see com.zalrelix.eim.IManipulatorContact
 */
public interface IGroup
{
    /**
     * @return group name
     */
    public String getName();

    /**
     * @return new group name
     */
    public String getNewName();

}
