package com.zalrelix.eim.model.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base event associated with a transaction
 */
public abstract class EventBase {

    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private final int id;

    /**
     * Create new instance with new ID
     */
    protected EventBase() {
        // The atomic increment gives each event a distinct ID across threads, starting at 1.
        this.id = idCounter.incrementAndGet();
    }

    /**
     * Get event ID related to transaction
     * @return id
     */
    public final int getId() {
        return id;
    }

}
