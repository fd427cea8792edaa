package com.zalrelix.eim.util.tools;

import com.zalrelix.eim.util.exception.CompositeException;

import java.util.List;

/**
 * Reports the failures gathered while notifying several listeners.
 */
public final class ErrorUtil
{
    private ErrorUtil()
    {
    }

    /** Does nothing for no failure; throws the one failure, or all of them in a CompositeException. */
    public static void handleErrors(List errors, String message)
    {
        if (errors.isEmpty()) return;
        if (errors.size() == 1)
        {
            Object error = errors.get(0);
            if (error instanceof RuntimeException) throw (RuntimeException) error;
            throw new IllegalStateException(message, (Throwable) error);
        }
        throw new CompositeException(errors);
    }
}
