/*
 * Pairs a ListGroupBase status with a map of values. Neither is null-checked, and both are
 * returned exactly as given.
 */
package com.zalrelix.eim.model.event;

import java.util.Map;

public final class ResultMapEvent extends GroupEvent {
    private final ListGroupBase status;
    private final Map values;

    public ResultMapEvent(final ListGroupBase status, final Map values) {
        super();
        this.status = status;
        this.values = values;
    }

    public ListGroupBase getStatus() {
        return status;
    }

    public Map getValues() {
        return values;
    }
}
