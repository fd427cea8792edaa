package com.zalrelix.eim.service.transfer.control;

/**
 * A part of a transfer session.
 */
public interface SessionComponent
{
}
