package com.zalrelix.eim.service.meta;

/**
 * The keys of ICQ meta requests without a reply class of their own.
 */
public final class MetaCommands
{
    /** The stored (offline) messages. */
    public static final CmdKey NAME = new CmdKey(0x003c);
    /** The short info of a user. */
    public static final CmdKey SHORT_INFO = new CmdKey(IcqConfig.TYPE_META_REQUEST, 0x04ba);
    /** The directory entry of a user, found by uin. */
    public static final CmdKey USER_ID = new CmdKey(IcqConfig.TYPE_META_REQUEST, 0x0fa0);

    private MetaCommands()
    {
    }
}
