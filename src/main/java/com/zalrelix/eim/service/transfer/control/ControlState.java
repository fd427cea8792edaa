package com.zalrelix.eim.service.transfer.control;

/**
 * A state of a peer-connection controller.
 */
public interface ControlState
{
}
