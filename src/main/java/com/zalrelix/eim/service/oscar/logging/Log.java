/*
 * Prefixes each message with the logger's name and passes it to the EIM log under OSCAR_LIB,
 * picking the trace call by level.
 */
package com.zalrelix.eim.service.oscar.logging;

import com.zalrelix.eim.dev.EIMLogger;

/**
 * A named logger of the OSCAR client library; writes to the EIM log under OSCAR_LIB.
 */
public final class Log
{
    private final String name;

    Log(String name)
    {
        this.name = name;
    }

    public void debug(String message)
    {
        // Debug messages go through traceInfo just as info does, so the two levels land in the log
        // the same way.
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR_LIB, name + ": " + message);
    }

    public void info(String message)
    {
        EIMLogger.getLogger().traceInfo(EIMLogger.Loc.OSCAR_LIB, name + ": " + message);
    }

    public void warn(String message)
    {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.OSCAR_LIB, name + ": " + message);
    }

    public void error(String message)
    {
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.OSCAR_LIB, name + ": " + message);
    }

    public void error(String message, Throwable cause)
    {
        // The cause goes to traceErr along with the prefixed message.
        EIMLogger.getLogger().traceErr(EIMLogger.Loc.OSCAR_LIB, name + ": " + message, cause);
    }
}
