/*
 * Notification that bundles several events into one. The constructor needs a non-null, non-empty
 * set, logs a warning through EIMLogger when the set holds exactly one event, and keeps the set
 * itself. elements() then gives an Enumeration over that same collection.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

/**
 * Composite 'notification" that has multiple events
 */
public final class CompositeEvent extends NotifyEvent {

    private final Collection events;

    public CompositeEvent (Set events) throws NullPointerException, IllegalArgumentException {
        if (null == events) {
            throw new NullPointerException("listEvent");
        }
        // An empty set fails with IllegalArgumentException, while a null set fails with
        // NullPointerException above.
        if (0 >= events.size()) {
            throw new IllegalArgumentException("list with event is empty");
        }
        // A single-event set is still accepted; it only produces a warning trace at the GLOBAL
        // location.
        if (1 == events.size()) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "No need to send as composite event", true);
        }
        this.events = events;
    }

    /**
     * Get events set. Should not be modified !
     * @return events list
     */
    public final Enumeration elements() {
        // Collections.enumeration walks the stored collection itself and not a copy, so changing
        // the set during the walk can make the enumeration fail.
        return Collections.enumeration(events);
    }

    public String toString () { return DbgEx.toString (null, events, 0); }
}
