package com.zalrelix.eim.model.event;

/**
 * Events related to presence list only (base class)
 */
public abstract class ListEvent extends NotifyEvent {
}
