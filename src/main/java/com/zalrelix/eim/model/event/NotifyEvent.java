package com.zalrelix.eim.model.event;

/**
 * Async event with no answer
 */
public abstract class NotifyEvent extends EventBase {
}
