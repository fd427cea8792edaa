package com.zalrelix.eim.util.tools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Small collection helpers.
 */
public final class MiscUtil
{
    private MiscUtil()
    {
    }

    /** An unmodifiable copy of the set, taken now. */
    public static Set copyOf(Set set)
    {
        return Collections.unmodifiableSet(new HashSet(set));
    }
}
