package com.zalrelix.eim.model.event;

/**
 * Async request, mainly for the purpose of extracting common properties.
 */
public abstract class RequestBase extends EventBase {

}
