package com.zalrelix.eim.model.event;

/**
 * Events related to presence list and group (base class)
 */
public abstract class GroupEvent extends RequestBase {
}
